/*
 * Exports selected columns of a layer table to a shapefile, writing each column under a new name.
 * dumpToShp validates the mapping and appends the geometry column to both lists. It then opens a
 * temporary VectorDatabase next to the application database and attaches the application database
 * to it. In that order it calls makeTempTable, copyData and createShp, then renameShp.
 * makeTempTable creates <table>_t, copyData fills it, createShp dumps it as <table>_t.* files, and
 * renameShp renames those files to <table>.*. The fields srcColumns, dstColumns and geometryColumn
 * are set at the start of dumpToShp and read by the helpers, so the helpers only work inside that
 * call.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure;

import java.io.File;
import java.io.FileFilter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import dorvoza.AttributeMaxLength;
import dorvoza.Stmt;
import dorvoza.VectorDatabase;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;

/**
 * Klasa eksportująca pomiar do shp
 * 
 * 
 */
public class MappedShpCreator {

	private static final String TAG = "MappedShpCreator";
	private static final boolean DEBUG = false;

	/**
	 * Application database holding the source layer; also attached to the temporary database.
	 */
	private AMLDatabase dataDb;

	/**
	 * Destination column names, paired by index with srcColumns; after dumpToShp both lists end
	 * with geometryColumn.
	 */
	private List<String> dstColumns;

	private List<String> srcColumns;

	private String geometryColumn;

	public MappedShpCreator(AMLDatabase dataDatabaseHelper) {
		this.dataDb = dataDatabaseHelper;
	}

	/**
	 * Preconditions: the table exists, and both mappings are non-empty and of equal size.
	 * Otherwise IllegalArgumentException is thrown before anything is created.
	 */
	public void dumpToShp(MetaDatabaseHelper metaDb,
			String destinationLayerTableName, List<String> srcColumns,
			List<String> dstColumns, String geometryColumn, String encoding,
			File destinationDir) throws SQLException, dorvoza.Exception {
		if (!dataDb.table_exists(destinationLayerTableName)) {
			throw new IllegalArgumentException("Table "
					+ destinationLayerTableName + " does not exist");
		}
		if (srcColumns == null || dstColumns == null || srcColumns.size() == 0
				|| dstColumns.size() == 0) {
			throw new IllegalArgumentException("Mapping columns can not be empty");
		}
		if (srcColumns.size() != dstColumns.size()) {
			throw new IllegalArgumentException(
					"Source columns and destination columns can not have different size");
		}
		// The geometry column is appended to the passed lists themselves, so the caller sees each
		// list grow by one.
		this.geometryColumn = geometryColumn;
		this.srcColumns = srcColumns;
		this.dstColumns = dstColumns;
		this.srcColumns.add(geometryColumn);
		this.dstColumns.add(geometryColumn);

		// Every source column, including the geometry column just added, must exist in the layer
		// table or IllegalStateException is thrown.
		List<String> dataLayerColumns = dataDb.getColumnNames(destinationLayerTableName);
		for (String tableColumn : srcColumns) {
			if (!dataLayerColumns.contains(tableColumn)) {
				throw new IllegalStateException("Table "
						+ destinationLayerTableName + " does not contain "
						+ tableColumn + " column");
			}
		}

		// tworzenie osobnej bazy tymczasowej aby móc zdumpować
		// do shp
		File tempDatabasePath = new File(dataDb.getDbPath() + "-temp");
		// A temporary database left by an earlier export is deleted so openOrCreate starts from an
		// empty file.
		if (tempDatabasePath.exists()) {
			tempDatabasePath.delete();
		}
		VectorDatabase vectorDatabase = new VectorDatabase();
		try {
			vectorDatabase.openOrCreate(tempDatabasePath.getAbsolutePath(), 2);
		} catch (dorvoza.Exception e1) {
			e1.printStackTrace();
			throw e1;
		}
		String attachDB = dataDb.getDbPath();
		try {
			// The application database is attached so copyData can read it as other.<table> inside
			// the temporary database.
			vectorDatabase.attach_other_db(attachDB);

			makeTempTable(destinationLayerTableName, vectorDatabase);
			copyData(destinationLayerTableName, vectorDatabase);
			// odłączenie bazy danych
			vectorDatabase.detach_other_db();

			// dumpShp writes files with base name <table>_t, e.g. plots_t.shp and plots_t.dbf,
			// which renameShp then turns into plots.shp and plots.dbf.
			createShp(metaDb, destinationLayerTableName, encoding, destinationDir,
					vectorDatabase);

			File tempShpFile = new File(destinationDir,
					destinationLayerTableName + "_t" + ".shp");

			renameShp(tempShpFile, destinationLayerTableName);
		} finally {
			// The temporary database is closed and its file deleted whether the export succeeded
			// or threw.
			vectorDatabase.close();
			tempDatabasePath.delete();
		}

	}

	/**
	 * Kopiuje dane z bazy aplikacji aby móc użyć metody do exportu do shp
	 * 
	 * @param destinationLayerTableName
	 * @param vectorDatabase
	 * @throws dorvoza.Exception
	 */
	private void copyData(String destinationLayerTableName,
			VectorDatabase vectorDatabase) throws dorvoza.Exception {
		// Builds e.g. INSERT INTO plots_t(nr,Geometry) SELECT id,geom FROM other.plots; column i
		// of the destination list receives column i of the source list, so the two lists must stay
		// aligned.
		StringBuilder query = new StringBuilder();

		query.append("INSERT INTO ").append(destinationLayerTableName)
				.append('_').append('t').append('(');

		for (int i = 0; i < dstColumns.size(); ++i) {
			if (i != 0) {
				query.append(',');
			}
			query.append(dstColumns.get(i));
		}

		query.append(')');
		query.append(' ').append("SELECT ");

		for (int i = 0; i < srcColumns.size(); ++i) {
			if (i != 0) {
				query.append(',');
			}

			query.append(srcColumns.get(i));
		}

		query.append(' ').append("FROM ").append("other").append('.')
				.append(destinationLayerTableName);

		Stmt stmt = vectorDatabase.prepare(query.toString());
		stmt.step();
		stmt.close();
	}

	/**
	 * Creates <table>_t with destination column names and the types of the source columns at the
	 * same index. The geometry column is left out here and added separately through
	 * AddGeometryColumn, so it is registered as a spatial column.
	 */
	private void makeTempTable(String layerTableName,
			VectorDatabase vectorDatabase) throws SQLException,
			dorvoza.Exception {
		StringBuilder query = new StringBuilder();

		query.append("CREATE TABLE ").append(layerTableName).append('_')
				.append('t').append(' ').append('(');

		// Tworze tabele z kolumnami wybranymi przez uzytkownika
		// przypadkiem moze to byc tez kolumna z geometria
		List<String> srcColumnTypes = getColumnTypes(layerTableName);
		// Example: source columns [id, date, geom] with types [INTEGER, DATE, ...] and destination
		// columns [nr, data, geom] give CREATE TABLE plots_t (nr INTEGER,data TEXT).
		for (int i = 0; i < dstColumns.size(); ++i) {
			if (dstColumns.get(i).equals(geometryColumn)) {
				continue;
			}
			if (i != 0) {
				query.append(',');
			}
			query.append(dstColumns.get(i)).append(' ');

			// kolumny typu DATE tworzone sa jako TEXT
			if (srcColumnTypes
					.get(i)
					.toString()
					.equalsIgnoreCase(LayerVectorAttributeType.DATE.toString())) {
				query.append("TEXT");
			} else {
				query.append(srcColumnTypes.get(i));
			}
		}
		query.append(')').append(';');

		Stmt stmt = vectorDatabase.prepare(query.toString());
		stmt.step();
		stmt.close();
		// dodanie kolumny geometrii funkcja AddGeometryColumn

		query = new StringBuilder();
		// AddGeometryColumn receives the source layer's SRID and geometry type, a coordinate
		// dimension of 2 and 0 for no NOT NULL constraint.
		query.append("SELECT AddGeometryColumn(")
				.append("'").append(layerTableName).append("_t").append("'")
				.append(',').append("'").append(geometryColumn).append("'")
				.append(',').append(getLayerSrid(layerTableName)).append(',')
				.append("'")
				.append(dataDb.get_geometry_type(layerTableName)).append("'")
				.append(',').append(2).append(',').append(0).append(')')
				.append(';');

		stmt = vectorDatabase.prepare(query.toString());
		stmt.step();
		stmt.close();
	}

	/**
	 * Pobiera srid warstwy
	 * 
	 * @param layerTableName
	 *            nazwa warstwy
	 * 
	 * @return srid
	 * 
	 * @throws dorvoza.Exception
	 */
	private int getLayerSrid(String layerTableName) throws dorvoza.Exception {
		// LIKE without wildcards matches the whole name, case-insensitively for ASCII in SQLite. A
		// layer missing from geometry_columns raises IllegalStateException after the statement is
		// closed.
		int result;
		String query = "SELECT srid FROM geometry_columns WHERE f_table_name LIKE '"
				+ layerTableName + "'";
		Stmt stmt = dataDb.prepare(query);

		if (stmt.step()) {
			result = stmt.column_int(0);
		} else {
			stmt.close();
			throw new IllegalStateException(layerTableName
					+ " is not geometry layer");
		}
		stmt.close();

		return result;
	}

	/**
	 * Pobiera typy kolumn tabeli odpowiadajace kolumnom zrodlowym
	 * 
	 * @param layerTableName
	 *            nazwa tabeli
	 * 
	 * @return Lista typow kolumn
	 * 
	 * @throws dorvoza.Exception
	 */
	private List<String> getColumnTypes(String layerTableName)
			throws dorvoza.Exception {
		List<String> result = new ArrayList<String>();
		String query = "PRAGMA table_info(" + layerTableName + ");";
		Stmt stmt = dataDb.prepare(query);

		HashMap<String, String> map = new HashMap<String, String>();

		while (stmt.step()) {
			String columnName = stmt.column_string(1);
			String columnType = stmt.column_string(2);
			map.put(columnName, columnType);
		}
		stmt.close();

		for (String columnName : srcColumns) {
			result.add(map.get(columnName));
		}

		return result;
	}

	/**
	 * Returns true only when dumpShp reports a positive count; the output base path is
	 * outputDir/<table>_t.
	 */
	private boolean createShp(MetaDatabaseHelper metaDb, String layerTableName,
			String encoding, File outputDir, VectorDatabase vectorDatabase)
			throws SQLException {
		boolean result = false;
		int createResult = vectorDatabase.dumpShp(layerTableName + "_t",
				"Geometry",
				new File(outputDir, layerTableName + "_t").getPath(), encoding,
				"NULL", getAttributeMaxLengths(metaDb, layerTableName));
		if (createResult > 0) {
			result = true;
		}
		return result;
	}

	/**
	 * DBF field widths come from the layer's metadata attributes, with geometry attributes
	 * skipped. Multimedia columns get width 254 with their own DBF type. DATE columns get width 12
	 * as character type 'C', matching the TEXT type they receive in makeTempTable. All others use
	 * their metadata length.
	 */
	private AttributeMaxLength[] getAttributeMaxLengths(
			MetaDatabaseHelper metaDb, String layerTableName) throws SQLException {
		AttributeMaxLength[] result;
		List<LayerVectorAttribute> attributesForVectorLayer = QueryHelper
				.getAttributesForVectorLayer(metaDb, layerTableName);
		
		// pomijam atrybuty geometrii
		List <LayerVectorAttribute> attrWithoutGeom = new ArrayList<LayerVectorAttribute>();
		for (LayerVectorAttribute lva : attributesForVectorLayer) {
			if (!LayerVectorAttributeType.isGeometryAttribute(lva.getTypeEnum())) {
				attrWithoutGeom.add(lva);
			}
		}
		
		result = new AttributeMaxLength[attrWithoutGeom.size()];

		for (int i = 0; i < result.length; i++) {
			LayerVectorAttribute vectorAttribute = attrWithoutGeom.get(i);

			char type = LayerVectorAttributeType.getDbfType(vectorAttribute
					.getTypeEnum());
			if (vectorAttribute.getTypeEnum().isMultimedia) {
				result[i] = new AttributeMaxLength(
						vectorAttribute.getColumnName(), 254, type);
			} else if (vectorAttribute.getTypeEnum().equals(LayerVectorAttributeType.DATE)) {
				result[i] = new AttributeMaxLength(vectorAttribute.getColumnName(),
						12, 'C');
			} else {
				result[i] = new AttributeMaxLength(
						vectorAttribute.getColumnName(),
						vectorAttribute.getLength(), type);
			}
		}

		return result;
	}

	/**
	 * Throws if the .shp file is missing. Otherwise it renames every file in the same directory
	 * whose base name equals the temporary one, whatever the extension, e.g. plots_t.prj becomes
	 * plots.prj.
	 */
	private void renameShp(final File shpName, String destinationLayerTableName) {
		if (!shpName.exists()) {
			throw new IllegalStateException("File " + shpName.getAbsolutePath()
					+ " does not exist");
		}

		File[] shpFiles = shpName.getParentFile().listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				String tempTableName = FileHelper.getFileWithoutExtension(
						shpName).getName();
				String currentFileName = FileHelper.getFileWithoutExtension(
						pathname).getName();
				if (currentFileName.equals(tempTableName)) {
					return true;
				} else {
					return false;
				}
			}
		});

		for (File currentFilename : shpFiles) {
			String currentTempName = FileHelper.getFileWithoutExtension(
					currentFilename).getName();
			currentFilename.renameTo(new File(currentFilename.getParent(),
					currentFilename.getName().replace(currentTempName,
							destinationLayerTableName)));
		}
	}

	/**
	 *  Metoda usuwająca tabele tymczasowa z bazy tymczasowej
	 * 
	 * @param layerTableName
	 * 
	 * @throws Exception
	 */
	private void dropTempTable(String layerTableName) throws dorvoza.Exception {
		// Acts on the application database: it closes and reopens it, then drops the named table,
		// and IF EXISTS makes a missing table harmless.
		dataDb.closeDb();
		dataDb.openDb(2);
		String query = "DROP TABLE IF EXISTS " + layerTableName;
		Stmt stmt = dataDb.prepare(query);
		stmt.step();
		stmt.close();
	}
}
