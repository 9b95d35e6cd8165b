/*
 * Runs an interactive map tool that collects the vertices of one point, line or polygon feature
 * for a vector layer and saves the feature with its attribute values. The vertices come from a
 * GPS, rangefinder or manual source. The tool owns the coordinate list, which is kept in the
 * current map CRS. Edits go through add, modify or remove helpers that end in
 * notifyCoordinatesChanged, which pushes the list to the on-map GUI, the XML backup file, the
 * toolbar and the change watcher. The active SurveySource gets touch events first and reports
 * points back through the SurveyComm callbacks. executeTool loads the layer, any backup and any
 * existing feature, then builds the source and GUI. Saving either writes the feature directly or
 * opens SaveSurveyActivity, whose result returns through onParentActivityResult.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Polygon;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.GeometryWithDataRow;
import pl.com.norveno.android.amldata.LayerAttributeValue;
import pl.com.norveno.android.exceptions.InvalidExtentException;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.gps.GpsPacketValidator;
import pl.com.norveno.android.libs.commons.lang.NumberUtils;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeDict;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.SaveSurveyActivity;
import pl.com.norveno.android.libs.mlasextension.dialogs.InsertPolygonAreaDialog;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.geometry.SurveyGeometryHelper;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.geometry.ValidationError;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui.AverageGpsPointsDialog;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui.SurveyDialogs;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui.SurveyGui;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.SurveySource;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.SurveySourceGps;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.SurveySourceManual;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.SurveySourceRangefinder;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.SurveySourceType;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual.GeometryShape;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual.ObjectModeHelper;
import pl.com.norveno.android.libs.mlasextension.mapview.MapViewExtended;
import pl.com.norveno.android.libs.mlasextension.mapview.MapViewExtendedEvent;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.maptools.CustomMapToolBase;
import pl.com.norveno.android.mapview.maptools.HapticFeedback;
import pl.com.norveno.android.mapview.maptools.MultiImageButton;
import pl.com.norveno.android.mapview.views.MapViewMagnifier;

/**
 * Acts as the SurveyComm callback target for the active source, and as the listener for toolbar
 * clicks, long clicks, touches, the source-switch button and the polygon-area and GPS-averaging
 * dialogs.
 */
public class SurveyTool extends CustomMapToolBase implements View.OnTouchListener, SurveyComm,
        MultiImageButton.MultiImageButtonSwitchListener, View.OnClickListener,
        View.OnLongClickListener, InsertPolygonAreaDialog.PolygonAreaFeedback, AverageGpsPointsDialog.AveragingGpsFeedback {
    /**
     * The *_KEY constants below are the keys for the Bundle read by the Bundle constructor,
     * written by onSaveInstanceState and passed to SaveSurveyActivity.
     */
    public static final String LAYER_TABLE_NAME_PARAM = "layerName";
    public static final String BACKUP_FILE_PARAM = "backupFilePath";
    public static final String PKUID_PARAM = "pkuid";
    public static final String SURVEY_OPERATION_MODE_KEY = "surveyOperationModeKey";
    public static final String SURVEY_OBJECT_UUID_KEY = "surveyObjectUuidKey";
    public static final String SURVEY_COORDINATES_KEY = "surveyCoordinatesKey";
    public static final String SURVEY_COORDINATES_SRID_KEY = "surveyCoordinatesSridKey";
    public static final String SURVEY_EDIT_MODE_KEY = "surveyEditModeKey";

    public static final String SURVEY_LAYER_ATTRIBUTES_KEY = "surveyLayerAttributesKey";

    public static final String SURVEY_TABLE_NAME_KEY = "surveyTableNameKey";

    public static final String SURVEY_OBJECT_TARGET_SRID_KEY = "surveyObjectTargetSridKey";

    public static final String SURVEY_MAPLAYER_ID_KEY = "surveyMapLayerIdKey";

    public static final String SURVEY_PK_UID_KEY = "surveyPkUidKey";

    public static final String PREDEFINED_POLYGON_AREA = "predefinedPolygonArea";

    public static final String SURVEY_IS_RECENT_KEY = "surveyIsRecnetSurvey";

    /**
     * These two keys appear only in saved instance state and are read back in
     * onRestoreInstanceState.
     */
    private static final String SURVEY_SOURCE_EDIT_MODE = "surveySourceEditMode";
    private static final String SURVEY_SOURCE_EDIT_VERTEX_INDEX = "surveySourceEditVertexIndex";

    /**
     * Sentinel vertex index meaning "the last point". It is distinct from -1, which addCoordinate
     * treats as "append", and it is resolved to size - 1 wherever it is used.
     */
    public static final Integer LAST_POINT_ID = -2;

    protected String layerTableName;

    /**
     * Non-geometry attributes of the layer with their current text values. A non-empty list is
     * what isLayerLoaded treats as "layer already loaded".
     */
    private ArrayList<LayerAttributeValue> layerAttributes;
    /**
     * Set from the layer's geometry attribute type by setOperationMode, or restored from the
     * Bundle. It decides point limits, validation and which toolbar buttons exist.
     */
    private OperationMode operationMode;

    /**
     * Vertices in the map CRS held in mapSrid. expandGeometry, onNewPolygonArea and
     * onRestoreInstanceState replace this reference instead of editing the list.
     */
    protected ListOfSurveyCoordinatesWithMeta measuredCoordinates = null;
    /**
     * Primary key of an existing feature being edited. A null value means a new feature, and
     * inEditMode depends only on this.
     */
    private Long pk_uid;
    /**
     * CRS of measuredCoordinates. onMapChange uses it as the source CRS when reprojecting, so it
     * must be updated only after the transform.
     */
    private int mapSrid;

    private ImageButton editButton;
    private SurveySource surveySource;
    private SurveyGui surveyGui;
    private PowerManager.WakeLock wakeLock;

    private boolean startWithEditMode = false;
    /**
     * Selected vertex: null for none, LAST_POINT_ID for the last point, otherwise a list index. It
     * is mirrored into the source and the GUI by setEditVertexIndex.
     */
    private Integer editVertexIndex;

    private MultiImageButton surveyMode;
    /**
     * GUID of the feature. It comes from the backup file or the database, or a random UUID is
     * generated for a new feature in loadLayer.
     */
    private String uuid;

    /**
     * Target SRID of the layer, sent to validation and saving. loadLayer finally sets it from the
     * layer, after a backup's CRS has been used to read the backed-up geometry.
     */
    private int measurementSrid;
    private int mapLayerId;

    /**
     * Created lazily by executeTool or loadLayer when a constructor left it null. It is
     * initialised per feature with initFile and deleted on reload, restart and finish.
     */
    private SurveyToolXmlFileBackup surveyToolFileBackup;

    /**
     * Tracks whether geometry or attributes changed so onBackPressed can ask before discarding. It
     * is recreated empty on start and restart, and from the Bundle on restore.
     */
    private SurveyChangeWatcher surveyChangeWatcher;

    private SurveyMultimediaRemover multimediaRemover;

    /**
     * Restores the tool from a Bundle. pk_uid is read only when its key is present, so a new
     * feature keeps null. Coordinates are not read here; onRestoreInstanceState loads them.
     */
    public SurveyTool(Bundle paramsFromIntent) {
        super(paramsFromIntent);

        measuredCoordinates = new ListOfSurveyCoordinatesWithMeta();

        layerTableName = paramsFromIntent.getString(SURVEY_TABLE_NAME_KEY);
        if (paramsFromIntent.containsKey(SURVEY_PK_UID_KEY)) {
            pk_uid = paramsFromIntent.getLong(SURVEY_PK_UID_KEY);
        }

        layerAttributes = paramsFromIntent.getParcelableArrayList(SURVEY_LAYER_ATTRIBUTES_KEY);
        operationMode = (OperationMode) paramsFromIntent.getSerializable(SURVEY_OPERATION_MODE_KEY);
        uuid = paramsFromIntent.getString(SURVEY_OBJECT_UUID_KEY);
        measurementSrid = paramsFromIntent.getInt(SURVEY_OBJECT_TARGET_SRID_KEY);
        mapLayerId = paramsFromIntent.getInt(SURVEY_MAPLAYER_ID_KEY);

    }

    /**
     * Starts a new-feature survey for the given layer table. Attributes stay null, so executeTool
     * will call loadLayer.
     */
    public SurveyTool(String layerTableName) {
        this.layerTableName = layerTableName;
        measuredCoordinates = new ListOfSurveyCoordinatesWithMeta();
        surveyToolFileBackup = new SurveyToolXmlFileBackup();
    }

    public SurveyTool(File filename) {
        measuredCoordinates = new ListOfSurveyCoordinatesWithMeta();
        surveyToolFileBackup = new SurveyToolXmlFileBackup();

    }

    /**
     * Opens an existing feature by primary key. executeTool loads its geometry from the database
     * because no attributes are preloaded.
     */
    public SurveyTool(String layerTableName, Long pk_uid, boolean startWithEditMode) {
        this.layerTableName = layerTableName;
        this.pk_uid = pk_uid;
        this.startWithEditMode = !startWithEditMode;
        measuredCoordinates = new ListOfSurveyCoordinatesWithMeta();
        surveyToolFileBackup = new SurveyToolXmlFileBackup();
    }

    /**
     * Fills the derived attribute values in place and returns the same list. Per-point values come
     * only from the first measured coordinate, so at least one point must exist.
     * Coordinate-derived fields are written only when additional point attributes are enabled.
     */
    protected ArrayList<LayerAttributeValue> getLayerAttributes() {
        final SurveyCoordinateWithMeta firstCoordinate = measuredCoordinates.get(0);

        // Optional RTK antenna height from the GPS preferences. When it is set, it is subtracted
        // from both height values below.
        Float rkt = NumberUtils.parseFloat(GpsProperties.getInstance().getPreference("rtkGpsHeight"));

        for (LayerAttributeValue attr : layerAttributes) {
            switch (attr.getAttrType()) {
                case HEIGHT_ABOVE_SEA_LEVEL:
                    if (AppFeatures.getInstance().stateOfAdditionalPointAttributes().equals(AppFeatureState.ENABLED) && firstCoordinate.getHeightAboveSeaLevel() != null) {

                        if (rkt == null) {
                            attr.setAttrTextValue(NumberUtils.toString(firstCoordinate.getHeightAboveSeaLevel()));
                        } else {
                            // For example, a height above sea level of 125.4 with an RTK height of
                            // 2.0 stores "123.4".
                            float orthometricHeight = firstCoordinate.getHeightAboveSeaLevel() - rkt;
                            attr.setAttrTextValue(NumberUtils.toString(orthometricHeight));
                        }
                    }
                    break;
                case HEIGHT_OF_GEOID:
                    if (AppFeatures.getInstance().stateOfAdditionalPointAttributes().equals(AppFeatureState.ENABLED) && firstCoordinate.getHeightOfGeoid() != null) {

                        if (rkt == null)
                            attr.setAttrTextValue(NumberUtils.toString(firstCoordinate.getHeightOfGeoid()));
                        else {
                            float geoHeight = firstCoordinate.getHeightOfGeoid() - rkt;
                            attr.setAttrTextValue(NumberUtils.toString(geoHeight));
                        }
                    }
                    break;
                case X_PROJECT:
                    if (AppFeatures.getInstance().stateOfAdditionalPointAttributes().equals(AppFeatureState.ENABLED))
                        attr.setAttrTextValue(NumberUtils.toString(firstCoordinate.getxProject()));
                    break;
                case Y_PROJECT:
                    if (AppFeatures.getInstance().stateOfAdditionalPointAttributes().equals(AppFeatureState.ENABLED))
                        attr.setAttrTextValue(NumberUtils.toString(firstCoordinate.getyProject()));
                    break;
                case LONGITUDE:
                    if (AppFeatures.getInstance().stateOfAdditionalPointAttributes().equals(AppFeatureState.ENABLED))
                        attr.setAttrTextValue(NumberUtils.toString(firstCoordinate.getLongitude()));
                    break;
                case LATITUDE:
                    if (AppFeatures.getInstance().stateOfAdditionalPointAttributes().equals(AppFeatureState.ENABLED))
                        attr.setAttrTextValue(NumberUtils.toString(firstCoordinate.getLatitude()));
                    break;
                case PDOP:
                    if (AppFeatures.getInstance().stateOfAdditionalPointAttributes().equals(AppFeatureState.ENABLED))
                        attr.setAttrTextValue(NumberUtils.toString(firstCoordinate.getPdop()));
                    break;
                case HRMS:
                    if (AppFeatures.getInstance().stateOfAdditionalPointAttributes().equals(AppFeatureState.ENABLED))
                        attr.setAttrTextValue(NumberUtils.toString(firstCoordinate.getHrms()));
                    break;
                case VRMS:
                    if (AppFeatures.getInstance().stateOfAdditionalPointAttributes().equals(AppFeatureState.ENABLED))
                        attr.setAttrTextValue(NumberUtils.toString(firstCoordinate.getVrms()));
                    break;
                case FIXED_SATS:
                    if (AppFeatures.getInstance().stateOfAdditionalPointAttributes().equals(AppFeatureState.ENABLED))
                        attr.setAttrTextValue(NumberUtils.toString(firstCoordinate.getFixedSats()));
                    break;

                // Collects the distinct survey methods of all points, not only the first. For
                // example, points measured by GPS and MANUAL give both names merged with commas;
                // the order depends on the HashSet.
                case SURVEY_METHOD:
                    Set<String> set = new HashSet<>();
                    for (SurveyCoordinateWithMeta coordinate : measuredCoordinates.getList()) {
                        for(SurveyMethod method : coordinate.getSurveyMethods()) {
                            set.add(method.toString());
                        }
                    }
                    String merged = StringUtils.mergeItemsWithChar(set, ',');
                    attr.setAttrTextValue(merged);
                    break;


            }
        }

        return layerAttributes;
    }

    /**
     * Order matters here: transformCoordinates needs the old mapSrid as the source CRS, so the
     * field is assigned only afterwards. The final notify pushes the reprojected list to the GUI
     * and the backup.
     */
    @Override
    protected void onMapChange(int selectedMapCrs) {
        setSridInModules(selectedMapCrs);
        transformCoordinates(this.mapSrid, selectedMapCrs);
        this.mapSrid = selectedMapCrs;
        notifyCoordinatesChanged();
        super.onMapChange(selectedMapCrs);
    }

    /**
     * Also pushes the current coordinate array to the GUI. In onMapChange this is still the
     * untransformed list until notifyCoordinatesChanged runs.
     */
    private void setSridInModules(int srid) {
        surveyGui.updateSrid(srid);
        surveyGui.updateGeometry(getCoordinatesArray());
        surveySource.updateSrid(srid);
    }

    private Integer getEditVertexIndex() {
        return editVertexIndex;
    }

    /**
     * Asks for confirmation only when the change watcher saw a change. Otherwise it ends the
     * survey by posting a STOP_SURVEY event on the default EventBus.
     */
    @Override
    public void onBackPressed() {
        if (surveyChangeWatcher.isFeatureChanged()) {
            SurveyDialogs.confirmCancelDialog(getMapView().getContext());
        } else {
            EventBus.getDefault().post(new MapViewExtendedEvent(MapViewExtendedEvent.EventType.STOP_SURVEY));
        }
    }

    /**
     * Writes every field needed to rebuild the tool, including the source's edit-vertex mode.
     * editVertexIndex is written only when it is set, which is why the restore code checks
     * containsKey.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(SURVEY_TABLE_NAME_KEY, layerTableName);
        if (pk_uid != null) {
            outState.putLong(SURVEY_PK_UID_KEY, pk_uid);
        }
        outState.putParcelableArrayList(SURVEY_LAYER_ATTRIBUTES_KEY, layerAttributes);
        outState.putSerializable(SURVEY_OPERATION_MODE_KEY, operationMode);
        outState.putParcelableArrayList(SURVEY_COORDINATES_KEY, new ArrayList<>(measuredCoordinates.getList()));
        outState.putBoolean(SURVEY_SOURCE_EDIT_MODE, surveySource.inEditVertexMode());
        outState.putString(SURVEY_OBJECT_UUID_KEY, uuid);
        outState.putInt(SURVEY_OBJECT_TARGET_SRID_KEY, measurementSrid);
        outState.putInt(SURVEY_MAPLAYER_ID_KEY, mapLayerId);
        if (editVertexIndex != null)
            outState.putInt(SURVEY_SOURCE_EDIT_VERTEX_INDEX, editVertexIndex);

        surveyChangeWatcher.onSaveInstanceState(outState);

        surveySource.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Turns a haptic notification into a GPS alert and broadcasts it locally. Nothing is sent when
     * the validator returns EMPTY_ALERT.
     */
    @Override
    public void hapticNotify(HapticFeedback.NotificationEvents notificationEvent) {
        GpsPacketValidator.GpsPacketAlert gpsAlert = GpsPacketValidator.getPacketAlertFor(
                getMapView().getContext(), notificationEvent);

        if (!GpsPacketValidator.GpsPacketAlert.EMPTY_ALERT.equals(gpsAlert)) {
            Intent intent = new Intent("mapView:showGpsAlert");
            intent.putExtra("gpsAlert", gpsAlert);
            getMapComponent().getLocalBroadcastManager().sendBroadcast(intent);
        }
    }

    @Override
    public void addNewPoint(SurveyCoordinateWithMeta newPoint) {
        addCoordinate(-1, newPoint);
    }

    @Override
    public void modPoint(Integer pointIndex, SurveyCoordinateWithMeta newPoint) {
        modCoordinate(pointIndex, newPoint);
    }

    /**
     * The extent is computed from the current operation mode and coordinates. The helper may throw
     * InvalidExtentException, which is passed on to the source.
     */
    @Override
    public Polygon getGeometryExtent() throws InvalidExtentException {
        return SurveyGeometryHelper.getGeometryExtent(operationMode, measuredCoordinates.getCoordinates());
    }

    @Override
    public void invalidateMap() {
        invalidateMapView();
    }

    /**
     * Hands the coordinate list and the shift to the geometry helper, redraws the GUI from the
     * list, and returns the extent recomputed after the move.
     */
    @Override
    public Polygon moveGeometry(double shiftX, double shiftY) throws InvalidExtentException {
        SurveyGeometryHelper.moveGeometry(measuredCoordinates.getCoordinates(), shiftX, shiftY);
        surveyGui.updateGeometry(getCoordinatesArray());
        return getGeometryExtent();
    }

    @Override
    public void rotateGeometry(double angle) throws InvalidExtentException {
        SurveyGeometryHelper.rotateGeometry(operationMode, measuredCoordinates.getCoordinates(), angle);
        surveyGui.updateGeometry(getCoordinatesArray());
    }

    /**
     * Replaces the whole list with the helper's new polygon, marking every vertex as MANUAL in the
     * current map CRS and the project EPSG.
     */
    @Override
    public Polygon expandGeometry(GeometryShape geometryShape, double xShift, Polygon originalExtent) {
        Polygon newShape = SurveyGeometryHelper.expandGeometry(geometryShape, measuredCoordinates.getCoordinates(), xShift, originalExtent);
        measuredCoordinates.clear();
        measuredCoordinates = new ListOfSurveyCoordinatesWithMeta(newShape.getCoordinates(), mapSrid, AppProperties.getInstance().getProjectEpsg(), SurveyMethod.MANUAL);
        surveyGui.updateGeometry(getCoordinatesArray());
        return newShape;
    }


    @Override
    public void setPreviewSourceOfMagnifier(MapViewMagnifier.PreviewSource previewSource) {
        setMagnifierPreviewSource(previewSource);
    }

    /**
     * Switches back to the source used before the last one. SurveySourceType.valueOf throws
     * IllegalArgumentException if the stored name is not a known type.
     */
    @Override
    public void restorePreviousSurveyTool() {
        AppProperties appProperties = AppProperties.getInstance();
        setSurveySource(SurveySourceType.valueOf(appProperties.getMeasurementToolBeforeLastMode()));
        reloadMapButtons();
    }

    private void transformCoordinates(int oldCrs, int targetCrs) {
        measuredCoordinates.transformCoordinates(oldCrs, targetCrs);
    }

    private Coordinate[] getCoordinatesArray() {
        return measuredCoordinates.getCoordinatesArray();
    }

    /**
     * Central refresh after any coordinate change: backup file, GUI geometry, survey button,
     * toolbar enablement, clearing of the error marker, and map redraw, in that order.
     */
    private void notifyCoordinatesChanged() {
        Coordinate[] coordinateArray = getCoordinatesArray();
        surveyToolFileBackup.updateGeometry(measuredCoordinates);
        surveyGui.updateGeometry(coordinateArray);
        updateSurveyButtonState();
        refreshButtonsState();
        surveyGui.markGeometryError(null);
        invalidateMap();

        // An empty list counts as "cleared" only for a new feature. Removing every point of an
        // existing feature (pk_uid set) is still reported as a change.
        if (coordinateArray.length == 0 && pk_uid == null)
            surveyChangeWatcher.geometryCleared();
        else
            surveyChangeWatcher.geometryChanged();
    }

    /**
     * The add-measurement button shows its edit state only when at least one point exists.
     */
    private void updateSurveyButtonState() {

        MapViewExtended mv = (MapViewExtended) getMapView();
        mv.setAddMeasurementButtonInEditMode(measuredCoordinates == null || measuredCoordinates.isEmpty() ? false : true);
    }

    /**
     * When the list is already at the mode's maxPoints, the last point is dropped before
     * inserting. For example, with maxPoints 1 a second point replaces the first, even when an
     * explicit index is given.
     */
    private void addCoordinate(int pointIndex, SurveyCoordinateWithMeta coord) {
        if (measuredCoordinates.size() == operationMode.maxPoints) {
            measuredCoordinates.remove(measuredCoordinates.size() - 1);
        }
        // -1 appends the point at the end
        if (pointIndex == -1) {
            measuredCoordinates.add(coord);
        } else {
            measuredCoordinates.add(pointIndex, coord);
        }

        notifyCoordinatesChanged();
    }

    /**
     * LAST_POINT_ID removes the last point and null does nothing. After a removal the selection is
     * cleared, and an emptied list leaves edit mode and unselects the pencil button.
     */
    private void removeCoordinate(Integer toRemove) {
        if (toRemove == LAST_POINT_ID) {
            measuredCoordinates.remove(measuredCoordinates.size() - 1);
        } else if (toRemove == null) {
            return;
        } else {
            measuredCoordinates.remove(toRemove);
        }
        setEditVertexIndex(null);
        notifyCoordinatesChanged();

        if (measuredCoordinates.size() == 0) {
            setEditVertexMode(false);
            editButton.setSelected(false);
        }
    }

    /**
     * Replaces a vertex by removing it and inserting the new one at the same index, or at the end
     * for LAST_POINT_ID. A null index changes nothing but still triggers a full refresh.
     */
    private void modCoordinate(Integer vertexIdx, SurveyCoordinateWithMeta newVertex) {
        if (vertexIdx == LAST_POINT_ID) {
            measuredCoordinates.remove(measuredCoordinates.size() - 1);
            measuredCoordinates.add(newVertex);

        } else if (vertexIdx != null) {
            measuredCoordinates.remove(vertexIdx);
            measuredCoordinates.add(vertexIdx.intValue(), newVertex);
        }

        notifyCoordinatesChanged();
    }

    /**
     * Clears every point, the selection and edit mode, then refreshes everything through
     * notifyCoordinatesChanged.
     */
    public void removeAllCoordinates() {
        measuredCoordinates.clear();
        setEditVertexIndex(null);
        setEditVertexMode(false);
        editButton.setSelected(false);
        notifyCoordinatesChanged();
    }

    /**
     * Shows a toast instead of removing when there are no points.
     */
    private void removeLastCoordinate() {
        if (measuredCoordinates.size() > 0) {
            removeCoordinate(measuredCoordinates.size() - 1);
        } else {
            Toast.makeText(getMapView().getContext(), R.string.gps_measurment_remove_geometry_no_geometry, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The source adjusts its own buttons from the point count. The pencil button is enabled only
     * when at least one point exists.
     */
    private void refreshButtonsState() {
        surveySource.refreshButtonsState(measuredCoordinates.size());
        editButton.setEnabled(measuredCoordinates.size() == 0 ? false : true);
    }

    /**
     * Refuses to start when the surveys feature is disabled. It takes a wake lock and hides the
     * scale bar and zoom buttons until finishTool restores them.
     */
    @Override
    protected void executeTool() {
        if (AppFeatures.getInstance().stateOfSurveys().equals(AppFeatureState.DISABLED)) {
            throw new IllegalStateException("Surveys are not available in this app");
        }

        surveyChangeWatcher = new SurveyChangeWatcher(null);
        multimediaRemover = new SurveyMultimediaRemover();

        MapViewExtended mapView = (MapViewExtended) getMapView();
        wakeLock = SurveyToolHelper.setWakeLock(getMapView().getContext(), null, true);
        mapView.setVisibilityOfScaleBar(false);
        mapView.setZoomButtonsState(false);
        mapView.setAddMeasurementButtonSelection(true);
        mapSrid = AppProperties.getInstance().getSelectedMapCrs();
        boolean shouldStart = true;
        // A tool built from a Bundle already has its attributes, so it only reinitialises the
        // backup file from its current state. Otherwise loadLayer reads the backup, the database
        // and the layer definition.
        if (!isLayerLoaded()) {
            shouldStart = loadLayer(layerTableName, pk_uid);
        } else {
            if (surveyToolFileBackup == null)
                surveyToolFileBackup = new SurveyToolXmlFileBackup();
            surveyToolFileBackup.initFile(uuid, mapSrid, layerTableName);
            surveyToolFileBackup.updateAttributes(layerAttributes);
            surveyToolFileBackup.updateGeometry(measuredCoordinates);
        }
        if (shouldStart) {

            // The source is created before the GUI, and the GUI before setSridInModules, because
            // setSridInModules calls into both.
            loadLastSurveySource();
            surveyGui = new SurveyGui(mapView, operationMode);
            setSridInModules(mapSrid);
            surveyGui.updateGeometry(getCoordinatesArray());
            super.executeTool();

            // Edit mode is applied only once at startup. An existing feature without it is
            // scrolled into view instead.
            if (startWithEditMode) {
                setEditVertexMode(true);
                startWithEditMode = false;
            } else if (pk_uid != null) {
                SurveyToolHelper.moveToRecentSurvey(getMapView(), measuredCoordinates.getCoordinates());
            }
        } else {
            // loadLayer returns false when the layer has no attributes. The tool then shows a
            // toast and cancels, which also deletes any multimedia files it added.
            Toast.makeText(MapComponent.getInstance().getAppContext(), R.string.gps_measurment_edit_object_cannot_start,
                    Toast.LENGTH_SHORT).show();
            cancelMeasurement();
        }
    }

    private boolean isLayerLoaded() {
        return layerAttributes != null && layerAttributes.size() > 0;
    }

    /**
     * Allowed only while no points are measured, otherwise it throws. The backup file is deleted
     * before loadLayer so that the old backup is not restored into the new layer.
     */
    public void reloadTool(String layerTableName, Long pk_uid) {
        if (canChangeLayer()) {
            this.layerTableName = layerTableName;
            this.pk_uid = pk_uid;
            this.uuid = null;
            startWithEditMode = false;
            measuredCoordinates.clear();
            surveyToolFileBackup.deleteFile();
            loadLayer(layerTableName, pk_uid);
            surveySource.updateOperationMode(operationMode);
            surveyGui.updateOperationMode(operationMode);
            surveyGui.updateGeometry(getCoordinatesArray());
            setEditVertexMode(false);

            // Runs after the GUI update so that a loaded feature is centred; with pk_uid null the
            // list here holds only whatever loadLayer restored.
            SurveyToolHelper.moveToRecentSurvey(getMapView(), measuredCoordinates.getCoordinates());

            reloadSurveyLayer();
            reloadMapButtons();
        } else {
            throw new IllegalStateException();
        }


    }

    /**
     * Prepares for the next new feature after a save. pk_uid and uuid are cleared and the backup
     * deleted first, so loadLayer takes its random-UUID branch and starts with fresh attribute
     * values.
     */
    private void restartTool() {
        measuredCoordinates.clear();
        surveyGui.updateGeometry(new Coordinate[0]);
        this.pk_uid = null;
        this.uuid = null;
        surveyToolFileBackup.deleteFile();
        loadLayer(layerTableName, pk_uid);
        updateSurveyButtonState();
        reloadSurveyLayer();
        setEditVertexMode(false);
        surveySource.cancelRequests();

        surveyChangeWatcher = new SurveyChangeWatcher(null);
        multimediaRemover.onRestoreState(null);
        refreshButtonsState();
    }

    /**
     * Drops the measurement and memory caches so that the layer is redrawn with the feature just
     * saved or reloaded.
     */
    private void reloadSurveyLayer() {
        MapViewBase mapView = getMapView();
        mapView.getMapComponent().clearMeasurementCache(true);
        mapView.getMapComponent().clearMemoryCache(true);
        mapView.getMapComponent().invalidateMapView();
    }

    /**
     * Rebuilds the list from the saved coordinates and then restores the edit mode, the pencil
     * state and the selection. The change watcher is replaced only after notifyCoordinatesChanged,
     * so the saved watcher state, not the change reported by this refresh, is what remains.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        measuredCoordinates = new ListOfSurveyCoordinatesWithMeta(savedInstanceState.<SurveyCoordinateWithMeta>getParcelableArrayList(SURVEY_COORDINATES_KEY));
        surveyGui.updateGeometry(getCoordinatesArray());
        surveyToolFileBackup.updateGeometry(measuredCoordinates);

        setEditVertexMode(savedInstanceState.getBoolean(SURVEY_SOURCE_EDIT_MODE));
        if (savedInstanceState.containsKey(SURVEY_SOURCE_EDIT_MODE)) {
            editButton.setSelected(savedInstanceState.getBoolean(SURVEY_SOURCE_EDIT_MODE));
        }
        if (savedInstanceState.containsKey(SURVEY_SOURCE_EDIT_VERTEX_INDEX)) {
            setEditVertexIndex(savedInstanceState.getInt(SURVEY_SOURCE_EDIT_VERTEX_INDEX));
        }

        surveySource.onRestoreInstanceState(savedInstanceState);
        refreshButtonsState();
        updateSurveyButtonState();

        invalidateMapView();
        notifyCoordinatesChanged();

        surveyChangeWatcher = new SurveyChangeWatcher(savedInstanceState);
        multimediaRemover.onRestoreState(savedInstanceState);
    }

    /**
     * Undoes what executeTool set up: map controls, GUI and source resources, the backup file and
     * the wake lock. super.finishTool runs last.
     */
    @Override
    protected void finishTool() {
        measuredCoordinates.clear();
        MapViewBase mapView = getMapView();
        reloadSurveyLayer();
        mapView.setVisibilityOfScaleBar(true);
        mapView.setZoomButtonsState(true);
        if (mapView instanceof MapViewExtended) {
            ((MapViewExtended) mapView).setAddMeasurementButtonSelection(false);
            updateSurveyButtonState();
        }
        if (surveyGui != null)
            surveyGui.recycle();
        if (surveySource != null)
            surveySource.recycle();
        surveyToolFileBackup.deleteFile();
        SurveyToolHelper.setWakeLock(getMapView().getContext(), wakeLock, false);

        super.finishTool();
    }

    /**
     * Returns null when the map view's context is not a TaxusOrmLiteActivity. The QueryHelper and
     * AMLDatabase calls here receive that value unchanged.
     */
    private MetaDatabaseHelper getHelper() {
        MetaDatabaseHelper helper = null;
        Context context = getMapView().getContext();
        if (context instanceof TaxusOrmLiteActivity) {
            helper = (MetaDatabaseHelper) ((TaxusOrmLiteActivity) context).getHelper();
        }

        return helper;
    }

    /**
     * SRID of the map view's reference system. It is used for database reads and writes, while
     * mapSrid comes from AppProperties.
     */
    private int getCurrentMapSrid() {
        return MapComponent.getInstance().getMapViewSettings().getMapReferenceSystem().getSRID();
    }

    /**
     * Attribute values are taken first from the database row when pkuid is given, otherwise from a
     * valid backup file, otherwise from defaults. A valid backup also supplies the CRS, GUID,
     * layer name and coordinates. Returns false when the layer has no attributes. An SQLException
     * becomes an IllegalStateException.
     */
    private boolean loadLayer(String layerTableName, Long pkuid) {

        try {
            this.layerTableName = layerTableName;

            GeometryWithDataRow geometryWithDataRow = null;
            Map<String, String> attributesWithValues = null;
            XmlFileBackupContent backupContent;
            if (SurveyToolXmlFileBackup.backupFileExists()) {
                backupContent = surveyToolFileBackup.loadFromFile();

                if (backupContent != null && backupContent.isValid()) {
                    // A backup CRS of 0 or less keeps the previous measurementSrid as the CRS for
                    // reading the backed-up coordinates.
                    if (backupContent.getCrs() > 0) {
                        measurementSrid = backupContent.getCrs();
                    }

                    uuid = backupContent.getGuid();
                    this.layerTableName = backupContent.getLayer();
                    attributesWithValues = backupContent.getAttributes();
                } else {
                    backupContent = null;
                }
            } else {
                backupContent = null;
            }


            List<LayerVectorAttribute> attributeList = QueryHelper.getAttributesForVectorLayer(getHelper(), this.layerTableName);
            if (null == attributeList || attributeList.size() == 0) return false;

            // The first geometry-typed attribute sets the operation mode; later ones are ignored.
            ArrayList<LayerVectorAttribute> attList = new ArrayList<>(attributeList);
            for (LayerVectorAttribute attr : attList) {
                if (LayerVectorAttributeType.isGeometryAttribute(attr.getTypeEnum())) {
                    setOperationMode(attr.getTypeEnum());
                    break;
                }
            }
            // Backup geometry is read before layerAttributes is rebuilt. This overload does not
            // use attributes, and the result is appended to any coordinates already in the list.
            if (backupContent != null) {
                loadGeometry(backupContent.getCoordinatesWithMeta(), measurementSrid);
            }

            layerAttributes = new ArrayList<>();

            // Three ways to identify the feature: an existing primary key loads its row and GUID,
            // a GUID from a backup looks up its primary key, and otherwise a fresh random UUID
            // marks a new feature.
            if (pkuid != null) {

                geometryWithDataRow = AMLDatabase.getInstance()
                        .getGeometryForEdit(getHelper(), pkuid, this.layerTableName, attList, getCurrentMapSrid());
                attributesWithValues = geometryWithDataRow.data;
                uuid = AMLDatabase.getInstance().getGeometryGuid(this.layerTableName, this.pk_uid);
            } else if (uuid != null) {
                // look up pk_uid by uuid
                this.pk_uid = AMLDatabase.getInstance().getGeometryPkUid(this.layerTableName, uuid);
            } else {
                uuid = UUID.randomUUID().toString();
            }
            // Must run before the database geometry is loaded below, because that loadGeometry
            // overload reads per-point metadata from these attribute values.
            loadAttributeValues(attList, attributesWithValues, layerAttributes);

            if (surveyToolFileBackup == null)
                surveyToolFileBackup = new SurveyToolXmlFileBackup();
            surveyToolFileBackup.initFile(uuid, mapSrid, this.layerTableName);

            surveyToolFileBackup.updateAttributes(layerAttributes);


            // Database geometry replaces any coordinates restored from a backup.
            if (geometryWithDataRow != null) {
                measuredCoordinates.clear();
                loadGeometry(geometryWithDataRow.geometry, getCurrentMapSrid());
            }
            // Set last, so measurementSrid ends up as the layer's SRID even when a backup CRS was
            // used above.
            mapLayerId = QueryHelper.getMapLayerForMeasurementLayer(getHelper(), this.layerTableName).getId();
            measurementSrid = QueryHelper.getVectorLayerSrid(getHelper(), this.layerTableName);

            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            throw new IllegalStateException("Cannot load attributes of: " + this.layerTableName);
        }
    }

    /**
     * Builds one value per non-geometry attribute, appending to the given list, with the
     * attribute's dictionary entries as choices. With a value map, a column missing from the map
     * gives a null value. Without a map, autonumber columns get a default and all others get an
     * empty string.
     */
    protected void loadAttributeValues(List<LayerVectorAttribute> list, Map<String, String> attributesWithValues,
                                       ArrayList<LayerAttributeValue> layerAttributes) {
        for (LayerVectorAttribute layerAttribute : list) {
            if (!LayerVectorAttributeType.isGeometryAttribute(layerAttribute.getTypeEnum())) {
                final ArrayList<String> listDict = new ArrayList<>();
                if (layerAttribute.getDictionary() != null && layerAttribute.getDictionary().size() > 0) {
                    for (LayerVectorAttributeDict layerDictionary : layerAttribute.getDictionary()) {
                        listDict.add(layerDictionary.getValue());
                    }
                }
                LayerAttributeValue item;
                if (attributesWithValues != null) {
                    item = new LayerAttributeValue(layerAttribute.getName(), layerAttribute.getColumnName(), attributesWithValues.get(layerAttribute.getColumnName()),
                            layerAttribute.getLength(), layerAttribute.getTypeEnum(), layerAttribute.isRequired(),
                            layerAttribute.isVisible(), listDict);
                } else {
                    item = new LayerAttributeValue(layerAttribute.getName(), layerAttribute.getColumnName(), getValueIfAttributeIsAutonumber(layerAttribute),
                            layerAttribute.getLength(), layerAttribute.getTypeEnum(), layerAttribute.isRequired(),
                            layerAttribute.isVisible(), listDict);
                }


                layerAttributes.add(item);
            }
        }
    }

    /**
     * Suggests the next autonumber as the column's current maximum plus one. For example, a
     * maximum of 41 gives "42".
     */
    private String getValueIfAttributeIsAutonumber(LayerVectorAttribute layerAttribute) {
        if (layerAttribute.getTypeEnum().equals(LayerVectorAttributeType.AUTONUMBER)) {
            return String.valueOf(AMLDatabase.getInstance().getMaxAttributeForColumnNotNull(layerAttribute.getColumnName(), layerTableName) + 1);
        }
        return "";
    }

    private boolean inEditMode() {
        return pk_uid != null;
    }

    /**
     * Converts a stored geometry into survey coordinates in mapSrid, reprojecting only when the
     * CRSs differ. Every point receives the same metadata parsed from the feature's attribute
     * values. A null geometry or a CRS of 0 or less loads nothing.
     */
    private void loadGeometry(Geometry geometry, int sourceCrs) {
        final SRSTransformation transformation;

        if (geometry != null && sourceCrs > 0) {

            if (sourceCrs != mapSrid) {
                transformation = new SRSTransformation(sourceCrs, mapSrid);
            } else {
                transformation = null;
            }
            for (Coordinate coordinate : geometry.getCoordinates()) {
                final SurveyCoordinateWithMeta coord = new SurveyCoordinateWithMeta(new Coordinate(), mapSrid,
                        AppProperties.getInstance().getProjectEpsg(), SurveyMethod.UNKNOWN);

                if (transformation == null) {
                    coord.setCoordinate(coordinate, mapSrid);
                } else {
                    coord.setCoordinate(transformation.getTransformation().transform(coordinate), mapSrid);
                }
                for (LayerAttributeValue attr : layerAttributes) {
                    switch (attr.getAttrType()) {
                        case PDOP:
                            coord.setPdop(NumberUtils.parseFloat(attr.getAttrTextValue()));
                            break;
                        case HRMS:
                            coord.setHrms(NumberUtils.parseFloat(attr.getAttrTextValue()));
                            break;
                        case VRMS:
                            coord.setVrms(NumberUtils.parseFloat(attr.getAttrTextValue()));
                            break;
                        case HEIGHT_ABOVE_SEA_LEVEL:
                            coord.setHeightAboveSeaLevel(NumberUtils.parseFloat(attr.getAttrTextValue()));
                            break;
                        case HEIGHT_OF_GEOID:
                            coord.setHeightOfGeoid(NumberUtils.parseFloat(attr.getAttrTextValue()));
                            break;
                        case FIXED_SATS:
                            coord.setFixedSats(NumberUtils.parseInteger(attr.getAttrTextValue()));
                            break;
                        case SURVEY_METHOD:
                            coord.setSurveyMethods(attr.getAttrTextValue());
                            break;
                        default:
                    }
                }
                measuredCoordinates.add(coord);
            }
            // For lines and polygons, a duplicated closing point is dropped. For example, a ring
            // A, B, C, A becomes A, B, C, and is only checked once the polygon's minimum point
            // count is reached.
            if ((OperationMode.MEASURE_POLYGON.equals(operationMode) || OperationMode.MEASURE_LINE.equals(operationMode))
                    && measuredCoordinates.size() >= OperationMode.MEASURE_POLYGON.minPoints && measuredCoordinates.get(0).getCoordinate().equals(measuredCoordinates.get(measuredCoordinates.size() - 1).getCoordinate()))
                measuredCoordinates.remove(measuredCoordinates.size() - 1);
            SurveyToolHelper.zoomToGeometry(getMapView(), measuredCoordinates.getCoordinates());
            updateSurveyButtonState();
        }
    }

    /**
     * Like the Geometry overload, but each point keeps its own survey methods, heights, DOP, RMS
     * and satellite count from the backup list.
     */
    private void loadGeometry(ListOfSurveyCoordinatesWithMeta list, int sourceCrs) {
        final SRSTransformation transformation;

        if (list != null && sourceCrs > 0) {

            if (sourceCrs != mapSrid) {
                transformation = new SRSTransformation(sourceCrs, mapSrid);
            } else {
                transformation = null;
            }
            for (SurveyCoordinateWithMeta coordinate : list.getList()) {
                final SurveyCoordinateWithMeta coord = new SurveyCoordinateWithMeta(new Coordinate(), mapSrid,
                        AppProperties.getInstance().getProjectEpsg(), SurveyMethod.UNKNOWN);

                if (transformation == null) {
                    coord.setCoordinate(coordinate.getCoordinate(), mapSrid);
                } else {
                    coord.setCoordinate(transformation.getTransformation().transform(coordinate.getCoordinate()), mapSrid);
                }
                coord.setSurveyMethods(coordinate.getSurveyMethods());
                coord.setHeightAboveSeaLevel(coordinate.getHeightAboveSeaLevel());
                coord.setHeightOfGeoid(coordinate.getHeightOfGeoid());
                coord.setPdop(coordinate.getPdop());
                coord.setHrms(coordinate.getHrms());
                coord.setVrms(coordinate.getVrms());
                coord.setFixedSats(coordinate.getFixedSats());
                measuredCoordinates.add(coord);
            }
            if ((OperationMode.MEASURE_POLYGON.equals(operationMode) || OperationMode.MEASURE_LINE.equals(operationMode))
                    && measuredCoordinates.size() >= OperationMode.MEASURE_POLYGON.minPoints && measuredCoordinates.get(0).getCoordinate().equals(measuredCoordinates.get(measuredCoordinates.size() - 1).getCoordinate()))
                measuredCoordinates.remove(measuredCoordinates.size() - 1);
            SurveyToolHelper.zoomToGeometry(getMapView(), measuredCoordinates.getCoordinates());
            updateSurveyButtonState();
        }
    }

    /**
     * Falls back to the GPS source when no previous source is stored.
     */
    private void loadLastSurveySource() {
        String lastSurveySourceName = AppProperties.getInstance().getMeasurementToolLastMode();
        if (StringUtils.isNullOrEmpty(lastSurveySourceName)) {
            setSurveySource(SurveySourceType.GPS);
        } else {
            setSurveySource(SurveySourceType.valueOf(lastSurveySourceName));
        }
    }

    /**
     * Multi-geometry types map to the same single-geometry modes. Any other type leaves
     * operationMode unchanged.
     */
    private void setOperationMode(LayerVectorAttributeType type) {
        switch (type) {
            case POINT:
                operationMode = OperationMode.MEASURE_POINT;
                break;
            case LINESTRING:
            case MULTILINESTRING:
                operationMode = OperationMode.MEASURE_LINE;
                break;
            case POLYGON:
            case MULTIPOLYGON:
                operationMode = OperationMode.MEASURE_POLYGON;
                break;
        }
    }

    @Override
    public void drawOnMapView(Canvas canvas, Paint paint) {
        surveySource.drawOnMapView(canvas);
        super.drawOnMapView(canvas, paint);
    }

    /**
     * The buttons depend on the current source, edit mode and operation mode, which is why
     * reloadMapButtons rebuilds them from scratch. onClick dispatches on each view's tag compared
     * with these drawable ids.
     */
    @Override
    public boolean addMapToolbarItems(MapViewBase mapView) {
        MapView mv = (MapView) mapView;


        surveyMode = addMultiImageButtonToMapToolbar(mv, R.layout.button_survey_mode, null, this);
        surveyMode.switchPickedButton(surveySource.getSurveySourceIconRes());

        editButton = addImageButtonToMapToolbar(mv, null, R.drawable.common_pencil, true, this, null);
        editButton.setSelected(surveySource.inEditVertexMode());
        editButton.setEnabled(measuredCoordinates.size() == 0 ? false : true);

        // Point mode has no vertex editing, so the pencil is hidden and no remove button is added.
        if (OperationMode.MEASURE_POINT.equals(operationMode)) {
            editButton.setVisibility(View.GONE);
        }
        surveySource.addMapButtons(this, mv);

        if (!OperationMode.MEASURE_POINT.equals(operationMode)) {
            if (surveySource.inEditVertexMode()) {
                // The remove button also gets this tool as its long-click listener, so a long
                // press offers to remove all points. In edit mode it removes the selected vertex
                // instead of the last one.
                addImageButtonToMapToolbar(mv, null, R.drawable.layer_measurement_remove_point, true, this, this);
            } else {
                addImageButtonToMapToolbar(mv, null, R.drawable.layer_measurement_remove_last_point, true, this, this);
            }
        }
        addImageButtonToMapToolbar(mv, null, R.drawable.layer_measurement_apply, true, this, null);

        return true;
    }

    @Override
    public void reloadMapButtons() {
        clearToolbar();
        addMapToolbarItems(getMapView());
    }

    public Integer getMeasuredLayerId() {
        return mapLayerId;
    }

    /**
     * Does nothing and returns false when the requested source is already active. Otherwise the
     * old source is recycled, its edit mode is carried over, the choice is stored for the next
     * start, and true tells the caller to rebuild the toolbar.
     */
    private boolean setSurveySource(SurveySourceType surveySourceType) {
        if (surveySource == null || !surveySourceType.equals(surveySource.getSurveyType())) {
            final boolean editMode;
            if (surveySource != null) {
                editMode = surveySource.inEditVertexMode();
                surveySource.recycle();

            } else {
                editMode = false;
            }
            AppProperties instance = AppProperties.getInstance();
            // This local shadows the mapSrid field and reads the selected map CRS from
            // AppProperties.
            int mapSrid = instance.getSelectedMapCrs();
            switch (surveySourceType) {
                case GPS:
                    surveySource = new SurveySourceGps(getMapView(), operationMode, mapSrid);
                    break;

                case RANGEFINDER:
                    surveySource = new SurveySourceRangefinder(getMapView(), operationMode, mapSrid);
                    break;

                case MANUAL:
                    surveySource = new SurveySourceManual(getMapView(), operationMode, mapSrid);
                    break;
            }

            surveySource.registerSurveyComm(this);
            surveySource.editVertexMode(editMode);
            instance.setMeasurementToolLastMode(surveySourceType.toString());
            surveySource.afterStart();

            return true;
        }
        return false;
    }

    @Override
    public void onSwitchMultiImageButton(Integer iconId) {
        boolean needReload = false;
        if (iconId == R.drawable.layer_measurement_gps_method_ext) {
            needReload = setSurveySource(SurveySourceType.GPS);
        } else if (iconId == R.drawable.layer_measurement_rangefinder_method_ext) {
            needReload = setSurveySource(SurveySourceType.RANGEFINDER);
        } else if (iconId == R.drawable.layer_measurement_manual_method_ext) {
            needReload = setSurveySource(SurveySourceType.MANUAL);
        }
        if (needReload) {
            reloadMapButtons();
        }
    }

    @Override
    public void onClick(View v) {
        // The cast assumes every clickable button was tagged with its drawable id.
        int id = (Integer) v.getTag();

        if (id == R.drawable.layer_measurement_remove_last_point) {
            removeLastCoordinate();
            invalidateMapView();
        } else if (id == R.drawable.common_pencil) {
            // Toggles the pencil's selection first and then applies the new state as the edit
            // mode.
            v.setSelected(!v.isSelected());
            setEditVertexMode(v.isSelected());
        } else if (id == R.drawable.layer_measurement_remove_point) {
            removeCoordinate(getEditVertexIndex());
        } else if (id == R.drawable.layer_measurement_apply) {
            saveSurvey();
        }

    }

    /**
     * Deletes multimedia files added during this survey before stopping the tool.
     */
    public void cancelMeasurement() {
        multimediaRemover.removeAddedFiles();
        stopCustomTool();
    }

    /**
     * A layer switch through reloadTool is allowed only with no measured points.
     */
    public boolean canChangeLayer() {
        return measuredCoordinates.size() == 0;
    }

    @Override
    public void onParentActivityResult(int requestCode, int resultCode, Intent data) {

        // Handles the SaveSurveyActivity result. SAVED ends an edit or restarts for the next new
        // feature, offering the monitoring dialog first for a monitoring layer. RETURNED copies
        // the edited values back.
        if (SaveSurveyActivity.SAVE_SURVEY_REQUEST == requestCode) {
            if (data.getIntExtra("saveSurveyResultKey", -1) == SaveSurveyActivity.SurveyLayerSaveResult.SAVED) {
                Toast.makeText(MapComponent.getInstance().getAppContext(), R.string.gps_measurment_measurement_saved,
                        Toast.LENGTH_LONG).show();
                if (inEditMode()) {
                    stopCustomTool();
                } else {
                    if (SurveyToolHelper.isMonitoringLayer(getHelper(), layerTableName)) {
                        SurveyDialogs.showAddMonitoringDialog(getMapView().getContext(), layerTableName);
                    }
                    restartTool();
                }
            } else if (data.getIntExtra("saveSurveyResultKey", -1) == SaveSurveyActivity.SurveyLayerSaveResult.RETURNED) {
                // Values are matched to existing attributes by name. Returned attributes with no
                // matching name are ignored.
                final ArrayList<LayerAttributeValue> attributes = data.getParcelableArrayListExtra(SURVEY_LAYER_ATTRIBUTES_KEY);
                if (attributes != null) {
                    for (LayerAttributeValue newAttribute : attributes) {
                        for (LayerAttributeValue oldAttribute : layerAttributes) {
                            if (newAttribute.getAttrName().equals(oldAttribute.getAttrName())) {
                                oldAttribute.setAttrTextValue(newAttribute.getAttrTextValue());
                                break;
                            }
                        }
                    }
                    surveyToolFileBackup.updateAttributes(layerAttributes);
                }
                // A missing flag counts as "not modified". A present flag defaults to true only if
                // it is not a boolean.
                if (data.hasExtra("saveSurveyAttributesModifiedKey") && data.getBooleanExtra("saveSurveyAttributesModifiedKey", true)) {
                    surveyChangeWatcher.attributesChanged();
                }
                multimediaRemover.onRestoreState(data.getExtras());
            }
        }
        super.onParentActivityResult(requestCode, resultCode, data);
    }


    /**
     * Validation failure shows the error and highlights the nearest bad coordinate if there is
     * one. Without editable attributes the feature is saved directly. With editable attributes
     * SaveSurveyActivity is opened and the outcome arrives in onParentActivityResult.
     */
    private void saveSurvey() {
        ValidationError validationError = SurveyGeometryHelper.validateGeometry(operationMode, measuredCoordinates.getCoordinates(), mapSrid, measurementSrid);
        if (validationError != null) {
            SurveyDialogs.showErrorDialog(getMapView().getContext(), validationError.errorMessageResource);
            if (validationError.nearErrorCoordinate != null) {
                surveyGui.markGeometryError(validationError.nearErrorCoordinate);
                SurveyToolHelper.scrollToCoordinate(getMapView(), validationError.nearErrorCoordinate);
                invalidateMap();
            }
        } else {

            // Direct save: the only derived value filled here is the merged survey methods, as in
            // getLayerAttributes. A failed save keeps everything and shows a toast.
            if (!SurveyToolHelper.hasEditableAttributes(layerAttributes)) {
                for (LayerAttributeValue value : layerAttributes) {
                    if (LayerVectorAttributeType.SURVEY_METHOD.equals(value.getAttrType())) {
                        Set<String> set = new HashSet<>();
                        for (SurveyCoordinateWithMeta coordinate : measuredCoordinates.getList()) {
                            for(SurveyMethod method : coordinate.getSurveyMethods()) {
                                set.add(method.toString());
                            }
                        }
                        String merged = StringUtils.mergeItemsWithChar(set, ',');
                        value.setAttrTextValue(merged);
                        break;
                    }
                }
                if (!SurveyToolHelper.saveSurvey(operationMode, layerTableName, uuid, layerAttributes, measuredCoordinates.getCoordinates(), measurementSrid,
                        getCurrentMapSrid(), inEditMode())) {
                    Toast.makeText(getMapView().getContext(), R.string.cannot_save, Toast.LENGTH_SHORT).show();
                    return;
                }
                surveySource.cancelRequests();
                Toast.makeText(MapComponent.getInstance().getAppContext(), R.string.gps_measurment_measurement_saved,
                        Toast.LENGTH_LONG).show();
                if (inEditMode()) {
                    stopCustomTool();
                } else {
                    restartTool();
                }
            } else {
                surveySource.cancelRequests();
                // For a new feature with persistent attributes enabled, files from the previous
                // attempt are removed and the stored attribute values are restored before the form
                // opens.
                if (!inEditMode() && SurveyToolHelper.persistentAttributes()) {
                    multimediaRemover.removeAddedFiles();
                    SurveyToolHelper.restorePersistentAttributes(getHelper(), layerTableName, layerAttributes);
                }
                showAttributesActivity();
            }
        }
    }

    /**
     * Coordinates are sent in the map CRS, with the layer's target SRID, so the activity can do
     * the conversion. The multimedia remover's state travels in the same bundle and comes back in
     * the RETURNED result.
     */
    private void showAttributesActivity() {
        Intent attributesIntent = new Intent(getMapView().getContext(), SaveSurveyActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString(SURVEY_TABLE_NAME_KEY, layerTableName);
        if (pk_uid != null) {
            bundle.putLong(SURVEY_PK_UID_KEY, pk_uid);
        }
        bundle.putSerializable(SURVEY_OPERATION_MODE_KEY, operationMode);
        // getLayerAttributes also fills in the derived values before they are sent.
        bundle.putParcelableArrayList(SURVEY_LAYER_ATTRIBUTES_KEY, getLayerAttributes());
        bundle.putSerializable(SURVEY_COORDINATES_KEY, new ArrayList<>(measuredCoordinates.getCoordinates()));
        bundle.putInt(SURVEY_COORDINATES_SRID_KEY, mapSrid);
        bundle.putBoolean(SURVEY_EDIT_MODE_KEY, inEditMode());
        bundle.putString(SURVEY_OBJECT_UUID_KEY, uuid);
        bundle.putInt(SURVEY_OBJECT_TARGET_SRID_KEY, measurementSrid);
        multimediaRemover.onSaveInstanceState(bundle);
        attributesIntent.putExtras(bundle);
        ((Activity) getMapView().getContext()).startActivityForResult(attributesIntent, SaveSurveyActivity.SAVE_SURVEY_REQUEST);
    }

    /**
     * Does nothing when the mode is unchanged. A change clears the selection, shows or hides the
     * between-points layer and rebuilds the toolbar, because the remove button differs per mode.
     */
    private void setEditVertexMode(boolean editMode) {
        if (surveySource.inEditVertexMode() != editMode) {
            surveySource.editVertexMode(editMode);
            setEditVertexIndex(null);
            surveyGui.showBetweenPointsLayer(editMode);
            reloadMapButtons();
            refreshButtonsState();
        }
    }

    /**
     * Checks the measured coordinates and the map centre against the switch from the current
     * selected CRS to newSrid.
     */
    public boolean isSridChangeSafe(int newSrid) {
        Coordinate mapCenter = JtsGeometryHelper.createCoordinate(getMapComponent().getMapCenter());
        return SurveyToolHelper.isSridChangeSafe(getMapView().getContext(), mapCenter,
                measuredCoordinates.getCoordinates(), AppProperties.getInstance().getSelectedMapCrs(), newSrid);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // The source always sees the event first, and its answer is returned whatever the tool
        // does below.
        boolean handle = surveySource.onTouch(v, event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // In edit mode, touching a between-points marker inserts a MANUAL vertex at that
                // marker's index and selects it. Otherwise the nearest vertex is selected, or null
                // when none is found.
                if (surveySource.inEditVertexMode()) {
                    Integer foundVertexIndex = null;
                    Pair<Integer, Coordinate> betweenPoint = surveyGui.getBetweenPoint(event.getX(), event.getY());
                    if (betweenPoint != null) {
                        final SurveyCoordinateWithMeta coord = new SurveyCoordinateWithMeta(betweenPoint.second, mapSrid,
                                AppProperties.getInstance().getProjectEpsg(), SurveyMethod.MANUAL);
                        addCoordinate(betweenPoint.first, coord);
                        foundVertexIndex = betweenPoint.first;
                    } else {
                        foundVertexIndex = surveyGui.searchVertexIndex(event.getX(), event.getY());
                    }

                    setEditVertexIndex(foundVertexIndex);
                    invalidateMap();
                } else if (surveySource.selectVertexInTouchMode()) {
                    setEditVertexIndex(surveyGui.searchVertexIndex(event.getX(), event.getY()));
                    invalidateMap();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                if (!surveySource.inEditVertexMode() && surveySource.selectVertexInTouchMode()) {
                    setEditVertexIndex(null);
                    invalidateMap();
                }
                break;
        }
        return handle;
    }

    /**
     * Keeps the field, the source and the GUI in step. The GUI gets a real index, so for example
     * LAST_POINT_ID with 5 points selects index 4.
     */
    private void setEditVertexIndex(Integer editVertexIndex) {
        this.editVertexIndex = editVertexIndex;
        surveySource.setEditVertexIndex(editVertexIndex);

        if (editVertexIndex == LAST_POINT_ID) {
            surveyGui.setSelectedPoint(measuredCoordinates.size() - 1);
        } else {
            surveyGui.setSelectedPoint(editVertexIndex);
        }

        invalidateMap();
    }

    /**
     * Replaces the geometry with a shape of the requested area generated at the map centre, and
     * switches straight into vertex editing. A manual source also records the shape and area.
     */
    @Override
    public void onNewPolygonArea(GeometryShape shape, Double surfaceArea) {
        Polygon polygon = ObjectModeHelper.generateGeometry(shape, getMapView().getMapComponent().getMapCenter(),
                surfaceArea,
                getMapView().getMapComponent().getMapViewSettings().getMapReferenceSystem().getSRID());
        measuredCoordinates.clear();
        measuredCoordinates = new ListOfSurveyCoordinatesWithMeta(polygon.getCoordinates(), mapSrid, AppProperties.getInstance().getProjectEpsg(), SurveyMethod.MANUAL);
        surveyGui.updateGeometry(getCoordinatesArray());
        surveySource.editVertexMode(true);
        editButton.setSelected(true);
        surveyGui.showBetweenPointsLayer(true);
        reloadMapButtons();
        refreshButtonsState();
        if (surveySource instanceof SurveySourceManual) {
            SurveySourceManual sourceManual = (SurveySourceManual) surveySource;
            sourceManual.setShapeSize(shape, surfaceArea);
        }
    }

    /**
     * Always consumes the long press. With points present it asks before removing them all.
     */
    @Override
    public boolean onLongClick(View v) {
        if (measuredCoordinates == null || measuredCoordinates.size() == 0) {
            Toast.makeText(getMapComponent().getAppContext(), R.string.gps_measurment_remove_geometry_no_geometry, Toast.LENGTH_LONG).show();
        } else {
            SurveyDialogs.showRemoveAllPointsDialog(getMapView().getContext());
        }
        return true;
    }


    /**
     * Forwards the averaging dialog's result only when the current source implements the feedback
     * interface.
     */
    @Override
    public void onAveragingGpsDialogResult(Boolean result) {
        if (surveySource instanceof AverageGpsPointsDialog.AveragingGpsFeedback) {
            AverageGpsPointsDialog.AveragingGpsFeedback dialogResult = (AverageGpsPointsDialog.AveragingGpsFeedback) surveySource;
            dialogResult.onAveragingGpsDialogResult(result);
        }

    }
}
