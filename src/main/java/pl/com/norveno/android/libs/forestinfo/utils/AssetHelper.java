/*
 * Copies a named file from the app's bundled assets into a storage directory, streaming it through
 * a 1 KB buffer.
 */
package pl.com.norveno.android.libs.forestinfo.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Kopiowanie plików z asset do storage
 */
public class AssetHelper {
    private static final String TAG = "AssetHelper";

    /**
     * Loops until read returns -1 and writes only the bytes actually read, so a short last chunk
     * is not padded. It leaves both streams open for the caller to close.
     */
    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /** Kopiuje plik z asset do storage */
    public static void CopyAsset(Context context, File path, String filename) throws IOException {
        AssetManager assetManager = context.getAssets();
        InputStream in = null;
        OutputStream out = null;

        try {
            in = assetManager.open(filename);
            // The copy keeps the asset's name inside path and overwrites any existing file there.
            // A filename with subfolders needs those folders to already exist.
            out = new FileOutputStream(path.toString() + "/" + filename);
            copyFile(in, out);
        }  catch (IOException e) {
            // Logs and then rethrows, so the caller still sees the failure; the finally block
            // closes whichever streams were opened.
            Log.e(TAG, e.getMessage());
            throw e;
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.flush();
                out.close();
            }
        }
    }
}
