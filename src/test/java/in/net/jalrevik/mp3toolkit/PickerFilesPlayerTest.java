/*
 * Checks the song pickers, the My Files list and the Player screen under Robolectric, using real
 * tones that ffmpeg makes. The picker test serves media-store rows through Host.MediaRows. The My
 * Files tests rely on MainActivity making its folder, since setUp grants the permissions. The
 * player test steps the main looper by hand to watch progress, pausing, seeking and the end of
 * playback.
 */
package in.net.jalrevik.mp3toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PickerFilesPlayerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		Host.setUp(true);
	}

	@Test
	public void pickerListsExistingMp3sAndReturnsTheTappedPath() throws Exception {
		// Real files are needed because the pickers are expected to leave out rows whose file is
		// absent or not an mp3.
		File first = Host.tone(tmp.getRoot(), "a.mp3"), second = Host.tone(tmp.getRoot(), "b.mp3");
		File wav = Host.tone(tmp.getRoot(), "c.wav");
		// The static rows list is shared by every test, so it is cleared first. Of these four
		// rows, gone.mp3 does not exist and c.wav is not an mp3, so only First and Second should
		// be listed, with Second at index 1.
		Host.MediaRows.rows.clear();
		Host.MediaRows.rows.add(new Object[] {first.getPath(), "First", "Ann", "X", 4000});
		Host.MediaRows.rows.add(new Object[] {tmp.getRoot() + "/gone.mp3", "Gone", "Bo", "X", 4000});
		Host.MediaRows.rows.add(new Object[] {wav.getPath(), "Wave", "Cy", "X", 4000});
		Host.MediaRows.rows.add(new Object[] {second.getPath(), "Second", "Di", "X", 4000});
		// Registering under the media store's authority makes the pickers' queries reach
		// MediaRows.
		Robolectric.setupContentProvider(Host.MediaRows.class, MediaStore.AUTHORITY);
		// Both pickers are held to the same behaviour.
		for (Class<? extends android.app.ListActivity> picker : List.of(Mp3List.class, Mp3List2.class)) {
			android.app.ListActivity list = Robolectric.buildActivity(picker).setup().get();
			ListView lv = list.getListView();
			ListAdapter adapter = lv.getAdapter();
			assertEquals(2, adapter.getCount());
			android.view.View row = adapter.getView(1, null, lv);
			assertEquals("Second", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
			assertEquals("Di", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
			// Tapping the row must finish the picker with result code 2 and the file under the
			// path extra, which is the answer Host.pick imitates.
			lv.performItemClick(row, 1, 1);
			assertEquals(2, shadowOf(list).getResultCode());
			assertEquals(second.getPath(), shadowOf(list).getResultIntent().getStringExtra("path"));
			assertTrue(list.isFinishing());
		}
	}

	@Test
	public void myFilesToastsWhenEmptyOrTheFolderCannotBeMade() {
		// The folder that MainActivity makes here is still empty, so My Files should find nothing.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.mainButtonMyFiles).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		Robolectric.buildActivity(MyFiles.class, intent).setup();
		assertEquals("No File Found", ShadowToast.getTextOfLatestToast());
		// The reset keeps the second assertion from passing on the first toast.
		ShadowToast.reset();
		File dir = new File(MainActivity.mainDir);
		// This deletes the folder and then its parent, which only succeeds while both are empty,
		// so MyFiles starts with no folder at all.
		assertTrue(dir.delete() && dir.getParentFile().delete());
		Robolectric.buildActivity(MyFiles.class, intent).setup();
		assertEquals("No File Found", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void myFilesListsMp3sAndPlayerPlaysTheTappedOne() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		File dir = new File(MainActivity.mainDir);
		File song = Host.tone(dir, "song.mp3");
		Host.tone(dir, "other.mp3");
		// The wav checks that only .mp3 files are listed.
		Host.tone(dir, "skip.wav");
		main.findViewById(R.id.mainButtonMyFiles).performClick();
		MyFiles files = Robolectric.buildActivity(MyFiles.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ListView lv = files.findViewById(R.id.idListView);
		assertEquals(2, lv.getAdapter().getCount());
		int position = -1;
		// Rows may come in any order, so the row for song.mp3 is found by its title text.
		for (int i = 0; i < 2; i++) {
			TextView title = lv.getAdapter().getView(i, null, lv).findViewById(R.id.myfilesitemTextViewTitle);
			position = title.getText().toString().equals("song.mp3") ? i : position;
		}
		// A null view is passed, so the item click is expected to depend only on the position.
		lv.performItemClick(null, position, position);
		Intent intent = shadowOf(files).getNextStartedActivity();
		assertEquals(song.getPath(), intent.getStringExtra("path"));

		Player player = Robolectric.buildActivity(Player.class, intent).setup().get();
		assertEquals("song.mp3", ((TextView) player.findViewById(R.id.playerTextViewTitle)).getText().toString());
		// Robolectric's player reports SECONDS * 1000 = 4000 ms for any source, which should show
		// as 0:04.
		assertEquals("0:04", ((TextView) player.findViewById(R.id.playerTextViewDur)).getText().toString());
		SeekBar bar = player.findViewById(R.id.playerSeekBar1);
		assertEquals(Host.SECONDS * 1000, bar.getMax());
		assertTrue(player.mp.isPlaying());
		// Moving the clock on by 1000 ms should let the player's progress updates set the bar to
		// 1000, shown as 0:01.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(1000, bar.getProgress());
		assertEquals("0:01", ((TextView) player.findViewById(R.id.playerTextViewCurDur)).getText().toString());

		Button play = player.findViewById(R.id.playerButtonPlay);
		play.performClick();
		assertFalse(player.mp.isPlaying());
		assertEquals(R.drawable.ic_play, shadowOf(play.getBackground()).getCreatedFromResId());
		play.performClick();
		assertTrue(player.mp.isPlaying());
		assertEquals(R.drawable.ic_pause, shadowOf(play.getBackground()).getCreatedFromResId());

		bar.setProgress(2500);
		// setProgress alone does not seek. The seek is expected when the touch ends, so the
		// listener's stop callback is called directly.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2500, player.mp.getCurrentPosition());
		// Queued tasks run one at a time until playback ends. The completion handling should then
		// reset the bar to 0 and show the play icon again.
		while (player.mp.isPlaying()) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertEquals(0, bar.getProgress());
		assertEquals(R.drawable.ic_play, shadowOf(play.getBackground()).getCreatedFromResId());

		song.delete();
		// With the file deleted, opening the player should toast and finish. destroy() is also
		// run, so teardown happens after the failed open.
		player = Robolectric.buildActivity(Player.class, intent).setup().destroy().get();
		assertEquals("Cannot play song.mp3", ShadowToast.getTextOfLatestToast());
		assertTrue(player.isFinishing());
	}
}
