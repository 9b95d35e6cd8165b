/*
 * Sorts satellites by constellation and then by PRN, with a null key in either field placed after
 * every non-null one.
 */
package pl.com.norveno.android.libs.gps.commons;

import java.util.Comparator;

import pl.com.norveno.android.libs.gps.data.Satellite;

/**
 * Orders satellites by constellation, then by PRN.
 */
public class SatelliteComparator implements Comparator<Satellite> {

	@Override
	public int compare(Satellite s1, Satellite s2) {
		int c = compareNullable(s1.constellation, s2.constellation);
		if (c != 0) {
			return c;
		}
		return compareNullable(s1.prn, s2.prn);
	}

	/**
	 * Two nulls are equal; a null against 2 gives 1, so the null one sorts last.
	 */
	private static <T extends Comparable<T>> int compareNullable(T a, T b) {
		if (a == null) {
			return b == null ? 0 : 1;
		}
		return b == null ? -1 : a.compareTo(b);
	}
}
