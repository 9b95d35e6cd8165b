package pl.com.norveno.android.libs.rtk;

/**
 * Start options of the native RTK server, read field by field by the native code.
 */
public class RtkServerConfig {
	/**
	 * -1 none, 0 NTRIP caster, other values a direct TCP corrections server.
	 */
	public final int connectionType;
	/**
	 * PositioningMode ordinal.
	 */
	public final int mode;
	/**
	 * Receiver data format, see RtkDeviceIds.
	 */
	public final int rtkFormatId;
	/**
	 * Major RTCM version of the corrections (2 or 3), 0 when not known.
	 */
	public final int rtcmMajorVersion;
	/**
	 * Whether the caster expects the rover position (NMEA GGA).
	 */
	public final boolean needsPosition;
	/**
	 * 1 when the engine computes the position from the rover's raw data.
	 */
	public final int useRover;
	/**
	 * Navigation systems mask, see RtklibManager.SYS_*.
	 */
	public final int systems;

	public RtkServerConfig(int connectionType, int mode, int rtkFormatId, int rtcmMajorVersion,
			boolean needsPosition, int useRover, int systems) {
		this.connectionType = connectionType;
		this.mode = mode;
		this.rtkFormatId = rtkFormatId;
		this.rtcmMajorVersion = rtcmMajorVersion;
		this.needsPosition = needsPosition;
		this.useRover = useRover;
		this.systems = systems;
	}

	public RtkServerConfig(int connectionType, int mode, int rtkFormatId, int useRover, int systems) {
		this(connectionType, mode, rtkFormatId, 0, false, useRover, systems);
	}
}
