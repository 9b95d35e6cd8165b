/*
 * Implements GpsReader by delegating to one adapter chosen from the stored connection type:
 * Bluetooth, USB, P300 or a mock. Each call through getGpsComponentAdapter rechecks that type. If
 * the held adapter is of another class, it is stopped and replaced by a new one that receives the
 * stored context. setAppContext must therefore be called first. getState and getLastGpsPacketData
 * skip this check and throw until another call has created an adapter.
 */
package pl.com.norveno.android.libs.rtk;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;

import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.dialogs.GpsComponentConfigDialogFeedback;
import pl.com.norveno.android.libs.gps.service.GpsComponentState;
import pl.com.norveno.android.libs.gps.service.GpsReader;
import pl.com.norveno.android.libs.gps.service.GpsReaderAdapter;
import pl.com.norveno.android.libs.gps.service.GpsReaderMock;
import pl.com.norveno.android.libs.ui.RtkConfigActivity;

public class RtkGpsReader implements GpsReader {

    /**
     * Null until the first call through getGpsComponentAdapter.
     */
    private GpsReaderAdapter rtkGpsComponentAdapter;
    /**
     * Passed as an extra to the configuration activity. It is null when the no-argument
     * constructor is used.
     */
    private String gpsConfigFragment;
    private Context context;

    public RtkGpsReader(String gpsConfigFragment) {
        this.gpsConfigFragment = gpsConfigFragment;
    }

    public RtkGpsReader() {
        this(null);
    }

    /**
     * The adapter is stored before the context check. Without a context it stays stored, but
     * IllegalStateException is thrown.
     */
    public void setRtkGpsComponentAdapter(GpsReaderAdapter adapter) {
        this.rtkGpsComponentAdapter = adapter;
        if (context != null) {
            rtkGpsComponentAdapter.setAppContext(context);
        } else {
            throw new IllegalStateException("Uninitialised context");
        }
    }

    @Override
    public int getNameResId() {
        return R.string.rtk_component_name;
    }

    private GpsReaderAdapter getGpsComponentAdapter() {
        // The helper never returns NONE, so one of the four branches always matches. An adapter
        // already of the right class is reused as is.
        RtkConstants.GpsConnection gpsConnection = RtkHelper.getCurrentGpsType();
        if (RtkConstants.GpsConnection.BLUETOOTH.equals(gpsConnection) && !(rtkGpsComponentAdapter instanceof RtkBluetoothGpsComponent)) {
            if (null != rtkGpsComponentAdapter) {
                // The old adapter is stopped before it is replaced, so it does not keep reading
                // after being dropped.
                rtkGpsComponentAdapter.stopReading();
            }
            setRtkGpsComponentAdapter(new RtkBluetoothGpsComponent());
        } else if (RtkConstants.GpsConnection.USB.equals(gpsConnection) && !(rtkGpsComponentAdapter instanceof RtkUsbGpsReader)) {
            if (null != rtkGpsComponentAdapter) {
                rtkGpsComponentAdapter.stopReading();
            }
            setRtkGpsComponentAdapter(new RtkUsbGpsReader(true));
        } else if (RtkConstants.GpsConnection.MOCK.equals(gpsConnection) && !(rtkGpsComponentAdapter instanceof GpsReaderMock)) {
            if (null != rtkGpsComponentAdapter) {
                rtkGpsComponentAdapter.stopReading();
            }
            setRtkGpsComponentAdapter(new GpsReaderMock());
        } else if (RtkConstants.GpsConnection.P300.equals(gpsConnection) && !(rtkGpsComponentAdapter instanceof RtkP300GpsComponent)) {
            if (null != rtkGpsComponentAdapter) {
                rtkGpsComponentAdapter.stopReading();
            }
            // The P300 component receives the context in its constructor as well as through
            // setAppContext.
            setRtkGpsComponentAdapter(new RtkP300GpsComponent(context));
        }
        return rtkGpsComponentAdapter;
    }

    @Override
    public void startReading() {
        getGpsComponentAdapter().startReading();
    }

    @Override
    public void stopReading() {
        getGpsComponentAdapter().stopReading();
    }

    @Override
    public GpsReaderAdapter.GpsReadingStatus isReading() {
        return getGpsComponentAdapter().isReading();
    }

    @Override
    public void setAppContext(Context context) {
        this.context = context;
    }

    @Override
    public GpsComponentState getState() {
        // No type check happens here, so this reports the adapter last chosen even if the stored
        // connection type has changed since.
        if (rtkGpsComponentAdapter != null) {
            return rtkGpsComponentAdapter.getState();
        } else {
            throw new IllegalStateException("RTK not configured");
        }
    }

    @Override
    public GpsPacketData getLastGpsPacketData() {
        if (rtkGpsComponentAdapter != null) {
            return rtkGpsComponentAdapter.getLastGpsPacketData();
        } else {
            throw new IllegalStateException("RTK not configured");
        }
    }

    @Override
    public GpsReader.ConfigType getConfigType() {
        return GpsReader.ConfigType.CONFIG_ACTIVITY;
    }

    @Override
    public boolean isConfigured() {
        return getGpsComponentAdapter().isConfigured();
    }

    @Override
    public Intent getConfigActivityIntent(Context appContext) {
        Intent intent = new Intent(appContext, RtkConfigActivity.class);
        intent.putExtra("gpsConfigFragment", gpsConfigFragment);
        return intent;
    }

    @Override
    public DialogFragment getConfigDialog(Context appContext, GpsComponentConfigDialogFeedback dialogFeedback) {
        // No dialog is given, because getConfigType selects the configuration activity.
        return null;
    }

    @Override
    public boolean isAdvancedGps() {
        return true;
    }
}
