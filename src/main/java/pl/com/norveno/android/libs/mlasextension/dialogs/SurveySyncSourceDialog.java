/*
 * Shows a chooser that lists where survey data can be imported from. Local storage is always
 * listed, and the remote source is listed only when the Dropbox support feature state is ENABLED.
 * Picking a row opens a follow-up dialog, and both extensions go into its argument bundle so it is
 * limited to zip and shp files. Each follow-up dialog is added through the activity's fragment
 * manager with commitAllowingStateLoss, so a click that arrives after the activity has saved its
 * state does not throw.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.adapter.ActionItem;
import pl.com.norveno.android.libs.commons.adapter.ActionItemAdapter;
import pl.com.norveno.android.libs.commons.dialogs.NewFilePickerDialog;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.mlas.dialogs.GetFromDropboxDialog;
import pl.com.norveno.android.libs.mlasextension.R;

public class SurveySyncSourceDialog extends DialogFragment {

    /**
     * Both extensions are passed without a leading dot to each follow-up dialog.
     */
    private static final String ZIP_FILE_EXT = "zip";
    private static final String SHP_FILE_EXT = "shp";


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Row order matters because the click handler maps position 0 to the file picker and
        // position 1 to the remote source, so the local entry has to stay first.
        List<ActionItem> items = new ArrayList<>();
        items.add(new ActionItem(R.drawable.ic_action_collection, R.string.project_import_source_local));

        // When the feature is not enabled the list has a single row, and position 1 can never be
        // clicked.
        if (AppFeatures.getInstance().stateOfDropboxSupport().equals(AppFeatureState.ENABLED)) {
            items.add(new ActionItem(R.drawable.import_dropbox, R.string.project_import_source_dropbox));
        }

        ActionItemAdapter adapter = new ActionItemAdapter(getActivity(), items, R.dimen.map_button_size_forced_small, null);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.measurement_import_settings_title)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Any position other than 0 or 1 falls through the switch and does
                        // nothing.
                        switch (i) {
                            case 0:
                                showFilePickerDialog();
                                break;
                            case 1:
                                showDropboxDialog();
                                break;
                        }
                    }
                })
                .setNegativeButton(R.string.close, null)
                .create();
    }

    private void showDropboxDialog() {

        // The remote dialog reads its filter under the key "fileExtensions", while the file picker
        // reads "filterExtensions", so the two keys cannot be swapped.
        Bundle bundle = new Bundle(1);
        bundle.putStringArray("fileExtensions", new String[]{ZIP_FILE_EXT, SHP_FILE_EXT});

        GetFromDropboxDialog dialog = new GetFromDropboxDialog();
        dialog.setArguments(bundle);

        FragmentManager fm = getActivity().getFragmentManager();
        FragmentTransaction storedFragmentTransaction = fm.beginTransaction();
        Fragment existingFragment = fm.findFragmentByTag(GetFromDropboxDialog.class.getSimpleName());

        // If a dialog is already registered under this class's simple name, it is left in place
        // and no second one is added. The chooser is dismissed in both cases.
        if (existingFragment == null) {
            storedFragmentTransaction.add(dialog, GetFromDropboxDialog.class.getSimpleName());
            storedFragmentTransaction.commitAllowingStateLoss();
        }

        dismiss();
    }

    private void showFilePickerDialog() {
        // Unlike the remote path, this adds the picker without looking for an existing one and
        // does not dismiss the chooser.
        Bundle bundle = new Bundle(1);
        bundle.putStringArray("filterExtensions", new String[]{ZIP_FILE_EXT, SHP_FILE_EXT});

        NewFilePickerDialog dialog = new NewFilePickerDialog();
        dialog.setArguments(bundle);

        FragmentManager fm = getActivity().getFragmentManager();
        FragmentTransaction storedFragmentTransaction = fm.beginTransaction();
        storedFragmentTransaction.add(dialog, NewFilePickerDialog.class.getSimpleName());
        storedFragmentTransaction.commitAllowingStateLoss();
    }
}
