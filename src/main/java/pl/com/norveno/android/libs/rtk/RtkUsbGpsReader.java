/*
 * Adapts an RTK positioning engine to the GpsReaderAdapter interface, feeding it raw receiver data
 * either from a USB GNSS device or from a WelvavexReader. setAppContext has to run first: it
 * obtains the UsbManager, builds the data source and registers a broadcast receiver that resumes
 * start-up after a permission grant, tears down on detach and rebuilds the receiver on attach.
 * startReading loads RTK settings from GpsProperties, then StartGps creates an RtklibManager,
 * starts it and only then starts the data source, undoing the manager on any failure. getState and
 * getLastGpsPacketData poll the manager's RtkState and turn it into status and packet objects.
 */
package pl.com.norveno.android.libs.rtk;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.StrictMode;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.gps.data.GpsAdvancedPacketData;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.ntrip.NTripService;
import pl.com.norveno.android.libs.gps.service.GpsComponentState;
import pl.com.norveno.android.libs.gps.service.GpsComponentStateType;
import pl.com.norveno.android.libs.gps.service.GpsReaderAdapter;
import pl.com.norveno.android.libs.usb.SupportedDevices;
import pl.com.norveno.android.libs.usb.WelvavexReader;
import pl.com.norveno.android.libs.usb.UsbReceiver;

/**
 * Drives an RtklibManager fed by one of two sources chosen at construction: a UsbReceiver when
 * dataFromUsb is true, otherwise a WelvavexReader.
 */
class RtkUsbGpsReader implements GpsReaderAdapter {

    /**
     * Action string of the permission-result broadcast; RequestPermission puts it in the
     * PendingIntent and setAppContext puts it in the IntentFilter, so both sides must use this
     * same value.
     */
    private static final String USB_PERMISSION_GRANTED = "UsbPermissionGranted";
    private static final String SUPPORT_RTK_KEY = "SupportRtkLib";

    private BroadcastReceiver _broadcastReceiver;
    private UsbManager _usbManager = null;
    private UsbDevice _usbDevice;
    private Context _context;
    private UsbReceiver _usbReceiver;
    private WelvavexReader _welvavexReader = null;
    private RtklibManager _rtkManager;

    private final static String TAG = RtkUsbGpsReader.class.getSimpleName();

    private boolean _dataFromUsb;

    /**
     * Filled by Start from preferences just before StartGps passes them to RtklibManager.Start.
     */
    private int _modeValue;
    private int _systems;
    private boolean _debugToFile;
    /**
     * Set as a side effect of GetDevice for USB, or fixed to UbloxLea6T on the non-USB path; it
     * keeps its previous value when a scan finds no recognised device.
     */
    private SupportedDevices _supportedDevice;
    private boolean withRover;

    public RtkUsbGpsReader(boolean dataFromUsb) {
        _dataFromUsb = dataFromUsb;

        // Lifts every StrictMode restriction for the calling thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // _usbManager is still null during construction, so this lookup yields null; the real
        // lookup happens in setAppContext.
        if (dataFromUsb) {
            _usbDevice = FindUsbDevice();
        }
    }

    /**
     * Returns false without doing anything while a manager object exists, even a stopped one, so
     * Stop must null it before a restart. Steps run in order (native init, native start, data
     * source start) and each failure undoes the earlier steps in reverse.
     */
    private boolean StartGps() {

        try {
            if (_rtkManager != null)
                return false;

            _rtkManager = new RtklibManager();
            if (_rtkManager.InitializeSrv()== false)
                return false;

            if (_rtkManager.Start(_modeValue, _supportedDevice, _systems, withRover) == false) {
                _rtkManager.DestroySrv();
                return false;
            }

            // A null _usbReceiver here throws, and the catch below handles it like any other start
            // failure.
            if (_dataFromUsb)
            {
                if (_usbReceiver.Start() ==false)
                {
                    _rtkManager.Stop();
                    _rtkManager.DestroySrv();
                    return false;
                }

            } else {

                if (_welvavexReader == null){
                    _rtkManager.Stop();
                    _rtkManager.DestroySrv();
                    return false;
                }

                if (_welvavexReader.Start(_debugToFile) ==false)
                {
                    _rtkManager.Stop();
                    _rtkManager.DestroySrv();
                    return false;
                }
            }
            return true;
        } catch (Exception e) {

            // Stops whichever parts exist; the references themselves are left set.
            if (_usbReceiver != null)
                _usbReceiver.Stop();
            if (_welvavexReader != null )
                _welvavexReader.Stop();
            if (_rtkManager != null) {
                _rtkManager.Stop();
                _rtkManager.DestroySrv();
            }
        }
        return false;
    }

    /**
     * Loads mode, satellite systems, file-debug flag and rover flag into fields; a manager that
     * already reports running counts as success without restarting.
     */
    private boolean Start() {
         getRtkUserFromPrefs();
         getRtkPasswordFromPrefs();
         getRtkAddressFromPrefs();
         getRtkPortFromPrefs();

        PositioningMode measureMode = getRtkMeasureModeFromPrefs();
        NTripService service = NTripService.deserialize(getRtkMountpointFromPrefs());
        if (service != null){
            service.getCode();
        }

        // The enum ordinal becomes the integer mode passed to native code, so reordering
        // PositioningMode constants changes the value sent.
        _modeValue = measureMode.ordinal();
        _systems = getRtkSateliteSystemsFromPrefs();
        _debugToFile = getRtkSaveToFile();
        withRover = getRtkUseRover();


        if (_rtkManager != null) {
            if (_rtkManager.IsRunning() == true )
                return true;
        }

        return StartGps();
    }
    /**
     * Stops the data source before the manager and nulls all three, so the next startReading
     * builds fresh objects.
     */
    private void Stop() {
        if (_usbReceiver != null) {
            _usbReceiver.Stop();
            _usbReceiver = null;
        }
        if (_welvavexReader != null) {
            _welvavexReader.Stop();
            _welvavexReader = null;
        }
        if (_rtkManager != null) {
            _rtkManager.Stop();
            _rtkManager.DestroySrv();
            _rtkManager = null;
        }
    }
    /**
     * Matches the stored string against each constant's toString; a missing or unmatched value
     * falls back to STATIC.
     */
    private PositioningMode getRtkMeasureModeFromPrefs() {
        String mode = GpsProperties.getInstance().getPreference("rtkMeasureMode");
        for (int i = 0; i < PositioningMode.values().length; i++) {
            if (PositioningMode.values()[i].toString().compareTo(mode) == 0)
                return PositioningMode.values()[i];
        }
        return PositioningMode.STATIC;
    }

    private boolean getRtkSaveToFile() {
        return GpsProperties.getInstance().getBoolPreference("rtkSaveToFile");
    }

    /**
     * Converts the set of selected GNSS names into the int later passed as systems to
     * RtklibManager.Start.
     */
    private int getRtkSateliteSystemsFromPrefs() {
        Set<String> rtkSelectedSystems = GpsProperties.getInstance().getSetPreference("rtkSelectedGNSS");
        return RtkHelper.getRtkSatelliteSystems(rtkSelectedSystems);
    }

    /**
     * Always true, so the rover is always enabled.
     */
    private boolean getRtkUseRover() {
        return true;
    }

    private String getRtkMountpointFromPrefs() {
        return GpsProperties.getInstance().getPreference("rtkMountpoint");
    }

    private String getRtkPortFromPrefs() {
        return GpsProperties.getInstance().getPreference("rtkPort");
    }

    private String getRtkAddressFromPrefs() {
        return GpsProperties.getInstance().getPreference("rtkAddress");
    }

    private String getRtkPasswordFromPrefs() {
        return GpsProperties.getInstance().getPreference("rtkPassword");
    }

    private String getRtkUserFromPrefs() {
        return GpsProperties.getInstance().getPreference("rtkUser");
    }

    /**
     * Major protocol version of the stored mountpoint, or -1 when it cannot be deserialized.
     */
    private int getRtcmVersionFromPrefs() {
        NTripService service = NTripService.deserialize(GpsProperties.getInstance().getPreference("rtkMountpoint"));
        if (service != null){
            return service.getProtocol().getMajorVersion();
        }
        return -1;
    }

    /**
     * For USB the device is rescanned and a new UsbReceiver built each time no session is running;
     * a running session is left as it is. Without permission a
     * request is sent, and starting resumes in the broadcast receiver on USB_PERMISSION_GRANTED.
     */
    public void startReading() {

        // USB path: a running session returns at once; otherwise the device is rescanned so a
        // replugged device and its type are picked up.
        if (_dataFromUsb)
        {
            if (GpsReadingStatus.READING.equals(isReading()))
                return;
            _usbDevice = FindUsbDevice();
            _usbReceiver = new UsbReceiver(_context, _supportedDevice, _debugToFile);

            // The receiver is built before this guard, so it is replaced even when start-up is
            // skipped.
            if (_context == null || _usbDevice == null || _usbManager == null)
                return;

            // With permission start at once; otherwise start-up continues in the broadcast
            // receiver once the grant arrives.
            if (HasUsbPermission() == true)
                Start();
            else
                RequestPermission();

        } else {
            // Non-USB path: the device type is fixed here and reaches RtklibManager.Start as the
            // device id.
            _supportedDevice = SupportedDevices.UbloxLea6T;
            _welvavexReader = new WelvavexReader(_context, _debugToFile);
            Start();
        }
    }

    /**
     * The broadcast is restricted to this package via setPackage and uses request code 0 and flags
     * 0; the system delivers the result to the receiver registered in setAppContext.
     */
    private void RequestPermission() {
        if (_context == null || _usbDevice == null || _usbManager == null)
            return;
        Intent intent = new Intent(USB_PERMISSION_GRANTED);
        intent.setPackage(_context.getPackageName());
        _usbManager.requestPermission(_usbDevice, PendingIntent.getBroadcast(_context, 0, intent, 0));
    }

    private UsbDevice FindUsbDevice() {
        if (_usbManager == null)
            return null;

        HashMap<String, UsbDevice> deviceList = _usbManager.getDeviceList();
        return GetDevice(deviceList);
    }
    /**
     * Returns the first device in map iteration order (unspecified for HashMap) that
     * SupportedDevices recognises by vendor and product id, storing its type in _supportedDevice;
     * returns null for a null or empty map or when nothing matches.
     */
    private UsbDevice GetDevice(HashMap<String, UsbDevice> deviceList) {

        if (deviceList == null || deviceList.size() == 0)
            return null;

        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        while (deviceIterator.hasNext()) {
            UsbDevice device = deviceIterator.next();

            SupportedDevices usbDevice = SupportedDevices.FindDevice(device.getVendorId(), device.getProductId());
            if (usbDevice != SupportedDevices.None)
            {
                _supportedDevice = usbDevice;
                return device;
            }
        }
        return null;
    }

    /**
     * Takes a fresh UsbManager from the context and reruns GetDevice, so this check also refreshes
     * _supportedDevice.
     */
    private boolean HasUsbPermission() {

        if (_context == null || _usbManager == null)
            return false;

        UsbManager usbManager = (UsbManager) _context.getSystemService(Context.USB_SERVICE);
        UsbDevice newDevice = GetDevice(usbManager.getDeviceList());

        return usbManager.hasPermission(newDevice);
    }

    public void stopReading() {
        Stop();
    }

    /**
     * READING only when a manager exists and its native server reports running.
     */
    public GpsReadingStatus isReading() {
        if (_rtkManager != null) {
            if (_rtkManager.IsRunning())
                return GpsReadingStatus.READING;
        }
        return GpsReadingStatus.NOT_READING;
    }

    /**
     * The old receiver is unregistered from the previous _context before _context is replaced, so
     * repeated calls keep one registration.
     */
    public void setAppContext(Context context) {

        if (_dataFromUsb) {
            _usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            _usbDevice = FindUsbDevice();
            _usbReceiver = new UsbReceiver(context, _supportedDevice, _debugToFile);
        } else
            _welvavexReader = new WelvavexReader(context, _debugToFile);

        if (_broadcastReceiver != null)
            _context.unregisterReceiver(_broadcastReceiver);
        _context = context;
        _broadcastReceiver = new BroadcastReceiver() {
            // Attach only rebuilds the receiver while idle and does not start reading; detach
            // calls Stop whichever device was removed.
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(USB_PERMISSION_GRANTED)) {
                    if (_usbDevice != null && HasUsbPermission())
                        Start();
                }

                else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED))
                    Stop();

                else if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                    GpsReadingStatus reading = isReading();
                    if (GpsReadingStatus.READING.equals(reading) == false) {
                        _usbDevice = FindUsbDevice();
                        _usbReceiver = new UsbReceiver(context, _supportedDevice, _debugToFile);
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(USB_PERMISSION_GRANTED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);

        _context.registerReceiver(_broadcastReceiver, filter);
    }

    public GpsComponentState getState() {
        return GetRtkLibState();
    }

    /**
     * Returns null when no manager exists. Example: lat 52.1 and lon 0 gives SEARCHING, as does
     * any position whose status is NONE.
     */
    private GpsComponentState GetRtkLibState() {
        if (_rtkManager == null)
            return null;
        RtkState rtkState = _rtkManager.GetState();
        if (rtkState == null)
            return null;

        GpsComponentStateType type = GpsComponentStateType.FIX;
        double lat = rtkState.GetPosition().x;
        double lon = rtkState.GetPosition().y;

        Log.d(TAG,String.format("%fx%f (%f) -> %s",lat, lon, rtkState.GetHeight(), rtkState.GetStatusText()));

        if (lat == 0 ||
                lon == 0 ||
                lat == -90 ||
                lon == -90 ||
                rtkState.GetStatus() == SolutionStatus.NONE) {
            type = GpsComponentStateType.SEARCHING;
        }
        return new GpsComponentState(type, rtkState.GetStatusText());
    }

    public String GetUpdatedStatucActionName()
    {
        return "StatusUpdatedAction";
    }

    public GpsPacketData getLastGpsPacketData() {
        return getLastRtkLibPacketData();
    }
    /**
     * Without a state a placeholder packet is returned with SEARCHING status, empty text and
     * zeroed values.
     */
    private GpsPacketData getLastRtkLibPacketData() {
        final double nullValue = 0.0f;
        RtkState rtkState = _rtkManager != null ? _rtkManager.GetState() : null;
        GpsComponentState gpsComponentState = getState();
        if (gpsComponentState == null) {
            return new GpsPacketData(new GpsComponentState(GpsComponentStateType.SEARCHING, ""), 0.0, 0.0, 0.0, nullValue, new RtkAccuracy(0.0, 0.0, new double[]{0.0, 0.0, 0.0}), 0.0f, 0.0f, null, 0L, 0.0);
        }
        double latitude = rtkState.GetPosition().y;
        double longitude = rtkState.GetPosition().x;
        double height = rtkState.GetHeight();
        double horizontalError = rtkState.GetNSDeviation();
        double verticalError = nullValue;
        // Horizontal error is the larger of the north-south and west-east deviations, e.g. 0.02
        // and 0.05 give 0.05.
        horizontalError = rtkState.GetWEDeviation() > horizontalError ? rtkState.GetWEDeviation() : horizontalError;
        // PDOP is what RtkAccuracy receives in its hdop slot.
        double hdop = rtkState.GetPDOP();
        double[] deviations = rtkState.getDeviations();
        return new GpsAdvancedPacketData(gpsComponentState, latitude, longitude, height, verticalError, new RtkAccuracy(hdop, horizontalError, deviations), 0.0f, 0.0f, rtkState.GetRoverSatelites(), rtkState.GetTimeStamp(), rtkState.GetBaseSatelites(), rtkState.getAgeOfDifferential(), rtkState.getBaseBytesRead());
    }

    /**
     * True only when user, password, address, port and mountpoint preferences are all non-empty;
     * an empty port alone gives false.
     */
    public boolean isConfigured() {
        String user = getRtkUserFromPrefs();
        String password = getRtkPasswordFromPrefs();
        String address = getRtkAddressFromPrefs();
        String port = getRtkPortFromPrefs();
        String mountpoint = getRtkMountpointFromPrefs();
        if (user.length() > 0 &&
                password.length() > 0 &&
                address.length() > 0 &&
                port.length() > 0 &&
                mountpoint.length() > 0) {
            return true;
        }
        return false;
    }
}
