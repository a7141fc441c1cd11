/*
 * Shows the device's MP3 files and returns the tapped one to the caller. onCreate queries
 * MediaStore's external audio table for music rows sorted by title. It keeps those whose path ends
 * in ".mp3" and still exists on disk, and stores each one as a map in songsList. A LazyAdapter
 * renders that list, and the view scrolls to a position read from shared preferences.
 * SongClickListener looks up the tapped row and finishes with result code 2 and a "path" extra,
 * the pair Mp3Cutter checks for.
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

public class Mp3List extends ListActivity
{
	static Context context;

	// Songs list
	public ArrayList<HashMap<String, String>> songsList = new ArrayList<HashMap<String, String>>();
	/**
	 * Map keys for each song. Only id, title and artist are written here, together with the
	 * literal key "songPath".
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

		// Hides the status bar; the flag is set before the content view is inflated.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.mp3list);
		setTitle("Mp3 List");

		ContentResolver contentResolver = getContentResolver();

		//Get cursor for audio files	


		Uri uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

		// Keeps only rows flagged as music, which leaves out other audio the table lists, such as
		// ringtones.
		String where = android.provider.MediaStore.Audio.Media.IS_MUSIC + "!= 0";

		String sortOrder = android.provider.MediaStore.Audio.Media.TITLE + " ASC";

		Cursor cursor = contentResolver.query(uri, null, where, null, sortOrder);

		// A null cursor, or one with no rows, leaves songsList empty, and the list shows nothing.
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

				// The extension test is case-sensitive, so SONG.MP3 is skipped; rows whose file no
				// longer exists are also dropped.
				if (data.endsWith(".mp3") && audio.exists())
				{

					String txt = data.substring(data.lastIndexOf("/") + 1);

					//store song elements in hashmap

					HashMap<String, String> song = new HashMap<String, String>();
					// Concatenating with "" turns a null title or artist into the text "null". The
					// path is stored under both KEY_ID and "songPath".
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
		// Restores the position saved under "playsongid", or 0 when nothing is stored.
		int i = pref.getInt("playsongid", 0);
		lv.setSelection(i);


		//songlist on item click listener

		lv.setOnItemClickListener(new SongClickListener());


	}

	/**
	 * Formats ms as m:ss, or h:m:ss from one hour up, dropping leftover ms, e.g. 185400 gives
	 * 3:05.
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
 * Inner class, so it can read songsList and call setResult and finish on the activity.
 */
class SongClickListener implements AdapterView.OnItemClickListener
	{

		@Override
		public void onItemClick(AdapterView<?> p1, View p2, int p3, long p4)
		{

			// p3 is the tapped position. It indexes songsList directly because the adapter was
			// built from this same list in the same order.
			String clickpath = songsList.get(p3).get("songPath");

			Intent resi = new Intent();
			resi.putExtra("path",clickpath);
			// Result code 2 is the value Mp3Cutter.onActivityResult tests for; finish hands the
			// intent back to the caller at once.
			setResult(2, resi);
			finish();
		}

	}
}
