/*
 * Collects GSA sentences from a receiver that sends one GSA per constellation, and tracks the
 * highest sentence number seen. It can merge the stored sentences into a single GSA. isValid
 * reports a complete cycle only when four sentences are stored and numbered up to four, and getGsa
 * then flattens their fixed PRNs and also groups them by constellation.
 */
package pl.com.norveno.android.libs.gps.parsers;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.gps.nmea.GSA;
import pl.com.norveno.android.libs.gps.nmea.GsaList;
import pl.com.norveno.android.libs.gps.nmea.TalkerIdentificator;

public class P300GsaList extends GsaList {
	
	private final int expectedNumberOfSentences = 4;
	
	int lastGsaNumber = 0 ;
	@Override
	public void addGsa(GSA gsa, TalkerIdentificator talker, long currentTime){
		super.addGsa(gsa, talker, currentTime);
		// A null sentence number leaves the counter unchanged, and a lower number never lowers it,
		// so the counter holds the highest number in the current cycle.
		if(gsa.numberOfGsaSentence != null && lastGsaNumber < gsa.numberOfGsaSentence){
			lastGsaNumber = gsa.numberOfGsaSentence;
		}
	}
	
	@Override
	public pl.com.norveno.android.libs.gps.nmea.GSA getGsa(){
		if(gsaList == null || gsaList.size() == 0){
			return null;
		}
		List<Integer> prnTemp = new ArrayList<Integer>();
		
		// fixed PRNs grouped by constellation (index = constellation - 1)
		int[][] prnCorrelated = new int[4][];
		
		for(GSA gsa : gsaList) {
			// The row index is the constellation minus one, so the constellation must be 1 to 4. A
			// later sentence with the same constellation replaces the earlier row, and rows for
			// absent constellations stay null.
			prnCorrelated[gsa.getConstellation() - 1 ] = new int[gsa.fixedprns.length];
			int index = 0;
			for(int pr : gsa.fixedprns) {
				prnTemp.add(pr);
				prnCorrelated[gsa.getConstellation() - 1 ][index++] = pr;
			}		
		}
		
		int[] prn = new int[prnTemp.size()];
		int index = 0;
		for(int pr : prnTemp){
			prn[index] = pr;
			index ++;
		}
		// Mode, fix type, DOP values and times all come from the first stored sentence.
		GSA lastGsa = gsaList.get(0);
		return new GSA(lastGsa.dataTime, lastGsa.mode, lastGsa.fixType, prn, prnCorrelated, lastGsa.pdop, lastGsa.hdop, lastGsa.vdop, lastGsa.updateTime);
	}
	
	@Override
	public boolean isValid(long timeout){
		if(gsaList == null){
			return false;
		}
		long deltaTime = System.currentTimeMillis() - listTime;
		if(deltaTime > timeout){
			// On timeout the stored sentences and the counter are reset, so the next cycle starts
			// from zero.
			gsaList.clear();
			lastGsaNumber = 0 ;
			return false;
		}
		// Example: with sentences numbered 1 to 4 stored, size 4, counter 4 and expected 4 all
		// match, giving true; with only 1 to 3 stored the result is false.
		return gsaList.size() == lastGsaNumber && lastGsaNumber == expectedNumberOfSentences;
	}
}
