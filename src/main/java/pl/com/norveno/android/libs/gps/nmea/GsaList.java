/*
 * Collects the GSA records of one update and returns them as a single GSA. For talker GN it
 * expects two records and concatenates their PRN lists; for GP it uses the first record. Each add
 * overwrites talkerId and listTime, so they describe the latest record.
 */
package pl.com.norveno.android.libs.gps.nmea;

import java.util.ArrayList;
import java.util.List;

public class GsaList {
    protected long listTime;
    protected List<GSA> gsaList;
    protected TalkerIdentificator talkerId;

    public GsaList () {
        this.gsaList = new ArrayList<GSA>();
    }

    public void addGsa(GSA gsa, TalkerIdentificator talkerId, long listTime) {
        this.gsaList.add(gsa);
        this.talkerId = talkerId;
        this.listTime = listTime;
    }

    /**
     * With an empty list this returns null before talkerId is read. For GN it reads indexes 0 and
     * 1, so a single record throws IndexOutOfBoundsException; check isValid first. Example: PRN
     * lengths 12 and 12 give a 24-entry array. Mode, fix type and DOP values come from the first
     * record only.
     */
    public GSA getGsa() {
        if (gsaList == null || gsaList.size() == 0) {
            return null;
        } else if (talkerId.equals(TalkerIdentificator.GN)) {
            int[] combinedPrn = new int[gsaList.get(0).fixedprns.length + gsaList.get(1).fixedprns.length];
            int ind = 0;
            for (int prn : gsaList.get(0).fixedprns) {
                combinedPrn[ind] = prn;
                ind++;
            }
            for (int prn : gsaList.get(1).fixedprns) {
                combinedPrn[ind] = prn;
                ind++;
            }
            GSA gsa1 = gsaList.get(0);
            return new GSA(gsa1.dataTime, gsa1.mode, gsa1.fixType, combinedPrn, gsa1.pdop, gsa1.hdop, gsa1.vdop, gsa1.updateTime);
        } else if (talkerId.equals(TalkerIdentificator.GP)) {
            return gsaList.get(0);
        } else {
            return null;
        }
    }

    /**
     * A list older than outdatedTime is cleared, but talkerId is kept. GN is valid with exactly
     * two records, GP with at least one, and any other talker never.
     */
    public boolean isValid(long outdatedTime) {
        if (gsaList == null) {
            return false;
        }
        if (System.currentTimeMillis() - listTime > outdatedTime) {
            gsaList.clear();
            return false;
        }

        if (talkerId.equals(TalkerIdentificator.GN) && gsaList.size() == 2) {
            return true;
        } else if (talkerId.equals(TalkerIdentificator.GP) && gsaList.size() > 0) {
            return true;
        } else {
            return false;
        }
    }


}
