package pl.com.norveno.android.libs.gps.nmea;

/** 
 * Talker identifiers that determine which GNSS has been used to produce a sentence.
 */
public enum TalkerIdentificator {
	GP("GPS"), //only gps
	GL("GLONASS"), //glonass only data
	GN("GPS+GLONASS"), //combined glonass and GPS data
	GA("GALILEO"),
	BD("BEIDOU"), //chinese system
	GB("BEIDOU"), //alternative beidou identifier	
	/**
	 * This is the talker for the PLTIT sentence, whose first two letters are "PL".
	 */
	PL("RANGEFINDER");
	public final String description;
	
	private TalkerIdentificator(String description) {
		this.description = description;
	}
	
	/**
	 * Matches the two-letter constant name exactly. Any other name throws
	 * IllegalArgumentException.
	 */
	public static TalkerIdentificator getTalkerIdByName(String name) {
		for(TalkerIdentificator tid : TalkerIdentificator.values()) {
			if(tid.toString().equals(name)) {
				return tid;
			}
		}
		throw new IllegalArgumentException("No such TalkerId");
	}
}
