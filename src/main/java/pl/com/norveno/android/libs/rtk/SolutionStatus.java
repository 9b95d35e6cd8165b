package pl.com.norveno.android.libs.rtk;

/**
 * Quality of the RTK engine's solution, in the order of the native status codes (0 = NONE).
 */
public enum SolutionStatus {
	NONE, FIX, FLOAT, SBAS, DGPS, SINGLE, PPP, DR
}
