// Stand-in for the PROJ.4 Java binding (org.proj4.PJ): a projection given by a PROJ.4 definition,
// transforming packed coordinates with proj4j (org.locationtech.proj4j). Geographic coordinates are
// in degrees, as in the PROJ.4 binding.
package org.proj4;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

public class PJ {
	private static final CRSFactory CRS_FACTORY = new CRSFactory();
	private static final CoordinateTransformFactory CT_FACTORY = new CoordinateTransformFactory();

	private final String definition;
	private final CoordinateReferenceSystem crs;

	public PJ(String definition) throws IllegalArgumentException {
		if (definition == null)
			throw new IllegalArgumentException("Projection definition cannot be null");
		this.definition = definition.trim();
		try {
			this.crs = CRS_FACTORY.createFromParameters(null, this.definition);
		} catch (RuntimeException e) {
			throw new IllegalArgumentException("Invalid projection definition: " + definition, e);
		}
	}

	public String getDefinition() {
		return definition;
	}

	/**
	 * Transforms numPts points stored from offset in coordinates, each taking dimension values
	 * (x, y[, z]), from this projection to target, in place.
	 */
	public void transform(PJ target, int dimension, double[] coordinates, int offset, int numPts)
			throws PJException {
		if (dimension < 2)
			throw new IllegalArgumentException("Dimension must be at least 2");
		final CoordinateTransform ct;
		try {
			ct = CT_FACTORY.createTransform(crs, target.crs);
		} catch (RuntimeException e) {
			throw new PJException(e.getMessage());
		}
		final ProjCoordinate src = new ProjCoordinate();
		final ProjCoordinate dst = new ProjCoordinate();
		for (int i = 0; i < numPts; i++) {
			int o = offset + i * dimension;
			src.x = coordinates[o];
			src.y = coordinates[o + 1];
			src.z = dimension > 2 ? coordinates[o + 2] : 0;
			try {
				ct.transform(src, dst);
			} catch (RuntimeException e) {
				throw new PJException(e.getMessage());
			}
			if (Double.isNaN(dst.x) || Double.isNaN(dst.y) || Double.isInfinite(dst.x) || Double.isInfinite(dst.y))
				throw new PJException("Point cannot be transformed: " + src.x + " " + src.y);
			coordinates[o] = dst.x;
			coordinates[o + 1] = dst.y;
			if (dimension > 2)
				coordinates[o + 2] = Double.isNaN(dst.z) ? src.z : dst.z;
		}
	}
}
