package in.net.jalrevik.mp3toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The host's part that Android's installer, the user and the device's media do, for the tests. */
class Host {
	/** Length of the tones that the tests make; Robolectric's MediaPlayer answers it for any source. */
	static final int SECONDS = 4;

	/** The device's media store (or any content provider), answering the rows that a test gives it. */
	public static class MediaRows extends ContentProvider {
		static final List<Object[]> rows = new ArrayList<>();

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(new String[] {"_data", "title", "artist", "album", "duration"});
			for (Object[] row : rows) {
				cursor.addRow(row);
			}
			return cursor;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	static void setUp(boolean granted) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.getApplicationInfo().nativeLibraryDir = Files.createTempDirectory("lib").toString();
		if (granted) {
			shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
				android.Manifest.permission.READ_EXTERNAL_STORAGE);
		}
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(SECONDS * 1000, 0));
	}

	/** Starts MainActivity, taps the named tile and starts the screen that it asks for. */
	static <T extends Activity> T openTile(String name, Class<T> screen) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		GridView grid = main.findViewById(R.id.mainListView);
		int position = Arrays.asList(main.web).indexOf(name);
		grid.getAdapter().getView(position, null, grid).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Presses the screen's select button and answers as the mp3 picker does for the given file. */
	static void pick(Activity screen, int selectButton, File mp3) {
		screen.findViewById(selectButton).performClick();
		Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Mp3List.class.getName(), asked.getComponent().getClassName());
		shadowOf(screen).receiveResult(asked, 2, new Intent().putExtra("path", mp3.getPath()));
	}

	/** Chooses the spinner entry with the given label, as a user's tap does. */
	static void choose(Activity screen, String label) {
		Spinner spinner = screen.findViewById(R.id.bitratechangerSpinner);
		for (int i = 0; i < spinner.getCount(); i++) {
			if (label.equals(spinner.getItemAtPosition(i))) {
				spinner.setSelection(i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(label, spinner.getSelectedItem());
	}

	/** Presses Next (or Convert, Cut) and runs Editor on the intent that it starts, until Play shows. */
	static Editor runEditor(Activity screen, int nextButton) {
		screen.findViewById(nextButton).performClick();
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Editor.class.getName(), intent.getComponent().getClassName());
		Editor editor = runEditor(intent);
		assertEquals("100 %", ((TextView) editor.findViewById(R.id.editorTextViewPer)).getText().toString());
		assertEquals(View.VISIBLE, editor.btnPlay.getVisibility());
		return editor;
	}

	/** Runs Editor on the intent until its command has ended, when Stop goes. */
	static Editor runEditor(Intent intent) {
		Editor editor = Robolectric.buildActivity(Editor.class, intent).setup().get();
		long end = System.currentTimeMillis() + 60000;
		while (editor.btnStop.getVisibility() != View.GONE && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			SystemClock.sleep(20);
		}
		assertEquals(View.GONE, editor.btnStop.getVisibility());
		return editor;
	}

	/** The one output file that the screen left in the Mp3Toolkit folder. */
	static File output(Editor editor) {
		File out = new File(editor.getIntent().getStringExtra("output"));
		assertEquals(new File(MainActivity.mainDir), out.getParentFile());
		assertTrue(out.getPath(), out.exists());
		return out;
	}

	static File tone(File dir, String name) throws Exception {
		File f = new File(dir, name);
		run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=" + SECONDS,
			"-af", "volume=0.1", f.getPath());
		return f;
	}

	/** A field of ffprobe's format or stream entries, e.g. probe(f, "format=duration"). */
	static String probe(File f, String entry) throws Exception {
		return run("ffprobe", "-v", "error", "-show_entries", entry, "-of", "default=nw=1:nk=1", f.getPath()).trim();
	}

	static String run(String... command) throws Exception {
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		StringBuilder out = new StringBuilder();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
			for (String line; (line = r.readLine()) != null;) {
				out.append(line).append('\n');
			}
		}
		assertEquals(out.toString(), 0, p.waitFor());
		return out.toString();
	}
}
