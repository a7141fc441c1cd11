/*
 * Runs each audio tool end to end. Host opens the tile, passes a four-second ffmpeg tone through
 * the picker, chooses a spinner value and runs Editor until its command ends. ffprobe and ffmpeg's
 * volumedetect then measure the output for what the chosen value should produce, such as bitrate,
 * length ratio or loudness. The last two tests cover a file that the media player cannot open and
 * stopping a running command from Editor.
 */
package in.net.jalrevik.mp3toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ToolScreensTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * A fresh tone is made for each test in that test's temporary folder.
	 */
	File input;

	@Before
	public void setUp() throws Exception {
		Host.setUp(true);
		input = Host.tone(tmp.getRoot(), "song.mp3");
	}

	/**
	 * The length in seconds as ffprobe reports it, about 4.0 for the tone.
	 */
	static double seconds(File f) throws Exception {
		return Double.parseDouble(Host.probe(f, "format=duration"));
	}

	/** Mean volume in dB of the part of the file from start, len seconds long. */
	static double meanVolume(File f, double start, double len) throws Exception {
		// volumedetect writes its report to stderr, and Host.run merges stderr into the text it
		// returns, so the mean_volume line can be found there.
		String out = Host.run("ffmpeg", "-ss", "" + start, "-t", "" + len, "-i", f.getPath(), "-af", "volumedetect",
			"-f", "null", "-");
		// 12 is the length of "mean_volume:", and the number runs from there up to "dB", so "
		// -26.0 dB" gives -26.0.
		String v = out.substring(out.indexOf("mean_volume:") + 12);
		return Double.parseDouble(v.substring(0, v.indexOf("dB")).trim());
	}

	/** From the tile, as a user goes: picks the input, chooses the value and runs Editor on Next. */
	Editor editTo(String tile, Class<? extends Activity> screen, String value) {
		// These screens share the bitratechanger ids for their select and Next buttons, so one
		// helper can serve them all.
		Activity opened = Host.openTile(tile, screen);
		Host.pick(opened, R.id.bitratechangerButton, input);
		Host.choose(opened, value);
		return Host.runEditor(opened, R.id.bitratechangerButtonNext);
	}

	@Test
	public void bitrateChangerWritesTheChosenBitrate() throws Exception {
		File out = Host.output(editTo("Bitrate Changer", BitRate.class, "96"));
		// The name is the input name, the value and kbps, then a date and a time whose fields have
		// two digits each, except the four-digit year.
		assertTrue(out.getName().matches("song_96kbps_\\d\\d-\\d\\d-\\d{4}_\\d\\d-\\d\\d-\\d\\d\\.mp3"));
		// ffprobe gives bit_rate in bits per second, so 96 kbps reads as 96000.
		assertEquals("96000", Host.probe(out, "stream=bit_rate"));
	}

	@Test
	public void echoChangerAddsAnEchoASecondLater() throws Exception {
		File out = Host.output(editTo("Echo Changer", EchoVoice.class, "0.1f"));
		assertTrue(out.getName().startsWith("song_Echo_"));
		// Before 1000 ms only the input at gain 0.1 sounds; after it, the echo at decay 0.5 joins.
		assertTrue(meanVolume(out, 1.2, 1) - meanVolume(out, 0.1, 0.7) > 10);
	}

	@Test
	public void pitchChangerResamplesSoTheLengthChangesToo() throws Exception {
		File out = Host.output(editTo("Pitch Changer", Pitch.class, "0.8"));
		assertTrue(out.getName().startsWith("song_"));
		// Pitch by resampling stretches time too, so 4 s at 0.8 should come out about 5 s, within
		// 0.15 s.
		assertEquals(seconds(input) / 0.8, seconds(out), 0.15);
	}

	@Test
	public void speedChangerDividesTheLengthBySpeed() throws Exception {
		File out = Host.output(editTo("Speed Changer", Speed.class, "1.6"));
		// 4 s at 1.6 should give 2.5 s.
		assertEquals(seconds(input) / 1.6, seconds(out), 0.15);
		// Under atempo's least 0.5: two stages.
		out = Host.output(editTo("Speed Changer", Speed.class, "0.4"));
		// 4 s at 0.4 should give 10 s.
		assertEquals(seconds(input) / 0.4, seconds(out), 0.15);
	}

	@Test
	public void amplifierMakesItLouderAndEditorPlaysTheOutput() throws Exception {
		Editor editor = editTo("Amplifier", Amplify.class, "2");
		File out = Host.output(editor);
		assertTrue(out.getName().startsWith("song_Amplify_"));
		// "2" is a factor of 4: 12 dB.
		assertEquals(12, meanVolume(out, 0, 4) - meanVolume(input, 0, 4), 1);
		// Play should pass the output path to Player and close Editor.
		editor.btnPlay.performClick();
		Intent play = shadowOf(editor).getNextStartedActivity();
		assertEquals(Player.class.getName(), play.getComponent().getClassName());
		assertEquals(out.getPath(), play.getStringExtra("path"));
		assertTrue(editor.isFinishing());
	}

	@Test
	public void tagEditorShowsTheTagsAndWritesTheEditedOnes() throws Exception {
		// Robolectric's retriever returns only metadata registered for the path, so these are the
		// tags that the screen will read.
		ShadowMediaMetadataRetriever.addMetadata(input.getPath(), MediaMetadataRetriever.METADATA_KEY_TITLE, "Old");
		ShadowMediaMetadataRetriever.addMetadata(input.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(input.getPath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Disc");
		ShadowMediaMetadataRetriever.addMetadata(input.getPath(), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		TagEditor screen = Host.openTile("Tag Editor", TagEditor.class);
		Host.pick(screen, R.id.tageditorButtonUploadMp3, input);
		EditText title = screen.findViewById(R.id.tageditorEditTextTitle);
		assertEquals("Old", title.getText().toString());
		assertEquals("Band", screen.edArtist.getText().toString());
		assertEquals("Disc", screen.edAlbum.getText().toString());
		assertEquals("1999", screen.edYear.getText().toString());
		// Only the title and the year change, so the artist and album must pass through unchanged.
		title.setText("New Title");
		screen.edYear.setText("2024");
		File out = Host.output(Host.runEditor(screen, R.id.tageditorButtonNext));
		assertEquals("New Title", Host.probe(out, "format_tags=title"));
		assertEquals("Band", Host.probe(out, "format_tags=artist"));
		assertEquals("Disc", Host.probe(out, "format_tags=album"));
		assertEquals("2024", Host.probe(out, "format_tags=year"));
	}

	@Test
	public void aFileThePlayerCannotOpenReachesEditorWhichShowsTheFailure() throws Exception {
		File bad = tmp.newFile("bad.mp3");
		Files.write(bad.toPath(), "not audio".getBytes());
		// With no media info, Robolectric's player cannot open any source, as with a file that is
		// not audio.
		ShadowMediaPlayer.setMediaInfoProvider(source -> null);
		String[] tiles = {"Echo Changer", "Speed Changer", "Pitch Changer", "Amplifier", "Bitrate Changer"};
		List<Class<? extends Activity>> screens = List.of(EchoVoice.class, Speed.class, Pitch.class, Amplify.class,
			BitRate.class);
		Intent intent = null;
		for (int i = 0; i < tiles.length; i++) {
			Activity screen = Host.openTile(tiles[i], screens.get(i));
			Host.pick(screen, R.id.bitratechangerButton, bad);
			screen.findViewById(R.id.bitratechangerButtonNext).performClick();
			intent = shadowOf(screen).getNextStartedActivity();
			// Each screen is still expected to start Editor, with a duration extra of 0.
			assertEquals(0, intent.getIntExtra("dur", -1));
		}
		// This makes the retriever throw for this file, so TagEditor's read fails and the fields
		// are expected to stay empty.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad.getPath()), new RuntimeException());
		TagEditor tags = Host.openTile("Tag Editor", TagEditor.class);
		Host.pick(tags, R.id.tageditorButtonUploadMp3, bad);
		assertEquals("", tags.edArtist.getText().toString());
		// Only the last intent, from BitRate, is run. Its command is expected to fail on the text
		// file, so Editor should show Failed and keep Play hidden.
		Editor editor = Host.runEditor(intent);
		assertEquals("Failed", ((TextView) editor.findViewById(R.id.editorTextViewPer)).getText().toString());
		assertEquals(View.GONE, editor.btnPlay.getVisibility());
	}

	@Test
	public void editorStopEndsTheRunningCommandAndCloses() throws Exception {
		// The intent is built by hand, with an output path and a command under the placeholder
		// extra. -re reads the 60-second input in real time, so the command is still running when
		// Stop is pressed.
		Intent intent = new Intent().putExtra("output", new File(tmp.getRoot(), "long.mp3").getPath())
			.putExtra("placeholder", new String[] {"ffmpeg", "-y", "-re", "-f", "lavfi", "-i", "sine=duration=60",
				new File(tmp.getRoot(), "long.mp3").getPath()});
		Editor editor = Robolectric.buildActivity(Editor.class, intent).setup().get();
		long end = System.currentTimeMillis() + 20000;
		// The test polls for up to 20 s without idling the looper, so Editor is expected to start
		// the process off the main thread.
		while ((editor.process == null || !editor.process.isAlive()) && System.currentTimeMillis() < end) {
			SystemClock.sleep(20);
		}
		// The process is kept in a local, so waitFor works whatever Stop does to the field.
		Process process = editor.process;
		editor.btnStop.performClick();
		process.waitFor();
		assertFalse(process.isAlive());
		assertTrue(editor.isFinishing());
	}
}
