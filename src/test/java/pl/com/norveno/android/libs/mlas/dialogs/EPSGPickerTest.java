/*
 * Checks the map coordinate system picker at two levels: first the adapter and its list-building
 * helper on their own, then the dialog shown in a host activity. The first test reads the
 * definitions from the assets and records picks through the persister. It shows that
 * prepareListWithLastPicked puts the remembered codes first without changing the count, and that
 * filter matches a code prefix or a name. The second test types a code, clicks the one row and
 * checks the host, the persister and the dialog.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.com.norveno.android.libs.commons.epsg.BaseEPSGPickerDialog;
import pl.com.norveno.android.libs.commons.epsg.EPSGDefinition;
import pl.com.norveno.android.libs.commons.epsg.EPSGFileReader;
import pl.com.norveno.android.libs.commons.epsg.EPSGLastChoicePersister;
import pl.com.norveno.android.libs.mlas.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Picking a map's coordinate system: the list read from the assets, recent picks first, the
 * search by code or name, and the pick handed to the screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EPSGPickerTest {

	/**
	 * Receives each picked code through the dialog's handler interface and keeps it for the test
	 * to check.
	 */
	public static class HostActivity extends Activity implements BaseEPSGPickerDialog.OnEPSGPickedHandler {
		final List<Integer> picked = new ArrayList<Integer>();

		@Override
		public void onEPSGPicked(int epsg) {
			picked.add(epsg);
		}
	}

	@Test
	public void searchMatchesCodePrefixOrNameAndRecentPicksComeFirst() {
		Application app = RuntimeEnvironment.getApplication();
		List<EPSGDefinition> all = new EPSGFileReader().getEPSGDefinitionsFromAssets(app);
		assertTrue(all.size() > 10);

		// Picking 4326, then 2177, then 4326 again leaves two codes, most recent first: a repeat
		// moves to the front instead of being listed twice.
		EPSGLastChoicePersister.setLastPickedCodeForMap(app, "4326");
		EPSGLastChoicePersister.setLastPickedCodeForMap(app, "2177");
		EPSGLastChoicePersister.setLastPickedCodeForMap(app, "4326");
		assertEquals(Arrays.asList("4326", "2177"), EPSGLastChoicePersister.getLastPickedEPSGCodesForMap(app));

		// A copy of the full list goes in. The result keeps every entry, with the two remembered
		// codes flagged at positions 0 and 1 and unflagged entries after them.
		List<EPSGWithLastPicked> list = MapEPSGPickerDialog.EPSGListAdapter.prepareListWithLastPicked(
				new ArrayList<EPSGDefinition>(all), EPSGLastChoicePersister.getLastPickedEPSGCodesForMap(app));
		assertEquals(all.size(), list.size());
		assertEquals("4326", list.get(0).getEpsg().getCode());
		assertTrue(list.get(0).isLastPicked());
		assertEquals("2177", list.get(1).getEpsg().getCode());
		assertFalse(list.get(2).isLastPicked());

		MapEPSGPickerDialog.EPSGListAdapter adapter = new MapEPSGPickerDialog.EPSGListAdapter(app, list);
		// A code prefix keeps only the entries starting with it; PSEUDO matches by name and gives
		// exactly 3857; an empty filter restores the full list.
		adapter.filter("217");
		assertTrue(adapter.getCount() >= 4);
		for (int i = 0; i < adapter.getCount(); i++) {
			assertTrue(adapter.getItem(i).getEpsg().getCode().startsWith("217"));
		}
		adapter.filter("PSEUDO");
		assertEquals(1, adapter.getCount());
		assertEquals("3857", adapter.getItem(0).getEpsg().getCode());
		adapter.filter("");
		assertEquals(all.size(), adapter.getCount());
	}

	@Test
	public void pickingFromTheDialogHandsTheCodeToTheScreenAndRemembersIt() throws Exception {
		HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
		MapEPSGPickerDialog dialog = new MapEPSGPickerDialog();
		dialog.show(activity.getFragmentManager(), "epsg");
		activity.getFragmentManager().executePendingTransactions();

		ListView list = (ListView) dialog.getView().findViewById(R.id.epsg_list);
		// The dialog sets its list adapter later, so the main looper is drained in 10 ms steps for
		// up to 10 seconds until the adapter appears.
		long end = System.currentTimeMillis() + 10000;
		while (list.getAdapter() == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertNotNull(list.getAdapter());
		EditText filter = (EditText) dialog.getView().findViewById(R.id.epsg_input);
		// Typing into the input filters the list, and 2180 leaves one row.
		filter.setText("2180");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getAdapter().getCount());

		// Clicking that row hands 2180 to the host, stores it as the last pick and removes the
		// dialog.
		shadowOf(list).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList(2180), activity.picked);
		assertEquals("2180", EPSGLastChoicePersister.getLastPickedEPSGCodeForMap(activity));
		assertFalse(dialog.isAdded());
	}
}
