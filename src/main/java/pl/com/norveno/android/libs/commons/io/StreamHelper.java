package pl.com.norveno.android.libs.commons.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamHelper {

	private static final int BUFFER_SIZE = 16384;

	public interface CopyProgress {
		/**
		 * @param max total size, null when unknown
		 */
		void publishProgress(long progress, Long max);
	}

	/**
	 * Copies the whole input to the output, reporting the bytes copied so far after each block.
	 * Neither stream is closed.
	 */
	public static long copyStream(InputStream in, OutputStream out, CopyProgress copyProgress, Long max) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		long copied = 0;
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
			copied += read;
			if (copyProgress != null) {
				copyProgress.publishProgress(copied, max);
			}
		}
		out.flush();
		return copied;
	}
}
