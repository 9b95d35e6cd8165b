package pl.com.norveno.android.amldata.dataimport;

import java.util.List;

import dorvoza.Database;

/**
 * Copies the rows whose common_field value the project does not have yet (copy_if_not_exists).
 */
public class CopyIfNotExistsOfSilpTableImportTask extends SilpTableImportTask {

	public CopyIfNotExistsOfSilpTableImportTask(AMLDatabaseImportContext context) {
		super(context, null);
	}

	@Override
	protected void copy(Database database, List<String> columns) throws dorvoza.Exception {
		insertSelect(database, columns, notExistsClause(), isIntNum(commonField));
	}
}
