/*
 * Asks the user whether to restore a survey measurement left unfinished in an XML backup file, in
 * a dialog that the back button and outside touches cannot close. Restoring sends a
 * start-measurement broadcast carrying the backup file path through the map component's local
 * broadcast manager. Declining discards the backup: it loads the backup content and removes the
 * referenced geometry from the database if that geometry is still null. It then deletes the file
 * and clears the survey notification. The DELETE_FILE_AND_START_TOOL argument decides whether the
 * measurement tool is started fresh after the discard.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.util.NotificationChannels;
import pl.com.norveno.android.libs.commons.util.NotificationHelper;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyToolXmlFileBackup;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.XmlFileBackupContent;
import pl.com.norveno.android.mapview.MapComponent;

public class UnfinishedMeasurementDialog extends DialogFragment {

    /**
     * Boolean argument key. When the key or the whole argument bundle is absent, the dialog
     * behaves as if the value were false.
     */
    public static final String DELETE_FILE_AND_START_TOOL = "deleteFileStartTool";

    public final static String TAG = UnfinishedMeasurementDialog.class.getSimpleName();

    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Bundle bundle = getArguments();
        ClickListener clickListener;
        if (bundle != null && bundle.containsKey(DELETE_FILE_AND_START_TOOL)) {
            clickListener = new ClickListener(bundle.getBoolean(DELETE_FILE_AND_START_TOOL));
        } else {
            clickListener = new ClickListener(false);
        }

        final AlertDialog builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.unfinished_measurement_title)
                .setMessage(R.string.unfinished_measurement_description)
                .setPositiveButton(R.string.restore, clickListener)
                .setNegativeButton(R.string.no, clickListener).create();
        // Both cancel paths are switched off, so the dialog ends only through one of its two
        // buttons, and the same listener handles both.
        builder.setCancelable(false);
        builder.setCanceledOnTouchOutside(false);

        return builder;
    }

    private class ClickListener implements DialogInterface.OnClickListener {

        /**
         * This flag is read only on the negative path; the positive path starts the tool with the
         * backup regardless of it.
         */
        public final boolean startTool;

        public ClickListener(boolean startTool) {
            this.startTool = startTool;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // Every button other than positive, which here means only the negative one, takes the
            // discard path.
            if (DialogInterface.BUTTON_POSITIVE == i) {
                File backupFile = SurveyToolXmlFileBackup.getBackupFile();

                Intent intent = new Intent("mapView:startLayerMeasurement");
                intent.putExtra("backupFilePath", backupFile.getAbsolutePath());
                MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(intent);
            } else {
                // With no backup file the method returns early. The notification is then not
                // cleared and the tool is not started, even when startTool is true.
                if (!SurveyToolXmlFileBackup.backupFileExists()) {
                    return;
                }
                SurveyToolXmlFileBackup backup = new SurveyToolXmlFileBackup();
                XmlFileBackupContent content = backup.loadFromFile();
                if (content != null) {
                    // The geometry is removed only if the database reports it as null; a geometry
                    // that holds data is kept.
                    boolean checkIfNull = AMLDatabase.getInstance().checkIfGeometryIsNull(content.getLayer(), content.getGuid());
                    if (checkIfNull) {
                        AMLDatabase.getInstance().removeMeasuredGeometry(content.getLayer(), content.getGuid());
                    }
                }
                // The file is deleted only if it still exists after the content was loaded.
                if (SurveyToolXmlFileBackup.backupFileExists()) {
                    SurveyToolXmlFileBackup.deleteBackupFile();
                }
                NotificationHelper.deleteNotification(getDialog().getContext(), NotificationChannels.SURVEY_CHANNEL);

                if (startTool) {
                    // This intent carries no backupFilePath extra, unlike the one sent on the
                    // restore path.
                    Intent intent = new Intent("mapView:startLayerMeasurement");
                    MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(intent);
                }
            }
        }
    }
}
