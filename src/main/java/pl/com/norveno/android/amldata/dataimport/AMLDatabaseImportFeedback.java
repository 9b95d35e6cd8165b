package pl.com.norveno.android.amldata.dataimport;

/**
 * Receives the progress messages and the result of a forest-data import.
 */
public interface AMLDatabaseImportFeedback {
	void onImportProgress(String message);

	void onImportFinish(AMLDatabaseImportResult result);
}
