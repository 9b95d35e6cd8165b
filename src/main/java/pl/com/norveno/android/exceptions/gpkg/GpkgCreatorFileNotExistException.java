/*
 * A GpkgCreatorException with a fixed message saying that the GeoPackage file does not exist.
 */
package pl.com.norveno.android.exceptions.gpkg;

public class GpkgCreatorFileNotExistException extends GpkgCreatorException {
	private static final long serialVersionUID = 1L;

	public GpkgCreatorFileNotExistException() {
		super("GeoPackage file does not exist");
	}
}
