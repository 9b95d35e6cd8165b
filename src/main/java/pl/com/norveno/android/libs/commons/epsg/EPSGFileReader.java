/*
 * Turns each line of an asset text file into an EPSGDefinition through parseLine and collects
 * those that parse, in file order; lines that do not parse are dropped without notice. Each reader
 * is bound to one asset name, DEFAULT_ASSET_NAME unless given, and decodes it as UTF-8.
 */
package pl.com.norveno.android.libs.commons.epsg;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads EPSG definitions from an asset text file: one "code;name" a line; blank lines and lines
 * starting with '#' are skipped.
 */
public class EPSGFileReader {

	public static final String DEFAULT_ASSET_NAME = "epsg/epsg_definitions.txt";
	private static final String TAG = EPSGFileReader.class.getSimpleName();

	private final String assetName;

	public EPSGFileReader() {
		this(DEFAULT_ASSET_NAME);
	}

	public EPSGFileReader(String assetName) {
		this.assetName = assetName;
	}

	/**
	 * An unreadable file gives the definitions read so far (possibly none).
	 */
	public List<EPSGDefinition> getEPSGDefinitionsFromAssets(Context context) {
		List<EPSGDefinition> result = new ArrayList<EPSGDefinition>();
		BufferedReader reader = null;
		try {
			// Naming UTF-8 keeps non-ASCII names from depending on the device's default charset.
			reader = new BufferedReader(new InputStreamReader(context.getAssets().open(assetName), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				EPSGDefinition definition = parseLine(line);
				if (definition != null) {
					result.add(definition);
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "Cannot read " + assetName + ": " + e.getMessage());
		} finally {
			// The reader stays null when open() itself failed, so there is nothing to close then.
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

	static EPSGDefinition parseLine(String line) {
		String trimmed = line.trim();
		if (trimmed.isEmpty() || trimmed.startsWith("#")) {
			return null;
		}
		int sep = trimmed.indexOf(';');
		// sep <= 0 rejects both a line without ';' (-1) and one whose trimmed text starts with ';'
		// (empty code).
		if (sep <= 0) {
			return null;
		}
		String code = trimmed.substring(0, sep).trim();
		// Only digits may form the code: "4326 ;WGS 84" gives code "4326", while "EPSG:4326;WGS
		// 84" gives null.
		for (int i = 0; i < code.length(); i++) {
			if (!Character.isDigit(code.charAt(i))) {
				return null;
			}
		}
		// Everything after the first ';' is the name, so later semicolons stay in it, and the name
		// may be empty.
		return new EPSGDefinition(code, trimmed.substring(sep + 1).trim());
	}
}
