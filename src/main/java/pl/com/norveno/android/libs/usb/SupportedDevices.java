package pl.com.norveno.android.libs.usb;

/**
 * Kazda wartosc konstruktora:
 * 1: id receivera dla rtklib, patrz: RtkDeviceIds
 * 2: vid - vendor id
 * 3: pid - product id
 * 4: baudrate
 * 5: parity dla danych receivera
 * 6: parity dla danych nmea
 * 7: czy urzadzenie ma uzyc biblioteki Physicaloid
 * 8: dane dla urzadzenia, ktore maja byc wyslane podczas startu
 */
public enum SupportedDevices {

	// FIXME parity moze byc tozsame dla każdego urzadzenia, można by zmienic api, żeby te dane przekazywac tylko raz
	UbloxLea6T(RtkDeviceIds.UBLOX_STRFMT, 0x154E, 0x01A6, 9600, 0, 0, false, new byte[0]),

	// tez hemisphere
	EosArrow(RtkDeviceIds.HEMISPHERE_STRFMT, -1, -1, 9600, 0, 0, false, new byte[0]),

	/**
	 * FindDevice cannot tell apart entries whose vid and pid are -1. A lookup of -1, -1 returns
	 * EosArrow, the first such entry in declaration order.
	 */
	Welvavex(RtkDeviceIds.WELVAVEX_STRFMT, -1, -1, 9600, 0, 0, false, new byte[0]),

	Denga10(RtkDeviceIds.NVS_STRFMT, 0x0403, 0x6015, 115200, 1, 0, true, new byte[] { 0x10, (byte) 0xF4, 0x14, 0x10, 0x03}),

	SkyTrac(RtkDeviceIds.SKYTRAQ_STRFMT, 0x067B, 0x2303, 9600, 0, 0, false, new byte[0]),

	None(RtkDeviceIds.NONE_STRFMT, -1, -1, -1,0, 0, false, new byte[0]);

	private final int _vid;
	private final int _pid;
	private final int _parityNMEA;
	private final int _parityRawData;
	private final int _baudrate;
	private final int rtkId;
	private final byte[] _startCmd;
	private final boolean _usePhysicaloid;

	/**
	 * Raw-data parity comes before NMEA parity in the arguments, but not in the field order.
	 */
	private SupportedDevices(int rtkId, int vid, int pid, int baudrate, int parityRawData, int parityNMEA, boolean usePhysicaloid, byte[] startCmd) {
		this.rtkId = rtkId;
		_vid = vid;
		_pid = pid;
		_baudrate = baudrate;
		_parityNMEA = parityNMEA;
		_parityRawData = parityRawData;
		_startCmd = startCmd;
		_usePhysicaloid = usePhysicaloid;
	}

	public int getRtkId() { return rtkId; }
	public int VID() { return _vid; }
	public int PID() { return _pid; }
	/**
	 * true gives the raw-data parity, false the NMEA parity.
	 */
	public int Parity(boolean getParityForRawData) {
		if (getParityForRawData)
			return _parityRawData;
		return _parityNMEA;
	}
	public int BaudRate() { return _baudrate; }
	public boolean UsePhysicaloid() { return _usePhysicaloid; }

	/**
	 * Wyszukuje urzadzenia obslugiwanego na podstawie vid i pid. Zwraca None jesli nie znalazlo.
	 */
	public static SupportedDevices FindDevice(int vid, int pid) {
		for (int i=0,length=SupportedDevices.values().length; i < length; i++) {

			final SupportedDevices device = SupportedDevices.values()[i];

			if (device.PID() == pid && device.VID() == vid)
				return device;

		}

		return None;
	}

	/**
	 * Komenda wysylana do urzadzenia podczas startu.
	 */
	public byte[] GetStartCmd() {
		// Returns the stored array itself, shared by every caller. It is empty for devices without
		// a start command.
		return _startCmd;
	}
}
