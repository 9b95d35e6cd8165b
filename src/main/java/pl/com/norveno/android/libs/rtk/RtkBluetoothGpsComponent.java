/*
 * Feeds an RTK engine from a Bluetooth GNSS receiver. Each start request runs on one background
 * thread, which opens the socket whose address is stored in preferences. That thread starts a
 * BluetoothToRtkLoop and a BluetoothDataReader on the socket, and the reader's lines are parsed
 * here as NMEA. It then starts the engine with the mode and satellite systems stored in
 * preferences. Stops come from the caller or from the loop and reader callbacks. A counter of
 * start and stop requests lets a stop cancel a start task that has not run yet.
 */
package pl.com.norveno.android.libs.rtk;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.StrictMode;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pl.com.norveno.android.libs.bluetooth.BluetoothDataReader;
import pl.com.norveno.android.libs.bluetooth.BluetoothToRtkLoop;
import pl.com.norveno.android.libs.gps.commons.BluetoothHelper;
import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.gps.commons.NmeaHelper;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.nmea.GGA;
import pl.com.norveno.android.libs.gps.service.GpsComponentBaseNmea;
import pl.com.norveno.android.libs.gps.service.GpsComponentState;
import pl.com.norveno.android.libs.gps.service.GpsReaderAdapter;
import pl.com.norveno.android.libs.usb.SupportedDevices;

class RtkBluetoothGpsComponent extends GpsComponentBaseNmea implements BluetoothDataReader.BluetoothDataReadHandler, GpsReaderAdapter, BluetoothToRtkLoop.BluetoothToRtkLoopListener {
    private final static String TAG = "RtkBluetoothGpsComponent";

    /**
     * Together with the 200 ms timed wait in startRtkLib, this allows at most five waits, about
     * one second, for the loop and reader to report running.
     */
    private final static int WAIT_FOR_LOCAL_SOCKET_ATTEMPTS = 5;

    /**
     * Switched to SEARCHING only after the engine has started, so getState and
     * getLastGpsPacketData give empty results until then.
     */
    private GpsComponentState positionState;
    /**
     * Written by the start task and by stopReading on different threads, hence volatile.
     * isReading() maps it to the reported status.
     */
    private volatile State state;
    private BluetoothDataReader btDataReader;
    private BluetoothSocket btSocket;
    private BluetoothToRtkLoop btLoop;
    private final RtklibManager rtkManager = new RtklibManager();
    /**
     * A single thread, so queued start tasks run in request order and never overlap.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Object waitForSocketLock = new Object();
    /**
     * The callbacks clear this before taking the lock in stopReading. The wait loop in
     * startRtkLib, which holds that lock, can therefore still see that the stream ended.
     */
    private volatile boolean isReading;
    // Counts start and stop requests. Guarded by this.
    private int startRequest;

    public RtkBluetoothGpsComponent() {
        positionState = GpsComponentState.STATE_NOT_SEARCHING;
        state = State.STOPPED;
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);
        isReading = false;
    }

    @Override
    public void startReading() {
        resetNmea();
        positionState = GpsComponentState.STATE_NOT_SEARCHING;
        // A second startReading issued before the first task runs also changes startRequest, so
        // only the newest queued start connects.
        final int request;
        synchronized (this) {
            request = ++startRequest;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Set before connecting so that stopReading(), which returns early unless STARTED,
                // tears down on the failure path. A stopReading issued after this start request
                // and before this task runs cancels it.
                synchronized (RtkBluetoothGpsComponent.this) {
                    if (request != startRequest)
                        return;
                    state = State.STARTED;
                    isReading = true;
                }
                String btDeviceAddress = GpsProperties.getInstance().getPreference(
                        "gpsBluetoohtAddress");
                btSocket = BluetoothHelper.getConnectedBluetoothSocket(btDeviceAddress);
                if (btSocket != null) {
                    try {
                        btLoop = new BluetoothToRtkLoop(RtkBluetoothGpsComponent.this, btSocket);
                        btDataReader = new BluetoothDataReader(btSocket, RtkBluetoothGpsComponent.this);
                        btDataReader.start();
                        btLoop.start();
                        // The loop and reader are started before the engine because startRtkLib
                        // waits for both of them to report running.
                        startRtkLib();
                        positionState = GpsComponentState.STATE_SEARCHING;
                    } catch (IOException e) {
                        Log.e(TAG, "Cannot establish bluetooth loop: " + e.getMessage());
                        e.printStackTrace();
                        // The public stopReading counts as a user stop. This failure therefore
                        // ends in STOPPED and releases the engine, socket, loop and reader.
                        stopReading();
                    }
                } else {
                    // No socket was opened, so the state is reset here instead of going through
                    // stopReading.
                    state = State.STOPPED;
                    isReading = false;
                }
            }
        });
    }

    /**
     * Holds the component's lock throughout. The timed wait releases only waitForSocketLock, so
     * stopReading calls from the callbacks wait until this method returns.
     */
    private void startRtkLib() throws IOException {
        synchronized (this) {
            if (!rtkManager.InitializeSrv()) {
                throw new IOException("Cannot initialize rtklib");
            }
            int loopCounter = 0;
            while (((btLoop != null && !btLoop.isRunning()) || (btDataReader != null && !btDataReader.isReading()) || !isReading) && loopCounter < WAIT_FOR_LOCAL_SOCKET_ATTEMPTS) {
                loopCounter++;
                try {
                    synchronized (waitForSocketLock) {
                        waitForSocketLock.wait(200);
                    }
                } catch (InterruptedException e) {
                    Log.d(TAG, "Interrupted while waiting for local socket");
                }
            }
            // Success needs both objects running, the read flag still set and the attempt limit
            // not reached. Anything else throws, and the caller then stops.
            if (btLoop != null && btDataReader != null && btLoop.isRunning() && btDataReader.isReading() && isReading && loopCounter != WAIT_FOR_LOCAL_SOCKET_ATTEMPTS) {
                PositioningMode mode = getRtkMeasureModeFromPrefs();
                // A failed Start throws; the caller's stopReading then releases the server.
                if (!rtkManager.Start(mode.ordinal(), SupportedDevices.Welvavex, getRtkSateliteSystemsFromPrefs(), false)) {
                    throw new IOException("Cannot start rtklib");
                }
            } else {
                throw new IOException("Cannot connect to local socket");
            }
        }
    }

    private void stopRtkLib() {
        rtkManager.Stop();
        rtkManager.DestroySrv();
    }

    /**
     * Compares the stored name with each mode's toString. If nothing matches, it falls back to
     * STATIC.
     */
    private PositioningMode getRtkMeasureModeFromPrefs() {
        String modeName = GpsProperties.getInstance().getPreference(RtkConstants.rtkMeasureMode);

        for (int i = 0; i < PositioningMode.values().length; i++) {
            if (PositioningMode.values()[i].toString().compareTo(modeName) == 0) {
                return PositioningMode.values()[i];
            }
        }

        return PositioningMode.STATIC;
    }

    /**
     * Turns the stored set of system names into the engine's bitmask, for example GPS plus GLONASS
     * gives 5.
     */
    private int getRtkSateliteSystemsFromPrefs() {
        return RtkHelper.getRtkSatelliteSystems(GpsProperties.getInstance().getSetPreference(RtkConstants.rtkSelectedGNSS));
    }

    /**
     * A user stop bumps startRequest before the STARTED check. This cancels a queued start task
     * even when nothing is running yet.
     */
    private synchronized void stopReading(boolean fromUser) {
        if (fromUser)
            startRequest++;
        if (!State.STARTED.equals(state)) {
            return;
        }
        positionState = GpsComponentState.STATE_NOT_SEARCHING;
        // The engine is released first, then the socket, loop and reader. Each field is nulled, so
        // a repeated stop finds nothing left to release.
        stopRtkLib();
        try {
            if (btSocket != null) {
                btSocket.close();
                btSocket = null;
            }
        } catch (IOException e) {
            Log.e(TAG, "Error cleaning up bluetooth connection");
        }

        if (btLoop != null) {
            btLoop.cancel();
            btLoop = null;
        }

        if (btDataReader != null) {
            btDataReader.cancel();
            btDataReader = null;
        }

        // INTERRUPTED marks a stop caused by the stream ending or failing, which isReading reports
        // separately from a requested stop.
        state = fromUser ? State.STOPPED : State.INTERRUPTED;
    }

    @Override
    public void stopReading() {
        stopReading(true);
    }

    @Override
    public GpsReadingStatus isReading() {
        switch (state) {
            case STARTED:
                return GpsReadingStatus.READING;
            case INTERRUPTED:
                return GpsReadingStatus.INTERRUPTED;
            default:
                return GpsReadingStatus.NOT_READING;
        }
    }

    @Override
    public void setAppContext(Context appContext) {
        initNmeaParser(appContext);
    }

    @Override
    public GpsComponentState getState() {
        // Until the engine has started, STATE_NONE is returned instead of asking the engine.
        if (positionState.equals(GpsComponentState.STATE_SEARCHING)) {
            return RtkHelper.componentStateFromRtkState(rtkManager.GetState());
        }
        return GpsComponentState.STATE_NONE;
    }

    @Override
    public GpsPacketData getLastGpsPacketData() {
        if (positionState.equals(GpsComponentState.STATE_SEARCHING)) {
            // Adds the engine's base satellites and differential age to the fix parsed from NMEA.
            GpsPacketData nmeaData = createPacketDataFromNmea(positionState);
            return RtkHelper.appendRtkDataToState(nmeaData, rtkManager.GetState());
        } else {
            return GpsPacketData.EMPTY_PACKET;
        }
    }

    @Override
    protected void onGGA(GGA gga) {
        // The receiver's own GGA position is converted from NMEA coordinate format to decimal
        // degrees and pushed into the engine state.
        double lon = NmeaHelper.coordNmeaToDouble(gga.getLon());
        double lat = NmeaHelper.coordNmeaToDouble(gga.getLat());
        rtkManager.manuallyUpdateState(lat, lon, gga.alt);
    }

    @Override
    public boolean isConfigured() {
        GpsProperties properties = GpsProperties.getInstance();
        String user = properties.getPreference(RtkConstants.rtkUser);
        String password = properties.getPreference(RtkConstants.rtkPassword);
        String address = properties.getPreference(RtkConstants.rtkAddress);
        String port = properties.getPreference(RtkConstants.rtkPort);
        String mountPoint = properties.getPreference(RtkConstants.rtkMountpoint);
        String btAdress = properties.getPreference("gpsBluetoohtAddress");
        // -1 means the setting is absent, and then only the Bluetooth address is required. 0
        // requires all NTRIP fields. Any other value requires address, port and Bluetooth address
        // but no credentials.
        int ntrip = properties.getIntPreference(RtkConstants.rtkNTRIPConnection, -1);

        if (-1 == ntrip) {
            if (btAdress.length() <= 0) return false;
        } else if (ntrip == 0) {
            //using NTRIP server
            if (user.length() <= 0) return false;
            if (password.length() <= 0) return false;
            if (address.length() <= 0) return false;
            if (port.length() <= 0) return false;
            if (mountPoint.length() <= 0) return false;
            if (btAdress.length() <= 0) return false;
        } else {
            if (address.length() <= 0) return false;
            if (port.length() <= 0) return false;
            if (btAdress.length() <= 0) return false;
        }
        return true;
    }

    @Override
    public void onDataRead(String data) {
        // Surrounding whitespace such as line terminators is trimmed before parsing.
        parseNmeaSentence(data.trim());
    }

    @Override
    public void onReadFinished() {
        // All three callbacks clear the read flag first and then stop with INTERRUPTED as the
        // final state.
        isReading = false;
        stopReading(false);
    }

    @Override
    public void onError() {
        isReading = false;
        stopReading(false);
    }

    @Override
    public void onFinishedLoop() {
        isReading = false;
        stopReading(false);
    }

    private enum State {
        STARTED,
        STOPPED,
        INTERRUPTED
    }
}
