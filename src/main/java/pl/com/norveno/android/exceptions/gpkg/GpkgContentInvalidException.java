package pl.com.norveno.android.exceptions.gpkg;

/**
 * GeoPackage content (a table row) that misses a required field or holds a wrong value.
 */
public class GpkgContentInvalidException extends Exception {
	private static final long serialVersionUID = 1L;

	public GpkgContentInvalidException(String message) {
		super(message);
	}
}
