package pl.com.norveno.android.sld;

import java.util.Locale;

/**
 * Pattern marks of polygon fills (the "shape://" well-known names of SLD).
 */
public enum ShapeSymbols {
	VERTLINE, HORLINE, SLASH, BACKSLASH, DOT, PLUS, TIMES, OARROW, CARROW;

	public String getWellKnownName() {
		return "shape://" + name().toLowerCase(Locale.ENGLISH);
	}

	/**
	 * @return the mark of a "shape://name" (or bare "name") well-known name, or null
	 */
	public static ShapeSymbols fromWellKnownName(String wkn) {
		if (wkn == null)
			return null;
		String name = wkn.trim();
		if (name.startsWith("shape://"))
			name = name.substring("shape://".length());
		try {
			return valueOf(name.toUpperCase(Locale.ENGLISH));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
