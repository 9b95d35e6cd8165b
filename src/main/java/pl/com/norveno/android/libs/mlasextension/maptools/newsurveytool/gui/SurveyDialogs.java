/*
 * Static helpers that build and show AlertDialogs for the survey tool. The remove-all and cancel
 * confirmations do not change survey data themselves. They post a MapViewExtendedEvent,
 * REMOVE_SURVEY_COORDS or STOP_SURVEY, on the default EventBus, and the subscribers do the work.
 * The error and bounds dialogs only show a message with an OK button. The monitoring dialog opens
 * MonitoringTableActivity for the most recently inserted survey of a given table. Each method
 * needs a context that can host a dialog.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import org.greenrobot.eventbus.EventBus;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.MonitoringTableActivity;
import pl.com.norveno.android.libs.mlasextension.mapview.MapViewExtendedEvent;

public class SurveyDialogs {

	public static void showRemoveAllPointsDialog(Context context) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setIcon( R.drawable.ic_action_warning );
		alertDialogBuilder.setTitle( context.getString(R.string.gps_measurment_remove_all_points_warning) );
		alertDialogBuilder.setMessage( R.string.gps_measurment_remove_all_points_confirmation );
		alertDialogBuilder.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The event is posted only on confirmation; nothing is sent when the user cancels.
				EventBus.getDefault().post(new MapViewExtendedEvent(MapViewExtendedEvent.EventType.REMOVE_SURVEY_COORDS));
			}
		});
		// A null listener makes the cancel button just close the dialog.
		alertDialogBuilder.setNegativeButton(R.string.cancel, null);
		alertDialogBuilder.show();
	}

	public static void confirmCancelDialog(Context context){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle( R.string.common_warning );
		alertDialogBuilder.setIcon( R.drawable.ic_action_warning );
		alertDialogBuilder.setMessage( R.string.gps_measurment_save_layer_cancel_confirm_message );
		alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Stopping the survey is left to whoever handles STOP_SURVEY on the bus.
				EventBus.getDefault().post(new MapViewExtendedEvent(MapViewExtendedEvent.EventType.STOP_SURVEY));
			}
		});

		// Choosing no closes the dialog without posting an event, so the survey goes on.
		alertDialogBuilder.setNegativeButton(R.string.no, null);
		alertDialogBuilder.create();
		alertDialogBuilder.show();
	}

	/**
	 * messageID is a string resource id, not literal text; the OK button has no listener and only
	 * closes the dialog.
	 */
	public static void showErrorDialog(Context context, int messageID){
		new AlertDialog.Builder(context).setMessage(messageID)
				.setNeutralButton(R.string.ok,null)
				.show();
	}

    /**
     * Unlike showErrorDialog, this takes an already built message string, so the caller can
     * include details in it.
     */
    public static void showGeometryOutOfSridBoundsDialog(Context context, String message) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.common_warning)
                .setIcon(R.drawable.ic_action_warning)
                .setMessage(message)
                .setNeutralButton(R.string.ok, null).show();
    }

	/**
	 * Both parameters are final so the anonymous click listener can read them when the button is
	 * pressed.
	 */
	public static void showAddMonitoringDialog(final Context context, final String layerTableName) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getResources().getString(R.string.add_monitoring));
		builder.setMessage(context.getResources().getString(R.string.add_monitoring_message));

		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(context, MonitoringTableActivity.class);
				// The table name is passed as both the table name and the title extra.
				intent.putExtra("attr_table_name", layerTableName);
				intent.putExtra("attr_table_title", layerTableName);
				// The survey GUID is looked up when yes is tapped, not when the dialog is built,
				// so it reflects the last insert at the moment of the click.
				intent.putExtra("guid", AMLDatabase.getInstance().getLastInsertedSurveyGUID(layerTableName));
				context.startActivity(intent);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog myDialog = builder.create();
		myDialog.show();
	}
}
