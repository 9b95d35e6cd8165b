/*
 * Copies every row of the package table into the project table, unfiltered and with no INT_NUM
 * shift, because the base passed up is null.
 */
package pl.com.norveno.android.amldata.dataimport;

import java.util.List;

import dorvoza.Database;

/**
 * Copies all rows (full_copy).
 */
public class FullCopyTableImportTask extends SilpTableImportTask {

	public FullCopyTableImportTask(AMLDatabaseImportContext context) {
		super(context, null);
	}

	@Override
	protected void copy(Database database, List<String> columns) throws dorvoza.Exception {
		insertSelect(database, columns, null, false);
	}
}
