/*
 * Lists every vector attribute whose searchable flag is set, labelled with its layer name, and
 * lets a long tap clear that flag. reloadList runs the queries and hands the results to the UI
 * thread. There the criteria list and the adapter's labels are swapped together, so row positions
 * match. removeCriteria clears the flag in a background task and then reloads.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.AddSearchCriteriaDialog;

/**
 * The attribute search criteria: the attributes marked searchable, as "layer: attribute". The
 * add button opens AddSearchCriteriaDialog, which marks one more; a long tap on a row unmarks it.
 */
public class SearchCriteriaActivity extends TaxusOrmLiteActivity<MetaDatabaseHelper> {

    private static final String TAG = SearchCriteriaActivity.class.getSimpleName();
    private static final String ADD_CRITERIA_TAG = "addSearchCriteriaDialog";

    private ListView listView;
    private View emptyView;
    /**
     * Holds the attributes in the same order as the adapter's labels, so a list position picks the
     * matching attribute. It is changed only on the UI thread.
     */
    private final List<LayerVectorAttribute> criteria = new ArrayList<LayerVectorAttribute>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Resources of this activity come from the context returned by
        // LocaleManager.updateResources.
        super.attachBaseContext(LocaleManager.updateResources(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_criteria);
        setTitle(R.string.search_criteria_title);

        listView = (ListView) findViewById(R.id.search_criteria_list);
        emptyView = findViewById(R.id.search_criteria_empty);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                removeCriteria(criteria.get(position));
                // Returning true consumes the long tap, so no ordinary click follows it.
                return true;
            }
        });
        findViewById(R.id.search_criteria_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AddSearchCriteriaDialog().show(getFragmentManager(), ADD_CRITERIA_TAG);
            }
        });
        reloadList();
    }

    /**
     * Reads the searchable attributes again and shows them. May be called from any thread.
     */
    public void reloadList() {
        // The two lists are filled in step, one attribute and one label per pass, so they stay the
        // same length even after a failed query.
        final List<LayerVectorAttribute> loaded = new ArrayList<LayerVectorAttribute>();
        final List<String> labels = new ArrayList<String>();
        try {
            MetaDatabaseHelper helper = getHelper();
            Dao<Layer, Integer> layerDao = helper.getDaoFor(Layer.class);
            Dao<LayerVector, Integer> vectorDao = helper.getDaoFor(LayerVector.class);
            // Only searchable attributes are read, grouped by vector layer id and ordered by
            // order_key within it, so one layer's criteria sit together.
            List<LayerVectorAttribute> attributes = helper.<LayerVectorAttribute, Integer>getDaoFor(LayerVectorAttribute.class)
                    .queryBuilder().orderBy("layer_vector_id", true).orderBy("order_key", true)
                    .where().eq("searchable", true).query();
            for (LayerVectorAttribute attribute : attributes) {
                String layerName = null;
                if (attribute.getLayerVector() != null) {
                    LayerVector vector = vectorDao.queryForId(attribute.getLayerVector().getId());
                    List<Layer> layers = layerDao.queryBuilder().where()
                            .eq("layer_data_id", attribute.getLayerVector().getId())
                            .and().eq("type", Layer.LayerType.VECTOR.name()).query();
                    // The label falls back in turn: the name of the first VECTOR layer built on
                    // this vector data, else the vector's data table name, else none.
                    layerName = !layers.isEmpty() ? layers.get(0).getName()
                            : vector != null ? vector.getDataTableName() : null;
                }
                loaded.add(attribute);
                // Without a layer name the row shows just the attribute name; for layer Roads and
                // attribute width it reads "Roads: width".
                labels.add(layerName == null ? attribute.getName() : layerName + ": " + attribute.getName());
            }
        } catch (SQLException e) {
            // On a database error the entries read so far are still shown, so a failure can leave
            // the list short or empty.
            Log.e(TAG, "Cannot load search criteria: " + e.getMessage());
        }
        // Needed because removeCriteria calls this from a background thread, and the adapter and
        // views may only change on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                criteria.clear();
                criteria.addAll(loaded);
                adapter.clear();
                adapter.addAll(labels);
                // The empty view shows exactly when no criterion was loaded.
                emptyView.setVisibility(labels.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void removeCriteria(final LayerVectorAttribute attribute) {
        // The update runs off the UI thread; the reload that follows posts its own UI change.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    UpdateBuilder<LayerVectorAttribute, Integer> updateBuilder =
                            getHelper().<LayerVectorAttribute, Integer>getDaoFor(LayerVectorAttribute.class).updateBuilder();
                    updateBuilder.where().eq("id", attribute.getId());
                    // Only the searchable flag of the row with this id is set to false; the
                    // attribute itself stays.
                    updateBuilder.updateColumnValue("searchable", false);
                    updateBuilder.update();
                } catch (SQLException e) {
                    Log.e(TAG, "Cannot remove search criteria: " + e.getMessage());
                }
                // Reloads even when the update failed, so the list again mirrors the database.
                reloadList();
                return null;
            }
        }.execute();
    }
}
