/*
 * Extracts a ZIP stream into a folder, recreating the entries' folders and rejecting any entry
 * whose resolved path falls outside the target.
 */
package pl.com.norveno.android.libs.mapdata.db.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Rozpakowuje archiwa ZIP.
 */
public final class DecompressHelper {

    private DecompressHelper() {
    }

    /**
     * Unpacks the zip stream into destDir, keeping its folders; the stream is closed.
     *
     * @throws IOException also for an entry that would land outside destDir
     */
    public static void unzip(InputStream zipStream, String destDir) throws IOException {
        File dest = new File(destDir);
        dest.mkdirs();
        // The trailing separator makes the prefix check exact: with target /data/out, an entry
        // resolving to /data/out2/f starts with /data/out but not with /data/out/.
        String destPath = dest.getCanonicalPath() + File.separator;
        byte[] buffer = new byte[8192];
        // Closing the ZipInputStream also closes zipStream, even when an entry fails.
        try (ZipInputStream zip = new ZipInputStream(zipStream)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File out = new File(dest, entry.getName());
                // Canonical paths resolve .. segments and links, so an entry such as ../x is
                // caught before anything is written.
                if (!out.getCanonicalPath().startsWith(destPath)) {
                    throw new IOException("Zip entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    // Parent folders are created because a file entry may come without an earlier
                    // entry for its folder.
                    out.getParentFile().mkdirs();
                    try (OutputStream os = new FileOutputStream(out)) {
                        int n;
                        // read returns -1 at the end of the current entry, ending the copy; the
                        // one buffer is reused for every entry.
                        while ((n = zip.read(buffer)) > 0) {
                            os.write(buffer, 0, n);
                        }
                    }
                }
                zip.closeEntry();
            }
        }
    }
}
