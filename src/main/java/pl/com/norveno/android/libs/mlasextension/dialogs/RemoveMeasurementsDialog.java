/*
 * Shows a list of editable measurement layers with their geometry counts and lets the user tick
 * some. After a second confirmation it hands the chosen data table names to the hosting activity
 * for clearing. onAttach takes the activity as the feedback callback, which supplies the database
 * helper for the background query and receives the final selection. onCreateDialog builds the
 * list; reLoadLayers then shows a single loading row and starts an AsyncTask that queries the
 * layers and swaps them into the adapter on the main thread. If no layers come back, the dialog
 * shows a toast and closes itself.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasurementLayerItem;

public class RemoveMeasurementsDialog extends DialogFragment {

    public static final String TAG = RemoveMeasurementsDialog.class.getSimpleName();

    /**
     * The host activity must implement this; onAttach rejects any other activity. getHelper is
     * called from the background thread in loadLayers, and onLayersToClearPicked receives table
     * names only after the user confirms the second dialog.
     */
    public interface ClearMeasurementDialogFeedback {
        public void onLayersToClearPicked(List<String> tablenames);

        public MetaDatabaseHelper getHelper();
    }

    private ClearMeasurementDialogFeedback feedback;

    private ListView listView;

    private MeasureLayersAdapter measureLayersAdapter;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
        Dialog dialogToReturn = null;

        LayoutInflater i = getActivity().getLayoutInflater();
        View view = i.inflate(R.layout.measurement_remove_dialog, null);

        // The adapter must exist before reLoadLayers runs, since that call fills it with the
        // loading placeholder. Its inflater is taken from the activity here, while the fragment is
        // attached.
        this.measureLayersAdapter = new MeasureLayersAdapter();

        listView = new ListView(getActivity());

        listView.setAdapter(measureLayersAdapter);
        reLoadLayers();
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(view);
        alertDialogBuilder.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The selection is read when the button is clicked, so it reflects every checkbox
                // toggle made while the list was shown. The confirmation step is in
                // removeItemsDialog.
                removeItemsDialog(measureLayersAdapter.getSelectedItems());
            }
        });
        alertDialogBuilder.setIcon(R.drawable.ic_action_warning);
        alertDialogBuilder.setTitle(R.string.data_dialog_remove_measurements_description);

        alertDialogBuilder.setNegativeButton(R.string.cancel, null);

        alertDialogBuilder.setView(listView);

        dialogToReturn = alertDialogBuilder.create();
        return dialogToReturn;
    }

    /**
     * Replaces the list with one placeholder row whose counter is -1, which getItemViewType treats
     * as the loading row. It then starts the asynchronous query that replaces the placeholder.
     */
    public void reLoadLayers() {
        List<MeasurementLayerItem> listOfLoadingItems = new ArrayList<MeasurementLayerItem>();

        listOfLoadingItems.add(new MeasurementLayerItem("", "", -1, false));
        measureLayersAdapter.setLayersItemsList(listOfLoadingItems);
        measureLayersAdapter.notifyDataSetChanged();

        loadLayers();
    }

    @Override
    public void onDestroyView() {
        // Keep a retained dialog from being dismissed when its view is destroyed.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onAttach(Activity activity) {
        // Failing here means feedback is set for the rest of the fragment's life, both in the
        // background query and in the confirmation callback.
        if (activity instanceof ClearMeasurementDialogFeedback) {
            feedback = (ClearMeasurementDialogFeedback) activity;
        } else {
            throw new IllegalStateException("Measure management activity not found");
        }
        super.onAttach(activity);
    }

    /**
     * Runs the layer query off the main thread. doInBackground touches no views; onPostExecute
     * runs on the main thread and is the only place the adapter receives the result.
     */
    private void loadLayers() {
        new AsyncTask<Void, Void, List<MeasurementLayerItem>>() {

            @Override
            protected List<MeasurementLayerItem> doInBackground(Void... params) {
                List<MeasurementLayerItem> listOfLayersItems = new ArrayList<MeasurementLayerItem>();
                List<Layer> allMeasurementLayers = new ArrayList<Layer>();
                // A SQLException is only printed and the list stays empty, so onPostExecute then
                // takes the no-layers path and closes the dialog.
                try {
                    allMeasurementLayers = new ArrayList<>(QueryHelper.getMeasurementLayersWithData(feedback
                            .getHelper()));
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                for (Layer measurementLayer : allMeasurementLayers) {
                    // Every layer's data is cast to LayerVector, so the query must return vector
                    // layers only. Layers that cannot be edited are left out of the list.
                    if (!((LayerVector) measurementLayer.getData()).canBeEdited()) {
                        continue;
                    }

                    // Each row holds the data table name, which is the removal key, the display
                    // name, and the geometry count read from AMLDatabase for that same table.
                    listOfLayersItems.add(new MeasurementLayerItem(
                            ((LayerVector) measurementLayer.getData()).getDataTableName(),
                            measurementLayer.getName(),
                            AMLDatabase.getInstance().getNumberOfGeometries(((LayerVector) measurementLayer.getData()).getDataTableName()),
                            !((LayerVector) measurementLayer.getData()).canBeEdited()));
                }
                return listOfLayersItems;
            }

            @Override
            protected void onPostExecute(List<MeasurementLayerItem> result) {
                // The task may finish after the fragment is detached; without this check
                // getActivity() would be null in the Toast and adapter code below.
                if (getActivity() == null) {
                    return;
                }
                if (result == null || result.size() == 0) {
                    Toast.makeText(getActivity(), R.string.measurement_export_settings_no_measurement_layers,
                            Toast.LENGTH_SHORT).show();
                    // dismissAllowingStateLoss is used because this callback can arrive after the
                    // activity has saved its state, where a plain dismiss would throw.
                    RemoveMeasurementsDialog.this.dismissAllowingStateLoss();
                    return;
                }
                RemoveMeasurementsDialog.this.measureLayersAdapter.setLayersItemsList(result);
                RemoveMeasurementsDialog.this.measureLayersAdapter.notifyDataSetChanged();
            }

        }.execute();

    }

    /**
     * Keeps the current rows and, separately, the rows the user has ticked. The ticked list
     * changes only through checkbox clicks set up in getView.
     */
    private class MeasureLayersAdapter extends BaseAdapter {
        private List<MeasurementLayerItem> itemsList = new ArrayList<MeasurementLayerItem>();
        private List<MeasurementLayerItem> checkedItemsList = new ArrayList<MeasurementLayerItem>();
        private LayoutInflater mInflater = (LayoutInflater) RemoveMeasurementsDialog.this.getActivity()
                .getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);

        /**
         * Both constants are used as view types, and LOADING_ITEM is also compared with the row
         * position in getItemViewType.
         */
        private final static int LOADING_ITEM = 0;
        private final static int NORMAL_ITEM = 1;

        public void setLayersItemsList(List<MeasurementLayerItem> itemsList) {
            this.itemsList = itemsList;
        }

        @Override
        public int getCount() {
            return itemsList.size();
        }

        @Override
        public Object getItem(int position) {
            return itemsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public int getItemViewType(int position) {
            // A row is the loading row only when it is at position 0 of a one-item list whose
            // counter is -1, the shape set by reLoadLayers. For example, a single real layer with
            // 5 geometries gives NORMAL_ITEM.
            if (position == LOADING_ITEM && itemsList.size() == 1 && itemsList.get(0).objectsCounter == -1) {
                return LOADING_ITEM;
            } else {
                return NORMAL_ITEM;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The loading row is built fresh each time and carries no tag. When it is later
            // offered as convertView, the null-tag check below inflates a proper row instead of
            // reusing it.
            if (getItemViewType(position) == LOADING_ITEM) {
                return prepareLoadingItem();
            }

            final MeasurementLayerItem item = itemsList.get(position);

            // A newly inflated row keeps its views in a ViewHolder stored as the tag, so a reused
            // row is rebound without looking its views up again.
            if (convertView == null || convertView.getTag() == null) {
                final ViewHolder holder = new ViewHolder();

                convertView = mInflater.inflate(R.layout.remove_measurements_item_row,
                        parent, false);

                holder.layerName = (CheckBox) convertView.findViewById(R.id.measurement_remove_row_layer_name);
                holder.layerName.setText(item.tableDescription);
                holder.layerName.setEnabled(!item.isReadOnly);
                holder.objectsCounter = (TextView) convertView.findViewById(R.id.measurement_remove_row_items_counter);
                holder.objectsCounter.setText(prepareNumberOfFeaturesString(item));
                holder.objectsCounter.setEnabled(!item.isReadOnly);

                convertView.setTag(holder);
            } else {
                final ViewHolder holder = (ViewHolder) convertView.getTag();
                holder.layerName.setText(item.tableDescription);
                holder.layerName.setEnabled(!item.isReadOnly);
                holder.objectsCounter.setText(prepareNumberOfFeaturesString(item));
                holder.objectsCounter.setEnabled(!item.isReadOnly);
            }

            final ViewHolder holder = (ViewHolder) convertView.getTag();
            // The checked state is set from checkedItemsList on every bind, because a recycled row
            // may still show the state of the item it held before.
            holder.layerName.setChecked(checkedItemsList.contains(item));
            // The listener is replaced on every bind, so a click toggles the item this row shows
            // now, not the item the row was first built for.
            holder.layerName.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (checkedItemsList.contains(item)) {
                        checkedItemsList.remove(item);
                    } else {
                        checkedItemsList.add(item);
                    }
                }
            });

            return convertView;
        }

        private String prepareNumberOfFeaturesString(MeasurementLayerItem item) {
            if (item.isReadOnly) {
                return getString(R.string.measurement_export_dialog_read_only);
            } else {
                // The counter is turned into text with String.valueOf before it is put into the
                // resource format string.
                return String.format(Locale.ENGLISH,
                        getString(R.string.data_dialog_remove_number_of_objects), String.valueOf(item.objectsCounter));
            }
        }

        /**
         * Returns the table names of the ticked rows in the order they were ticked; an empty list
         * means nothing is selected.
         */
        public List<String> getSelectedItems() {
            List<String> checkedItemsList = new ArrayList<>();
            for (MeasurementLayerItem m : this.checkedItemsList) {
                checkedItemsList.add(m.tableName);
            }
            return checkedItemsList;
        }

    }

    /**
     * Builds the loading row in code: a spinning progress bar and a loading label, centred side by
     * side across the list width.
     */
    private View prepareLoadingItem() {
        AbsListView.LayoutParams listItemLayoutParams = new AbsListView.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);

        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setLayoutParams(listItemLayoutParams);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

        ProgressBar progress = new ProgressBar(getActivity());
        progress.setIndeterminate(true);
        linearLayout.addView(progress);

        TextView textLoading = new TextView(getActivity());
        textLoading.setText(R.string.loading);
        linearLayout.addView(textLoading);

        return linearLayout;
    }

    private class ViewHolder {
        public CheckBox layerName;
        public TextView objectsCounter;
    }

    private void removeItemsDialog(final List<String> layerNames) {
        // An empty selection only shows a hint toast; nothing is passed to the activity.
        if (layerNames.size() > 0) {
            new AlertDialog.Builder(getActivity())
                    .setIcon(R.drawable.ic_action_warning)
                    .setTitle(R.string.layerMeasurementTool_settings_title)
                    .setMessage(getString(R.string.data_dialog_remove_measurements_confirm))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The names reach the activity only after this second confirmation,
                            // and the removal itself is left to the activity.
                            feedback.onLayersToClearPicked(layerNames);
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    })
                    .create().show();
        } else {
            Toast.makeText(getActivity(), R.string.select_layers_to_delete, Toast.LENGTH_LONG).show();
        }

    }
}
