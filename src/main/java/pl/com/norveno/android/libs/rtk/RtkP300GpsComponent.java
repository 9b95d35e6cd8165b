/*
 * Reads NMEA sentences from the platform GPS provider and runs an RTK library server fed through a
 * local UDP loop, then reports position and RTK solution state to callers. startReading registers
 * an empty location listener and an NMEA listener, and queues a task on a single-thread executor
 * that creates the UDP socket, the UDP loop and reader, and starts the RTK library. Start requests
 * are numbered under the object lock, so a stop issued before the queued task runs cancels it. An
 * explicit stop ends in STOPPED, while finish or error callbacks from the reader and loop end in
 * INTERRUPTED. Each parsed GGA sentence pushes latitude, longitude and altitude into the RTK
 * manager.
 */
package pl.com.norveno.android.libs.rtk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.gps.commons.NmeaHelper;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.nmea.GGA;
import pl.com.norveno.android.libs.gps.parsers.P300NmeaParser;
import pl.com.norveno.android.libs.gps.service.GpsComponentBaseNmea;
import pl.com.norveno.android.libs.gps.service.GpsComponentState;
import pl.com.norveno.android.libs.gps.service.GpsReaderAdapter;
import pl.com.norveno.android.libs.udp.UdpDataReader;
import pl.com.norveno.android.libs.udp.UdpRtkLoop;
import pl.com.norveno.android.libs.udp.UdpSocketWrapper;
import pl.com.norveno.android.libs.usb.SupportedDevices;

public class RtkP300GpsComponent extends GpsComponentBaseNmea implements UdpDataReader.UdpDataReadHandler,
        GpsReaderAdapter, UdpRtkLoop.UdpRtkLoopListener {
    /**
     * Becomes STATE_SEARCHING only after a start completes; until then getState reports STATE_NONE
     * and getLastGpsPacketData returns the empty packet.
     */
    private GpsComponentState positionState = GpsComponentState.STATE_NOT_SEARCHING;

    private enum State {
        STARTED, STOPPED, INTERRUPTED
    }

    /**
     * Volatile because isReading() reads it without taking the object lock, while the start task
     * and stopReading write it under that lock.
     */
    private volatile State state = State.STOPPED;
    /**
     * Set true by the start task and cleared by the reader and loop callbacks; startRtkLib waits
     * for it to be true before starting the library.
     */
    private volatile boolean isReading;
    // Counts start and stop requests. Guarded by this.
    private int startRequest;

    private UdpSocketWrapper udpSocket;
    private UdpRtkLoop udpRtkLoop;
    private Context context;
    private static final String TAG = RtkP300GpsComponent.class.getSimpleName();


    private LocationManager locationManager;
    private LocationListener dummyLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };
    private OnNmeaMessageListener listenerNMEA;
    private GpsStatus.NmeaListener legacyListenerNMEA;

    private UdpDataReader udpDataReader;
    /**
     * With the 200 ms timed wait in startRtkLib, the local socket gets at most about one second to
     * come up.
     */
    private static final int WAIT_FOR_LOCAL_SOCKET_ATTEMPTS = 5;

    private final RtklibManager rtkManager;

    public RtkP300GpsComponent(Context context) {
        this.context = context;
        rtkManager = new RtklibManager();

        // Applies a permit-all StrictMode policy to the thread that constructs the component, so
        // that thread is not stopped for network or disk work.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        isReading = false;
    }

    /**
     * A single thread runs the queued start tasks one at a time, in the order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Used only as a monitor for a timed pause while startRtkLib polls the UDP loop and reader.
     */
    private final Object waitForSocketLock = new Object();


    @SuppressLint("MissingPermission")
    @Override
    public void startReading() {
        resetNmea();
        positionState = GpsComponentState.STATE_NOT_SEARCHING;
        locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        // Asks for GPS updates every 100 ms with no minimum distance; the listener ignores them,
        // and NMEA data arrives through the separate NMEA listener.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100, (float) 0.0, dummyLocationListener);

        // A new listener is built on each start, and stopReading removes whatever is stored in the
        // field, so it must still be the same instance that was added.
        factorNmeaListener();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            locationManager.addNmeaListener(listenerNMEA);
        } else {
            locationManager.addNmeaListener(legacyListenerNMEA);
        }

        final int request;
        synchronized (this) {
            // Example: this start takes number 1, then stopReading(true) raises the counter to 2,
            // so the queued task sees 1 != 2 and returns without opening anything.
            request = ++startRequest;
        }
        executor.execute(new Runnable() {
            public void run() {
                synchronized (RtkP300GpsComponent.this) {
                    // A stopReading issued after this start request and before this task runs
                    // cancels it.
                    if (request != startRequest)
                        return;
                    state = State.STARTED;
                    isReading = true;

                    udpSocket = prepareUdpSocket();
                    // If the socket cannot be created, the task restores STOPPED and returns
                    // before any loop or reader exists.
                    if (udpSocket == null) {
                        state = State.STOPPED;
                        isReading = false;
                        return;
                    }


                    try {
                        udpRtkLoop = new UdpRtkLoop(RtkP300GpsComponent.this, udpSocket);
                        udpDataReader = new UdpDataReader(RtkP300GpsComponent.this);

                        // The reader and loop start before the library because startRtkLib polls
                        // until both report running.
                        udpDataReader.start();
                        udpRtkLoop.start();
                        startRtkLib();
                        positionState = GpsComponentState.STATE_SEARCHING;
                    } catch (IOException e) {
                        Log.e(TAG, "Cannot establish bluetooth loop: " + e.getMessage());
                        e.printStackTrace();
                        // This runs while the start task still holds the object lock, which
                        // stopReading takes again; since state is already STARTED, it tears down
                        // whatever was created.
                        stopReading();
                    }
                }
            }
        });
    }

    private void factorNmeaListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            listenerNMEA = new OnNmeaMessageListener() {
                @Override
                public void onNmeaMessage(String message, long timestamp) {
                    onDataRead(message);
                }
            };
        } else {
            legacyListenerNMEA = new GpsStatus.NmeaListener() {
                @Override
                public void onNmeaReceived(long timestamp, String nmea) {
                    onDataRead(nmea);
                }
            };
        }
    }


    /**
     * Returns null when the socket cannot be opened or its host cannot be resolved; the caller
     * treats null as a failed start.
     */
    private UdpSocketWrapper prepareUdpSocket() {
        try {
            return new UdpSocketWrapper();
        } catch (SocketException | UnknownHostException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void startRtkLib() throws IOException {
        synchronized (this) {
            if (!rtkManager.InitializeSrv())
                throw new IOException("Cannot initialize rtklib");

            int waitAttempts = 0;
            // Keeps polling while the loop, the reader or the isReading flag is not yet ready, for
            // at most WAIT_FOR_LOCAL_SOCKET_ATTEMPTS waits.
            while (((udpRtkLoop != null && !udpRtkLoop.isRunning()) || (udpDataReader != null && !udpDataReader
                    .isReading()) || !isReading) && waitAttempts < WAIT_FOR_LOCAL_SOCKET_ATTEMPTS) {
                waitAttempts++;
                try {
                    synchronized (waitForSocketLock) {
                        waitForSocketLock.wait(200);
                    }
                } catch (InterruptedException e) {
                    Log.d(TAG, "Interrupted while waiting for local socket");
                }
            }

            // Throws if any part is missing or not running, or if every wait attempt was used.
            if (udpRtkLoop == null || udpDataReader == null || !udpRtkLoop.isRunning() || !udpDataReader.isReading()
                    || !isReading || waitAttempts == WAIT_FOR_LOCAL_SOCKET_ATTEMPTS)
                throw new IOException("Cannot connect to local socket");

            PositioningMode mode = getRtkMeasureModeFromPrefs();
            // If Start fails, the server is destroyed and an IOException aborts the start.
            if (!rtkManager.Start(mode.ordinal(), SupportedDevices.Welvavex, getRtkSateliteSystemsFromPrefs(), false)) {
                rtkManager.DestroySrv();
                throw new IOException("Cannot start rtklib");
            }
        }
    }

    /**
     * Stops the server before destroying it.
     */
    private void stopRtkLib() {
        rtkManager.Stop();
        rtkManager.DestroySrv();
    }

    /**
     * Matches the stored text against each enum name exactly and falls back to STATIC when nothing
     * matches.
     */
    private PositioningMode getRtkMeasureModeFromPrefs() {
        String pref = GpsProperties.getInstance().getPreference("rtkMeasureMode");
        PositioningMode ret = PositioningMode.STATIC;
        for (int i = 0; i < PositioningMode.values().length; i++) {
            if (0 == PositioningMode.values()[i].toString().compareTo(pref)) {
                ret = PositioningMode.values()[i];
                break;
            }
        }
        return ret;
    }

    private int getRtkSateliteSystemsFromPrefs() {
        return RtkHelper.getRtkSatelliteSystems(GpsProperties.getInstance().getSetPreference(
                "rtkSelectedGNSS"));
    }

    /**
     * wasStopped is true for an explicit stop, which also raises startRequest to cancel any queued
     * start; callbacks pass false. The NMEA and location listeners are removed on every call, but
     * teardown runs only while STARTED, and afterwards state leaves STARTED, so later callbacks
     * from the other worker do no further work.
     */
    @SuppressLint("MissingPermission")
    synchronized private void stopReading(boolean wasStopped) {
        if (wasStopped)
            startRequest++;
        if (locationManager != null) {
            locationManager.removeUpdates(dummyLocationListener);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                locationManager.removeNmeaListener(listenerNMEA);
            } else {
                locationManager.removeNmeaListener(legacyListenerNMEA);
            }
        }
        locationManager = null;

        if (!State.STARTED.equals(state))
            return;
        positionState = GpsComponentState.STATE_NOT_SEARCHING;
        stopRtkLib();
        if (udpSocket != null) {
            udpSocket.close();
            udpSocket = null;
        }
        if (udpRtkLoop != null) {
            udpRtkLoop.cancel();
            udpRtkLoop = null;
        }

        if (udpDataReader != null) {
            udpDataReader.cancel();
            udpDataReader = null;
        }

        if (wasStopped) {
            state = State.STOPPED;
        } else {
            state = State.INTERRUPTED;
        }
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
    public void setAppContext(Context context) {
        this.initNmeaParser(context, new P300NmeaParser(this.context.getResources()));
    }

    @Override
    public GpsComponentState getState() {
        // The RTK manager is queried only while a start has completed; otherwise STATE_NONE is
        // returned.
        if (positionState.equals(GpsComponentState.STATE_SEARCHING)) {
            return RtkHelper.componentStateFromRtkState(rtkManager.GetState());
        }
        return GpsComponentState.STATE_NONE;
    }

    @Override
    public GpsPacketData getLastGpsPacketData() {
        if (positionState.equals(GpsComponentState.STATE_SEARCHING)) {
            // Builds the packet from the parsed NMEA data, then adds the RTK manager's current
            // state to it.
            GpsPacketData ret = createPacketDataFromNmea(positionState);
            return RtkHelper.appendRtkDataToState(ret, rtkManager.GetState());
        } else {
            return GpsPacketData.EMPTY_PACKET;
        }
    }

    @Override
    protected void onGGA(GGA gga) {
        // Converts the NMEA coordinate strings to decimal degrees before passing them to the RTK
        // manager.
        double lon = NmeaHelper.coordNmeaToDouble(gga.getLon());
        double lat = NmeaHelper.coordNmeaToDouble(gga.getLat());

        rtkManager.manuallyUpdateState(lat, lon, gga.alt);
    }

    @Override
    public boolean isConfigured() {
        String rtkUser = GpsProperties.getInstance().getPreference("rtkUser");
        String rtkPass = GpsProperties.getInstance().getPreference("rtkPassword");
        String rtkAddress = GpsProperties.getInstance().getPreference("rtkAddress");
        String rtkPort = GpsProperties.getInstance().getPreference("rtkPort");
        String rtkMountPoint = GpsProperties.getInstance().getPreference("rtkMountpoint");
        int connType = GpsProperties.getInstance().getIntPreference("rtkNTRIPConnection", -1);

        // An unset connection type (the -1 default) counts as configured.
        if (-1 == connType)
            return true;

        // Connection type 0 needs user, password, address, port and mount point; any other type
        // needs only address and port.
        if (connType == 0) {
            if (rtkUser.length() <= 0 || rtkPass.length() <= 0 || rtkAddress.length() <= 0 || rtkPort.length() <= 0
                    || rtkMountPoint.length() <= 0)
                return false;
        } else {
            if (rtkAddress.length() <= 0 || rtkPort.length() <= 0)
                return false;
        }
        return true;
    }

    @Override
    public void onDataRead(String data) {
        // Trims surrounding whitespace and line endings before the sentence is parsed.
        parseNmeaSentence(data.trim());
    }

    @Override
    public void onReadFinished() {
        // The flag is cleared first so that a startRtkLib still polling sees the reader as
        // stopped.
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
}
