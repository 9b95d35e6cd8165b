/*
 * Runs longer layer-manager jobs under Robolectric, starting each one from the main activity's
 * menu. Every activity is built through open, which records its controller in opened and idles the
 * main looper. tearDown then pauses, stops and destroys these activities newest first. openLayers
 * and openStarted turn an intent that an activity started for a result into a real screen. Results
 * travel back only by hand, through receiveResult. pointLayer writes point objects into the
 * AMLDatabase store and matching metadata rows through the main activity's helper. The tests then
 * click through tabs, menus, dialogs and pickers and check the store and the metadata. Waits on
 * background work go through LayerUiFixture.idleUntil, with a condition that the assertions after
 * it check again.
 */
package pl.com.norveno.android.libs.mlas.fragments;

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
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import dorvoza.Stmt;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.geopackage.GeoPackageType;
import pl.com.norveno.android.amldata.geopackage.creator.GeoPackageCreator;
import pl.com.norveno.android.apps.mlaspro7.AppStart;
import pl.com.norveno.android.apps.mlaspro7.activities.MLasProMainActivity;
import pl.com.norveno.android.libs.commons.filepicker.DownloadFileFromUriActivity;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRaster;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.mlas.LayerUiFixture;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.AddGpkgActivity;
import pl.com.norveno.android.libs.mlas.activities.AddRasterActivity;
import pl.com.norveno.android.libs.mlas.activities.AttributeTableActivity;
import pl.com.norveno.android.libs.mlas.activities.AttributesFilter;
import pl.com.norveno.android.libs.mlas.activities.LayerDetailsActivity;
import pl.com.norveno.android.libs.mlas.activities.LayerStyleActivity;
import pl.com.norveno.android.libs.mlas.activities.SymbolPickerActivity;
import pl.com.norveno.android.libs.mlas.dialogs.AttributeEditorDialog.AttributeData;
import pl.com.norveno.android.libs.mlas.dialogs.AttributeEditorDialog.LayerVectorAttributeTypeData;
import pl.com.norveno.android.libs.mlas.style.views.SymbolPickerRowView;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.sld.SldHelper;
import pl.com.norveno.android.libs.mlasextension.maptools.SurveyToolFixture;

/**
 * Jobs of the layer manager as the main screen's "Warstwy" item opens it: a raster picked in the
 * system's file picker goes to the raster import, chosen vector layers are deleted together, the
 * attribute table is filtered by values picked from the column, the style editor of a layer
 * takes a classification and a symbol from the symbol picker, and the details of a layer without
 * any close again.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LayerManagerJobsFromStartTest {

	/**
	 * Controllers in the order they were opened; tearDown walks this list backwards.
	 */
	private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
	/**
	 * The started main activity; its getHelper() is the metadata database every check reads.
	 */
	private MLasProMainActivity main;
	/** The intent that started the screen openStarted opened last, for its result. */
	private Intent lastStarted;

	@Before
	public void startApp() throws Exception {
		// a new process has no data store open yet: the map loader opens it
		Field store = AMLDatabase.class.getDeclaredField("mInstance");
		store.setAccessible(true);
		store.set(null, null);
		AppStart.freshStart();
		main = open(MLasProMainActivity.class, null);
		// The test waits for both an initialized map view and a non-null store, because pointLayer
		// calls AMLDatabase.getInstance() directly.
		LayerUiFixture.idleUntil(new LayerUiFixture.Condition() {
			@Override
			public boolean holds() {
				return ((MapViewBase) main.findViewById(pl.com.norveno.android.apps.mlaspro7.R.id.geo_main_mapView)).isInitialized()
						&& AMLDatabase.getInstance() != null;
			}
		});
	}

	@After
	public void tearDown() {
		// Newest first, so a screen opened from another is torn down before the one beneath it;
		// each is paused and stopped before it is destroyed.
		for (int i = opened.size() - 1; i >= 0; i--)
			opened.get(i).pause().stop().destroy();
	}

	/**
	 * setup() brings the activity to resumed and the idle runs whatever it posted while starting.
	 * The intent may be null, as it is for the main activity.
	 */
	private <T extends Activity> T open(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		opened.add(controller);
		idle();
		return controller.get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The screen the activity started last for a result, opened as Android would. */
	@SuppressWarnings("unchecked")
	private <T extends Activity> T openStarted(Activity from, Class<T> expected) throws Exception {
		// Fails unless the next intent started for a result names the expected class. The intent
		// is kept in lastStarted so that the screen's result can later be passed back with
		// receiveResult.
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(expected.getName(), started.intent.getComponent().getClassName());
		lastStarted = started.intent;
		return open(expected, started.intent);
	}

	private Activity openLayers() throws Exception {
		shadowOf(main).clickMenuItem(R.id.map_menu_layers);
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		// The class comes from the started intent, not from a fixed name, so openLayers opens
		// whatever screen the menu item starts.
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(started.intent.getComponent().getClassName());
		return open(type, started.intent);
	}

	/**
	 * The vectors tab once it lists the layers with these names (the project's forest layers are
	 * listed there too).
	 */
	private static ListView vectorTab(Activity layers, final String... names) throws Exception {
		((TabHost) layers.findViewById(android.R.id.tabhost)).setCurrentTabByTag("vectorsTab");
		// The wait holds once every given name has a row; with no names it holds at once, even
		// with no adapter yet.
		final ListView list = (ListView) layers.findViewById(R.id.vectorsList);
		LayerUiFixture.idleUntil(new LayerUiFixture.Condition() {
			@Override
			public boolean holds() {
				// A null adapter counts as not ready, and it is checked before row() reads from
				// it.
				for (String name : names)
					if (list.getAdapter() == null || row(list, name) < 0)
						return false;
				return true;
			}
		});
		return list;
	}

	private static int row(ListView list, String name) {
		// Linear search by MapLayer name: the first match wins and the result is -1 when the name
		// is absent. Every item is cast to MapLayer, so the adapter must hold MapLayer objects.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (name.equals(((MapLayer) list.getAdapter().getItem(i)).getName()))
				return i;
		return -1;
	}

	private static View rowView(ListView list, String name) {
		int position = row(list, name);
		// A missing row fails with the name as the message instead of passing -1 to getView.
		assertTrue(name, position >= 0);
		// A freshly inflated row view (null convertView), whose buttons are clicked without it
		// being laid out.
		return list.getAdapter().getView(position, null, list);
	}

	/**
	 * A point layer of the shown map, as an imported (not editable) layer: text column "gatunek"
	 * and number column "wiek", one object a value pair.
	 */
	private MapLayer pointLayer(String table, String[] species, int[] ages) throws Exception {
		List<AttributeData> attributes = new ArrayList<>();
		attributes.add(attribute("gatunek", LayerVectorAttributeType.STRING, 20));
		attributes.add(attribute("wiek", LayerVectorAttributeType.INTEGER, 10));
		// The geometry column goes under its type's default name with length 0, after the text
		// column (length 20) and the integer column (length 10).
		attributes.add(attribute(LayerVectorAttributeType.POINT.defaultName, LayerVectorAttributeType.POINT, 0));
		AMLDatabase.getInstance().createGeometryTable(table, 2180, attributes);
		// One row per species entry, so ages must be at least as long as species. Each x is 500000
		// + i with y fixed at 400000; the second object, for example, lands at (500001, 400000).
		for (int i = 0; i < species.length; i++) {
			Stmt stmt = AMLDatabase.getInstance().prepare("INSERT INTO " + table
					+ " (gatunek, wiek, Geometry) VALUES (?, ?, MakePoint(?, 400000, 2180))");
			try {
				stmt.bind(1, species[i]);
				stmt.bind(2, ages[i]);
				stmt.bind(3, 500000 + i);
				stmt.step();
			} finally {
				stmt.close();
			}
		}
		MetaDatabaseHelper meta = main.getHelper();
		// The metadata side: a LayerVector row naming the table, then one attribute row per
		// column.
		LayerVector vector = new LayerVector();
		vector.setDataTableName(table);
		vector.setCrs(2180);
		vector.setType("POINT");
		meta.getDaoFor(LayerVector.class).create(vector);
		int order = 1;
		// Order keys run 1, 2, 3 in list order; the name and column name are equal because
		// attribute() passes one string for both, and visibility comes from the type's visible
		// flag.
		for (AttributeData data : attributes) {
			LayerVectorAttribute attr = new LayerVectorAttribute();
			attr.setLayerVector(vector);
			attr.setName(data.name.toString());
			attr.setColumnName(data.alias.toString());
			attr.setType(data.type.layerVectorAttributeType.toString());
			attr.setLength(data.length);
			attr.setOrderKey(order++);
			attr.setRequired(false);
			attr.setVisible(data.type.layerVectorAttributeType.visible);
			meta.getDaoFor(LayerVectorAttribute.class).create(attr);
		}
		MapLayer mapLayer = new MapLayer();
		mapLayer.setName(table);
		mapLayer.setLayer(vector.createCorespondingLayer(meta, table));
		mapLayer.setMap(QueryHelper.getCurrentMap(meta));
		mapLayer.setVisible(true);
		// A simple point style is attached so the style editor and savedRules have a saved Style
		// to read.
		mapLayer.setStyle(SldHelper.createSimpleStyleForLayer(LayerVector.LayerVectorType.POINT, meta));
		mapLayer.setOrderKey(QueryHelper.getNextOrderKey(meta, null, mapLayer.getLayer().getType()));
		meta.getDaoFor(MapLayer.class).create(mapLayer);
		return mapLayer;
	}

	/**
	 * The one name string fills the name, the alias and the type data; the remaining null and
	 * false are passed as they stand.
	 */
	private static AttributeData attribute(String name, LayerVectorAttributeType type, int length) {
		return new AttributeData(name, name, new LayerVectorAttributeTypeData(type, name), length, null, false);
	}

	@Test
	public void rasterPickedInTheSystemFilePickerGoesToTheRasterImport() throws Exception {
		File tif = new File(Files.createTempDirectory("pobrane").toFile(), "orto.tif");
		FileOutputStream out = new FileOutputStream(tif);
		// Four bytes are written, so the copy must keep both the name and a length of 4.
		out.write(new byte[] { 'I', 'I', 42, 0 });
		out.close();

		// For a .tif file, the screen started after the copy must be AddRasterActivity, with the
		// copied file's path in the selected_File_Name extra.
		ShadowActivity.IntentForResult add = pickInTheRasterItemsSystemPicker(openLayers(), tif);
		assertEquals(AddRasterActivity.class.getName(), add.intent.getComponent().getClassName());
		File copied = new File(add.intent.getStringExtra("selected_File_Name"));
		assertEquals("orto.tif", copied.getName());
		assertEquals(4, copied.length());
	}

	@Test
	public void geoPackagePickedInTheSystemFilePickerBecomesARasterLayerOfTheMap() throws Exception {
		File gpkg = new File(Files.createTempDirectory("pobrane").toFile(), "orto.gpkg");
		gpkg.createNewFile();
		// An 8 by 8 PNG, compressed at quality 100, is the tile written into the GeoPackage.
		Bitmap tile = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		tile.compress(Bitmap.CompressFormat.PNG, 100, png);
		GeoPackageCreator creator = new GeoPackageCreator(main, gpkg, GeoPackageType.RASTER, 2);
		creator.createEmptyGeoPackage();
		creator.putTile("orto", new TileUrl(3, 2, 2), 256, png.toByteArray(), new MapExtent(400000, 300000, 420000, 320000), 3, 3, 2180);
		// The creator's database is closed before the layer screen opens and the file is picked.
		creator.closeDb();
		Activity layers = openLayers();

		ShadowActivity.IntentForResult add = pickInTheRasterItemsSystemPicker(layers, gpkg);
		// A .gpkg file leads to AddGpkgActivity rather than to AddRasterActivity.
		assertEquals(AddGpkgActivity.class.getName(), add.intent.getComponent().getClassName());
		final AddGpkgActivity screen = open(AddGpkgActivity.class, add.intent);
		screen.findViewById(R.id.import_raster).performClick();
		// The import runs until the screen finishes, and only after that is its result code read.
		LayerUiFixture.idleUntil(new LayerUiFixture.Condition() {
			@Override
			public boolean holds() {
				return screen.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

		// the GeoPackage's layer, on the map the layer screen shows
		MetaDatabaseHelper meta = main.getHelper();
		// Exactly one Layer of type GP_RASTER may exist, and exactly one MapLayer may point to it.
		List<Layer> added = meta.<Layer, Integer>getDaoFor(Layer.class).queryForEq("type", Layer.LayerType.GP_RASTER.toString());
		assertEquals(1, added.size());
		List<MapLayer> onMap = meta.<MapLayer, Integer>getDaoFor(MapLayer.class).queryForEq("layer_id", added.get(0).getId());
		assertEquals(1, onMap.size());
		// Both ids are cast to int so that assertEquals compares numbers.
		assertEquals((int) QueryHelper.getCurrentMap(meta).getId(), (int) onMap.get(0).getMap().getId());
	}

	/**
	 * The raster item's "Z pliku" on the layer screen, the file picked in the system's picker and
	 * copied by the app: gives the screen the layer screen starts for it.
	 */
	private ShadowActivity.IntentForResult pickInTheRasterItemsSystemPicker(Activity layers, File file) throws Exception {
		// The popup's listener is called directly with the from-file item, which must start
		// ACTION_OPEN_DOCUMENT.
		layers.findViewById(R.id.rastersAdd).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.raster_menu_add_from_file));
		ShadowActivity.IntentForResult pick = shadowOf(layers).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());

		// Both storage permissions are granted before the picked file's Uri comes back as the
		// picker's result.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf(layers).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		idle();

		// The screen must then start DownloadFileFromUriActivity. That screen is opened and left
		// to finish, and its result code and intent are fed back to the layer screen. The layer
		// screen's next started intent is what this method returns.
		ShadowActivity.IntentForResult copy = shadowOf(layers).getNextStartedActivityForResult();
		assertEquals(DownloadFileFromUriActivity.class.getName(), copy.intent.getComponent().getClassName());
		final DownloadFileFromUriActivity copying = open(DownloadFileFromUriActivity.class, copy.intent);
		LayerUiFixture.idleUntil(new LayerUiFixture.Condition() {
			@Override
			public boolean holds() {
				return copying.isFinishing();
			}
		});
		shadowOf(layers).receiveResult(copy.intent, shadowOf(copying).getResultCode(), shadowOf(copying).getResultIntent());
		idle();
		return shadowOf(layers).getNextStartedActivityForResult();
	}

	@Test
	public void chosenVectorLayersAreDeletedTogether() throws Exception {
		final MapLayer trees = pointLayer("drzewa", new String[] { "buk" }, new int[] { 40 });
		final MapLayer shrubs = pointLayer("krzewy", new String[] { "leszczyna" }, new int[] { 5 });
		// A third layer that is never chosen, to show that only the chosen rows go.
		MapLayer kept = pointLayer("pniaki", new String[] { "sosna" }, new int[] { 90 });
		Activity layers = openLayers();
		ListView vectors = vectorTab(layers, "drzewa", "krzewy", "pniaki");

		// the first tap of the menu item turns the rows into choices
		shadowOf(layers).clickMenuItem(R.id.delete_visible);
		idle();
		rowView(vectors, "drzewa").findViewById(R.id.layers_row_isSelected).performClick();
		rowView(vectors, "krzewy").findViewById(R.id.layers_row_isSelected).performClick();
		// The second tap of the same item, now with two rows chosen, shows the confirm dialog.
		shadowOf(layers).clickMenuItem(R.id.delete_visible);
		idle();
		// Confirmed without touching the dialog's radio buttons.
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm_delete).performClick();
		final MetaDatabaseHelper helper = main.getHelper();
		// Both MapLayer rows must be gone before the assertions run; the deletion finishes later.
		LayerUiFixture.idleUntil(new LayerUiFixture.Condition() {
			@Override
			public boolean holds() throws Exception {
				return helper.getDaoFor(MapLayer.class).queryForId(trees.getId()) == null
						&& helper.getDaoFor(MapLayer.class).queryForId(shrubs.getId()) == null;
			}
		});

		assertNull(helper.getDaoFor(MapLayer.class).queryForId(trees.getId()));
		assertNull(helper.getDaoFor(MapLayer.class).queryForId(shrubs.getId()));
		assertNotNull(helper.getDaoFor(MapLayer.class).queryForId(kept.getId()));
		// The list is first waited on until pniaki shows, then again until both deleted names have
		// left it, since it may refresh after the rows are gone.
		final ListView left = vectorTab(layers, "pniaki");
		LayerUiFixture.idleUntil(new LayerUiFixture.Condition() {
			@Override
			public boolean holds() {
				return row(left, "drzewa") < 0 && row(left, "krzewy") < 0;
			}
		});
		assertEquals(-1, row(left, "drzewa"));
		assertEquals(-1, row(left, "krzewy"));
	}

	@Test
	public void layerDeletedFromTheMapOnlyKeepsItsData() throws Exception {
		final MapLayer trees = pointLayer("drzewa", new String[] { "buk" }, new int[] { 40 });
		Activity layers = openLayers();
		ListView vectors = vectorTab(layers, "drzewa");

		shadowOf(layers).clickMenuItem(R.id.delete_visible);
		idle();
		rowView(vectors, "drzewa").findViewById(R.id.layers_row_isSelected).performClick();
		shadowOf(layers).clickMenuItem(R.id.delete_visible);
		idle();
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		// The from-map choice is found by id and its text is checked before it is clicked;
		// radio_from_db must then be unchecked.
		RadioButton fromMap = (RadioButton) dialog.findViewById(R.id.radio_from_map);
		assertEquals("Usuń tylko z mapy", fromMap.getText().toString());
		fromMap.performClick();
		assertFalse(((RadioButton) dialog.findViewById(R.id.radio_from_db)).isChecked());
		dialog.findViewById(R.id.confirm_delete).performClick();
		final MetaDatabaseHelper helper = main.getHelper();
		LayerUiFixture.idleUntil(new LayerUiFixture.Condition() {
			@Override
			public boolean holds() throws Exception {
				return helper.getDaoFor(MapLayer.class).queryForId(trees.getId()) == null;
			}
		});

		// Only the MapLayer row goes: the Layer row and the drzewa table in the store both remain.
		assertNull(helper.getDaoFor(MapLayer.class).queryForId(trees.getId()));
		assertNotNull(helper.getDaoFor(Layer.class).queryForId(trees.getLayer().getId()));
		assertTrue(AMLDatabase.getInstance().table_exists("drzewa"));
	}

	@Test
	public void visibleRastersConfirmedAfterTheScreenTurnsAreDeletedAndTheVectorsStay() throws Exception {
		final MapLayer trees = pointLayer("drzewa", new String[] { "buk" }, new int[] { 40 });
		MetaDatabaseHelper meta = main.getHelper();
		LayerRaster raster = new LayerRaster();
		raster.setDataTableName("orto");
		raster.setCrs(2180);
		meta.getDaoFor(LayerRaster.class).create(raster);
		final MapLayer ortho = new MapLayer();
		ortho.setName("orto");
		ortho.setLayer(raster.createCorespondingLayer(meta, "orto"));
		ortho.setMap(QueryHelper.getCurrentMap(meta));
		ortho.setVisible(true);
		// The raster gets its own order key for the current map and the RASTER type.
		ortho.setOrderKey(QueryHelper.getNextOrderKey(meta, ortho.getMap().getId(), Layer.LayerType.RASTER.toString()));
		meta.getDaoFor(MapLayer.class).create(ortho);
		Activity layers = openLayers();
		// The vector layer is waited for on screen first, so it is known to be listed before the
		// rasters are deleted.
		vectorTab(layers, "drzewa");

		// the rasters tab's "delete visible rasters", then the screen turns before the choice
		((TabHost) layers.findViewById(android.R.id.tabhost)).setCurrentTabByTag("rastersTab");
		idle();
		shadowOf(layers).clickMenuItem(R.id.remove_rasters);
		idle();
		// recreate() rebuilds the last opened activity, the layer screen, as a screen turn would,
		// and its new instance replaces layers.
		layers = opened.get(opened.size() - 1).recreate().get();
		idle();
		// The confirm is looked up as the DialogFragment tagged "dialog" in the new instance, so
		// it must have survived the recreation.
		DialogFragment confirm = (DialogFragment) layers.getFragmentManager().findFragmentByTag("dialog");
		confirm.getView().findViewById(R.id.radio_from_map).performClick();
		confirm.getView().findViewById(R.id.confirm_delete).performClick();
		final MetaDatabaseHelper helper = main.getHelper();
		// The wait ends when either layer is gone, so a wrongly deleted vector layer also ends it
		// and then fails the assertNotNull below.
		LayerUiFixture.idleUntil(new LayerUiFixture.Condition() {
			@Override
			public boolean holds() throws Exception {
				return helper.getDaoFor(MapLayer.class).queryForId(ortho.getId()) == null
						|| helper.getDaoFor(MapLayer.class).queryForId(trees.getId()) == null;
			}
		});

		assertNull(helper.getDaoFor(MapLayer.class).queryForId(ortho.getId()));
		assertNotNull(helper.getDaoFor(MapLayer.class).queryForId(trees.getId()));
	}

	@Test
	public void attributeTableIsFilteredByValuesPickedFromTheColumn() throws Exception {
		// Four objects, with buk appearing twice at ages 40 and 80.
		pointLayer("drzewa", new String[] { "buk", "dąb", "sosna", "buk" }, new int[] { 40, 120, 60, 80 });
		Activity layers = openLayers();
		ListView vectors = vectorTab(layers, "drzewa");
		rowView(vectors, "drzewa").findViewById(R.id.layers_row_attributes_button).performClick();
		// The attributes button must start AttributeTableActivity, which lists all four objects
		// before any filter.
		final AttributeTableActivity table = openStarted(layers, AttributeTableActivity.class);
		final ListView rows = (ListView) table.findViewById(R.id.attribute_table_list);
		assertEquals(4, rows.getAdapter().getCount());

		shadowOf(table).clickMenuItem(R.id.attributeFilter);
		AttributesFilter filter = openStarted(table, AttributesFilter.class);
		// Saved at once, because the next openStarted would overwrite lastStarted.
		Intent toFilter = lastStarted;
		ViewGroup fields = (ViewGroup) filter.findViewById(R.id.attribute_filter_layout);
		EditText species = null;
		// Each filter row is a RelativeLayout holding an EditText tagged with its column name. The
		// gatunek row's ImageButton opens the value picker, and the wiek row's Button opens the
		// operator list.
		for (int i = 0; i < fields.getChildCount(); i++) {
			if (fields.getChildAt(i) instanceof RelativeLayout && fields.getChildAt(i).findViewWithTag("gatunek") != null) {
				species = (EditText) fields.getChildAt(i).findViewWithTag("gatunek");
				SurveyToolFixture.find(fields.getChildAt(i), ImageButton.class).performClick();
			} else if (fields.getChildAt(i) instanceof RelativeLayout && fields.getChildAt(i).findViewWithTag("wiek") != null) {
				// age ≥ 50, the operator picked from the filter's list
				((EditText) fields.getChildAt(i).findViewWithTag("wiek")).setText("50");
				SurveyToolFixture.find(fields.getChildAt(i), Button.class).performClick();
				ListView operators = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
				assertEquals("\u2265", operators.getAdapter().getItem(2));
				// Picks position 2, the ≥ operator checked just above.
				operators.performItemClick(null, 2, 2);
			}
		}
		idle();
		// The value picker is the DialogFragment tagged Attributes. It offers three values for
		// four objects, because buk appears twice.
		DialogFragment picker = (DialogFragment) filter.getFragmentManager().findFragmentByTag("Attributes");
		ListView values = SurveyToolFixture.find(picker.getDialog().getWindow().getDecorView(), ListView.class);
		assertEquals(3, values.getAdapter().getCount());
		// Every value except dąb is clicked to check it. After the positive button the field holds
		// the checked values joined by a comma and a space, giving "buk, sosna".
		for (int i = 0; i < values.getAdapter().getCount(); i++) {
			CheckedTextView value = (CheckedTextView) values.getAdapter().getView(i, null, values);
			if (!"dąb".contentEquals(value.getText()))
				value.performClick();
		}
		((AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("buk, sosna", species.getText().toString());

		// Saving finishes the filter at once, and its result is handed back to the table with the
		// intent recorded when the filter was started.
		filter.findViewById(R.id.bSaveAttributesFilter).performClick();
		assertTrue(filter.isFinishing());
		shadowOf(table).receiveResult(toFilter, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
		LayerUiFixture.idleUntil(new LayerUiFixture.Condition() {
			@Override
			public boolean holds() {
				return rows.getAdapter().getCount() == 2;
			}
		});
		// buk 80 and sosna 60: dąb is not picked, buk 40 is too young
		assertEquals(2, rows.getAdapter().getCount());
	}

	/**
	 * The style editor is reached through the row's options dialog and its edit style button,
	 * which must start LayerStyleActivity.
	 */
	private LayerStyleActivity openStyle(MapLayer mapLayer) throws Exception {
		Activity layers = openLayers();
		ListView vectors = vectorTab(layers, mapLayer.getName());
		rowView(vectors, mapLayer.getName()).findViewById(R.id.layers_row_options_button).performClick();
		idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.edit_style_btn).performClick();
		idle();
		return openStarted(layers, LayerStyleActivity.class);
	}

	private List<Rule> savedRules(MapLayer mapLayer) throws Exception {
		// The Style row is read again by id, so the check sees what was saved rather than the
		// object in memory.
		Style style = main.getHelper().getDaoFor(Style.class).queryForId(mapLayer.getStyle().getId());
		return SldHelper.getRulesForStyle(main, style, main.getResources().getDisplayMetrics());
	}

	@Test
	public void classificationOfANumberColumnGivesOneRulePerClass() throws Exception {
		MapLayer trees = pointLayer("drzewa", new String[] { "buk", "dąb", "sosna", "olsza" }, new int[] { 10, 20, 30, 40 });
		LayerStyleActivity style = openStyle(trees);

		shadowOf(style).clickMenuItem(R.id.layer_style_classification);
		idle();
		// The classification dialog is the fragment tagged styleClassification; the column wiek
		// and 3 classes are typed into its fields.
		DialogFragment classes = (DialogFragment) style.getFragmentManager().findFragmentByTag("styleClassification");
		((AutoCompleteTextView) classes.getView().findViewById(R.id.style_classification_column)).setText("wiek");
		((AutoCompleteTextView) classes.getView().findViewById(R.id.style_classification_column_number)).setText("3");
		classes.getView().findViewById(R.id.ok).performClick();
		idle();
		// Saving finishes the style screen at once, so the rules can be read right after.
		shadowOf(style).clickMenuItem(R.id.layer_style_save);
		assertTrue(style.isFinishing());

		List<Rule> rules = savedRules(trees);
		// the rule of empty values, then three classes from 10 to 40
		assertEquals(4, rules.size());
		// With ages 10, 20, 30 and 40, the first class title starts at the smallest value and the
		// last ends at the largest.
		assertTrue(rules.get(1).getTitle(), rules.get(1).getTitle().startsWith("10"));
		assertTrue(rules.get(3).getTitle(), rules.get(3).getTitle().endsWith("40"));
	}

	@Test
	public void symbolTappedInTheSymbolPickerIsSavedToThePointStyle() throws Exception {
		MapLayer trees = pointLayer("drzewa", new String[] { "buk" }, new int[] { 10 });
		LayerStyleActivity style = openStyle(trees);

		style.findViewById(R.id.symbol_select_btn).performClick();
		SymbolPickerActivity picker = openStarted(style, SymbolPickerActivity.class);
		Intent toPicker = lastStarted;
		// The first SymbolPickerRowView in the picker; its first child is the view that receives
		// the taps.
		SymbolPickerRowView row = SurveyToolFixture.find(picker.getWindow().getDecorView(), SymbolPickerRowView.class);
		View symbols = row.getChildAt(0);
		int perRow = SymbolPickerActivity.getSymbolsPerRow(picker);
		assertTrue(symbols.getWidth() > 0);
		// a tap on the last symbol of the first row
		float x = symbols.getWidth() * (perRow - 0.5f) / perRow;
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point, 50 ms apart, make one tap.
		symbols.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
		symbols.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 10, 0));
		idle();
		assertTrue(picker.isFinishing());
		// The expected mark takes the shape marks in enum order, and the tapped one is the last of
		// the first row, at index perRow − 1.
		List<PointSymbolizer.Marks> shapes = new ArrayList<>();
		for (PointSymbolizer.Marks mark : PointSymbolizer.Marks.values())
			if (mark.isShape)
				shapes.add(mark);
		PointSymbolizer.Marks tapped = shapes.get(perRow - 1);
		// The picker's result carries the mark's enum name under the MARK extra.
		assertEquals(tapped.name(), shadowOf(picker).getResultIntent().getStringExtra(SymbolPickerActivity.MARK));

		// The picker's result is passed back to the style screen by hand before saving.
		shadowOf(style).receiveResult(toPicker, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		idle();
		shadowOf(style).clickMenuItem(R.id.layer_style_save);
		assertTrue(style.isFinishing());

		boolean saved = false;
		// Any point symbolizer of the first saved rule carrying the tapped mark passes.
		for (PointSymbolizer symbolizer : savedRules(trees).get(0).getPointSymbolizers())
			saved |= tapped == symbolizer.getPointStyle();
		assertTrue(saved);
	}

	@Test
	public void detailsOfAForestLayerOfTheSeedMapCloseSayingTheTypeHasNone() throws Exception {
		Activity layers = openLayers();
		// Nadleśnictwo is already on the map at the start, so this test creates no layer of its
		// own.
		ListView vectors = vectorTab(layers, "Nadleśnictwo");
		rowView(vectors, "Nadleśnictwo").findViewById(R.id.layers_row_options_button).performClick();
		idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.edit_details_btn).performClick();
		idle();
		LayerDetailsActivity details = openStarted(layers, LayerDetailsActivity.class);

		// The details screen finishes during its own start-up, and the last toast must be the
		// type-not-supported text formatted with VECTOR.
		assertTrue(details.isFinishing());
		assertEquals(details.getString(R.string.edit_layer_details_type_not_supported, "VECTOR"),
				ShadowToast.getTextOfLatestToast());
	}
}
