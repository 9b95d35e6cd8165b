/*
 * Shows a "Data" menu dialog and launches the action the user picks. loadItems fills the adapter
 * according to protected visibility hooks and a Dropbox feature state; the hooks return fixed
 * defaults here and can be overridden. The click listener dispatches on each Item's id rather than
 * its list position, because rows are added conditionally. If setProjectUri was given a non-empty
 * URI before creation, onCreateDialog starts the import activity for that file straight away and
 * dismisses itself. Import results go back to the host activity under IMPORT_DATA_TASK_CODE.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.dialogs.NewFilePickerDialog;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.mapdata.db.DatabaseOpenHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.ImportDataActivity;
import pl.com.norveno.android.libs.mlas.activities.ProjectPropertiesActivity;
import pl.com.norveno.android.libs.mlas.activities.SettingsActivity;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowSilpConfigurationDialogCommand;

public class DataDialog extends DialogFragment {
    public static final String TAG = "DataDialog";
    /**
     * Request code given to the activity's startActivityForResult, so the host activity, not this
     * fragment, receives the import result.
     */
    public static final int IMPORT_DATA_TASK_CODE = 31339;
    public static final int TRANSFER_DB_REQUEST_CODE = 21122;

    /**
     * Fragment tag that keeps a second file picker from being shown while one is already attached.
     */
    private static final String DIALOG_TAG = "dialog";
    private static final String ZIP_FILE_EXT = "zip";

    private DataOptionsAdapter dataOptionsAdapter;
    /**
     * Held only in fields, so it applies to the dialog built from this instance and is read during
     * onCreateDialog.
     */
    private String projectUri;
    private boolean isUpdate = false;

    /**
     * Ids stored in each Item and matched by the click listener. They stay stable whatever subset
     * of rows loadItems adds.
     */
    protected static class DataDialogAdapterItemId {
        public static final int IMPORT_DATA = 0;
        public static final int SILP_CONFIG = 1;
        public static final int TRANSFER_PROJECTS = 2;
        public static final int MEASURE_IMPORT = 3;
        public static final int PROJECT_PROPRETIES = 4;
        public static final int IMPORT_DROPBOX_DATA = 5;
        public static final int IMPORT_DATA_FROM_SERVER = 6;
    }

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
            this.itemId = itemId;
            this.title = title;
            this.description = description;
        }
    }

    private class ViewHolder {
        public TextView title;
        public TextView description;
    }

    private class DataOptionsAdapter extends BaseAdapter {
        private List<Item> items = new ArrayList<Item>();
        /**
         * Initialised at construction, so the adapter may only be created while the fragment is
         * attached to an activity, as it is in onCreateDialog.
         */
        private LayoutInflater mInflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public DataOptionsAdapter() {

        }

        public void addItem(Item item) {
            items.add(item);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return this.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Position stands in as the row id; the click handling uses Item ids instead.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Item item = items.get(position);

            // Text is set in both branches because a recycled row may have shown a different item.
            if (convertView == null) {
                ViewHolder holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.data_dialog_list_row,
                        parent, false);

                holder.title = (TextView) convertView
                        .findViewById(R.id.data_dialog_list_row_title);
                holder.description = (TextView) convertView
                        .findViewById(R.id.data_dialog_list_row_description);

                holder.title.setText(item.getTitle());
                holder.description.setText(item.getDescription());

                convertView.setTag(holder);
            } else {
                ViewHolder holder = (ViewHolder) convertView.getTag();
                holder.title.setText(item.getTitle());
                holder.description.setText(item.getDescription());
            }

            return convertView;
        }

    }

    /**
     * Valid only after onCreateDialog has created the adapter; before that dataOptionsAdapter is
     * null.
     */
    public Item getItemDataOptionsAdapter(final int position) {
        return (Item) dataOptionsAdapter.getItem(position);
    }

    public void addItemDataOptionsAdapter(final Item item) {
        dataOptionsAdapter.addItem(item);
    }

    /**
     * Must be called before the dialog is created, since onCreateDialog reads both values.
     */
    public void setProjectUri(String projectUri, boolean isUpdate) {
        this.projectUri = projectUri;
        this.isUpdate = isUpdate;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.data);

        // A fresh adapter on each creation keeps rows from being added twice when the dialog is
        // rebuilt.
        dataOptionsAdapter = new DataOptionsAdapter();
        loadItems();

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.data_dialog, null);
        ListView list = (ListView) dialogView.findViewById(R.id.data_dialog_list);

        list.setOnItemClickListener(getOnclickListener());
        list.setAdapter(dataOptionsAdapter);

        builder.setView(dialogView);
        builder.setNeutralButton(R.string.close, null);

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);

        // The import is launched during creation, and the dismiss it triggers closes this dialog
        // right after it is shown.
        if (!StringUtils.isNullOrEmpty(projectUri))
            showImportDialogWithProject(projectUri, isUpdate);

        return dialog;
    }

    /**
     * Rows appear in this order: import, SILP config, Dropbox, project properties. With the
     * defaults here, only isProjectPropertiesVisible returns true, so the list has a single row.
     */
    protected void loadItems() {
        if (isImportOptionVisible()) {
            dataOptionsAdapter.addItem(
                    new Item(DataDialogAdapterItemId.IMPORT_DATA,
                            getResources().getString(R.string.data_import_title),
                            getResources().getString(R.string.data_import_description)));
        }

        if (isSilpConfigVisible()) {
            dataOptionsAdapter
                    .addItem(new Item(DataDialogAdapterItemId.SILP_CONFIG,
                            getResources().getString(R.string.silp_config_dialog_title),
                            getResources().getString(R.string.silp_config_dialog_description)));
        }

        // The Dropbox row needs both the import option and an ENABLED Dropbox feature state.
        if (isImportOptionVisible() &&
                AppFeatureState.ENABLED.equals(AppFeatures.getInstance().stateOfDropboxSupport())) {
            dataOptionsAdapter.addItem(new Item(
                    DataDialogAdapterItemId.IMPORT_DROPBOX_DATA,
                    getResources().getString(R.string.data_import_dropbox_title),
                    getResources().getString(R.string.data_import_dropbox_description)
            ));
        }

        if (isProjectPropertiesVisible()) {
            dataOptionsAdapter.addItem(new Item(
                    DataDialogAdapterItemId.PROJECT_PROPRETIES,
                    getString(R.string.project_properties),
                    getString(R.string.project_properties_details)));
        }
    }

    protected AdapterView.OnItemClickListener getOnclickListener() {
        return clickListener;
    }

    protected AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

            // showImportDataDialog dismisses the dialog itself; the other cases dismiss here. Ids
            // with no case leave the dialog open.
            switch (((Item) dataOptionsAdapter.getItem(position)).getItemId()) {
                case DataDialogAdapterItemId.IMPORT_DATA:
                    showImportDataDialog();
                    break;
                case DataDialogAdapterItemId.SILP_CONFIG:
                    showSilpConfigDialog();
                    getDialog().dismiss();
                    break;
                case DataDialogAdapterItemId.PROJECT_PROPRETIES:
                    showProjectProperties();
                    getDialog().dismiss();
                    break;
                case DataDialogAdapterItemId.IMPORT_DROPBOX_DATA:
                    showDropboxDialog();
                    getDialog().dismiss();
                    break;
            }

        }
    };

    /**
     * Offers only "zip" files. The fragment-manager lookup by class name prevents stacking a
     * second Dropbox dialog. commitAllowingStateLoss still commits after the activity has saved
     * its state.
     */
    private void showDropboxDialog() {
        final String[] zipExtension = new String[]{ZIP_FILE_EXT};
        final Bundle args = new Bundle(1);
        args.putStringArray("fileExtensions", zipExtension);

        final GetFromDropboxDialog fDialog = new GetFromDropboxDialog();
        fDialog.setArguments(args);

        final FragmentManager fragmentManager = getActivity().getFragmentManager();
        final FragmentTransaction transaction = fragmentManager.beginTransaction();

        Fragment fragment = fragmentManager.findFragmentByTag(GetFromDropboxDialog.class.getSimpleName());
        if (fragment == null) {
            transaction.add(fDialog, GetFromDropboxDialog.class.getSimpleName());
            transaction.commitAllowingStateLoss();
        }
    }

    private void showFilePicker() {
        // Picker type 2 with "zip" and "mlas" filters. It is shown only when no fragment holds
        // DIALOG_TAG.
        if (getFragmentManager().findFragmentByTag(DIALOG_TAG) == null) {
            String[] filterExtensions = new String[]{"zip", "mlas"};

            Bundle args = new Bundle(2);
            args.putInt("pickerType", 2);
            args.putStringArray("filterExtensions", filterExtensions);

            DialogFragment mDialog = new NewFilePickerDialog();
            mDialog.setArguments(args);
            mDialog.show(getFragmentManager(), DIALOG_TAG);
        }
    }

    /** The project properties screen of this edition. */
    protected Class<? extends ProjectPropertiesActivity> getProjectPropertiesActivity() {
        return ProjectPropertiesActivity.class;
    }

    /**
     * Opens the default database, counts the rows of f_forest_range, and opens the properties
     * screen only if that count is above zero; otherwise it shows a toast. A SQL failure leaves
     * counter at 0, so it also ends in the toast. The helper is closed in finally whatever
     * happens.
     */
    protected void showProjectProperties() {
        DatabaseOpenHelper helper = new DatabaseOpenHelper(AMLDatabase.getDbPathDefault(),
                17);

        int counter = 0;
        try {
            final Dao<Layer, String> dao = helper.getDao(Layer.class);
            final GenericRawResults<String[]> q = dao
                    .queryRaw("SELECT COUNT(*) FROM f_forest_range;");
            // COUNT(*) returns one row whose single column arrives as a string, hence the parse.
            counter = Integer.parseInt(q.getFirstResult()[0]);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            helper.close();
        }

        if (counter > 0) {
            // Requires the host activity to be a SettingsActivity; any other host fails the cast.
            final Intent intent = new Intent(getActivity(), getProjectPropertiesActivity());
            ((SettingsActivity) getActivity()).startActivity(intent);
        } else
            Toast.makeText(getActivity(), getString(R.string.project_properties_no_project),
                    Toast.LENGTH_LONG).show();
    }

    protected void showExportDataDialog() {
    }

    protected void showSilpConfigDialog() {
        final ShowSilpConfigurationDialogCommand dialogCommand =
                new ShowSilpConfigurationDialogCommand(getActivity().getFragmentManager());
        dialogCommand.executeCommand();
    }

    protected void showImportDataDialog() {
        Intent importIntent = new Intent(getActivity(), ImportDataActivity.class);
        // The result returns to the activity, and the dialog is dismissed after the launch.
        getActivity().startActivityForResult(importIntent, IMPORT_DATA_TASK_CODE);
        getDialog().dismiss();
    }

    protected void showImportDialogWithProject(final String projectUri, final boolean onlyUpdate) {
        final Intent importIntent = new Intent(getActivity(), ImportDataActivity.class);
        // The target file and the update-only flag travel as the "selectedFile" and "onlyUpdate"
        // extras.
        importIntent.putExtra("onlyUpdate", onlyUpdate);
        importIntent.putExtra("selectedFile", projectUri);
        getActivity().startActivityForResult(importIntent, IMPORT_DATA_TASK_CODE);
        dismiss();
    }

    protected void showRemoveMeasurementsDialog() {

    }

    /**
     * These visibility hooks default to hidden, except project properties, which defaults to
     * visible.
     */
    protected boolean isExportOptionVisible() {
        return false;
    }

    protected boolean isSilpConfigVisible() {
        return false;
    }

    protected boolean isImportOptionVisible() {
        return false;
    }

    protected boolean isRemoveMeasurementsVisible() {
        return false;
    }

    protected boolean isProjectPropertiesVisible() {
        return true;
    }
}
