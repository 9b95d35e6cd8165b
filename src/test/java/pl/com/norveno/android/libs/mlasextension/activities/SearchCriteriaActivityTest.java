/*
 * Tests SearchCriteriaActivity on a project whose point layer "drzewa" has its "nazwa" attribute
 * marked searchable in the meta database. The list shows that attribute as "layer: column", and a
 * long tap clears its searchable flag, which the test checks both in the list and in the meta
 * database.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.j256.ormlite.stmt.UpdateBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureProjectFixture;

/**
 * The search criteria list: searchable attributes shown by layer, removed with a long tap.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SearchCriteriaActivityTest {

    @Before
    public void setUp() throws Exception {
        MeasureProjectFixture.openProject(RuntimeEnvironment.getApplication(), "szukanie");
        MeasureProjectFixture.createPointLayer(RuntimeEnvironment.getApplication(), "drzewa", "dab");
        // The flag is set straight in the meta database on every attribute whose column_name is
        // "nazwa"; the helper is closed in finally.
        MetaDatabaseHelper meta = new MetaDatabaseHelper(RuntimeEnvironment.getApplication());
        try {
            UpdateBuilder<LayerVectorAttribute, Integer> update =
                    meta.<LayerVectorAttribute, Integer>getDaoFor(LayerVectorAttribute.class).updateBuilder();
            update.where().eq("column_name", "nazwa");
            update.updateColumnValue("searchable", true);
            update.update();
        } finally {
            meta.close();
        }
    }

    private void settle() throws InterruptedException {
        // A fixed 50 passes of idle plus a 20 ms sleep, about 1 s, with no early exit.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void listsSearchableAttributesAndRemovesOneOnLongTap() throws Exception {
        SearchCriteriaActivity activity = Robolectric.buildActivity(SearchCriteriaActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.search_criteria_list);
        // Exactly one searchable attribute, labelled layer name, colon, column name.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("drzewa: nazwa", list.getAdapter().getItem(0));

        // Calls the long-click listener directly with a null view; removal ends asynchronously,
        // hence settle.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        settle();

        assertEquals(0, list.getAdapter().getCount());
        // With the list empty, the empty-state view is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_criteria_empty).getVisibility());
        MetaDatabaseHelper meta = new MetaDatabaseHelper(activity);
        try {
            // get(0) expects the attribute row to remain; only its searchable flag is cleared.
            assertFalse(meta.<LayerVectorAttribute, Integer>getDaoFor(LayerVectorAttribute.class)
                    .queryForEq("column_name", "nazwa").get(0).isSearchable());
        } finally {
            meta.close();
        }
    }
}
