package dorvoza;

/**
 * Receives the rows of {@link Database#exec(String, Callback)}.
 */
public interface Callback {
	void columns(String[] coldata);

	void types(String[] types);

	/**
	 * @return true to stop the query
	 */
	boolean newrow(String[] rowdata);
}
