package pl.com.norveno.android.amldata.dataimport;

import java.util.List;

import dorvoza.Database;

/**
 * Copies the rows whose common_field value (after the INT_NUM move) the project does not have yet (copy_with_int_num_columns_if_not_exists).
 */
public class CopyWithIntNumColumnsIfNotExistsTableImportTask extends SilpTableImportTask {

	public CopyWithIntNumColumnsIfNotExistsTableImportTask(AMLDatabaseImportContext context, Long intNumBase) {
		super(context, intNumBase);
	}

	@Override
	protected void copy(Database database, List<String> columns) throws dorvoza.Exception {
		insertSelect(database, columns, notExistsClause(), isIntNum(commonField));
	}
}
