package pl.com.norveno.android.amldata.dataimport;

import java.util.List;

import dorvoza.Database;

/**
 * Copies the rows whose common_field value is in the package table based_on, moving the INT_NUM columns by the base (partial_copy_with_int_num_columns).
 */
public class PartialCopyWithIntNumColumnsTableImportTask extends SilpTableImportTask {

	public PartialCopyWithIntNumColumnsTableImportTask(AMLDatabaseImportContext context, Long intNumBase) {
		super(context, intNumBase);
	}

	@Override
	protected void copy(Database database, List<String> columns) throws dorvoza.Exception {
		insertSelect(database, columns, "s." + quote(commonField) + " IN (SELECT b." + quote(commonField) + " FROM " + AMLDatabaseImportTask.SILP_DB_ALIAS + "." + quote(basedOn) + " b)", false);
	}
}
