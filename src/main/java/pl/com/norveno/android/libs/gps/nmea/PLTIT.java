/*
 * Holds one rangefinder reading in plain settable fields, filled one setter at a time, and gives
 * the horizontal distance in meters by converting it from its unit letter.
 */
package pl.com.norveno.android.libs.gps.nmea;

/**
 * Laser rangefinder reading from a $PLTIT,HV sentence: horizontal distance, azimuth, inclination
 * and slope distance, each with its unit letter (M meters, F feet, Y yards, D degrees).
 */
public class PLTIT {
	/**
	 * These are the international foot and yard in meters, so 100 F gives 30.48 m.
	 */
	private static final double FEET_TO_METERS = 0.3048;
	private static final double YARDS_TO_METERS = 0.9144;

	private String message;
	private double distance;
	private char distanceUnit;
	private double azimuth;
	private char azimuthUnit;
	private double inclination;
	private char inclinationUnit;
	private double slope;
	private char slopeUnit;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public char getDistanceUnit() {
		return distanceUnit;
	}

	public void setDistanceUnit(char distanceUnit) {
		this.distanceUnit = distanceUnit;
	}

	/**
	 * Horizontal distance converted from its unit to meters.
	 */
	public double getDistanceInMeters() {
		return toMeters(distance, distanceUnit);
	}

	public double getAzimuth() {
		return azimuth;
	}

	public void setAzimuth(double azimuth) {
		this.azimuth = azimuth;
	}

	public char getAzimuthUnit() {
		return azimuthUnit;
	}

	public void setAzimuthUnit(char azimuthUnit) {
		this.azimuthUnit = azimuthUnit;
	}

	public double getInclination() {
		return inclination;
	}

	public void setInclination(double inclination) {
		this.inclination = inclination;
	}

	public char getInclinationUnit() {
		return inclinationUnit;
	}

	public void setInclinationUnit(char inclinationUnit) {
		this.inclinationUnit = inclinationUnit;
	}

	public double getSlope() {
		return slope;
	}

	public void setSlope(double slope) {
		this.slope = slope;
	}

	public char getSlopeUnit() {
		return slopeUnit;
	}

	public void setSlopeUnit(char slopeUnit) {
		this.slopeUnit = slopeUnit;
	}

	/**
	 * The match ignores case, so 'f' and 'F' both convert. M, any other letter or no letter passes
	 * the value through as meters: 10 Y gives 9.144 and 10 M gives 10.
	 */
	private static double toMeters(double value, char unit) {
		switch (Character.toUpperCase(unit)) {
			case 'F':
				return value * FEET_TO_METERS;
			case 'Y':
				return value * YARDS_TO_METERS;
			default:
				return value;
		}
	}
}
