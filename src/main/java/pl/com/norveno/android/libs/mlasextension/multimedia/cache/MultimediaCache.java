/*
 * Keeps thumbnails as PNG files, one per key, in a single folder, and evicts the least recently
 * touched files once their total size passes a byte limit. reinitCache sets the folder and the
 * limit, and can be called again to point the cache somewhere else. The reading and writing
 * methods are synchronized on the instance, so files and limit change under one lock. put writes
 * and then trims, and getBitmap refreshes a file's modification time so that reads count as use in
 * the order trimToSize evicts by.
 */
package pl.com.norveno.android.libs.mlasextension.multimedia.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Disk cache of thumbnails: one PNG file per key in a cache folder inside the project's
 * multimedia directory. Bitmaps are written out on put, so the caller may recycle its bitmap
 * afterwards. When the folder grows over the size limit the oldest files go first.
 */
public class MultimediaCache {

    private static final String CACHE_DIR = ".thumbnails";
    private static final String EXTENSION = ".png";

    private File cacheFolder;
    private int maxBytes;

    public MultimediaCache(Context context, int maxBytes) {
        reinitCache(context, maxBytes);
    }

    public synchronized void reinitCache(Context context, int maxBytes) {
        this.maxBytes = maxBytes;
        // The base path is read from the app properties on each call, so a later call follows a
        // changed path. Files in the previous folder stay where they are.
        File multimediaDir = new File(AppProperties.getInstance().getBaseFilePath(),
                context.getString(R.string.multimedia_dir));
        cacheFolder = new File(multimediaDir, CACHE_DIR);
        // The result is ignored. put makes the folder again before every write, so a folder
        // removed later is recreated.
        cacheFolder.mkdirs();
    }

    public File getCacheFolder() {
        return cacheFolder;
    }

    private File fileFor(String key) {
        return new File(cacheFolder, key + EXTENSION);
    }

    public synchronized boolean containsKey(String key) {
        return fileFor(key).exists();
    }

    /**
     * @return the cached bitmap, null when there is none
     */
    public synchronized Bitmap getBitmap(String key) {
        File f = fileFor(key);
        if (!f.exists()) {
            return null;
        }
        // Touching the file makes it the newest for trimToSize, so recently read thumbnails are
        // evicted last.
        f.setLastModified(System.currentTimeMillis());
        return BitmapFactory.decodeFile(f.getPath());
    }

    public synchronized void put(String key, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        cacheFolder.mkdirs();
        try {
            OutputStream out = new FileOutputStream(fileFor(key));
            try {
                // An existing file for the same key is overwritten. Quality is ignored for PNG,
                // which is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Trimming runs after every put, including one whose write threw.
        trimToSize();
    }

    public synchronized void removeItem(String key) {
        fileFor(key).delete();
    }

    public synchronized void clearCache() {
        File[] files = cacheFolder.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    private void trimToSize() {
        File[] files = cacheFolder.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        // Example: maxBytes 100 and files of 40, 50 and 30 bytes give a total of 120, which is
        // over the limit, so eviction starts.
        if (total <= maxBytes) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        // Oldest first: in the example, if the 40-byte file is oldest it goes, the total drops to
        // 80, and the loop stops. The total is lowered whether or not delete succeeds.
        for (File f : files) {
            if (total <= maxBytes) {
                break;
            }
            total -= f.length();
            f.delete();
        }
    }
}
