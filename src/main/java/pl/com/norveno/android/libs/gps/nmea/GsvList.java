/*
 * Gathers the GSV entries of a multi-sentence group. numberOfSentences is the expected group size,
 * and numberOfLastSentence is the sentence number passed with the latest add, for the caller to
 * compare. A list older than the given limit is cleared when validity is checked.
 */
package pl.com.norveno.android.libs.gps.nmea;

import java.util.ArrayList;
import java.util.List;

public class GsvList {
    public final int numberOfSentences;
    private int numberOfLastSentence;
    private long listTime;
    private List<GSV> gsvList;

    public int getNumberOfLastSentence() {
        return numberOfLastSentence;
    }

    public long getListTime() {
        return listTime;
    }

    public GsvList(int numberOfSentences) {
        this.numberOfSentences = numberOfSentences;
        this.numberOfLastSentence = 0;
        this.gsvList = new ArrayList<>();
    }

    /**
     * Each add overwrites the last sentence number and the timestamp used for the age check.
     */
    public void addGsv(GSV gsv, int numberOfLastSentence, long listTime) {
        this.gsvList.add(gsv);
        this.numberOfLastSentence = numberOfLastSentence;
        this.listTime = listTime;
    }

    public GSV[] getGsvArray() {
        return gsvList.toArray(new GSV[gsvList.size()]);
    }

    /**
     * Returns the live list, so changes made by the caller affect this object.
     */
    public List<GSV> getGsvList() {
        return this.gsvList;
    }

    /**
     * Resets only the counter; the entries already added stay.
     */
    public void resetSentenceCounter() {
        this.numberOfLastSentence = 0;
    }

    /**
     * Stale lists are cleared and reported false. Otherwise the result is true, even when empty,
     * because the constructor always creates the list.
     */
    public boolean isValid(long outdatedTime) {
        if (gsvList == null) {
            return false;
        }
        if (System.currentTimeMillis() - listTime > outdatedTime) {
            gsvList.clear();
            return false;
        }

        if (gsvList != null) {
            return true;
        } else {
            return false;
        }
    }
}
