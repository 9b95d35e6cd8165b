/*
 * Accuracy derived from a GST error report plus a separately supplied PDOP. Horizontal RMS
 * combines the latitude and longitude errors as sqrt(lat² + lon²), vertical RMS is the height
 * error, and 3D RMS is sqrt(h² + v²); errors of 3, 4 and 12 give 5, 12 and 13. Meters means the
 * horizontal figure, and isInvalid returns false for every reading.
 */
package pl.com.norveno.android.libs.gps.data;

import java.util.Locale;

import pl.com.norveno.android.libs.gps.nmea.GST;

public class RMSAccuracy implements GpsAccuracy {

	private final double hRMS;
	private final double vRMS;
	private final double d3RMS;
	private final double pdop;

	public RMSAccuracy(GST gst, double pdop){
	    hRMS = Math.sqrt(gst.latitudeError * gst.latitudeError + gst.longitudeError * gst.longitudeError);
	    vRMS = gst.heightError;
	    d3RMS= Math.sqrt(hRMS*hRMS + vRMS*vRMS);
	    this.pdop = pdop;
	}

	public double getHRMS(){
	  return hRMS;
	}

	public double get3DRMS(){
	  return d3RMS;
	}

	public double getVRMS(){
	  return vRMS;
	}


	@Override
	public double getValueInMeters() {
		return hRMS;
	}

	@Override
	public double getValueInPdop() {
		return pdop;
	}

	@Override
	public String getString() {
		return String.format(Locale.ENGLISH, "PDOP: %.2f\nHRMS: %.2fm", pdop, hRMS);
	}

	public String getDetailedString(){
	  return String.format(Locale.ENGLISH, "PDOP: %.2f\nH RMS: %.2fm\nV RMS: %.2fm\n3D RMS: %.2fm", pdop, hRMS, vRMS, d3RMS);
	}

    @Override
    public boolean isInvalid() {
        return false;
    }

}
