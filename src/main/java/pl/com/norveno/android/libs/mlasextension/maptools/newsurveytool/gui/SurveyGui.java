/*
 * Keeps the survey panels, the map layers and a status notification in step for one survey
 * session. The constructor builds panels and layers from the map view and posts the notification
 * with a count of "0". updateGeometry then sends each new coordinate array to both parts and
 * rewrites the notification with the point count. recycle releases panels and layers and removes
 * the notification.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.util.Pair;

import com.vividsolutions.jts.geom.Coordinate;

import pl.com.norveno.android.libs.commons.util.NotificationChannels;
import pl.com.norveno.android.libs.commons.util.NotificationHelper;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.OperationMode;
import pl.com.norveno.android.mapview.MapViewBase;

public class SurveyGui {

    /**
     * One string resource id serves both as the notification id and as its title resource.
     */
    private static final int NOTIFICATION = R.string.gps_measurment_notification_title;

    private SurveyPanels surveyPanels;
    private SurveyLayers surveyLayers;

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private Notification notification;
    /**
     * Format string whose placeholder is filled with the number of surveyed points.
     */
    private final String notificationString;
    Context context;


    public SurveyGui(MapViewBase mapView, OperationMode operationMode) {
        surveyPanels = new SurveyPanels(mapView.getContext(), mapView.getPanelsContainer(), operationMode);
        surveyLayers = new SurveyLayers(mapView, operationMode);
        notificationString = mapView.getResources().getString(R.string.gps_measurment_notification_message);
        // Must run after notificationString is assigned, since it formats it; it also stores the
        // context that later updates and hideNotification use.
        initNotification(mapView.getContext());
    }

    public void updateSrid(int mapViewSrid) {
        surveyPanels.updateSrid(mapViewSrid);
    }

    public void updateOperationMode(OperationMode operationMode) {
        surveyLayers.updateOperationMode(operationMode);
        surveyPanels.updateOperationMode(operationMode);
    }

    /**
     * The screen coordinates go to the layers, which find the vertex under them.
     */
    public Integer searchVertexIndex(float x, float y) {
        return surveyLayers.searchVertexIndex(x,y);
    }

    public Pair<Integer,Coordinate> getBetweenPoint(float x, float y) {
       return surveyLayers.getBetweenPoint(x,y);
    }

    public void showBetweenPointsLayer(boolean isVisible) {
        surveyLayers.showBetweenPointsLayer(isVisible);
    }

    public void setSelectedPoint(Integer position) {
        // Order matters: the layers take the new index first, so getSelectedCoordinate already
        // returns the new selection for the panels.
        surveyLayers.setSelectedPoint(position);
        surveyPanels.setSelectedPoint(surveyLayers.getSelectedCoordinate());
    }

    public void updateGeometry(Coordinate[] coordinates) {
        surveyPanels.updateGeometry(coordinates);
        surveyLayers.updateGeometry(coordinates);
        // For example, an array of 5 coordinates posts the message formatted with 5, replacing the
        // earlier notification through the same id.
        updateNotification(coordinates);
    }

    public void markGeometryError(Coordinate coordinate) {
        surveyLayers.markGeometryError(coordinate);
    }

    private void showNotification() {
        notificationManager.notify(NOTIFICATION, notification);
    }

    private void initNotification(Context context){
        this.context = context;
        NotificationHelper.createNotification(context, NotificationChannels.SURVEY_CHANNEL, NOTIFICATION,  String.format(notificationString, "0"), NOTIFICATION, R.drawable.ic_stat_notify, R.drawable.ic_launcher);
    }

    private void hideNotification(){
        // Deletion is done by channel through the application context, not by notification id.
        NotificationHelper.deleteNotification(context.getApplicationContext(), NotificationChannels.SURVEY_CHANNEL);
    }

    private void updateNotification(Coordinate[] coordinates) {
        NotificationHelper.createNotification(context, NotificationChannels.SURVEY_CHANNEL, NOTIFICATION,  String.format(notificationString, coordinates.length), NOTIFICATION, R.drawable.ic_stat_notify, R.drawable.ic_launcher);
    }

    /**
     * Ends the session's GUI: panels and layers are released before the notification is removed.
     */
    public void recycle() {
        surveyPanels.recycle();
        surveyLayers.recycle();
        hideNotification();
    }
}
