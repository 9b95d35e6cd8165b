/*
 * Turns an ACTION_VIEW intent carrying a maps.google.com link of the form q=lat,lon or
 * q=name@lat,lon into a goto point on the map. handleSharedData checks the intent, the host and
 * the whole query, then splits off an optional description at '@'. parsePointCoords turns the
 * "lat,lon" text into a JTS point. addPoint hands the rest to runOnInitializedMap, where the point
 * is numbered, described and added to GotoObjectMapComponent, and the view is moved to it.
 */
package pl.com.norveno.android.mapview.maptools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import java.util.regex.Pattern;

import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.components.GotoObjectMapComponent;

public class SharedGotoPointHandler {

    private static final String TAG = SharedGotoPointHandler.class.getSimpleName();
    private static final String GOTO_POINT_HOST_URL = "maps.google.com";

    private static final Pattern GOTO_POINT_QUERY_PATTERN = Pattern.compile("q=(.+@)?-?[\\d\\.]+,-?[\\d\\.]+", Pattern.UNICODE_CASE);


    /**
     * Expects exactly "lat,lon". Any other comma count, or a part that is not a number, gives
     * null, which the caller reports as a failed share.
     */
    private static Point parsePointCoords(String positions) {
        String[] splitPositions = positions.split(",");
        if (splitPositions.length != 2) {
            return null;
        }
        GeometryFactory gf = new GeometryFactory();
        try {
            Double valueLat = Double.valueOf(splitPositions[0]);
            Double valueLon = Double.valueOf(splitPositions[1]);
            // JTS point has [x, y] coords. This means lon, lat
            Coordinate coord = new Coordinate(valueLon, valueLat);
            return gf.createPoint(coord);
        } catch (NumberFormatException e) {
            Log.e(TAG, "Cannot parse coordinates - not a valid number");
            return null;
        }
    }

    /**
     * handleSharedData returns true as soon as this Runnable is handed to runOnInitializedMap,
     * whatever run later does.
     */
    private static void addPoint(final Point p, final String descr) {
        MapComponent mapComponent = MapComponent.getInstance();
        mapComponent.runOnInitializedMap(new Runnable() {

            private void zoomToNewPoint() {
                int selectedCrs = AppProperties.getInstance().getSelectedMapCrs();
                // The WGS84 point is transformed into the map's selected CRS before centering. The
                // scale index is then raised by the offset the settings give for a one-kilometer
                // extent. When the selected CRS is WGS84 itself, this block is skipped and the
                // view is left as it is.
                if (selectedCrs != SpatialReferenceSystem.WGS84.srid) {
                    SRSTransformation transformation = new SRSTransformation(
                                SpatialReferenceSystem.WGS84.srid, selectedCrs);
                    MapPoint transformed = transformation.transform(
                            new MapPoint(p.getCoordinate().x, p.getCoordinate().y));
                    MapComponent mapComponent = MapComponent.getInstance();
                    mapComponent.setMapCenter(transformed);
                    int extent = mapComponent.getMapViewSettings().getScaleIndexOffsetForOneKilometerExtent();
                    int newScaleIndex = mapComponent.getScaleIndex() + extent;
                    mapComponent.setScaleIndex(newScaleIndex);
                }
            }

            @Override
            public void run() {
                MapComponent mapComponent = MapComponent.getInstance();
                GotoObjectMapComponent gotoObjectMapComponent = mapComponent.getMapViewComponents().getComponent(GotoObjectMapComponent.class);
                // If no more goto objects may be added, nothing is added and no zoom happens, with
                // no error reported.
                if (gotoObjectMapComponent.checkIfNewObjectCanBeAdded()) {
                    // A new point gets the current maximum number plus one, e.g. 4 after points
                    // numbered up to 3. The same number fills the default description format.
                    int maxObjectNumber = gotoObjectMapComponent.getMaxObjectNumber() + 1;
                    String description = descr;
                    if (description == null) {
                        String descriptionFormat = mapComponent.getAppContext().getString(R.string.goto_point_description_format);
                        description = String.format(descriptionFormat, maxObjectNumber);
                    }
                    // The coordinates are lat/lon degrees from the link, so the point is tagged
                    // WGS84 before it is stored.
                    p.setSRID(SpatialReferenceSystem.WGS84.srid);

                    gotoObjectMapComponent.addGotoPoint(p, description, maxObjectNumber, true);
                    zoomToNewPoint();
                }
            }

        });
    }
    /** Tries to interpret shared data as goto point object, read from the 'q' query parameter of a
     * maps.google.com link. Short goto urls are not resolved, as that would require a network connection.
     *
     * @return true if a goto point was added
     */
    public static boolean handleSharedData(Context context, Intent sharedIntent) {
        // Only VIEW intents that carry data are considered; anything else returns false without
        // logging.
        if (sharedIntent == null || !Intent.ACTION_VIEW.equals(sharedIntent.getAction())) {
            return false;
        }
        Uri sharedData = sharedIntent.getData();
        if (sharedData == null) {
            return false;
        }
        if (sharedData.getHost() == null || sharedData.getQuery() == null ||
                !GOTO_POINT_HOST_URL.equals(sharedData.getHost()) ||
                !GOTO_POINT_QUERY_PATTERN.matcher(sharedData.getQuery()).matches()) {
            Log.w(TAG, "Invalid URI pattern, host:" + sharedData.getHost() + " query: " + sharedData.getQuery());
            return false;
        }
        // Direct query link - extract data
        String pointsParam = sharedData.getQueryParameter("q");
        if (TextUtils.isEmpty(pointsParam)) {
            Log.w(TAG, "Empty query param 'q', ignoring URI");
            return false;
        }
        String[] posAndName = pointsParam.split("@");
        if (posAndName.length == 2 || posAndName.length == 1) {
            Point p;
            String descr = null;
            if (posAndName.length > 1) {
                // description before '@', coordinates after it
                descr = posAndName[0];
                p = parsePointCoords(posAndName[1]);
            } else {
                p = parsePointCoords(posAndName[0]);
            }
            if (p != null) {
                addPoint(p, descr);
                return true;
            } else {
                Log.w(TAG, "Could not parse location from query: " + pointsParam);
            }
        } else {
            Log.w(TAG, "Invalid GoTo param: " + pointsParam);
        }
        return false;
    }

}
