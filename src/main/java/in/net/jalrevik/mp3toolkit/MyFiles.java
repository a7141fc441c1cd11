/*
 * Lists the .mp3 files in the app's main folder and opens the tapped one in Player. onCreate makes
 * the folder if needed, filters it with Mp3Filter, shows the names through LazyAdapter and hands
 * the same File array to ItemClickListener, so a row's position indexes both the name array and
 * the file array. The selected path goes to Player as the "path" extra. getDur and getDur2 read a
 * file's length in milliseconds as text, one through metadata and one through a MediaPlayer.
 */
package in.net.jalrevik.mp3toolkit;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;

public class MyFiles extends Activity{
	String action ;
	LinearLayout layoutBottomSheet;
	final MediaPlayer mediaPlayer = new MediaPlayer();
	String path1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ADRTLogCatReader.onContext(this, "com.aide.ui");
		// Fullscreen is set on the window before setContentView builds the layout.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_files);
		String path = MainActivity.mainDir;
		File fdir = new File(path);
		if (!fdir.exists()) {
			// mkdir creates only the last folder level of mainDir, not any missing parents.
			fdir.mkdir();
		}
		FileFilter filter = new Mp3Filter();
		File[] filelist1 = fdir.listFiles(filter);
		// listFiles gives null when the folder could not be made or read; that lists as empty.
		if (filelist1 == null) {
			filelist1 = new File[0];
		}
		if (filelist1.length == 0) {
			Toast.makeText(MyFiles.this, "No File Found", Toast.LENGTH_SHORT)
					.show();
		}
		final File[] filelist = filelist1;

		// l1 holds display names and filesinpath absolute paths, both in filelist order; an empty
		// folder gives zero-length arrays and an empty list.
		String[] l1 = new String[filelist.length];
		final String filesinpath[] = new String[filelist.length];
		for (int i = 0; i < l1.length; i++) {
			l1[i] = filelist[i].getName();
			filesinpath[i] = filelist[i].getAbsolutePath();
		
		}
		ListView lv = (ListView)findViewById(R.id.idListView);
		LazyAdapter adapter = new LazyAdapter(this, l1);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new ItemClickListener(filelist));

	}

	/**
	 * Matches on the end of the path and is case-sensitive: "a.mp3" passes, "A.MP3" does not, and
	 * a folder whose name ends in .mp3 passes too.
	 */
	class Mp3Filter implements FileFilter {
		public boolean accept(File file) {
			if (file.getPath().endsWith(".mp3")) {
				return true;
			}
			return false;
		}
	}

	class LazyAdapter extends BaseAdapter {
		private Activity activity;
		private String[] files;
		private LayoutInflater inflater = null;

		public LazyAdapter(Activity a, String[] d) {
			activity = a;
			files = d;
			inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return files.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return (long) position;
		}


		/**
		 * Reuses a recycled row when the ListView offers one and inflates my_files_item only when
		 * convertView is null; only the title is filled, from files[position].
		 */
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View vi = convertView;
			if (convertView == null) {
				vi = inflater.inflate(R.layout.my_files_item, null);
			}

			TextView title = (TextView) vi
					.findViewById(R.id.myfilesitemTextViewTitle);
			TextView duration = (TextView) vi
					.findViewById(R.id.myfilesitemTextViewDur);
			title.setText(files[position]);
			return vi;
		}
	}

	class ItemClickListener implements AdapterView.OnItemClickListener {
		private final File[] filelist;

		/**
		 * i is the row position, which equals the index in filelist because the adapter was built
		 * from names in that same order; Player reads the path back from the "path" extra.
		 */
		public void onItemClick(AdapterView<?> a, View v, int i, long l) {

			File f = filelist[i];
			String filePath = f.getPath().toString();
			String fileName = f.getName().toString();
			Intent item = new Intent(MyFiles.this, Player.class);
			item.putExtra("path", filePath);
			startActivity(item);

		}
		ItemClickListener(File[] filelist) {
			this.filelist = filelist;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mediaPlayer.stop();
		mediaPlayer.release();
	}

	/**
	 * Returns the duration metadata as milliseconds in text, or "" when opening or reading throws
	 * one of the caught exceptions; the stream is closed once the retriever has its descriptor.
	 */
	public String getDur(String path) {
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		String duration = "";
		try {
			File f = new File(path);
			FileInputStream fis = new FileInputStream(f);
			mmr.setDataSource(fis.getFD());
			fis.close();
			duration = mmr
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		} catch (IllegalStateException e) {
		} catch (IllegalArgumentException e) {
		} catch (SecurityException e) {
		} catch (IOException e) {
		}

		return duration;
	}

	/**
	 * Same shape as getDur, but asks a new MediaPlayer for its duration and turns it into text
	 * with String.valueOf; a caught exception leaves "".
	 */
	public String getDur2(String path) {
		MediaPlayer mp = new MediaPlayer();
		String duration = "";
		try {
			File f = new File(path);
			FileInputStream fis = new FileInputStream(f);
			mp.setDataSource(fis.getFD());
			fis.close();
			duration = String.valueOf(mp.getDuration());
		} catch (IllegalStateException e) {
		} catch (IllegalArgumentException e) {
		} catch (SecurityException e) {
		} catch (IOException e) {
		}

		return duration;
	}


}
