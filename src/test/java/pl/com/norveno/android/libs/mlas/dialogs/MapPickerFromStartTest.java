/*
 * Drives the map picker from the real main activity under Robolectric. startApp resets the app,
 * builds the main screen and waits for its map view to initialise. openPicker clicks the map
 * change item and waits until the picker shows rows, and idleUntilMapShown waits until a given map
 * id is selected and the map view is initialised. The tests switch to a second map and remove the
 * first, hold the removal on a paused executor to check the screen while it runs, and follow the
 * add button through the new map wizard back to the main screen.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import pl.com.norveno.android.apps.mlaspro7.AppStart;
import pl.com.norveno.android.apps.mlaspro7.activities.MLasProMainActivity;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mlas.LayerUiFixture;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.MapLayerConfigActivity;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapViewBase;

/**
 * The map picker as the main screen's "Wybór mapy" item opens it: another map is switched to,
 * a map that is not shown is removed, and "add" runs the new-map wizard whose map is then shown.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MapPickerFromStartTest {

	/**
	 * The main screen controller, destroyed after each test.
	 */
	private ActivityController<MLasProMainActivity> main;
	/**
	 * Set only by the wizard test; tearDown destroys it, when present, before the main screen.
	 */
	private ActivityController<MapLayerConfigActivity> wizard;

	@Before
	public void startApp() throws Exception {
		AppStart.freshStart();
		main = Robolectric.buildActivity(MLasProMainActivity.class).setup();
		LayerUiFixture.idleUntil(new LayerUiFixture.Condition() {
			@Override
			public boolean holds() {
				// The fixture idles until the main map view reports it is initialised, which is
				// not yet the case when setup returns.
				return ((MapViewBase) main.get().findViewById(pl.com.norveno.android.apps.mlaspro7.R.id.geo_main_mapView)).isInitialized();
			}
		});
	}

	@After
	public void tearDown() {
		if (wizard != null)
			wizard.destroy();
		main.destroy();
	}

	private DialogFragment openPicker() throws Exception {
		shadowOf(main.get()).clickMenuItem(R.id.map_menu_mapChange);
		// The fixture waits for the picker fragment, its view and at least one list row; the
		// fragment is then looked up again by tag and returned.
		LayerUiFixture.idleUntil(new LayerUiFixture.Condition() {
			@Override
			public boolean holds() {
				DialogFragment picker = (DialogFragment) main.get().getFragmentManager().findFragmentByTag(MapPickerFragment.TAG);
				return picker != null && picker.getView() != null
						&& ((ListView) picker.getView().findViewById(R.id.listView1)).getCount() > 0;
			}
		});
		return (DialogFragment) main.get().getFragmentManager().findFragmentByTag(MapPickerFragment.TAG);
	}

	private void idleUntilMapShown(final int mapId) throws Exception {
		LayerUiFixture.idleUntil(new LayerUiFixture.Condition() {
			@Override
			public boolean holds() {
				// Waits on both the stored selection and the map view being initialised, so a test
				// continues only once the map is selected and set up.
				return AppProperties.getInstance().getSelectedMapId() == mapId && ((MapViewBase) main.get().findViewById(pl.com.norveno.android.apps.mlaspro7.R.id.geo_main_mapView)).isInitialized();
			}
		});
		assertEquals(mapId, AppProperties.getInstance().getSelectedMapId());
	}

	@Test
	public void anotherMapIsShownAndAMapNotShownIsRemoved() throws Exception {
		final MetaDatabaseHelper helper = main.get().getHelper();
		// The map selected after the fresh start; it is the one removed once the second map is
		// shown.
		final int first = AppProperties.getInstance().getSelectedMapId();
		Map forest = new Map();
		forest.setName("Leśnictwo");
		forest.setCrs(2180);
		forest.setOrderKey(1000);
		helper.getDaoFor(Map.class).create(forest);

		ListView maps = (ListView) openPicker().getView().findViewById(R.id.listView1);
		assertEquals(2, maps.getCount());
		// The list holds exactly these two maps, so the second map's row is found by comparing ids
		// rather than assumed from its order key.
		int row = ((Map) maps.getItemAtPosition(0)).getId() == forest.getId() ? 0 : 1;
		shadowOf(maps).performItemClick(row);
		idleUntilMapShown(forest.getId());

		maps = (ListView) openPicker().getView().findViewById(R.id.listView1);
		int other = row == 0 ? 1 : 0;
		// The other row's remove button, for the first map that is no longer shown, asks for
		// confirmation in an alert.
		maps.getAdapter().getView(other, null, maps).findViewById(R.id.remove).performClick();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The test waits until the first map is gone from the database; the second must still be
		// there.
		LayerUiFixture.idleUntil(new LayerUiFixture.Condition() {
			@Override
			public boolean holds() throws Exception {
				return helper.getDaoFor(Map.class).queryForId(first) == null;
			}
		});
		assertNull(helper.getDaoFor(Map.class).queryForId(first));
		assertNotNull(helper.getDaoFor(Map.class).queryForId(forest.getId()));
	}

	@Test
	public void screenIsHeldWithItsProgressFromTheRemovalConfirmUntilTheMapIsGone() throws Exception {
		Map forest = new Map();
		forest.setName("Leśnictwo");
		forest.setCrs(2180);
		forest.setOrderKey(1000);
		main.get().getHelper().getDaoFor(Map.class).create(forest);
		ListView maps = (ListView) openPicker().getView().findViewById(R.id.listView1);
		int row = ((Map) maps.getItemAtPosition(0)).getId() == forest.getId() ? 0 : 1;
		maps.getAdapter().getView(row, null, maps).findViewById(R.id.remove).performClick();
		// the removal is held, as on a device where it takes a while
		PausedExecutorService removing = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(removing);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// While the removal is queued, the screen is locked to portrait and a progress dialog is
		// shown under its tag.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.get().getRequestedOrientation());
		assertNotNull(main.get().getFragmentManager().findFragmentByTag("progressInfoDialog"));

		// Running the queued work, then the main looper, completes the removal: the map is gone,
		// the progress dialog is removed and the orientation returns to unspecified.
		removing.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(main.get().getHelper().getDaoFor(Map.class).queryForId(forest.getId()));
		assertNull(main.get().getFragmentManager().findFragmentByTag("progressInfoDialog"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, main.get().getRequestedOrientation());
	}

	@Test
	public void addRunsTheNewMapWizardAndTheNewMapIsShown() throws Exception {
		openPicker().getView().findViewById(R.id.map_picker_add).performClick();
		// The add button starts the wizard for a result under request code 1338, the code the
		// result is later delivered with.
		ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
		assertEquals(MapLayerConfigActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(1338, started.requestCode);

		// The wizard is built from the started intent, so it gets the extras the picker sent.
		wizard = Robolectric.buildActivity(MapLayerConfigActivity.class, started.intent).setup();
		LayerUiFixture.idleUntil(new LayerUiFixture.Condition() {
			@Override
			public boolean holds() {
				TextView coordinate = (TextView) wizard.get().findViewById(R.id.coordinate);
				return coordinate != null && coordinate.getText().length() > 0;
			}
		});
		// Every non-digit is stripped from the shown coordinate system, so text such as "EPSG:
		// 2180" gives 2180, the CRS the new map is expected to have.
		String epsg = ((TextView) wizard.get().findViewById(R.id.coordinate)).getText().toString().replaceAll("\\D", "");
		((EditText) wizard.get().findViewById(R.id.map_name)).setText("Pożarowa");
		// With a name filled in, next creates the map and finishes the wizard.
		wizard.get().findViewById(R.id.next).performClick();
		LayerUiFixture.idleUntil(new LayerUiFixture.Condition() {
			@Override
			public boolean holds() {
				return wizard.get().isFinishing();
			}
		});
		assertTrue(wizard.get().isFinishing());
		Map created = main.get().getHelper().getDaoFor(Map.class).queryForEq("name", "Pożarowa").get(0);
		assertEquals(Integer.parseInt(epsg), created.getCrs());

		ShadowActivity wizardShadow = shadowOf(wizard.get());
		// Robolectric does not pass a finished activity's result back on its own, so the wizard's
		// result code and intent are delivered to the main screen here; the main screen is then
		// expected to show the new map.
		shadowOf(main.get()).receiveResult(started.intent, wizardShadow.getResultCode(), wizardShadow.getResultIntent());
		idleUntilMapShown(created.getId());
	}
}
