// Stand-in for the JNI bitmap holder library: it keeps the Bitmap on the Java heap instead of in
// native memory.
package com.jni.bitmap_operations;

import android.graphics.Bitmap;

public class JniBitmapHolder {
	private Bitmap bitmap;

	public JniBitmapHolder(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * Hands the bitmap over and forgets it, so a second call gives null.
	 */
	public Bitmap getBitmapAndFree() {
		Bitmap result = bitmap;
		bitmap = null;
		return result;
	}
}
