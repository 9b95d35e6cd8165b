package pl.com.norveno.android.amldata;

import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.TopologyException;

import pl.com.norveno.android.geo.MapReferenceSystem;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;

/**
 * Cuts geometries to the extent being drawn. The cut goes along the extent widened by a margin, so
 * that strokes and symbols at the edge are drawn whole; label anchors are tested against the exact
 * extent.
 */
public class GeometryCropContext {
	/** The margin, as a part of the extent's larger side. */
	private static final double BUFFER_RATIO = 0.1;

	private final Envelope extentNoBuffer;
	private final Envelope extent;
	private final Geometry extentGeometry;

	public GeometryCropContext(MapExtent mapExtent, MapReferenceSystem mapReferenceSystem) {
		extentNoBuffer = new Envelope(mapExtent.getMinX(), mapExtent.getMaxX(),
				mapExtent.getMinY(), mapExtent.getMaxY());
		extent = new Envelope(extentNoBuffer);
		extent.expandBy(Math.max(extentNoBuffer.getWidth(), extentNoBuffer.getHeight()) * BUFFER_RATIO);
		extentGeometry = new GeometryFactory().toGeometry(extent);
	}

	/**
	 * Returns the geometry itself when it lies inside the widened extent, its part inside otherwise,
	 * or null when nothing of it is inside.
	 */
	public Geometry getCroppedGeometry(Geometry geometry) {
		if (geometry == null || geometry.isEmpty()) {
			return null;
		}
		Envelope envelope = geometry.getEnvelopeInternal();
		if (!extent.intersects(envelope)) {
			return null;
		}
		if (extent.contains(envelope)) {
			return geometry;
		}
		try {
			Geometry cropped = extentGeometry.intersection(geometry);
			return cropped.isEmpty() ? null : cropped;
		} catch (TopologyException e) {
			// An invalid geometry can't be cut; it is drawn whole.
			return geometry;
		}
	}

	public Envelope getExtentGeomEnvelope() {
		return extent;
	}

	public Envelope getExtentGeomEnvelopeNoBuffer() {
		return extentNoBuffer;
	}
}
