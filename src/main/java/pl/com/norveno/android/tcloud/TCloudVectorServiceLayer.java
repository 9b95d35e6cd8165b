/*
 * A tCloud layer that also carries the geometry type of its vector data, which the parser takes
 * from the layer's geometryType field.
 */
package pl.com.norveno.android.tcloud;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector.LayerVectorType;

/**
 * A tCloud layer of vector data, of one geometry type.
 */
public class TCloudVectorServiceLayer extends TCloudServiceLayer {
	private final LayerVectorType vectorType;

	public TCloudVectorServiceLayer(String tcloudName, String name, String description, long size, LayerVectorType vectorType) {
		super(tcloudName, name, description, size);
		this.vectorType = vectorType;
	}

	public LayerVectorType getVectorType() {
		return vectorType;
	}
}
