/*
 * Exercises SaveSurveyActivity, the form that receives the attributes, coordinates and guid of a
 * newly measured point. It checks what reaches the pomiary_pkt row on save and what comes back on
 * return. Every test opens the form through openForm, whose attribute list from
 * SurveyLayerFixture.formAttributes makes row 0 the required "nazwa" text field and row 1 the
 * "zdjecia" photo row. Stored values are read through SurveyLayerFixture by the fixed guid. The
 * two time tests build single attribute views through SurveyAttributesViewHelper and do not use
 * the form's rows.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vividsolutions.jts.geom.Coordinate;

import java.io.File;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTimePickerDialog;
import org.robolectric.shadows.ShadowToast;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.LayerAttributeValue;
import pl.com.norveno.android.libs.commons.views.TimePickerField;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.AddMultimediaDialog;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.OperationMode;

/** The survey attribute form: what the survey tool hands it lands in the layer row on save. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SaveSurveyActivityTest {

    /**
     * Fixed guid given to the new object; saved rows are looked up by it.
     */
    private static final String UUID = "5f0c1e2a-0000-4000-8000-000000000001";

    private Context context;

    /**
     * The project is opened and the survey layer created before each test.
     */
    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        SurveyLayerFixture.openProject(context);
        SurveyLayerFixture.createPointLayer(context);
    }

    @After
    public void tearDown() {
        // Undoes the synchronous executor set in typedNameStaysWhenAPhotoIsPicked, so later tests
        // get normal AsyncTask behaviour.
        ShadowPausedAsyncTask.reset();
        AMLDatabase.getInstance().closeDb();
    }

    private SaveSurveyActivity openForm(String name) {
        // Form with no photos: the photo attribute starts as an empty string.
        return openForm(name, "");
    }

    private SaveSurveyActivity openForm(String name, String photos) {
        // A single coordinate, as MEASURE_POINT mode takes.
        ArrayList<Coordinate> coords = new ArrayList<>();
        coords.add(new Coordinate(500000.25, 300000.5));
        // Source and target SRID are both 2180, and the AsText check in
        // savedAttributesAndPointLandInTheLayerRow shows the point stored unchanged; edit mode
        // false opens the form for a new object.
        Intent intent = new Intent(context, SaveSurveyActivity.class)
                .putExtra("surveyTableNameKey", SurveyLayerFixture.TABLE)
                .putExtra("surveyOperationModeKey", OperationMode.MEASURE_POINT)
                .putParcelableArrayListExtra("surveyLayerAttributesKey", SurveyLayerFixture.formAttributes(name, photos))
                .putExtra("surveyCoordinatesKey", coords)
                .putExtra("surveyCoordinatesSridKey", 2180)
                .putExtra("surveyObjectTargetSridKey", 2180)
                .putExtra("surveyObjectUuidKey", UUID)
                .putExtra("surveyEditModeKey", false);
        // Idling after setup lets posted work finish before tests read the rows.
        SaveSurveyActivity activity = Robolectric.buildActivity(SaveSurveyActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static View row(Activity activity, int index) {
        // Rows are children of the attributes container in visible-attribute order: index 0 is
        // nazwa, index 1 zdjecia.
        return ((LinearLayout) activity.findViewById(R.id.attributes_list_view)).getChildAt(index);
    }

    @Test
    public void savedAttributesAndPointLandInTheLayerRow() throws Exception {
        SaveSurveyActivity activity = openForm("");
        // one row per visible attribute; the hidden modification date gets none
        assertEquals(2, ((LinearLayout) activity.findViewById(R.id.attributes_list_view)).getChildCount());
        // "#.##" keeps at most two decimals in the default locale, so 500000.25 prints as
        // 500000.25 and 300000.5 as 300000.5.
        DecimalFormat format = new DecimalFormat("#.##");
        assertEquals("X: " + format.format(500000.25), ((TextView) activity.findViewById(R.id.survey_length)).getText().toString());
        assertEquals("Y: " + format.format(300000.5), ((TextView) activity.findViewById(R.id.survey_area)).getText().toString());

        ((EditText) row(activity, 0).findViewById(R.id.survey_attribute_edit_string_value)).setText("  Dąb pomnikowy ");
        // The name was typed with spaces around it; the stored value asserted below shows them
        // trimmed on save.
        shadowOf(activity).clickMenuItem(R.id.action_save_survey);

        // A successful save finishes with RESULT_OK and SAVED under SAVE_SURVEY_RESULT_KEY; -1 is
        // only the default for a missing extra.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(SaveSurveyActivity.SurveyLayerSaveResult.SAVED,
                shadowOf(activity).getResultIntent().getIntExtra(SaveSurveyActivity.SAVE_SURVEY_RESULT_KEY, -1));
        assertEquals("Dąb pomnikowy", SurveyLayerFixture.string("SELECT nazwa FROM pomiary_pkt WHERE guid = ?", UUID));
        assertEquals("POINT(500000.25 300000.5)",
                SurveyLayerFixture.string("SELECT AsText(Geometry) FROM pomiary_pkt WHERE guid = ?", UUID));
        // The save also fills the hash column; only its being non-empty is checked.
        assertFalse(SurveyLayerFixture.string("SELECT hash FROM pomiary_pkt WHERE guid = ?", UUID).isEmpty());
    }

    @Test
    public void requiredAttributeStopsTheSaveAndBackReturnsTheEdits() throws Exception {
        SaveSurveyActivity activity = openForm("");
        // The name is still empty, so the required check stops the save.
        shadowOf(activity).clickMenuItem(R.id.action_save_survey);

        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.survey_attribute_required_error).getVisibility());
        assertEquals("Pole wymagane", ((TextView) row(activity, 0).findViewById(R.id.survey_attribute_required_error)).getText().toString());
        // Nothing is written while the required error shows.
        assertEquals(0, SurveyLayerFixture.count("SELECT COUNT(*) FROM pomiary_pkt"));

        ((EditText) row(activity, 0).findViewById(R.id.survey_attribute_edit_string_value)).setText("Sosna");
        // Back after an edit returns RETURNED, flags the attributes as modified and sends the
        // edited list under the key the form was opened with.
        activity.onBackPressed();

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(SaveSurveyActivity.SurveyLayerSaveResult.RETURNED,
                result.getIntExtra(SaveSurveyActivity.SAVE_SURVEY_RESULT_KEY, -1));
        assertTrue(result.getBooleanExtra(SaveSurveyActivity.SAVE_SURVEY_ATTRIBUTES_MODIFIED_KEY, false));
        ArrayList<LayerAttributeValue> returned = result.getParcelableArrayListExtra("surveyLayerAttributesKey");
        assertEquals("Sosna", returned.get(0).getAttrTextValue());
        // The RETURNED path writes no row either.
        assertEquals(0, SurveyLayerFixture.count("SELECT COUNT(*) FROM pomiary_pkt"));
    }

    @Test
    public void typedNameStaysWhenAPhotoIsPicked() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // AsyncTask work runs on the calling thread, so handling the picked photo completes within
        // receiveResult and the idle after it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File picked = new File(context.getCacheDir(), "IMG_2041.jpg");
        // A four-byte file under a .jpg name is what the picker hands back here.
        Files.write(picked.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        SaveSurveyActivity activity = openForm("");
        ((EditText) row(activity, 0).findViewById(R.id.survey_attribute_edit_string_value)).setText("Sosna");

        // "Dodaj zdjęcie" in the row's add dialog, then the file the system picker hands back
        row(activity, 1).findViewById(R.id.survey_multimedia_add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // The add item starts a picker for a result; the test answers it with the file's URI.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        shadowOf(Looper.getMainLooper()).idle();

        // The counter at 1 shows the photo attached; the name check shows the photo result left
        // the typed field as it was.
        assertEquals("1", ((TextView) row(activity, 1).findViewById(R.id.survey_multimedia_items_counter)).getText().toString());
        assertEquals("Sosna", ((EditText) row(activity, 0).findViewById(R.id.survey_attribute_edit_string_value)).getText().toString());
        shadowOf(activity).clickMenuItem(R.id.action_save_survey);
        // Saving after the pick stores the name typed before it.
        assertEquals("Sosna", SurveyLayerFixture.string("SELECT nazwa FROM pomiary_pkt WHERE guid = ?", UUID));
    }

    @Test
    public void typedTextIsCutAtTheAttributeLength() {
        SaveSurveyActivity activity = openForm("");
        EditText name = row(activity, 0).findViewById(R.id.survey_attribute_edit_string_value);
        name.setText("Dąb szypułkowy przy drodze leśnej");
        // The input is 33 characters; the field keeps 20, the length given to "nazwa" in
        // formAttributes, and shows a toast.
        assertEquals(20, name.getText().length());
        assertNotNull(ShadowToast.getLatestToast());
    }

    @Test
    public void photoRowOpensTheAttachmentsAndAddsOnlyBelowTheLimit() {
        // The photo value is a semicolon-separated list, so "a.jpg;b.jpg" counts as 2.
        SaveSurveyActivity activity = openForm("Buk", "a.jpg;b.jpg");
        View photos = row(activity, 1);
        assertEquals("2", ((TextView) photos.findViewById(R.id.survey_multimedia_items_counter)).getText().toString());

        // Tapping the row itself opens AttributeMultimediaActivity for a result with request code
        // 1 and the raw list string.
        photos.performClick();
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AttributeMultimediaActivity.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals(1, opened.requestCode);
        assertEquals("a.jpg;b.jpg", opened.intent.getStringExtra(AttributeMultimediaActivity.MULTIMEDIA_ITEMS_KEY));

        photos.findViewById(R.id.survey_multimedia_add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getFragmentManager().findFragmentByTag(AddMultimediaDialog.TAG));

        // Nine names reach the limit, so the add button shows a toast and no AddMultimediaDialog.
        SaveSurveyActivity full = openForm("Buk", "1.jpg;2.jpg;3.jpg;4.jpg;5.jpg;6.jpg;7.jpg;8.jpg;9.jpg");
        row(full, 1).findViewById(R.id.survey_multimedia_add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(full.getFragmentManager().findFragmentByTag(AddMultimediaDialog.TAG));
        assertEquals("Osiągnięto limit 9 plików", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTimeRowGivesBackItsTimeIn24hFormOnA12hPhone() {
        // The phone is set to 12-hour display before the form opens.
        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "12");
        SaveSurveyActivity activity = openForm("");
        // Each value, one after noon and two before, is inflated and read back unchanged in
        // 24-hour HH:mm form; length 5 fits exactly that.
        for (String time : new String[]{"18:05", "06:30", "11:00"}) {
            LayerAttributeValue value = new LayerAttributeValue("Godzina", "godzina", time, 5,
                    LayerVectorAttributeType.TIME, false, true, null);
            HashMap<String, View> views = new HashMap<>();
            views.put("godzina", SurveyAttributesViewHelper.inflateAttribute(activity, value, false));
            ArrayList<LayerAttributeValue> values = new ArrayList<>();
            values.add(value);
            SurveyAttributesViewHelper.readAttributeFields(views, values);
            assertEquals(time, value.getAttrTextValue());
        }
    }

    @Test
    public void aTimeRowWithSecondsOpensItsPickerOnTheCurrentTime() {
        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "24");
        SaveSurveyActivity activity = openForm("");
        // Length 8 with a value that carries seconds.
        LayerAttributeValue value = new LayerAttributeValue("Godzina", "godzina", "18:05:00", 8,
                LayerVectorAttributeType.TIME, false, true, null);
        TimePickerField field = SurveyAttributesViewHelper.inflateAttribute(activity, value, false)
                .findViewById(R.id.survey_attribute_time_value);
        // Gives the field a 400 × 80 size before the touch at (10, 10).
        field.layout(0, 0, 400, 80);
        // Read just before the touch, to compare with the picker's time.
        Calendar now = Calendar.getInstance();
        field.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ShadowTimePickerDialog picker = shadowOf((TimePickerDialog) ShadowDialog.getLatestDialog());
        // Both sides are minutes since midnight, e.g. 18:05 gives 1085; the delta of 1 lets the
        // clock move on a minute between reading now and opening the picker.
        assertEquals(now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE),
                picker.getHourOfDay() * 60 + picker.getMinute(), 1);
    }
}
