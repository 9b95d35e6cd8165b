/*
 * Holds one satellite's azimuth, elevation, PRN, signal strength, fix use and constellation. It
 * can be built from raw values, from Android's GpsSatellite with a caller-supplied constellation,
 * or from a parsed GSV sentence. Azimuth, elevation and inFix stay writable after construction;
 * the other fields are final.
 */
package pl.com.norveno.android.libs.gps.data;

import android.location.GpsSatellite;

import pl.com.norveno.android.libs.gps.nmea.GSV;

public final class Satellite {
	
	public enum Constellation {
		GPS, GLONASS, BEIDOU, GALILEO;
	}
	
	public Float azimuth;
	public Float elevation;
	public final Integer prn;
	public final Float snr;
	public boolean inFix;
	public final Satellite.Constellation constellation;
	
	public Satellite(Float azimuth, Float elevation, Integer prn,
			Float snr, boolean inFix, Constellation constellation) {
		this.azimuth = azimuth;
		this.elevation = elevation;
		this.prn = prn;
		this.snr = snr;
		this.inFix = inFix;
		this.constellation = constellation;
	}

	/**
	 * The constellation is not read from GpsSatellite, so the caller decides it.
	 */
	public Satellite(GpsSatellite gpsSatellite, Constellation constellation) {
	    this.azimuth = gpsSatellite.getAzimuth();
	    this.elevation = gpsSatellite.getElevation();
	    this.prn = gpsSatellite.getPrn();
	    this.snr = gpsSatellite.getSnr();
	    this.inFix = gpsSatellite.usedInFix();
			this.constellation = constellation;
	}

  public Satellite(GSV gpsSatellite, boolean inFix) {
	    this.azimuth = (float) gpsSatellite.getAzimuth();
	    this.elevation = (float) gpsSatellite.getElevation();
	    this.prn = gpsSatellite.getPrn();
	    this.snr = (float) gpsSatellite.getSnr();
	    this.inFix = inFix;
		// GSV constellation codes map onto the enum; any code other than the GLONASS, BeiDou or
		// Galileo constants, including unrecognised ones, becomes GPS.
		if (gpsSatellite.constellation == GSV.CONSTELLATION_GLONASS) {
			this.constellation = Constellation.GLONASS;
		} else if (gpsSatellite.constellation == GSV.CONSTELLATION_BEIDOU) {
			this.constellation = Constellation.BEIDOU;
		} else if (gpsSatellite.constellation == GSV.CONSTELLATION_GALILEO) {
			this.constellation = Constellation.GALILEO;
		} else {
			this.constellation = Constellation.GPS;
		}
	}
}
