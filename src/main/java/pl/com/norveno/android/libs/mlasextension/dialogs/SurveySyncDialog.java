/*
 * Measurement management menu shown as a list dialog with import, export and clearing of
 * measurements. onCreateDialog calls the overridable prepareItems and prepareOnItemClickListener
 * hooks, so a subclass can change both the rows and what each position does while reusing the
 * dialog shell. Import opens a source chooser when Dropbox support is enabled; otherwise it goes
 * straight to a file picker. From KitKat on that picker is the system one; before KitKat it is an
 * in-app picker filtered to zip and shp. Export opens MeasurementExportDialog, and clearing is
 * requested through a local broadcast.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.adapter.ActionItem;
import pl.com.norveno.android.libs.commons.adapter.ActionItemAdapter;
import pl.com.norveno.android.libs.commons.dialogs.NewFilePickerDialog;
import pl.com.norveno.android.libs.commons.filepicker.FilePickerHelper;
import pl.com.norveno.android.libs.commons.filepicker.FilePickerTypes;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.fragments.MeasurementListFragment;
import pl.com.norveno.android.mapview.MapComponent;

public class SurveySyncDialog extends DialogFragment {

    public static final String TAG = SurveySyncDialog.class.getSimpleName();

    private final static String SHP_FILE_EXT = "shp";
    private final static String ZIP_FILE_EXT = "zip";

    /**
     * Package-private so subclasses in this package can dim their icons the same way. Drawable
     * alpha runs from 0 to 255, so 138 is about 54 percent opacity.
     */
    final static int ACTION_ICON_ALPHA_VALUE = 138;

    private ActionItemAdapter myAdapter;

    /**
     * Filled by prepareItems and given to the adapter in onCreateDialog; a subclass assigns it in
     * its own override.
     */
    protected List<ActionItem> listItems;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.settings_item_measurement_management);

        // Must run before the adapter is built from listItems, which stays null until this call.
        prepareItems();

        myAdapter = new ActionItemAdapter(getActivity(), listItems, R.dimen.map_button_size_forced_small, null);

        View v = getActivity().getLayoutInflater().inflate(R.layout.data_dialog, null);

        ListView listView = (ListView) v.findViewById(R.id.data_dialog_list);
        listView.setOnItemClickListener(prepareOnItemClickListener());
        listView.setAdapter(myAdapter);

        builder.setView(v);
        builder.setNeutralButton(R.string.close, null);
        AlertDialog d = builder.create();
        // Tapping outside closes the menu, just as the Close button does.
        d.setCanceledOnTouchOutside(true);

        return d;
    }

    protected void prepareItems() {
        listItems = new ArrayList<>();
        listItems.add(new ActionItem(R.drawable.measurement_import, R.string.measurement_import_settings_title));
        listItems.add(new ActionItem(R.drawable.measurement_export, R.string.measurement_export_settings_title));
        Drawable deleteDrawable = getResources().getDrawable(R.drawable.ic_delete_black);
        deleteDrawable.setAlpha(SurveySyncDialog.ACTION_ICON_ALPHA_VALUE);
        listItems.add(new ActionItem(deleteDrawable, this.getString(R.string.data_dialog_remove_measurements)));
    }

    protected AdapterView.OnItemClickListener prepareOnItemClickListener() {
        return new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position follows the row order in prepareItems; an unknown position only
                // closes the dialog.
                switch (position) {
                    case 0:
                        showImportSourcePicker();
                        break;
                    case 1:
                        showExportDialog();
                        break;
                    case 2:
                        showRemoveMeasurementsDialog();
                        break;
                    default:
                        break;
                }
                // Every click closes the menu after starting its action. The dialogs it opens
                // belong to the activity's fragment manager, so they outlive this one.
                dismiss();
            }
        };
    }

    protected void showExportDialog() {
        FragmentManager fm = getActivity().getFragmentManager();
        MeasurementExportDialog exportDialog = new MeasurementExportDialog();
        exportDialog.show(fm, MeasurementExportDialog.TAG);
    }

    /**
     * No dialog is opened here; the clearing is left to whatever receives this local broadcast.
     */
    protected void showRemoveMeasurementsDialog() {
        // Broadcast a request to clear the measurements
        MapComponent.getInstance().getLocalBroadcastManager()
                .sendBroadcast(new Intent("mapView:measurementsClear"));
    }

    private void showImportSourcePicker() {
        if (AppFeatures.getInstance().stateOfDropboxSupport().equals(AppFeatureState.ENABLED)) {
            SurveySyncSourceDialog dialog = new SurveySyncSourceDialog();
            FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
            // The source chooser is added under NewFilePickerDialog's tag, the same tag the
            // fallback picker below uses.
            ft.add(dialog, NewFilePickerDialog.class.getSimpleName());
            // commitAllowingStateLoss lets the transaction go through after the activity has saved
            // its state, where a plain commit would throw.
            ft.commitAllowingStateLoss();
        } else {
            showFilePickerDialog();
        }
    }

    protected void showFilePickerDialog() {
        // From KitKat on, the system picker is used, limited to ZIP, with
        // MeasurementListFragment's download request code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            FilePickerHelper.selectFileToAutoDownload(getActivity(), FilePickerTypes.ZIP,
                    MeasurementListFragment.DOWNLOAD_FILE_REQUEST_CODE);
        } else {

            Bundle args = new Bundle(1);
            // The older in-app picker gets its allowed extensions, zip and shp, through the
            // filterExtensions argument.
            args.putStringArray("filterExtensions", new String[] { SurveySyncDialog.ZIP_FILE_EXT,
                    SurveySyncDialog.SHP_FILE_EXT });

            NewFilePickerDialog filePicker = new NewFilePickerDialog();
            filePicker.setArguments(args);

            FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
            String tag = NewFilePickerDialog.class.getSimpleName();
            ft.add(filePicker, tag);
            ft.commitAllowingStateLoss();
        }
    }
}
