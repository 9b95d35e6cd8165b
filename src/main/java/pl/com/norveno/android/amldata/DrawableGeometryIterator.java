/*
 * Iterates the rows of a prepared database statement and turns each into a drawable geometry
 * cropped to the map extent, with an optional label placed at the row's centroid. hasNext steps
 * the statement once and caches the answer until next consumes it, so repeated hasNext calls do
 * not skip rows. Rows that cannot be drawn come back from next as null rather than ending the
 * iteration, and database or parse errors are recorded in hasError. The statement is closed once
 * stepping ends, from finalize, or by an explicit cleanup call.
 */
package pl.com.norveno.android.amldata;

import android.util.Log;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.TopologyException;
import com.vividsolutions.jts.geom.impl.PackedCoordinateSequenceFactory;
import com.vividsolutions.jts.io.InStream;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import dorvoza.Stmt;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;

public class DrawableGeometryIterator implements Iterator<GeometryWithLabelRow> {
    public static final int INVALID_COLUMN_INDEX = -1;
    private static final String TAG = DrawableGeometryIterator.class.getSimpleName();
    /**
     * Expected column layout of each row: rule index, geometry WKB, centroid WKB, label text, then
     * rotation.
     */
    private static final int RULE_IDX_COLUMN_IDX = 0;
    private static final int GEOMETRY_COLUMN_IDX = 1;
    private static final int CENTROID_COLUMN_IDX = 2;
    private static final int LABEL_COLUMN_IDX = 3;
    private static final int ROTATION_COLUMN_IDX = 4;
    /**
     * When true, a label is attached only if its centroid lies inside the unbuffered crop extent.
     */
    private boolean checkCentroid = true;
    /**
     * Labels already emitted; consulted only in unique-labels mode.
     */
    private Set<String> uniqueLabelSet;
    protected Stmt stmt;
    protected GeometryCropContext geometryCropContext;
    protected WKBReader wkbReader;
    /**
     * nextChecked is true while the current hasNext result has been computed but its row has not
     * yet been consumed by next.
     */
    protected boolean nextChecked = false;
    protected boolean hasNext = false;
    protected boolean hasError = false;
    protected LayerVector.LayerVectorType layerVectorType;
    private boolean uniqueLabelsOnly;

    public DrawableGeometryIterator(Stmt stmt,
                                    LayerVector.LayerVectorType layerVectorType,
                                    GeometryCropContext geometryCropContext,
                                    boolean uniqueLabelsOnly
    ) {
        GeometryFactory gf = new GeometryFactory(new PackedCoordinateSequenceFactory());
        wkbReader = new WKBReader(gf);
        uniqueLabelSet = new HashSet<String>();


        this.stmt = stmt;
        this.layerVectorType = layerVectorType;

        // Lines skip the centroid test, and so does a null type, so their labels are kept even
        // when the centroid falls outside the extent.
        checkCentroid = layerVectorType != null ? !layerVectorType.equals(LayerVector.LayerVectorType.LINE) : false;

        this.geometryCropContext = geometryCropContext;
        this.uniqueLabelsOnly = uniqueLabelsOnly;
    }

    @Override
    public boolean hasNext() {
        if (!nextChecked) {
            try {
                // A step error is treated as the end of data, and hasError is set so callers can
                // tell it apart from a normal end.
                hasNext = stmt.step();
            } catch (dorvoza.Exception e) {
                Log.e(TAG, "Error checking for next record");
                hasNext = false;
                hasError = true;
            }
            nextChecked = true;

            if (!hasNext) {
                cleanup();
            }

        }
        return hasNext;
    }

    public synchronized void cleanup() {
        // Nulling stmt makes later calls do nothing, so closing from both hasNext and finalize
        // causes no second close.
        if (stmt != null) {
            try {
                stmt.close();
            } catch (dorvoza.Exception e) {
                Log.e(TAG, "Error closing statement!");
                hasError = true;
            }
            stmt = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        cleanup();
        super.finalize();
    }

    public boolean hasError() {
        return hasError;
    }

    @Override
    public GeometryWithLabelRow next() {

        if (!nextChecked) {
            hasNext();
        }
        if (!hasNext) {
            throw new IllegalStateException("Tried to access next() after last element");
        }

        // Reset before reading, so the following hasNext steps to a new row even when this row
        // returns null.
        nextChecked = false;

        try {
            // A row with no geometry yields null instead of a row object; callers must skip nulls
            // and keep iterating.
            if (stmt.column_bytes(GEOMETRY_COLUMN_IDX) == null) {
                return null;
            }

            Geometry geom = wkbReader.read(new ByteArrayInStream(stmt.column_bytes(GEOMETRY_COLUMN_IDX)));
            Geometry croppedGeom = geometryCropContext.getCroppedGeometry(geom);
            // Null means the geometry was cropped away entirely.
            if (croppedGeom == null) {
                return null;
            }

            GeometryLabel geometryLabel = null;
            final int rule_idx = stmt.column_int(RULE_IDX_COLUMN_IDX);


            // The centroid column is optional. If the statement has at most two columns, or the
            // centroid is NULL, the row carries no label.
            if (stmt.column_count() > CENTROID_COLUMN_IDX && stmt.column_bytes(CENTROID_COLUMN_IDX) != null) {
                Point geomCentroid = (Point) wkbReader.read(new ByteArrayInStream(stmt.column_bytes(CENTROID_COLUMN_IDX)));
                boolean geomCentroidInsideBbox = geometryCropContext.getExtentGeomEnvelopeNoBuffer().contains(geomCentroid.getCoordinate());
                /* Sprawdzenie, czy TEST_POINT obiektu jedzie poza obszar przycinania. W obliczeniu korzystamy z geometryCropContext.getExtentGeomEnvelopeNoBuffer(),
                   więc obiekty istniejące na krawędzi mapy również zostaną zaoplikowane */
                if (!checkCentroid || geomCentroidInsideBbox) {
                    String label = stmt.column_string(LABEL_COLUMN_IDX);

                    if (label == null || label.isEmpty()) {
                        //empty label means no label for this geometry
                    } else {
                        // Carriage returns are stripped, so "A\r\nB" becomes "A\nB", and the
                        // stripped text is the key used for uniqueness.
                        String labelR = label.replace("\r", "");


                        if (!uniqueLabelsOnly) {
                            geometryLabel = new GeometryLabel(labelR, geomCentroid.getCoordinate(), stmt.column_int(ROTATION_COLUMN_IDX));

                        } else if (!uniqueLabelSet.contains(labelR)) {
                            // In unique mode only the first row with a given label gets it; later
                            // rows keep their geometry but have no label.
                            uniqueLabelSet.add(labelR);
                            geometryLabel = new GeometryLabel(labelR, geomCentroid.getCoordinate(), stmt.column_int(ROTATION_COLUMN_IDX));
                        }

                    }
                }
            }

            return new GeometryWithLabelRow(croppedGeom, rule_idx, geometryLabel);
        } catch (dorvoza.Exception e) {
            Log.e(TAG, "Error accessing geometry database");
            hasError = true;
        } catch (ParseException e) {
            Log.e(TAG, "Error parsing geometry");
            hasError = true;
        } catch (IOException e) {
            Log.e(TAG, "IO error reading geometry");
            hasError = true;
        } catch (TopologyException e) {
            // A topology problem drops only this row, and hasError stays false.
            Log.e(TAG, "Topology exception, ignoring geometry");
        }

        return null;
    }

    @Override
    public void remove() {

    }

    /**
     * Minimal InStream over a byte array for WKBReader; each read copies exactly the requested
     * length from the current position and then advances it.
     */
    protected static class ByteArrayInStream implements InStream {
        byte[] buf;
        int pos;

        public ByteArrayInStream(byte[] buf) {
            this.buf = buf;
        }

        @Override
        public void read(byte[] bytes) throws IOException {
            final int len = bytes.length;
            System.arraycopy(buf, pos, bytes, 0, len);
            pos += len;
        }
    }
}
