/*
 * Starts the main screen from a fresh app state, waits for its map, then requests the go-to list
 * with a local broadcast and adds a point through the chain of dialogs the list opens: the add
 * menu, the coordinates dialog and the description dialog. Each dialog is fetched by its TAG
 * through the dialog helper, which idles the main looper first so pending fragment transactions
 * are committed. The test ends once the list shows the new object and the map's go-to component
 * holds one object with the typed name.
 */
package pl.com.norveno.android.libs.mlas.dialogs.gotoobjects;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowPopupMenu;

import pl.com.norveno.android.apps.mlaspro7.AppStart;
import pl.com.norveno.android.apps.mlaspro7.activities.MLasProMainActivity;
import pl.com.norveno.android.libs.mlas.LayerUiFixture;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;

/**
 * The go-to list of the main map, as the map's go-to component asks for it: a point typed in
 * WGS84 degrees is named and then listed.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class GotoListFromStartTest {

	/**
	 * Main screen controller, built in startApp and destroyed in tearDown.
	 */
	private ActivityController<MLasProMainActivity> main;

	@Before
	public void startApp() throws Exception {
		AppStart.freshStart();
		main = Robolectric.buildActivity(MLasProMainActivity.class).setup();
		// Tests start only once the map view reports itself initialized.
		LayerUiFixture.idleUntil(new LayerUiFixture.Condition() {
			@Override
			public boolean holds() {
				return ((MapViewBase) main.get().findViewById(pl.com.norveno.android.apps.mlaspro7.R.id.geo_main_mapView)).isInitialized();
			}
		});
	}

	@After
	public void tearDown() {
		main.destroy();
	}

	/**
	 * Idles first, since a dialog shown through a fragment transaction can only be found after the
	 * looper runs; returns null when no fragment has the tag.
	 */
	private DialogFragment dialog(String tag) {
		shadowOf(Looper.getMainLooper()).idle();
		return (DialogFragment) main.get().getFragmentManager().findFragmentByTag(tag);
	}

	@Test
	public void pointTypedInWgs84IsNamedAndListed() throws Exception {
		// The go-to list is requested with the goto:showGotoListDialog action on the map
		// component's local broadcast manager, and after a fresh start it must be empty.
		MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(new Intent("goto:showGotoListDialog"));
		final DialogFragment list = dialog(GotoObjectListDialog.TAG);
		final ListView objects = (ListView) list.getDialog().findViewById(R.id.goto_objects_list);
		assertEquals(0, objects.getAdapter().getCount());

		// The add button opens a popup menu, and its item listener is called directly with the
		// from-coordinates item.
		list.getDialog().findViewById(R.id.goto_point_list_add_point_coords).performClick();
		PopupMenu add = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(add).getOnMenuItemClickListener().onMenuItemClick(add.getMenu().findItem(R.id.goto_object_add_from_coords));
		// The WGS84 fields take decimal degrees as text: 52.25 north and 21.0 east.
		AlertDialog coords = (AlertDialog) dialog(GotoPointAddCoordsDialog.TAG).getDialog();
		((EditText) coords.findViewById(R.id.goto_point_add_coords_wgs84_n)).setText("52.25");
		((EditText) coords.findViewById(R.id.goto_point_add_coords_wgs84_e)).setText("21.0");
		// Confirming is expected to open the description dialog for the new point.
		coords.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		AlertDialog name = (AlertDialog) dialog(GotoObjectEditDescriptionDialog.TAG).getDialog();
		((EditText) name.findViewById(R.id.goto_point_edit_dialog_description)).setText("Ambona");
		// Saving the name adds the object; the list updates asynchronously, so its count is polled
		// until it reaches 1.
		name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		LayerUiFixture.idleUntil(new LayerUiFixture.Condition() {
			@Override
			public boolean holds() {
				return objects.getAdapter().getCount() == 1;
			}
		});
		assertEquals(1, objects.getAdapter().getCount());
		// Exactly one object found under the typed name Ambona shows the point was stored once.
		assertEquals(1, MapComponent.getInstance().getGotoPointComponent().getAllObjects("Ambona").size());
	}
}
