/*
 * Splits a raw SQL script into single statements: comment and blank lines are skipped, and lines
 * are gathered until one ends with a semicolon while no quote is open. Parsing state lives in
 * instance fields shared by readLines and doJob and is never reset, so a second readLines call on
 * the same instance adds to the earlier list.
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

import pl.com.norveno.android.libs.commons.lang.StringUtils;

public class SQLRawResourcesTextReader extends RawResourcesTextReader {
	
    private static final String TAG = SQLRawResourcesTextReader.class.getSimpleName();
	
	/**
	 * Own copies, since the superclass keeps its fields private.
	 */
	private final Resources resources;
	private final String charsetName;

    public SQLRawResourcesTextReader(final Resources resources, final String charsetName) {
        super(resources, charsetName);
        this.charsetName = charsetName;
        this.resources = resources;
    }

	String line = "";

	boolean apostrophe = false;
	boolean quotationMark = false;

	List<String> lines = new ArrayList<String>();

    private StringBuilder singleQuery = new StringBuilder();
    private boolean appendingQuery = false;

    /**
     * Weighted quote tally kept across all lines read; only its parity matters.
     */
    private int apostrophes = 0;

    @Override
	public List<String> readLines(int resourceId) {
		InputStream in = this.resources.openRawResource(resourceId);

		try {
			BufferedReader stream = null;
			try {
				stream = new BufferedReader(new InputStreamReader(in,
						this.charsetName));
				// read first line separately to intercept possible BOM in utf-8
				// files
				if ((line = stream.readLine()) != null) {
					// Only the first line keeps its surrounding spaces; later lines are trimmed.
					if (!line.isEmpty() && line.charAt(0) == 65279) {
						line = line.substring(1, line.length());
						doJob();
					} else {
						doJob();
					}
				}

				while ((line = stream.readLine()) != null) {

					line = line.trim();
					doJob();
				}
			} finally {
				if (stream != null) {
					stream.close();
				}
			}
		} catch (IOException e) {
			 Log.e(TAG,"Cannot read resource with id " + resourceId + ": " + e.getMessage());
		}

		return lines;
	}

    private void doJob() {

        if (!line.startsWith("--") && !line.isEmpty()) {

            // Both weights are odd, so parity follows the count of all quote characters: "VALUES
            // ('a" adds 3, odd, quote open; "b');" adds 3 more, even, closed.
            apostrophes += StringUtils.countOccurrences(line, "'") * 3;
            apostrophes += StringUtils.countOccurrences(line, "\"") * 5;

            // an odd weighted count means a quote is still open
            boolean expected;
            expected = apostrophes % 2 == 1;

            if (line.endsWith(";")) {
                if (singleQuery.length() > 0) {
                    singleQuery.append(line);
                    if (!expected) {
                        lines.add(singleQuery.toString());
                        singleQuery.setLength(0);
                    }
                } else {
                    // A semicolon line with nothing gathered is emitted alone, even if its quotes
                    // are unbalanced.
                    lines.add(line);
                }
            } else {
                if (singleQuery.length() > 0) {
                    if (line.startsWith("INSERT") || line.startsWith("UPDATE")) {
                        Log.e(TAG, line.toString());
                    }
                }
                // Gathered lines are joined with newlines; text after the last semicolon line
                // stays here and is not returned.
                singleQuery.append(line);
                singleQuery.append("\n");
            }
        }
    }

}
