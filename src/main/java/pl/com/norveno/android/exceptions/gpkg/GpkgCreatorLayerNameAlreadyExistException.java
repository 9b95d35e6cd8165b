/*
 * A GpkgCreatorException whose message names the layer already present in the GeoPackage. No field
 * keeps that name.
 */
package pl.com.norveno.android.exceptions.gpkg;

public class GpkgCreatorLayerNameAlreadyExistException extends GpkgCreatorException {
	private static final long serialVersionUID = 1L;

	public GpkgCreatorLayerNameAlreadyExistException(String layerName) {
		super("Layer already exists in GeoPackage: " + layerName);
	}
}
