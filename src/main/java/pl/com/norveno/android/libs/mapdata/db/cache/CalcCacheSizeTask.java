/*
 * Measures each requested cache type on a background thread. Each size goes to the listener as
 * soon as it is known, and completion is signalled after the last one. Cancelling stops before the
 * next type. AsyncTask then skips onPostExecute, so onCacheSizeCalculate does not fire.
 */
package pl.com.norveno.android.libs.mapdata.db.cache;

import android.os.AsyncTask;

import java.io.File;

/**
 * Liczy w tle rozmiary pamięci podręcznych podanych rodzajów.
 */
public class CalcCacheSizeTask extends AsyncTask<CacheDbExtensions, CacheSizeItem, Void> {

    public interface CacheSizeCalculation {
        /** All sizes are known. */
        void onCacheSizeCalculate();

        void onNewCacheSizeItem(CacheSizeItem cacheSizeItem);
    }

    private final String cachePath;

    private final CacheSizeCalculation listener;

    public CalcCacheSizeTask(String cachePath, CacheSizeCalculation listener) {
        this.cachePath = cachePath;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(CacheDbExtensions... types) {
        for (CacheDbExtensions type : types) {
            if (isCancelled()) {
                break;
            }
            // cachePath is joined to the suffix as plain text, so a path ending in "p1" gives
            // "p1_tms.sqlite".
            File file = new File(cachePath + type.dbExtension);
            long size = sizeOf(file);
            // SQLite caches also count their -wal and -journal side files. A file that does not
            // exist has length 0.
            if (type.dbExtension.endsWith(".sqlite")) {
                size += sizeOf(new File(file.getPath() + "-wal")) + sizeOf(new File(file.getPath() + "-journal"));
            }
            publishProgress(new CacheSizeItem(type, size));
        }
        return null;
    }

    static long sizeOf(File file) {
        // Folders are summed recursively. When listFiles returns null, as for an unreadable
        // folder, it adds nothing.
        if (file.isDirectory()) {
            long size = 0;
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    size += sizeOf(child);
                }
            }
            return size;
        }
        return file.length();
    }

    @Override
    protected void onProgressUpdate(CacheSizeItem... items) {
        if (listener != null) {
            for (CacheSizeItem item : items) {
                listener.onNewCacheSizeItem(item);
            }
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        if (listener != null) {
            listener.onCacheSizeCalculate();
        }
    }
}
