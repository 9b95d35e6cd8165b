/*
 * A GpkgCreatorException raised when no GeoPackage file can be created. Its message names the
 * directory.
 */
package pl.com.norveno.android.exceptions.gpkg;

public class GpkgCreatorCantCreateFileException extends GpkgCreatorException {
	private static final long serialVersionUID = 1L;

	public GpkgCreatorCantCreateFileException(String directory) {
		super("Cannot create GeoPackage file in " + directory);
	}
}
