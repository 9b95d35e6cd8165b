package pl.com.norveno.android.libs.commons.content;

import android.content.Context;

import java.io.File;

/**
 * Root directory of the application's files.
 */
public class ContextFileHelper {

	/**
	 * @param external true for the application's directory on the external storage (falls back
	 *                 to the internal one when the storage is not available)
	 */
	public static File getRootDir(Context context, boolean external) {
		File dir = null;
		if (external) {
			dir = context.getExternalFilesDir(null);
		}
		if (dir == null) {
			dir = context.getFilesDir();
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}
}
