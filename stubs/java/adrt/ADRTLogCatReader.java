/*
 * Stand-in for the IDE's debug-log bridge, which hands the app's log to the IDE's viewer app.
 * That app is not here, so the call does nothing and the screens run as they do without it.
 */
package adrt;

import android.content.Context;

public class ADRTLogCatReader
{
	public static void onContext(Context context, String viewerPackage)
	{
	}
}
