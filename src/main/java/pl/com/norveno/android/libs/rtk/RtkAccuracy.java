/*
 * Holds one RTK accuracy reading: a PDOP value, a planar deviation in meters and per-axis
 * deviations. The fix counts as invalid, with empty text, unless both the X and Y deviations are
 * positive.
 */
package pl.com.norveno.android.libs.rtk;

import java.util.Locale;

import pl.com.norveno.android.libs.gps.data.GpsAccuracy;

public class RtkAccuracy implements GpsAccuracy{

	private final double[] axisDeviations;
	private final double planarDeviation;
	private final double pdop;
	
	public RtkAccuracy(double pdop, double planarDeviation, double[] axisDeviations) {
		this.pdop = pdop;
		this.planarDeviation = planarDeviation;
		this.axisDeviations = axisDeviations;
	}
	
	@Override
	public double getValueInMeters() {
		return planarDeviation;
	}

	@Override
	public double getValueInPdop() {
		return pdop;
	}

	@Override
	public String getString() {
		if(!(axisDeviations[0] > 0 && axisDeviations[1] > 0)){
			return ""; //$NON-NLS-1$
		}
		
		// Example: X and Y deviations of 0.0123 and 0.5 give ~X: 0.01m and ~Y: 0.50m on two lines,
		// and the English locale keeps the decimal point.
		return String.format(Locale.ENGLISH, "~X: %.2fm\n~Y: %.2fm", axisDeviations[0], axisDeviations[1]); //$NON-NLS-1$
	}

	@Override
	public boolean isInvalid() {
		if(!(axisDeviations[0] > 0 && axisDeviations[1] > 0)){
			return true; 
		}
		
		return false;
	}
	
	

}
