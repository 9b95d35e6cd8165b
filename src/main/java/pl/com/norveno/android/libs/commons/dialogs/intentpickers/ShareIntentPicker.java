/*
 * Offers ways to hand off a file given by path: an optional "save on device" row, then apps that
 * accept the file through ACTION_SEND, then (when the VIEW_FILE argument is true) apps that open
 * it through ACTION_VIEW. onCreateDialog queries the package manager for both kinds and keeps them
 * in one list with the send targets first. The row click maps its position onto that list,
 * skipping the save row when it is shown. Saving goes through FilePickerHelper on KitKat and
 * later; on older versions it opens NewFilePickerDialog and finishes in onFilePicked, which moves
 * the file into the chosen folder or asks before replacing an existing file.
 */
package pl.com.norveno.android.libs.commons.dialogs.intentpickers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.R;
import pl.com.norveno.android.libs.commons.dialogs.NewFilePickerDialog;
import pl.com.norveno.android.libs.commons.filepicker.FilePickerHelper;
import pl.com.norveno.android.libs.commons.filepicker.FilePickerTypes;
import pl.com.norveno.android.libs.commons.io.FileHelper;

public class ShareIntentPicker extends DialogFragment implements NewFilePickerDialog.NewOnFilePickedListener {

    public static final String TAG = "ShareIntentPicker";
    public static final String FILE_URI_KEY = "fileUriKey";
    public static final String FILE_MIME_TYPE = "fileMimePicker";

    public static final String SUCCESS_MSG_KEY = "successMsgKey";

    private static final String ZIP_FILE_PATH_KEY = "zipFilePath";

    public static final String VIEW_FILE = "viewFile";

    private static final float COMPOUND_DRAWABLE_PADDING_DIP = 8;

    /**
     * Send targets followed by view targets; after the save row is skipped, a row position indexes
     * this list directly.
     */
    private List<ResolveInfo> resolved;

    /**
     * Path of the file waiting for a destination folder; it is set only on the pre-KitKat save
     * path and kept across recreation so onFilePicked can still find it.
     */
    protected String zipFilePath;

    protected String successMsg;

    private String fileMimeType = "application/zip";

    private boolean addViewIntents;
    /**
     * Number of send targets, so any index at or above this value in resolved is a view target.
     */
    private int viewFileResolveInfoLimit;

    public String getZipFilePath() {
        return zipFilePath;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // The path is reread from the arguments on every creation, unlike zipFilePath, which comes
        // from the saved state.
        final String zipPath = arguments.getString(FILE_URI_KEY);

        // Falls back to application/zip when the argument is absent; the same type filters both
        // queries and is set on the launched intent.
        fileMimeType = arguments.getString(FILE_MIME_TYPE, "application/zip");
        addViewIntents = arguments.getBoolean(VIEW_FILE, false);

        List<IntentItem> items = new ArrayList<>();

        // canAddSaveOnDevice is checked again in the click listener, and both checks must agree
        // for the row offset to be right.
        if (canAddSaveOnDevice()) {
            items.add(new IntentItem(getResources().getDrawable(R.drawable.btn_save_with_background),
                    getString(R.string.intent_picker_save_on_device)));
        }

        // Send targets come first; view targets (if any) are appended after this index
        resolved = prepareIntents(zipPath, fileMimeType);
        viewFileResolveInfoLimit = resolved.size();
        if (addViewIntents) {
            resolved.addAll(prepareViewIntents(zipPath, fileMimeType));
        }
        if (resolved != null && resolved.size() > 0) {
            for (ResolveInfo lri : resolved) {
                items.add(new IntentItem(lri.loadIcon(getActivity().getPackageManager()),
                        lri.loadLabel(getActivity().getPackageManager())));
            }
        }

        ArrayAdapter<IntentItem> adapter = new ItemsAdapter(getActivity(), items);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        ListView lv_ = new ListView(getActivity());
        lv_.setAdapter(adapter);
        lv_.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // When present, the "save on device" entry occupies the first row
                if (canAddSaveOnDevice()) {
                    if (position == 0) {
                        // The save row does not dismiss here: saveToFile dismisses on KitKat and
                        // later, while the older path keeps this dialog open until onFilePicked
                        // finishes.
                        saveToFile(zipPath);
                    } else {
                        // With the save row shown, 3 send targets and 2 view targets, rows 1 to 3
                        // become positions 0 to 2 (send), and rows 4 and 5 become positions 3 and
                        // 4, which are at or above the limit of 3 and so are opened with
                        // ACTION_VIEW.
                        handleClick(position - 1, zipPath);
                        dismiss();
                    }
                } else {
                    handleClick(position, zipPath);
                    dismiss();
                }
            }
        });

        builder.setView(lv_);

        // After recreation, the pending path and the message come from the saved state, and a
        // message that was not saved falls back to the default string.
        if (savedInstanceState != null) {
            zipFilePath = savedInstanceState.getString(ZIP_FILE_PATH_KEY, null);
            successMsg = savedInstanceState.getString(SUCCESS_MSG_KEY, getString(R.string.intent_picker_save_on_device_success));
        } else {
            successMsg = getArguments().getString(SUCCESS_MSG_KEY, getString(R.string.intent_picker_save_on_device_success));
        }

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys are written only for non-null values, which is why onCreateDialog reads them with
        // defaults.
        if (zipFilePath != null) {
            outState.putString(ZIP_FILE_PATH_KEY, zipFilePath);
        }
        if (successMsg != null) {
            outState.putString(SUCCESS_MSG_KEY, successMsg);
        }
        super.onSaveInstanceState(outState);
    }

    private List<ResolveInfo> prepareIntents(String zipFilePath, String type) {
        // The authority is the app's package name plus ".provider" and must match a FileProvider
        // the app declares; getUriForFile throws IllegalArgumentException when the path lies
        // outside that provider's configured roots.
        Uri uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", new File(zipFilePath));
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);

        intent.setType(type);

        PackageManager pm = getActivity().getPackageManager();
        // MATCH_DEFAULT_ONLY limits results to activities that accept the default category, and
        // the result is copied into an ArrayList so view targets can be appended to it.
        return new ArrayList<>(pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY));
    }

    private List<ResolveInfo> prepareViewIntents(String zipFilePath, String type) {
        Uri uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", new File(zipFilePath));
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type);

        PackageManager pm = getActivity().getPackageManager();
        return new ArrayList<>(pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY));
    }

    private void saveToFile(String zipFilePath) {
        // On KitKat and later, FilePickerHelper receives the file and a picker type derived from
        // its extension, and this dialog is dismissed with state loss allowed.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            File zipFile = new File(zipFilePath);
            FilePickerHelper.selectFileToAutoUpload(getActivity(), zipFile,
                    FilePickerTypes.determineByExtension(FileHelper.getExtensionOfFile(zipFile)));

            dismissAllowingStateLoss();

        } else {
            // Stored so that onFilePicked, which receives only the chosen folder, knows which file
            // to move.
            this.zipFilePath = zipFilePath;

            DialogFragment filePicker = new NewFilePickerDialog();

            Bundle bundle = new Bundle(1);
            bundle.putInt("pickerType", 4);
            filePicker.setArguments(bundle);
            filePicker.show(getActivity().getFragmentManager(), "pickerDialog");
        }
    }

    public void showFileDuplicateDialog(final File zipFile, final File newFile) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.warning)
                .setMessage(R.string.intent_picker_save_on_device_failed_duplicate)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Overwriting sets the existing target aside before the move and restores
                        // it if the move fails.
                        File backup = null;

                        try {
                            // The backup is created in the target's own folder, so moving the
                            // target onto it stays within one directory.
                            backup = File.createTempFile("tmp", null, newFile.getParentFile());
                            if (!newFile.renameTo(backup)) {
                                // If the target cannot be moved aside, the empty temp file is
                                // removed and backup is cleared, so the catch block does not try
                                // to restore from it.
                                backup.delete();
                                backup = null;
                                throw new IOException("Cannot replace " + newFile);
                            }
                            if (zipFile.exists()) {
                                FileHelper.move(zipFile, newFile);
                            }
                            backup.delete();
                            Toast.makeText(getActivity(), successMsg, Toast.LENGTH_SHORT).show();
                            dismiss();
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A non-null backup means the original target was set aside, so the
                            // target path is deleted and the original is renamed back into place.
                            if (backup != null) {
                                newFile.delete();
                                backup.renameTo(newFile);
                            }
                            Toast.makeText(getActivity(), R.string.intent_picker_save_on_device_failed, Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining to overwrite restarts the save flow for the same file, so
                        // another destination can be chosen.
                        saveToFile(zipFile.getAbsolutePath());
                    }
                }).show();
    }

    private void handleClick(int position, String zipFilePath) {
        Uri uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", new File(zipFilePath));
        Intent intent = new Intent();

        // View positions get ACTION_VIEW with the URI as data, plus a read grant and no-history;
        // send positions get ACTION_SEND with the URI as a stream extra.
        if (position >= viewFileResolveInfoLimit) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, fileMimeType);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType(fileMimeType);
        }

        ResolveInfo lri = resolved.get(position);
        // Setting the class name sends the intent straight to the chosen app instead of through a
        // chooser.
        intent.setClassName(lri.activityInfo.packageName, lri.activityInfo.name);
        getActivity().startActivity(intent);
    }

    @Override
    public void onFilePicked(File folderPath) {
        try {
            File newZipFile = new File(folderPath, new File(zipFilePath).getName());
            // A same-named file in the chosen folder triggers the overwrite prompt only when it is
            // a different path from the source; otherwise the file is moved directly.
            if (newZipFile.exists() && !newZipFile.getAbsolutePath().equals(zipFilePath)) {
                showFileDuplicateDialog(new File(zipFilePath), newZipFile);
            } else {
                FileHelper.move(new File(zipFilePath), newZipFile);
                Toast.makeText(getActivity(), successMsg, Toast.LENGTH_SHORT).show();
                dismiss();
            }

        } catch (IOException e) {
            e.printStackTrace();
            // On failure this dialog stays open, so the user can try again.
            Toast.makeText(getActivity(), R.string.intent_picker_save_on_device_failed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onFilePickerCancel() {
    }

    private class ItemsAdapter extends ArrayAdapter<IntentItem> {
        private final int drawableDimension;

        public ItemsAdapter(Context context, List<IntentItem> objects) {
            super(context, android.R.layout.select_dialog_item, android.R.id.text1, objects);
            // Icon size in pixels, taken from the dimension resource and applied to every row
            // icon.
            drawableDimension = (int) context.getResources().getDimension(R.dimen.button_size_forced_small);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            TextView tv = (TextView) view.findViewById(android.R.id.text1);

            IntentItem item = getItem(position);

            // setCompoundDrawables uses the drawable's current bounds, so the bounds are set
            // first; the same icon object is bounded again each time its row is rebound.
            item.icon.setBounds(0, 0, drawableDimension, drawableDimension);
            tv.setCompoundDrawables(item.icon, null, null, null);
            tv.setText(item.label);
            // Converts 8 dp to pixels with rounding: at density 1.5, 1.5 * 8 + 0.5 = 12.5, which
            // the cast turns into 12 pixels.
            tv.setCompoundDrawablePadding(
                    (int) ((ShareIntentPicker.this.getResources().getDisplayMetrics().density * COMPOUND_DRAWABLE_PADDING_DIP) + 0.5f)
            );

            return view;
        }
    }

    /**
     * Icon and label for one row, used for both the save row and the app rows.
     */
    private class IntentItem {
        public final Drawable icon;
        public final CharSequence label;

        public IntentItem(Drawable icon, CharSequence label) {
            this.icon = icon;
            this.label = label;
        }
    }

    private boolean canAddSaveOnDevice() {
        // Before KitKat the in-app folder picker is used, so the save row is always shown; from
        // KitKat on, the row depends on whether a system picker for saving is available.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            return FilePickerHelper.isSystemFilePickerForSaveAvailable(getActivity());
        } else {
            return true;
        }
    }
}
