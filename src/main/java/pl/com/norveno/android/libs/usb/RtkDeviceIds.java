/*
 * Integer format codes for receiver data handed to rtklib, with -1 meaning no format; each
 * SupportedDevices entry carries one of them.
 */
package pl.com.norveno.android.libs.usb;

/**
 * Identyfikatory formatow danych odbiornikow przekazywane do rtklib.
 */
public class RtkDeviceIds {
	public final static int NONE_STRFMT = -1;
	public final static int UBLOX_STRFMT = 4;
	public final static int HEMISPHERE_STRFMT = 6;
	public final static int SKYTRAQ_STRFMT = 7;
	public final static int NVS_STRFMT =10;
	public final static int WELVAVEX_STRFMT = 12;
}
