package pl.com.norveno.android.amldata.dataimport;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import dorvoza.Database;
import dorvoza.Stmt;

/**
 * Base of the tasks that copy one table of the attached SILP database (alias SILP_DB) into the main
 * database, as one element of an aml_import_silp_* / aml_update_silp_* script describes it:
 * <ul>
 * <li>table_name - the table; a table the package lacks is skipped, a table the project lacks is
 * created from the package's definition;</li>
 * <li>int_num_columns (','-separated) or child int_num_column elements with a name - id columns
 * whose values are moved by the import's INT_NUM base, so ids of several packages do not clash;</li>
 * <li>common_field - the key compared with existing rows (copy_if_not_exists variants);</li>
 * <li>based_on - a package table: only rows whose common_field value is there are copied
 * (partial copy).</li>
 * </ul>
 * Only columns present in both databases are copied. The element is read up to its end tag.
 */
abstract class SilpTableImportTask {

	protected final AMLDatabaseImportContext context;
	protected final Long intNumBase;

	protected String tableName;
	protected String commonField;
	protected String basedOn;
	protected final Set<String> intNumColumns = new LinkedHashSet<String>();

	SilpTableImportTask(AMLDatabaseImportContext context, Long intNumBase) {
		this.context = context;
		this.intNumBase = intNumBase;
	}

	public void importData(Database database, XmlPullParser parser)
			throws XmlPullParserException, IOException, dorvoza.Exception {
		readElement(parser);

		if (tableName == null || tableName.length() == 0) {
			throw new XmlPullParserException("Missing " + SilpImportXmlElement.table_name_attribute
					+ " in " + parser.getName(), parser, null);
		}
		String createSql = selectSingleString(database,
				"SELECT sql FROM " + AMLDatabaseImportTask.SILP_DB_ALIAS + ".sqlite_master WHERE type = 'table' AND name = ?",
				tableName);
		if (createSql == null) {
			// this package carries no such data
			return;
		}
		if (selectSingleString(database, "SELECT name FROM main.sqlite_master WHERE type = 'table' AND name = ?",
				tableName) == null) {
			database.exec(createSql, null);
		}
		List<String> columns = commonColumns(database);
		if (columns.isEmpty()) {
			return;
		}
		copy(database, columns);
	}

	/**
	 * Runs the INSERT ... SELECT for the given columns.
	 */
	protected abstract void copy(Database database, List<String> columns) throws dorvoza.Exception;

	private void readElement(XmlPullParser parser) throws XmlPullParserException, IOException {
		tableName = parser.getAttributeValue(null, SilpImportXmlElement.table_name_attribute);
		commonField = parser.getAttributeValue(null, SilpImportXmlElement.common_field_attribute);
		basedOn = parser.getAttributeValue(null, SilpImportXmlElement.based_on_attribute);
		String intNums = parser.getAttributeValue(null, SilpImportXmlElement.int_num_columns_attribute);
		if (intNums != null) {
			for (String column : intNums.split(",")) {
				if (column.trim().length() > 0) {
					intNumColumns.add(column.trim().toLowerCase(Locale.ENGLISH));
				}
			}
		}
		int depth = parser.getDepth();
		while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
			if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("Unexpected end of document", parser, null);
			}
			if (parser.getEventType() == XmlPullParser.START_TAG
					&& SilpImportXmlElement.int_num_column_tag.equals(parser.getName())) {
				String name = parser.getAttributeValue(null, SilpImportXmlElement.name_attribute);
				if (name != null) {
					intNumColumns.add(name.trim().toLowerCase(Locale.ENGLISH));
				}
			}
		}
	}

	private List<String> commonColumns(Database database) throws dorvoza.Exception {
		List<String> source = tableColumns(database, AMLDatabaseImportTask.SILP_DB_ALIAS);
		List<String> target = tableColumns(database, "main");
		List<String> result = new ArrayList<String>();
		for (String column : source) {
			for (String existing : target) {
				if (existing.equalsIgnoreCase(column)) {
					result.add(column);
					break;
				}
			}
		}
		return result;
	}

	private List<String> tableColumns(Database database, String schema) throws dorvoza.Exception {
		List<String> columns = new ArrayList<String>();
		Stmt stmt = database.prepare("PRAGMA " + schema + ".table_info(" + quote(tableName) + ")");
		try {
			while (stmt.step()) {
				columns.add(stmt.column_string(1));
			}
		} finally {
			stmt.close();
		}
		return columns;
	}

	private static String selectSingleString(Database database, String sql, String value) throws dorvoza.Exception {
		Stmt stmt = database.prepare(sql);
		try {
			stmt.bind(1, value);
			return stmt.step() ? stmt.column_string(0) : null;
		} finally {
			stmt.close();
		}
	}

	protected static String quote(String identifier) {
		return "\"" + identifier.replace("\"", "\"\"") + "\"";
	}

	protected boolean isIntNum(String column) {
		return intNumBase != null && intNumColumns.contains(column.toLowerCase(Locale.ENGLISH));
	}

	/** The value copied for column of the source row s: moved by the base for INT_NUM columns. */
	protected String sourceValue(String column) {
		return isIntNum(column) ? "(s." + quote(column) + " + ?)" : "s." + quote(column);
	}

	/**
	 * Builds and runs INSERT INTO main.table (columns) SELECT values FROM SILP_DB.table s [where];
	 * the where clause may hold one more INT_NUM placeholder (whereUsesBase).
	 */
	protected void insertSelect(Database database, List<String> columns, String where, boolean whereUsesBase)
			throws dorvoza.Exception {
		StringBuilder target = new StringBuilder();
		StringBuilder values = new StringBuilder();
		int baseParams = 0;
		for (String column : columns) {
			if (target.length() > 0) {
				target.append(", ");
				values.append(", ");
			}
			target.append(quote(column));
			values.append(sourceValue(column));
			if (isIntNum(column)) {
				baseParams++;
			}
		}
		if (whereUsesBase) {
			baseParams++;
		}
		String sql = "INSERT INTO main." + quote(tableName) + " (" + target + ") SELECT " + values + " FROM "
				+ AMLDatabaseImportTask.SILP_DB_ALIAS + "." + quote(tableName) + " s"
				+ (where == null ? "" : " WHERE " + where);
		Stmt stmt = database.prepare(sql);
		try {
			for (int i = 1; i <= baseParams; i++) {
				stmt.bind(i, intNumBase.longValue());
			}
			stmt.step();
		} finally {
			stmt.close();
		}
	}

	/** NOT EXISTS over common_field; it holds one base placeholder when common_field is an INT_NUM column. */
	protected String notExistsClause() {
		return "NOT EXISTS (SELECT 1 FROM main." + quote(tableName) + " m WHERE m." + quote(commonField) + " = "
				+ sourceValue(commonField) + ")";
	}
}
