package pl.com.norveno.android.amldata.gotoobjects;

/**
 * Geometry kinds of go-to objects; each is kept in its own table of the vector database.
 */
public enum MLasGotoObjectType {
	POINT("mlas_goto_point"),
	MULTILINESTRING("mlas_goto_multilinestring"),
	MULTIPOLYGON("mlas_goto_multipolygon");

	public final String tableName;

	MLasGotoObjectType(String tableName) {
		this.tableName = tableName;
	}
}
