package pl.com.norveno.android.libs.gps.commons;

import pl.com.norveno.android.libs.gps.nmea.GSA;
import pl.com.norveno.android.libs.gps.nmea.GSV;

public class NmeaHelper {

	/**
	 * NMEA ddmm.mmmm to decimal degrees, keeping the sign: 5213.5 gives 52.225, -5213.5 gives
	 * -52.225.
	 */
	public static double coordNmeaToDouble(double ddmm) {
		double abs = Math.abs(ddmm);
		int degrees = (int) (abs / 100);
		double result = degrees + (abs - degrees * 100) / 60;
		return ddmm < 0 ? -result : result;
	}

	/**
	 * True when the satellite's PRN is listed among the PRNs used in the fix. A GSA that keeps its
	 * PRNs per constellation is searched only in the satellite's own constellation.
	 */
	public static boolean isSatFixed(GSV gsv, GSA gsa) {
		if (gsv == null || gsa == null || gsv.prn <= 0) {
			return false;
		}
		int[][] byConstellation = gsa.getFixedPrnsByConstelation();
		int[] prns = gsa.getFixedprns();
		if (byConstellation != null && gsv.constellation >= 1 && gsv.constellation <= byConstellation.length) {
			prns = byConstellation[gsv.constellation - 1];
		}
		if (prns == null) {
			return false;
		}
		for (int prn : prns) {
			if (prn == gsv.prn) {
				return true;
			}
		}
		return false;
	}
}
