/*
 * Draws the visible vector layers of the selected map into the page's map frame, and separately
 * the title above the frame and the frame border. putVectorsOnCanvas lists the layers, clips to
 * the frame and opens the vector database read-only. drawLayer then queries, as WKB, each layer's
 * geometries that touch the printed extent, and drawGeometry and path turn them into canvas shapes
 * through a FrameProjection. A failure in one layer is logged and the next layer is still drawn.
 * The database is closed and the canvas restored in the finally block.
 */
package pl.com.jaldetra.pdfprint.drawers;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;

import java.sql.SQLException;
import java.util.List;

import dorvoza.Constants;
import dorvoza.Database;
import dorvoza.Stmt;
import pl.com.jaldetra.pdfprint.model.PrintRequestParams;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.mapview.maptools.model.Frame;
import pl.com.norveno.android.mapview.maptools.model.Item_;

/**
 * Draws the visible vector layers of the current map that fall in the printed extent into the map
 * frame (outline of polygons and lines, dots for points), then the title and the frame border.
 */
public class VectorDrawer {
    private static final String TAG = VectorDrawer.class.getSimpleName();
    private static final String GEOMETRY_COLUMN = "Geometry";
    /**
     * Layers are coloured in list order and the palette repeats, so the sixth vector layer drawn
     * gets the first colour again.
     */
    private static final int[] LAYER_COLORS = {Color.rgb(183, 28, 28), Color.rgb(13, 71, 161), Color.rgb(27, 94, 32),
            Color.rgb(74, 20, 140), Color.rgb(230, 81, 0)};
    private static final float TITLE_SIZE = 14f;
    private final MetaDatabaseHelper helper;

    public VectorDrawer(MetaDatabaseHelper helper) {
        this.helper = helper;
    }

    public void putVectorsOnCanvas(Item_ mapContainer, Canvas canvas, MapViewSettings mapViewSettings,
                                   PrintRequestParams params) throws SQLException {
        List<MapLayer> layers = QueryHelper.getVisibleMapLayersByType(helper,
                AppProperties.getInstance().getSelectedMapId(), Layer.LayerType.VECTOR);
        // Without any visible vector layer, nothing is clipped or opened.
        if (layers.isEmpty()) {
            return;
        }
        FrameProjection projection = new FrameProjection(mapContainer.getFrame(), params.extent);
        Frame frame = mapContainer.getFrame();
        canvas.save();
        canvas.clipRect(frame.getPositionx(), frame.getPositiony(), frame.getPositionx() + frame.getWidth(),
                frame.getPositiony() + frame.getHeight());
        Database vectors = new Database();
        try {
            vectors.open(AppProperties.getInstance().getVectorDbPath(), Constants.SQLITE_OPEN_READONLY);
            int color = 0;
            for (MapLayer layer : layers) {
                QueryHelper.getLayerData(helper, layer.getLayer());
                // Layers whose data is not a LayerVector have no table to query; they are skipped
                // without using up a colour.
                if (!(layer.getLayer().getData() instanceof LayerVector)) {
                    continue;
                }
                String table = ((LayerVector) layer.getLayer().getData()).getDataTableName();
                int layerSrid = QueryHelper.getVectorLayerSrid(helper, table);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(LAYER_COLORS[color++ % LAYER_COLORS.length]);
                paint.setStrokeWidth(1f);
                try {
                    drawLayer(vectors, table, layerSrid, params, projection, canvas, paint);
                } catch (dorvoza.Exception e) {
                    // a map layer without its table yet (forest data not imported) leaves the others drawn
                    Log.e(TAG, "Layer " + table + " unreadable", e);
                }
            }
        } catch (dorvoza.Exception e) {
            Log.e(TAG, "Vector database unreadable", e);
        } finally {
            // Closing and restoring also run after a failed open, and when an SQLException from
            // QueryHelper leaves the loop, so the clip is undone before the call returns or
            // throws.
            try {
                vectors.close();
            } catch (dorvoza.Exception e) {
                Log.e(TAG, "Closing the vector database", e);
            }
            canvas.restore();
        }
    }

    private static void drawLayer(Database vectors, String table, int layerSrid, PrintRequestParams params,
                                  FrameProjection projection, Canvas canvas, Paint paint) throws dorvoza.Exception {
        MapExtent e = params.extent;
        // Geometries are returned in the print's SRID and are transformed only when the layer's
        // SRID differs. The filter works the other way round: the extent rectangle, built in the
        // print's SRID, is transformed into the layer's SRID, so MbrIntersects compares against
        // the stored column directly.
        String geometry = layerSrid == params.srid ? "\"" + GEOMETRY_COLUMN + "\""
                : "Transform(\"" + GEOMETRY_COLUMN + "\", " + params.srid + ")";
        String extent = "BuildMbr(?, ?, ?, ?, " + params.srid + ")";
        if (layerSrid != params.srid) {
            extent = "Transform(" + extent + ", " + layerSrid + ")";
        }
        // With layer SRID 1000 and print SRID 2000, the statement reads SELECT
        // AsBinary(Transform("Geometry", 2000)) FROM "t" WHERE MbrIntersects("Geometry",
        // Transform(BuildMbr(?, ?, ?, ?, 2000), 1000)). Doubling any quote in the table name keeps
        // the name a single quoted identifier.
        Stmt stmt = vectors.prepare("SELECT AsBinary(" + geometry + ") FROM \"" + table.replace("\"", "\"\"")
                + "\" WHERE MbrIntersects(\"" + GEOMETRY_COLUMN + "\", " + extent + ")");
        try {
            // The four BuildMbr placeholders take the extent's minX, minY, maxX and maxY, in that
            // order.
            stmt.bind(1, e.getMinX());
            stmt.bind(2, e.getMinY());
            stmt.bind(3, e.getMaxX());
            stmt.bind(4, e.getMaxY());
            WKBReader reader = new WKBReader();
            while (stmt.step()) {
                byte[] wkb = stmt.column_bytes(0);
                // Rows with a null geometry are skipped, and a blob that does not parse as WKB is
                // logged while the rest of the layer is still drawn.
                if (wkb == null) {
                    continue;
                }
                try {
                    drawGeometry(reader.read(wkb), projection, canvas, paint);
                } catch (ParseException ex) {
                    Log.w(TAG, "Unreadable geometry in " + table, ex);
                }
            }
        } finally {
            // The statement is closed even when stepping fails.
            stmt.close();
        }
    }

    private static void drawGeometry(Geometry geometry, FrameProjection projection, Canvas canvas, Paint paint) {
        // getNumGeometries is 1 for a single geometry, so simple and multi geometries go through
        // the same loop. A part that is itself a collection matches none of the branches and is
        // not drawn.
        for (int i = 0; i < geometry.getNumGeometries(); i++) {
            Geometry part = geometry.getGeometryN(i);
            if (part instanceof Point) {
                // The style is set for each part because one Paint is shared by every part and
                // every geometry of the layer.
                paint.setStyle(Paint.Style.FILL);
                // Points become filled dots with a radius of 2 page units.
                canvas.drawCircle(projection.x(part.getCoordinate().x), projection.y(part.getCoordinate().y), 2f, paint);
            } else if (part instanceof LineString) {
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(path(part.getCoordinates(), projection, false), paint);
            } else if (part instanceof Polygon) {
                paint.setStyle(Paint.Style.STROKE);
                Polygon polygon = (Polygon) part;
                // The exterior ring and each hole are stroked as separate closed outlines; nothing
                // is filled.
                canvas.drawPath(path(polygon.getExteriorRing().getCoordinates(), projection, true), paint);
                for (int r = 0; r < polygon.getNumInteriorRing(); r++) {
                    canvas.drawPath(path(polygon.getInteriorRingN(r).getCoordinates(), projection, true), paint);
                }
            }
        }
    }

    private static Path path(Coordinate[] coordinates, FrameProjection projection, boolean close) {
        Path path = new Path();
        for (int i = 0; i < coordinates.length; i++) {
            float x = projection.x(coordinates[i].x);
            float y = projection.y(coordinates[i].y);
            // The first coordinate starts the path and each following one extends it; an empty
            // array gives an empty path.
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        if (close) {
            path.close();
        }
        return path;
    }

    /**
     * Writes the title above the map frame; nothing without a title.
     */
    public static void putDocumentTitle(Canvas canvas, PrintRequestParams params, Item_ mapContainer) {
        if (params.title == null || params.title.trim().isEmpty()) {
            return;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(TITLE_SIZE);
        paint.setFakeBoldText(true);
        Frame frame = mapContainer.getFrame();
        // The baseline sits half the text size above the frame's top, but no closer to the page
        // top than y = 14. A frame top at 40 puts it at 33, while a frame top at 10 would give 3,
        // which is raised to 14.
        canvas.drawText(params.title, frame.getPositionx(), Math.max(TITLE_SIZE, frame.getPositiony() - TITLE_SIZE / 2), paint);
    }

    /**
     * Draws the frame border from (left, the frame's top) to (right, bottom).
     */
    public static void putBorder(Item_ mapContainer, Canvas canvas, Integer left, int right, int bottom) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        // left is unboxed from Integer, and the top edge always comes from the map frame rather
        // than from a parameter.
        canvas.drawRect(left, mapContainer.getFrame().getPositiony(), right, bottom, paint);
    }
}
