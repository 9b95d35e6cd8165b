/*
 * Copies files from the application's assets to a directory on disk, creating that directory first
 * when it is missing. One copy is flat and one is recursive, and both decide file or folder by
 * whether the asset path lists any children. Streams go through an 8 KB buffer. An existing target
 * file is overwritten.
 */
package pl.com.norveno.android.libs.commons.content;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies directories out of the application's assets.
 */
public class AssetManagerHelper {

	private static final int BUFFER_SIZE = 8192;

	/**
	 * Copies the files lying directly in assetDir into destDir (no subdirectories).
	 */
	public static void copyDirFromAsset(AssetManager assets, String assetDir, String destDir) throws IOException {
		String[] names = assets.list(assetDir);
		File dest = new File(destDir);
		// The target directory is created even when the asset directory lists nothing.
		if (!dest.exists()) {
			dest.mkdirs();
		}
		if (names == null) {
			return;
		}
		for (String name : names) {
			String assetPath = assetDir + "/" + name;
			String[] children = assets.list(assetPath);
			// An entry that lists children is treated as a folder and skipped here; one with no
			// children is taken as a file.
			if (children != null && children.length > 0) {
				continue;
			}
			copyAsset(assets, assetPath, new File(dest, name));
		}
	}

	/**
	 * Copies assetDir with all its subdirectories into destDir.
	 */
	public static void copyDirWholePathFromAsset(AssetManager assets, String assetDir, String destDir) throws IOException {
		String[] names = assets.list(assetDir);
		File dest = new File(destDir);
		if (!dest.exists()) {
			dest.mkdirs();
		}
		if (names == null) {
			return;
		}
		for (String name : names) {
			String assetPath = assetDir + "/" + name;
			String[] children = assets.list(assetPath);
			if (children != null && children.length > 0) {
				// Recurses with the matching subfolder as the new target, so the tree shape is
				// kept on disk.
				copyDirWholePathFromAsset(assets, assetPath, new File(dest, name).getAbsolutePath());
			} else {
				copyAsset(assets, assetPath, new File(dest, name));
			}
		}
	}

	/**
	 * True when the assets hold a non-empty directory under this path.
	 */
	public static boolean dirExist(AssetManager assets, String path) throws IOException {
		String[] names = assets.list(path);
		// Both a file and an empty folder list nothing, so both give false.
		return names != null && names.length > 0;
	}

	private static void copyAsset(AssetManager assets, String assetPath, File destination) throws IOException {
		InputStream in = assets.open(assetPath);
		try {
			// The nested finally blocks close the output and then the input, even when a read or
			// write fails.
			OutputStream out = new FileOutputStream(destination);
			try {
				byte[] buffer = new byte[BUFFER_SIZE];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
