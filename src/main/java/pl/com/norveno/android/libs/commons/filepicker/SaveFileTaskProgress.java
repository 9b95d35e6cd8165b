/*
 * Progress of a copy: a percentage plus byte counts done and total, either of which may be null.
 */
package pl.com.norveno.android.libs.commons.filepicker;

class SaveFileTaskProgress {
    /** Percent, 0..100. */
    final int progress;
    final Long bytesDone;
    final Long bytesTotal;

    SaveFileTaskProgress(int progress, Long bytesDone, Long bytesTotal) {
        this.progress = progress;
        this.bytesDone = bytesDone;
        this.bytesTotal = bytesTotal;
    }
}
