package dorvoza;

/**
 * Thrown when the text of a shapefile cannot be read in the given charset.
 */
public class EncodingException extends Exception {
	private static final long serialVersionUID = -3306415932170931127L;

	public EncodingException(String inString) {
		super(inString);
	}
}
