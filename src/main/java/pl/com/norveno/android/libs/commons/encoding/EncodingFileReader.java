/*
 * Parses the encodings asset line by line into EncodingDefinition objects, in file order. A read
 * failure is logged instead of thrown, so the caller always gets a list, possibly empty or
 * partial.
 */
package pl.com.norveno.android.libs.commons.encoding;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the offered character sets from an asset text file: one "code;altCode" a line (the
 * altCode may be empty); blank lines and lines starting with '#' are skipped.
 */
public class EncodingFileReader {

	public static final String DEFAULT_ASSET_NAME = "encoding/encodings.txt";
	private static final String TAG = EncodingFileReader.class.getSimpleName();

	public List<EncodingDefinition> getEncodingDefinitionsFromAssets(Context context) {
		List<EncodingDefinition> result = new ArrayList<EncodingDefinition>();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(context.getAssets().open(DEFAULT_ASSET_NAME), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				String trimmed = line.trim();
				if (trimmed.isEmpty() || trimmed.startsWith("#")) {
					continue;
				}
				// The -1 limit keeps trailing empty fields. "UTF-8;" gives code "UTF-8" with a
				// null altCode, as does "UTF-8" alone; extra fields after the second are ignored.
				String[] parts = trimmed.split(";", -1);
				String alt = parts.length > 1 && !parts[1].trim().isEmpty() ? parts[1].trim() : null;
				result.add(new EncodingDefinition(parts[0].trim(), alt));
			}
		} catch (IOException e) {
			// Definitions parsed before the failure are still returned.
			Log.e(TAG, "Cannot read " + DEFAULT_ASSET_NAME + ": " + e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					// ignored
				}
			}
		}
		return result;
	}
}
