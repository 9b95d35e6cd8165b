package dorvoza;

/**
 * Checked exception of the database wrapper; it carries the SQLite message.
 */
public class Exception extends java.lang.Exception {
	private static final long serialVersionUID = 5236512478031264119L;

	public Exception(String inString) {
		super(inString);
	}
}
