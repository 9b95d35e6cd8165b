package dorvoza;

/**
 * Width and DBF type of one column written by {@link VectorDatabase#dumpShp}.
 */
public class AttributeMaxLength {
	public final String column;
	public final int length;
	public final char dbfType;

	public AttributeMaxLength(String column, int length, char dbfType) {
		this.column = column;
		this.length = length;
		this.dbfType = dbfType;
	}
}
