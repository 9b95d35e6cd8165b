/*
 * Dialog that sends an initialization sequence to a Bluetooth GPS receiver. The first press of the
 * done button starts a background task: it connects to the saved Bluetooth address and runs
 * GpsInitializer on the socket. After a successful run, the same button closes the dialog. The
 * click handler and the task result share commandsSent, which is saved in the instance state so a
 * recreated dialog keeps it. Screen orientation stays locked while the task runs.
 */
package pl.com.norveno.android.libs.gps.dialogs;

import android.app.DialogFragment;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;

import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.gps.GpsInitializer;
import pl.com.norveno.android.libs.gps.R;
import pl.com.norveno.android.libs.gps.commons.BluetoothHelper;
import pl.com.norveno.android.libs.gps.commons.GpsProperties;

public class GpsInitDialog extends DialogFragment implements View.OnClickListener {

    public static final String TAG = GpsInitDialog.class.getSimpleName();
    private static final String COMMAND_FILE = "sp60_config.nmea";
    private static final String COMMANDS_SENT_KEY = "commandsSent";
    private Button doneButton;
    private Button cancelButton;
    private TextView messageView;
    private View progress;
    private boolean commandsSent;

    /**
     * True only when the stored Bluetooth device name is non-empty and starts with "SP60". A
     * missing or empty name gives false.
     */
    public static boolean isApplicable() {
        String bluetoothName = GpsProperties.getInstance().getPreference("gpsBluetoohtName");
        return !TextUtils.isEmpty(bluetoothName) && bluetoothName.startsWith("SP60");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Not cancelable, so only the two buttons can close the dialog.
        setCancelable(false);
        getDialog().setTitle(R.string.gps_init_header);

        View view = inflater.inflate(R.layout.dialog_gps_init, container, false);
        messageView = (TextView) view.findViewById(R.id.text);
        doneButton = (Button) view.findViewById(R.id.ok);
        cancelButton = (Button) view.findViewById(R.id.cancel);
        progress = view.findViewById(R.id.progress_bar);

        doneButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Restoring the flag makes the ok button close the dialog, rather than send again, after
        // recreation.
        if (savedInstanceState != null) {
            commandsSent = savedInstanceState.getBoolean(COMMANDS_SENT_KEY, false);
        }

        // Retaining the instance keeps this fragment, which the running task writes to, across
        // configuration changes.
        setRetainInstance(true);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(COMMANDS_SENT_KEY, commandsSent);
        super.onSaveInstanceState(outState);
    }

    /**
     * Both buttons are disabled before the task starts, so a second task cannot be launched.
     * onPostExecute re-enables them.
     */
    private void sendInitCommandsToGPS() {
        String btAddress = GpsProperties.getInstance().getPreference("gpsBluetoohtAddress");
        doneButton.setEnabled(false);
        cancelButton.setEnabled(false);
        progress.setVisibility(View.VISIBLE);
        messageView.setText(R.string.gps_init_sending_command);
        new SendCommandsToGps(getActivity()).execute(btAddress);
    }

    @Override
    public void onClick(View view) {
        // The ok button sends while commandsSent is false and dismisses once it is true.
        if (view.getId() == R.id.ok) {
            if (!commandsSent) {
                sendInitCommandsToGPS();
            } else {
                this.dismiss();
            }
        } else if (view.getId() == R.id.cancel) {
            this.dismiss();
        }
    }

    /**
     * Connects, initializes and closes the socket off the UI thread. The result is true only if
     * none of these steps throws IOException.
     */
    private class SendCommandsToGps extends AsyncTask<String, Void, Boolean> {

        private final Context context;

        private SendCommandsToGps(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // Locking orientation keeps the activity from being recreated mid-task. onPostExecute
            // unlocks it.
            ScreenOrientationHelper.lockScreenOrientation(getActivity());
        }

        @Override
        protected void onPostExecute(Boolean success) {
            ScreenOrientationHelper.unlockScreenOrientation(getActivity());
            // On failure commandsSent stays false, so the relabelled "try again" button runs the
            // whole send again.
            if (success) {
                commandsSent = true;
                doneButton.setText(R.string.ok);
                messageView.setText(R.string.gps_init_done);
            } else {
                cancelButton.setEnabled(true);
                doneButton.setText(R.string.try_again);
                messageView.setText(R.string.gps_init_error);
            }
            // Re-enabled in both branches because sendInitCommandsToGPS disabled it.
            doneButton.setEnabled(true);
            progress.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String btAddress = params[0];

            BluetoothSocket socket = null;
            try {
                socket = BluetoothHelper.getConnectedBluetoothSocket(btAddress);
                GpsInitializer.initialize(context, socket);
            } catch (IOException e) {
                return false;
            } finally {
                try {
                    if (socket != null) {
                        socket.close();
                    }
                } catch (IOException e) {
                    return false;
                }
            }
            return true;
        }
    }
}
