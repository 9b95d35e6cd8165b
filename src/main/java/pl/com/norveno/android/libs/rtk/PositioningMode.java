package pl.com.norveno.android.libs.rtk;

/**
 * Positioning mode of the RTK engine. The ordinal is the mode number handed to the native code, so
 * the order must not change.
 */
public enum PositioningMode {
	SINGLE, DGPS, KINEMATIC, STATIC, MOVING_BASE, FIXED, PPP_KINEMATIC, PPP_STATIC, PPP_FIXED
}
