package in.net.jalrevik.mp3toolkit;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Turns the Uri that the system chooser answers into a file path: a file: Uri gives its path, a
 * content: Uri the path in its _data column.
 */
public class VideoFilePath {

	public static String getPath(Context context, Uri uri) {
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			String[] projection = {MediaStore.Video.Media.DATA};
			Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
					}
				} finally {
					cursor.close();
				}
			}
		}
		return null;
	}
}
