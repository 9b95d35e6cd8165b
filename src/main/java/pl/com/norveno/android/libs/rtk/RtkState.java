/*
 * Holds one snapshot of RTK solution data, covering timestamp, PDOP, position, deviations, stream
 * states and per-satellite arrays for rover and base, and converts it to app types. The satellite
 * lists scan every slot and keep only those with a positive PRN, turning azimuth and elevation
 * from radians into degrees and picking the constellation from the PRN. The position getter turns
 * the stored latitude and longitude from radians into degrees. The status getter maps the stored
 * index onto SolutionStatus and falls back to NONE.
 */
package pl.com.norveno.android.libs.rtk;

import java.util.ArrayList;

import pl.com.norveno.android.libs.gps.commons.ConstellationHelper;
import pl.com.norveno.android.libs.gps.data.Satellite;

public class RtkState {
    /**
     * Fixed capacities that size the stream-state array and every per-satellite array.
     */
    final int _maxStreams = 8;
    final int _maxSatelites = 148;
    private double _timestamp = 0;
    private double _PDOP = 0;
    /**
     * Index 0 is latitude and 1 is longitude, both in radians; index 2 is height, returned as
     * stored.
     */
    private double[] _position = { 0, 0, 0 };
    /**
     * Index 0 is west-east, 1 is north-south and 2 is up-down deviation.
     */
    private double[] _deviation = { 0, 0, 0, };
    private String _streamMessage;
    private int _validSatelites;
    private int[] _streamStates = new int[_maxStreams];

    private double[] _roverSatelitesAzimuths = new double[_maxSatelites];
    private double[] _baseSatelitesAzimuths = new double[_maxSatelites];
    private double[] _roverSatelitesElevations = new double[_maxSatelites];
    private double[] _baseSatelitesElevations = new double[_maxSatelites];
    private int[] _roverSatelitesPRN = new int[_maxSatelites];
    private int[] _baseSatelitesPRN = new int[_maxSatelites];
    private int[] _roverSatelitesSNR = new int[_maxSatelites];
    private int[] _baseSatelitesSNR = new int[_maxSatelites];
    private int[] _roverSatelitesVAL = new int[_maxSatelites];
    private int[] _baseSatelitesVAL = new int[_maxSatelites];
    private int _roverSatelitesCount;
    private int _baseSatelitesCount;
    private int _solutionStatus = 0;
    private float ageOfDifferential = 0;
    private int baseBytesRead;

    /**
     * Base PRNs from 33 to 64 are raised by 32 before the constellation is chosen; for example,
     * PRN 40 becomes 72, while PRN 12 and PRN 70 stay as they are.
     */
    public ArrayList<Satellite> GetBaseSatelites() {
        ArrayList<Satellite> ret = new ArrayList<Satellite>();
        for (int i = 0; i < _maxSatelites; i++) {
            if (_baseSatelitesPRN[i] > 0) {
                Satellite s;
                int prn;
                // PRNs in the range 33-64 are shifted up by 32
                if (_baseSatelitesPRN[i] > 32 && _baseSatelitesPRN[i] <= 64) {
                    prn = _baseSatelitesPRN[i] + 32;
                } else {
                    prn = _baseSatelitesPRN[i];
                }
                s = new Satellite((float) Math.toDegrees(_baseSatelitesAzimuths[i]),
                        (float) Math.toDegrees(_baseSatelitesElevations[i]), prn, (float) _baseSatelitesSNR[i],
                        _baseSatelitesVAL[i] > 0, constellationFromPrn(prn));
                ret.add(s);
            }
        }
        return ret;
    }

    /**
     * Unlike the base list, rover PRNs are used unchanged.
     */
    public ArrayList<Satellite> GetRoverSatelites() {
        ArrayList<Satellite> ret = new ArrayList<Satellite>();
        for (int i = 0; i < _maxSatelites; i++) {
            if (_roverSatelitesPRN[i] > 0) {
                Satellite s = null;
                s = new Satellite((float) Math.toDegrees(_roverSatelitesAzimuths[i]),
                        (float) Math.toDegrees(_roverSatelitesElevations[i]), _roverSatelitesPRN[i],
                        (float) _roverSatelitesSNR[i], _roverSatelitesVAL[i] > 0, constellationFromPrn(_roverSatelitesPRN[i]));
                ret.add(s);
            }
        }

        return ret;
    }

    /**
     * GLONASS is checked first, then BeiDou, and any other PRN is classed as GPS.
     */
    private static Satellite.Constellation constellationFromPrn(int prn) {
        if(ConstellationHelper.isSatelliteGlonass(prn))
            return Satellite.Constellation.GLONASS;
        if(ConstellationHelper.isSatelliteBeidou(prn))
            return Satellite.Constellation.BEIDOU;
        return Satellite.Constellation.GPS;
    }

    /**
     * The integer count is widened to double.
     */
    public double GetRoverSatelitesCount() {
        return _roverSatelitesCount;
    }

    public double GetBaseSatelitesCount() {
        return _baseSatelitesCount;
    }

    public double GetNSDeviation() {
        return _deviation[1];
    }

    public double GetWEDeviation() {
        return _deviation[0];
    }

    public double GetUDDeviation() {
        return _deviation[2];
    }

    /**
     * Returns the internal array itself, so any change a caller makes also changes this object.
     */
    public double[] getDeviations() {
        return _deviation;
    }

    public void SetSreamsMessage(String msg) {
        _streamMessage = msg;
    }

    public int GetValidSatelites() {
        return _validSatelites;
    }

    /**
     * The fractional part of the timestamp is dropped by the cast.
     */
    public long GetTimeStamp() {
        return (long) _timestamp;
    }

    public double GetPDOP() {
        return _PDOP;
    }

    public double GetHeight() {
        return _position[2];
    }

    public Position GetPosition() {
        double lat = Math.toDegrees(_position[0]);
        double lon = Math.toDegrees(_position[1]);
        return new Position(lat, lon);
    }

    public float getAgeOfDifferential() {
        return ageOfDifferential;
    }

    public int getBaseBytesRead() {
        return baseBytesRead;
    }

    /**
     * Zero and any index past the last enum value both give NONE; for example, 1 returns
     * values()[1].
     */
    public SolutionStatus GetStatus() {
        if (_solutionStatus > 0 && _solutionStatus < SolutionStatus.values().length)
            return SolutionStatus.values()[_solutionStatus];
        return SolutionStatus.NONE;
    }

    /**
     * Each name matches its enum constant except DR, which is shown as "DEAD REC".
     */
    public String GetStatusText() {
        SolutionStatus s = GetStatus();
        switch (s) {
        case NONE:
            return "NONE";
        case FIX:
            return "FIX";
        case DGPS:
            return "DGPS";
        case SBAS:
            return "SBAS";
        case FLOAT:
            return "FLOAT";
        case SINGLE:
            return "SINGLE";
        case DR:
            return "DEAD REC";
        case PPP:
            return "PPP";
        default:
            return "UNKNOWN";
        }
    }

}
