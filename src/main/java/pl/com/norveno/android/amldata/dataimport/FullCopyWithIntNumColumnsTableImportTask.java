package pl.com.norveno.android.amldata.dataimport;

import java.util.List;

import dorvoza.Database;

/**
 * Copies all rows, moving the INT_NUM columns by the base (full_copy_with_int_num_columns).
 */
public class FullCopyWithIntNumColumnsTableImportTask extends SilpTableImportTask {

	public FullCopyWithIntNumColumnsTableImportTask(AMLDatabaseImportContext context, Long intNumBase) {
		super(context, intNumBase);
	}

	@Override
	protected void copy(Database database, List<String> columns) throws dorvoza.Exception {
		insertSelect(database, columns, null, false);
	}
}
