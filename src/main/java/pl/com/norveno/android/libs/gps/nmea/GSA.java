/*
 * Value object for one GSA record: selection mode, fix type, the PRNs used, the three
 * dilution-of-precision values and two timestamps. It can also carry PRNs grouped per
 * constellation, a sentence number and a constellation id. The shorter constructors delegate with
 * null for the optional parts. Constructors that take no grouped array leave
 * fixedPrnsByConstelation null.
 */
package pl.com.norveno.android.libs.gps.nmea;

public class GSA {
    public static final int NUMBER_OF_SUBSTRINGS = 17;
    public static final int ALT_NUMBER_OF_SUBSTRINGS = 18;
    // time in milis
    public final long dataTime;
    /**
     * Selection mode
     * M = Manual
     * A = Automatic
     */
    public final char mode;
    /**
     * Fix type character as received; stored without any check.
     */
    public final char fixType;
    // satellites prns used in GGA
    public final int[] fixedprns;
    /**
     * Null unless built through a constructor that takes the grouped array.
     */
    public final int[][] fixedPrnsByConstelation;
    public final double pdop;//Precision (PDOP);
    public final double hdop;//Horizontal Dilution of Precision (HDOP);
    public final double vdop;//Vertical Dilution of Precision (VDOP)
    public final long updateTime;
    /**
     * Nullable and not final; null unless given to one of the two long constructors.
     */
    public Integer numberOfGsaSentence;
    public Integer constellation;

    public GSA(long dataTime, char mode, char fixType, int[] fixedprns, double pdop, double hdop, double vdop, long updateTime) {
        // Delegates with null grouping, sentence number and constellation.
        this(dataTime, mode, fixType, fixedprns, null, pdop, hdop, vdop, null, null, updateTime);
    }

    public GSA(long dataTime, char mode, char fixType, int[] fixedprns, int [] [] fixedPrnsByConstelation,double pdop, double hdop, double vdop,  long updateTime) {
        this(dataTime, mode, fixType, fixedprns, fixedPrnsByConstelation, pdop, hdop, vdop, null, null, updateTime);
    }

    public GSA(long dataTime, char mode, char fixType, int[] fixedprns, double pdop, double hdop, double vdop, Integer numberOfGsaSentence, Integer constellation, long updateTime) {
        this.dataTime = dataTime;
        this.mode = mode;
        this.fixType = fixType;
        this.fixedprns = fixedprns;
        this.fixedPrnsByConstelation = null;
        this.pdop = pdop;
        this.hdop = hdop;
        this.vdop = vdop;
        this.updateTime = updateTime;
        this.numberOfGsaSentence = numberOfGsaSentence;
        this.constellation = constellation;
    }

    public GSA(long dataTime, char mode, char fixType, int[] fixedprns, int [] [] fixedPrnsByConstelation, double pdop, double hdop, double vdop, Integer numberOfGsaSentence, Integer constellation, long updateTime) {
        this.dataTime = dataTime;
        this.mode = mode;
        this.fixType = fixType;
        this.fixedprns = fixedprns;
        this.fixedPrnsByConstelation = fixedPrnsByConstelation;
        this.pdop = pdop;
        this.hdop = hdop;
        this.vdop = vdop;
        this.updateTime = updateTime;
        this.numberOfGsaSentence = numberOfGsaSentence;
        this.constellation = constellation;
    }

    public char getMode() {
        return mode;
    }

    public char getFixType() {
        return fixType;
    }

    public int[] getFixedprns() {
        return fixedprns;
    }

    /**
     * Counts the non-zero entries, treating 0 as an empty slot. For example, {5, 12, 0, 0} gives
     * 2. A null fixedprns throws NullPointerException.
     */
    public int getSatsWithFix() {
        int satsWithFix = 0;
        for (int i = 0; i < fixedprns.length; i++) {
            if (fixedprns[i] != 0) {
                satsWithFix++;
            }
        }
        return satsWithFix;
    }

    public double getPdop() {
        return pdop;
    }

    public double getHdop() {
        return hdop;
    }

    public double getVdop() {
        return vdop;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public Integer getNumberOfGsaSentence() {
        return numberOfGsaSentence;
    }

    public Integer getConstellation() {
        return constellation;
    }

    public int[][] getFixedPrnsByConstelation() {
        return fixedPrnsByConstelation;
    }
}
