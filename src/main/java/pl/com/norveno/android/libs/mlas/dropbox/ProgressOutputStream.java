/*
 * Wraps an output stream, passes each write through, and after each successful write reports the
 * running byte count and the fixed total given at construction. close and flush are inherited from
 * OutputStream and do nothing, so the owner closes the wrapped stream itself.
 */
package pl.com.norveno.android.libs.mlas.dropbox;

import java.io.IOException;
import java.io.OutputStream;

public class ProgressOutputStream extends OutputStream {
    private OutputStream underlying;
    private Listener listener;
    private long completed;
    private long totalSize;

    public ProgressOutputStream(OutputStream underlying, long totalSize, Listener listener) {
        this.underlying = underlying;
        this.listener = listener;
        completed = 0;
        this.totalSize = totalSize;
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        // The count moves only after the write returns, so a failed write is not counted.
        underlying.write(buffer, offset, count);
        track(count);
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        underlying.write(buffer);
        track(buffer.length);
    }

    /**
     * Errors from single-byte writes are logged and thrown on to the caller.
     */
    @Override
    public void write(int oneByte) throws IOException {
        try {
            underlying.write(oneByte);
            track(1);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * The running count is a long, so totals above Integer.MAX_VALUE are reported correctly.
     */
    private void track(int count) {
        completed += count;
        listener.progress(completed, totalSize);
    }

    public long getTotalSize() {
        return totalSize;
    }


    /**
     * Called on the writing thread after every write.
     */
    public static interface Listener {
        public void progress(long completed, long totalSize);
    }
}
