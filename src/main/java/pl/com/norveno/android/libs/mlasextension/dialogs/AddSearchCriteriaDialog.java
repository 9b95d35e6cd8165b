/*
 * Lets the user pick a layer and one of its attributes, then sets that attribute's searchable
 * column to true in the database. Two loaders feed the drop-downs. The layer loader runs when the
 * view is created. Every layer choice, whether tapped by the user or defaulted from the first
 * loaded layer, stores layerVectorId and restarts the attribute loader, which reads that field
 * when it is built. The attribute result then preselects its first entry into selectedAttributeId.
 * Accepting with an attribute selected runs SaveAndClose off the main thread; it updates the row,
 * asks a SearchCriteriaActivity host to reload, and dismisses the dialog.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.List;

import pl.com.norveno.android.libs.commons.views.DropDownInstantAutoComplete;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.SearchCriteriaActivity;
import pl.com.norveno.android.libs.mlasextension.activities.utils.NonSearchableAttributesLoader;
import pl.com.norveno.android.libs.mlasextension.activities.utils.NonSearchableLayerVectorLoader;

public class AddSearchCriteriaDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Loader ids; they only need to differ from each other within this fragment's LoaderManager.
     */
    private static final int LAYER_LOADER = 45;
    private static final int ATTRIBUTE_LOADER = 46;
    private static final String TAG = AddSearchCriteriaDialog.class.getSimpleName();

    private DropDownInstantAutoComplete layerSelect;
    private DropDownInstantAutoComplete attributeSelect;
    /**
     * Host activity, set in onAttach and cleared in onDetach. It supplies the context for both
     * adapters and the database helper for the loaders and the save task, so those uses expect the
     * fragment to be attached.
     */
    private TaxusOrmLiteActivity<MetaDatabaseHelper> activity;

    private LayerAdapter layerAdapter;
    private AttributeAdapter attributeAdapter;

    /**
     * Data id of the chosen layer, read by the attribute loader when it is created; null until a
     * layer is loaded or picked.
     */
    private Integer layerVectorId;

    /**
     * Id of the attribute the accept button will mark as searchable; while it is null, accept only
     * dismisses.
     */
    private Integer selectedAttributeId;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The generic parameter is erased, so only the raw TaxusOrmLiteActivity type is
            // checked here. Any other host stops attachment with a RuntimeException that names the
            // required type.
            this.activity = (TaxusOrmLiteActivity<MetaDatabaseHelper>) activity;
        } catch (ClassCastException e) {
            throw new RuntimeException(AddSearchCriteriaDialog.class.getSimpleName()
                    + " must be attached to instance of "
                    + TaxusOrmLiteActivity.class.getSimpleName());
        }
    }

    @Override
    public void onDetach() {
        activity = null;
        super.onDetach();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_add_search_criteria, container, false);

        layerSelect =  (DropDownInstantAutoComplete) v.findViewById(R.id.layer_select);
        attributeSelect = (DropDownInstantAutoComplete) v.findViewById(R.id.attribute_select);

        layerAdapter = new LayerAdapter(activity);
        attributeAdapter = new AttributeAdapter(activity);

        layerSelect.setAdapter(layerAdapter);
        attributeSelect.setAdapter(attributeAdapter);

        layerSelect.setOnItemClickListener(layerSelectedListener);
        attributeSelect.setOnItemClickListener(attributeSelectedListener);

        getLoaderManager().initLoader(LAYER_LOADER, null,
                layerVectorLoaderCallbacks);

        // Started here with whatever layerVectorId holds, which is null on a fresh dialog. The
        // layer callbacks restart it once a layer id is set.
        getLoaderManager().initLoader(ATTRIBUTE_LOADER, null,
                attributeLoaderCallbacks);

        v.findViewById(R.id.accept).setOnClickListener(this);
        v.findViewById(R.id.cancel).setOnClickListener(this);

        // getDialog() is non-null only when the fragment is shown as a dialog, so this view
        // expects show() rather than embedding.
        getDialog().setTitle(R.string.new_criteria_title);

        return v;
    }

    private AdapterView.OnItemClickListener attributeSelectedListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // Keeps the attribute's id rather than its position. The choice holds until the next
            // attribute load resets it.
            LayerVectorAttribute attribute = attributeAdapter.getItem(position);
            selectedAttributeId = attribute.getId();
            attributeSelect.setText(attribute.getName());
        }
    };

    private AdapterView.OnItemClickListener layerSelectedListener = new AdapterView.OnItemClickListener() {


        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            Layer layer = layerAdapter.getItem(position);
            // Stores the layer's data id, not its own id, because that is what the attribute
            // loader is given. The restart then replaces the attribute list and selection through
            // onLoadFinished.
            layerVectorId = layer.getLayerDataId();

            layerSelect.setText(layer.getName());

            getLoaderManager().restartLoader(ATTRIBUTE_LOADER, null,
                    attributeLoaderCallbacks);

        }
    };

    private LoaderManager.LoaderCallbacks<List<LayerVectorAttribute>> attributeLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<LayerVectorAttribute>>() {

        @Override
        public Loader<List<LayerVectorAttribute>> onCreateLoader(
                int loaderId, Bundle args) {
            // layerVectorId is read at creation time, which is why every layer change calls
            // restartLoader rather than initLoader.
            return new NonSearchableAttributesLoader(activity, activity.getHelper(), layerVectorId);
        }

        @Override
        public void onLoadFinished(
                Loader<List<LayerVectorAttribute>> loader,
                List<LayerVectorAttribute> layerVectorAttributes) {
            // Cleared first so a null or empty result shows no stale attributes.
            // selectedAttributeId is cleared too, so no attribute stays selected in that case.
            attributeAdapter.clear();
            selectedAttributeId = null;
            // For a result of three attributes, all three are listed, and the first becomes both
            // the shown text and selectedAttributeId, so accept works without an explicit pick.
            if (layerVectorAttributes != null && !layerVectorAttributes.isEmpty()) {
                attributeAdapter.addAll(layerVectorAttributes);
                selectedAttributeId = layerVectorAttributes.get(0).getId();
                attributeSelect.setText(layerVectorAttributes.get(0).getName());
            }

        }

        @Override
        public void onLoaderReset(Loader<List<LayerVectorAttribute>> loader) {
            attributeAdapter.clear();
        }
    };

    private LoaderManager.LoaderCallbacks<List<Layer>> layerVectorLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<Layer>>() {

        @Override
        public Loader<List<Layer>> onCreateLoader(int loaderId,
                                                  Bundle args) {
            return new NonSearchableLayerVectorLoader(activity, activity.getHelper());
        }

        @Override
        public void onLoadFinished(Loader<List<Layer>> loader,
                                   List<Layer> layerVectors) {
            // Unlike the attribute callback, this does not reset layerVectorId, so an empty or
            // null result keeps any earlier layer id.
            layerAdapter.clear();

            if(layerVectors != null && !layerVectors.isEmpty()) {
                layerAdapter.addAll(layerVectors);
                layerVectorId = layerVectors.get(0).getLayerDataId();
                layerSelect.setText(layerVectors.get(0).getName());
                // A restart is needed because the existing attribute loader was built with the
                // previous layerVectorId.
                getLoaderManager().restartLoader(ATTRIBUTE_LOADER, null,
                        attributeLoaderCallbacks);
            }
        }

        @Override
        public void onLoaderReset(Loader<List<Layer>> loader) {
            layerAdapter.clear();
        }
    };

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.cancel) {
            dismiss();
        } else if(v.getId() == R.id.accept) {
            if(selectedAttributeId!=null) {
                // Disabling the button stops a second tap from starting another update while the
                // first one runs.
                v.setEnabled(false);
                new SaveAndClose(selectedAttributeId).execute();
            } else {
                dismiss();
            }
        }
    }

    private class SaveAndClose extends AsyncTask<Void, Void, Void> {
        /**
         * Copied at construction, so the background update uses the id as it was when accept was
         * pressed, even if the selection changes meanwhile.
         */
        private final int attributeId;

        public SaveAndClose(int attributeId) {
            this.attributeId = attributeId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                UpdateBuilder<LayerVectorAttribute, Integer> updateBuilder =
                        activity.getHelper().<LayerVectorAttribute, Integer>getDaoFor(LayerVectorAttribute.class).updateBuilder();
                // Sets the searchable column to true on rows whose "id" column equals attributeId.
                updateBuilder.where().eq("id", attributeId);
                updateBuilder.updateColumnValue("searchable", true);
                updateBuilder.update();
            } catch (SQLException e) {
                // A failed update is only logged; onPostExecute still runs, so the list reloads
                // and the dialog closes as on success.
                Log.e(TAG, "Cannot update searchable attribute");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Only a SearchCriteriaActivity host is told to refresh. instanceof is false when
            // activity is null after detach, so that case also skips the reload.
            if(activity instanceof SearchCriteriaActivity) {
                ((SearchCriteriaActivity)activity).reloadList();
            }
            dismiss();
        }
    };

    /**
     * Renders each attribute by its name in a single text row. It reuses the row view and caches
     * its TextView in the view tag.
     */
    private static class AttributeAdapter extends ArrayAdapter<LayerVectorAttribute> {

        private LayoutInflater inflater;

        public AttributeAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_1, android.R.id.text1);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();

            if (holder == null) {
                holder = new ViewHolder();
                holder.textView = (TextView) convertView.findViewById(android.R.id.text1);

                convertView.setTag(holder);
            }

            LayerVectorAttribute attribute = getItem(position);
            holder.textView.setText(attribute.getName());

            return convertView;
        }

        private static class ViewHolder {
            TextView textView;
        }
    }

    /**
     * Same row rendering as AttributeAdapter, showing the layer's name instead.
     */
    private static class LayerAdapter extends ArrayAdapter<Layer> {

        private LayoutInflater inflater;

        public LayerAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_1, android.R.id.text1);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();

            if (holder == null) {
                holder = new ViewHolder();
                holder.textView = (TextView) convertView.findViewById(android.R.id.text1);

                convertView.setTag(holder);
            }

            Layer layerVector = getItem(position);
            holder.textView.setText(layerVector.getName());

            return convertView;
        }

        private static class ViewHolder {
            TextView textView;
        }
    }

}
