/*
 * Reads raw resources as text in a caller-chosen charset, either as one string or as a list of
 * lines.
 */
package pl.com.norveno.android.libs.commons.content.res;

import android.content.res.Resources;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class RawResourcesTextReader {
	private static final int BUFFER_SIZE = 64000;

	private static final String TAG = RawResourcesTextReader.class.getSimpleName();
	
	private final Resources resources;
	private final String charsetName;

	public RawResourcesTextReader(Resources resources, String charsetName) {
		super();
		this.charsetName = charsetName;
		this.resources = resources;
	}

	/**
	 * Reads through a 64000-char buffer until read reports end of stream; I/O failures become an
	 * IllegalStateException naming the resource id.
	 */
	public String readText(int resourceId){
		InputStream is = null;
		InputStreamReader reader = null;
		
		String resourceContent = null;
		try {
			is = resources.openRawResource(resourceId);
			try {
				reader = new InputStreamReader(is, charsetName);
				StringBuilder sb = new StringBuilder();
				char[] buffer = new char[BUFFER_SIZE];
				int readCount;
				try {
					while ((readCount = reader.read(buffer)) > 0) {
						sb.append(buffer, 0, readCount);
					}
				} finally {
					// Closing the reader here, then the stream below, releases both even when
					// reading throws.
					reader.close();
				}
				resourceContent = sb.toString();
			} finally {
				is.close();
			}
			
			return resourceContent;
		} catch (IOException e) {
			throw new IllegalStateException(String.format(
					"Unexpected error on readText(%d)", resourceId), e);
		}
	}

	/**
	 * Unlike readText, I/O errors are only logged and the lines gathered so far are returned; line
	 * terminators are dropped.
	 */
	public List<String> readLines(int resourceId) {
		List<String> lines = new ArrayList<String>();
		InputStream in = resources.openRawResource(resourceId);
		try {
			BufferedReader stream = null;
			try {
				stream = new BufferedReader(new InputStreamReader(in, this.charsetName));
				String line;
				while ((line = stream.readLine()) != null) {
					lines.add(line);
				}
			} finally {
				// The reader stays null when constructing it throws, for example on an unsupported
				// charset name.
				if (stream != null) {
					stream.close();
				}
			}
		} catch (IOException e) {
			Log.e(TAG,"Cannot read resource with id " + resourceId + ": " + e.getMessage());
		}
		return lines;
	}
}
