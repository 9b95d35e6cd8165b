package pl.com.norveno.android.libs.gps.nmea;

import android.content.res.Resources;
import android.text.TextUtils.SimpleStringSplitter;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.gps.R;

public class NmeaParser {
	private static final String TAG = "NmeaParser";
	
	private static final boolean debugMode = false;
	
	protected GsaList tempGsa;
	protected GSV[] gsv;
	
	protected final Resources resources;
	private VTG vtg;
	private RMC rmc;
	private GGA gga;
	private GSA gsa;
	private PLTIT pltit;
	private GST gst;
	private GsvList tempGsvList;
	private TalkerIdentificator firstTalker;
	private TalkerIdentificator lastTalker;
	
	public NmeaParser(Resources resources) {
		super();
		this.resources = resources;
	}
	
	/**
	 * The checksum is the XOR of every character between '$' and '*', written as two hex digits
	 * and compared without regard to case against the last two characters of the sentence. If
	 * there is no '*', every character after '$' is XORed, but the comparison still uses the last
	 * two characters.
	 */
	private boolean computeChecksum(String sentence) {
		// This guard keeps the substring(length-2) below from throwing.
		if(sentence.length() < 2) return false;
		
		int i;		
		String chkSumStr;
		String chkSumCalculatedStr;
		int chkSum;
		String dollarStripped;
	
		chkSumStr = sentence.substring(sentence.length()-2);
		    
		if(!sentence.startsWith("$")) return false;

		dollarStripped = sentence.substring(1,sentence.length()); // Technically, we should remove the first $ before calculating the CS
		i = dollarStripped.indexOf('*'); // Find asterisk and cut off CS at that point
		if(i==-1) i = dollarStripped.length();
		chkSum=0;
		for(int a=0; a < i; a++) {
			chkSum = chkSum ^ dollarStripped.charAt(a);
		}
		
		chkSumCalculatedStr = Integer.toHexString(chkSum); // XOR value in hex
		// Pads the result to two digits. For example, an XOR of 0x0A gives "a", which becomes "0a"
		// and then matches "0A".
		if(chkSumCalculatedStr.length() == 1) chkSumCalculatedStr="0"+chkSumCalculatedStr;

		return chkSumCalculatedStr.equalsIgnoreCase(chkSumStr);
	}
	
	public PLTIT getPltit() {		
		return pltit;
	}
	
	
	/**
	 * Clears the cached GGA once it is older than nmea_timeout milliseconds, counted from when it
	 * was parsed. It then stays null until a new GGA is parsed.
	 */
	public GGA getGga() {
		if(gga != null
				&& getCurrentTime() - gga.dataTime > resources.getInteger(R.integer.nmea_timeout))
			gga = null;
		return gga;
	}
	
	public GST getGST() {
		return gst;
	}

	/**
	 * Promotes the accumulated GSA list only when it passes isValid. Otherwise the previously
	 * promoted GSA is returned, which may be null, with no timeout of its own.
	 */
	public GSA getGsa() {
		
		if(tempGsa != null && tempGsa.isValid(resources.getInteger(R.integer.nmea_timeout))) {
			gsa = tempGsa.getGsa();
			tempGsa = null;
		}
		
		return gsa;
	}
	
	/**
	 * Returns the snapshot published at the start of the latest GSV cycle, not the list still
	 * being filled.
	 */
	public GSV[] getGsv() {
		
		return gsv;
	}
	
	public RMC getRmc() {
		if(rmc != null
				&& getCurrentTime() - rmc.dataTime > resources.getInteger(R.integer.nmea_timeout))
			rmc = null;
		return rmc;
	}

	public VTG getVtg() {
		if(vtg != null
				&& getCurrentTime() - vtg.dataTime > resources.getInteger(R.integer.nmea_timeout))
			vtg = null;
		return vtg;
	}
	
	/**
	 * Sentences are parsed in list order, and a rejected sentence does not stop the loop. GSV
	 * numbering relies on this order.
	 */
	public void setSentences(List<String> sentences) {
		
		String sentence;
		
		for(int i = 0; i < sentences.size(); i++){
			sentence = sentences.get(i);
			parseSentence(sentence);
		}
		
	}

	/**
	 * <p>Normalizes a field value: strips a trailing checksum ("*XX") and maps an empty value or "nan" to "0"
	 */
	protected  String getValueString(String oldValue){
		String stringValue = new String(oldValue);
		if (stringValue.length() == 0){
			stringValue= "0";
		} else {
			// The field carrying the checksum is the last one, so dropping three characters
			// removes "*XX". For example, "12*4F" becomes "12".
			if( stringValue.contains("*")){
				stringValue = stringValue.substring(0, stringValue.length()- 3);
			}
			if(StringUtils.isNullOrEmpty(stringValue))
				stringValue = "0";
			if( stringValue.equals("")){
				stringValue = "0";
			}
			if( stringValue.toLowerCase(Locale.ENGLISH).equals("nan")){
				stringValue = "0";
			}
		}
	    return stringValue;
	}
	
	/**
	 * Uses the same normalization as getValueString. Any remaining non-numeric text throws
	 * NumberFormatException, which parseSentence catches.
	 */
	protected  int getValueInt(String oldValue){
		String stringValue = new String(oldValue);
		if (stringValue.length() == 0){
			stringValue = "0";
		} else {
			if( stringValue.contains("*")){
				stringValue = stringValue.substring(0, stringValue.length()- 3);
			}
			if(StringUtils.isNullOrEmpty(stringValue))
				stringValue = "0";
			if( stringValue.equals("")){
				stringValue = "0";
			}
			if( stringValue.toLowerCase(Locale.ENGLISH).equals("nan")){
				stringValue = "0";
			}
		}
		return Integer.valueOf(stringValue);
	}
	
	/**
	 * All dataTime stamps and timeout checks go through this method, so a subclass that overrides
	 * it changes them all.
	 */
	protected long getCurrentTime(){		
		return System.currentTimeMillis();
	}
	
	/**
	 * Each check returns false in turn: binary data, checksum, comma count, then talker. Parsers
	 * assign their cached value only after every field is read, so a malformed sentence leaves the
	 * previous value in place. GSV is the exception, because satellites added before a failure
	 * stay in the list.
	 */
	public boolean parseSentence(String sentence) {
		// do preliminary check
		
		// check if sentence contains binary data instead of NMEA0183 data
		if(isBinarySentence(sentence)) return false;
		
		if(!computeChecksum(sentence)) {
			Log.e(TAG, "Checksum error at: "+sentence);
			return false;
		}
		if(!checkSentenceLength(sentence)) return false;
		
		// do the parsing
		
		SimpleStringSplitter splitter = new SimpleStringSplitter(',');
		splitter.setString(sentence.substring(1)); // strip leading $
		
		String sentenceId = splitter.next(); //1 element - sentence id
		// checkSentenceLength has already required the id to end in a known type, so it is at
		// least three characters long. For "PLTIT" the talker is "PL".
		String talkerString = sentenceId.substring(0, 2);
		// Checked first because getTalkerIdByName throws IllegalArgumentException, which is not
		// caught below.
		if(!talkerSupported(talkerString)) return false;
		TalkerIdentificator talkerId = TalkerIdentificator.getTalkerIdByName(talkerString);
		
		try {
			// Types are matched by suffix, so GPGGA, GNGGA and others share one parser. Only PLTIT
			// is matched exactly.
			if(sentenceId.endsWith("GGA")) {
				parseGga(splitter);
			} else if(sentenceId.endsWith("GSA")) {
				parseGsa(splitter, talkerId);
			} else if(sentenceId.endsWith("GSV")) {
				parseGsv(splitter, talkerId);
			} else if(sentenceId.endsWith("GST")) {
				parseGST(splitter);
			} else if(sentenceId.endsWith("RMC")) {
				parseRmc(splitter);
			} else if(sentenceId.endsWith("VTG")) {
				parseVtg(splitter);
			} else if(sentenceId.equals("PLTIT")) {
				parsePltit(splitter);
			} else {
				return false;
			}
		} catch (NumberFormatException e) {
			Log.e(TAG, "Malformed value at: "+sentence);
			return false;
		} catch (IndexOutOfBoundsException e) {
			Log.e(TAG, "Malformed field at: "+sentence);
			return false;
		} catch (java.util.NoSuchElementException e) {
			Log.e(TAG, "Missing field at: "+sentence);
			return false;
		}
		
		return true;
	}

	/**
	 * As long as binary sentence is of ASCII8 character set, we check simply
	 * for proper $$ or $BIN beginning or some non ASCII char
	 */
	private boolean isBinarySentence(String sentence) {
		return sentence.startsWith("$$") || sentence.startsWith("$BIN")
				|| sentence.matches("[\\x00-\\x7F]*?[^\\x00-\\x7F]+.*?");
	}

	private boolean talkerSupported(String talkerString) {
		for(TalkerIdentificator talker : TalkerIdentificator.values()) {
			if(talker.toString().equals(talkerString)) {
				return true;
			}
		}
		return false;
	}
	
	private boolean checkSentenceLength(String sentence) {
		
		// Required comma counts are: GGA 14, GSA 17 or 18 (with the constellation ID field), GST
		// 8, VTG 9, PLTIT 9. Sentences without a comma, and unknown types, fall through to the
		// error log.
		if(sentence.length() > 1 && sentence.contains(",")) {
			
			// count commas
			int numberOfCommas = StringUtils.countOccurrences(sentence, ',');
			
			// split first element for sentence id
			SimpleStringSplitter splitter = new SimpleStringSplitter(',');
			splitter.setString(sentence.substring(1)); // strip leading $
			String firstValue = splitter.next(); //1 element - sentence id
			
			if(firstValue.endsWith("GGA")) {
				if(14 == numberOfCommas) return true;
			} else if(firstValue.endsWith("GSA")) {
				if(17 == numberOfCommas || 18 == numberOfCommas) return true;
			} else if(firstValue.endsWith("GSV")) {
				if(isGSVsentenceCorrect(numberOfCommas)) return true;
			} else if(firstValue.endsWith("GST")) {
				if(8 == numberOfCommas) return true;
			} else if(firstValue.endsWith("RMC")) {
				if(RMC.validSentenceLength(numberOfCommas)) return true;
			} else if(firstValue.endsWith("VTG")) {
				if(9 == numberOfCommas) return true;
			} else if(firstValue.equals("PLTIT")) {
				if(9 == numberOfCommas) return true;
			} else {
				return false;
			}
		}
		
		Log.e(TAG, "Sentence length error at: "+sentence);
		return false;
	}

	private boolean isGSVsentenceCorrect(int numberOfCommas) {
		// three header fields followed by blocks of four satellite fields,
		// optionally followed by one more field
		if((numberOfCommas - 3) % 4 == 0) return true;
		if(((numberOfCommas - 1) - 3) % 4 == 0) return true;
		
		return false;
	}

	private void parsePltit(SimpleStringSplitter splitter) {
		
		// Only "HV" messages replace the PLTIT. Any other message leaves the previous one in
		// place.
		String message = getValueString( splitter.next() );
		message = message.trim();
		if( message.equals("HV")){
			pltit = new PLTIT();
			pltit.setMessage(message);
			pltit.setDistance( Double.valueOf( getValueString(splitter.next() ) ) );
			// getValueString turns an empty unit into "0", so charAt(0) does not throw.
			pltit.setDistanceUnit( getValueString( splitter.next() ).charAt(0) );
			pltit.setAzimuth( Double.valueOf(getValueString(splitter.next() ) ) );
			pltit.setAzimuthUnit( getValueString(splitter.next() ).charAt(0) );
			pltit.setInclination( Double.valueOf(getValueString(splitter.next() ) ) );
			pltit.setInclinationUnit( getValueString( splitter.next() ).charAt(0) );
			pltit.setSlope( Double.valueOf(getValueString(splitter.next() ) ) );
			pltit.setSlopeUnit( getValueString( splitter.next() ).charAt(0) );
		}
	}

	private void parseVtg(SimpleStringSplitter splitter) {
		
		double trackMadeGoodTrue = Double.valueOf(getValueString(splitter.next()));	// 2 (1) The reported track angle
		splitter.next(); // 3 (2) Reporting the character T
		double trackMadeGoodMagnetic = Double.valueOf(getValueString(splitter.next()));	// 4 (3) The reported track angle
		splitter.next(); // 5 (4) Reporting the character M
		double speedKnots = Double.valueOf(getValueString(splitter.next()));		// 6 (5) The reported speed in knots
		splitter.next(); // 7 (6) Reporting the character N
		double speedKmh = Double.valueOf(getValueString(splitter.next()));		// 8 (7) The reported speed in km/h
		splitter.next(); // 9 (8) Reporting the character K
		char modeIndicator = getValueString(splitter.next()).charAt(0);	// 10 (9) The mode indicator
		
		vtg = new VTG(getCurrentTime(),
				trackMadeGoodTrue,
				trackMadeGoodMagnetic,
				speedKnots,
				speedKmh,
				modeIndicator);
	}

	private void parseRmc(SimpleStringSplitter splitter) {
		Calendar timeUtc = Calendar.getInstance();
		Calendar dateUtc = Calendar.getInstance();
		// Only hour, minute and second are taken from this field. The year, month and day are set
		// to 0.
		String timeUtcString =  getValueString(splitter.next());	// 2 (1) UTC of position fix
		if(timeUtcString.length()>=6){
			timeUtc.set(0,0,0, getValueInt(timeUtcString.substring(0, 2)),
					getValueInt(timeUtcString.substring(2, 4)),
					getValueInt(timeUtcString.substring(4, 6)));
		} else {
			timeUtc.set(0,0,0);
		}
		char dataValid = getValueString(splitter.next()).charAt(0);	// 3 (2) Data status V = Navigation receiver warning
		double latitude = Double.valueOf(getValueString(splitter.next()));	// 4 (3) Latitude of fix
		char latitudeDirection = getValueString(splitter.next()).charAt(0);	// 5 (4) N or S
		double longitude = Double.valueOf(getValueString(splitter.next()));	// 6 (5) Longitude of fix
		char longitudeDirection = getValueString(splitter.next()).charAt(0);	// 7 (6) E or W
		double speedOverGround = Double.valueOf(getValueString(splitter.next()));	// 8 (7) Speed over ground in knots
		double trackAngle = Double.valueOf(getValueString(splitter.next()));	// 9 (8) Track angle in degrees True
		String tempString = getValueString(splitter.next());	// 10 (9) UT
		// The date field is ddmmyy. For example, "230394" passes year 94, zero-based month 02 and
		// day 23 to Calendar.set in that order.
		if(tempString.length() >= 6){
			dateUtc.set(getValueInt(tempString.substring(4, 6)),
					getValueInt(tempString.substring(2,4)) - 1,
					getValueInt(tempString.substring(0, 2)));
		} else {
			dateUtc.set(0, 0,0);
		}
		double magneticVariation = Double.valueOf(getValueString(splitter.next()));	//11 (10)
		char magneticVariationDirection = getValueString(splitter.next()).charAt(0);	//12 (11)
		
		rmc = new RMC(getCurrentTime(), timeUtc, dataValid, latitude,
				latitudeDirection, longitude, longitudeDirection,
				speedOverGround, trackAngle, dateUtc, magneticVariation,
				magneticVariationDirection);
	}

	private void parseGST(SimpleStringSplitter splitter) {
		// The first five fields are skipped. Values are read only from the sixth field onward.
		splitter.next();//time ignored
		splitter.next();// RMS value of standard deviation ranges - Root Mean Square (RMS) value of the standard deviation of the range inputs to the navigation process. 
						// Range inputs include pseudoranges and differential GPS corrections.
		splitter.next();//Standard Deviation of semi-major axis of error ellipse is in meters. 
		splitter.next();//Standard Deviation of semi-minor axis of error ellipse is in meters. 
		splitter.next();//Is the orientation of semi-major axis of error ellipse in true north degrees.
		try{
			String semiMinorErr = splitter.next();
			String semiMajorErr = splitter.next();
			
			// If either raw field is empty, all three values become 0.0, including altitude, which
			// is then not read.
			if(semiMinorErr.isEmpty() || semiMajorErr.isEmpty()) {
				gst = new GST(0.0, 0.0, 0.0);
				return;
			}
			
		    double semiMinorAxisError = Double.valueOf(semiMinorErr);
		    double semiMajorAxisError = Double.valueOf(semiMajorErr);
		    // This is the last field, so getValueString strips its "*XX".
		    double altitudeError = Double.valueOf(getValueString(splitter.next())); //Standard Deviation of altitude error is in meters.
		    
			gst = new GST(semiMinorAxisError, semiMajorAxisError, altitudeError);
		} catch (NumberFormatException e) {
			Log.w(TAG, "Cannot parse GST sentence");
			throw e;
		}
	}

	protected void parseGsv(SimpleStringSplitter splitter, TalkerIdentificator talker) {
		
		int numberOfSentences = getValueInt(splitter.next());
		int numberOfThisSentence = getValueInt(splitter.next());
		
		// A new cycle starts when there is no list, no first talker, or sentence 1 arrives from
		// the first talker seen. The finished list is published to gsv before it is replaced.
		if(tempGsvList == null || firstTalker == null ||
				(numberOfThisSentence == 1 && firstTalker.equals(talker))
				) {
			synchronized (this) {
				gsv = prepareGsvArray();
			}
			tempGsvList = new GsvList(numberOfSentences);
		}
		// When the talker changes, the counter is reset so the next constellation's sentences,
		// starting again at 1, are accepted into the same list.
		if(lastTalker != null && !lastTalker.equals(talker)) {
			tempGsvList.resetSentenceCounter();
		}
		lastTalker = talker;
		if(firstTalker == null) {
			firstTalker = talker;
		}
		
		// check if this sentence was already received
		if(numberOfThisSentence <= tempGsvList.getNumberOfLastSentence()) {
			return;
		}
		
		int numberOfSatellitesInView = Integer.valueOf(getValueString(splitter.next()));
		
		if(numberOfSatellitesInView > 0) {
			while(splitter.hasNext()) {
				String prnStr = splitter.next();
				
				// A standalone field containing '*' can only be the optional trailing field, not a
				// PRN.
				if(prnStr.contains("*")) continue;
				
				prnStr = getValueString(prnStr);
				if(prnStr.equals("0")) {
					// empty satellite entry - skip its remaining three fields
					for(int i=0;i<3;i++) splitter.next();
					continue;
				}
				
				int prn = Integer.valueOf(prnStr);
				if(splitter.hasNext()) {
					
					double elevation;
					double azimuth;
					double snr;
					
					elevation = Double.valueOf(getValueString(splitter.next()));
					
					azimuth = Double.valueOf(getValueString(splitter.next()));
					
					snr = Double.valueOf(getValueString(splitter.next()));
					
					GSV gsv = new GSV(getCurrentTime(), numberOfSatellitesInView, prn, elevation, azimuth, 
							snr, getConstellationFromTalker(talker));
	
					tempGsvList.addGsv(gsv, numberOfThisSentence, getCurrentTime());
				}
			}
		}
	}
	
	protected int getConstellationFromTalker(TalkerIdentificator talkerId) {
		// The codes are: BD and GB give 3, GA gives 4, GL gives 2, and every other talker,
		// including GP and GN, gives 1.
		if(TalkerIdentificator.BD.equals(talkerId)
				|| TalkerIdentificator.GB.equals(talkerId)) {
			return GSV.CONSTELLATION_BEIDOU;
		} else if(TalkerIdentificator.GA.equals(talkerId)) {
			return GSV.CONSTELLATION_GALILEO;
		} else if(TalkerIdentificator.GL.equals(talkerId)) {
			return GSV.CONSTELLATION_GLONASS;
		} else {
			return GSV.CONSTELLATION_GPS;
		}
	}

	protected GSV[] prepareGsvArray(){
		// The GSV list is allowed three times the usual timeout. When the list is missing or
		// stale, an empty array is returned, never null.
		if(tempGsvList != null
				&& tempGsvList.isValid(resources.getInteger(R.integer.nmea_timeout) * 3)) {
			return tempGsvList.getGsvArray();
		}
		return new GSV[0];
	}
	
	private boolean isSatelliteGlonass(int satellitePrn){

		if (satellitePrn >= resources.getInteger(R.integer.glonass_min_prn)
				&& satellitePrn <= resources.getInteger(R.integer.glonass_max_prn)){
			return true;
		} else if (satellitePrn >= resources.getInteger(R.integer.gps_min_prn)
				&& satellitePrn <= resources.getInteger(R.integer.gps_max_prn)) {
			return false;
		} else {
			return false;
		}
		
	}

	protected void parseGsa(SimpleStringSplitter splitter, TalkerIdentificator talker) {
		Date date = new Date();
		// age is wall-clock time taken from Date, independent of getCurrentTime.
		long age = date.getTime();
		int[] satelitesIds = new int[12];

		char fixSelectionMode =  getValueString( splitter.next() ).charAt(0);	// 2 (1) Selection mode
		char fixMode =  getValueString( splitter.next() ).charAt(0); 		// 3 (2) Mode (1 = no fix, 2 = 2D fix, 3 = 3D fix)
		for(int i=0; i<satelitesIds.length; i++){							// 4..15 (3..14)
			// Empty PRN slots become 0.
			satelitesIds[i] = Integer.valueOf(getValueString( splitter.next()));
		}
		
		double pdop = Double.valueOf(getValueString( splitter.next())); 		// 16 (15)
		double hdop = Double.valueOf(getValueString( splitter.next())); 		// 17 (16)
		double vdop = Double.valueOf(getValueString( splitter.next())); 		// 18 (17)
		
		// skip constellation ID for now
		if(splitter.hasNext()) splitter.next();							// 19 (18) GNSS constellation ID

		
		// GSA entries accumulate per talker until getGsa promotes them.
		if(tempGsa == null) {
			tempGsa = new GsaList();
		}
		
		GSA gsa = new GSA(getCurrentTime(), fixSelectionMode, fixMode, satelitesIds, pdop, hdop, vdop, age);
		tempGsa.addGsa(gsa, talker, getCurrentTime());
	}

	private void parseGga(SimpleStringSplitter splitter) {
		Date date = new Date();
		long age = date.getTime();
		Calendar timeUtc = Calendar.getInstance();
		String timeUtcString =  getValueString( splitter.next() );	// 2 (1) UTC of position
		if(timeUtcString.length() > 1){
			timeUtc.set(0,0,0, getValueInt(timeUtcString.substring(0, 2)),
					getValueInt(timeUtcString.substring(2, 4)),
					getValueInt(timeUtcString.substring(4, 6)));
		} else {
			timeUtc.set(0,0,0);
		}
		double latitude = Double.valueOf(getValueString( splitter.next())); // 3 (2) Latitude
		char ns = getValueString( splitter.next()).charAt(0); 				// 4 (3) N or S
		double longitude = Double.valueOf(getValueString( splitter.next()));// 5 (4) Longitude
		char we = getValueString( splitter.next()).charAt(0); 				// 6 (5) E or W
		int fix =  Integer.valueOf(getValueString( splitter.next()));	    // 7 (6) GPS quality indicator (0=invalid; 1=GPS fix (SPS); 2=DGPS fix; 3=PPS fix; 4=Real Time Kinematic; 5=Float RTK; 6=estimated (dead reckoning) (2.3 feature); 7=Manual input mode; 8=Simulation mode)
		int satellitesUsed =  Integer.valueOf(getValueString( splitter.next())); // 8 (7) Number of satellites in use (00-12)
		double hdop = Double.valueOf(getValueString( splitter.next())); 		// 9 (8) Horizontal dilution of precision
		double altitude = Double.valueOf(getValueString( splitter.next())); // 10 (9) Altitude above mean sea level
		splitter.next();// 11 (10) Altitude units (meters)
		double geoidSeparation = Double.valueOf(getValueString( splitter.next()));// 12 (11) Geoid separation
		splitter.next();// 13 (12) Separation units (meters)
		double ageOfDifCorrections = Double.valueOf(getValueString( splitter.next()));		// 14
		// The last field carries the checksum. For example, "0000*4F" gives "0000", and "*4F"
		// alone gives "0".
		String stationId = getValueString( splitter.next()); 				// 15
		
		
		

		gga = new GGA(getCurrentTime(), timeUtc, latitude, ns, longitude, we, fix, satellitesUsed, hdop, altitude, geoidSeparation, ageOfDifCorrections, age, stationId);
	}


}
