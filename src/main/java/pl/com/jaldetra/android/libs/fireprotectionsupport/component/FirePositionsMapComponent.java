/*
 * Draws other users' recent positions with name labels, and the stored fire locations, on three
 * in-memory map layers, and turns a short tap on a fire into the options dialog. Data arrives by
 * local broadcasts: an array of user positions, a fire notification, or the end of syncing, and
 * each one redraws or rebuilds the layers. Positions are kept in WGS84 and projected into the
 * map's SRID by a transformation set in mapLoaded. The layers exist only between initLayers and
 * removeLayers, so drawing and touch handling check them for null. The last user array outlives a
 * state save through onSaveInstanceState and the constructor's Bundle.
 */
package pl.com.jaldetra.android.libs.fireprotectionsupport.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;

import com.vividsolutions.jts.geom.Point;

import java.util.ArrayList;
import java.util.Arrays;

import pl.com.jaldetra.android.libs.fireprotectionsupport.R;
import pl.com.jaldetra.android.libs.fireprotectionsupport.models.FireNotificationCoordinatesWithTime;
import pl.com.jaldetra.android.libs.fireprotectionsupport.models.UserListItem;
import pl.com.jaldetra.android.libs.fireprotectionsupport.service.FireSyncService;
import pl.com.jaldetra.android.libs.fireprotectionsupport.settings.FireSettingsPersister;
import pl.com.norveno.android.geo.GeometryType;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.MemoryMapLayer;
import pl.com.norveno.android.geo.MemoryMapLayerRow;
import pl.com.norveno.android.geo.ReferenceSystemCompatibility;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.commons.android.ServiceUtils;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.activities.MLasMainActivity;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.GeometryUtility;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.mapview.views.MapViewMagnifier;
import pl.com.norveno.android.sld.LabelContent;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.TextSymbolizer;

/**
 * Touch handling is spread over ACTION_DOWN, MOVE and UP, so the gesture state lives in fields and
 * is reset when the finger lifts.
 */
public class FirePositionsMapComponent implements MapComponent.OnMapChangeListener, View.OnTouchListener {

    private static final String TAG = FirePositionsMapComponent.class.getSimpleName();
    private static final boolean DEBUG = false;

    private static final Long ONE_HOUR = 3600000L;
    /**
     * 10 × 60 × 1000 = 600000 ms; a user whose last report is older than this is not drawn.
     */
    private static final Long USER_TIMEOUT = 10 * 60 * 1000L;
    private static final String LAST_USERS_KEY = "lastUsersKey";

    private final MapView mapView;
    private final LocalBroadcastManager localBroadcastManager;
    private SRSTransformation transformation;
    /**
     * Holds the array last passed to updatePoints, including null; it is written to the Bundle and
     * drawn again by mapLoaded.
     */
    private UserListItem[] lastUsers;

    // urzadzenia
    private MemoryMapLayer<Point, Object> usersLayer;
    // etykiety uzytkownikow
    private MemoryMapLayer<Point, Object> usersLayerLabels;
    // ogniska
    private MemoryMapLayer<Point, Object> fireLayer;
    /**
     * True only when ACTION_DOWN landed within the search radius of a fire; MOVE events are
     * ignored otherwise.
     */
    private boolean touchDownSuccess = false;
    /**
     * Set once the finger has moved farther than searchDistancePix from the down point; a release
     * in this mode opens no dialog.
     */
    private boolean touchMoveMode = false;
    /**
     * A new WGS84 object rebuilt from the hit fire's layer geometry, not the stored record itself.
     */
    FireNotificationCoordinatesWithTime touchDownObject;
    long touchDownTime;
    /**
     * One pixel radius serves two purposes: the hit test (after conversion to map units) and the
     * distance a drag must cover to count as a move.
     */
    private final Float searchDistancePix;
    /**
     * (-1, -1) means no press is being tracked.
     */
    private final PointF touchDownScreenPoint = new PointF(-1, -1);
    /**
     * The magnifier settings saved before a drag changes them; when both this and the next field
     * are null, there is nothing to restore.
     */
    private MapViewMagnifier.PreviewSource originalPreviewSource = null;
    private MapViewMagnifier.VisibilityMode originalVisibilityMode = null;

    public FirePositionsMapComponent(final MapView mapView, MapComponent mapComponent,
                                     Bundle savedInstanceState) {
        this.mapView = mapView;

        if (savedInstanceState != null && savedInstanceState.containsKey(LAST_USERS_KEY)) {
            Parcelable[] savedUsers = savedInstanceState.getParcelableArray(LAST_USERS_KEY);
            // getParcelableArray returns a Parcelable[], which cannot be cast to UserListItem[],
            // so the elements are copied into an array of the right type.
            lastUsers = savedUsers == null ? null
                    : Arrays.copyOf(savedUsers, savedUsers.length, UserListItem[].class);
        }
        mapComponent.registerOnMapChangeListener(this);

        localBroadcastManager = LocalBroadcastManager.getInstance(mapView.getContext());
        // One receiver serves all actions; onReceive dispatches by action string.
        localBroadcastManager.registerReceiver(usersPositionReceiver, new IntentFilter(
                "userPositionsReceivedAction"));
        localBroadcastManager.registerReceiver(usersPositionReceiver, new IntentFilter(
                "fireNotificationReceivedAction"));
        localBroadcastManager.registerReceiver(usersPositionReceiver, new IntentFilter(
                FireSyncService.FIRE_SYNC_FINISH_ACTION));
        localBroadcastManager.registerReceiver(usersPositionReceiver, new IntentFilter(
                FireSyncService.FILTER));

        // When the sync service is not running, expired fires are purged and the users just
        // restored from the Bundle are dropped.
        if (!ServiceUtils.isServiceRunning(mapComponent.getAppContext(), FireSyncService.class)) {
            FireSettingsPersister.clearOldFires(mapComponent.getAppContext());
            clearUserList();
        }

        // The radius must be read before the touch listener is added, because onTouchDown relies
        // on it.
        searchDistancePix = mapView.getResources().getDimension(R.dimen.fire_object_search_radius);
        mapView.addOnTouchListener(this);
    }

    /**
     * The transformation must exist first, because both updatePoints and initLayers' redraw skip
     * projection while it is null.
     */
    public void mapLoaded(int srid) {
        updateTransformation(srid);
        initLayers();
        updatePoints(lastUsers);
    }

    private void initLayers() {
        // The context must be an MLasMainActivity with a helper, because the fire symbol's font is
        // loaded through that helper. Returning early leaves the layers null, so nothing is drawn.
        if (mapView == null || mapView.getContext() == null
                || ((MLasMainActivity) mapView.getContext()).getHelper() == null
                || !mapView.isInitialized()) {
            return;
        }

        final PointSymbolizer symbolizer = new PointSymbolizer(null, 0, Float.MAX_VALUE);
        symbolizer.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
        symbolizer.setPointColor(mapView.getContext().getResources().getColor(R.color.fire_user_location_point_secound));
        symbolizer.setPointSize(mapView.getContext().getResources().getDimension(
                R.dimen.user_point_size), null);
        symbolizer.setMarksBorderWidth(mapView.getContext().getResources().getDimension(
                R.dimen.user_point_width), null);

        final PointSymbolizer symbolizerFire = new PointSymbolizer(null, 0, Float.MAX_VALUE);
        // Fires are drawn as a glyph from a named font instead of a plain shape.
        symbolizerFire.setPointStyle(PointSymbolizer.Marks.FONT);
        symbolizerFire.setPointFontName(((MLasMainActivity) mapView.getContext()).getHelper(),
                "MapNum");
        symbolizerFire.setPointFontNumber(69);
        symbolizerFire.setPointSize(mapView.getContext().getResources().getDimension(
                R.dimen.fire_point_size), null);
        symbolizerFire.setMarksBorderWidth(mapView.getContext().getResources().getDimension(
                R.dimen.user_point_width), null);
        symbolizerFire.setPointColor(mapView.getContext().getResources().getColor(R.color.fire_color));

        final TextSymbolizer textSymbolizerUsers = new TextSymbolizer(null, 0,
                Integer.MAX_VALUE);
        textSymbolizerUsers.setLabelContent(new LabelContent());
        textSymbolizerUsers.setFollowLine(false);
        textSymbolizerUsers.setLabelFillColor(mapView.getContext().getResources().getColor(
                R.color.user_font_color));
        textSymbolizerUsers.setLabelHaloFill(mapView.getContext().getResources().getColor(
                R.color.user_font_halo_color));
        textSymbolizerUsers.setLabelHaloRadius(mapView.getContext().getResources().getDimension(
                R.dimen.user_label_halo_radius));
        textSymbolizerUsers.setLabelFontSize(mapView.getContext().getResources().getDimension(
                R.dimen.user_label_size));
        textSymbolizerUsers.setLabelAnchorPointX("0.5");
        textSymbolizerUsers.setLabelAnchorPointY("-1.2");

        usersLayer = mapView.getTemporalLayers().addMemoryLayer(GeometryType.POINT, symbolizer);
        fireLayer = mapView.getTemporalLayers().addMemoryLayer(GeometryType.POINT, symbolizerFire);
        usersLayerLabels = mapView.getTemporalLayers().addMemoryLayer(GeometryType.TEXT, textSymbolizerUsers);
        // Fills the new layers right away from the saved user positions and the stored fires.
        updatePoints(null);
    }

    public void onSaveInstanceState(Bundle outState) {
        // A null array is stored as null; the constructor then leaves lastUsers null.
        outState.putParcelableArray(LAST_USERS_KEY, lastUsers);
    }

    /**
     * Empties the rows but keeps the layers attached to the map; removeLayers detaches them.
     */
    private void clearLayers() {
        if (usersLayer != null) {
            usersLayer.clear();
        }
        if (fireLayer != null) {
            fireLayer.clear();
        }
        if (usersLayerLabels != null) {
            usersLayerLabels.clear();
        }
    }


    /**
     * Nulling each field marks its layer as gone, so updatePoints, showFire and onTouch skip their
     * work until initLayers runs again.
     */
    private void removeLayers() {
        if (usersLayer != null) {
            mapView.getTemporalLayers().removeLayer(usersLayer);
            usersLayer = null;
        }

        if (fireLayer != null) {
            mapView.getTemporalLayers().removeLayer(fireLayer);
            fireLayer = null;
        }

        if (usersLayerLabels != null) {
            mapView.getTemporalLayers().removeLayer(usersLayerLabels);
            usersLayerLabels = null;
        }
    }

    /**
     * Gdy aplikacja jest zamykana.
     */
    public void recycle() {
        // LocalBroadcastManager removes every filter registered for this receiver, covering all
        // registrations.
        localBroadcastManager.unregisterReceiver(usersPositionReceiver);
        // The rows are cleared before the layers are detached, so removal leaves no points behind.
        clearLayers();
        removeLayers();
        mapView.invalidate();
    }

    /**
     * Gdy zsynchronizowane dane docelowo mialy by byc usuniete.
     */
    public void clearLayerDataOnSyncStop() {
        // Dropping lastUsers before initLayers means the rebuilt layers are filled from the saved
        // positions, not from the in-memory array.
        clearUserList();
        clearLayers();
        removeLayers();

        initLayers();

        mapView.invalidate();
    }

    /**
     * Gdy zmieniana jest mapa
     */
    public void clearLayerDataOnMapChange() {
        // Only detaches the layers; they stay absent until initLayers runs again through mapLoaded
        // or reRegister.
        removeLayers();
        mapView.invalidate();
    }

    /**
     * Kasuje liste ostatnich pozycji uzytkownikow.
     */
    public void clearUserList() {
        lastUsers = null;
    }

    /**
     * ponownie rejestruje przyjmowanie pozycji
     */
    public void reRegister() {
        // Pairs with recycle(): rebuilds the layers removed there and restores all registrations.
        initLayers();
        localBroadcastManager.registerReceiver(usersPositionReceiver, new IntentFilter(
                "userPositionsReceivedAction"));
        localBroadcastManager.registerReceiver(usersPositionReceiver, new IntentFilter(
                "fireNotificationReceivedAction"));
        localBroadcastManager.registerReceiver(usersPositionReceiver, new IntentFilter(
                FireSyncService.FIRE_SYNC_FINISH_ACTION));
        localBroadcastManager.registerReceiver(usersPositionReceiver, new IntentFilter(
                FireSyncService.FILTER));
    }

    // Rysuje uzytkownikow
    protected void updatePoints(UserListItem[] users) {
        // This is the same monitor as the synchronized updateTransformation, so the transformation
        // cannot be replaced in the middle of a draw. The lock is reentrant, which allows the
        // recursive call below.
        synchronized (this) {
            this.lastUsers = users;

            clearLayers();

            // The fallback runs when there are no incoming users or nothing to draw into. It
            // recurses only when the saved positions can actually be drawn, so the inner call
            // always takes the else branch. Example: users null and 3 saved positions →
            // updatePoints(saved) draws those 3 and the fires, then this call returns.
            if (users == null || users.length <= 0 || transformation == null || usersLayer == null) {
                UserListItem[] usersTmp = FireSettingsPersister.getSavedUsersPositions(mapView.getContext());
                if (usersTmp != null && usersTmp.length > 0 && transformation != null
                        && usersLayer != null) {
                    updatePoints(usersTmp);
                    mapView.invalidate();
                    return;
                }
            } else {
                for (UserListItem user : users) {
                    // A longitude or latitude of exactly 0 is treated as a missing position, and
                    // the user is skipped.
                    if (shouldDrawUser(user)
                            && (user.getLongitude() != 0d)
                            && (user.getLatitude() != 0d)) {
                        Point userPoint = JtsGeometryHelper.createPoint(user.getLongitude(),
                                user.getLatitude());
                        // The SRID has to be set for the compatibility check and the projection to
                        // treat the point as WGS84.
                        userPoint.setSRID(SpatialReferenceSystem.WGS84.srid);
                        // Points that fall outside the target system's area are skipped rather
                        // than projected.
                        if (!ReferenceSystemCompatibility.checkIfGeometryFitsReferenceSystem(
                                userPoint, transformation.getDstSRID()))
                            continue;
                        usersLayer.addGeometry(transformation.getTransformation().transform(
                                userPoint));
                        // The same point is projected a second time for the label row, which
                        // carries the user name.
                        usersLayerLabels.addGeometry(transformation.getTransformation().transform(
                                userPoint), user.getUserName());
                    }
                }
                // The whole incoming array is saved, including users filtered out above; the
                // filter is applied again each time the saved array is redrawn.
                FireSettingsPersister.saveUsersPositions(mapView.getContext(), users);
            }

            if (fireLayer != null && transformation != null) {
                fireLayer.clear();
                // Expired fires are purged from storage before the list is read, so they are not
                // drawn.
                FireSettingsPersister.clearOldFires(mapView.getContext());
                for (FireNotificationCoordinatesWithTime fire : FireSettingsPersister.getFires(
                        mapView.getContext()).getList()) {
                    Point firePoint = JtsGeometryHelper.createPoint(fire.getLongitude(),
                            fire.getLatitude());
                    firePoint.setSRID(SpatialReferenceSystem.WGS84.srid);
                    if (!ReferenceSystemCompatibility.checkIfGeometryFitsReferenceSystem(firePoint,
                            transformation.getDstSRID()))
                        continue;
                    fireLayer.addGeometry(transformation.getTransformation().transform(firePoint));
                }
            } else {
                // With no fire layer this does nothing; with no transformation it empties the fire
                // layer.
                clearFire();
            }

            mapView.invalidate();
        }
    }

    /**
     * Okresla czy dany obiekt (uzytkownik) powinien byc wyswietlony na mapie.
     *
     */
    private boolean shouldDrawUser(final UserListItem userListItem) {
        final String userLogin = userListItem.getUserLogin();

        // A user without a login is never drawn.
        if (userLogin == null) {
            return false;
        }

        // The device's own user, found by matching the stored login, is not drawn among the
        // others.
        if (userLogin.equals(FireSettingsPersister.getLogin(mapView.getContext()))) {
            return false;
        }

        // na mapie tylko uzytkownicy z ostatnich 10 minut
        if (System.currentTimeMillis() - userListItem.getTime() > USER_TIMEOUT) {
            return false;
        }

        return true;
    }

    private void clearFire() {
        if (fireLayer != null && fireLayer.getRowsCount() > 0) {
            fireLayer.clear();
        }
    }

    // pokazuje ogniska
    private void showFire() {
        // warstwy moga byc juz usuniete po zmianie mapy
        if (fireLayer == null || transformation == null) {
            return;
        }
        // The layer is rebuilt in full from storage, so fires removed or expired since the last
        // draw disappear.
        fireLayer.clear();
        FireSettingsPersister.clearOldFires(mapView.getContext());
        for (FireNotificationCoordinatesWithTime fire : FireSettingsPersister.getFires(mapView.getContext()).getList()) {
            Point firePoint = JtsGeometryHelper.createPoint(fire.getLongitude(),
                    fire.getLatitude());
            firePoint.setSRID(SpatialReferenceSystem.WGS84.srid);
            if (!ReferenceSystemCompatibility.checkIfGeometryFitsReferenceSystem(firePoint,
                    transformation.getDstSRID()))
                continue;
            fireLayer.addGeometry(transformation.getTransformation().transform(
                    firePoint));
        }

        mapView.invalidate();
    }

    // po zmianie mapy
    @Override
    public void onMapChange(int newSrid) {
        // The new SRID is not used here; the layers are only detached.
        clearLayerDataOnMapChange();
    }

    /**
     * Uaktualnienie obiektu transformation.
     *
     */
    private synchronized void updateTransformation(int targetSrid) {
        // Projects from WGS84 into the map's SRID, the direction every drawing path uses.
        transformation = new SRSTransformation(SpatialReferenceSystem.WGS84.srid, targetSrid);
    }

    private BroadcastReceiver usersPositionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("userPositionsReceivedAction".equals(intent.getAction())) {
                // A missing extra arrives as null, which sends updatePoints down its
                // saved-positions fallback.
                updatePoints((UserListItem[]) intent
                        .getParcelableArrayExtra("userPositionsKey"));

            } else if ("fireNotificationReceivedAction".equals(intent.getAction())) {
                showFire();
            } else if (FireSyncService.FIRE_SYNC_FINISH_ACTION.equals(intent.getAction())
                    || FireSyncService.FILTER.equals(intent.getAction())) {
                // Both actions reset the layers: users are dropped and the layers are rebuilt from
                // storage.
                clearLayerDataOnSyncStop();
            }
        }
    };

    // dotyk z ogniskiem
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // With no fires on the map there is nothing to hit, so the event is left unconsumed.
        if (fireLayer == null || fireLayer.getRows().size() == 0) {
            return false;
        }

        // Gestures with more than one finger are never handled here.
        if (event.getPointerCount() == 1) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    // Only releases within 200 ms of ACTION_DOWN are handled. On a longer press
                    // the magnifier is restored and the touch state is reset.
                    if (wasTouchShort()) {
                        // The finally block resets the gesture state even when onTouchUp returns
                        // early.
                        try {
                            return onTouchUp(event.getX(), event.getY());
                        } finally {
                            touchDownSuccess = false;
                            touchDownObject = null;
                            touchDownScreenPoint.set(-1, -1);
                        }
                    }
                    // On a long press the state is reset here, and the event is not consumed.
                    restoreMapMagnifier(mapView);
                    touchDownSuccess = false;
                    touchDownObject = null;
                    touchDownScreenPoint.set(-1, -1);
                    break;
                case MotionEvent.ACTION_DOWN:
                    // The press time is recorded before the hit test, so a short tap is measured
                    // from this event.
                    updateTouchDownTime();
                    // The DOWN event is consumed only when a fire was hit; otherwise the later
                    // events of the gesture are left to other handlers.
                    touchDownSuccess = onTouchDown(event.getX(), event.getY());
                    return touchDownSuccess;

                case MotionEvent.ACTION_MOVE:
                    return onTouchMove(event.getX(), event.getY());
            }
            return false;
        } else {
            return false;
        }
    }


    private boolean onTouchUp(float touchX, float touchY) {
        // The magnifier is restored first, so a drag that ends here always gives back the original
        // settings.
        restoreMapMagnifier(mapView);
        if (touchDownObject == null) {
            return false;
        }

        // A drag ends without a dialog, but the release is still consumed.
        if (touchMoveMode) {
            return true;
        }

        @SuppressWarnings("unchecked")
        ArrayList<MemoryMapLayerRow<Point, Object>> objects =
                (ArrayList<MemoryMapLayerRow<Point, Object>>) fireLayer.getRows();
        // The dialog receives the rebuilt WGS84 copy of the fire.
        FireDialogs.showPointOptionsDialog(this, mapView, touchDownObject);

        return true;
    }


    private void updateTouchDownTime() {
        this.touchDownTime = System.currentTimeMillis();
    }

    private boolean wasTouchShort() {
        // Example: down at 1000 ms and up at 1150 ms gives 150 ≤ 200, a short tap; up at 1201 ms
        // is not short.
        return (System.currentTimeMillis() - touchDownTime <= 200);
    }

    private boolean onTouchMove(float touchX, float touchY) {
        if (!touchDownSuccess) {
            return false;
        }

        if (touchDownObject == null) {
            return false;
        }
        // w trybie move wszytko jest mozliwe
        if (!touchMoveMode) {
            // This distance is in screen pixels. With a 30 px radius, moving 40 px away switches
            // to move mode.
            float distanceFromTouchDownPoint = (float) GeometryUtility
                    .distance(touchDownScreenPoint.x, touchDownScreenPoint.y, touchX, touchY);
            if (distanceFromTouchDownPoint > searchDistancePix) {
                // The flag makes the magnifier show only once per drag, so the originals saved in
                // showMapMagnifier are not overwritten by the values it sets.
                touchMoveMode = true;
                showMapMagnifier(mapView);
            }

        }
        // After a successful hit, every move is consumed so the map does not act on the same
        // gesture.
        return true;
    }

    private void showMapMagnifier(MapView mapView) {
        final MapViewMagnifier magnifier = mapView.getMagnifier();
        // The current settings are saved before being overridden, so restoreMapMagnifier can bring
        // them back.
        this.originalPreviewSource = magnifier.getPreviewSource();
        this.originalVisibilityMode = magnifier.getVisibilityMode();
        magnifier.setPreviewSource(MapViewMagnifier.PreviewSource.TOUCH_POINT);
        magnifier.setVisibilityMode(MapViewMagnifier.VisibilityMode.VISIBLE);
    }

    private void restoreMapMagnifier(MapView mapView) {
        // This is a no-op unless showMapMagnifier ran since the last restore.
        if (this.originalVisibilityMode == null && originalPreviewSource == null) {
            return;
        }
        final MapViewMagnifier magnifier = mapView.getMagnifier();
        magnifier.setVisibilityMode(this.originalVisibilityMode);
        magnifier.setPreviewSource(this.originalPreviewSource);
        // Clearing the saved values stops a second call, such as the one after onTouchUp, from
        // applying them again.
        this.originalVisibilityMode = null;
        this.originalPreviewSource = null;
    }


    private boolean onTouchDown(float touchX, float touchY) {
        // Move mode is reset on every new press.
        touchMoveMode = false;
        final MapViewSettings settings = mapView.getMapComponent()
                .getMapViewSettings();
        // The pixel radius is converted to map units, because the layer geometries are in map
        // coordinates.
        final double distInMapCoordinates = settings
                .mapOffsetFromScreenOffset(searchDistancePix);
        MapPoint searchPoint = settings.mapCoordsFromScreenCoords(touchX,
                touchY);
        if (searchPoint == null)
            throw new IllegalStateException(
                    "Search point cannot be a null reference.");

        FireNotificationCoordinatesWithTime obj = findNearestObject(searchPoint.x, searchPoint.y, distInMapCoordinates);
        if (obj != null) {
            touchDownObject = obj;
        }
        // The screen point is recorded even on a miss; onTouchMove does not read it in that case,
        // because touchDownSuccess is false.
        touchDownScreenPoint.set(touchX, touchY);
        if (obj == null) {
            touchDownObject = null;
            return false;
        }
        return true;
    }

    // szuka ogniska
    private FireNotificationCoordinatesWithTime findNearestObject(double x, double y, double distance) {
        // The search scans every fire row in a straight line. Only a strictly smaller distance
        // replaces the current best, so on a tie the earlier row wins. Example: distances 5, 3, 3
        // with a limit of 10 select index 1.
        Double currentMinDist = null;
        Integer currentMinObj = null;

        final Point searchPoint = JtsGeometryHelper.createPoint(x, y);

        @SuppressWarnings("unchecked")
        ArrayList<MemoryMapLayerRow<Point, Object>> objects =
                (ArrayList<MemoryMapLayerRow<Point, Object>>) fireLayer.getRows();
        for (int i = 0; i < objects.size(); i++) {
            double objDist = objects.get(i).geometry.distance(searchPoint);

            if (objDist <= distance) {
                if (currentMinDist == null || objDist < currentMinDist) {
                    currentMinDist = objDist;
                    currentMinObj = i;

                    // jezeli obszar wybranego obiektu zawiera szukany
                    // punkt to
                    // lepiej.
                    if (objDist == 0) {
                        break;
                    }
                }
            }
        }

        if (currentMinObj == null) {
            return null;
        }

        FireNotificationCoordinatesWithTime nearestFire = new FireNotificationCoordinatesWithTime();
        // The conversion goes back from the last map SRID stored in AppProperties to WGS84, the
        // reverse of the drawing transformation.
        SRSTransformation transformation = new SRSTransformation(AppProperties.getInstance().getLastMapSrid(),
                SpatialReferenceSystem.WGS84.srid);
        MapPoint firePoint = new MapPoint(objects.get(currentMinObj).geometry.getX(),
                objects.get(currentMinObj).geometry.getY());
        MapPoint firePointWGS84 = transformation.transform(firePoint);
        // Only longitude and latitude are set, as floats, so the values lose precision compared
        // with the doubles.
        nearestFire.setLongitude((float) firePointWGS84.x);
        nearestFire.setLatitude((float) firePointWGS84.y);
        return nearestFire;
    }

}
