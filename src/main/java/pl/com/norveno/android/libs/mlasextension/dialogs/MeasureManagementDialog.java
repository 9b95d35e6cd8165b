/*
 * Shows a list dialog of three measurement actions (import, export and removal) and sends each
 * choice to a file picker, an export dialog or a removal dialog, which then start the matching
 * background task. This fragment is the callback target for those dialogs and tasks. A picked zip
 * is unzipped first, and a successful unzip report starts an import of the extracted path that
 * removes it afterwards. Progress reports show or update a shared progress dialog, and each finish
 * report dismisses it, then shows a toast on success or a warning alert on failure. The host must
 * be a TaxusOrmLiteActivity, whose database helper getHelper hands on.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.amldata.ExportFilterParameters;
import pl.com.norveno.android.libs.commons.dialogs.NewFilePickerDialog;
import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngExportTask;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngImportTask;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngRemoveTask;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngTaskFeedback;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngTaskTag;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngUnzipTask;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * This dialog allows select one of possible options to manage measurements data.
 * Following options are available:
 * <ul>
 * <li>Import measurements</li>
 * <li>Export measurements</li>
 * <li>Remove measurements</li>
 * </ul>
 * <p/>
 * Dialog should care about progress and stages of running operations
 */
public class MeasureManagementDialog extends DialogFragment implements AdapterView.OnItemClickListener,
        NewFilePickerDialog.NewOnFilePickedListener, MeasureMngTaskFeedback, MeasurementExportDialog.ExportMeasurementDialogFeedback, RemoveMeasurementsDialog.ClearMeasurementDialogFeedback {
    public static final int PICKER_REQUEST_STORAGE_PERMISSION = 12349;
    public static final String TAG = MeasureManagementDialog.class.getSimpleName();
    /**
     * These extensions are passed to the picker as its filter; only the zip one also picks the
     * unzip path in onFilePicked.
     */
    private static final String ZIP_FILE_EXT = "zip";
    private static final String SHP_FILE_EXT = "shp";

    private DataOptionsAdapter dataOptionsAdapter;
    /**
     * Set in onAttach and cleared in onDetach, so getHelper works only while the fragment is
     * attached.
     */
    private TaxusOrmLiteActivity<MetaDatabaseHelper> activity;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.map_menu_measures);

        // The adapter must exist before loadItems, which adds to it, and its constructor needs an
        // attached activity to get the inflater.
        dataOptionsAdapter = new DataOptionsAdapter();
        // Items are added in this order, so import, export and removal show as rows 0, 1 and 2.
        loadItems();

        final LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.data_dialog, null);
        final ListView lv = (ListView) view.findViewById(R.id.data_dialog_list);
        lv.setOnItemClickListener(this);
        lv.setAdapter(dataOptionsAdapter);
        builder.setView(view);
        // A null listener makes Close simply dismiss the dialog.
        builder.setNeutralButton(R.string.close, null);

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The check is on the raw type; the generic helper type in the cast cannot be verified at
        // run time.
        if (activity instanceof TaxusOrmLiteActivity) {
            this.activity = (TaxusOrmLiteActivity<MetaDatabaseHelper>) activity;
        } else {
            throw new IllegalStateException(TAG + " must be attached to " + TaxusOrmLiteActivity.class.getSimpleName());
        }
    }

    @Override
    public void onDetach() {
        this.activity = null;
        super.onDetach();
    }

    /**
     * Protected hooks let a subclass add rows or read them back by position.
     */
    protected void addItemToAdapter(Item item) {
        dataOptionsAdapter.addItem(item);
    }

    protected Item getItemFromAdapter(int position) {
        return (Item) dataOptionsAdapter.getItem(position);
    }

    /**
     * Subclasses may override this to change the list; onItemClick picks the action from each
     * item's id, not its row.
     */
    protected void loadItems() {
        dataOptionsAdapter.addItem(new Item(DataDialogAdapterItemId.IMPORT_DATA,
                getString(R.string.measurement_import_settings_title),
                getString(R.string.measurement_import_settings_description)));
        dataOptionsAdapter.addItem(new Item(DataDialogAdapterItemId.EXPORT_DATA,
                getString(R.string.measurement_export_settings_title),
                getString(R.string.measurement_export_settings_description)));
        dataOptionsAdapter.addItem(new Item(DataDialogAdapterItemId.REMOVE_MEASUREMENTS,
                getString(R.string.data_dialog_remove_measurements),
                getString(R.string.data_dialog_remove_measurements_description)));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Ids that match no case fall to the empty default and do nothing.
        Item item = (Item) dataOptionsAdapter.getItem(position);
        switch (item.getItemId()) {
            case DataDialogAdapterItemId.IMPORT_DATA:
                showFilePicker();
                break;
            case DataDialogAdapterItemId.EXPORT_DATA:
                showExportDialog();
                break;
            case DataDialogAdapterItemId.REMOVE_MEASUREMENTS:
                showRemoveMeasurementDialog();
                break;
            default:
        }
    }

    private void showRemoveMeasurementDialog() {
        // The child dialog is added to the activity's fragment manager and shown under its TAG,
        // which onTaskFinish later uses to find it.
        FragmentManager fm = getActivity().getFragmentManager();
        DialogFragment measureDialog = new RemoveMeasurementsDialog();
        measureDialog.show(fm, RemoveMeasurementsDialog.TAG);
    }

    private void showFilePicker() {
        Bundle args = new Bundle(1);
        // The picker reads the key "filterExtensions" to limit the listed files to zip and shp.
        args.putStringArray("filterExtensions", new String[]{ZIP_FILE_EXT, SHP_FILE_EXT});
        DialogFragment filePicker = new NewFilePickerDialog();
        filePicker.setArguments(args);
        FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
        ft.add(filePicker, NewFilePickerDialog.class.getSimpleName());
        // Allowing state loss lets the commit go through even after the activity saved its state,
        // at the cost of the picker not being restored.
        ft.commitAllowingStateLoss();
    }

    private void showExportDialog() {
        FragmentManager fm = getActivity().getFragmentManager();
        DialogFragment measureDialog = new MeasurementExportDialog();
        measureDialog.show(fm, MeasurementExportDialog.TAG);
    }

    private boolean isZip(File file) {
        // The comparison ignores case, so "DATA.ZIP" counts as a zip.
        return FileHelper.getExtensionOfFile(file).equalsIgnoreCase(ZIP_FILE_EXT);
    }

    @Override
    public void onFilePicked(File file) {
        // For example, "survey.zip" goes to the unzip task, while "points.shp" or any other
        // extension is imported directly and kept afterwards.
        if (isZip(file)) {
            unzipFile(file);
        } else {
            startImport(file, false);
        }
    }

    @Override
    public void onFilePickerCancel() {
    }

    private void unzipFile(File file) {
        // The third argument tells the task whether the archive lies in the app cache, as judged
        // by FileHelper.
        new MeasureMngUnzipTask(getActivity(), this, FileHelper.isThisFileInCache(getActivity(), file))
                .execute(file);
    }

    private void startImport(File file, boolean shouldRemoveAfterImport) {
        // The flag is true only for files produced by unzipping, so the user's picked file is
        // never passed as removable.
        new MeasureMngImportTask(getActivity(), this, shouldRemoveAfterImport)
                .execute(file);
    }

    private void startExportTask(String[] layerNames, boolean onlyVector, ExportFilterParameters params) {
        // Exported data goes with a multimedia folder under the configured base file path; the
        // layer names are the task's input.
        new MeasureMngExportTask(getActivity(), this,
                new File(AppProperties.getInstance().getBaseFilePath(),
                        getActivity().getString(R.string.multimedia_dir)), onlyVector, params)
                .execute(layerNames);
    }

    private void startClearTask(List<String> layersNames) {
        new MeasureMngRemoveTask(getActivity(), this)
                .execute(layersNames);
    }

    private void updateMeasureMngProgressDialog(String message) {
        ProgressInfoDialogFragment.showOrUpdate(getActivity(), message);
    }

    private void dismissMeasureMngProgressDialog() {
        // the dialog a progress report just showed is found only once its transaction is committed
        getActivity().getFragmentManager().executePendingTransactions();
        ProgressInfoDialogFragment.hideDialog(getActivity());
    }

    @Override
    public void onTaskProgressChange(String message) {
        // Tasks can report after this fragment has detached, when there is no activity to show a
        // dialog on, so the report is dropped.
        if (getActivity() == null) {
            return;
        }
        updateMeasureMngProgressDialog(message);
    }

    @Override
    public void onTaskFinish(MeasureMngTaskTag successCode, boolean finishedSuccessful, String message) {
        if (getActivity() == null) {
            return;
        }
        // The progress dialog is closed before any follow-up, so an import started below shows its
        // own progress afresh.
        dismissMeasureMngProgressDialog();

        if (finishedSuccessful) {
            // On unzip success the message carries the extracted file path, which is imported and
            // then removed.
            if (MeasureMngTaskTag.UNZIP_TASK.equals(successCode)) {
                startImport(new File(message), true);
            }

            // After a removal, an open removal dialog reloads its layer list so removed layers
            // disappear.
            if (MeasureMngTaskTag.CLEAR_LAYER_TASK.equals(successCode)) {
                Fragment clearMeasureDialog = getFragmentManager().findFragmentByTag(RemoveMeasurementsDialog.TAG);
                if (clearMeasureDialog != null) {
                    ((RemoveMeasurementsDialog) clearMeasureDialog).reLoadLayers();
                }
            }

            // Every successful task with a non-empty message gets a toast, so an unzip also toasts
            // its extracted path.
            if (!StringUtils.isNullOrEmpty(message)) {
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }
        } else {
            // On failure no follow-up task starts; the message is shown in a warning alert with
            // only an OK button.
            new AlertDialog.Builder(getActivity())
                    .setIcon(R.drawable.ic_action_warning)
                    .setTitle(R.string.warning)
                    .setMessage(message)
                    .setNeutralButton(R.string.ok, null)
                    .show();
        }
    }

    @Override
    public void onExportLayersPicked(String[] layersNames, boolean onlyVector, ExportFilterParameters params) {
        startExportTask(layersNames, onlyVector, params);
    }

    @Override
    public MetaDatabaseHelper getHelper() {
        // This dereferences the attached activity, so it fails if called after onDetach.
        return this.activity.getHelper();
    }

    @Override
    public void onLayersToClearPicked(List<String> layersNames) {
        startClearTask(layersNames);
    }

    /**
     * The ids are private to the outer class and are only compared in onItemClick.
     */
    protected static class DataDialogAdapterItemId {
        private static final int IMPORT_DATA = 0;
        private static final int EXPORT_DATA = 1;
        private static final int REMOVE_MEASUREMENTS = 2;
    }

    /**
     * An inner, immutable row holding the action id and the texts shown for it.
     */
    protected class Item {
        private final int itemId;
        private final String title;
        private final String description;

        public int getItemId() {
            return itemId;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public Item(int itemId, String title, String description) {
            super();
            this.itemId = itemId;
            this.title = title;
            this.description = description;
        }
    }

    /**
     * Holds rows in insertion order and renders each as a title and description.
     */
    private class DataOptionsAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        private List<Item> items = new ArrayList<Item>();

        public DataOptionsAdapter() {
            super();
            mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void addItem(final Item item) {
            items.add(item);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position is the id; the action id lives in the Item.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Item currentItem = items.get(position);
            View rowView = convertView;
            // A fresh row is inflated and its ViewHolder stored in the tag; a recycled row reuses
            // that holder. Both branches rebind the texts, so a recycled view never shows another
            // row's labels.
            if (convertView == null) {
                ViewHolder viewHolder = new ViewHolder();
                rowView = mInflater.inflate(R.layout.data_dialog_list_row, parent, false);
                viewHolder.title = (TextView) rowView.findViewById(R.id.data_dialog_list_row_title);
                viewHolder.description = (TextView) rowView.findViewById(R.id.data_dialog_list_row_description);

                viewHolder.title.setText(currentItem.getTitle());
                viewHolder.description.setText(currentItem.getDescription());
                rowView.setTag(viewHolder);
            } else {
                ViewHolder h = (ViewHolder) rowView.getTag();
                h.title.setText(currentItem.getTitle());
                h.description.setText(currentItem.getDescription());
            }

            return rowView;
        }

    } // END OF DataOptionsAdapter INNER CLASS

    /**
     * Helper ViewHolder class
     */
    private class ViewHolder {
        public TextView title;
        public TextView description;
    }
}
