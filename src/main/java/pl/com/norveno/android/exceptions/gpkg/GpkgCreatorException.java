package pl.com.norveno.android.exceptions.gpkg;

/**
 * A GeoPackage file could not be created or written.
 */
public class GpkgCreatorException extends Exception {
	private static final long serialVersionUID = 1L;

	public GpkgCreatorException(String message) {
		super(message);
	}
}
