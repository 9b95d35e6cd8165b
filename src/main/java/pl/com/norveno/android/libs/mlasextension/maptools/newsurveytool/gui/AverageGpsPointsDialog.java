/*
 * Asks the user a yes/no question and reports the answer to the map view as a local broadcast with
 * the action "mapView:averageGpsPoints". The positive button puts true under
 * AVERAGED_GPS_POINTS_KEY and the negative button puts false. The back key sends the same action
 * with no extra at all, so a receiver has three outcomes to tell apart. Touches outside the dialog
 * do not cancel it.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.mapview.MapComponent;

public class AverageGpsPointsDialog extends DialogFragment implements DialogInterface.OnKeyListener {
	public interface AveragingGpsFeedback {
		void onAveragingGpsDialogResult(Boolean averagedPoint);
	}

	/**
	 * Extra key for the boolean answer; the intent sent on back press does not carry it.
	 */
	public static final String AVERAGED_GPS_POINTS_KEY = "averagedGpsPointsKey";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
				.setMessage("Wstawi\u0107 punkt z zebranych pomiar\u00f3w?")
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent("mapView:averageGpsPoints");
						intent.putExtra(AVERAGED_GPS_POINTS_KEY, true);
						MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(intent);
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent("mapView:averageGpsPoints");
						intent.putExtra(AVERAGED_GPS_POINTS_KEY, false);
						MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(intent);
					}
				})
				.create();
		alertDialog.setCanceledOnTouchOutside(false);
		// Registering this fragment as key listener lets the back key go through onKey instead of
		// plain cancellation.
		alertDialog.setOnKeyListener(this);
		return alertDialog;
	}

	@Override
	public boolean onKey(android.content.DialogInterface dialog, int keyCode, KeyEvent event) {
		// Back sends the broadcast without the extra, closes the dialog and returns true to
		// consume the event so default cancel handling does not also run; every other key returns
		// false and keeps its default behaviour.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			Intent intent = new Intent("mapView:averageGpsPoints");
			MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(intent);
			dialog.dismiss();
			return true;
		} else {
			return false;
		}
	}
}
