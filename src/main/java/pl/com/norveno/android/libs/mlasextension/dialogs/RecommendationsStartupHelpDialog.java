/*
 * Explains the recommendations feature at startup and offers to open the list. Both buttons set
 * the startup-help flag in AppProperties. The positive button also sends an in-process broadcast
 * through sendBroadcast, which subclasses can override to open the list another way.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public class RecommendationsStartupHelpDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        return builder.setTitle(R.string.startup_recommendations_help_title)
                .setMessage(R.string.startup_recommendations_helpMessage)
                .setPositiveButton(R.string.startup_recommendations_help_open_list, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendBroadcast();
                    }
                })
                .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing also sets the flag, so either choice records that the help was
                        // shown.
                        AppProperties.getInstance().setRecommendationStartupHelp(true);
                    }
                }).create();
    }

    /**
     * Sets the flag before broadcasting. LocalBroadcastManager delivers the "forrest:notesList"
     * intent only to receivers registered in this app's process.
     */
    protected void sendBroadcast() {
        AppProperties.getInstance().setRecommendationStartupHelp(true);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("forrest:notesList"));
    }

}
