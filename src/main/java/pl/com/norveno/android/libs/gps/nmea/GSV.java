/*
 * One satellite entry from a GSV sentence, holding its PRN, elevation, azimuth and signal-to-noise
 * values. It also carries the total visible count and a constellation code taken from the
 * constants below. All fields are final and set once by the constructor.
 */
package pl.com.norveno.android.libs.gps.nmea;

public class GSV {
    /**
     * Codes stored in the constellation field.
     */
    public static final int CONSTELLATION_GPS = 1;
    public static final int CONSTELLATION_GLONASS = 2;
    public static final int CONSTELLATION_BEIDOU = 3;
    public static final int CONSTELLATION_GALILEO = 4;
    /**
     * The bounds match a 3-field header plus up to four satellites of NUMBER_OF_SUBSTRINGS_PER_SAT
     * fields each: 3 + 4 × 4 = 19.
     */
    public static final int MIN_NUMBER_OF_SUBSTRINGS = 3;
    public static final int MAX_NUMBER_OF_SUBSTRINGS = 19;
    public static final int NUMBER_OF_SUBSTRINGS_PER_SAT = 4;
    // time in milis
    public final long dataTime;
    // number of visible satellites
    public final int satv;
    public final int prn;
    public final double elevation;
    public final double azimuth;
    public final double snr;
    public final int constellation;

    public GSV(long dataTime, int satv, int prn, double elevation, double azimuth, double snr, int constellation) {
        this.dataTime = dataTime;
        this.satv = satv;
        this.prn = prn;
        this.elevation = elevation;
        this.azimuth = azimuth;
        this.snr = snr;
        this.constellation = constellation;
    }

    public int getSatv() {
        return satv;
    }

    public int getPrn() {
        return prn;
    }

    public double getElevation() {
        return elevation;
    }

    public double getAzimuth() {
        return azimuth;
    }

    public double getSnr() {
        return snr;
    }
}
