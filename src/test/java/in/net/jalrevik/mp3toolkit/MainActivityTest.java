/*
 * Drives MainActivity under Robolectric through Host, once with the storage permissions granted
 * and once without. With the grant, the app folder is expected to exist at start, each grid tile
 * in order and then the My Files button should start their matching screens. Without it, no folder
 * is expected, a tile tap should raise a request for two permissions, and each answer fed back
 * should be reported in a toast.
 */
package in.net.jalrevik.mp3toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.widget.GridView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startsWithTilesAndOpensEachScreenOnceAllowed() throws Exception {
		Host.setUp(true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(new File(MainActivity.mainDir).isDirectory());
		GridView grid = main.findViewById(R.id.mainListView);
		// The order must match the adapter's positions, since the tile at index i is expected to
		// open screens[i].
		String[] screens = {"BitRate", "EchoVoice", "Pitch", "Speed", "VideoToMp3", "Amplify", "Mp3Cutter",
			"TagEditor", "Convertor"};
		assertEquals(screens.length, grid.getAdapter().getCount());
		for (int i = 0; i < screens.length; i++) {
			// Clicking the fresh view that getView returns means the tile's own click listener is
			// what starts the screen.
			grid.getAdapter().getView(i, null, grid).performClick();
			assertEquals("in.net.jalrevik.mp3toolkit." + screens[i],
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		main.findViewById(R.id.mainButtonMyFiles).performClick();
		assertEquals(MyFiles.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withoutPermissionATapAsksAndTheAnswerIsToasted() throws Exception {
		Host.setUp(false);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Without the grant, the folder is not made at start.
		assertFalse(new File(MainActivity.mainDir).exists());
		GridView grid = main.findViewById(R.id.mainListView);
		grid.getAdapter().getView(0, null, grid).performClick();
		ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
		assertEquals(2, asked.requestedPermissions.length);
		// Robolectric records a permission request as a started activity with this action, so this
		// checks that the request really went out.
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivity().getAction());
		// Robolectric shows no real dialog, so the result callback is called by hand, first with
		// both permissions granted and then with both denied.
		main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
			new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		assertEquals("Permission granted", ShadowToast.getTextOfLatestToast());
		main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
			new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
		assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
	}
}
