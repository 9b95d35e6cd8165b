/*
 * Builds the same cropped geometry rows as the plain iterator, but it can attach a label and
 * always sets the key to 0. Column 0 holds the geometry as WKB, column 1 an optional WKB point
 * that anchors the label, and column 2 the label text. A null geometry, a geometry cropped away
 * entirely, or any read, parse or topology error yields a null row for that record.
 */
package pl.com.norveno.android.amldata;

import android.util.Log;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.TopologyException;
import com.vividsolutions.jts.io.ParseException;

import java.io.IOException;

import dorvoza.Stmt;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;

public class SimpleDrawableWithLabelGeometryIterator extends DrawableGeometryIterator {
	private static final String TAG = SimpleDrawableWithLabelGeometryIterator.class.getSimpleName();
	
	private static final int GEOMETRY_COLUMN_IDX = 0;
	private static final int CENTROID_COLUMN_IDX = 1;
	private static final int LABEL_COLUMN_IDX = 2;

	public SimpleDrawableWithLabelGeometryIterator(final Stmt st, final LayerVector.LayerVectorType layerType, final GeometryCropContext geometryCropContext) {
		super(st, layerType, geometryCropContext, false);
	}

	@Override
	public GeometryWithLabelRow next() {
		if(!nextChecked) {
			hasNext();
		}

		if(!hasNext) {
			throw new IllegalStateException("Tried to access next() after last element");
		}
		nextChecked = false;

		try {
			if(stmt.column_bytes(GEOMETRY_COLUMN_IDX) == null)
				return null;
			
			final Geometry geometry = wkbReader.read(
					new ByteArrayInStream(stmt.column_bytes(GEOMETRY_COLUMN_IDX)));
            final Geometry croppedGeom = geometryCropContext.getCroppedGeometry(geometry);
            if(croppedGeom == null)
            	return null;
			
			final GeometryLabel label;
			// A label needs both a second column and non-null bytes in it; a query that returns
			// only the geometry column gets no label.
			if(stmt.column_count() > CENTROID_COLUMN_IDX
				&& stmt.column_bytes(CENTROID_COLUMN_IDX) != null) {
				final Point labelPoint = (Point)wkbReader.read(
						new ByteArrayInStream(stmt.column_bytes(CENTROID_COLUMN_IDX)));
				final String labelText;
				
				// The label is kept only when its anchor lies inside the unbuffered extent
				// envelope and the text is neither null nor empty. For example, an anchor just
				// outside the extent drops the label, while the cropped geometry is still
				// returned. Carriage returns are removed from the text.
				if (geometryCropContext.getExtentGeomEnvelopeNoBuffer().contains(labelPoint.getCoordinate())
						&& (labelText = stmt.column_string(LABEL_COLUMN_IDX)) != null
						&& !labelText.isEmpty()) {
					label = new GeometryLabel(
							labelText.replace("\r", ""),
							labelPoint.getCoordinate(),
							0);
				}
				else {
					label = null;
				}
			}
			else {
				label = null;
			}
			return new GeometryWithLabelRow(croppedGeom, 0, label);
		} catch (dorvoza.Exception e) {
			Log.e(TAG, "Error accessing geometry database");
			return null;
		} catch (ParseException e) {
			Log.e(TAG, "Error parsing geometry");
			return null;
		} catch (IOException e) {
			Log.e(TAG, "IO error reading geometry");
			return null;
		} catch(TopologyException ex) {
			Log.e(TAG, "Topology exception, ignoring geometry");
			return null;
		}
	}

}
