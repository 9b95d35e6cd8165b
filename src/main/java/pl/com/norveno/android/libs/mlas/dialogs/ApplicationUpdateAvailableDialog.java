/*
 * Asks whether to download an application update described by an ApkVersion, read from the
 * arguments or, after recreation, from saved state. Yes queues a DownloadManager request that
 * saves the APK into the public Downloads directory with a completion notification; No sets the
 * new-version-available flag in AppProperties. Every dismissal records the current time as the
 * last update check.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.updates.ApkVersion;
import pl.com.norveno.android.libs.properties.AppProperties;

public class ApplicationUpdateAvailableDialog extends DialogFragment {

    public static final String TAG = ApplicationUpdateAvailableDialog.class.getSimpleName();
    private ApkVersion apk;
    private static String PROVIDER;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // onSaveInstanceState uses the same ApkVersion.TAG key, so a recreated dialog restores apk
        // from there.
        if(savedInstanceState==null){
            apk = getArguments().getParcelable(ApkVersion.TAG);
        }
        else
        {
            apk = savedInstanceState.getParcelable(ApkVersion.TAG);
        }

        PROVIDER = getActivity().getPackageName() + ".provider";
        ClickListener clickListener = new ClickListener();

        String appUpdate = getString(R.string.app_update_notification);
        String message = String.format(Locale.ENGLISH, appUpdate, getString(R.string.app_name));
        return new AlertDialog.Builder(getActivity()).setIcon(R.drawable.settings_update).setTitle(R.string.app_name).setMessage(message).setPositiveButton(R.string.yes, clickListener)
                .setNegativeButton(R.string.no, clickListener).create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(ApkVersion.TAG,apk);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs however the dialog closes, by either button or by cancel, so the check time is
        // stored in each case.
        AppProperties.getInstance().setLastTimeStampOfUpdateCheck(System.currentTimeMillis());
        super.onDismiss(dialog);
    }

    /**
     * Takes the text after the last '/': ".../files/app.apk" gives "app.apk". Without a slash,
     * lastIndexOf returns -1 and the whole string is kept.
     */
    private String getFIleNameFromURL(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }

    private class ClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            if (DialogInterface.BUTTON_POSITIVE == which) {

                File file = new File(Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), getFIleNameFromURL(apk.apkUrl));

                // An earlier file with the same name is removed because the request below writes
                // to that exact path.
                if (file.exists()) {
                    file.delete();
                }
                DownloadManager dm = (DownloadManager) getActivity()
                        .getSystemService(Context.DOWNLOAD_SERVICE);

                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apk.apkUrl));
                // The download may run over mobile data or Wi-Fi.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);

                request.setTitle(getFIleNameFromURL(apk.apkUrl));
                String downloadingMessage = getString(R.string.app_update_downloading_desc);
                String message = String.format(downloadingMessage, getFIleNameFromURL(apk.apkUrl));
                request.setDescription(message);

                request.setNotificationVisibility(
                        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setVisibleInDownloadsUi(true);
                // The package-archive MIME type lets the finished download be opened as an
                // installable package.
                request.setMimeType("application/vnd.android.package-archive");

                String destination = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                        + "/" + getFIleNameFromURL(apk.apkUrl);
                request.setDestinationUri(Uri.parse("file://" + destination));
                dm.enqueue(request);
            }
            else if (DialogInterface.BUTTON_NEGATIVE == which) {
                // Only No sets the flag; Yes leaves it unchanged.
                AppProperties.getInstance().setNewVersionAvailable(true);
            }

        }
    }

}
