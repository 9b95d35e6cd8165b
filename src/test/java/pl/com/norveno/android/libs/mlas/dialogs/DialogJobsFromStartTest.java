/*
 * Drives four dialogs from the real main activity under Robolectric, opening each next screen from
 * the intent the app started rather than building it directly. startApp clears the data store
 * singleton, resets the app and waits until the map component and the store are ready. open builds
 * each activity and records its controller so tearDown can close them in reverse order, and
 * openStarted turns the last started intent into an opened activity. Each test works one dialog:
 * the SILP year range picker, the cloud overwrite warning with its do-not-ask-again box, a
 * dictionary attribute's CSV import and export, and a survey button's shape popup.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.silp.SilpImportOptions;
import pl.com.norveno.android.apps.mlaspro7.AppStart;
import pl.com.norveno.android.apps.mlaspro7.activities.MLasProMainActivity;
import pl.com.norveno.android.libs.commons.dialogs.intentpickers.ShareIntentPicker;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlas.LayerUiFixture;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.SettingsActivity;
import pl.com.norveno.android.libs.mlas.activities.SilpImportActivity;
import pl.com.norveno.android.libs.mlas.activities.TCloudLayerSelectionActivity;
import pl.com.norveno.android.libs.mlas.activities.TCloudMapPreviewActivity;
import pl.com.norveno.android.libs.mlasextension.activities.LayerEditorActivity;
import pl.com.norveno.android.libs.mlasextension.maptools.SurveyToolFixture;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyToolXmlFileBackup;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.SurveySourceType;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.PreviewMapView;
import pl.com.norveno.android.mapview.maptools.MultiImageButton;
import pl.com.norveno.android.settings.SettingsAdapterItem;

/**
 * Dialogs as a person reaches them from the main screen: the SILP year range (settings), the
 * tCloud overwrite warning that is not asked again (layers), the dictionary of a new survey
 * attribute with its CSV import, export and share chooser (survey layers drawer), and the popup of
 * a survey's multi-option map button.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DialogJobsFromStartTest {

	/**
	 * Every activity opened through open, in opening order; tearDown walks it backwards so later
	 * screens close before the ones that started them.
	 */
	private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
	/**
	 * The main screen opened in startApp; tests click its menu items and views to reach other
	 * screens.
	 */
	private MLasProMainActivity main;

	@Before
	public void startApp() throws Exception {
		// a new process has no data store open yet: the map loader opens it
		Field store = AMLDatabase.class.getDeclaredField("mInstance");
		store.setAccessible(true);
		// The field is static, so a null receiver is used to clear the store instance, which the
		// wait below then expects to be set again.
		store.set(null, null);
		// Called before the main activity is built, so the activity starts from the state
		// freshStart leaves.
		AppStart.freshStart();
		main = open(MLasProMainActivity.class, null);
		// The fixture idles until the map component reports it is initialised and the store
		// instance exists again; the tests rely on both.
		LayerUiFixture.idleUntil(new LayerUiFixture.Condition() {
			@Override
			public boolean holds() {
				return MapComponent.getInstance().isInitialized() && AMLDatabase.getInstance() != null;
			}
		});
	}

	@After
	public void tearDown() {
		// Later screens are closed first, each driven through pause, stop and destroy.
		for (int i = opened.size() - 1; i >= 0; i--)
			opened.get(i).pause().stop().destroy();
	}

	/**
	 * Builds the activity through its start-up lifecycle with setup, keeps its controller for
	 * tearDown and drains the main looper before returning, so work posted during start-up has
	 * run.
	 */
	private <T extends Activity> T open(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		opened.add(controller);
		idle();
		return controller.get();
	}

	/**
	 * Runs everything queued on the main looper; the tests call it after clicks that post work.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The screen the activity started last, opened as Android would. */
	@SuppressWarnings("unchecked")
	private Activity openStarted(Activity from) throws Exception {
		// A screen started for a result is checked first, otherwise a plain start. The intent's
		// component class is loaded by name and opened with that same intent, so its extras reach
		// the new activity. Both getters take the intent off Robolectric's queue.
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		Intent intent = started != null ? started.intent : shadowOf(from).getNextStartedActivity();
		return open((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	private Activity openSettings() throws Exception {
		// Selecting the settings item makes the main screen start the settings activity, which
		// openStarted then opens.
		shadowOf(main).clickMenuItem(R.id.map_menu_settings);
		return openStarted(main);
	}

	private static void tapRow(Activity settings, int id) {
		// Rows are matched by their SettingsAdapterItem id rather than by position, so the order
		// of the settings list does not matter; an id with no row fails the test.
		ListView list = (ListView) settings.findViewById(R.id.settings_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((SettingsAdapterItem) list.getAdapter().getItem(i)).getId() == id) {
				shadowOf(list).performItemClick(i);
				idle();
				return;
			}
		}
		throw new AssertionError("no settings row " + id);
	}

	/** Settings → "Dane" → the data dialog's row with this title. */
	private static void tapDataRow(Activity settings, int title) {
		// Opening the data row shows DataDialog, whose rows are then matched by the visible title
		// of each row view.
		tapRow(settings, SettingsActivity.SettingsAdapterItemId.DATA);
		DialogFragment data = (DialogFragment) settings.getFragmentManager().findFragmentByTag(DataDialog.TAG);
		ListView rows = (ListView) data.getDialog().findViewById(R.id.data_dialog_list);
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			// getView with a null convertView builds a fresh row view each time, only to read its
			// title.
			TextView row = (TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.data_dialog_list_row_title);
			if (settings.getString(title).contentEquals(row.getText())) {
				shadowOf(rows).performItemClick(i);
				idle();
				return;
			}
		}
		throw new AssertionError("no data row " + settings.getString(title));
	}

	@Test
	public void silpImportTakesTheYearRangePickedForPlans() throws Exception {
		Activity settings = openSettings();
		// Chooses the SILP connection row; the connection dialog is then found by its tag.
		tapDataRow(settings, R.string.silp_config_dialog_title);
		AlertDialog silp = (AlertDialog) ((DialogFragment) settings.getFragmentManager()
				.findFragmentByTag(SilpConnectionDialog.TAG)).getDialog();
		((EditText) silp.findViewById(R.id.silp_config_address)).setText("127.0.0.1");
		((EditText) silp.findViewById(R.id.silp_config_port)).setText("8088");
		((EditText) silp.findViewById(R.id.silp_config_login)).setText("jan");
		((EditText) silp.findViewById(R.id.silp_config_base_nr_rdlp)).setText("01");
		((EditText) silp.findViewById(R.id.silp_config_base_nr_inspectorate)).setText("23");
		((EditText) silp.findViewById(R.id.silp_config_pass)).setText("tajne");
		// Confirming the filled form starts the import screen, which is opened here from the
		// settings activity's started intent.
		silp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Activity scope = openStarted(settings);
		assertEquals(SilpImportActivity.class, scope.getClass());

		// plans need a year range: ticking them lets the range be picked
		ListView options = (ListView) scope.findViewById(R.id.silp_data_tab_import_range_list);
		// The years field is disabled until an option that needs a range is checked.
		EditText years = (EditText) scope.findViewById(R.id.silp_data_tab_range_years);
		assertFalse(years.isEnabled());
		// The plans row is found by its index among the visible options, so the click lands on
		// that row's checkbox.
		int row = SilpImportOptions.getVisible().indexOf(SilpImportOptions.PLANY);
		options.getAdapter().getView(row, null, options).findViewById(R.id.silp_import_item_checkBox).performClick();
		assertTrue(years.isEnabled());
		// Clicking the years field shows the picker dialog under the years_picker tag.
		years.performClick();
		idle();

		AlertDialog picker = (AlertDialog) ((DialogFragment) scope.getFragmentManager().findFragmentByTag("years_picker")).getDialog();
		((NumberPicker) picker.findViewById(R.id.silp_data_tab_import_date_from)).setValue(2018);
		((NumberPicker) picker.findViewById(R.id.silp_data_tab_import_date_to)).setValue(2015);
		// The neutral button confirms the range. With from 2018 and to 2015 the range is refused,
		// and an alert with the incorrect-range message appears over the picker.
		picker.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		// a range that ends before it starts is refused, the picker stays
		assertTrue(picker.isShowing());
		assertEquals(scope.getString(R.string.silp_data_tab_year_range_incorrect),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		((NumberPicker) picker.findViewById(R.id.silp_data_tab_import_date_to)).setValue(2021);
		// Once to is moved to 2021 the range is accepted: the picker closes and the field shows
		// from and to joined by a spaced dash.
		picker.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();

		assertFalse(picker.isShowing());
		assertEquals("2018 - 2021", years.getText().toString());
	}

	@Test
	public void overwriteWarningOfTheCloudAreaIsNotAskedAgainOnceSilenced() throws Exception {
		// The layers item opens the layers screen. Its add-vectors button shows a popup whose
		// cloud item is clicked through the listener directly, which starts the cloud preview
		// screen.
		shadowOf(main).clickMenuItem(R.id.map_menu_layers);
		Activity layers = openStarted(main);
		layers.findViewById(R.id.vectorsAdd).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.vector_menu_add_from_cloud));
		Activity preview = openStarted(layers);
		assertEquals(TCloudMapPreviewActivity.class, preview.getClass());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// A closed WKT polygon whose first and last points match; the same string is expected to
		// reach the layer selection screen unchanged as its geometryWkt extra.
		String area = "POLYGON((500000 400000, 501000 400000, 501000 401000, 500000 400000))";
		PreviewMapView map = (PreviewMapView) preview.findViewById(R.id.preview_map_view);
		// the area drawn, as the extent picker tool hands it on
		map.getExtentPickerDelegate().handleExtentPicked(area, 2180);
		idle();

		// The first pick shows the warning; checking its box and pressing ok both silences it and
		// starts the layer selection screen.
		DialogFragment warning = (DialogFragment) preview.getFragmentManager().findFragmentByTag(DoNotAskAgainWarningDialog.TAG);
		assertEquals(preview.getString(R.string.tcloud_overwrite_data_warning_message),
				((TextView) warning.getView().findViewById(R.id.warning_msg)).getText().toString());
		((CheckBox) warning.getView().findViewById(R.id.do_not_ask_again)).setChecked(true);
		warning.getView().findViewById(R.id.ok).performClick();
		idle();
		Intent selection = shadowOf(preview).getNextStartedActivity();
		assertEquals(TCloudLayerSelectionActivity.class.getName(), selection.getComponent().getClassName());
		assertEquals(area, selection.getStringExtra("geometryWkt"));

		// A second pick of the same area shows no warning and goes straight to layer selection,
		// because the box was checked.
		map.getExtentPickerDelegate().handleExtentPicked(area, 2180);
		idle();
		assertNull(preview.getFragmentManager().findFragmentByTag(DoNotAskAgainWarningDialog.TAG));
		assertEquals(TCloudLayerSelectionActivity.class.getName(), shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void dictionaryOfANewSurveyAttributeTakesValuesFromACsvAndIsSharedAsCsv() throws Exception {
		// The add-measures button starts the layer editor; adding an attribute shows the attribute
		// editor dialog, tagged with its class's simple name.
		main.findViewById(R.id.measuresAdd).performClick();
		Activity editor = openStarted(main);
		assertEquals(LayerEditorActivity.class, editor.getClass());
		editor.findViewById(R.id.layer_attribute_add_button).performClick();
		idle();
		DialogFragment attribute = (DialogFragment) editor.getFragmentManager().findFragmentByTag(AttributeEditorDialog.class.getSimpleName());
		Spinner type = (Spinner) attribute.getView().findViewById(R.id.attribute_editor_type);
		// The type spinner is searched for the dictionary entry by its type value rather than by
		// position; the dictionary button is clicked only after that entry is selected.
		for (int i = 0; i < type.getAdapter().getCount(); i++)
			if (((AttributeEditorDialog.LayerVectorAttributeTypeData) type.getAdapter().getItem(i)).layerVectorAttributeType == LayerVectorAttributeType.DICTIONARY)
				type.setSelection(i);
		idle();
		attribute.getView().findViewById(R.id.attribute_editor_dictionary).performClick();
		idle();

		final DialogFragment dictionary = (DialogFragment) editor.getFragmentManager().findFragmentByTag(AttributeDictionaryDialog.class.getSimpleName());
		// The dictionary dialog's views are looked up in its window's decor view.
		View form = dictionary.getDialog().getWindow().getDecorView();
		((EditText) form.findViewById(R.id.attribute_dict_entry_add_value)).setText("dąb");
		// One value is added by hand before the file import, so the CSV line with the same value
		// tests how a repeat is handled.
		form.findViewById(R.id.attribute_dict_entry_add_button).performClick();
		form.findViewById(R.id.add_values_from_file).performClick();
		// The file button starts a document picker for a result under the dialog's request key.
		ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
		assertEquals(AttributeDictionaryDialog.ATTR_DIC_FILE_RESULT_KEY.intValue(), pick.requestCode);
		File csv = new File(Files.createTempDirectory("slowniki").toFile(), "gatunki.csv");
		// The file is written in the measurement charset, and its CRLF line ends and empty line
		// are part of the input.
		Writer w = new OutputStreamWriter(new FileOutputStream(csv), AppProperties.getInstance().getMeasurementCharset());
		w.write("sosna\r\nbuk\r\n\r\ndąb\r\n");
		w.close();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The picker's result is delivered back to the editor with the file's URI as data, as the
		// document picker would do.
		shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(csv)));
		idle();
		ListView values = (ListView) form.findViewById(R.id.simple_list_view);
		// Three values remain: the hand-added dąb plus sosna and buk. The blank line and the
		// repeated dąb add nothing.
		assertEquals(3, values.getAdapter().getCount());

		// The export is not done by the next idle, so the fixture idles until the share picker
		// fragment appears under its tag.
		form.findViewById(R.id.export_values_to_file).performClick();
		final Activity host = editor;
		LayerUiFixture.idleUntil(new LayerUiFixture.Condition() {
			@Override
			public boolean holds() {
				return host.getFragmentManager().findFragmentByTag("filePickerDialogFragment") != null;
			}
		});
		DialogFragment share = (DialogFragment) editor.getFragmentManager().findFragmentByTag("filePickerDialogFragment");
		assertEquals(ShareIntentPicker.class, share.getClass());
		// The exported path comes from the picker's arguments; read back in the same charset, it
		// gives one line per value.
		File exported = new File(share.getArguments().getString(ShareIntentPicker.FILE_URI_KEY));
		assertEquals(3, Files.readAllLines(exported.toPath(), Charset.forName(AppProperties.getInstance().getMeasurementCharset())).size());
		assertTrue(exported.getName().endsWith(".csv"));
	}

	/**
	 * Depth-first search of a view tree for the first view of the given class whose tag equals the
	 * given one, with any tag accepted when it is null; it returns null when nothing matches.
	 */
	private static <T extends View> T find(View view, Class<T> type, Object tag) {
		if (type.isInstance(view) && (tag == null || tag.equals(view.getTag())))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type, tag);
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void shapeOfAManualPolygonSurveyIsSwitchedInTheButtonsPopup() throws Exception {
		final View mapView = main.findViewById(R.id.geo_main_mapView);
		// A multipolygon layer is created through the survey fixture, manual is stored as the last
		// tool mode and the survey backup file is deleted, all before the survey tool is opened.
		SurveyToolFixture.createLayer(main, "obszary", LayerVectorAttributeType.MULTIPOLYGON, "MULTIPOLYGON", true);
		AppProperties.getInstance().setMeasurementToolLastMode(SurveySourceType.MANUAL.toString());
		SurveyToolXmlFileBackup.deleteBackupFile();
		main.findViewById(R.id.map_view_addMeasurement).performClick();
		idle();
		// The survey button opens the layer choice dialog; its tab host and the current tab's list
		// are found by class through find.
		DialogFragment layers = (DialogFragment) main.getFragmentManager().findFragmentByTag("SurveyToolDialog");
		TabHost tabs = find(layers.getDialog().getWindow().getDecorView(), TabHost.class, null);
		final ExpandableListView list = find(tabs.getCurrentView(), ExpandableListView.class, null);
		// The test idles until the list is visible, then clicks its first entry to choose the
		// layer.
		LayerUiFixture.idleUntil(new LayerUiFixture.Condition() {
			@Override
			public boolean holds() {
				return list.getVisibility() == View.VISIBLE;
			}
		});
		list.performItemClick(null, 0, 0);
		idle();

		// The shape button is found on the map view by its drawable tag; for this layer it starts
		// on the circle option.
		MultiImageButton shape = find(mapView, MultiImageButton.class, R.drawable.layer_measurement_from_screen_circ_ext);
		assertNotNull(shape);
		assertEquals("Wstaw okrąg", shape.getContentDescription());
		// A long click opens the popup of the other options, one child view per option.
		shape.performLongClick();
		idle();
		DialogFragment popup = (DialogFragment) main.getFragmentManager().findFragmentByTag(MultibuttonDialogFragment.TAG);
		// the options other than the shown one, named by their words
		ViewGroup options = (ViewGroup) popup.getView();
		assertEquals(1, options.getChildCount());
		assertEquals("Wstaw prostokąt", options.getChildAt(0).getContentDescription());
		options.getChildAt(0).performClick();
		idle();

		// Picking the rectangle switches the button's tag and description to the rectangle and
		// removes the popup.
		assertEquals(R.drawable.layer_measurement_from_screen_rect_ext, shape.getTag());
		assertEquals("Wstaw prostokąt", shape.getContentDescription());
		assertNull(main.getFragmentManager().findFragmentByTag(MultibuttonDialogFragment.TAG));
	}
}
