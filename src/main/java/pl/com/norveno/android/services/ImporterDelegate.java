package pl.com.norveno.android.services;

import android.content.Context;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;

/**
 * The side of an import that stores layers and tells about the result.
 */
public interface ImporterDelegate {

	MetaDatabaseHelper getHelper();

	void onImportFinished(boolean successful);

	void onTableExists(String tableName);

	void onTableNameExists(String tableName);

	void onTooManyRasters(int filesInDirectoryQuantity);

	Context getContext();
}
