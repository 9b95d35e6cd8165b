/*
 * Shows one survey's layer attributes as a list of inflated views, together with a row that gives
 * point coordinates or line length and polygon area worked out from the measured coordinates. It
 * then either saves the survey or hands the edited attributes back to the caller. State comes from
 * Intent extras on first start, or from the saved Bundle later; both use the keys that
 * onSaveInstanceState writes, so loadAttributes reads either one. Adding multimedia goes through a
 * pending MultimediaObjectRequest: onPickNewOrExisting creates it, and the capture, pick or
 * copy-task result appends the file name to the attribute's semicolon-separated value and clears
 * it. A running MultimediaCopyTask is carried across configuration changes, and read-only mode
 * hides the save menu and sends no result on back.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.LayerAttributeValue;
import pl.com.norveno.android.geo.MeasureHelper;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.commons.filepicker.FilePickerHelper;
import pl.com.norveno.android.libs.commons.geo.AreaUnits;
import pl.com.norveno.android.libs.commons.geo.LengthUnits;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.utils.MultimediaLimiterHelper;
import pl.com.norveno.android.libs.mlasextension.dialogs.AddMultimediaDialog;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.OperationMode;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyMultimediaRemover;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyToolHelper;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.geometry.SurveyGeometryHelper;
import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaStorage;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Besides the activity lifecycle, this class receives callbacks from the add-multimedia dialog,
 * from text fields through TextWatcher (which flags modification), from attribute views, and from
 * the copy task when it finishes.
 */
public class SaveSurveyActivity extends TaxusOrmLiteActivity<MetaDatabaseHelper> implements AddMultimediaDialog.AddMultimediaDialogListener, TextWatcher, SurveyAttributesListener, MultimediaCopyTask.MultimediaCopyListener {
    public static final int SAVE_SURVEY_REQUEST = 123;
    /**
     * Result extra that holds SurveyLayerSaveResult.SAVED after a successful save, or RETURNED
     * when the user leaves with back or up.
     */
    public static final String SAVE_SURVEY_RESULT_KEY = "saveSurveyResultKey";

    /**
     * Klucz BooleanExtra mówiący czy attribute zostały zmodyfikowane czy nie.
     */
    public static final String SAVE_SURVEY_ATTRIBUTES_MODIFIED_KEY = "saveSurveyAttributesModifiedKey";

    /**
     * Klucz BooleanExtra mówiący czy widok ma być w trybie tylko do odczytu (tylko przeglądanie).
     */
    public static final String SAVE_SURVEY_READ_ONLY_MODE = "saveSurveyReadOnlyMode";

    /**
     * Klucz Intent Extra dla MultimediaObjectRequest.
     */
    public static final String SAVE_SURVEY_MULTIMEDIA_REQUEST = "saveSurveyRequest";

    /**
     * Table name handed to SurveyToolHelper.saveSurvey.
     */
    protected String layerTableName;
    /**
     * Set only when the bundle contains its key; otherwise it keeps the default 0, which
     * onSaveInstanceState then writes back.
     */
    protected long pkUid;
    /**
     * Chooses how prepareDimensionsRow formats the measurement and which geometry
     * SurveyGeometryHelper builds; a null value hides the dimension row.
     */
    protected OperationMode operationMode;
    protected ArrayList<LayerAttributeValue> layerAttributes;
    /**
     * SRS in which a point's coordinates are displayed; it is also passed to saveSurvey as the
     * target SRID.
     */
    protected int measurementSrid;
    /**
     * Set to true by any text change and by each added multimedia file, copied from
     * AttributeMultimediaActivity's result, and returned to the caller on back.
     */
    protected boolean attributesModified;
    /**
     * Measured vertices, expressed in coordsSrid; for a point only the first one is shown.
     */
    protected ArrayList<Coordinate> coordinates;
    protected int coordsSrid;
    protected String uuid;
    /**
     * Passed straight through to SurveyToolHelper.saveSurvey.
     */
    protected boolean editMode;
    /**
     * When true, loadAttributes skips coordinates, uuid, editMode and both SRIDs, so they keep
     * their defaults (null, 0, false); because coordinates stays null, the dimension row is
     * hidden.
     */
    protected boolean readOnlyMode;

    /**
     * Tracks multimedia files added and removed during this session; its state travels in every
     * bundle sent to AttributeMultimediaActivity or to the caller, and removed files are deleted
     * only after a successful save.
     */
    protected SurveyMultimediaRemover multimediaRemover;
    /**
     * Keyed by attribute name and holding only visible attributes; if two attributes share a name,
     * the later view replaces the earlier entry, although both views are added to the layout.
     */
    protected HashMap<String,View> attributeViews;

    /**
     * Kept across configuration changes through onRetainNonConfigurationInstance, so a copy that
     * is under way can still report its result.
     */
    private MultimediaCopyTask multimediaCopyTask = null;
    /**
     * Non-null between picking new or existing media and the matching result; it is cleared on
     * success and on most failures so an old request is not reused.
     */
    protected MultimediaObjectRequest multimediaRequest;

    @Override
    protected void attachBaseContext(Context base)
    {
        // Wraps the base context through LocaleManager before anything else, so resources load in
        // the language it selects.
        super.attachBaseContext(LocaleManager.updateResources(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set the content view to activity_save_survey.
        setContentView(R.layout.activity_save_survey);
        setTitle(R.string.gps_measurment_save_layer_dialog_title);

        attributeViews = new HashMap<>();

        // TODO: Wyłącz opcję back jeśli tryb readonly
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Intent extras on first creation and the saved state after recreation; both use the same
        // keys, so one loader serves both.
        Bundle args;
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            args = intent.getExtras();
        } else {
            args = savedInstanceState;
        }

        loadAttributes(args);

        // Keep the loaded 'attributesModified' flag unchanged by view creation
        boolean attrsModified = this.attributesModified;

        // loadAttributes must run first, because createViews depends on layerAttributes,
        // readOnlyMode and the coordinates.
        createViews((LinearLayout) findViewById(R.id.attributes_list_view));

        this.attributesModified = attrsModified;

        // After a configuration change, the previous instance's copy task is handed to this
        // activity, so onFinishMultimediaCopyTask reaches the live instance.
        Object lastNonConfigurationInstance = getLastNonConfigurationInstance();
        if(lastNonConfigurationInstance != null) {
            multimediaCopyTask = (MultimediaCopyTask) lastNonConfigurationInstance;
            multimediaCopyTask.setActivity(this);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Null when no copy has been started.
        return multimediaCopyTask;
    }

    protected void loadAttributes(Bundle savedInstanceState) {
        readOnlyMode = savedInstanceState.getBoolean(SAVE_SURVEY_READ_ONLY_MODE, false);
        layerTableName = savedInstanceState.getString("surveyTableNameKey");
        if (savedInstanceState.containsKey("surveyPkUidKey")) {
            pkUid = savedInstanceState.getLong("surveyPkUidKey");
        }
        // A missing key gives null, which prepareDimensionsRow treats as "no measurement".
        operationMode = (OperationMode) savedInstanceState.getSerializable("surveyOperationModeKey");
        layerAttributes = savedInstanceState.getParcelableArrayList("surveyLayerAttributesKey");
        multimediaRequest = savedInstanceState.getParcelable(SAVE_SURVEY_MULTIMEDIA_REQUEST);

        // In read-only mode the modified flag and geometry are not loaded, so nothing can be saved
        // from this state.
        if(!readOnlyMode) {
            attributesModified = savedInstanceState.getBoolean(SAVE_SURVEY_ATTRIBUTES_MODIFIED_KEY, false);
            coordinates = (ArrayList<Coordinate>)savedInstanceState.getSerializable("surveyCoordinatesKey");
            coordsSrid = savedInstanceState.getInt("surveyCoordinatesSridKey");
            uuid = savedInstanceState.getString("surveyObjectUuidKey");
            editMode = savedInstanceState.getBoolean("surveyEditModeKey");
            measurementSrid = savedInstanceState.getInt("surveyObjectTargetSridKey");
        }

        // A fresh remover is built on every load and filled from the same bundle, so file lists
        // written by onSaveInstanceState or by a caller are kept.
        multimediaRemover = new SurveyMultimediaRemover();
        multimediaRemover.onRestoreState(savedInstanceState);
    }


    /**
     * With no attributes it returns before prepareDimensionsRow, so the length and area views stay
     * as the layout defines them.
     */
    protected void createViews(LinearLayout attributesView) {
        if (layerAttributes == null || layerAttributes.size() == 0) {
            return;
        }

        for (LayerAttributeValue attr : layerAttributes){
            // Skipped when the attribute type or the individual value is marked invisible; such
            // attributes get no view and no map entry.
            if (!attr.getAttrType().visible || !attr.isVisible()){
                continue;
            }
            View view = SurveyAttributesViewHelper.inflateAttribute(this, attr, readOnlyMode);
            attributeViews.put(attr.getAttrName(), view);
            attributesView.addView(view);
        }

        prepareDimensionsRow((TextView) findViewById(R.id.survey_length), (TextView) findViewById(R.id.survey_area));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after the views already exist, giving refreshValuesInViews the restored attribute
        // list and the current views.
        refreshValues();
    }

    private void refreshValues(){
        SurveyAttributesViewHelper.refreshValuesInViews(this, attributeViews, layerAttributes);
        // TODO: Odświerz dlugosc i area
    }

    /**
     * Miara dla punktu jest we współrzędnych SRS pomiaru (dla WGS 84 w postaci {szer. geogr.}N/S <br>
     * {dł. geogr.}E/W), a dla linii i polygona liczona w metrach.
     */
    private void prepareDimensionsRow(TextView firstTV, TextView secondTV) {
        // With no mode or no coordinates both views are hidden, for example in read-only mode,
        // where coordinates are never loaded.
        if (operationMode == null || coordinates == null || coordinates.isEmpty()) {
            firstTV.setVisibility(View.GONE);
            secondTV.setVisibility(View.GONE);

            return;
        }

        switch (operationMode) {
            case MEASURE_POINT:
                // A point shows only its first vertex, reprojected through the project's proj4
                // definition when the display SRS differs from the coordinate SRS.
                Coordinate coordinate = coordinates.get(0);

                if (measurementSrid != coordsSrid) {
                    String proj4def = AppProperties.getInstance().getProjectProj4Def();
                    SRSTransformation transformation = new SRSTransformation(
                            coordsSrid, proj4def, measurementSrid);
                    coordinate = transformation.getTransformation().transform(coordinate);
                }

                secondTV.setVisibility(View.VISIBLE);

                // WGS
                if (measurementSrid == SpatialReferenceSystem.WGS84.srid) {
                    firstTV.setText(String.format(Locale.ENGLISH, getString(R.string.gps_measurment_point_wgs_panel_lat),
                        convertDecimalToDegreeString(coordinate.y) + (coordinate.y >= 0 ? "N" : "S")));
                    secondTV.setText(String.format(Locale.ENGLISH, getString(R.string.gps_measurment_point_wgs_panel_lon),
                        convertDecimalToDegreeString(coordinate.x) + (coordinate.x >= 0 ? "E" : "W")));
                } else {
                    // inne SRS
                    DecimalFormat decimalFormat = new DecimalFormat("#.##");
                    secondTV.setText(String.format(Locale.ENGLISH, getString(R.string.gps_measurment_point_pl_panel_y), decimalFormat.format(coordinate.y)));
                    firstTV.setText(String.format(Locale.ENGLISH, getString(R.string.gps_measurment_point_pl_panel_x), decimalFormat.format(coordinate.x)));
                }

                break;
            case MEASURE_LINE:
                // A line shows only its length in metres; secondTV's visibility is not changed
                // here.
                firstTV.setText(String.format(getString(R.string.gps_measurment_line_lenght),
                    MeasureHelper.getLengthWithUnit(this, calcLength(coordinates, coordsSrid),
                        LengthUnits.METER)));
                break;
            case MEASURE_POLYGON:
                secondTV.setVisibility(View.VISIBLE);

                // The area is measured on a geometry built from the coordinates with the SRID it
                // carries, while the perimeter text reuses the raw-coordinate length.
                Geometry surveyGeom = SurveyGeometryHelper.prepareGeometry(
                    operationMode, coordinates, true, coordsSrid);
                secondTV.setText(String.format(getString(R.string.gps_measurment_polygon_area),
                    MeasureHelper.getAreaWithUnit(this, calcArea(surveyGeom), AreaUnits.SQ_METER)));

                firstTV.setText(String.format(getString(R.string.gps_measurment_line_lenght),
                    MeasureHelper.getLengthWithUnit(this, calcLength(coordinates, coordsSrid),
                        LengthUnits.METER)));
                break;
        }
    }

    private static final char DEGREE_CHAR = '\u00B0';

    /**
     * Returns degrees, minutes and seconds of the absolute value; callers add the hemisphere
     * letter. For example, 21.0125 gives d=21, m=(1260.75 % 60)=0 and s=(75645 % 60)=45, so the
     * result is 21°0'45.00".
     */
    private String convertDecimalToDegreeString(double degree) {
        degree = Math.abs(degree);
        int d = (int) degree;
        int m = (int) ((degree * 60) % 60);
        float s = (float) ((degree * 3600) % 60);

        String deg;
        // Seconds are formatted with the default locale, so the decimal separator can be a comma,
        // unlike the Locale.ENGLISH wrapping string.
        deg = "" + d + DEGREE_CHAR + m + "'" + String.format("%.2f", s) + "\"";

        return deg;
    }

    private double calcLength(List<Coordinate> coordinates, int sourceSrid){
        return MeasureHelper.measureLineLength(coordinates, sourceSrid);
    }

    private double calcArea(Geometry geometry){
        return MeasureHelper.measurePolygonArea(geometry, geometry.getSRID());
    }

    /**
     * Linear search that returns the first attribute with a matching name; an unknown name throws
     * instead of returning null.
     */
    private LayerAttributeValue findAttributeByName(String name){
        for (LayerAttributeValue attr : layerAttributes) {
            if (attr.getAttrName().equals(name)){
                return attr;
            }
        }
        throw new IllegalArgumentException("No such attribute: " + name);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save_survey_menu, menu);

        // Returning false stops Android from showing the menu, so read-only mode has no save
        // action.
        if (readOnlyMode){
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        int id = item.getItemId();

        // Up navigation goes through onBackPressed, so it returns the same result bundle as the
        // back key.
        if (id == android.R.id.home){
            onBackPressed();
            return true;
        }

        if (id == R.id.action_save_survey) {
            saveSurvey();
            return true;
        }

        // Other items are passed to onOptionsItemSelected.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // jeśli nie odczyt, to wstaw słownik atrybutów oraz flagę info o tym, że zostały zmodyfikowane
        if (!readOnlyMode) {
            SurveyAttributesViewHelper.readAttributeFields(attributeViews, layerAttributes);
            Intent returnIntent = new Intent();

            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("surveyLayerAttributesKey", layerAttributes);
            bundle.putInt(SAVE_SURVEY_RESULT_KEY, SurveyLayerSaveResult.RETURNED);
            bundle.putBoolean(SAVE_SURVEY_ATTRIBUTES_MODIFIED_KEY, attributesModified);

            multimediaRemover.onSaveInstanceState(bundle);

            returnIntent.putExtras(bundle);

            setResult(RESULT_OK, returnIntent);
            finish();
        }

        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
        // Values typed into the views are collected first so that the saved state holds them
        // rather than the values last loaded.
        SurveyAttributesViewHelper.readAttributeFields(attributeViews, layerAttributes);

        outState.putString("surveyTableNameKey", layerTableName);
        outState.putLong("surveyPkUidKey", pkUid);
        outState.putSerializable("surveyOperationModeKey", operationMode);
        outState.putParcelableArrayList("surveyLayerAttributesKey", layerAttributes);
        outState.putSerializable("surveyCoordinatesKey", coordinates);
        outState.putInt("surveyCoordinatesSridKey", coordsSrid);
        outState.putString("surveyObjectUuidKey", uuid);
        outState.putBoolean("surveyEditModeKey", editMode);
        outState.putBoolean(SAVE_SURVEY_ATTRIBUTES_MODIFIED_KEY, attributesModified);

        outState.putInt("surveyObjectTargetSridKey", measurementSrid);
        outState.putBoolean(SAVE_SURVEY_READ_ONLY_MODE, readOnlyMode);

        outState.putParcelable(SAVE_SURVEY_MULTIMEDIA_REQUEST, multimediaRequest);

        multimediaRemover.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Values are read from the views and validated; if validation fails, nothing is saved and the
     * activity stays open.
     */
    protected void saveSurvey() {
        // Zczytaj atrybuty
        SurveyAttributesViewHelper.readAttributeFields(attributeViews, layerAttributes);
        boolean areAttributesValid = SurveyAttributesViewHelper.validateFields(attributeViews, layerAttributes);

        if(areAttributesValid) {
            SurveyAttributesViewHelper.readAttributeFields(attributeViews, layerAttributes);
            boolean result = SurveyToolHelper.saveSurvey(operationMode, layerTableName, uuid, layerAttributes, coordinates, measurementSrid, coordsSrid, editMode);

            // On a failed save the activity stays open and the removed files are kept, so the user
            // can retry.
            if (!result) {
                // TODO: Wplec bardziej przyjazna wiadomość (info dot. k7id, zadłużenia w bazie)
                Toast.makeText(this, R.string.cannot_save, Toast.LENGTH_SHORT).show();
            } else {
                // Files marked as removed are deleted only once the database write succeeded.
                multimediaRemover.removeRemovedFiles();

                Intent returnIntent = new Intent();
                returnIntent.putExtra(SAVE_SURVEY_RESULT_KEY, SurveyLayerSaveResult.SAVED);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        }
    }

    @Override
    public void openMultimediaAttribute(LayerAttributeValue attribute) {
        // Values are read from the views before leaving so the later rebuild in onActivityResult
        // does not lose edits.
        SurveyAttributesViewHelper.readAttributeFields(attributeViews, layerAttributes);

        Intent i = new Intent(this, AttributeMultimediaActivity.class);

        Bundle bundle = new Bundle();
        bundle.putBoolean(SAVE_SURVEY_READ_ONLY_MODE, readOnlyMode);
        // findType throws if the attribute's type is not PHOTO, MOVIE or RECORD.
        bundle.putSerializable("multimediaType", MultimediaType.findType(attribute.getAttrType()));
        bundle.putString("multimediaObjectUuid", uuid);
        // The current semicolon-separated value is sent as the item list; the edited list returns
        // under the same key with MULTIMEDIA_REQ.
        bundle.putString("multimediaItemsKey", attribute.getAttrTextValue());
        bundle.putString("multimediaAttrName", attribute.getAttrName());
        bundle.putString("multimediaAttrDescription", attribute.getAttrDescription());
        bundle.putBoolean(SaveSurveyActivity.SAVE_SURVEY_ATTRIBUTES_MODIFIED_KEY, attributesModified);

        multimediaRemover.onSaveInstanceState(bundle);

        i.putExtras(bundle);
        startActivityForResult(i, AttributeMultimediaActivity.MULTIMEDIA_REQ);
    }

    @Override
    public void addNewMultimediaItem(LayerAttributeValue attribute) {
        MultimediaLimiterHelper.showAddMultimediaDialogIfAllowed(this, attribute);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If no database instance exists when a result arrives, one is created from the
        // application context.
        if (AMLDatabase.getInstance() == null) {
            AMLDatabase.initInstance(getApplicationContext());
        }

        if (resultCode==RESULT_OK && requestCode==AttributeMultimediaActivity.MULTIMEDIA_REQ)
        {
            // The returned list is joined with ';', so ["a.jpg","b.jpg"] becomes "a.jpg;b.jpg",
            // which replaces the attribute value before the views are rebuilt.
            ArrayList<String> itemsList = data.getStringArrayListExtra("multimediaItemsKey");
            String itemsStr = StringUtils.mergeItemsWithChar(itemsList, ';');
            String attrName = data.getStringExtra("multimediaAttrName");
            LayerAttributeValue attr = findAttributeByName(attrName);
            attr.setAttrTextValue(itemsStr);
            refreshViews();

            // The remover state is replaced with the one edited in AttributeMultimediaActivity,
            // and the modified flag is taken over only when the result carries it.
            multimediaRemover.onRestoreState(data.getExtras());

            if(data.hasExtra(SAVE_SURVEY_ATTRIBUTES_MODIFIED_KEY))
                attributesModified = data.getBooleanExtra(SAVE_SURVEY_ATTRIBUTES_MODIFIED_KEY, true);
        } else if(requestCode==MultimediaHelper.CAPTURE_VOICE_ACTIVITY_REQUEST_CODE) {
            if(RESULT_OK==resultCode && multimediaRequest != null) {
                // A voice recording comes back as a content URI, so a copy task moves it into the
                // multimedia directory and reports through onFinishMultimediaCopyTask.
                multimediaCopyTask = new MultimediaCopyTask(this, MultimediaStorage.getInstance().getMultimediaDir(), requestCode, multimediaRequest.multimediaRequestUri);
                multimediaCopyTask.execute(data.getData());
            } else {
                showToastOnMultimediaResultFailed(requestCode);
            }
        } else if(requestCode==MultimediaHelper.CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE || requestCode==MultimediaHelper.CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            if(RESULT_OK== resultCode && multimediaRequest != null) {
                // Camera photos and videos are written straight to the request URI, so only the
                // file name is needed; it must exist in the multimedia directory.
                File newMultimediaFile = new File(multimediaRequest.multimediaRequestUri.getPath());
                String fileName = newMultimediaFile.getName();
                updateMultimediaAttributeFromRequest(fileName, requestCode);
                refreshViews();
                multimediaRemover.addAddedFile(fileName);
                attributesModified = true;

                multimediaRequest = null;
            } else {
                showToastOnMultimediaResultFailed(requestCode);
            }
        } else if (requestCode==MultimediaHelper.PICK_VIDEO_ACTIVITY_REQUEST_CODE || requestCode==MultimediaHelper.PICK_IMAGE_ACTIVITY_REQUEST_CODE || requestCode==MultimediaHelper.PICK_VOICE_ACTIVITY_REQUEST_CODE) {
            if (RESULT_OK == resultCode && multimediaRequest!=null && data != null && data.getData()!= null) {
                // If the permission check returns false, the copy starts later from
                // onRequestPermissionsResult, using the URI held by getPersistedFileUri.
                if (FilePickerHelper.checkFileAccessPermissionAndAskForItIfRequired(this, data.getData(), requestCode)) {
                    startMultimediaCopyTask(requestCode, data.getData());
                }
            } else {
                showToastOnMultimediaResultFailed(requestCode);
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty result array, as when the request is cancelled, counts as denied; otherwise
        // every entry must be granted.
        boolean grantedPermissions = grantResults.length > 0;

        if (requestCode == MultimediaHelper.PICK_VIDEO_ACTIVITY_REQUEST_CODE || requestCode == MultimediaHelper.PICK_IMAGE_ACTIVITY_REQUEST_CODE || requestCode == MultimediaHelper.PICK_VOICE_ACTIVITY_REQUEST_CODE) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    grantedPermissions = false;
                    break;
                }
            }

            if (!grantedPermissions) {
                Toast.makeText(this, R.string.pick_file_permission_denied, Toast.LENGTH_SHORT).show();
            } else {
                // The persisted URI is used once and cleared, so a later permission result cannot
                // copy it again.
                startMultimediaCopyTask(requestCode, getPersistedFileUri());
                clearPersistedFileUri();
            }
        }
    }

    /**
     * Requires a non-null multimediaRequest, whose URI gives the target for the copy.
     */
    private void startMultimediaCopyTask(int requestCode, Uri data) {
        multimediaCopyTask = new MultimediaCopyTask(this,
                MultimediaStorage.getInstance().getMultimediaDir(), requestCode,
                multimediaRequest.multimediaRequestUri);
        multimediaCopyTask.execute(data);
    }

    private void showToastOnMultimediaResultFailed(int requestCode) {
        MultimediaHelper.showToastOnResultFailed(this, requestCode);
        // The pending request is dropped so a later result cannot attach to it.
        multimediaRequest = null;
    }

    /**
     * The file must exist in the multimedia directory. Its name is appended to the column's
     * ';'-joined list, so "a.jpg" plus "b.jpg" gives "a.jpg;b.jpg".
     */
    private void updateMultimediaAttributeFromRequest(String fileName, int requestCode) {
        File file = new File(MultimediaStorage.getInstance().getMultimediaDir(), fileName);
        if(!file.exists()) {
            showToastOnMultimediaResultFailed(requestCode);
            return;
        }

        String currentAttrValue = findAttributeByName(multimediaRequest.multimediaColumn).getAttrTextValue();
        ArrayList<String> items = StringUtils.splitStringByChar(currentAttrValue, ';');

        if(!items.add(fileName)) {
            MultimediaHelper.showToastOnResultFailed(this, MultimediaHelper.MULTIMEDIA_DUPLICATE_CODE);
        }

        findAttributeByName(multimediaRequest.multimediaColumn).setAttrTextValue(StringUtils.mergeItemsWithChar(items, ';'));
    }

    @Override
    public void onFinishMultimediaCopyTask(Integer errorCode, String fileName, int requestCode) {
        // With an error code the toast shows that code and multimediaRequest is left as it is.
        if(errorCode!=null) {
            MultimediaHelper.showToastOnResultFailed(this, errorCode);
            return;
        }

        // A null or empty name is treated as a failed result and clears the request.
        if(StringUtils.isNullOrEmpty(fileName)) {
            showToastOnMultimediaResultFailed(requestCode);
            return;
        }

        // Follows the same steps as the camera path: update the attribute, record the file for the
        // remover, rebuild the views, flag the modification and drop the request.
        updateMultimediaAttributeFromRequest(fileName, requestCode);
        multimediaRemover.addAddedFile(fileName);
        refreshViews();
        attributesModified = true;

        multimediaRequest = null;
    }

    private void refreshViews(){
        LinearLayout view = (LinearLayout) findViewById(R.id.attributes_list_view);
        // All attribute views are rebuilt from layerAttributes, so the values typed so far are
        // read into them first.
        SurveyAttributesViewHelper.readAttributeFields(attributeViews, layerAttributes);
        // createViews also rebuilds the dimension row and puts new view entries into
        // attributeViews under the same names.
        view.removeAllViews();

        createViews((LinearLayout) findViewById(R.id.attributes_list_view));
    }

    @Override
    public void onPickNewOrExisting(MultimediaType multimediaType, String multimediaColumn, boolean isNewMultimedia) {
        // Both branches pair the URI returned by MultimediaHelper with the target column;
        // onActivityResult later reads that URI and column.
        if(isNewMultimedia) {
            multimediaRequest = new MultimediaObjectRequest(MultimediaHelper.createNewMultimedia(this, uuid, multimediaType), multimediaColumn);
        } else {
            multimediaRequest = new MultimediaObjectRequest(MultimediaHelper.addExistingMultimedia(this, uuid, multimediaType), multimediaColumn);
        }
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any text change flags the attributes as modified; the counts and positions are ignored.
        attributesModified = true;
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Codes indicating save layer survey results.
     *
     */
    public static final class SurveyLayerSaveResult {
        /** Indicates layer survey is saved */
        public static final int SAVED = 0;

        /** Indicates layer survey is returned and not saved */
        public static final int RETURNED = 2;
    }

    /**
     * Links each multimedia attribute type to a MultimediaType, which is sent as "multimediaType"
     * to AttributeMultimediaActivity.
     */
    public enum MultimediaType {
        PHOTO(LayerVectorAttributeType.PHOTO),
        MOVIE(LayerVectorAttributeType.MOVIE),
        RECORD(LayerVectorAttributeType.RECORD);

        public final LayerVectorAttributeType viewType;

        MultimediaType(LayerVectorAttributeType type) {
            this.viewType = type;
        }

        /**
         * Compares by identity across the three constants and throws for any other attribute type,
         * including null.
         */
        public static MultimediaType findType(LayerVectorAttributeType type) {
            for (MultimediaType m : MultimediaType.values()) {
                if(m.viewType == type) {
                    return m;
                }
            }
            throw new IllegalArgumentException(type + " is not multimedia view");
        }
    }
}
