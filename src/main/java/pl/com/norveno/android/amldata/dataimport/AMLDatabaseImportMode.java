package pl.com.norveno.android.amldata.dataimport;

/**
 * How a forest-data package goes into the vector database: into an emptied database, added to the
 * present data, or as an update of the wood data (forced: without the version check).
 */
public enum AMLDatabaseImportMode {
	EMPTY_MODE,
	UPDATE_MODE,
	UPDATE_WOOD_MODE,
	UPDATE_WOOD_MODE_FORCED
}
