/*
 * A GpkgCreatorException with a fixed message reporting an invalid GeoPackage creator mode.
 */
package pl.com.norveno.android.exceptions.gpkg;

public class GpkgCreatorInvalidModeException extends GpkgCreatorException {
	private static final long serialVersionUID = 1L;

	public GpkgCreatorInvalidModeException() {
		super("Invalid GeoPackage creator mode");
	}
}
