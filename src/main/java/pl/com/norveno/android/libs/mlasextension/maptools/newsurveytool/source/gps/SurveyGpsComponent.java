/*
 * Listens to the map's GPS component only while a request is active, and turns accepted fixes into
 * survey points for the listener. A fix is accepted when it is eligible for drawing and the GPS is
 * not below its quality limits. An accepted fix then ends a single request, is passed straight on
 * in continuous mode, or is collected for averaging until the count from the GPS quality
 * preferences is reached. Every point, single or averaged, goes through average, which takes the
 * mean in WGS84 and transforms it to the return SRID.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.gps;

import android.content.Context;
import android.os.Bundle;

import com.vividsolutions.jts.geom.Coordinate;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.gps.GpsPacketValidator;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyCoordinateWithMeta;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyMethod;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.maptools.HapticFeedback;
import pl.com.norveno.android.rangefinder.SurveyToolState;

/**
 * Turns GPS fixes into survey vertices: a single point (the next fix), an averaged point (the
 * mean of a number of fixes set in the GPS quality settings) or continuous points (every fix).
 * Points are returned in the return SRID.
 */
public class SurveyGpsComponent implements GpsMapComponent.GpsDataChangedListener {

    public interface SurveyGpsComponentListener {
        void onNewPoint(SurveyCoordinateWithMeta coordWithMeta, boolean trackMode);

        void averagedPointsUpdate(int averagedPoints, int maxAveragePoints);

        void onGpsStateChange(SurveyToolState surveyToolState);

        void hapticNotify(HapticFeedback.NotificationEvents events);
    }

    /**
     * NONE means unregistered and idle; startRequest sets every other value together with a
     * registration.
     */
    private enum Request {NONE, SINGLE, AVERAGED, CONTINUOUS}

    private static final String GPS_QUALITY_PREFS = "pl.com.norveno.android.gps_quality";
    private static final String GPS_AVG_POINTS_KEY = "gpsAvgPoints";
    private static final int DEFAULT_AVG_POINTS = 10;
    private static final String REQUEST_KEY = "surveyGpsComponentRequest";

    private final SurveyGpsComponentListener listener;
    /**
     * Target SRID for the returned points; updateReturnSrid takes effect on the next point built.
     */
    private int returnSrid;
    private Request request = Request.NONE;
    private boolean averagingPaused = false;
    private final List<GpsPacketData> averagedPackets = new ArrayList<GpsPacketData>();
    /**
     * Guards against registering the same listener twice with the GPS component.
     */
    private boolean registered = false;

    public SurveyGpsComponent(SurveyGpsComponentListener listener, int srid) {
        this.listener = listener;
        this.returnSrid = srid;
    }

    private GpsMapComponent getGps() {
        MapComponent mc = MapComponent.getInstance();
        return mc == null ? null : mc.getGpsComponent();
    }

    private void register() {
        GpsMapComponent gps = getGps();
        // With no map or GPS component nothing is registered, so the request stays set but
        // receives no fixes.
        if (!registered && gps != null) {
            gps.registerGpsDataChangedListener(this);
            registered = true;
        }
    }

    private void unregister() {
        GpsMapComponent gps = getGps();
        if (registered && gps != null) {
            gps.unregisterGpsDataChangedListener(this);
        }
        // Reset even without a GPS component, so a later register can try again.
        registered = false;
    }

    public boolean isLocalizationEnabled() {
        GpsMapComponent gps = getGps();
        return gps != null && gps.isLocalizationEnabled();
    }

    public void requestSinglePoint() {
        startRequest(Request.SINGLE);
    }

    public void requestAveragedPoint() {
        startRequest(Request.AVERAGED);
        // Progress starts at zero of the configured maximum before any fix arrives.
        listener.averagedPointsUpdate(0, getMaxAveragePoints());
    }

    public void requestContinuousPoints() {
        startRequest(Request.CONTINUOUS);
    }

    private void startRequest(Request r) {
        // Starting any request discards the fixes collected by an earlier averaged request and
        // lifts a pause.
        averagedPackets.clear();
        averagingPaused = false;
        request = r;
        register();
    }

    public boolean enoughPointsToAverage() {
        // One fix is enough, since the mean of a single fix is that fix.
        return averagedPackets.size() > 0;
    }

    public void pauseAveraging() {
        averagingPaused = true;
    }

    public boolean canResumeAveraging() {
        // True for an averaged request, whether it is paused or not.
        return request == Request.AVERAGED;
    }

    public void resumeAveraging() {
        averagingPaused = false;
    }

    /**
     * Ends averaging now.
     *
     * @return the mean of the fixes taken so far, null if there were none
     */
    public SurveyCoordinateWithMeta cancelAveragedRequest() {
        // The mean must be taken before cancelAllRequests clears the collected fixes.
        SurveyCoordinateWithMeta result = averagedPackets.isEmpty() ? null : average(averagedPackets);
        cancelAllRequests();
        return result;
    }

    public void cancelAllRequests() {
        request = Request.NONE;
        averagingPaused = false;
        averagedPackets.clear();
        unregister();
    }

    public void updateReturnSrid(int srid) {
        this.returnSrid = srid;
    }

    public void onSaveInstanceState(Bundle outState) {
        // Only the request kind is saved, so a restored averaged request starts its collection
        // again from zero.
        outState.putString(REQUEST_KEY, request.name());
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        String r = savedInstanceState.getString(REQUEST_KEY);
        // A missing or NONE value leaves the component idle.
        if (r != null && !Request.NONE.name().equals(r)) {
            startRequest(Request.valueOf(r));
        }
    }

    public void recycle() {
        cancelAllRequests();
    }

    private int getMaxAveragePoints() {
        Context ctx = MapComponent.getInstance() != null ? MapComponent.getInstance().getAppContext() : null;
        if (ctx == null) {
            return DEFAULT_AVG_POINTS;
        }
        // Read on every fix, so a changed setting takes effect during averaging; the value is 10
        // when there is no context or no stored value.
        return ctx.getSharedPreferences(GPS_QUALITY_PREFS, Context.MODE_PRIVATE).getInt(GPS_AVG_POINTS_KEY, DEFAULT_AVG_POINTS);
    }

    @Override
    public void onDataChanged(GpsMapComponent gpsMapComponent) {
        GpsPacketData packet = gpsMapComponent.getLastGpsPacket();
        if (request == Request.NONE || !GpsPacketValidator.isEligibleForDrawing(packet)
                || gpsMapComponent.isBelowQualityLimits()) {
            return;
        }
        switch (request) {
            case SINGLE:
                // The request is ended and the listener removed before notifying, so the listener
                // may start a new request from onNewPoint.
                request = Request.NONE;
                unregister();
                listener.onNewPoint(toCoordinate(packet), false);
                break;
            case CONTINUOUS:
                listener.onNewPoint(toCoordinate(packet), true);
                break;
            case AVERAGED:
                if (averagingPaused) {
                    // Fixes that arrive while averaging is paused are dropped, not queued.
                    return;
                }
                averagedPackets.add(packet);
                int max = getMaxAveragePoints();
                listener.averagedPointsUpdate(averagedPackets.size(), max);
                // With a maximum of 10, the tenth accepted fix reports 10 of 10 and ends the
                // request; a lowered maximum ends it on the next fix.
                if (averagedPackets.size() >= max) {
                    SurveyCoordinateWithMeta avg = average(averagedPackets);
                    // Cancelling first clears the state and unregisters before the listener sees
                    // the point.
                    cancelAllRequests();
                    listener.onNewPoint(avg, false);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onStartUpdatingGps() {
        listener.onGpsStateChange(SurveyToolState.CONNECTED);
    }

    @Override
    public void onStopUpdatingGps() {
        listener.onGpsStateChange(SurveyToolState.DISCONNECTED);
    }

    private SurveyCoordinateWithMeta toCoordinate(GpsPacketData packet) {
        // A single fix goes through average so that single, continuous and averaged points are
        // built the same way.
        List<GpsPacketData> one = new ArrayList<GpsPacketData>();
        one.add(packet);
        return average(one);
    }

    private SurveyCoordinateWithMeta average(List<GpsPacketData> packets) {
        double lon = 0, lat = 0, alt = 0, ond = 0, pdop = 0;
        for (GpsPacketData p : packets) {
            lon += p.longitude;
            lat += p.latitude;
            alt += p.altitude;
            ond += p.ondulation;
            // A fix without accuracy adds 0 to the PDOP sum but still counts in n.
            pdop += p.accuracy == null ? 0 : p.accuracy.getValueInPdop();
        }
        // n is never zero here, because every caller passes one or more packets.
        int n = packets.size();
        // A plain arithmetic mean per axis: longitudes 20.0 and 20.2 give 20.1, and the mean
        // altitude becomes z.
        Coordinate wgs = new Coordinate(lon / n, lat / n, alt / n);
        // The transformation runs only when the return SRID differs from WGS84.
        Coordinate coord = returnSrid == SpatialReferenceSystem.WGS84.srid ? wgs
                : new SRSTransformation(SpatialReferenceSystem.WGS84.srid, returnSrid).transform(wgs);
        SurveyCoordinateWithMeta result = new SurveyCoordinateWithMeta(coord, returnSrid,
                AppProperties.getInstance().getProjectEpsg(), SurveyMethod.GPS);
        result.setHeightAboveSeaLevel((float) (alt / n));
        result.setHeightOfGeoid((float) (ond / n));
        result.setPdop((float) (pdop / n));
        return result;
    }
}
