/*
 * Imports map geometry and data from an optional SILP.db file into the application's vector
 * database, and reports progress and one result code through a feedback callback. startImport
 * resets the saved map placement and the cache file, gets the database and attaches SILP.db from
 * the source directory when it exists. Inside one transaction it then does one of two things: it
 * replaces the chosen data sets (the wood-update modes), or it imports shapefile geometry followed
 * by the attached data. Table copies are driven by XML raw resources whose child tags pick a table
 * import task, and each task gets this object as its context for resources, progress and style
 * definitions. The result variable is set to a failure kind before each phase, so an exception
 * leaves the kind of the phase that failed.
 */
package pl.com.norveno.android.amldata.dataimport;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import dorvoza.Database;
import dorvoza.Stmt;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.DorvoZaDatabaseHelper;
import pl.com.norveno.android.amldata.DorvoZaError;
import pl.com.norveno.android.amldata.DorvoZaExceptionParser;
import pl.com.norveno.android.amldata.silp.SilpUpdateHelper;
import pl.com.norveno.android.libs.commons.content.res.CachedRawResourcesTextReader;
import pl.com.norveno.android.libs.commons.content.res.RawResourcesTextReader;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.cache.VectorDatabaseCache;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Also serves as the AMLDatabaseImportContext handed to the geometry import and to each table
 * import task, so their resource lookups and progress messages go through this instance.
 */
public class AMLDatabaseImportTask implements AMLDatabaseImportContext {

	private static final String TAG = AMLDatabaseImportTask.class.getSimpleName();
	private static final boolean DEBUG = false;

	/**
	 * Used both to attach and detach SILP.db and to replace the ${dbAlias} placeholder in the raw
	 * SQL queries, so every query names the attached schema the same way.
	 */
	public static final String SILP_DB_ALIAS = "SILP_DB";
	public static final String SILP_DB_FILE_NAME = "SILP.db";

	private final AMLDatabaseImportFeedback importFeedback;

	private final File mediaDir;
	private final Resources resources;
	private final RawResourcesTextReader rawResTextReader;
	private final AMLDatabaseImportMode importMode;
	/**
	 * Read only in the wood-update modes; each item's importOption selects one update XML
	 * resource.
	 */
	private final List<AMLDatabaseWoodUpdateItem> updateOptions;
	private final MetaDatabaseHelper dbHelper;

	private static final String CHARSET_NAME_DEFAULT = "UTF-8";
	/**
	 * Null until the first getPredefinedStyleDefinitions call, which fills it and then returns the
	 * same list on later calls.
	 */
	private List<PredefinedMapLayerStyleDefinition> predefinedMapLayerStyleDefinitions;

	public AMLDatabaseImportTask(Context context, AMLDatabaseImportFeedback importFeedback,
			AMLDatabaseImportMode importMode, List<AMLDatabaseWoodUpdateItem> updateOptions,
			MetaDatabaseHelper dbHelper) {
		this.mediaDir = new File(AppProperties.getInstance().getBaseFilePath(),
				context.getString(R.string.multimedia_dir));
		this.updateOptions = updateOptions;
		this.importFeedback = importFeedback;
		this.resources = context.getResources();
		// Raw resource text is decoded as UTF-8; the cached reader is shared by the SQL scripts,
		// the queries and the style lines.
		this.rawResTextReader = new CachedRawResourcesTextReader(context.getResources(),
				CHARSET_NAME_DEFAULT);
		this.importMode = importMode;
		this.dbHelper = dbHelper;
	}

	private boolean deleteCacheDbFiles() {
		return VectorDatabaseCache.deleteDbFile();
	}

	private void updateProgress(String progressMessage) {
		importFeedback.onImportProgress(progressMessage);
	}

	public void startImport(String sourceLocation) {
		// Kept if a failure happens before any phase sets its own kind, for example while getting
		// the database or attaching SILP.db.
		AMLDatabaseImportResult importResult = AMLDatabaseImportResult.FAILED_ON_INITIALIZATION;
		prepareDatabaseBeforeImport();

		AMLDatabase database = null;
		boolean transactionStarted = false;
		boolean silpDbAttached = false;
		try {
			// Whether the database file exists decides only the progress message and whether
			// EMPTY_MODE has old imported data to remove.
			final boolean databaseNeedsCreation = !new File(AppProperties
					.getInstance().getVectorDbPath()).exists();
			if (databaseNeedsCreation) {
				database = createNewDbToImport();
			} else {
				database = prepareExistingDbToImport();
			}

			// Check if attach SILP database
			File silpDb = new File(sourceLocation, SILP_DB_FILE_NAME);
			silpDbAttached = silpDb.exists();
			if (silpDbAttached) {
				DorvoZaDatabaseHelper.attachDatabase(database,
						silpDb.getAbsolutePath(), SILP_DB_ALIAS);
			}

			database.beginTransaction();
			// Set only after beginTransaction returns, so the catch blocks roll back, and the
			// finally block commits, only a transaction that really started.
			transactionStarted = true;

			// The wood-update modes take this branch only when SILP.db is present; without it they
			// fall to the geometry branch. There the duplicate check is skipped, because it runs
			// only in UPDATE_MODE.
			if (silpDbAttached
					&& ((importMode == AMLDatabaseImportMode.UPDATE_WOOD_MODE) || (importMode == AMLDatabaseImportMode.UPDATE_WOOD_MODE_FORCED))) {
				importResult = AMLDatabaseImportResult.FAILED_ON_UPDATING_PROJECT;
				publishProgress(resources.getString(R.string.data_import_remove_existing_data));
				// Old data for every chosen item is removed before any copy starts, all inside the
				// open transaction, so a later failure rolls the removals back as well.
				for (AMLDatabaseWoodUpdateItem item : updateOptions) {
					SilpUpdateHelper.removeOldData(database, item);
				}
				updateDataFromAttachedSilpDb(database, updateOptions);
				importResult = AMLDatabaseImportResult.SUCCESS;
				// The finish is published by the call at the end, after the finally block
				// commits and detaches.
			} else {
				// Check SILP forest ranges duplicates before import it

				boolean validationSuccessful = true;
				if ((silpDbAttached && importMode == AMLDatabaseImportMode.UPDATE_MODE)) {
					validationSuccessful = validateAttachedDatabaseDuplicates(database);
				}

				if (!validationSuccessful) {
					importResult = AMLDatabaseImportResult.FAILED_ON_SILP_DATA_DUPLICATES_CHECK;
					// The return still runs the finally block, which commits the empty transaction
					// and detaches. It skips the publish at the end, so the finish is sent only
					// once.
					publishImportFinish(importResult);
					return;
				} else {
					// EMPTY_MODE on an existing database clears the earlier imported geometry and
					// SILP data before the new import.
					if (!databaseNeedsCreation
							&& (importMode == AMLDatabaseImportMode.EMPTY_MODE)) {
						importResult = AMLDatabaseImportResult.FAILED_ON_REMOVE_EXISTING_DATA;
						removeExistingImportedData(database);
					}
					importResult = AMLDatabaseImportResult.FAILED_ON_GEOMETRY;
					ShpFileImportTaskFactory.getInstance().createTask()
							.importGeometry(database, sourceLocation, this, dbHelper);
					if (silpDbAttached) {
						importResult = AMLDatabaseImportResult.FAILED_ON_SILP_DATA;
						importDataFromAttachedSilpDb(database);
					}
					importResult = AMLDatabaseImportResult.SUCCESS;
				}
			}
		} catch (dorvoza.Exception e) {
			if (transactionStarted) {
				rollbackTransaction(database);
				transactionStarted = false;
			}
			final DorvoZaError dorvozaErrorKind = DorvoZaExceptionParser
					.parse(e);
			Log.e(TAG, "dorvoza.Exception: " + e.toString());
			// More precise result kinds are given only for errors raised during the SILP copy
			// phase; errors in other phases keep their phase kind.
			if (importResult == AMLDatabaseImportResult.FAILED_ON_SILP_DATA) {
				if (dorvozaErrorKind == DorvoZaError.PRIMARY_KEY_MUST_BE_UNIQUE) {
					importResult = AMLDatabaseImportResult.FAILED_ON_SILP_DATA_PRIMARY_KEY;
				} else if (dorvozaErrorKind == DorvoZaError.DATABASE_DISK_IMAGE_IS_MALFORMED) {
					importResult = AMLDatabaseImportResult.FAILED_ON_SILP_DATA_MALFORMED_DB;
				} else {
					e.printStackTrace();
				}
			} else {
				e.printStackTrace();
			}
		} catch (IOException e) {
			if (transactionStarted) {
				rollbackTransaction(database);
				transactionStarted = false;
			}
			Log.e(TAG, "IOException: " + e.toString());
			e.printStackTrace();
		} catch (IllegalStateException e) {
			// A broken import script: roll back and report the phase, so a finish is published.
			if (transactionStarted) {
				rollbackTransaction(database);
				transactionStarted = false;
			}
			Log.e(TAG, "IllegalStateException: " + e.toString());
		} finally {
			// Reached after success and after the early return. Each catch clears the flag after
			// its rollback, so a rolled-back transaction is never committed.
			if (transactionStarted) {
				publishProgress(resources.getString(R.string.shp_import_import_ending));
				try {
					database.commitTransaction();
				} catch (dorvoza.Exception e) {
					e.printStackTrace();
					// A failed commit turns a success into the failure of the last phase. A result
					// that already shows a failure is left as it is.
					if (importResult == AMLDatabaseImportResult.SUCCESS) {
						importResult = silpDbAttached ? AMLDatabaseImportResult.FAILED_ON_SILP_DATA
								: AMLDatabaseImportResult.FAILED_ON_GEOMETRY;
					}
				}
			}
			if (silpDbAttached) {
				try {
					DorvoZaDatabaseHelper.detachDatabase(database,
							SILP_DB_ALIAS);
				} catch (IllegalStateException e) {
					// A detach that fails because the database is locked is ignored. Any other
					// failure is rethrown out of startImport, and then the finish below is not
					// published.
					if ((e.getCause() instanceof dorvoza.Exception)
							&& DorvoZaExceptionParser.parse((dorvoza.Exception) e
									.getCause()) == DorvoZaError.DATABASE_IS_LOCKED) {
						// database is locked, ignore
					} else {
						throw e;
					}
				}
			}
		}
		publishImportFinish(importResult);
	}

	/**
	 * Publishes the same ending message as the commit path, so the progress shown is the same
	 * whether the import ends in commit or rollback. A rollback error is only printed.
	 */
	private void rollbackTransaction(AMLDatabase database) {
		publishProgress(resources.getString(R.string.shp_import_import_ending));
		try {
			database.rollbackTransaction();
		} catch (dorvoza.Exception e) {
			// nothing to do
			e.printStackTrace();
		}
	}

	/**
	 * Runs two SQL scripts from raw resources, first for the geometry and then for the SILP data.
	 * Both run inside the caller's transaction.
	 */
	private void removeExistingImportedData(AMLDatabase database)
			throws dorvoza.Exception {
		publishProgress(resources.getString(R.string.data_import_remove_existing_data));
		database.exec(rawResTextReader
				.readText(R.raw.aml_import_remove_imported_geometry), null);
		database.exec(rawResTextReader
				.readText(R.raw.aml_import_remove_imported_silp_data), null);
	}

	/**
	 * The query lists duplicates, so any returned row means the check failed: the method returns
	 * true only when the first step finds no row. The statement is closed even if step throws.
	 */
	private boolean validateAttachedDatabaseDuplicates(AMLDatabase database)
			throws IOException, dorvoza.Exception {
		final String query = rawResTextReader.readText(
				R.raw.aml_import_silp_forest_range_duplicates_check)
				.replace("${dbAlias}", AMLDatabaseImportTask.SILP_DB_ALIAS);
		boolean result;
		Stmt statement = database.prepare(query);
		try {
			result = statement.step();
		} finally {
			statement.close();
		}
		return !result;
	}

	private void importDataFromAttachedSilpDb(Database database)
			throws IOException, dorvoza.Exception {
		// Passing -1 for both counters makes the parser take the total from the resource's own
		// children_count attribute.
		execImportFromAttachedSilpDb(database, R.raw.aml_import_silp_plan, -1,
				-1);
	}

	private void updateDataFromAttachedSilpDb(Database database,
			List<AMLDatabaseWoodUpdateItem> updateOptions)
			throws IOException, dorvoza.Exception {
		// The running counter begins at -1, and each call returns its last index to the next call,
		// so the percentage keeps rising across resources. Example: children_count values 3 and 2
		// give a total of 5; the tags show 0, 20, 40, then 60, 80 percent.
		int numberOfTables = countNumberOfTables(updateOptions);
		int numberOfProcessedTables = -1;
		for (AMLDatabaseWoodUpdateItem item : updateOptions) {
			numberOfProcessedTables = execImportFromAttachedSilpDb(database,
					getResourceOfUpdate(item), numberOfTables,
					numberOfProcessedTables);
		}
	}

	private int countNumberOfTables(List<AMLDatabaseWoodUpdateItem> updateOptions)
			throws IOException {
		int result = 0;
		for (AMLDatabaseWoodUpdateItem item : updateOptions) {
			result += getNumberOfTables(item);
		}
		return result;
	}

	/**
	 * Reads only the root element's children_count; Integer.valueOf needs this attribute to be a
	 * plain integer. Items without a resource count as 0.
	 */
	private int getNumberOfTables(AMLDatabaseWoodUpdateItem item)
			throws IOException {
		Integer resource = getResourceOfUpdate(item);
		if (resource == -1) {
			return 0;
		}
		XmlPullParser parser = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			parser = factory.newPullParser();
			InputStream is = resources.openRawResource(resource);
			try {
				// Disable namespace processing.
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES,
						false);
				parser.setInput(is, null);
				parser.nextTag();
				return (Integer.valueOf(parser.getAttributeValue(null,
						"children_count")));
			} finally {
				is.close();
			}
		} catch (XmlPullParserException e) {
			if (parser != null) {
				Log.e(TAG,
						new StringBuilder()
								.append("Error in line number: ")
								.append(parser.getLineNumber()).toString());
			}
			// The parse error is rethrown unchecked; startImport rolls back and reports the phase.
			throw new IllegalStateException("XmlPullParserException: "
					+ e.getMessage(), e);
		}
	}

	/**
	 * Options not listed in the switch give -1, which both callers treat as nothing to import.
	 */
	private Integer getResourceOfUpdate(AMLDatabaseWoodUpdateItem item) {
		switch (item.importOption) {
		case ZESTAWIENIA:
			return R.raw.aml_update_silp_zestawienia;
		case ZLECENIA:
			return R.raw.aml_update_silp_zlecenia;
		case PLANY:
			return R.raw.aml_update_silp_plany;
		case PLANYPROJ:
			return R.raw.aml_update_silp_projekty_planow;
		case MAGAZYN:
			return R.raw.aml_update_silp_magazyn;
		}
		return -1;
	}

	/**
	 * Puts the parser on the root start tag before passing it on; the resource stream is closed
	 * even when parsing or the import throws.
	 */
	private int execImportFromAttachedSilpDb(Database database,
			Integer resource, int numberOfTables, int numberOfProcessedTables)
			throws IOException, dorvoza.Exception {
		if (resource == -1) {
			return 0;
		}
		XmlPullParser parser = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			parser = factory.newPullParser();
			InputStream is = resources.openRawResource(resource);
			try {
				// Disable namespace processing.
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES,
						false);
				parser.setInput(is, null);
				parser.nextTag();

				return importDataFromAttachedSilpDbWithXmlParser(database,
						parser, numberOfTables, numberOfProcessedTables);
			} finally {
				is.close();
			}
		} catch (XmlPullParserException e) {
			if (parser != null) {
				Log.e(TAG,
						new StringBuilder()
								.append("Error in line number: ")
								.append(parser.getLineNumber()).toString());
			}
			throw new IllegalStateException("XmlPullParserException: "
					+ e.getMessage(), e);
		}
	}

	private int importDataFromAttachedSilpDbWithXmlParser(Database database,
			XmlPullParser parser, int numberOfTables,
			int numberOfProcessedTables) throws XmlPullParserException,
			IOException, dorvoza.Exception {
		AMLDatabaseImportContext context = this;

		// A root other than silp_table_import throws XmlPullParserException, which the caller
		// turns into an IllegalStateException.
		parser.require(XmlPullParser.START_TAG, null, "silp_table_import");
		String children_count = parser.getAttributeValue(null, "children_count");
		// -1 means the caller has no overall total, so the root's own count is used and numbering
		// starts again.
		if (numberOfTables == -1) {
			numberOfTables = Integer.valueOf(children_count);
			numberOfProcessedTables = -1;
		}
		String importProgressMessage = resources
				.getString(R.string.silp_import_import_data);

		// base value for the INT_NUM columns
		Long intNumBase = prepareIntNumBaseValue(database);
		if (intNumBase == null) {
			throw new IllegalStateException(
					"Problem with INT_NUM base generation.");
		}

		// parse configuration xml document
		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			// Only start tags count as table steps. The counter goes up before the table is
			// imported, so the first table shows 0 percent.
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			numberOfProcessedTables++;
			// Integer division rounds down; for example step 3 of 8 shows 37. The message resource
			// must hold one integer placeholder.
			publishProgress(String.format(importProgressMessage,
					numberOfProcessedTables * 100 / numberOfTables));
			if (StringUtils.equals(parser.getName(), "full_copy")) {
				new FullCopyTableImportTask(context).importData(database,
						parser);
			} else if (StringUtils.equals(parser.getName(),
					"copy_if_not_exists")) {
				new CopyIfNotExistsOfSilpTableImportTask(context).importData(
						database, parser);
			} else if (StringUtils.equals(parser.getName(),
					"full_copy_with_int_num_columns")) {
				new FullCopyWithIntNumColumnsTableImportTask(context, intNumBase)
						.importData(database, parser);
			} else if (StringUtils.equals(parser.getName(),
					"partial_copy_with_int_num_columns")) {
				new PartialCopyWithIntNumColumnsTableImportTask(context, intNumBase)
						.importData(database, parser);
			} else if (StringUtils
					.equals(parser.getName(),
							"copy_with_int_num_columns_if_not_exists")) {
				new CopyWithIntNumColumnsIfNotExistsTableImportTask(context,
						intNumBase).importData(database, parser);
			} else {
				// An unknown tag ends the whole import; startImport catches the exception and
				// rolls back the transaction.
				throw new IllegalStateException("Unexpected tag name: "
						+ parser.getName());
			}

		}
		// Returns the index of the last counted tag, not a count; starting from -1, three tags
		// return 2.
		return numberOfProcessedTables;
	}

	/**
	 * Returns null when the query gives no row. A second row throws, because the INT_NUM base must
	 * come from exactly one row.
	 */
	private Long prepareIntNumBaseValue(Database database)
			throws dorvoza.Exception {
		Long result = null;
		final String query = rawResTextReader.readText(
				R.raw.aml_import_silp_select_int_num_base).replace(
				"${dbAlias}", AMLDatabaseImportTask.SILP_DB_ALIAS);

		Stmt statement = database.prepare(query);
		try {
			if (statement.step()) {
				result = statement.column_long(0);
				if (statement.step()) {
					throw new IllegalStateException(
							"More than one result of INT_NUM base selection.");
				}
			}
		} finally {
			statement.close();
		}

		return result;
	}

	private AMLDatabase prepareExistingDbToImport() throws dorvoza.Exception,
			IOException {
		// Both prepare methods return the same singleton; they differ only in the progress message
		// shown.
		publishProgress(resources
				.getString(R.string.data_import_prepare_db));
		return AMLDatabase.getInstance();
	}

	private AMLDatabase createNewDbToImport() throws dorvoza.Exception,
			IOException {
		publishProgress(resources.getString(R.string.data_import_create_structure));
		return AMLDatabase.getInstance();
	}

	private void prepareDatabaseBeforeImport() {
		// Resets the saved map placement before the import. The cache file is deleted only when
		// the default database file exists.
		AppProperties.getInstance().setLastMapPlacement(0, 0, -1, 0);
		if (new File(AMLDatabase.getDbPathDefault()).exists()) {
			deleteCacheDbFiles();
		}
	}

	private void publishImportFinish(AMLDatabaseImportResult importResult) {
		importFeedback.onImportFinish(importResult);
	}

	@Override
	public String getResourceEntryName(int id) {
		return resources.getResourceEntryName(id);
	}

	@Override
	public String getStringResources(int resourceId) {
		return resources.getString(resourceId);
	}

	@Override
	public String getTextFromRawResources(int resourceId) {
		return rawResTextReader.readText(resourceId);
	}

	@Override
	public void publishProgress(String message) {
		updateProgress(message);
	}

	@Override
	public List<PredefinedMapLayerStyleDefinition> getPredefinedStyleDefinitions() {
		// Each line must split on ';' into exactly three fields, and other lines are logged and
		// skipped. String.split drops trailing empty strings, so a line like "a;b;" gives two
		// fields and is skipped.
		if (predefinedMapLayerStyleDefinitions == null) {
			final List<String> predefinedStylesLines = rawResTextReader
					.readLines(R.raw.layer_styles);
			this.predefinedMapLayerStyleDefinitions = new ArrayList<PredefinedMapLayerStyleDefinition>(
					predefinedStylesLines.size());
			for (String styleLine : predefinedStylesLines) {
				String[] splitStyleDefinition = styleLine.split(";");
				if (splitStyleDefinition.length == 3) {
					this.predefinedMapLayerStyleDefinitions
							.add(new PredefinedMapLayerStyleDefinition(
									splitStyleDefinition[0],
									splitStyleDefinition[1],
									splitStyleDefinition[2]));
				} else {
					Log.w(TAG,
							"Invalid predefined style definition, skipping");
				}
			}
		}
		return predefinedMapLayerStyleDefinitions;
	}

}
