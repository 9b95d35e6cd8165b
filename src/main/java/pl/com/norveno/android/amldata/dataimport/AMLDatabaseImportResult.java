/*
 * Pairs each import outcome with a string resource id fixed at construction; callers map an
 * outcome to its message through the static getter.
 */
package pl.com.norveno.android.amldata.dataimport;

import pl.com.norveno.android.libs.mlas.R;

/**
 * Outcome of a forest-data import; {@link #getInfoResourceId} gives the message shown for it.
 */
public enum AMLDatabaseImportResult {
	/**
	 * SUCCESS is the only constant not named FAILED_ON_*.
	 */
	SUCCESS(R.string.aml_import_result_success),
	FAILED_ON_INITIALIZATION(R.string.aml_import_result_failed_on_initialization),
	FAILED_ON_GEOMETRY(R.string.aml_import_result_failed_on_geometry),
	FAILED_ON_REMOVE_EXISTING_DATA(R.string.aml_import_result_failed_on_remove_existing_data),
	FAILED_ON_SILP_DATA(R.string.aml_import_result_failed_on_silp_data),
	FAILED_ON_SILP_DATA_DUPLICATES_CHECK(R.string.aml_import_result_failed_on_silp_data_duplicates_check),
	FAILED_ON_SILP_DATA_MALFORMED_DB(R.string.aml_import_result_failed_on_silp_data_malformed_db),
	FAILED_ON_SILP_DATA_NO_DB(R.string.aml_import_result_failed_on_silp_data_no_db),
	FAILED_ON_SILP_DATA_PRIMARY_KEY(R.string.aml_import_result_failed_on_silp_data_primary_key),
	FAILED_ON_UNPACK(R.string.aml_import_result_failed_on_unpack),
	FAILED_ON_INVALID_ZIP(R.string.aml_import_result_failed_on_invalid_zip),
	FAILED_ON_UPDATING_PROJECT(R.string.aml_import_result_failed_on_updating_project),
	FAILED_ON_UPDATE_DATA_RANGE_NOT_MATCH(R.string.aml_import_result_failed_on_update_data_range_not_match);

	/**
	 * A string resource id from R.string, read only by getInfoResourceId.
	 */
	private final int infoResourceId;

	AMLDatabaseImportResult(int infoResourceId) {
		this.infoResourceId = infoResourceId;
	}

	/**
	 * Takes the result as a parameter; a null result throws NullPointerException, as there is no
	 * default id.
	 */
	public static int getInfoResourceId(AMLDatabaseImportResult result) {
		return result.infoResourceId;
	}
}
