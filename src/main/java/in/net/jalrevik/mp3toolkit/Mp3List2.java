/*
 * Lists the MP3 files on the device and sends the chosen path back to the activity that started
 * it. At creation it asks MediaStore for external audio marked as music, sorted by title. It keeps
 * only existing files whose path ends in ".mp3", each stored as a map in songsList. LazyAdapter
 * draws those maps, and the list jumps to the position kept under "playsongid". Tapping a row ends
 * the activity with result code 2 and the row's path in the "path" extra.
 */
package in.net.jalrevik.mp3toolkit;

import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class Mp3List2 extends ListActivity
{
	static Context context;

	// Songs list
	public ArrayList<HashMap<String, String>> songsList = new ArrayList<HashMap<String, String>>();
	/**
	 * Keys for the per-song maps; the loop below fills id, title and artist plus the literal key
	 * "songPath".
	 */
	static final String KEY_ID = "id";
	static final String KEY_SONG = "song";
	static final String KEY_TITLE = "title";
	static final String KEY_ARTIST = "artist";
	static final String KEY_DURATION = "duration";
	static final String KEY_THUMB_URL = "thumb_url";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		adrt.ADRTLogCatReader.onContext(this, "com.aide.ui");

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.mp3list);


		ContentResolver contentResolver = getContentResolver();

		//Get cursor for audio files	


		Uri uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

		// Restricts the query to rows marked as music rather than other kinds of audio.
		String where = android.provider.MediaStore.Audio.Media.IS_MUSIC + "!= 0";

		String sortOrder = android.provider.MediaStore.Audio.Media.TITLE + " ASC";

		Cursor cursor = contentResolver.query(uri, null, where, null, sortOrder);

		// With a null cursor or zero rows the loop is skipped, and the list stays empty.
		if (cursor != null && cursor.getCount() > 0)
		{

			while (cursor.moveToNext())
			{
				String data = cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.DATA));

				String album = cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.ALBUM));

				String artist = cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.ARTIST));

				String duration = cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.DURATION));

				String title = cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.TITLE));

				//File object

				File audio = new File(data.toString());

				// Matching ".mp3" is case-sensitive, and files missing from disk are left out even
				// though MediaStore still lists them.
				if (data.endsWith(".mp3") && audio.exists())
				{

					String txt = data.substring(data.lastIndexOf("/") + 1);

					//store song elements in hashmap

					HashMap<String, String> song = new HashMap<String, String>();
					// String concatenation turns a null title or artist into "null"; the full path
					// goes under both KEY_ID and "songPath".
					song.put(KEY_ID, "" + data + "");
					song.put(KEY_TITLE, "" + title + "");
					song.put(KEY_ARTIST, "" + artist + "");
					song.put("songPath", data.toString());

					//adding song to songlist

					songsList.add(song);
				}
			}
		}

		//close cursor

		if (cursor != null)
		{
			cursor.close();
		}

		// Getting adapter by passing the songs list
		ListAdapter adapter = new LazyAdapter(this, songsList);
		setListAdapter(adapter);

		// selecting single ListView item
		ListView lv = getListView();


		SharedPreferences pref = getApplicationContext().getSharedPreferences("mixmynameplus", 0);
		SharedPreferences.Editor Ed = pref.edit();
		// Position saved under "playsongid", defaulting to 0 when the key is absent.
		int i = pref.getInt("playsongid", 0);
		lv.setSelection(i);


		//songlist on item click listener

		lv.setOnItemClickListener(new SongClickListener());


	}

	/**
	 * Turns ms into m:ss, or h:m:ss once an hour is reached; seconds get a leading zero and
	 * minutes do not, e.g. 3725000 gives 1:2:05.
	 */
	public static String formateMilliSeccond(long milliSeconds) {
		String finalTimerString = "";
		String secondsString = "";

		// Convert total duration into time
		int hours = (int)(milliSeconds / (1000 * 60 * 60));
		int minutes = (int)(milliSeconds % (1000 * 60 * 60)) / (1000 * 60);
		int seconds = (int)((milliSeconds % (1000 * 60 * 60)) % (1000 * 60) / 1000);
		// Add hours if there
		if(hours > 0){
			finalTimerString = hours + ":";
		}

		// Prepending 0 to seconds if it is one digit
		if(seconds < 10){
			secondsString = "0" + seconds;
		}else{
			secondsString = "" + seconds;}

		finalTimerString = finalTimerString + minutes + ":" + secondsString;

		// return timer string
		return finalTimerString;
	}
	
	
	
/**
 * Non-static so the handler can reach songsList, setResult and finish.
 */
class SongClickListener implements AdapterView.OnItemClickListener
	{

		@Override
		public void onItemClick(AdapterView<?> p1, View p2, int p3, long p4)
		{

			// The row position maps straight onto songsList, since the adapter shows that list in
			// the same order.
			String clickpath = songsList.get(p3).get("songPath");

			Intent resi = new Intent();
			resi.putExtra("path",clickpath);
			// Result code 2 with the "path" extra tells the caller a file was picked; finish
			// returns to it immediately.
			setResult(2, resi);
			finish();
		}

	}
}
