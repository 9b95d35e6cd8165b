/*
 * Wraps a native RTK server from the library taxusrtk, keeping its handle as a long in _srvPtr,
 * where 0 means no server. InitializeSrv creates the handle, Start builds a connection string and
 * server config from GpsProperties and starts the server with retries, IsRunning and GetState poll
 * it, and Stop and DestroySrv shut it down. Most public methods check the handle before calling
 * native code and return a neutral value when there is none.
 */
package pl.com.norveno.android.libs.rtk;

import android.util.Log;

import java.util.Locale;

import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.gps.ntrip.NTripService;
import pl.com.norveno.android.libs.usb.SupportedDevices;

public class RtklibManager {
  private long _srvPtr = 0;

	/**
	 * Bit flags combined with OR, e.g. SYS_GPS | SYS_GLO = 0x05; SYS_ALL sets all eight low bits.
	 */
	public static final int SYS_NONE = 0x00; ///< navigation system: none
	public static final int SYS_GPS  = 0x01; ///< navigation system: GPS
	public static final int SYS_SBS  = 0x02; ///< navigation system: SBAS
	public static final int SYS_GLO  = 0x04; ///< navigation system: GLONASS
	public static final int SYS_GAL  = 0x08; ///< navigation system: Galileo
	public static final int SYS_QZS  = 0x10; ///< navigation system: QZSS
	public static final int SYS_CMP  = 0x20; ///< navigation system: BeiDou
	public static final int SYS_ALL  = 0xFF; ///< navigation system: all

  private static final String TAG = RtklibManager.class.getSimpleName();

  static {
    // Runs once when the class is first initialised, before any native method can be called.
    try{
      System.loadLibrary("taxusrtk");
    } catch (Exception e) {
      Log.e(TAG,e.getMessage());
      throw new IllegalStateException("Cannot load native library taxusrtk!");
    }
  }

  private native long InitializeNative();
  private native void DestroyNative(long srvPointer);
  private native int StartNative(long srvPointer, String conStr, RtkServerConfig serverOptions, RtkSignalConfig signalOptions);
  private native int StopNative(long srvPointer);
  private native int GetServerStateNative(long srvPointer);
  private native int UpdateStateNative(long srvPointer, RtkState solution);
  private native int GetNumberOfSatelitesNative(long srvPointer, int rtklib_sentype_t);
  private native void ManuallyUpdatePositionNative(long srvPointer,double x, double y, double height);
  private native void SetMeasureModeNative(long srvPointer, int mode);
  private native void stopLoggingRoverData();
  private native void startLoggingRoverData(String filePath);

  /**
   * A second call reuses the existing handle; a non-positive native result means failure.
   */
  public boolean InitializeSrv(){
    if (_srvPtr > 0)
      return true;

    _srvPtr = InitializeNative();
    if (_srvPtr <= 0)
      return false;
    return true;
  }
  /**
   * Releases a still-held server when the object is collected; an earlier DestroySrv has reset the
   * handle to 0, making this a no-op.
   */
  @Override
  protected void finalize () throws Throwable
  {

    DestroySrv();
    super.finalize();
  }

  public void DestroySrv() {
    if (_srvPtr > 0)
      DestroyNative(_srvPtr);
    _srvPtr = 0;
  }

  /**
   * Returns the native result, or 0 when no server exists.
   */
  public int Stop() {
    if (_srvPtr > 0)
      return StopNative(_srvPtr);
    return 0;
  }

  /**
   * Connection type 0 selects NTRIP, which also needs a mountpoint that deserializes or the call
   * fails; any other value, including the missing-value default -1, uses a plain host:port
   * connection.
   */
  public boolean Start(int mode, SupportedDevices device, int systems, boolean useRover) {


    String connectionString;
    RtkServerConfig config;
    int connectionType = GpsProperties.getInstance().getIntPreference("rtkNTRIPConnection", -1);

    if (connectionType == 0) {
      connectionString = getNTripConnectionString();
      NTripService service = getServiceFromPrefs();
      if (service == null)
        return false;
      config = new RtkServerConfig(connectionType, mode, device.getRtkId(), service.getProtocol().getMajorVersion(), service.needsPosition(), useRover ? 1 : 0, systems);

    } else {
      connectionString = getDirectIPConnectionString();
      config = new RtkServerConfig(connectionType, mode, device.getRtkId(), useRover ? 1 : 0, systems);
    }

    int val = 0;
  if (_srvPtr > 0)
  {
    // Up to five attempts 200 ms apart, re-reading the signal mask each time; the first positive
    // native result wins. Without a handle the loop is skipped and false is returned.
    for (int i=0;i<5;i++) {
      // log only the host part, never the credentials
      Log.d(TAG,"Connection string: "+ connectionString.substring(connectionString.lastIndexOf('@') + 1));

      RtkSignalConfig signalOptions = RtkSignalConfig.getRtkSignalConfigOption(GpsProperties.getInstance().getIntPreference("rtkSignalMaskOption"));
      val = StartNative(_srvPtr, connectionString, config, signalOptions);
      if (val > 0)
        return true;

      try {
        Thread.sleep(200);
      } catch (Exception e) {
        Log.e(TAG,e.getMessage());
      }
    }
  }

    if (val > 0 )
      return true;
    else
      return false;
  }

  private NTripService getServiceFromPrefs() {
    return NTripService.deserialize(GpsProperties.getInstance().getPreference("rtkMountpoint"));
  }

  /**
   * Example: user u, password p, address host, port 2101 and mountpoint code MP give
   * u:p@host:2101/MP; the mountpoint is empty when it cannot be deserialized.
   */
  private String getNTripConnectionString() {

    String user = GpsProperties.getInstance().getPreference("rtkUser");
    String password = GpsProperties.getInstance().getPreference("rtkPassword");
    String address = GpsProperties.getInstance().getPreference("rtkAddress");
    String port = GpsProperties.getInstance().getPreference("rtkPort");
    NTripService service = NTripService.deserialize(GpsProperties.getInstance().getPreference("rtkMountpoint"));
    String mountpoint = "";
    if (service != null){
      mountpoint = service.getCode();
    }

    return String.format(Locale.getDefault(),"%s:%s@%s:%s/%s",user,password,address,port,mountpoint);
  }

  private String getDirectIPConnectionString(){
    String address = GpsProperties.getInstance().getPreference("rtkAddress");
    String port = GpsProperties.getInstance().getPreference("rtkPort");

    return String.format(Locale.getDefault(),"%s:%s",address,port);
  }



  public int GetNumberOfBaseSatelites(){
    if (_srvPtr <= 0)
      return 0;

    return GetNumberOfSatelitesNative(_srvPtr, 1);
  }

  /**
   * Running only when the native server state equals 1.
   */
  public boolean IsRunning() {

    if (_srvPtr == 0)
      return false;

    int state = GetServerStateNative(_srvPtr);
    if (state == 1)
      return true;
    return false;
  }

  /**
   * On failure or without a server a fresh default RtkState is returned, so callers always receive
   * an object.
   */
  public RtkState GetState(){

    RtkState solution;
    int val = 0;
    if (_srvPtr > 0)
    {
      solution = new RtkState();
      val = UpdateStateNative(_srvPtr, solution);
      if (val > 0 )
        return solution;
    }
    return new RtkState();
  }

  public void manuallyUpdateState(double x, double y, double height) {
    if (_srvPtr > 0) {
      ManuallyUpdatePositionNative(_srvPtr, x, y, height);
    }
  }

  /**
   * Passes the enum ordinal to native code without checking the handle first.
   */
  public void SetMeasureMode(PositioningMode mode) {
    SetMeasureModeNative(_srvPtr, mode.ordinal());
  }
}
