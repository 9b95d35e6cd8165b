/*
 * Caches each raw resource read through the base reader: text and lines in separate maps keyed by
 * resource id. The first call for an id reads through the superclass, and later calls return the
 * stored result.
 */
package pl.com.norveno.android.libs.commons.content.res;

import android.content.res.Resources;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * RawResourcesTextReader that reads each resource once and keeps its text and lines for later
 * calls.
 */
public class CachedRawResourcesTextReader extends RawResourcesTextReader {

	private final SparseArray<String> texts = new SparseArray<String>();
	private final SparseArray<List<String>> lines = new SparseArray<List<String>>();

	public CachedRawResourcesTextReader(Resources resources, String charsetName) {
		super(resources, charsetName);
	}

	/**
	 * synchronized makes the lookup and store one step, so threads share one cached result per id.
	 */
	@Override
	public synchronized String readText(int resourceId) {
		String text = texts.get(resourceId);
		if (text == null) {
			text = super.readText(resourceId);
			texts.put(resourceId, text);
		}
		return text;
	}

	@Override
	public synchronized List<String> readLines(int resourceId) {
		List<String> cached = lines.get(resourceId);
		if (cached == null) {
			cached = super.readLines(resourceId);
			lines.put(resourceId, cached);
		}
		// Returns a fresh copy, so a caller changing the list leaves the cached lines intact.
		return new ArrayList<String>(cached);
	}
}
