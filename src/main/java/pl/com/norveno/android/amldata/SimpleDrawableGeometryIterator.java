/*
 * Turns each row of a prepared statement into a drawable row. Column 0 holds WKB bytes, which are
 * parsed and then cropped by the crop context, and an optional column 1 supplies the integer key.
 * next relies on the hasNext and nextChecked state kept by the parent iterator. A row that is
 * empty, is cropped away entirely, or fails to read, parse or crop comes back as null instead of
 * ending the iteration.
 */
package pl.com.norveno.android.amldata;

import android.util.Log;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.TopologyException;
import com.vividsolutions.jts.io.ParseException;

import java.io.IOException;

import dorvoza.Stmt;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;

public class SimpleDrawableGeometryIterator extends DrawableGeometryIterator {
    private static final String TAG = SimpleDrawableGeometryIterator.class.getSimpleName();

    public SimpleDrawableGeometryIterator(final Stmt st, final LayerVector.LayerVectorType layerType, final GeometryCropContext geometryCropContext) {
        super(st, layerType, geometryCropContext, false);
    }

    @Override
    public GeometryWithLabelRow next() {
        // Callers may call next without calling hasNext first; in that case hasNext is run here
        // before the row is read.
        if (!nextChecked) {
            hasNext();
        }

        if (!hasNext) {
            throw new IllegalStateException("Tried to access next() after last element");
        }
        // Clearing the flag means that the next call to next checks for a row again instead of
        // reusing this one.
        nextChecked = false;

        try {
            if (stmt.column_bytes(0) == null)
                return null;

            final Geometry geometry = wkbReader.read(
                    new ByteArrayInStream(stmt.column_bytes(0)));

            final Geometry croppedGeom = geometryCropContext.getCroppedGeometry(geometry);
            if (croppedGeom == null)
                return null;

            // Add pKUID if available
            int pKUID = 0;
            // A query that selects only the geometry column leaves the key at 0, the same value
            // the labelled iterator always passes.
            if (stmt.column_count() > 1) {
                pKUID = stmt.column_int(1);
            }
            return new GeometryWithLabelRow(croppedGeom, pKUID, null);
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
