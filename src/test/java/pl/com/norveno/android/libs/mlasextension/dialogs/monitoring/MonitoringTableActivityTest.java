/*
 * Robolectric test of MonitoringTableActivity. setUp opens a project, creates the point layer
 * gniazda through the fixture, fills a gniazda_m table with three observation rows (two of them
 * for object gniazda-0), and registers two monitoring attributes for the layer: a hidden UUID_ and
 * a visible Stan. The test starts the activity for gniazda-0 and checks two things: the list shows
 * only that object's rows, each as "Stan: value", and the add button starts
 * SaveMonitoringAttribute carrying the table name and the object uuid.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure.models.LayerVectorAttributeM;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureProjectFixture;

/**
 * The observations of one monitored object.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MonitoringTableActivityTest {

    @Before
    public void setUp() throws Exception {
        MeasureProjectFixture.openProject(RuntimeEnvironment.getApplication(), "monitoring_tab");
        MeasureProjectFixture.createPointLayer(RuntimeEnvironment.getApplication(), "gniazda", "g1", "g2");
        // The observation table is the layer name with the suffix _m; its UUID_ column holds the
        // object guid that the activity is later given as the "guid" extra.
        AMLDatabase.getInstance().exec("CREATE TABLE gniazda_m (UUID_ TEXT, UUID2 TEXT, STAN TEXT, add_date TEXT)", null);
        AMLDatabase.getInstance().exec("INSERT INTO gniazda_m VALUES ('gniazda-0', 'a', 'zajete', '2024-05-01 10:00:00')", null);
        AMLDatabase.getInstance().exec("INSERT INTO gniazda_m VALUES ('gniazda-0', 'b', 'puste', '2024-06-01 10:00:00')", null);
        // This row belongs to another object, so the list must leave it out; only then does the
        // expected count of 2 hold.
        AMLDatabase.getInstance().exec("INSERT INTO gniazda_m VALUES ('gniazda-1', 'c', 'zajete', '2024-06-02 10:00:00')", null);
        MetaDatabaseHelper meta = new MetaDatabaseHelper(RuntimeEnvironment.getApplication());
        try {
            // Finds the vector the fixture created by its data table name; get(0) throws if no
            // such row exists.
            LayerVector vector = meta.<LayerVector, Integer>getDaoFor(LayerVector.class).queryForEq("data_table_name", "gniazda").get(0);
            // UUID_ is stored hidden and Stan visible; the list assertions expect only the visible
            // one, labelled with its name "Stan" rather than its column STAN.
            attribute(meta, vector, "UUID_", "UUID_", false);
            attribute(meta, vector, "Stan", "STAN", true);
        } finally {
            meta.close();
        }
    }

    /**
     * Both attributes get type STRING, length 20 and the same order key 1.
     */
    private static void attribute(MetaDatabaseHelper meta, LayerVector vector, String name, String column, boolean visible) throws Exception {
        LayerVectorAttributeM attr = new LayerVectorAttributeM();
        attr.setLayerVector(vector);
        attr.setName(name);
        attr.setColumnName(column);
        attr.setType("STRING");
        attr.setLength(20);
        attr.setOrderKey(1);
        attr.setVisible(visible);
        meta.<LayerVectorAttributeM, Integer>getDaoFor(LayerVectorAttributeM.class).create(attr);
    }

    @Test
    public void showsTheObjectsObservationsAndOpensTheFormForANewOne() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MonitoringTableActivity.class);
        intent.putExtra("attr_table_name", "gniazda");
        intent.putExtra("attr_table_title", "Gniazda");
        intent.putExtra("guid", "gniazda-0");
        // setup() drives the activity through its lifecycle up to resumed before the views are
        // read.
        MonitoringTableActivity activity = Robolectric.buildActivity(MonitoringTableActivity.class, intent).setup().get();

        ListView list = (ListView) activity.findViewById(R.id.monitoring_table_list);
        assertEquals(2, list.getAdapter().getCount());
        // Items are expected in the order the two gniazda-0 rows were inserted, which is also
        // ascending add_date.
        assertEquals("Stan: zajete", list.getAdapter().getItem(0));
        assertEquals("Stan: puste", list.getAdapter().getItem(1));

        activity.findViewById(R.id.monitoring_table_add).performClick();
        // Pops the intent the click started; if none was started, the next line fails on a null
        // intent.
        Intent form = shadowOf(activity).getNextStartedActivity();
        assertEquals(SaveMonitoringAttribute.class.getName(), form.getComponent().getClassName());
        // The form gets the attr_table_name extra under surveyTableNameKey and the guid under
        // surveyObjectUuidKey.
        assertEquals("gniazda", form.getStringExtra("surveyTableNameKey"));
        assertEquals("gniazda-0", form.getStringExtra("surveyObjectUuidKey"));
    }
}
