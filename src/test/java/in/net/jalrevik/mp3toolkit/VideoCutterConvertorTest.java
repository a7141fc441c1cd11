/*
 * Covers the video-to-mp3, cutter and format converter screens end to end with media that ffmpeg
 * makes. Video to mp3 gets the same clip once as a file Uri and once as a content Uri served by
 * Host.MediaRows. The cutter test drags the range bar's thumbs with made-up touches and plays the
 * preview. The converter test checks that a file is needed first and that wav and amr outputs are
 * written.
 */
package in.net.jalrevik.mp3toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoCutterConvertorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		Host.setUp(true);
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void videoToMp3TakesTheSoundOfAFileOrContentUri() throws Exception {
		File video = new File(tmp.getRoot(), "clip.mp4");
		// A four-second clip with a test pattern and a sine track, so there is sound to extract.
		Host.run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=64x64:rate=10:duration=" + Host.SECONDS,
			"-f", "lavfi", "-i", "sine=duration=" + Host.SECONDS, "-c:v", "mpeg4", "-c:a", "aac", video.getPath());
		Host.MediaRows.rows.clear();
		Host.MediaRows.rows.add(new Object[] {video.getPath(), "clip", null, null, 4000});
		Robolectric.setupContentProvider(Host.MediaRows.class, "videos");
		for (Uri uri : new Uri[] {Uri.fromFile(video), Uri.parse("content://videos/1")}) {
			VideoToMp3 screen = Host.openTile("Video To Mp3", VideoToMp3.class);
			screen.findViewById(R.id.videotomp3ButtonSelectVideo).performClick();
			org.robolectric.shadows.ShadowActivity.IntentForResult asked =
				shadowOf(screen).getNextStartedActivityForResult();
			// Selection is expected as a chooser with request code 1 that wraps a GET_CONTENT
			// intent for any video type.
			assertEquals(1, asked.requestCode);
			Intent chooser = asked.intent.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
			assertEquals("video/*", chooser.getType());
			shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(uri));
			assertEquals("clip.mp4", text(screen, R.id.videotomp3TextViewTitle));
			File out = Host.output(Host.runEditor(screen, R.id.videotomp3ButtonConvert));
			assertEquals("mp3", Host.probe(out, "format=format_name"));
			// The extracted sound keeps the clip's length, 4 s within 0.15 s.
			assertEquals(Host.SECONDS, ToolScreensTest.seconds(out), 0.15);
		}
	}

	/**
	 * Sends a down, one move at the midpoint and an up, all along the bar's vertical centre, so
	 * the widget sees a whole drag.
	 */
	static void drag(View bar, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		float y = bar.getHeight() / 2f;
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, y, 0));
	}

	@Test
	public void mp3CutterCutsTheSelectedPart() throws Exception {
		File input = Host.tone(tmp.getRoot(), "song.mp3");
		Mp3Cutter screen = Host.openTile("Mp3 Cutter", Mp3Cutter.class);
		View bar = screen.findViewById(R.id.rangeSeekbar1);
		Host.pick(screen, R.id.mp3cutterButtonSelect, input);
		assertTrue(bar.isEnabled());
		assertEquals("0:04", text(screen, R.id.mp3cutterTextViewMax));
		int w = bar.getWidth();
		// The drags are placed as fractions of the laid-out width, so the bar needs a real width.
		assertTrue(w > 100);
		// The first drag grabs the left thumb, which starts at 0. The second grabs the right
		// thumb, which starts at the far end, so each moves one end of the selection inward.
		drag(bar, 0, w * 0.3f);
		drag(bar, w, w * 0.85f);
		assertEquals("0:01", text(screen, R.id.mp3cutterTextViewMin));
		assertEquals("0:03", text(screen, R.id.mp3cutterTextViewMax));
		assertEquals("0:02", text(screen, R.id.mp3cutterTextViewTotal));
		// curr is expected to fall within the second that is shown as the start, 0:01.
		assertTrue(screen.curr > 1000 && screen.curr < 2000);

		Button play = screen.findViewById(R.id.mp3cutterButtonPlay);
		play.performClick();
		assertEquals("Stop", play.getText().toString());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.player.isPlaying());
		// The preview is expected to start at or after curr.
		assertTrue(screen.player.getCurrentPosition() >= screen.curr);
		play.performClick();
		assertEquals("Play", play.getText().toString());

		// As on a device, a call on the player once released throws.
		shadowOf(screen.player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		File out = Host.output(Host.runEditor(screen, R.id.mp3cutterButtonCut));
		// The cut should last the two seconds that the selection shows, within 0.1 s.
		assertEquals(2, ToolScreensTest.seconds(out), 0.1);
		// Back from Editor, the preview plays again and leaving the screen releases it.
		play.performClick();
		assertTrue(screen.player.isPlaying());
		screen.onDestroy();

		// From here no source can be opened, so picking the same file should toast and hide the
		// Cut button.
		ShadowMediaPlayer.setMediaInfoProvider(source -> null);
		Host.pick(screen, R.id.mp3cutterButtonSelect, input);
		assertEquals("Cannot open song.mp3", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, screen.btnCut.getVisibility());
	}

	@Test
	public void convertorNeedsAFileThenWritesWavAndAmr() throws Exception {
		File input = Host.tone(tmp.getRoot(), "song.mp3");
		Convertor screen = Host.openTile("Format Convertor", Convertor.class);
		// Next with no file picked is expected to be refused with a toast.
		screen.findViewById(R.id.bitratechangerButtonNext).performClick();
		assertEquals("Select a file first", ShadowToast.getTextOfLatestToast());
		Host.pick(screen, R.id.bitratechangerButton, input);
		Host.choose(screen, "wav");
		Editor editor = Host.runEditor(screen, R.id.bitratechangerButtonNext);
		File out = Host.output(editor);
		assertTrue(out.getName().endsWith(".wav"));
		assertEquals("wav", Host.probe(out, "format=format_name"));
		editor.btnPlay.performClick();
		assertEquals(out.getPath(), shadowOf(editor).getNextStartedActivity().getStringExtra("path"));
		// The screen stays open behind Editor, so a second format can be chosen and run.
		Host.choose(screen, "amr");
		out = Host.output(Host.runEditor(screen, R.id.bitratechangerButtonNext));
		// AMR narrow-band at 8000 Hz.
		assertEquals("amr_nb", Host.probe(out, "stream=codec_name"));
		assertEquals("8000", Host.probe(out, "stream=sample_rate"));
	}
}
