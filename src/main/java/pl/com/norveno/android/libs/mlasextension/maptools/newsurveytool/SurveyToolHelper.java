/*
 * Static helpers that connect survey measuring with the map, the database and the device. When the
 * map reference system changes, the measured coordinates, or the cursor if nothing is measured
 * yet, are checked against the new system's bounds, and a dialog explains any refusal. Zooming and
 * scrolling use extents from SurveyGeometryHelper. Saving first transforms coordinates from the
 * layer SRID to the map SRID and then stores a multi geometry through the AMLDatabase singleton.
 * Attribute values can be restored from the last survey, and stored survey hashes are recomputed
 * with percentage feedback. The only state in the class is the wake-lock tag constant.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;
import android.view.WindowManager;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import dorvoza.Exception;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.AttributeTableItem;
import pl.com.norveno.android.amldata.LayerAttributeValue;
import pl.com.norveno.android.amldata.SurveyHashCalculator;
import pl.com.norveno.android.exceptions.InvalidExtentException;
import pl.com.norveno.android.geo.ReferenceSystemCompatibility;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.geometry.SurveyGeometryHelper;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui.SurveyDialogs;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.maptools.NavigationMapTool;
import pl.com.norveno.android.mapview.maptools.ScrollScreenTool;

public class SurveyToolHelper {

    /**
     * Evaluates to "SurveyToolHelperWakeLock" and is the tag for every wake lock created in
     * setWakeLock.
     */
    private static final String WAKE_LOCK_TAG = SurveyToolHelper.class.getSimpleName() + "WakeLock";

    /**
     * Returns true when the map can switch to mapEpsg without data leaving that system's bounds.
     * Otherwise it shows a dialog whose message is formatted with mapEpsg and returns false. With
     * no measured coordinates, only the cursor coordinate is checked.
     */
    public static boolean isSridChangeSafe(Context context, Coordinate cursorCoord, List<Coordinate> geometryCoordinates, int geometryEpsg, int mapEpsg) {
        Geometry geometry;
        if (geometryCoordinates.size() == 0) {
            // geometry is empty so this transformation does not break anything
            // but we must check if map view center is within current reference system bounds
            if (ReferenceSystemCompatibility.isCenterTransfer(cursorCoord, geometryEpsg, mapEpsg)) {
                return true;
            }
            SurveyDialogs.showGeometryOutOfSridBoundsDialog(context,
                    String.format(Locale.ENGLISH,
                                  context.getString(R.string.layermeasurementtool_can_not_change_map_without_measurement), mapEpsg));
            return false;
        }
        // The factory assigns geometryEpsg as the SRID of every geometry it builds, so the bounds
        // check knows which system the coordinates are in.
        GeometryFactory geomFactory = new GeometryFactory(new PrecisionModel(com.vividsolutions.jts.geom.PrecisionModel.FLOATING), geometryEpsg);

        // One coordinate is checked as a point. Two or three are checked as a line through all
        // of them. Four or more are checked as a polygon.
        if (geometryCoordinates.size() == 1) {
            geometry = geomFactory.createPoint(geometryCoordinates.get(0));
        } else if (geometryCoordinates.size() < 4) {
            geometry = geomFactory.createLineString(
                geometryCoordinates.toArray(new Coordinate[geometryCoordinates.size()]));
        } else {
            LinearRing linearRing;
            // A polygon ring must be closed. If the first and last coordinates differ in x and y,
            // a copy of the list with the first coordinate appended is used. Example: A,B,C,D
            // becomes the ring A,B,C,D,A with 5 points, while A,B,C,A is used as it is.
            if (!geometryCoordinates.get(0).equals(geometryCoordinates.get(geometryCoordinates.size() - 1))) {
                Coordinate[] lrCoords = new Coordinate[geometryCoordinates.size() + 1];
                System.arraycopy(geometryCoordinates.toArray(new Coordinate[geometryCoordinates.size()]), 0, lrCoords, 0,
                        geometryCoordinates.size());
                lrCoords[lrCoords.length - 1] = geometryCoordinates.get(0);
                linearRing = geomFactory.createLinearRing(lrCoords);
            } else {
                linearRing = geomFactory.createLinearRing(geometryCoordinates.toArray(new Coordinate[geometryCoordinates.size()]));
            }
            geometry = geomFactory.createPolygon(linearRing);
        }

        geometry.setSRID(geometryEpsg);

        if (!ReferenceSystemCompatibility.checkIfGeometryFitsReferenceSystem(geometry, mapEpsg)) {
            SurveyDialogs.showGeometryOutOfSridBoundsDialog(context,
                    String.format(Locale.ENGLISH,
                                  context.getString(R.string.layermeasurementtool_can_not_change_map_with_measurement), mapEpsg));
            return false;
        }
        return true;
    }

    /**
     * Returns the drawable for a point, line or polygon layer type. Any other type is logged and
     * yields -1, so callers must treat -1 as "no icon".
     */
    public static int getImgResForGeomType(String qualifiedGeometryType) {
        int imgRes = -1;

        LayerVector.LayerVectorType layerVectorType = LayerVector.LayerVectorType.fromGeneralLayerType(qualifiedGeometryType);
        switch (layerVectorType){

            case POINT:
                imgRes = R.drawable.ic_layer_point;
                break;
            case LINE:
                imgRes = R.drawable.ic_layer_line;
                break;
            case POLYGON:
                imgRes = R.drawable.ic_layer_polygon;
                break;
            default:
                Log.e(SurveyToolHelper.class.getSimpleName(), "Unknown geometry type: " + qualifiedGeometryType.toString());
                break;
        }

        return imgRes;
    }

    /**
     * Returns true as soon as one attribute's type is marked visible. An empty list returns false.
     */
    public static boolean hasEditableAttributes(List<LayerAttributeValue> layerAttributeValues) {
        for (LayerAttributeValue attribute : layerAttributeValues) {
            if (attribute.getAttrType().visible) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns a newly created partial wake lock only when currentWakeLock is null, and null
     * otherwise, so callers must keep their existing lock when null comes back. A null or
     * non-Activity context does nothing and returns null. The window's keep-screen-on flag is set
     * or cleared to match useWakeLock.
     */
    public static WakeLock setWakeLock(Context context, WakeLock currentWakeLock, boolean useWakeLock) {
        WakeLock wakeLock = null;
        if (context != null && (context instanceof Activity)) {
            Activity activity = (Activity) context;

            // If currentWakeLock is null, a lock is created even when useWakeLock is false. In
            // that case it is returned without being acquired.
            if (currentWakeLock == null) {
                final PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG);
            }

            // On enable, a fresh lock is acquired, or an existing one is acquired only if not
            // already held, which avoids raising its hold count twice. On disable, any existing
            // lock is released.
            if (useWakeLock) {
                if (wakeLock != null) {
                    wakeLock.acquire();
                } else if (!currentWakeLock.isHeld()) {
                    currentWakeLock.acquire();
                }
            } else if (currentWakeLock != null) {
                currentWakeLock.release();
            }

            // A partial wake lock keeps only the CPU running, so this window flag is what keeps
            // the display on.
            if (useWakeLock) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
        return wakeLock;
    }

    /**
     * Zooms to the bounding extent of the coordinates. An InvalidExtentException is only printed
     * and the view stays unchanged. For example, this happens for a line whose points all lie on
     * one horizontal or vertical line.
     */
    public static void zoomToGeometry(
            MapViewBase mapFragment, List<Coordinate> geometry) {
        try {
            mapFragment.getMapComponent().zoomToExtent(SurveyGeometryHelper.getGeometryMapExtent(geometry));
        } catch (InvalidExtentException e) {
            e.printStackTrace();
        }
    }

    /**
     * The same zoom as the MapViewBase overload, for callers that already hold the MapComponent.
     */
    public static void zoomToGeometry(
            MapComponent mapComponent,
            List<Coordinate> geometry) {
        try {
            mapComponent.zoomToExtent(
                    SurveyGeometryHelper.getGeometryMapExtent(geometry));
        } catch (InvalidExtentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Scrolls by the screen-space offset from the screen centre to the coordinate's screen
     * position. Example: with the centre at (540,960) and the target at (640,900), the scroll tool
     * receives (100,-60).
     */
    public static void scrollToCoordinate(
            MapViewBase mapFragment, Coordinate coordinate) {

        PointF center = mapFragment.getMapComponent().getMapViewSettings().getScreenCenter(); // center of the screen

        PointF screenCoords = mapFragment.getMapComponent().getMapViewSettings().
                screenCoordsFromMapCoords(coordinate.x, coordinate.y);

        NavigationMapTool scrollTool = new ScrollScreenTool(
                screenCoords.x - center.x,
                screenCoords.y - center.y       );

        mapFragment.executeNavigationTools(new NavigationMapTool[] {
                scrollTool
        });
    }

    /**
     * The zoom runs before the scroll because the scroll offset is computed from screen positions
     * that depend on the zoom. The last measured coordinate is the scroll target. A null or empty
     * list does nothing.
     */
    public static void moveToRecentSurvey(MapViewBase mapFragment,
            List<Coordinate> geometry) {
        if (geometry != null && geometry.size() > 0) {
            zoomToGeometry(mapFragment, geometry);

            scrollToCoordinate(mapFragment,
                    geometry.get(geometry.size() - 1));
        }
    }

    /**
     * When the SRIDs differ, the coordinates are transformed using the layer SRID, the project's
     * proj4 definition and the map SRID. The resulting geometry is tagged with mapSrid. Returns
     * the database's result.
     */
    public static boolean saveSurvey(OperationMode operationMode,
            String layerTableName, String layerName,
            List<LayerAttributeValue> attributeValues,
            List<Coordinate> geometry, int mapSrid, int layerSrid, boolean keepSelection) {
        Geometry geom = null;

        if (mapSrid != layerSrid) {
            geometry = new SRSTransformation(
                    layerSrid,
                    AppProperties.getInstance().getProjectProj4Def(),
                    mapSrid).getTransformation().transform(geometry);
        }

        // Passing true makes lines and polygons be stored as single-member MultiLineString or
        // MultiPolygon. A point stays a Point.
        geom = SurveyGeometryHelper.prepareGeometry(
                operationMode, geometry, true, mapSrid);

        AMLDatabase db = AMLDatabase.getInstance();
        if (db.saveMeasuredGeometry(layerTableName, layerName, attributeValues,
                geom, keepSelection)) {
            return true;
        }
        return false;
    }

    /**
     * Reads the app setting that tells whether attribute values should carry over from the
     * previous survey.
     */
    static boolean persistentAttributes() {
        return AppProperties.getInstance().getPersistentAttributes();
    }

    /**
     * Copies values from the layer's last survey into the given attributes by matching attribute
     * name to column name. Auto-number attributes are left unchanged. If there is no last survey,
     * nothing changes. Errors are only printed, and the list may then be partly updated.
     */
    static void restorePersistentAttributes(MetaDatabaseHelper dbHelper,
            String layerTableName,
            ArrayList<LayerAttributeValue> layerAttributes) {

        // Exception here is dorvoza.Exception because of the import, not java.lang.Exception.
        try {
            AttributeTableItem item = AMLDatabase.getInstance()
                    .getLastSurveyAttributes(layerTableName, QueryHelper
                            .getAttributesForVectorLayer(dbHelper, layerTableName));

            if (item != null) {
                for (LayerAttributeValue a : layerAttributes) {
                    if (a.getAttrType().isAutoNumber()) {
                        continue;
                    }

                    // Clears the value first, so an attribute with no matching column ends up
                    // empty instead of keeping an earlier value.
                    a.setAttrTextValue("");
                    for (int i = 0; i < item.getColumns().size(); i++) {
                        if (a.getAttrName().equals(item.getColumns().get(i))) {
                            a.setAttrTextValue(item.getValues().get(i));
                            break;
                        }
                    }
                }
            }
        } catch (Exception | SQLException e) {
            // no problem if caught exception
            // persistent attributes not restored
            e.printStackTrace();
        }
    }

    /**
     * Returns false on an SQLException, so a query error looks the same as a layer that is not a
     * monitoring layer.
     */
    public static boolean isMonitoringLayer(MetaDatabaseHelper dbHelper, String layerTableName) {
        try
        {
            return QueryHelper.isMonitoringLayer(dbHelper, layerTableName);
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    // hash check validators
    public static List<String> validateSurveyHashes(String fullLayerName, HashCalcTask.HashCalcFeedback feedback)
            throws Exception, UnsupportedEncodingException, NoSuchAlgorithmException {

        // Recomputes each stored survey's hash and compares it with the survey's stored HASH
        // attribute. The UUID of every mismatching survey is collected. Progress starts at 0 and
        // is reported after each survey. Example: 3 surveys report 33, 66 and 100.
        List<List<LayerAttributeValue>> surveyAttributeList = AMLDatabase.getInstance().getAllSurveyHashAttributes(fullLayerName);
        List<String> invalidSurveyList = new ArrayList<>();
        int currentCount = 0;
        feedback.onHashCalculationPercentUpdate(0);
        for (List<LayerAttributeValue> attributeList : surveyAttributeList) {
            String newHashCode = SurveyHashCalculator.calculateSurveyHash(fullLayerName, attributeList);
            String oldHashCode = SurveyHashCalculator
                    .getAttributeValueForType(fullLayerName, attributeList, LayerVectorAttributeType.HASH);
            if (!newHashCode.equals(oldHashCode)) {
                // add uuid of modified survey
                invalidSurveyList.add(SurveyHashCalculator
                        .getAttributeValueForType(fullLayerName, attributeList, LayerVectorAttributeType.UUID));
            }

            currentCount++;
            feedback.onHashCalculationPercentUpdate(calcPercent(surveyAttributeList.size(), currentCount));
        }
        return invalidSurveyList;
    }

    /**
     * Integer division truncates, and the result is clamped to 0..100. Example: max 3 and value 2
     * give 200/3 = 66. It is only called inside the loop above, so max is at least 1.
     */
    private static int calcPercent(int max, int value) {
        int percent = (value*100/max);
        if (percent < 0) {
            percent = 0;
        }
        if (percent > 100) {
            percent = 100;
        }
        return percent;
    }
}
