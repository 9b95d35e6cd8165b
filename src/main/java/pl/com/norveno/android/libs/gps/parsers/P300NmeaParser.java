/*
 * Parses GSA and GSV sentences for receivers that send one GSA per constellation and GSV batches
 * per talker. Each GSA is tagged with a constellation derived from its trailing sentence number
 * and stored in a P300GsaList. GSV satellites are buffered per talker. Whenever a talker starts a
 * new batch, every buffered list still valid within three times the nmea_timeout resource is
 * merged into the inherited gsv array.
 */
package pl.com.norveno.android.libs.gps.parsers;

import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.com.norveno.android.libs.gps.R;
import pl.com.norveno.android.libs.gps.nmea.GSA;
import pl.com.norveno.android.libs.gps.nmea.GSV;
import pl.com.norveno.android.libs.gps.nmea.GsvList;
import pl.com.norveno.android.libs.gps.nmea.NmeaParser;
import pl.com.norveno.android.libs.gps.nmea.TalkerIdentificator;

public class P300NmeaParser extends NmeaParser {

	public P300NmeaParser(Resources resources) {
		super(resources);
	}
	
	private static final boolean debugMode = false;

	private static final String TAG = P300NmeaParser.class.getSimpleName();
		
	private Map<TalkerIdentificator, GsvList> tempGsvList = new HashMap<TalkerIdentificator, GsvList>();
	
	private String lastGsvType = null;

	@Override
	protected void parseGsa(TextUtils.SimpleStringSplitter simpleStringSplitter,
			TalkerIdentificator talker) {
		if(debugMode){
			Log.d(TAG, "GSA");
		}
		final long longTime = new Date().getTime();
		
		// The GSA body is read in a fixed order: mode, fix type, twelve PRN fields, PDOP, HDOP,
		// VDOP, then an optional sentence number.
		int[] prns = new int[12];
		char mode = getValueString(simpleStringSplitter.next()).charAt(0);
		char fixType = getValueString(simpleStringSplitter.next()).charAt(0);
		for (int i = 0; i < prns.length; i++) {
			prns[i] = Integer.valueOf(getValueString(simpleStringSplitter.next()));
		}
		double pdop = Double.valueOf(getValueString(simpleStringSplitter.next()));
		double hdop = Double.valueOf(getValueString(simpleStringSplitter.next()));
		double vdop = Double.valueOf(getValueString(simpleStringSplitter.next()));
			
		Integer numberOfGsaSentence = null;
		if(simpleStringSplitter.hasNext()){
			numberOfGsaSentence = getValueInt(simpleStringSplitter.next());
		}
		
		if(debugMode){
			Log.d(TAG, "number of gsa: "+ numberOfGsaSentence +" mode: " + mode +" fixType: " + fixType +" hdop:" + hdop+
					" vdop: " + vdop + " pdop: "+ pdop + " prns: " +java.util.Arrays.toString(prns));
		}
		
		// Created lazily as a P300GsaList, so the per-constellation counting applies to every GSA
		// this parser stores.
		if (tempGsa == null) {
			tempGsa = new P300GsaList();
		}
		final GSA gsa = new GSA(getCurrentTime(), mode, fixType, prns, pdop,
				hdop, vdop, numberOfGsaSentence, getConstellationFromSentenceOrder(numberOfGsaSentence), longTime);
		tempGsa.addGsa(gsa, talker, getCurrentTime());
		if(debugMode){
			Log.d(TAG, "added gsa from " + talker.description + " nubOfGsA:" + numberOfGsaSentence);		
		}
	}
	
	/**
	 * Maps the sentence order to the constellation codes listed below: 1 gives 1, 2 gives 2, 3
	 * gives 4 and 4 gives 3, while any other number throws IllegalStateException.
	 */
	private Integer getConstellationFromSentenceOrder(Integer gsaSentenceNumber){
		//0 - unknown
		//1 GPS / QZSS
		//2 GLONASS
		//3 BeiDou
		//4 Galileo
		switch(gsaSentenceNumber){
			case 1:			
				return 1; //GPS
			case 2:
				return 2; //GLONASS
			case 3:
				return 4; //Galileo
			case 4:
				return 3; //Beidou
			default:
				throw new IllegalStateException();
		}		
	}
	
	@Override
	protected void parseGsv(TextUtils.SimpleStringSplitter simpleStringSplitter,
			TalkerIdentificator talker) {
		if(debugMode){
			Log.d(TAG, "GSV");
		}
		
		final int numberOfMessages = getValueInt(simpleStringSplitter.next());
		final int numberOfMessage = getValueInt(simpleStringSplitter.next());
		
		// A new GSV cycle starts when this talker has no list yet, or when message 1 arrives.
		// The lists collected so far are first merged into gsv,
		// under the parser lock, before this talker's list is replaced.
		if (!tempGsvList.containsKey(talker)  ||
					numberOfMessage == 1){
			if(debugMode){
				Log.d(TAG, "prepare gsv");
			}
			synchronized (this) {
				gsv = prepareGsvArray();
			}
		
			lastGsvType = talker.description;
			tempGsvList.put(talker, new GsvList(numberOfMessages));
		}
		
		// A message whose number is not above the value from getNumberOfLastSentence for this
		// talker is dropped, for example a repeated message 2. This keeps its satellites from
		// being added twice.
		int lastSentence = tempGsvList.get(talker).getNumberOfLastSentence();		
		if(numberOfMessage <=lastSentence ){
			if(debugMode){
				Log.d(TAG, "trying to add " + numberOfMessage +" lastSent: "+ lastSentence);
			}
			return;
		}
		
		final int numberOfSatellitesInView = Integer.valueOf(getValueString(simpleStringSplitter.next()));
		if (numberOfSatellitesInView > 0) {
			// The remaining fields are read in groups of four: PRN, elevation, azimuth and SNR.
			while (simpleStringSplitter.hasNext()) {
				
				String prnString = simpleStringSplitter.next();
				// A field carrying the '*' checksum marker in a PRN position is skipped rather
				// than parsed as a PRN.
				if(prnString.contains("*")){
					continue;
				}
				prnString = getValueString(prnString);
				if (!prnString.equals("0")) {
					int prn = Integer.valueOf(prnString);
					// A PRN with no fields after it is dropped without creating a GSV.
					if (simpleStringSplitter.hasNext()) {
						double elevation = Double.valueOf(getValueString(simpleStringSplitter.next()));
						double azimuth = Double.valueOf(getValueString(simpleStringSplitter.next()));
						double snr = Double.valueOf(getValueString(simpleStringSplitter.next()));
						GSV gsvTmp = new GSV(getCurrentTime(),
								numberOfSatellitesInView, prn, elevation,
								azimuth, snr, getConstellationFromTalker(talker));
						tempGsvList.get(talker).addGsv(gsvTmp, numberOfMessage, getCurrentTime());
											
					}
				} else {
					// PRN 0 marks an empty slot. Its three values are still consumed so that the
					// next PRN lines up with its group.
					for (int i = 0; i < 3; i++) {
						simpleStringSplitter.next();
					}
				}
			}
		}
	}
	
	
	@Override
	protected GSV[] prepareGsvArray(){
		List<GSV> allGsv = new ArrayList<GSV>();
		// HashMap iteration order is unspecified, so the order of talkers in the merged array is
		// not fixed.
		for(TalkerIdentificator talker: tempGsvList.keySet()){
			if(debugMode){
				Log.d(TAG, "gp:" + talker.name() + " number of messages: " + tempGsvList.get(talker).getNumberOfLastSentence() + " satellites: " +
			tempGsvList.get(talker).getGsvList().size());	
			}			
			// A talker's list is included only if it passes isValid with three times the
			// nmea_timeout resource, so stale lists are left out.
			if(tempGsvList.get(talker).isValid(resources.getInteger(R.integer.nmea_timeout) * 3)){
				allGsv.addAll(tempGsvList.get(talker).getGsvList());
			}
		}
		if(debugMode){
			Log.d(TAG, "prepare gsv aray nof gsv: "+allGsv.size());
		}	
		// Returns an empty array rather than null when no list qualifies.
		if(allGsv.isEmpty()){
			return new GSV[0];
		}
		
		return allGsv.toArray(new GSV[0]);
	}

}
