/*
 * Wraps one spatial database as a process-wide singleton and builds SpatiaLite SQL text for map
 * work: layer and selection extents, geometries for drawing, snapping and identification, and the
 * measurement-layer records that users create, edit, hash, list and export. Most queries are put
 * together by concatenating table names, column names and clause fragments passed in by callers,
 * then prepared, stepped and closed in a finally block. Drawing methods instead hand the prepared
 * statement to an iterator, which then owns it. Callers coordinate access through the static lock
 * exposed by acquireLock and releaseLock, and getInstance returns null until initInstance has run.
 */
package pl.com.norveno.android.amldata;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.impl.PackedCoordinateSequenceFactory;
import com.vividsolutions.jts.io.InStream;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;
import com.vividsolutions.jts.io.WKBWriter;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import dorvoza.AttributeMaxLength;
import dorvoza.Stmt;

import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObjectType;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeValue;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.dialogs.AttributeEditorDialog;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.sld.LabelContent;
import pl.com.norveno.android.sld.WhereCondition;
import pl.com.norveno.android.tileproviders.data.AMLRendererLabelParam;
import pl.com.norveno.android.tileproviders.data.AMLRendererLabelSingleParam;

/**
 * Builds on MultimediaEnabledDatabase, whose prepare, exec, isOpened, closeDb and dumpShp calls
 * the methods below use for all database work.
 */
public class AMLDatabase extends MultimediaEnabledDatabase {

    /**
     * Shared instance, replaced only by initInstance; it stays null until the first initInstance
     * call.
     */
    private static AMLDatabase mInstance;
    /**
     * Guards the swap of mInstance in initInstance and is lent to callers through acquireLock and
     * releaseLock. Being a ReentrantLock, it must be unlocked by the thread that locked it, once
     * for each lock call.
     */
    private static final Lock DB_LOCK = new ReentrantLock();
    /**
     * Sentinel for an unknown CRS; getLayerCrs returns this same value, -1, when the layer has no
     * geometry_columns row or the lookup fails.
     */
    public static final int INVALID_CRS = -1;
    static final boolean DEBUG = false;
    static final String TAG = "AMLDatabase";

    /**
     * The shared instance is always opened with database version 2.
     */
    private AMLDatabase(final Context context, final String dbPath) {
        this(context, dbPath, 2);
    }

    private AMLDatabase(final Context context, final String dbPath,
            final int lastDatabaseVersion) {
        super(context, dbPath, lastDatabaseVersion);
    }

    /**
     * Plain read with no locking; callers that must not see the instance swapped mid-use should
     * hold the lock from acquireLock.
     */
    public static AMLDatabase getInstance() {
        return mInstance;
    }

    /**
     * Takes both the class monitor and DB_LOCK, so a thread working under acquireLock cannot have
     * the database closed under it. The previous instance is closed before the new one is opened
     * at the default path, so at no point are two shared instances open.
     */
    public static synchronized void initInstance(final Context context) {
        DB_LOCK.lock();
        try {
            if (mInstance != null) {
                mInstance.closeDb();
            }
            mInstance = new AMLDatabase(context, getDbPathDefault());
        } finally {
            DB_LOCK.unlock();
        }
    }

    /**
     * @return path of database file, from where it should be opened by default
     */
    public static String getDbPathDefault() {
        return AppProperties.getInstance().getVectorDbPath();
    }

    /**
     * Blocks until DB_LOCK is free. Pair every call with releaseLock on the same thread, normally
     * in a finally block, or other threads and initInstance will wait forever.
     */
    public static void acquireLock() {
        DB_LOCK.lock();
    }

    /**
     * ReentrantLock.unlock throws IllegalMonitorStateException if the calling thread does not hold
     * the lock.
     */
    public static void releaseLock() {
        DB_LOCK.unlock();
    }

    /**
     * Tries several fixed layers in turn and returns the first usable extent: les_pol, then
     * nadl_pol, then the bounding box kept in idx_dz_Geometry, then dzew_pol. The first two are
     * read with source SRID 2180 and converted to dstCrs. The result may still be null if every
     * source fails.
     */
    public MapExtent getForestDataExtent(final int dstCrs) {
        MapExtent extent = getLayerExtent("les_pol", 2180, dstCrs);
        if (extent == null) {
            extent = getLayerExtent("nadl_pol", 2180, dstCrs);
        }
        // An extent whose max equals its min on both axes is a single point, too small to zoom to,
        // so it is dropped in favour of the next source. For example, one feature at (500000,
        // 300000) gives min = max on both axes and falls through to idx_dz_Geometry. This
        // degenerate-point test is not repeated for the dzew_pol fallback.
        if (extent == null || (Double.compare(extent.getMaxX(), extent.getMinX()) == 0 && Double
                .compare(extent.getMaxY(), extent.getMinY()) == 0)) {
            extent = getULLayerGeometryExtent(dstCrs);
        }
        if (extent == null) {
            extent = getLayerExtent("dzew_pol", 2180, dstCrs);
        }
        return extent;
    }

    /**
     * Aggregates the xmin, ymin, xmax and ymax columns of idx_dz_Geometry rather than scanning
     * geometries. The box is assumed to be in PL1992 and is converted to dstCrs in Java with
     * SRSTransformation, not in SQL. Returns null when there is no row, the column count is
     * unexpected, or the database reports an error.
     */
    private MapExtent getULLayerGeometryExtent(final int dstCrs) {
        try {
            Stmt stmt = prepare("SELECT MIN(xmin), MIN(ymin), MAX(xmax), MAX(ymax) FROM idx_dz_Geometry");
            try {
                if (!stmt.step())
                    return null;
                if (stmt.column_count() != 4)
                    return null;

                // extracting extent from first row
                double minX = stmt.column_double(0);
                double minY = stmt.column_double(1);
                double maxX = stmt.column_double(2);
                double maxY = stmt.column_double(3);

                // The source system is fixed to PL1992 whatever dstCrs is; findBySRID maps the
                // requested SRID to a SpatialReferenceSystem for the target.
                SRSTransformation layerTransformation = new SRSTransformation(
                        SpatialReferenceSystem.PL1992, SpatialReferenceSystem.findBySRID(dstCrs));
                return layerTransformation.transform(new MapExtent(minX, minY, maxX, maxY));

            } finally {
                stmt.close();
            }
        } catch (dorvoza.Exception e) {
            Log.e(TAG, "Error while retrieving layer extent: " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns false for a closed database, true when wydz_pol holds no non-null Geometry, and
     * false otherwise. A database error is turned into an unchecked IllegalStateException rather
     * than a return value.
     */
    public boolean isDbEmpty() {
        try {
            // A closed database is reported as not empty, so callers cannot use this method to
            // detect a missing database.
            if (!isOpened())
                return false;
            // COUNT(Geometry) skips NULL values, so rows without a geometry do not count. A table
            // whose geometries are all NULL is treated as empty.
            Stmt stmt = prepare("SELECT COUNT(Geometry) FROM wydz_pol");
            try {
                if (!stmt.step())
                    return true;
                if (stmt.column_int(0) <= 0)
                    return true;
            } finally {
                stmt.close();
            }
            return false;
        } catch (dorvoza.Exception ex) {
            Log.e(TAG, ex.toString());
            ex.printStackTrace();
            throw new IllegalStateException("DorvoZa error on isDbEmpty(): " + ex.getMessage(), ex);
        }

    }

    /**
     * Opens a separate instance that is not stored in mInstance and is not covered by
     * initInstance's closing. The caller owns it and must close it.
     */
    public static AMLDatabase openDb(final Context context, final String dbPath,
            final int lastDatabaseVersion) {
        return new AMLDatabase(context, dbPath, lastDatabaseVersion);
    }

    /**
     * Passes a null uid, so the extent covers the whole table named layerName.
     */
    public MapExtent getLayerExtent(String layerName, final int srcCrs, final int dstCrs) {
        return getGeometryExtent(layerName, null, srcCrs, dstCrs);
    }

    /**
     * Same as getLayerExtent, but the result is widened to at least MIN_ZOOM_EXTENT_METERS
     * expressed in dstCrs units.
     */
    public MapExtent getLayerExtentWithMinExtent(String layerName, final int srcCrs,
            final int dstCrs) {
        return getGeometryExtentWithMinExtent(layerName, null, srcCrs, dstCrs);
    }

    /**
     * Merges the extents of the selected map's visible vector layers and then of every measurement
     * layer that has data, all expressed in dstCrs. Returns null when no layer yields an extent.
     * The merge calls incrementBy on the first extent found.
     */
    public MapExtent getFullExtent(final MetaDatabaseHelper metaDb, final int dstCrs)
            throws SQLException {
        int selectedMapId = AppProperties.getInstance().getSelectedMapId();
        // The visible vector layers of the map whose id AppProperties reports as selected, copied
        // into a new list before iterating.
        List<MapLayer> mapLayers = new ArrayList<MapLayer>(QueryHelper.getVisibleMapLayersByType(
                metaDb, selectedMapId, Layer.LayerType.VECTOR));
        QueryHelper.getMeasurementLayersWithData(metaDb);
        MapExtent result = null;
        for (MapLayer layer : mapLayers) {
            Layer mapWithData = layer.getLayer();
            // Loads the layer's data record so getData can be cast to LayerVector and its data
            // table name read.
            QueryHelper.getLayerData(metaDb, mapWithData);
            LayerVector mapData = (LayerVector) mapWithData.getData();
            // The first layer that returns a non-null extent seeds result. While result is still
            // null, each later layer goes through this branch again.
            if (result == null) {
                // The CRS is looked up in geometry_columns by the layer name, while the table
                // scanned is the data table name.
                result = getGeometriesExtent(mapData.getDataTableName(), null,
                        getLayerCrs(layer.getName()), dstCrs);
            } else {
                MapExtent layerExtent = getGeometriesExtent(mapData.getDataTableName(), null,
                        getLayerCrs(layer.getName()), dstCrs);
                // Later extents are merged only when they are non-null and not zero, so empty
                // layers do not pull the box toward the origin.
                if (layerExtent != null && !layerExtent.isEqualZero()) {
                    result.incrementBy(layerExtent);
                }
            }
        }

        // Measurement layers carry their own CRS in LayerVector.getCrs, so no geometry_columns
        // lookup is needed for them.
        List<Layer> measurements = new ArrayList<Layer>(
                QueryHelper.getMeasurementLayersWithData(metaDb));
        for (Layer layer : measurements) {
            LayerVector layerVector = (LayerVector) layer.getData();
            MapExtent layerExtent = getGeometriesExtent(layerVector.getDataTableName(), null,
                    layerVector.getCrs(), dstCrs);
            if (layerExtent != null && !layerExtent.isEqualZero()) {
                if (result == null) {
                    result = layerExtent;
                } else {
                    result.incrementBy(layerExtent);
                }
            }
        }

        return result;
    }

    /**
     * A null uid covers every row of layerName; otherwise only the row whose PK_UID equals uid is
     * measured.
     */
    public MapExtent getGeometryExtent(String layerName, Long uid, final int srcCrs, final int dstCrs) {
        return getGeometriesExtent(layerName, uid, srcCrs, dstCrs);
    }

    public MapExtent getGeometryExtentWithMinExtent(String layerName, Long uid,
            final int srcCrs, final int dstCrs) {
        return getGeometriesExtentWithMinExtent(layerName, uid, srcCrs, dstCrs);
    }

    /**
     * Minimum side of a zoom target, in metres along the Mercator y axis. nMetersInCrs converts it
     * into the units of the target CRS.
     */
    private final static double MIN_ZOOM_EXTENT_METERS = 80;

    /**
     * Converts MIN_ZOOM_EXTENT_METERS into the units of the CRS of the map currently selected in
     * AppProperties.
     */
    public double nMetersInCrs() throws dorvoza.Exception {
        return nMetersInCrs(MIN_ZOOM_EXTENT_METERS, AppProperties.getInstance()
                .getSelectedMapCrs());
    }

    /**
     * Measures, in targetCrs units, the distance between two points metersInMercator apart on the
     * y axis of SRID 3857, both transformed into targetCrs by the database. Throws when the query
     * returns no row.
     */
    public double nMetersInCrs(final double metersInMercator, final int targetCrs) throws dorvoza.Exception {
        // The OpenStreetMap system is the one the input is measured in, so the value is returned
        // unchanged without touching the database.
        if (targetCrs == SpatialReferenceSystem.OpenStreetMap.srid) {
            return metersInMercator;
        }
        // For targetCrs T and the default 80 the SQL is "SELECT Distance(Transform(MakePoint(0, 0,
        // 3857), T), Transform(MakePoint(0, 80.0, 3857), T))". The span is taken at the origin, so
        // it reflects scale there only.
        Stmt stmt = prepare("SELECT Distance(Transform(MakePoint(0, 0, "
                + 3857 + "), " + targetCrs
                + "), Transform(MakePoint(0, " + metersInMercator + ", "
                + 3857 + "), " + targetCrs + "))");
        try {
            if (stmt.step()) {
                return stmt.column_double(0);
            }
        } finally {
            stmt.close();
        }
        throw new dorvoza.Exception("Cannot transform distance to " + targetCrs);
    }

    /**
     * Builds "SELECT MbrMinX(g.geo), MbrMinY(g.geo), MbrMaxX(g.geo), MbrMaxY(g.geo) FROM (SELECT
     * Extent(Geometry) AS geo FROM "t") as g". Extent is wrapped in TRANSFORM when the CRS differ,
     * and a PK_UID filter is added when uid is given. Returns null on no row, an unexpected column
     * count, or any database error.
     */
    private MapExtent getGeometriesExtent(String tableName, Long uid, final int srcCrs,
            final int dstCrs) {
        StringBuilder query = new StringBuilder();
        query.append("SELECT MbrMinX(g.geo), MbrMinY(g.geo), MbrMaxX(g.geo), MbrMaxY(g.geo)");
        query.append(" FROM ");
        // select statement nested within
        query.append("(SELECT ");

        // Only the aggregate bounding box is transformed, not each geometry, so one Transform call
        // runs per query.
        if (srcCrs != dstCrs) {
            // Crs transformation is requested
            query.append("TRANSFORM(Extent(Geometry), ").append(dstCrs).append(") ");
        } else {
            // Extent in the layer own CRS
            query.append("Extent(Geometry) ");
        }
        // The table name is wrapped in double quotes, SQL identifier quoting, so names with
        // unusual characters still parse.
        query.append("AS geo FROM ").append("\"").append(tableName).append("\"");
        // Restricts the extent to one feature. For example, uid 42 yields "WHERE PK_UID = 42".
        if (uid != null) {
            query.append(" WHERE ").append("PK_UID").append(" = ")
                    .append(uid);
        }
        query.append(") as g");
        try {
            Stmt stmt = prepare(query.toString());
            try {
                if (!stmt.step())
                    return null;
                if (stmt.column_count() != 4)
                    return null;

                // extracting extent from first row
                double minX = stmt.column_double(0);
                double minY = stmt.column_double(1);
                double maxX = stmt.column_double(2);
                double maxY = stmt.column_double(3);

                return new MapExtent(minX, minY, maxX, maxY);
            } finally {
                stmt.close();
            }
        } catch (dorvoza.Exception e) {
            Log.e(TAG, "Error while retrieving layer extent: " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns the raw extent widened by expandToIfSmaller to a minimum size in dstCrs units, or
     * null when the raw extent is null.
     */
    private MapExtent getGeometriesExtentWithMinExtent(String tableName, Long uid,
            final int srcCrs, final int dstCrs) {
        MapExtent tmpExtent = getGeometriesExtent(tableName, uid, srcCrs, dstCrs);
        if (tmpExtent == null) {
            return null;
        }
        // If the distance conversion throws, the minimum stays 0, so expandToIfSmaller receives 0.
        double minZoomExtMeters = 0;
        try {
            minZoomExtMeters = nMetersInCrs(MIN_ZOOM_EXTENT_METERS, dstCrs);
        } catch (dorvoza.Exception e) {
            e.printStackTrace();
        }
        return tmpExtent.expandToIfSmaller(minZoomExtMeters);
    }

    /**
     * @param schema - schema of an attached database to select from,
     *            or empty string (null) to select from main Vector db
     * @param layerName - name of layer to select
     * @return List<ColumnName, ColumnType>
     * @throws dorvoza.Exception
     */
    public List<Pair<String, String>> getTableColumnsWithTypes(String schema, String layerName)
            throws dorvoza.Exception {
        List<Pair<String, String>> result = new ArrayList<>();
        String sql;
        if (schema == null || schema.length() <= 0) {
            sql = "PRAGMA table_info(" + layerName + ");";
        } else {
            sql = "PRAGMA " + schema + ".table_info(" + layerName + ");";
        }
        // Create statement to execute
        Stmt stmt = null;
        try {
            stmt = prepare(sql);
            while (stmt.step()) {
                if (stmt.column_int(5) == 0 && !stmt.column_string(1).equalsIgnoreCase("Geometry")) {
                    result.add(new Pair<>(stmt.column_string(1), stmt.column_string(2)));
                }
            }
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }

        return result;
    }

    public boolean checkIfColumnExist(String layerName, String columnName) {
        String sql = String.format(Locale.ENGLISH, "PRAGMA table_info(%s)", layerName);
        Stmt stmt = null;
        boolean exist = false;
        try {
            stmt = prepare(sql);
            while (stmt.step()) {
                // Uses equalsIgnoreCase, so "geometry" matches a column declared as "Geometry".
                if (columnName.equalsIgnoreCase(stmt.column_string(1))) {
                    exist = true;
                    break;
                }
            }
        } catch (dorvoza.Exception e) {
            //NOP
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (dorvoza.Exception e) {
                // A failure to close also yields false, even when the column had been found.
                exist = false;
            }
        }
        return exist;

    }

    /**
     * Reads the SRID registered for layerName in geometry_columns, taking the first row only.
     * Returns -1, equal to INVALID_CRS, when there is no row or the query fails.
     */
    public int getLayerCrs(String layerName) {
        String sql = "SELECT srid FROM geometry_columns WHERE f_table_name='" + layerName + "'";
        Stmt stmt = null;
        int result = -1;
        try {
            stmt = prepare(sql);
            while (stmt.step()) {
                if (stmt.column_count() > 0) {
                    result = stmt.column_int(0);
                    break;
                }
            }
        } catch (dorvoza.Exception e) {
            Log.e(TAG, "Error retrieving layer CRS for layer " + layerName + ": " + e.getMessage());
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (dorvoza.Exception e) {
                Log.e(TAG, "Error retrieving layer CRS for layer " + layerName + ": " + e.getMessage());
                result = -1;
            }
        }
        return result;
    }

    /**
     * Returns the distinct values of one column as longs. On a database error the values read so
     * far are returned and the error is only logged.
     */
    public List<Long> getLongColumnValues(String sourceTableName, String selectedColumn,
            String whereClause) {
        // WHERE is always appended, so whereClause must be a complete, non-empty condition such as
        // "a > 0"; an empty string leaves a dangling WHERE.
        String s = "SELECT distinct " + selectedColumn + " FROM " + sourceTableName + " WHERE "
                + whereClause;
        List<Long> result = new ArrayList<>();
        Stmt stmt = null;
        try {
            stmt = prepare(s);

            while (stmt.step()) {
                if (stmt.column_count() > 0) {
                    result.add(Long.valueOf(stmt.column_long(0)));
                }
            }
        } catch (dorvoza.Exception e) {
            Log.e(TAG, "Error retrieving long column " + selectedColumn + " from "
                    + sourceTableName + ": " + e.getMessage());
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (dorvoza.Exception e) {
                Log.e(TAG, "Error retrieving long column " + selectedColumn + " from "
                        + sourceTableName + ": " + e.getMessage());
            }
        }
        return result;
    }

    /**
     * @param layerSrid - CRS of layer to get geometries from
     * @param dstCrs - CRS which requires transformation (along with layer crs)
     */
    public List<Geometry> getObjectForSnaping(int layerSrid, int dstCrs, final MapExtent mapExtent,
            String tableName) {
        List<Geometry> geomList = new ArrayList<Geometry>();
        // Bounding-box values above 200 are rounded outward to whole units by getStringValueOf:
        // floor for the minima and ceiling for the maxima, so the search box never shrinks.
        String minX = getStringValueOf(mapExtent.getMinX(), true);
        String minY = getStringValueOf(mapExtent.getMinY(), true);
        String maxX = getStringValueOf(mapExtent.getMaxX(), false);
        String maxY = getStringValueOf(mapExtent.getMaxY(), false);
        String layerSridString = String.valueOf(layerSrid);
        String dstCrsString = String.valueOf(dstCrs);
        boolean isTransformationRequired = (dstCrs != layerSrid);
        // The query returns distance to the extent centre in column 0 and the WKB geometry in
        // column 1, ordered nearest first, so the list comes back sorted by proximity.
        StringBuilder query = getQueryForGeometry(tableName, mapExtent.getCenter(), minX, minY,
                maxX, maxY, layerSridString, dstCrsString, isTransformationRequired);
        // PackedCoordinateSequenceFactory stores coordinates in primitive arrays, keeping many
        // parsed geometries compact.
        WKBReader reader = new WKBReader(new GeometryFactory(
                new PackedCoordinateSequenceFactory()));
        try {
            Stmt stmt = prepare(query.toString());
            try {
                while (stmt.step()) {
                    byte[] blob = stmt.column_bytes(1);
                    // A single NULL geometry abandons the whole result and returns null,
                    // discarding geometries already parsed.
                    if (blob == null) {
                        return null;
                    }
                    Geometry geometry;
                    try {
                        geometry = reader.read(new ByteArrayInStream(blob));
                        // WKB from AsBinary carries no SRID, so it is stamped here from layerSrid.
                        geometry.setSRID(layerSrid);
                        geomList.add(geometry);
                    } catch (ParseException | IOException e) {
                        Log.e(TAG, e.toString());
                        e.printStackTrace();
                        return null;
                    }
                }
                // An empty result is reported as null, not as an empty list; callers must check
                // for null.
                if (geomList.size() > 0)
                    return geomList;
            } finally {
                stmt.close();
            }
            return null;
        } catch (dorvoza.Exception ex) {
            Log.e(TAG, ex.toString());
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Like getObjectForSnaping, but also returns PK_UID and the requested attribute columns and
     * applies optional rule conditions. Rows come back nearest to the extent centre first, and the
     * method returns null when there are no rows, a NULL geometry, or any error.
     */
    public List<GeometryWithDataRow> getObjectForIdentification(int layerSrid, int dstCrs,
            final MapExtent mapExtent, List<String> columnNames, String tableName,
            List<WhereCondition> whereClause) {
        List<GeometryWithDataRow> geomList = new ArrayList<GeometryWithDataRow>();
        String minX = getStringValueOf(mapExtent.getMinX(), true);
        String minY = getStringValueOf(mapExtent.getMinY(), true);
        String maxX = getStringValueOf(mapExtent.getMaxX(), false);
        String maxY = getStringValueOf(mapExtent.getMaxY(), false);
        String layerSridString = String.valueOf(layerSrid);
        String dstCrsString = String.valueOf(dstCrs);
        MapPoint dstCenter = mapExtent.getCenter();
        boolean isTransformationRequired = (dstCrs != layerSrid);

        StringBuilder sb = new StringBuilder();
        // Rule conditions are ORed inside parentheses and followed by " AND " so they prefix the
        // spatial filter. For example, conditions "a=1" and "b=2" become "(a=1 OR b=2) AND ".
        if (whereClause != null && !whereClause.isEmpty()) {
            Iterator<WhereCondition> it = whereClause.iterator();
            sb.append("(");
            while (it.hasNext()) {
                WhereCondition condition = it.next();
                sb.append(condition.whereCondition);
                if (it.hasNext()) {
                    sb.append(" OR ");
                }
            }
            sb.append(") AND ");
        }
        // Changes the caller's list: PK_UID is inserted at index 0 so that it lands in result
        // column 2. Passing the same list twice inserts it twice.
        columnNames.add(0, "PK_UID");
        StringBuilder query = getQueryForGeometryWithAttributes(tableName, columnNames, sb,
                dstCenter, minX, minY, maxX, maxY, layerSridString, dstCrsString,
                isTransformationRequired);
        WKBReader reader = new WKBReader(new GeometryFactory(
                new PackedCoordinateSequenceFactory()));
        try {
            Stmt statement = prepare(query.toString());
            try {
                while (statement.step()) {
                    byte[] blob = statement.column_bytes(1);
                    if (blob == null) {
                        return null;
                    }
                    Geometry geometry;
                    try {
                        geometry = reader.read(new ByteArrayInStream(blob));
                        geometry.setSRID(layerSrid);
                        GeometryWithDataRow geometryWithDataRow = new GeometryWithDataRow(geometry,
                                statement.column_long(2), tableName);
                        for (int i = 3; i < statement.column_count(); i++) {
                            // Attributes are keyed by the SQL result column name, which is the
                            // text given in columnNames unless the expression renames it.
                            geometryWithDataRow.addColumn(statement.column_name(i), statement.column_string(i));
                        }
                        geomList.add(geometryWithDataRow);
                    } catch (ParseException e) {
                        Log.e(TAG, e.toString());
                        e.printStackTrace();
                        return null;
                    } catch (IOException e) {
                        Log.e(TAG, e.toString());
                        e.printStackTrace();
                        return null;
                    }
                }
                if (geomList.size() > 0)
                    return geomList;
            } finally {
                statement.close();
            }
            return null;
        } catch (dorvoza.Exception ex) {
            Log.e(TAG, ex.toString());
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Numbers above 180 are printed with at most two decimals, no grouping and an English decimal
     * point. This keeps large projected coordinates in plain digits; for example, 12345678.912
     * becomes "12345678.91", whereas String.valueOf would give "1.2345678912E7". Values of 180 or
     * less use String.valueOf, so 52.25 stays "52.25".
     */
    private static String formatDoubleValue(double value) {
        if (value > 180) {
            NumberFormat formatter = NumberFormat.getIntegerInstance(Locale.ENGLISH);
            formatter.setMaximumFractionDigits(2);
            formatter.setGroupingUsed(false);
            return ((DecimalFormat) formatter).format(value);
        }

        return String.valueOf(value);
    }

    /**
     * Builds an SQL expression that concatenates the label columns of one rule with their
     * connectors, followed by ", rotation". Returns null when the rule has no label parameter or
     * no label columns, in which case the caller selects NULL placeholders.
     */
    private String prepareLabelAndRotationColumn(AMLRendererLabelParam labelParam, int ruleIndex) {
        StringBuilder labelBuffer = new StringBuilder();
        AMLRendererLabelSingleParam rendererLabelParamForRule = labelParam
                .getLabelSingleParamForRule(ruleIndex);
        if (rendererLabelParamForRule != null) {
            for (LabelContent labelContent : rendererLabelParamForRule.getLabelColumns()) {
                // For columns [a, b] and connectors [" / "] the buffer becomes "a || ' / '  || b".
                // Connector i follows column i only while a connector with that index exists, so a
                // trailing column has none.
                for (int i = 0; i < labelContent.getLabelColumns().size(); i++) {
                    // " || " is inserted before every column except the first, including between
                    // separate LabelContent groups.
                    if (labelBuffer.length() > 0) {
                        labelBuffer.append(" || ");
                    }
                    labelBuffer.append(labelContent.getLabelColumns().get(i));
                    if (i < labelContent.getLabelsConnectors().size()) {
                        String connector = labelContent.getLabelsConnectors().get(i);
                        labelBuffer.append(" || '").append(connector).append("' ");
                    }
                }
            }
            if (labelBuffer.length() > 0) {
                labelBuffer.append(", ").append(rendererLabelParamForRule.getRotation());
                return labelBuffer.toString();
            }
        }
        return null;
    }

    /**
     * Returns an iterator over drawable rows of one layer, built as one SELECT per rule joined
     * with UNION ALL. Each row carries the rule index, WKB geometry, centroid, label and rotation.
     * Geometry is simplified or clipped depending on scale and on the layer statistics geomSize
     * and geomPointCount. Polygons are drawn through their boundaries.
     */
    public DrawableGeometryIterator getGeometriesOfLayers(final double scale, int layerSrid,
            int dstCrs, final AMLRendererLabelParam labelParam, String tableName,
            final double geomSize, final double geomPointCount,
            final List<WhereCondition> whereClause, boolean selected, boolean isPolygon,
            LayerVector.LayerVectorType lvt, GeometryCropContext gctx) {
        StringBuilder geometryHelper = new StringBuilder();
        StringBuilder query = new StringBuilder();
        // For example, at scale 10000 the tolerance is 0.05 × 10000 = 500 map units.
        double tolerance = getSimplifyTolerance(scale);
        if (!isPolygon) {
            // Line and point layers are simplified only when features average over 500 points and
            // the tolerance is significant against their size. Buffer(..., 0) is applied to the
            // simplified result.
            if (geometriesHaveManyPoints(geomPointCount) && isToleranceSignificant(tolerance, geomSize)) {
                geometryHelper.append("Buffer(SimplifyPreserveTopology(Geometry, ")
                        .append(formatDoubleValue(tolerance)).append("), 0)");
            } else {
                geometryHelper.append("Geometry");
            }
        } else {
            // Polygon layers are turned into their Boundary lines, which are simplified under the
            // same two tests.
            if (geometriesHaveManyPoints(geomPointCount) && isToleranceSignificant(tolerance, geomSize)) {
                geometryHelper.append("Simplify(Boundary(Geometry), "
                        + formatDoubleValue(tolerance) + ")");
            } else {
                geometryHelper.append("Boundary(Geometry)");
            }
        }
        // With BIG_GEOMETRIES_SCALE_RATIO 200 at scale 10000, geometries larger than 2,000,000
        // units count as big and are clipped to the view box inside SQL.
        boolean areGeometriesBig = areGeometriesBig(geomSize, scale);
        // Unlike the snapping queries, the crop envelope from gctx is used without outward
        // rounding.
        String minX = String.valueOf(gctx.getExtentGeomEnvelope().getMinX());
        String minY = String.valueOf(gctx.getExtentGeomEnvelope().getMinY());
        String maxX = String.valueOf(gctx.getExtentGeomEnvelope().getMaxX());
        String maxY = String.valueOf(gctx.getExtentGeomEnvelope().getMaxY());
        String dstCrsString = String.valueOf(dstCrs);
        String layerCrsString = String.valueOf(layerSrid);
        boolean isTransformationRequired = (dstCrs != layerSrid);
        // With no conditions the query string stays empty and is passed to prepare as is.
        if (whereClause != null && !whereClause.isEmpty()) {
            Iterator<WhereCondition> it = whereClause.iterator();
            StringBuilder sb = new StringBuilder();
            for (; it.hasNext();) {
                WhereCondition condition = it.next();
                if (condition.whereCondition != null && !condition.whereCondition.isEmpty()) {
                    // Reusing sb is possible because getQueryPartialForLayer appends its content
                    // into a new builder immediately, so the next iteration's reset does not alter
                    // earlier parts.
                    sb.setLength(0);
                    // A non-empty condition c becomes "c AND " so it reads "WHERE c AND  PK_UID IN
                    // (...)" in the partial query.
                    sb = sb.append(condition.whereCondition).append(" AND ");
                    query.append(getQueryPartialForLayer(condition.ruleIndex, geometryHelper,
                            labelParam, tableName, sb, minX, minY, maxX, maxY, dstCrsString,
                            layerCrsString, areGeometriesBig, isTransformationRequired));
                    // Every partial has the same five columns, which UNION ALL requires; changing
                    // the column list in one branch of getQueryPartialForLayer breaks the union.
                    if (it.hasNext()) {
                        query.append(" UNION ALL ");
                    }
                } else {
                    // An empty condition leaves only the spatial filter after WHERE, so the rule
                    // matches every feature in the view.
                    sb.setLength(0);
                    query.append(getQueryPartialForLayer(condition.ruleIndex, geometryHelper,
                            labelParam, tableName, sb, minX, minY, maxX, maxY, dstCrsString,
                            layerCrsString, areGeometriesBig, isTransformationRequired));
                    if (it.hasNext()) {
                        query.append(" UNION ALL ");
                    }
                }
            }
        }

        try {
            Stmt statement = prepare(query.toString());
            // The statement is not closed here; the iterator owns it from this point.
            return new DrawableGeometryIterator(statement, lvt, gctx, selected);
        } catch (dorvoza.Exception e) {
            Log.e(TAG, "Error executing query: " + query.toString());
        }
        // A preparation failure is logged with the full SQL and yields an iterator with no rows
        // instead of an exception.
        return new EmptyDrawableGeometryIterator();
    }


    /**
     * Computes the box covering every feature of selectionTable that is linked through
     * mlas_selection_integer_item to any of the given selection ids. The box is transformed to
     * dstCrs when layerSrid differs, and null is returned when nothing matches or on error.
     */
    public MapExtent getSelectionExtent(String selectionTable, String identificationPk,
            final int layerSrid, final Long[] uids, final int dstCrs) {
        StringBuilder query = new StringBuilder();
        query.append("SELECT MbrMinX(g.geo), MbrMinY(g.geo), MbrMaxX(g.geo), MbrMaxY(g.geo)");
        query.append(" FROM ");
        // select statement nested within
        query.append("(SELECT ");

        if (layerSrid != dstCrs) {
            // Crs transformation is requested
            query.append("TRANSFORM(Extent(Geometry), ").append(dstCrs).append(") ");
        } else {
            // Extent in the layer own CRS
            query.append("Extent(Geometry) ");
        }
        // Features are tied to selections by joining msii.referenced_id to the column named by
        // identificationPk.
        query.append("AS geo FROM ").append(selectionTable)
                .append(" INNER JOIN mlas_selection_integer_item msii ON msii.referenced_id = ")
                .append(selectionTable).append(".").append(identificationPk);
        // The ids are ORed into one WHERE clause, for example "WHERE msii.selection_id = 3 OR
        // msii.selection_id = 8". An empty array adds no WHERE, so every selected feature in the
        // table is measured.
        for (int i = 0; i < uids.length; i++) {
            if (i == 0) {
                query.append(" WHERE msii.selection_id = ").append(uids[i]);
            } else {
                query.append(" OR msii.selection_id = ").append(uids[i]);
            }
        }
        query.append(") AS g");
        try {
            Stmt stmt = prepare(query.toString());
            try {
                if (!stmt.step())
                    return null;
                if (stmt.column_count() != 4)
                    return null;

                // extracting extent from first row
                double minX = stmt.column_double(0);
                double minY = stmt.column_double(1);
                double maxX = stmt.column_double(2);
                double maxY = stmt.column_double(3);

                // an empty selection yields an all-zero extent
                double epsilon = 0.001;
                if (Math.abs((minX + maxX + minY + maxY)) < epsilon) {
                    return null;
                }

                return new MapExtent(minX, minY, maxX, maxY);
            } finally {
                stmt.close();
            }
        } catch (dorvoza.Exception e) {
            Log.e(TAG, "Error while retrieving selection extent: " + e.getMessage());
            return null;
        }
    }

    /**
     * Always returns three iterators, in the order point, line and polygon, one per Goto table.
     * Each holds its own open statement.
     */
    public List<DrawableGeometryIterator> getVisibleGoToGeometries(int dstCrs, MapExtent cropExtent,
            GeometryCropContext cropCtx) {
        List<DrawableGeometryIterator> dgitList = new ArrayList<>();
        dgitList.add(getVisibleGoToGeometriesByType(dstCrs, cropExtent, cropCtx, MLasGotoObjectType.POINT));
        dgitList.add(getVisibleGoToGeometriesByType(dstCrs, cropExtent, cropCtx, MLasGotoObjectType.MULTILINESTRING));
        dgitList.add(getVisibleGoToGeometriesByType(dstCrs, cropExtent, cropCtx, MLasGotoObjectType.MULTIPOLYGON));
        return dgitList;
    }

    /**
     * Selects the visible rows of one Goto table whose spatial-index box meets cropExtent. Each
     * row carries geometry, centroid and description, transformed to dstCrs when it differs from
     * WGS84. Database errors are rethrown as IllegalStateException.
     */
    private SimpleDrawableWithLabelGeometryIterator getVisibleGoToGeometriesByType(int dstCrs, MapExtent cropExtent,
            GeometryCropContext cropCtx, MLasGotoObjectType gotoType) {
        // The Goto tables are read as WGS84 data; every CRS comparison below is against this SRID.
        SpatialReferenceSystem src = SpatialReferenceSystem.WGS84;

        // The crop rectangle is built in dstCrs; the fifth BuildMbr argument tags it with that
        // SRID so Transform knows its source.
        StringBuilder cropRect = new StringBuilder();
        cropRect.append("BuildMbr(");
        cropRect.append(cropExtent.getMinX());
        cropRect.append(", ");
        cropRect.append(cropExtent.getMinY());
        cropRect.append(", ");
        cropRect.append(cropExtent.getMaxX());
        cropRect.append(", ");
        cropRect.append(cropExtent.getMaxY());
        cropRect.append(", ");
        cropRect.append(dstCrs);
        cropRect.append(")");

        try {
            String query;
            if (src.srid == dstCrs) {
                query = "SELECT AsBinary(" + gotoType.tableName + ".Geometry) AS GEOMETRY_BIN"
                        + ", AsBinary(Centroid(" + gotoType.tableName + ".Geometry))";
            } else {
                // The positional %1$d lets one dstCrs argument fill both Transform calls.
                query = "SELECT " + String.format(
                        Locale.ENGLISH,
                        "AsBinary(Transform(" + gotoType.tableName +".Geometry, %1$d))"
                                + " AS GEOMETRY_BIN, AsBinary(Transform(" +
                                "Centroid(" + gotoType.tableName + ".Geometry), %1$d))",
                        dstCrs);
            }
            StringBuilder queryBld = new StringBuilder();
            queryBld.append(query);
            queryBld.append(", description FROM ").append(gotoType.tableName)
                    // Get only visible Goto objects
                    .append(" WHERE visible = 1 ")
                    // selecting feature geometries which spatial extents are intersecting with
                    // queried bounding box
                    .append("AND " + "PK_UID" + " IN ")
                    .append("(SELECT ROWID")
                    .append(" FROM SpatialIndex WHERE f_table_name=")
                    .append("'" + gotoType.tableName + "'").append(" AND search_frame = ");

            // The search frame must match the SRID of the stored geometries, so the crop rectangle
            // is transformed back to WGS84 before querying the index.
            if (src.srid != dstCrs) {
                // Crs transformation is requested
                queryBld.append("Transform(").append(cropRect.toString()).append(", ")
                        .append(src.srid).append(")");
            } else {
                queryBld.append(cropRect.toString());
            }
            queryBld.append(")");

            Stmt stmt = prepare(queryBld.toString());

            // The Goto type decides how the iterator draws rows: line tables as LINE, polygon
            // tables as POLYGON, and points or any other value as POINT.
            switch (gotoType) {
                case POINT:
                    return new SimpleDrawableWithLabelGeometryIterator(stmt, LayerVector.LayerVectorType.POINT, cropCtx);
                case MULTILINESTRING:
                    return new SimpleDrawableWithLabelGeometryIterator(stmt, LayerVector.LayerVectorType.LINE, cropCtx);
                case MULTIPOLYGON:
                    return new SimpleDrawableWithLabelGeometryIterator(stmt, LayerVector.LayerVectorType.POLYGON, cropCtx);
                default:
                    return new SimpleDrawableWithLabelGeometryIterator(stmt, LayerVector.LayerVectorType.POINT, cropCtx);
            }
        } catch (dorvoza.Exception e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
            throw new IllegalStateException("dorvoza.Exception: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the geometries of one selection that fall in the crop area, as polygons, transformed
     * to dstCrs when needed. The statement is handed to the iterator and not closed here.
     */
    public SimpleDrawableGeometryIterator getGeometriesFromRecordSelection(String selectionTable,
            String identificationPk, final int layerSrid, final long selectionId, final int dstCrs,
            MapExtent cropExtent, GeometryCropContext cropCtx) {
        StringBuilder cropRect = new StringBuilder();
        cropRect.append("BuildMbr(");
        cropRect.append(cropExtent.getMinX());
        cropRect.append(", ");
        cropRect.append(cropExtent.getMinY());
        cropRect.append(", ");
        cropRect.append(cropExtent.getMaxX());
        cropRect.append(", ");
        cropRect.append(cropExtent.getMaxY());
        cropRect.append(", ");
        cropRect.append(dstCrs);
        cropRect.append(")");

        try {
            String query;
            if (layerSrid == dstCrs) {
                query = "SELECT AsBinary(" + selectionTable + ".Geometry) AS GEOMETRY_BIN";
            } else {
                query = "SELECT " + String
                        .format(Locale.ENGLISH,
                                "AsBinary(Transform(" + selectionTable + ".Geometry, %1$d))"
                                        + " AS GEOMETRY_BIN",
                                dstCrs);
            }
            StringBuilder queryBld = new StringBuilder();
            queryBld.append(query);
            queryBld.append(" FROM ").append(selectionTable)
                    .append(" INNER JOIN mlas_selection_integer_item msii ON msii.referenced_id = ")
                    .append(selectionTable).append(".").append(identificationPk)
                    .append(" WHERE msii.selection_id = ").append(selectionId)
            // selecting feature geometries which spatial extents are intersecting with
            // queried bounding box
                    .append(" AND " + "PK_UID" + " IN ")
                    .append("(SELECT ROWID")
                    .append(" FROM SpatialIndex WHERE f_table_name=")
                    .append("'" + selectionTable + "'").append(" AND search_frame = ");

            // As in the Goto query, the crop rectangle built in dstCrs is transformed to layerSrid
            // so it can be compared with the stored index boxes.
            if (layerSrid != dstCrs) {
                // Crs transformation is requested
                queryBld.append("Transform(").append(cropRect.toString()).append(", ")
                        .append(layerSrid).append(")");
            } else {
                queryBld.append(cropRect.toString());
            }
            queryBld.append(")");
            Stmt stmt = prepare(queryBld.toString());

            // The iterator type is POLYGON whatever geometry type selectionTable actually holds.
            return new SimpleDrawableGeometryIterator(stmt, LayerVector.LayerVectorType.POLYGON,
                    cropCtx);
        } catch (dorvoza.Exception e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
            throw new IllegalStateException("dorvoza.Exception: " + e.getMessage(), e);
        }
    }

    /**
     * Multi-selection form: rows carry geometry plus a second column giving each row's
     * selection_id minus the smallest selection_id in mlas_selection_integer_item. When the CRS
     * match, identical geometries are collapsed by GROUP BY.
     */
    public SimpleDrawableGeometryIterator getGeometriesFromRecordSelection(String selectionTable,
            String identificationPk, final int layerSrid, final Long[] uids, final int dstCrs,
            MapExtent cropExtent, GeometryCropContext cropCtx) {
        StringBuilder cropRect = new StringBuilder();
        cropRect.append("BuildMbr(");
        cropRect.append(cropExtent.getMinX());
        cropRect.append(", ");
        cropRect.append(cropExtent.getMinY());
        cropRect.append(", ");
        cropRect.append(cropExtent.getMaxX());
        cropRect.append(", ");
        cropRect.append(cropExtent.getMaxY());
        cropRect.append(", ");
        cropRect.append(dstCrs);
        cropRect.append(")");

        try {
            String query;
            if (layerSrid == dstCrs) {
                query = "AsBinary(" + selectionTable + ".Geometry) AS GEOMETRY_BIN";
            } else {
                query = String
                        .format(Locale.ENGLISH,
                                "AsBinary(Transform(" + selectionTable + ".Geometry, %1$d))"
                                        + " AS GEOMETRY_BIN",
                                dstCrs);
            }
            StringBuilder querySelectionIds = new StringBuilder();
            // For ids [5, 7] this builds " msii.selection_id = 5 OR  msii.selection_id = 7", with
            // OR after every id except the last.
            for (int i = 0; i < uids.length; i++) {
                if (i == uids.length - 1) {
                    querySelectionIds.append(" msii.selection_id = ").append(uids[i]);
                } else {
                    querySelectionIds.append(" msii.selection_id = ").append(uids[i]).append(" OR ");
                }
            }
            // For example, with ids 12 and 14 in a table whose smallest id is 12, rows get 0 and
            // 2. This gives each selection a small index relative to the table minimum.
            query += ", msii.selection_id - (SELECT MIN(selection_id) FROM mlas_selection_integer_item)";
            StringBuilder queryBld = new StringBuilder();
            queryBld.append("SELECT ").append(query);
            queryBld.append(" FROM ").append(selectionTable)
                    .append(" INNER JOIN mlas_selection_integer_item msii ON msii.referenced_id = ")
                    .append(selectionTable).append(".").append(identificationPk)
                    .append(" WHERE ");
            // With an empty array the id filter is skipped and only the spatial filter follows
            // WHERE.
            if (querySelectionIds != null && !querySelectionIds.toString().isEmpty()
                    && querySelectionIds != null) {
                queryBld.append("(").append(querySelectionIds.toString()).append(")")
                        .append(" AND ");
            }

            queryBld
            // selecting feature geometries which spatial extents are intersecting with
            // queried bounding box
                    .append(" PK_UID IN ")
                    .append("(SELECT ROWID")
                    .append(" FROM SpatialIndex WHERE f_table_name=")
                    .append("'" + selectionTable + "'").append(" AND search_frame = ");

            // Each branch closes the SpatialIndex subquery itself, because the GROUP BY is added
            // only in the same-CRS branch and must follow the closing parenthesis.
            if (layerSrid != dstCrs) {
                // Crs transformation is requested
                queryBld.append("Transform(").append(cropRect.toString()).append(", ")
                        .append(layerSrid).append(")");
                queryBld.append(")");
            } else {
                queryBld.append(cropRect.toString());
                queryBld.append(")");
                queryBld.append(" GROUP BY GEOMETRY_BIN");
            }
            Stmt stmt = prepare(queryBld.toString());

            return new SimpleDrawableGeometryIterator(stmt, LayerVector.LayerVectorType.POLYGON,
                    cropCtx);
        } catch (dorvoza.Exception e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
            throw new IllegalStateException("dorvoza.Exception: " + e.getMessage(), e);
        }
    }

    /**
     * Inserts a row holding only the automatically filled attributes for guid, so that
     * saveMeasuredGeometry can then update it by guid. Does nothing when duplicate is true.
     */
    private void insertEmptyMeasuredGeometry(String measurementLayerName, String guid, boolean duplicate) throws SQLException {
        if(duplicate){
            return;
        }
        LayerVectorAttributeType[] layerVectorAttributeTypes = LayerVectorAttributeType.values();
        String columns = "";
        String values = "";

        for (LayerVectorAttributeType layerVectorAttributeType:
                layerVectorAttributeTypes) {
            // Takes every LayerVectorAttributeType that is not user-editable and is not a point
            // attribute, and writes its default column name with the value getAttributeValue
            // derives from guid.
            if(!layerVectorAttributeType.canBeEdited &&
                    !LayerVectorAttributeType.isPointAttribute(layerVectorAttributeType)){
                columns += "'" + layerVectorAttributeType.defaultName + "',";
                values += "'" + LayerVectorAttributeValue.getAttributeValue(layerVectorAttributeType, guid) + "',";
            }
        }
        // The substring calls drop the trailing comma. If no type qualifies, both strings are
        // empty and substring(0, -1) throws StringIndexOutOfBoundsException.
        String query =  String.format("INSERT INTO %1$s (%2$s)" +
                        " VALUES (%3$s);",
                measurementLayerName, columns.substring(0, columns.length() - 1), values.substring(0, values.length() - 1));
        Stmt stmt = null;
        try {
            stmt = prepare(query);
            stmt.step();
        } catch (dorvoza.Exception e) {
            e.printStackTrace();
            // Database errors are rethrown as SQLException so saveMeasuredGeometry can stop before
            // its UPDATE.
            throw new SQLException(e.getMessage(), e);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (dorvoza.Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores a measured geometry and its attributes in two steps: an empty row is inserted unless
     * duplicate is set, then a single UPDATE keyed by guid fills the attributes and geometry, and
     * finally the survey hash is recomputed. Returns false on any failure, but steps already
     * executed are not undone.
     */
    public boolean saveMeasuredGeometry(String measurementLayerName,
            final String guid, List<LayerAttributeValue> attributes, final Geometry geometry, boolean duplicate) {

        try {
            insertEmptyMeasuredGeometry(measurementLayerName, guid, duplicate);
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }

        // Three independent tests can each add "'name' = ?," for one attribute, so one attribute
        // may take more than one placeholder; SURVEY_METHOD always adds one.
        String columns = "";
        for (LayerAttributeValue layerAttributeValue: attributes
                ) {
            if(!layerAttributeValue.getAttrType().generealAttribute
                    && !layerAttributeValue.getAttrName().equals("Geometry")) {
                columns += "'" + layerAttributeValue.getAttrName()+ "'";
                columns += " = ?,";
            }
            if(!layerAttributeValue.getAttrType().visible
                    && !layerAttributeValue.getAttrName().equals("Geometry")
                    && layerAttributeValue.getAttrType().canBeEdited) {
                columns += "'" + layerAttributeValue.getAttrName()+ "'";
                columns += " = ?,";
            }
            if (LayerVectorAttributeType.SURVEY_METHOD.equals(layerAttributeValue.getAttrType()))
            {
                columns += "'" + layerAttributeValue.getAttrName()+ "'";
                columns += " = ?,";
            }
        }
        // Geometry is last and gets no trailing comma, giving for instance "UPDATE t SET 'a' =
        // ?,'b' = ?,Geometry=GeomFromWKB(?,?) WHERE guid = ?;".
        columns += "Geometry";
        String query =  String.format("UPDATE %1$s " +
                        "SET %2$s " +
                        "WHERE %3$s = ?;",
                measurementLayerName, columns + "=GeomFromWKB(?,?)", "guid");
        Stmt stmt = null;
        try {
            stmt = prepare(query);
            // Placeholders are numbered from 1. The binding loop must bind exactly one value per
            // "= ?" added above, in the same attribute order, so the two loops must change
            // together.
            int i = 1;
            for (LayerAttributeValue layerAttributeValue: attributes
                    ) {
                if(!layerAttributeValue.getAttrType().visible
                        && layerAttributeValue.getAttrType().canBeEdited
                        && !layerAttributeValue.getAttrName().equals("Geometry")) {
                    // On a fresh save, MOD_DATE is bound as an empty string; on a duplicate it
                    // gets the value getAttributeValue derives.
                    if(layerAttributeValue.getAttrType().equals(LayerVectorAttributeType.MOD_DATE)
                            && !duplicate) {
                        stmt.bind(i++, "");
                    } else {
                        stmt.bind(i++, LayerVectorAttributeValue.getAttributeValue(
                                layerAttributeValue.getAttrType(), guid));
                    }
                } else if(layerAttributeValue.getAttrType().visible){
                    stmt.bind(i++, layerAttributeValue.getAttrTextValue());
                }
                if (LayerVectorAttributeType.SURVEY_METHOD.equals(layerAttributeValue.getAttrType())) {
                    stmt.bind(i++, layerAttributeValue.getAttrTextValue());
                }
            }
            // The last three placeholders are the 2D WKB bytes, the geometry's SRID for
            // GeomFromWKB, and the guid for the WHERE clause.
            stmt.bind(i++, new WKBWriter(2).write(geometry));
            stmt.bind(i++, geometry.getSRID());
            stmt.bind(i++, guid);
            stmt.step();
        } catch (dorvoza.Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (dorvoza.Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        try {
            // The hash is computed after the UPDATE so it reads back the values exactly as stored.
            updateSurveyHash(measurementLayerName, guid);
        } catch (dorvoza.Exception | NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Reads the stored survey fields of one row, computes a hash over them with
     * SurveyHashCalculator, and writes the result into the HASH column of the same row.
     */
    private void updateSurveyHash(String measurementLayerName, String guid) throws dorvoza.Exception,
            UnsupportedEncodingException, NoSuchAlgorithmException {
        Stmt stmt = null;

        try {
            List<LayerAttributeValue> values = getSurveyHashAttributes(measurementLayerName,
                    guid);
            String sql = "UPDATE " + measurementLayerName + " SET "
                    + LayerVectorAttributeType.HASH.defaultName + " = ?"
                    + " WHERE " + "guid" + " = ?";

            stmt = prepare(sql);
            String hash = SurveyHashCalculator.calculateSurveyHash(measurementLayerName, values);

            stmt.bind(1, hash);
            stmt.bind(2, guid);
            stmt.step();
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }

    }

    /**
     * Returns the six hashed fields of the row with this guid, in a fixed order: create date,
     * modify date, user, survey method, UUID and geometry. Returns null when no row matches.
     */
    private List<LayerAttributeValue> getSurveyHashAttributes(String measurementLayerName,
            String guid) throws dorvoza.Exception {

        List<LayerAttributeValue> attributes = null;
        Stmt stmt = null;
        try {
            stmt = prepare("SELECT " + LayerVectorAttributeType.CREATE_DATE.defaultName + ","
                    + LayerVectorAttributeType.MOD_DATE.defaultName + ","
                    + LayerVectorAttributeType.USER.defaultName + ","
                    + LayerVectorAttributeType.SURVEY_METHOD.defaultName + ", AsWkt(Transform(Geometry, 4326)) "
                    + " FROM " + measurementLayerName + " WHERE " + "guid" + " = ?");
            stmt.bind(1, guid);
            if (stmt.step()) {
                attributes = new ArrayList<>();
                attributes.add(new LayerAttributeValue("", "", stmt.column_string(0),
                        100,
                        LayerVectorAttributeType.CREATE_DATE,
                        true, false, null));
                attributes.add(new LayerAttributeValue("", "", stmt.column_string(1),
                        100,
                        LayerVectorAttributeType.MOD_DATE,
                        true, false, null));
                attributes.add(new LayerAttributeValue("", "", stmt.column_string(2),
                        100,
                        LayerVectorAttributeType.USER,
                        true, false, null));
                attributes.add(new LayerAttributeValue("", "", stmt.column_string(3),
                        100,
                        LayerVectorAttributeType.SURVEY_METHOD,
                        true, false, null));
                // The UUID entry takes the guid argument directly rather than a column of the row.
                attributes.add(new LayerAttributeValue("", "", guid,
                        100,
                        LayerVectorAttributeType.UUID,
                        true, false, null));

                attributes.add(new LayerAttributeValue("", "", stmt.column_string(4),
                        100,
                        LayerVectorAttributeType.POINT,
                        true, false, null));
            }
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }

        return attributes;
    }

    /**
     * Returns one seven-value list per row of the layer: the six hashed fields in
     * getSurveyHashAttributes order, with the stored HASH inserted before the WKT geometry.
     */
    public List<List<LayerAttributeValue>> getAllSurveyHashAttributes(String measurementLayerName)
            throws dorvoza.Exception {
        List<List<LayerAttributeValue>> list = new ArrayList<>();
        Stmt stmt = null;

        try {
            stmt = prepare("SELECT " + LayerVectorAttributeType.CREATE_DATE.defaultName + ","
                    + LayerVectorAttributeType.MOD_DATE.defaultName + ","
                    + LayerVectorAttributeType.USER.defaultName + ","
                    + LayerVectorAttributeType.SURVEY_METHOD.defaultName + ","
                    + LayerVectorAttributeType.UUID.defaultName + ","
                    + LayerVectorAttributeType.HASH.defaultName + ", AsWkt(Transform(Geometry, 4326)) "
                    + " FROM " + measurementLayerName);
            while (stmt.step()) {
                List<LayerAttributeValue> surveyValues = new ArrayList<>();
                surveyValues.add(new LayerAttributeValue("", "", stmt.column_string(0),
                        100,
                        LayerVectorAttributeType.CREATE_DATE,
                        true, false, null));
                surveyValues.add(new LayerAttributeValue("", "", stmt.column_string(1),
                        100,
                        LayerVectorAttributeType.MOD_DATE,
                        true, false, null));
                surveyValues.add(new LayerAttributeValue("", "", stmt.column_string(2),
                        100,
                        LayerVectorAttributeType.USER,
                        true, false, null));
                surveyValues.add(new LayerAttributeValue("", "", stmt.column_string(3),
                        100,
                        LayerVectorAttributeType.SURVEY_METHOD,
                        true, false, null));
                surveyValues.add(new LayerAttributeValue("", "", stmt.column_string(4),
                        100,
                        LayerVectorAttributeType.UUID,
                        true, false, null));
                surveyValues.add(new LayerAttributeValue("", "", stmt.column_string(5),
                        100,
                        LayerVectorAttributeType.HASH,
                        true, false, null));
                surveyValues.add(new LayerAttributeValue("", "", stmt.column_string(6),
                        100,
                        LayerVectorAttributeType.POINT,
                        true, false, null));
                list.add(surveyValues);
            }
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }

        return list;
    }

    /**
     * Like getAllSurveyHashAttributes but only for rows whose HASH is NULL, and without the
     * geometry, so each list has six values.
     */
    public List<List<LayerAttributeValue>> getAllSurveyWithoutHashAttributes(
            String measurementLayerName) throws dorvoza.Exception {
        List<List<LayerAttributeValue>> list = new ArrayList<>();
        Stmt stmt = null;

        try {
            stmt = prepare("SELECT " + LayerVectorAttributeType.CREATE_DATE.defaultName + ","
                    + LayerVectorAttributeType.MOD_DATE.defaultName + ","
                    + LayerVectorAttributeType.USER.defaultName + ","
                    + LayerVectorAttributeType.SURVEY_METHOD.defaultName + ","
                    + LayerVectorAttributeType.UUID.defaultName + ","
                    + LayerVectorAttributeType.HASH.defaultName
                    + " FROM " + measurementLayerName
                    + " WHERE " + LayerVectorAttributeType.HASH.defaultName + " IS NULL ");
            while (stmt.step()) {
                List<LayerAttributeValue> surveyValues = new ArrayList<>();
                surveyValues.add(new LayerAttributeValue("", "", stmt.column_string(0),
                        100,
                        LayerVectorAttributeType.CREATE_DATE,
                        true, false, null));
                surveyValues.add(new LayerAttributeValue("", "", stmt.column_string(1),
                        100,
                        LayerVectorAttributeType.MOD_DATE,
                        true, false, null));
                surveyValues.add(new LayerAttributeValue("", "", stmt.column_string(2),
                        100,
                        LayerVectorAttributeType.USER,
                        true, false, null));
                surveyValues.add(new LayerAttributeValue("", "", stmt.column_string(3),
                        100,
                        LayerVectorAttributeType.SURVEY_METHOD,
                        true, false, null));
                surveyValues.add(new LayerAttributeValue("", "", stmt.column_string(4),
                        100,
                        LayerVectorAttributeType.UUID,
                        true, false, null));
                surveyValues.add(new LayerAttributeValue("", "", stmt.column_string(5),
                        100,
                        LayerVectorAttributeType.HASH,
                        true, false, null));
                list.add(surveyValues);
            }
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }

        return list;
    }

    /**
     * Loads one feature by PK_UID with its non-geometry attributes for editing. The geometry is
     * transformed to srid when that differs from the layer's registered SRID. Returns null when
     * the row is missing, on a parse error, or on a database error.
     */
    public GeometryWithDataRow getGeometryForEdit(MetaDatabaseHelper mMetaDB, final long pkUid,
            String measurementLayerName, List<LayerVectorAttribute> attributes, final int srid)
            throws SQLException {

        StringBuilder
                columnNames = new StringBuilder();
        int columnCount = 0;
        for (LayerVectorAttribute attr : attributes) {
            // DATE attributes are read through date(col) and aliased back to the column name, so
            // the values keep their keys while being reduced to the date part.
            if(LayerVectorAttributeType.DATE.equals(attr.getTypeEnum())){
                columnCount++;
                columnNames.append(", ");
                columnNames.append("date(" + attr.getColumnName() + ") as " + attr.getColumnName());
            } else if (!LayerVectorAttributeType.isGeometryAttribute(attr.getTypeEnum())){
                columnCount++;
                columnNames.append(", ");
                columnNames.append(attr.getColumnName());
            }

        }
        String query;
        if (srid == QueryHelper.getVectorLayerSrid(mMetaDB, measurementLayerName)) {
            query = String
                    .format(Locale.ENGLISH, "SELECT AsBinary(Geometry)%3$s FROM %1$s WHERE %2$s = ?;",
                            measurementLayerName, "PK_UID",
                            columnNames.toString());
        } else {
            query = String
                    .format(Locale.ENGLISH,
                            "SELECT AsBinary(Transform(Geometry, %4$d))%3$s FROM %1$s WHERE %2$s = ?;",
                            measurementLayerName, "PK_UID",
                            columnNames.toString(), srid);
        }
        try {
            Stmt stmt = prepare(query);

            stmt.bind(1, pkUid);
            try {
                // there should be only one row
                if (!stmt.step())
                    return null;

                // Column 0 is the geometry WKB; attributes follow at columns 1 through
                // columnCount.
                byte[] blob = stmt.column_bytes(0);
                Geometry geometry;
                WKBReader reader = new WKBReader();
                GeometryWithDataRow result = null;
                try {
                    geometry = reader.read(blob);
                    // The WKB carries no SRID, so the requested srid is stamped onto the parsed
                    // geometry.
                    geometry.setSRID(srid);
                    result = new GeometryWithDataRow(geometry, pkUid, measurementLayerName);
                    for(int i = 1; i < columnCount + 1; i++){
                        result.addColumn(stmt.column_name(i), stmt.column_string(i));
                    }
                } catch (ParseException e) {
                    Log.e(TAG, e.toString());
                    e.printStackTrace();
                    return null;
                }

                return result;
            } finally {
                stmt.close();
            }
        } catch (dorvoza.Exception ex) {
            Log.e(TAG, ex.toString());
            Log.e(TAG, String.format("error at: %1$s", query));
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Deletes the rows whose guid matches; failures are only logged and nothing signals them to
     * the caller.
     */
    public void removeMeasuredGeometry(String layerName, String guid) {
        String query = String.format(Locale.ENGLISH,
                "DELETE FROM %1$s WHERE %2$s = ?;", layerName,
                "guid");

        try {
            Stmt stmt = prepare(query);
            stmt.bind(1, guid);
            try {
                stmt.step();
            } finally {
                stmt.close();
            }
        } catch (dorvoza.Exception ex) {
            Log.e(TAG, ex.toString());
            Log.e(TAG, String.format("error at: %1$s", query));
            ex.printStackTrace();
        }
    }

    /**
     * Empties each listed table with one DELETE statement per table, all sent in a single exec
     * call. An empty list sends an empty string.
     */
    public void removeTableItems(List<String> tables) {
        String query = "";
        for (String tableName: tables
             ) {
            query += String.format(Locale.ENGLISH,
                    "DELETE FROM %1$s;", tableName);
        }
        try {
            exec(query, null);
        } catch (dorvoza.Exception ex) {
            Log.e(TAG, ex.toString());
            Log.e(TAG, String.format("error at: %1$s", query));
            ex.printStackTrace();
        }
    }

    /**
     * Returns the visible, non-multimedia attributes of the most recently changed survey, or null
     * when the layer has no rows. PK_UID is skipped and the item id is set to -1.
     */
    public AttributeTableItem getLastSurveyAttributes(String measurementLayerName,
            List<LayerVectorAttribute> attributes) throws dorvoza.Exception {
        AttributeTableItem attributeValues = null;
        List<String> columnNames = new ArrayList<String>();
        List<String> values = new ArrayList<String>();
        String columns = "PK_UID,";
        for(int i = 0; i < attributes.size(); i++){
            if (attributes.get(i).isVisible()
                    && !LayerVectorAttributeType.isMultimediaAttribute(attributes.get(i).getTypeEnum())) {
                columnNames.add(attributes.get(i).getColumnName());
                columns += LayerVectorAttributeType.DATE.equals(attributes.get(i).getTypeEnum()) ?
                        "date(" + attributes.get(i).getColumnName() + ")" : attributes.get(i).getColumnName();
                columns += ",";
            }
        }
        // The sort key is MOD_DATE, or CREATE_DATE when MOD_DATE is NULL or blank after trimming.
        // For example, a row with MOD_DATE '' and CREATE_DATE '2020-01-02' sorts by the creation
        // date.
        String query =  String.format("SELECT %1$s, (CASE WHEN length(trim(%3$s))==0 OR %3$s is null THEN %4$s ELSE %3$s END) AS time" +
                        " FROM %2$s ORDER BY time DESC LIMIT 1;",
                columns.substring(0, columns.length() - 1), measurementLayerName, LayerVectorAttributeType.MOD_DATE.defaultName, LayerVectorAttributeType.CREATE_DATE.defaultName);
        Stmt stmt = null;
        try {
            stmt = prepare(query);
            while (stmt.step()) {
                int columnCount = stmt.column_count();
                for (int i = 1; i < columnCount; i++) {
                    values.add(stmt.column_string(i));
                }
                attributeValues = new AttributeTableItem(measurementLayerName, -1L, columnNames,
                        values, null);
            }
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }

        return attributeValues;
    }

    /**
     * Reads rows of a measurement layer as AttributeTableItems, using visible attributes plus the
     * UUID column when pointUuid is set. Column 0, PK_UID, becomes the item id and the rest become
     * values. Reads the whole table or a page of it, or only the row matching a non-empty guid.
     */
    public List<AttributeTableItem> getAttributeTableItems(MetaDatabaseHelper mMetaDB,
            String measurementLayerName, String guid, int offset, int limit, boolean pointUuid) throws SQLException, dorvoza.Exception {
        List<LayerVectorAttribute> attributes = new ArrayList<LayerVectorAttribute>(
                QueryHelper.getAttributesForVectorLayer(mMetaDB, measurementLayerName));
        List<AttributeTableItem> attributeTableItems = new ArrayList<AttributeTableItem>();
        List<String> columnNames = new ArrayList<String>();
        List<String> values = new ArrayList<String>();
        List<LayerVectorAttributeType> types = new ArrayList<LayerVectorAttributeType>();
        String columns = "PK_UID,";
        for (int i = 0; i < attributes.size(); i++) {
            if (attributes.get(i).isVisible()) {
                // Item column names come from getName while the SQL uses getColumnName, so
                // displayed names and selected columns are two parallel lists in the same order.
                columnNames.add(attributes.get(i).getName());
                types.add(attributes.get(i).getTypeEnum());
                columns += LayerVectorAttributeType.DATE.equals(attributes.get(i).getTypeEnum())
                        ? "date(" + attributes.get(i).getColumnName() + ")"
                        : attributes.get(i).getColumnName();
                columns += ",";
            }
        }

        if (pointUuid) {
            columnNames.add(LayerVectorAttributeType.UUID.defaultName);
            types.add(LayerVectorAttributeType.UUID);
            columns += LayerVectorAttributeType.UUID.defaultName;
            columns +=",";
        }

        String query;
        if (StringUtils.isNullOrEmpty(guid)) {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT %1$s FROM %2$s");
            // A negative limit reads every row; otherwise, for example, limit 1000 and offset 2000
            // give " LIMIT 1000 OFFSET 2000".
            if (limit > -1) {
                sb.append(" LIMIT ")
                        .append(limit)
                        .append(" OFFSET ")
                        .append(offset);
            }
            query = String.format(sb.toString(), columns.substring(0, columns.length() - 1), measurementLayerName);
        } else {
            // With a guid, paging is ignored and only the rows with that guid are returned.
            query = String.format("SELECT %1$s FROM %2$s WHERE %3$s=?;",
                    columns.substring(0, columns.length() - 1), measurementLayerName,
                    "guid");
        }
        Stmt stmt = null;
        try {
            stmt = prepare(query);
            if (!StringUtils.isNullOrEmpty(guid)) {
                stmt.bind(1, guid);
            }
            while (stmt.step()) {
                int columnCount = stmt.column_count();
                for (int i = 1; i < columnCount; i++) {
                    values.add(stmt.column_string(i));
                }
                attributeTableItems.add(new AttributeTableItem(measurementLayerName, stmt
                        .column_long(0), columnNames, values, types));
                // A fresh list is started for each row instead of clearing the one handed to the
                // previous item.
                values = new ArrayList<String>();
            }
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
        return attributeTableItems;
    }

    /**
     * Pages of at most 1000 rows without the UUID column.
     */
    public List<AttributeTableItem> getAttributeTableItems(MetaDatabaseHelper mMetaDB,
            String measurementLayerName, String guid, int offset) throws SQLException, dorvoza.Exception {
        return getAttributeTableItems(mMetaDB, measurementLayerName, guid, offset, 1000, false);
    }

    /**
     * Same page size as the plain overload, with the UUID column appended to every item.
     */
    public List<AttributeTableItem> getAttributeTableItemsWithSurveyUUID(MetaDatabaseHelper mMetaDB,
            String measurementLayerName, String guid, int offset) throws SQLException, dorvoza.Exception {
        return getAttributeTableItems(mMetaDB, measurementLayerName, guid, offset, 1000, true);
    }

    /**
     * Row count of the table; 0 when the query fails.
     */
    public int getAttributeTableItemsCount(String measurementLayerName) {
        String query = String.format("SELECT COUNT(*) FROM %1$s;", measurementLayerName);

        Stmt stmt = null;
        int count = 0;
        try {
            stmt = prepare(query);
            if (stmt.step()) {
                count = stmt.column_int(0);
            }
        } catch (dorvoza.Exception ex) {
            Log.e(TAG, ex.toString());
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (dorvoza.Exception ex) {
                Log.e(TAG, ex.toString());
            }
        }
        return count;
    }

    /**
     * Number of distinct values in column, with NULLs not counted by COUNT(DISTINCT); 0 when the
     * query fails.
     */
    public int getAttributeTableUniqueItemsCountForColumn(String measurementLayerName, String column) {
        String query = String.format("SELECT COUNT(DISTINCT %1$s) FROM %2$s;", column, measurementLayerName);

        Stmt stmt = null;
        int count = 0;
        try {
            stmt = prepare(query);
            if (stmt.step()) {
                count = stmt.column_int(0);
            }
        } catch (dorvoza.Exception ex) {
            Log.e(TAG, ex.toString());
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (dorvoza.Exception ex) {
                Log.e(TAG, ex.toString());
            }
        }
        return count;
    }

    public int getNumberOfGeometries(String measurementLayerName) {
        return getNumberOfGeometries(measurementLayerName, null);
    }

    /**
     * Counts rows with a non-null Geometry, optionally restricted by the export filter, which is
     * placed after WHERE as raw SQL; 0 on error.
     */
    public int getNumberOfGeometries(String measurementLayerName, ExportFilterParameters exportFilterParameters) {
        String query;
        if (exportFilterParameters == null)
        {
            query = String.format("SELECT COUNT(%1$s) FROM %2$s;", "Geometry", measurementLayerName);
        }
        else
        {
            query = String.format("SELECT COUNT(%1$s) FROM %2$s WHERE " + exportFilterParameters.getFilter(), "Geometry", measurementLayerName);
        }
        Stmt stmt = null;
        int count = 0;
        try {
            stmt = prepare(query);
            if (stmt.step()) {
                count = stmt.column_int(0);
            }
        } catch (dorvoza.Exception ex) {
            Log.e(TAG, ex.toString());
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (dorvoza.Exception ex) {
                Log.e(TAG, ex.toString());
            }
        }
        return count;
    }

    /**
     * Returns true when no row with this guid has a non-null Geometry, which also covers a missing
     * row, and false when either argument is null or empty.
     */
    public boolean checkIfGeometryIsNull(String measurementLayerName, String guid) {
        boolean result = true;
        if(StringUtils.isNullOrEmpty(measurementLayerName) || StringUtils.isNullOrEmpty(guid)) {
            return false;
        }
        String query = String.format("SELECT %1$s FROM %2$s WHERE %3$s=? AND %4$s IS NOT NULL;",
                "PK_UID", measurementLayerName, "guid", "Geometry");

        Stmt stmt = null;
        try {
            stmt = prepare(query);
            stmt.bind(1, guid);
            // A row found means a geometry exists, so the result is the negation of step. If
            // prepare fails, result keeps its initial true.
            result = !stmt.step();

        } catch (dorvoza.Exception ex) {
            //NOP
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (dorvoza.Exception ex) {
                //NOP
            }
        }
        return result;
    }

    /**
     * Returns the feature's geometry in dstSrid; the SQL CASE skips Transform when the stored SRID
     * already matches. Returns null when the row is missing or on a database or parse error.
     */
    public Geometry getGeometry(String layerName, long pkUid, int dstSrid) {

        String query = String.format(
                "SELECT CASE WHEN srid(Geometry) = %1$d THEN AsBinary(Geometry) ELSE AsBinary(Transform(Geometry, %1$d)) END FROM %2$s WHERE %3$s=?;",
                dstSrid, layerName, "PK_UID");
        try {
            Stmt statement = prepare(query);
            try {
                statement.bind(1, pkUid);
                if (statement.step()) {
                    WKBReader reader = new WKBReader();
                    return reader.read(statement.column_bytes(0));
                } else {
                    return null;
                }
            } finally {
                statement.close();
            }

        } catch (dorvoza.Exception e) {
            Log.e(TAG, "Error retrieving geometry:" + e.getMessage());
        } catch (ParseException e) {
            Log.e(TAG, "Cannot parse geometry: " + e.getMessage());
        }
        return null;
    }

    /**
     * Looks up the guid of the row with this PK_UID; null when there is no such row or on any
     * error.
     */
    public String getGeometryGuid(String layerName, long pkUid) {

        String query = String.format(
                "SELECT %1$s FROM %2$s WHERE %3$s=?;",
                "guid", layerName, "PK_UID");
        String guid = null;
        Stmt statement = null;
        try {
            statement = prepare(query);
            statement.bind(1, pkUid);
            if (statement.step()) {
                guid = statement.column_string(0);
            }
        } catch (dorvoza.Exception e) {
            //NOP
        } finally {
            try {
                if (statement != null) {
                    statement.close();
                }
            } catch (dorvoza.Exception e) {
                //NOP
            }
        }
        return guid;
    }

    /**
     * Inverse of getGeometryGuid: the PK_UID of the row with this guid, or null when none is found
     * or on any error.
     */
    public Long getGeometryPkUid(String layerName, String guid) {

        String query = String.format(
                "SELECT %1$s FROM %2$s WHERE %3$s=?;",
                "PK_UID", layerName, "guid");
        Long uid = null;
        Stmt statement = null;

        try {
            statement = prepare(query);
            statement.bind(1, guid);
            if (statement.step()) {
                uid = statement.column_long(0);
            }
        } catch (dorvoza.Exception e) {
            //NOP
        } finally {
            try {
                if (statement != null) {
                    statement.close();
                }
            } catch (dorvoza.Exception e) {
                //NOP
            }
        }
        return uid;
    }

    /**
     * Lists every column name of the table, including the primary key and geometry; null on a
     * database error.
     */
    public ArrayList<String> getColumnNames(String className) {
        ArrayList<String> columnNames = new ArrayList<String>();
        String query = String.format(Locale.ENGLISH, "pragma table_info('%1$s');", className);
        try {
            Stmt statement = null;
            try {
                statement = prepare(query);
                while (statement.step()) {
                    columnNames.add(statement.column_string(1));
                }
            } finally {
                if (statement != null) {
                    statement.close();
                }
            }
        } catch (dorvoza.Exception ex) {
            ex.printStackTrace();
            return null;
        }

        return columnNames;
    }

    /**
     * Exports className's Geometry column to files under expDir named after className, and reports
     * success when dumpShp returns a positive count.
     */
    public boolean createShapeFiles(String className, String layerName, File expDir,
            AttributeMaxLength[] maxLen) {
        return dumpShp(className, "Geometry", new
                File(expDir, className).getPath(), layerName,
                "NULL", maxLen) > 0;
    }

    /**
     * Without a date-from filter, delegates to createShapeFiles. Otherwise copies the filtered
     * rows into a temporary spatial table, exports that, and in every case removes the table and
     * renames the written files back to className.
     */
    public boolean createShapeFilesWithFilteredData(String className, String layerName, File expDir,
            AttributeMaxLength[] maxLen, MetaDatabaseHelper metaDatabaseHelper,
            ExportFilterParameters exportFilterParameters) {

        if (exportFilterParameters == null || exportFilterParameters.getDateFrom() == null) {
            return createShapeFiles(className, layerName, expDir, maxLen);
        } else {
            // The temporary name embeds the filter's toString so different filters get different
            // tables; it is used unquoted as an SQL identifier.
            String tmpLayerName = className + "_tmp_" + exportFilterParameters.toString();
            try {
                // Key columns and Geometry are left out of the copy; the new table declares its
                // own PK_UID and gets Geometry through AddGeometryColumn.
                List<Pair<String, String>> columns = getTableColumnsWithTypes(null, className);

                final StringBuilder columnsDef = new StringBuilder();
                for (int i = 0; i < columns.size(); i++) {
                    Pair<String, String> col = columns.get(i);
                    columnsDef.append('\"').append(col.first).append("\" ").append(col.second);
                    // The UUID column is declared UNIQUE, so two source rows with the same UUID
                    // make the INSERT fail and the export return false.
                    if (col.first.equalsIgnoreCase(LayerVectorAttributeType.UUID.defaultName))
                        columnsDef.append(" UNIQUE");
                    if (i < columns.size() - 1) {
                        columnsDef.append(',');
                    }
                }

                final StringBuilder insertColumnDef = new StringBuilder();
                for (int i = 0; i < columns.size(); i++) {
                    insertColumnDef.append(columns.get(i).first);
                    if (i < columns.size() - 1) {
                        insertColumnDef.append(',');
                    }
                }

                // Finds the layer record by data table name to learn its geometry type and CRS.
                LayerVector layer = metaDatabaseHelper.getDaoFor(LayerVector.class)
                        .queryBuilder()
                        .where()
                        .eq("data_table_name", className)
                        .queryForFirst();

                String layerGeometryTypeInDB = prepareTableGeometryType(layer.getType());

                String sql = String.format(Locale.ENGLISH,
                        "CREATE TABLE %1$s (" +
                                "PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                                "%2$s" +
                                ");",
                        tmpLayerName,
                        columnsDef.toString());
                exec(sql, null);

                // Registers a 2D geometry column in the layer's CRS and creates its spatial index,
                // so the copy matches what dumpShp expects.
                sql = "SELECT AddGeometryColumn('" + tmpLayerName + "', " +
                        "'Geometry', " +
                        layer.getCrs() + ", '" +
                        layerGeometryTypeInDB + "', " +
                        "2, 0); " +
                        "SELECT CreateSpatialIndex('" + tmpLayerName + "', '" +
                        layerGeometryTypeInDB + "');";
                exec(sql, null);

                // Copies the listed columns plus Geometry from rows that pass the filter; PK_UID
                // is renumbered by the new table.
                sql = String.format(Locale.ENGLISH,
                            "INSERT INTO %1$s (" +
                                    "%2$s, Geometry" +
                                    ") SELECT %2$s, Geometry FROM %3$s WHERE %4$s",
                            tmpLayerName,
                            insertColumnDef.toString(),
                            className,
                            exportFilterParameters.getFilter());
                exec(sql, null);

                return createShapeFiles(tmpLayerName, layerName, expDir, maxLen);
            } catch (dorvoza.Exception | SQLException e) {
                Log.e(TAG, "UNABLE TO EXPORT MEASUREMENTS");
                Log.e(TAG, e.toString());
                return false;
            } finally {
                // Runs whether export succeeded or not. It discards the geometry column, disables
                // its spatial index, drops the table, and renames output files. A failure here is
                // only logged.
                try {
                    exec("SELECT DiscardGeometryColumn('" + tmpLayerName + "', " +
                            "'Geometry');", null);
                    exec("SELECT DisableSpatialIndex('" + tmpLayerName + "', " +
                            "'Geometry');", null);
                    exec("DROP TABLE " + tmpLayerName, null);
                    renameAllTmpFilesInDirectory(expDir, className, tmpLayerName);
                } catch (dorvoza.Exception e) {
                    Log.e(TAG, "UNABLE TO DROP TMP TABLE");
                    Log.e(TAG, e.toString());
                }
            }
        }
    }

    /**
     * Renames files whose lower-cased name contains tmpName to className plus the same extension.
     * For example, "plots_tmp_f.shp" becomes "plots.shp". tmpName is compared as given, without
     * lower-casing.
     */
    private void renameAllTmpFilesInDirectory(File expDir, String className, String tmpName) {
        for (File eachFile : expDir.listFiles()) {
            if (eachFile.getName().toLowerCase().contains(tmpName)) {
                eachFile.renameTo(new File(expDir, className + "." + FileHelper.getExtensionOfFile(eachFile)));
            }
        }
    }

    /**
     * Maps the layer's general type to the geometry type string AddGeometryColumn takes; any other
     * type throws IllegalStateException.
     */
    private String prepareTableGeometryType(String layerType) {
        switch (LayerVector.LayerVectorType.fromGeneralLayerType(layerType)) {
            case POINT:
                return "POINT";
            case LINE:
                return "MULTILINESTRING";
            case POLYGON:
                return "MULTIPOLYGON";
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Creates a measurement table with an autoincrement PK_UID, one column per attribute, and a
     * spatial geometry column with its index, all in a single exec.
     */
    public void createGeometryTable(String measurementLayerName, int crs,
            List<AttributeEditorDialog.AttributeData> attributes) throws dorvoza.Exception {

        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE ").append(measurementLayerName).append(" ('PK_UID' INTEGER PRIMARY KEY AUTOINCREMENT");

        AttributeEditorDialog.AttributeData geometry = null;
        for (AttributeEditorDialog.AttributeData attribute : attributes) {
            // Only the first geometry attribute becomes the spatial column; later geometry
            // attributes are added as ordinary columns. The list must contain one, or geometry
            // stays null when its name is read below.
            if (geometry == null && LayerVectorAttributeType.isGeometryAttribute(attribute.type.layerVectorAttributeType)) {
                geometry = attribute;
            } else {
                // Column names are built from the alias with diacritical marks removed, then
                // normalized and quoted in single quotes.
                sql.append(',')
                        .append('\'')
                        .append(normalizeString(StringUtils.removeDiacriticalMarks(attribute.alias.toString())))
                        .append('\'')
                        .append(' ')
                        .append(LayerVectorAttributeValue.getAttributeDbType(attribute.type.layerVectorAttributeType));
            }
        }
        sql.append("); ");

        // "2, 0" gives AddGeometryColumn a 2D dimension and a nullable column.
        sql.append("SELECT AddGeometryColumn('").append(measurementLayerName)
                .append("', '").append(geometry.name).append("', ").append(crs)
                .append(", '")
                .append(LayerVectorAttributeValue.getAttributeDbType(geometry.type.layerVectorAttributeType))
                .append("', 2, 0); ")
                .append("SELECT CreateSpatialIndex('").append(measurementLayerName)
                .append("', '").append(geometry.name).append("');");

        exec(sql.toString(), null);
    }

    /**
     * The digit test runs on the raw value, not on the normalized result. A value such as "3 ha"
     * gets a leading v so the column name does not start with a digit.
     */
    private static String normalizeString(String value) {
        String result = StringUtils.normalizeWhitespaceAndCapitalization(StringUtils.removeDiacriticalMarks(value));
        if (value.matches("\\d+.*")) {
            result = "v" + result;
        }
        return result;
    }

    /**
     * Ratio of feature size to map scale above which geometries are clipped to the view. It also
     * serves as the value above which getStringValueOf rounds coordinates.
     */
    private static final double BIG_GEOMETRIES_SCALE_RATIO = 200;
    /**
     * Average point count above which simplification is considered at all.
     */
    private static final double MANY_POINT_GEOMETRY_THRESHOLD = 500;

    /**
     * Builds the identification query. Columns are distance to the centre point, the WKB as BGeom,
     * then each name in columnNames. Rows must be in the SpatialIndex frame of the bounding box
     * and have non-null BGeom, and are ordered by distance. whereClause is inserted right after
     * WHERE and must be empty or end with AND.
     */
    private StringBuilder getQueryForGeometryWithAttributes(String tableName,
            List<String> columnNames, StringBuilder whereClause, MapPoint mercatorCenterPoint,
            final String minX, final String minY, final String maxX, final String maxY,
            String layerSrid, String dstCrsString, boolean isTransformationRequired) {
        StringBuilder query = new StringBuilder();
        if (isTransformationRequired) {
            query.append("SELECT Distance(Geometry, ")
                    .append("Transform(MakePoint(")
                    .append(formatDoubleValue(mercatorCenterPoint.x)).append(", ")
                    .append(formatDoubleValue(mercatorCenterPoint.y)).append(", ")
                    .append(layerSrid).append(")")
                    .append(", ").append(dstCrsString).append(")) AS distance");
            query.append(", AsBinary(Transform(Geometry, ").append(layerSrid).append(")) AS BGeom");
        } else {
            query.append("SELECT Distance(Geometry, ")
                    .append("MakePoint(")
                    .append(formatDoubleValue(mercatorCenterPoint.x)).append(", ")
                    .append(formatDoubleValue(mercatorCenterPoint.y)).append(", ")
                    .append(layerSrid).append(")")
                    .append(") AS distance, AsBinary(Geometry) AS BGeom");
        }
        for (String name : columnNames) {
            query.append(", ").append(name);
        }
        query.append(" FROM ").append(tableName)
                .append(" WHERE ")
                .append(whereClause)
                // selecting feature geometries which spatial extents are intersecting with
                // queried bounding box
                .append(" PK_UID IN ").append("(SELECT ROWID")
                .append(" FROM SpatialIndex WHERE f_table_name = ").append("'" + tableName + "'")
                .append(" AND search_frame =");
        // The Mbr is left open here; each branch adds the closing parentheses for BuildMbr and the
        // subquery.
        StringBuilder bbox = new StringBuilder();
        bbox.append("BuildMbr(").append(minX).append(", ").append(minY).append(", ")
                .append(maxX).append(", ").append(maxY);
        if (!isTransformationRequired) {
            query.append(bbox).append("))");
        } else {
            query = query
                    .append("Transform(").append(bbox).append(", ").append(layerSrid).append(")")
                    .append(", ").append(dstCrsString).append("))");
        }

        // select only row with valid geometries
        query.append(" AND BGeom IS NOT NULL")
                .append(" ORDER BY distance");

        return query;
    }

    /**
     * Same as getQueryForGeometryWithAttributes without extra columns or rule conditions; columns
     * are distance and BGeom only.
     */
    private StringBuilder getQueryForGeometry(String tableName, MapPoint mercatorCenterPoint,
            final String minX, final String minY, final String maxX, final String maxY,
            String layerSrid, String dstCrsString, boolean isTransformationRequired) {
        StringBuilder query = new StringBuilder();
        if (isTransformationRequired) {
            query.append("SELECT Distance(Geometry, ")
                    .append("Transform(MakePoint(")
                    .append(formatDoubleValue(mercatorCenterPoint.x)).append(", ")
                    .append(formatDoubleValue(mercatorCenterPoint.y)).append(", ")
                    .append(layerSrid).append(")")
                    .append(", ").append(dstCrsString).append(")) AS distance");
            query.append(", AsBinary(Transform(Geometry, ").append(layerSrid).append(")) AS BGeom");
        } else {
            query.append("SELECT Distance(Geometry, ")
                    .append("MakePoint(")
                    .append(formatDoubleValue(mercatorCenterPoint.x)).append(", ")
                    .append(formatDoubleValue(mercatorCenterPoint.y)).append(", ")
                    .append(layerSrid).append(")")
                    .append(") AS distance, AsBinary(Geometry) AS BGeom");
        }
        query.append(" FROM ").append(tableName)
                .append(" WHERE ")
                // selecting feature geometries which spatial extents are intersecting with
                // queried bounding box
                .append(" PK_UID IN ").append("(SELECT ROWID")
                .append(" FROM SpatialIndex WHERE f_table_name = ").append("'" + tableName + "'")
                .append(" AND search_frame =");
        StringBuilder bbox = new StringBuilder();
        bbox.append("BuildMbr(").append(minX).append(", ").append(minY).append(", ")
                .append(maxX).append(", ").append(maxY);
        if (!isTransformationRequired) {
            query.append(bbox).append("))");
        } else {
            query = query
                    .append("Transform(").append(bbox).append(", ").append(layerSrid).append(")")
                    .append(", ").append(dstCrsString).append("))");
        }

        // select only row with valid geometries
        query.append(" AND BGeom IS NOT NULL")
                .append(" ORDER BY distance");

        return query;
    }

    /**
     * Builds one rule's SELECT for getGeometriesOfLayers with five columns: the rule index as a
     * literal, WKB BGeom, centroid WKB, label expression and rotation. Features are limited to the
     * spatial-index frame of the crop box and to non-null BGeom.
     */
    private StringBuilder getQueryPartialForLayer(int ruleIndex, StringBuilder geometryHelper,
            final AMLRendererLabelParam labelParam, String sourceTableName, StringBuilder whereClause, final String minX,
            final String minY, final String maxX, final String maxY, String dstCrsString,
            String layerSrid, boolean areGeometriesBig, boolean isTransformationRequired) {

        StringBuilder query = new StringBuilder();

        // The rule index is a literal so the iterator can tell which rule produced each row after
        // UNION ALL.
        query.append("SELECT ").append(ruleIndex);

        StringBuilder bboxTmp = new StringBuilder();
        bboxTmp.append("BuildMbr(").append(minX).append(", ").append(minY).append(", ")
                .append(maxX).append(", ").append(maxY);

        if (!isTransformationRequired) {
            if (areGeometriesBig) {
                // Big geometries are intersected with the view box before export, so only the
                // visible part is sent to the renderer.
                query.append(", AsBinary(Intersection(")
                        .append(bboxTmp)
                        .append(")")
                        .append(", ").append(geometryHelper)
                        .append(")) AS BGeom");
            } else {
                query.append(", AsBinary(")
                        .append(geometryHelper)
                        .append(") AS BGeom");
            }
        } else {
            // The box is in dstCrs and is transformed to the layer SRID for the Intersection, and
            // the clipped result is transformed back to dstCrs.
            if (areGeometriesBig) {
                query.append(", AsBinary(Transform(Intersection(")
                        .append("Transform(").append(bboxTmp).append(", ").append(dstCrsString)
                        .append(")").append(", ").append(layerSrid).append(")")
                        .append(", ").append(geometryHelper)
                        .append("), ").append(dstCrsString).append(")")
                        .append(") AS BGeom");
            } else {
                query.append(", AsBinary(Transform(")
                        .append(geometryHelper)
                        .append(", ").append(dstCrsString)
                        .append(")) AS BGeom");
            }
        }

        // The centroid serves as the label anchor; it is taken from the unsimplified Geometry.
        String labelRotationColumn = prepareLabelAndRotationColumn(labelParam, ruleIndex);
        if (labelRotationColumn != null) {
            if (!isTransformationRequired) {
                query.append(", AsBinary(Centroid(Geometry))");
                query.append(", ").append(labelRotationColumn);
            } else {
                query.append(", AsBinary(Transform(Centroid(Geometry), ")
                        .append(dstCrsString)
                        .append(")), ").append(labelRotationColumn);
            }
        } else {
            // Without labels the same column count is kept with NULL centroid, NULL label and
            // rotation 0, which UNION ALL needs.
            query.append(", NULL, NULL, 0");
        }
        query.append(" FROM ").append(sourceTableName)
                .append(" WHERE ")
                .append(whereClause)
                .append(" PK_UID IN ")
                .append("(SELECT ROWID")
                .append(" FROM SpatialIndex WHERE f_table_name = ")
                .append("'" + sourceTableName + "'")
                .append(" AND search_frame =");
        // The search frame is the crop box transformed from dstCrs to the layer SRID, matching how
        // the index boxes are stored.
        if (!isTransformationRequired) {
            query.append(bboxTmp).append("))");
        } else {
            query = query.append("Transform(").append(bboxTmp).append(", ").append(dstCrsString)
                    .append(")").append(", ").append(layerSrid).append("))");
        }

        query.append(" AND BGeom IS NOT NULL");

        return query;
    }

    /**
     * Values above 200 are floored or ceiled to whole units; smaller values, such as geographic
     * degrees, keep their fraction. For example, minX 500123.7 gives "500123.0" and maxX 500456.2
     * gives "500457.0", while 19.5 stays "19.5".
     */
    private static String getStringValueOf(final double value, final boolean floor) {
        double v;
        if (value > BIG_GEOMETRIES_SCALE_RATIO) {
            if (floor) {
                v = Math.floor(value);
            } else {
                v = Math.ceil(value);
            }
        } else {
            v = value;
        }
        return String.valueOf(v);
    }

    /**
     * Minimal JTS InStream over a byte array so WKBReader can parse blobs read from the database.
     */
    private static class ByteArrayInStream implements InStream {

        byte[] buffer;
        int position;

        public ByteArrayInStream(byte[] data) {
            buffer = data;
        }

        /**
         * Copies exactly buf.length bytes from the current position and advances it. Reading past
         * the array end makes System.arraycopy throw IndexOutOfBoundsException rather than
         * IOException.
         */
        @Override
        public void read(byte[] buf) throws IOException {
            int len = buf.length;
            System.arraycopy(buffer, position, buf, 0, len);
            position += len;
        }

    }

    /**
     * whereClause is appended raw after the table name, so it must start with WHERE. Null or empty
     * deletes every row. Returns true whenever no exception escapes.
     */
    public boolean removeAttributeTableItems(String measurementLayerName, String whereClause)
            throws SQLException, dorvoza.Exception {
        String query = String.format("DELETE FROM %1$s %2$s", measurementLayerName,
                StringUtils.isNullOrEmpty(whereClause) ? "" : whereClause);
        Stmt stmt = null;
        try {
            stmt = prepare(query);
            stmt.step();
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
        return true;
    }

    /**
     * Returns wydz from the row with the highest PK_UID whose oddz matches, or an empty string
     * when none matches or on error.
     */
    public String getDepartmentNumberForAlphabetilacAddressing(String measurementLayerName, String oddz) {
        String departNumber = "";
        String query = "SELECT wydz FROM " + measurementLayerName + " WHERE oddz = ? ORDER BY " + "PK_UID" + " DESC LIMIT 1;";
        Stmt stmt = null;
        try {
            stmt = prepare(query);
            stmt.bind(1, oddz);
            while (stmt.step()) {
                departNumber = stmt.column_string(0);
            }
        } catch (dorvoza.Exception ex) {
            Log.e(TAG, ex.toString());
        } finally {
            closeStatement(stmt);
        }
        return departNumber;
    }

    /** Closes a statement of the queries below, if one was prepared; a failure is only logged. */
    private static void closeStatement(Stmt stmt) {
        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (dorvoza.Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }

    /**
     * In SQLite, substr with start 0 and length 11 yields the first 10 characters, because
     * position 0 lies before the first character. For example, "ABCDEFGHIJKL" gives "ABCDEFGHIJ".
     */
    public ArrayList<String> getAviableForestries() {
        ArrayList<String> forestries = new ArrayList<String>();
        String query = "SELECT DISTINCT substr(f_arodes.adress_forest,0,11) FROM f_arodes;";
        Stmt stmt = null;
        try {
            stmt = prepare(query);
            while (stmt.step()) {
                forestries.add(stmt.column_string(0));
            }
        } catch (dorvoza.Exception ex) {
            Log.e(TAG,ex.toString());
        } finally {
            closeStatement(stmt);
        }
        return forestries;
    }

    /**
     * last_insert_rowid() refers to the latest INSERT on this connection into any table, so call
     * this right after inserting into measurementLayerName. Returns null when no row has that
     * ROWID.
     */
    public String getLastInsertedSurveyGUID(String measurementLayerName) {
        String query = String.format("SELECT guid FROM %1$s WHERE ROWID = last_insert_rowid()",
                measurementLayerName);
        String guid = null;
        Stmt stmt = null;
        try {
            stmt = prepare(query);
            while (stmt.step()) {
                guid = stmt.column_string(0);
            }
        } catch (dorvoza.Exception ex) {
            Log.e(TAG, ex.toString());
        } finally {
            closeStatement(stmt);
        }
        return guid;
    }

    /**
     * Distinct non-null values of one column in ascending order; on error, the values read so far.
     */
    public ArrayList<String> getAttributesForColumn(String columnName, String measurementLayerName) {
        ArrayList<String> result = new ArrayList<String>();
        String query = "SELECT  DISTINCT " + columnName + " FROM " + measurementLayerName
                + " WHERE " + columnName + " IS NOT NULL ORDER BY " + columnName + ";";
        Stmt stmt = null;
        try {
            stmt = prepare(query);
            while (stmt.step()) {
                result.add(stmt.column_string(0));
            }
        } catch (dorvoza.Exception ex) {
            Log.e(TAG,ex.toString());
        } finally {
            closeStatement(stmt);
        }
        return result;
    }

    /**
     * Like getAttributesForColumn, but for DATE columns the values pass through SQLite DATE(),
     * which yields YYYY-MM-DD and NULL for unparseable text, and those NULLs are filtered out.
     */
    public ArrayList<String> getAttributesForColumnWithDateCorrectFormat(MetaDatabaseHelper mMetaDB, String columnName, String measurementLayerName) {
        ArrayList<String> result = new ArrayList<String>();
        String query;
        Stmt stmt = null;
        try {
            String type = QueryHelper.getAttributeColumnType(mMetaDB, measurementLayerName, columnName);
            if(type.equalsIgnoreCase(LayerVectorAttributeType.DATE.toString())){
                query = "SELECT  DISTINCT DATE(" + columnName + ") FROM " + measurementLayerName
                        + " WHERE DATE(" + columnName + ") IS NOT NULL ORDER BY DATE(" + columnName + ");";
            } else {
                query = "SELECT  DISTINCT " + columnName + " FROM " + measurementLayerName
                        + " WHERE " + columnName + " IS NOT NULL ORDER BY " + columnName + ";";
            }
            stmt = prepare(query);
            while (stmt.step()) {
                result.add(stmt.column_string(0));
            }
        } catch (dorvoza.Exception | SQLException ex) {
            Log.e(TAG,ex.toString());
        } finally {
            closeStatement(stmt);
        }
        return result;
    }

    /**
     * Smallest value of the column ignoring empty strings, compared with SQLite ordering; null
     * when the column has no such value or on error.
     */
    public String getMinAttributeForColumn(String columnName, String measurementLayerName) {
        String result = null;
        String query = "SELECT  min(" + columnName + ") FROM " + measurementLayerName + " WHERE " + columnName + "!=''";
        Stmt stmt = null;
        try {
            stmt = prepare(query);
            while (stmt.step()) {
                result = stmt.column_string(0);
            }
        } catch (dorvoza.Exception ex) {
            Log.e(TAG,ex.toString());
        } finally {
            closeStatement(stmt);
        }
        return result;
    }

    /**
     * Largest value of the column ignoring empty strings; null when none or on error.
     */
    public String getMaxAttributeForColumn(String columnName, String measurementLayerName) {
        String result = null;
        String query = "SELECT  max(" + columnName + ") FROM " + measurementLayerName + " WHERE " + columnName + "!=''";
        Stmt stmt = null;
        try {
            stmt = prepare(query);
            while (stmt.step()) {
                result = stmt.column_string(0);
            }
        } catch (dorvoza.Exception ex) {
            Log.e(TAG,ex.toString());
        } finally {
            closeStatement(stmt);
        }
        return result;
    }
    /**
     * Parses the maximum as an int; a null or non-integer result, such as "12.5", makes
     * Integer.parseInt throw NumberFormatException, and 0 is returned.
     */
    public int getMaxAttributeForColumnNotNull(String columnName, String measurementLayerName) {
        int result = 0;
        try{
            result = Integer.parseInt(getMaxAttributeForColumn(columnName, measurementLayerName));
        } catch (NumberFormatException ex) {
            // do nothing.
        }
        return result;
    }
    /**
     * Distinct values containing filter anywhere, matched with LIKE and a bound "%filter%"
     * pattern. Ordering uses NOCASE so upper and lower case sort together.
     */
    public ArrayList<String> getAttributesForColumn(String columnName, String measurementLayerName, String filter) {
        ArrayList<String> result = new ArrayList<String>();
        String query = "SELECT  DISTINCT " + columnName + " FROM " + measurementLayerName +
                " WHERE " + columnName + " LIKE ? ORDER BY " + columnName + " COLLATE NOCASE;";
        Stmt stmt = null;
        try {
            stmt = prepare(query);
            stmt.bind(1, "%" + filter + "%");
            while (stmt.step()) {
                result.add(stmt.column_string(0));
            }
        } catch (dorvoza.Exception ex) {
            Log.e(TAG, ex.toString());
        } finally {
            closeStatement(stmt);
        }
        return result;
    }
    /**
     * Filtered page of items with the UUID column appended.
     */
    public List<AttributeTableItem> getFilteredAttributeTableItemsWithSurveyUUID(MetaDatabaseHelper mMetaDB,
            String measurementLayerName, String guid, int offset, String whereClause, String sortBy)
            throws SQLException, dorvoza.Exception {
        return getFilteredAttributeTableItems(mMetaDB, measurementLayerName, guid, offset, whereClause, sortBy, true);
    }

    /**
     * Filtered page of items without the UUID column.
     */
    public List<AttributeTableItem> getFilteredAttributeTableItems(MetaDatabaseHelper mMetaDB,
            String measurementLayerName, String guid, int offset, String whereClause, String sortBy)
            throws SQLException, dorvoza.Exception {
        return getFilteredAttributeTableItems(mMetaDB, measurementLayerName, guid, offset, whereClause, sortBy, false);
    }

    /**
     * Same column setup as getAttributeTableItems, but without a guid the table name is followed
     * by whereClause and sortBy, then a 1000-row page at offset. With a guid both are ignored.
     */
    private List<AttributeTableItem> getFilteredAttributeTableItems(MetaDatabaseHelper mMetaDB,
            String measurementLayerName, String guid, int offset, String whereClause, String sortBy,
            boolean pointUuid) throws SQLException, dorvoza.Exception {
        List<LayerVectorAttribute> attributes = new ArrayList<LayerVectorAttribute>(
                QueryHelper.getAttributesForVectorLayer(mMetaDB, measurementLayerName));
        List<AttributeTableItem> attributeTableItems = new ArrayList<AttributeTableItem>();
        List<String> columnNames = new ArrayList<String>();
        List<String> values = new ArrayList<String>();
        List<LayerVectorAttributeType> types = new ArrayList<LayerVectorAttributeType>();
        String columns = "PK_UID,";
        for (int i = 0; i < attributes.size(); i++) {
            if (attributes.get(i).isVisible()) {
                columnNames.add(attributes.get(i).getName());
                types.add(attributes.get(i).getTypeEnum());
                columns += LayerVectorAttributeType.DATE.equals(attributes.get(i).getTypeEnum())
                        ? "date(" + attributes.get(i).getColumnName() + ")"
                        : attributes.get(i).getColumnName();
                columns += ",";
            }
        }

        if (pointUuid) {
            columnNames.add(LayerVectorAttributeType.UUID.defaultName);
            types.add(LayerVectorAttributeType.UUID);
            columns += LayerVectorAttributeType.UUID.defaultName;
            columns +=",";
        }

        String query;
        if (StringUtils.isNullOrEmpty(guid)) {
            // whereClause and sortBy are joined directly to the table name, so each must carry its
            // own leading space and keyword, for example " WHERE a=1" and " ORDER BY b". Either
            // can be empty.
            query = String.format("SELECT %1$s FROM %2$s" +
                            " LIMIT 1000 OFFSET " + offset + ";",
                    columns.substring(0, columns.length() - 1), measurementLayerName + whereClause + sortBy);
        } else {
            query = String.format("SELECT %1$s FROM %2$s WHERE %3$s=?;",
                    columns.substring(0, columns.length() - 1), measurementLayerName,
                    "guid");
        }
        Stmt stmt = null;
        try {
            stmt = prepare(query);
            if (!StringUtils.isNullOrEmpty(guid)) {
                stmt.bind(1, guid);
            }
            while (stmt.step()) {
                int columnCount = stmt.column_count();
                for (int i = 1; i < columnCount; i++) {
                    values.add(stmt.column_string(i));
                }
                attributeTableItems.add(new AttributeTableItem(measurementLayerName, stmt
                        .column_long(0), columnNames, values, types));
                values = new ArrayList<String>();
            }
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
        return attributeTableItems;
    }

    /**
     * Row count after whereClause, which goes after the table name and must be empty or start with
     * WHERE; 0 on error.
     */
    public int getFilteredAttributeTableItemsCount(String measurementLayerName, String whereClause) {
        String query = String.format("SELECT COUNT(*) FROM %1$s %2$s;", measurementLayerName, whereClause);

        Stmt stmt = null;
        int count = 0;
        try {
            stmt = prepare(query);
            if (stmt.step()) {
                count = stmt.column_int(0);
            }
        } catch (dorvoza.Exception ex) {
            Log.e(TAG, ex.toString());
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (dorvoza.Exception ex) {
                Log.e(TAG, ex.toString());
            }
        }
        return count;
    }
    /**
     * Distinct first five characters of adress_forest in f_arodes; SQLite substr counts from 1
     * here, so "ABCDEFG" gives "ABCDE".
     */
    public List<String> getRdlps(){
        List<String> list = new ArrayList<String>();
        String query = String.format("SELECT DISTINCT SUBSTR(adress_forest, 1, 5) FROM f_arodes;");
        Stmt stmt = null;
        try {
            stmt = prepare(query);
            while (stmt.step()) {
                list.add(stmt.column_string(0));
            }
        } catch (dorvoza.Exception ex) {
            ex.printStackTrace();
        } finally {
                try {
                    if (stmt != null) {
                        stmt.close();
                    }
                } catch (dorvoza.Exception ex) {
                    ex.printStackTrace();
                }
        }
        return list;
    }

    /**
     * For example, at scale 5000 a geomSize above 1,000,000 counts as big.
     */
    private static boolean areGeometriesBig(double geomSize, double scale) {
        return geomSize > BIG_GEOMETRIES_SCALE_RATIO * scale;
    }

    /**
     * Strictly more than 500 points; an average of exactly 500 does not trigger simplification.
     */
    private static boolean geometriesHaveManyPoints(double pointCount) {
        return pointCount > MANY_POINT_GEOMETRY_THRESHOLD;
    }

    /**
     * With tolerance 500, only geomSize below 500,000 makes simplification worthwhile, so larger
     * features are drawn unsimplified.
     */
    private static boolean isToleranceSignificant(double tolerance, double geomSize) {
        return tolerance * 1000 > geomSize;
    }

    /**
     * Linear in scale: 0.05 map units per scale unit, so scale 2000 gives 100.
     */
    public double getSimplifyTolerance(double scale) {
        return 0.05 * scale;
    }
}
