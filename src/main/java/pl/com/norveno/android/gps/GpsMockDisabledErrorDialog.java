package pl.com.norveno.android.gps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.content.DialogInterface;

import pl.com.norveno.android.libs.mlas.R;

/**
 * Tells that the app is not allowed to give mock locations and offers the developer settings
 * where it can be allowed.
 */
public class GpsMockDisabledErrorDialog extends DialogFragment {

	public static final String TAG = "GpsMockDisabledErrorDialog";

	public GpsMockDisabledErrorDialog() {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.gps_mock_disabled_title_mapengine)
				.setMessage(R.string.gps_mock_disabled_message_mapengine)
				.setPositiveButton(R.string.gps_mock_disabled_settings_mapengine, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
						} catch (RuntimeException e) {
							// no developer settings screen on this device
						}
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create();
	}
}
