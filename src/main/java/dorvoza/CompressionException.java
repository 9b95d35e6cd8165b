/*
 * Checked exception that carries only a caller-supplied message, with no constructor for a cause.
 */
package dorvoza;

public class CompressionException extends Exception {
	/**
	 * Generated serial version id
	 */
	private static final long serialVersionUID = 7974743079072507621L;

	public CompressionException(String inString) {
		super(inString);
	}
}
