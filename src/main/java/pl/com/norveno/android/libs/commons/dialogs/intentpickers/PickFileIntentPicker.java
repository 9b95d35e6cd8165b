/*
 * Shows a dialog listing apps that can supply a file and, when one is tapped, launches that app to
 * pick a file under a request code chosen by the caller. onCreateDialog reads three required
 * values (the ResolveInfo list, the picker type and the request code) from the saved state when
 * there is one, and from the fragment arguments otherwise. onSaveInstanceState writes the same
 * three keys back, so the dialog can be rebuilt after recreation. Rows are built from the list in
 * order, so a tapped row index is also the index into that list.
 */
package pl.com.norveno.android.libs.commons.dialogs.intentpickers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.R;
import pl.com.norveno.android.libs.commons.filepicker.FilePickerHelper;
import pl.com.norveno.android.libs.commons.filepicker.FilePickerTypes;

public class PickFileIntentPicker extends DialogFragment {

    public static final String INTENT_PICK_FILE_INTENT_PICKER = "pick_file_intent_picker";

    /**
     * Bundle keys shared by the arguments and the saved state; a caller must set all three, or
     * onCreateDialog throws IllegalArgumentException.
     */
    public static final String KEY_RESOLVE_INFO = "key_resolve_info";
    public static final String KEY_FILE_PICKER_TYPE = "key_file_picker_type";
    public static final String KEY_REQUEST_CODE = "key_request_code";


    private ArrayList<ResolveInfo> resolveInfoList;
    private FilePickerTypes filePickerType;
    private int requestCode;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        resolveInfoList = loadList(savedInstanceState == null ? getArguments() : savedInstanceState);
        filePickerType = loadFilePickerType(savedInstanceState == null ? getArguments() : savedInstanceState);
        requestCode = loadRequestCode(savedInstanceState == null ? getArguments() : savedInstanceState);

        // Icons and labels come from the package manager in list order, which keeps row positions
        // aligned with resolveInfoList.
        final List<IntentPickerItem> items = makeListItems(resolveInfoList);
        IntentPickerItemsAdapter adapter = new IntentPickerItemsAdapter(getActivity(), items);


        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.pick_file_picker_title)
                .setAdapter(adapter, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int itemId)
                    {
                        // Each click builds a fresh GET_CONTENT intent for the stored picker type,
                        // then pins it to the tapped app's activity so no system chooser appears;
                        // for example, tapping row 1 launches resolveInfoList.get(1).
                        Intent intent = FilePickerHelper.prepareIntentForOpenFile(filePickerType, Intent.ACTION_GET_CONTENT);
                        ResolveInfo resolveInfo = resolveInfoList.get(itemId);
                        intent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);

                        // The request is started from the host activity, so the result arrives in
                        // the activity's onActivityResult with this requestCode rather than in
                        // this fragment.
                        getActivity().startActivityForResult(intent, requestCode);
                    }
                })
                .setNeutralButton(R.string.cancel, null)
                .create();

        return dialog;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle bundle) {
        super.onSaveInstanceState(bundle);

        bundle.putParcelableArrayList(KEY_RESOLVE_INFO, resolveInfoList);
        // The enum is saved in its string form and read back with FilePickerTypes.valueOf in
        // loadFilePickerType.
        bundle.putString(KEY_FILE_PICKER_TYPE, filePickerType.toString());
        bundle.putInt(KEY_REQUEST_CODE, requestCode);
    }

    private List<IntentPickerItem> makeListItems(List<ResolveInfo> resolved) {

        List<IntentPickerItem> items = new ArrayList<>();

        for (ResolveInfo res : resolved) {
            IntentPickerItem item = new IntentPickerItem(res.loadIcon(getActivity().getPackageManager()),
                    res.loadLabel(getActivity().getPackageManager()));

            items.add(item);
        }
        return items;
    }

    private ArrayList<ResolveInfo> loadList(Bundle arguments) {
        // A missing key, a null list and an empty list are all rejected, so the dialog never opens
        // with no rows.
        if (!arguments.containsKey(KEY_RESOLVE_INFO) || arguments.getParcelableArrayList(KEY_RESOLVE_INFO) == null ||
                arguments.getParcelableArrayList(KEY_RESOLVE_INFO).isEmpty()) {
            throw new IllegalArgumentException("No argument " + KEY_RESOLVE_INFO);
        } else {
            return arguments.getParcelableArrayList(KEY_RESOLVE_INFO);
        }
    }

    private FilePickerTypes loadFilePickerType(Bundle arguments) {
        if (!arguments.containsKey(KEY_FILE_PICKER_TYPE) || arguments.getString(KEY_FILE_PICKER_TYPE) == null) {
            throw new IllegalArgumentException("No argument " + KEY_FILE_PICKER_TYPE);
        } else {
            return FilePickerTypes.valueOf(arguments.getString(KEY_FILE_PICKER_TYPE));
        }
    }

    private int loadRequestCode(Bundle arguments) {
        // Only presence is checked; any int, including zero or a negative value, is accepted.
        if (!arguments.containsKey(KEY_REQUEST_CODE)) {
            throw new IllegalArgumentException("No argument " + KEY_REQUEST_CODE);
        } else {
            return arguments.getInt(KEY_REQUEST_CODE);
        }
    }
}
