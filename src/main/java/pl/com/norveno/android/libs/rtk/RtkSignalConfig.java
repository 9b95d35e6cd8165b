package pl.com.norveno.android.libs.rtk;

/**
 * Signal options of the native RTK engine: frequencies used, elevation mask and SNR mask. Chosen
 * by the number stored in the rtkSignalMaskOption setting.
 */
public class RtkSignalConfig {

	private static final RtkSignalConfig[] OPTIONS = {
			new RtkSignalConfig(1, 15, 0), // L1, 15 deg
			new RtkSignalConfig(2, 15, 0), // L1+L2, 15 deg
			new RtkSignalConfig(1, 10, 35), // L1, 10 deg, 35 dBHz
	};

	/**
	 * 1 = L1, 2 = L1+L2
	 */
	public final int frequencies;
	public final double elevationMask;
	public final int snrMask;

	public RtkSignalConfig(int frequencies, double elevationMask, int snrMask) {
		this.frequencies = frequencies;
		this.elevationMask = elevationMask;
		this.snrMask = snrMask;
	}

	/**
	 * Unknown options give option 0.
	 */
	public static RtkSignalConfig getRtkSignalConfigOption(int option) {
		if (option < 0 || option >= OPTIONS.length) {
			option = 0;
		}
		return OPTIONS[option];
	}
}
