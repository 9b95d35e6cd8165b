package dorvoza;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.file.Files;
import java.util.Locale;

import pl.com.norveno.android.libs.commons.lang.StringUtils;

/**
 * SpatiaLite database: vector layers with a geometry column, shapefile import and export,
 * transactions and an attached second database (alias "other").
 */
public class VectorDatabase extends Database {

	/** Alias of the database attached by {@link #attach_other_db(String)}. */
	public static final String ATTACHED_DB_ALIAS = "other";

	private static final String PK_COLUMN = "PK_UID";

	private static final String GEOMETRY_COLUMN = "Geometry";

	private static final String[] GEOMETRY_TYPE_NAMES = {"GEOMETRY", "POINT", "LINESTRING", "POLYGON",
			"MULTIPOINT", "MULTILINESTRING", "MULTIPOLYGON", "GEOMETRYCOLLECTION"};

	/** a transaction opened by beginTransaction is open */
	private boolean inTransaction;

	/**
	 * Table name made from a layer name: diacritics replaced, whitespace, dots and hyphens turned
	 * into underscores, lower case, other characters dropped and "v" put before a leading digit.
	 */
	public static String getNormalizedTableName(String layerName) {
		return StringUtils.normalizeStringForDb(StringUtils.normalizeWhitespaceAndCapitalization(layerName.trim()));
	}

	/**
	 * Opens the file, creating it when missing; a new file gets SpatiaLite's metadata tables.
	 */
	@Override
	public void openOrCreate(String filename, int mode) throws Exception {
		File file = new File(filename);
		boolean created = !file.exists() || file.length() == 0;
		super.openOrCreate(filename, mode);
		if (created) {
			spatialite_create();
		}
	}

	/**
	 * Creates SpatiaLite's metadata tables (all known reference systems) in a new file.
	 */
	public void spatialite_create() throws Exception {
		exec("SELECT InitSpatialMetadata(1)", null);
	}

	public void beginTransaction() throws Exception {
		exec("BEGIN", null);
		inTransaction = true;
	}

	public void commitTransaction() throws Exception {
		inTransaction = false;
		exec("COMMIT", null);
	}

	public void rollbackTransaction() throws Exception {
		inTransaction = false;
		exec("ROLLBACK", null);
	}

	public void attach_other_db(String path) throws Exception {
		runWithArgs("ATTACH DATABASE ? AS " + ATTACHED_DB_ALIAS, path);
	}

	public void detach_other_db() throws Exception {
		exec("DETACH DATABASE " + ATTACHED_DB_ALIAS, null);
	}

	/**
	 * Copies the rows of a table of the attached database into the same-named table of the main
	 * one.
	 *
	 * @param colNames target columns, comma separated
	 * @param colExprs source expressions, comma separated, in the same order
	 */
	public void copy_table_from_attached_db(String table, String colNames, String colExprs) throws Exception {
		exec("INSERT INTO main." + quote(table) + " (" + colNames + ") SELECT " + colExprs + " FROM "
				+ ATTACHED_DB_ALIAS + "." + quote(table), null);
	}

	public void add_column_to_table(String table, String column, String type) throws Exception {
		exec("ALTER TABLE " + quote(table) + " ADD COLUMN " + quote(column) + " " + type, null);
	}

	/**
	 * Drops a table with its spatial index and its geometry_columns entry. A missing table is no
	 * error.
	 */
	public void drop_table(String table, String geomColumn) throws Exception {
		if (!table_exists(table)) {
			return;
		}
		runWithArgs("SELECT DisableSpatialIndex(?, ?)", table, geomColumn);
		runWithArgs("SELECT DiscardGeometryColumn(?, ?)", table, geomColumn);
		exec("DROP TABLE IF EXISTS " + quote("idx_" + table + "_" + geomColumn), null);
		exec("DROP TABLE IF EXISTS " + quote(table), null);
	}

	public boolean table_exists(String table) {
		try {
			return firstString("SELECT name FROM sqlite_master WHERE type='table' AND lower(name)=lower(?)",
					table) != null;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean column_exists_in_table(String table, String column) {
		try {
			Stmt stmt = prepare("PRAGMA table_info(" + quote(table) + ")");
			try {
				while (stmt.step()) {
					if (column.equalsIgnoreCase(stmt.column_string(1))) {
						return true;
					}
				}
			} finally {
				stmt.close();
			}
		} catch (Exception e) {
			// an unreadable table has no columns
		}
		return false;
	}

	/**
	 * @return the geometry type of the table's geometry column as in AddGeometryColumn (e.g.
	 *         "MULTIPOLYGON"), or null for a table without one
	 */
	public String get_geometry_type(String table) throws Exception {
		String code = firstString("SELECT geometry_type FROM geometry_columns WHERE lower(f_table_name)=lower(?)",
				table);
		if (code == null) {
			return null;
		}
		int type = Integer.parseInt(code) % 1000;
		return type >= 0 && type < GEOMETRY_TYPE_NAMES.length ? GEOMETRY_TYPE_NAMES[type] : null;
	}

	/**
	 * @return the proj4 definition of the reference system, or null when it is unknown
	 */
	public String getProj4StringFor(int srid) {
		try {
			Stmt stmt = prepare("SELECT proj4text FROM spatial_ref_sys WHERE srid = ?");
			try {
				stmt.bind(1, srid);
				return stmt.step() ? stmt.column_string(0) : null;
			} finally {
				stmt.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Average number of vertices of the table's geometries.
	 */
	public double getAvgGeomPointNum(String table) throws Exception {
		return firstDouble("SELECT AVG(ST_NPoints(" + GEOMETRY_COLUMN + ")) FROM " + quote(table));
	}

	/**
	 * Average size of the table's geometries: the longer side of their bounding boxes, in map
	 * units.
	 */
	public double getAvgGeomSize(String table) throws Exception {
		return firstDouble("SELECT AVG(MAX(MbrMaxX(" + GEOMETRY_COLUMN + ") - MbrMinX(" + GEOMETRY_COLUMN
				+ "), MbrMaxY(" + GEOMETRY_COLUMN + ") - MbrMinY(" + GEOMETRY_COLUMN + "))) FROM " + quote(table));
	}

	public boolean importShapefile(File shpFile, String table, int srid, String charset) throws Exception {
		return importShapefile(shpFile, table, srid, charset, false, false);
	}

	/**
	 * Imports a shapefile into a new table with PK_UID, a Geometry column and a spatial index.
	 *
	 * @param coerce2D drops Z and M values
	 * @param compressed stores compressed geometries
	 * @return true when the table was made
	 * @throws EncodingException when the attribute text cannot be read in the charset
	 * @throws InvalidShapeException when the file is not a readable shapefile
	 */
	public boolean importShapefile(File shpFile, String table, int srid, String charset, boolean coerce2D,
			boolean compressed) throws Exception {
		String base = shpFile.getPath();
		if (base.toLowerCase(Locale.ENGLISH).endsWith(".shp")) {
			base = base.substring(0, base.length() - 4);
		}
		if (!Charset.isSupported(charset)) {
			throw new EncodingException("Unsupported charset " + charset);
		}
		File dbf = sibling(base, ".dbf");
		if (!shpFile.exists() || sibling(base, ".shx") == null || dbf == null) {
			throw new InvalidShapeException("Incomplete shapefile " + shpFile);
		}
		// ImportSHP runs in a transaction of its own (rolled back when it fails), which cannot
		// nest: the caller's open transaction is committed first and opened again after it.
		// 'SAME' keeps the names as given (PK_UID, Geometry) and as the DBF has them. Lines and
		// polygons are loaded as MULTILINESTRING/MULTIPOLYGON even when every shape has one part,
		// as the layers' tables hold them.
		String geomType = geometryTypeToLoad(shpFile);
		boolean reopen = inTransaction;
		if (reopen) {
			exec("COMMIT", null);
		}
		String rows;
		try {
			rows = firstString("SELECT ImportSHP(?, ?, ?, ?, ?, ?, ?, ?, ?, 1, 0, 'SAME')", base, table, charset,
					srid, GEOMETRY_COLUMN, PK_COLUMN, geomType, coerce2D ? 1 : 0, compressed ? 1 : 0);
		} finally {
			if (reopen) {
				exec("BEGIN", null);
			}
		}
		if (rows == null || Long.parseLong(rows) < 0) {
			if (!decodes(dbf, charset)) {
				throw new EncodingException("Attributes of " + shpFile.getName() + " are not " + charset);
			}
			throw new InvalidShapeException("Cannot import " + shpFile.getName());
		}
		return table_exists(table);
	}

	/**
	 * Writes a table to a shapefile (path without extension).
	 *
	 * @param geomType the geometry type to write, or "NULL" for the table's own
	 * @param maxLen widths of text columns in the DBF; may be null
	 * @return the number of features written, 0 on failure
	 */
	public int dumpShp(String table, String geomCol, String path, String charset, String geomType,
			AttributeMaxLength[] maxLen) {
		try {
			String rows;
			if (geomType == null || "NULL".equalsIgnoreCase(geomType)) {
				rows = firstString("SELECT ExportSHP(?, ?, ?, ?)", table, geomCol, path, charset);
			} else {
				rows = firstString("SELECT ExportSHP(?, ?, ?, ?, ?)", table, geomCol, path, charset, geomType);
			}
			int count = rows == null ? 0 : Integer.parseInt(rows);
			if (count > 0 && maxLen != null) {
				DbfWidths.apply(new File(path + ".dbf"), maxLen);
			}
			return Math.max(count, 0);
		} catch (Exception | IOException | NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * The type ImportSHP is to load: the multi type for polylines and polygons, with Z or M as the
	 * file's shape type has them (ImportSHP drops them when coercing to 2D), else 'AUTO'.
	 */
	private static String geometryTypeToLoad(File shpFile) {
		try (RandomAccessFile shp = new RandomAccessFile(shpFile, "r")) {
			shp.seek(32);
			int shapeType = Integer.reverseBytes(shp.readInt());
			String dims = shapeType > 20 ? "M" : shapeType > 10 ? "Z" : "";
			switch (shapeType % 10) {
				case 3:
					return "MULTILINESTRING" + dims;
				case 5:
					return "MULTIPOLYGON" + dims;
				default:
					return "AUTO";
			}
		} catch (IOException e) {
			return "AUTO";
		}
	}

	private static File sibling(String base, String extension) {
		for (String ext : new String[]{extension, extension.toUpperCase(Locale.ENGLISH)}) {
			File f = new File(base + ext);
			if (f.exists()) {
				return f;
			}
		}
		return null;
	}

	private static boolean decodes(File dbf, String charset) {
		try {
			byte[] bytes = Files.readAllBytes(dbf.toPath());
			int headerLength = (bytes[8] & 0xff) | ((bytes[9] & 0xff) << 8);
			Charset.forName(charset).newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(bytes, headerLength, bytes.length - headerLength));
			return true;
		} catch (CharacterCodingException e) {
			return false;
		} catch (IOException | RuntimeException e) {
			return true;
		}
	}

	static String quote(String identifier) {
		return "\"" + identifier.replace("\"", "\"\"") + "\"";
	}

	private void runWithArgs(String sql, Object... args) throws Exception {
		Stmt stmt = prepare(sql);
		try {
			bindAll(stmt, args);
			while (stmt.step()) {
				// result rows are not needed
			}
		} finally {
			stmt.close();
		}
	}

	private String firstString(String sql, Object... args) throws Exception {
		Stmt stmt = prepare(sql);
		try {
			bindAll(stmt, args);
			return stmt.step() ? stmt.column_string(0) : null;
		} finally {
			stmt.close();
		}
	}

	private double firstDouble(String sql) throws Exception {
		Stmt stmt = prepare(sql);
		try {
			return stmt.step() ? stmt.column_double(0) : 0;
		} finally {
			stmt.close();
		}
	}

	private static void bindAll(Stmt stmt, Object... args) throws Exception {
		for (int i = 0; i < args.length; i++) {
			Object arg = args[i];
			if (arg == null) {
				stmt.bind(i + 1);
			} else if (arg instanceof Integer || arg instanceof Long) {
				stmt.bind(i + 1, ((Number) arg).longValue());
			} else {
				stmt.bind(i + 1, arg.toString());
			}
		}
	}

	/**
	 * Sets the widths of text fields in a DBF file, cutting or padding every record.
	 */
	static final class DbfWidths {
		private DbfWidths() {
		}

		static void apply(File dbf, AttributeMaxLength[] maxLen) throws IOException {
			byte[] in = Files.readAllBytes(dbf.toPath());
			int records = (in[4] & 0xff) | (in[5] & 0xff) << 8 | (in[6] & 0xff) << 16 | (in[7] & 0xff) << 24;
			int headerLength = (in[8] & 0xff) | ((in[9] & 0xff) << 8);
			int recordLength = (in[10] & 0xff) | ((in[11] & 0xff) << 8);
			int fields = (headerLength - 33) / 32;
			int[] oldWidth = new int[fields];
			int[] newWidth = new int[fields];
			byte[] header = java.util.Arrays.copyOf(in, headerLength);
			int newRecordLength = 1;
			for (int f = 0; f < fields; f++) {
				int d = 32 + f * 32;
				String name = new String(in, d, 11, "ISO-8859-1").trim().replace("\0", "");
				oldWidth[f] = in[d + 16] & 0xff;
				newWidth[f] = oldWidth[f];
				if (in[d + 11] == 'C') {
					for (AttributeMaxLength m : maxLen) {
						if (m != null && m.column != null && fieldName(m.column).equalsIgnoreCase(name)
								&& m.length > 0) {
							newWidth[f] = Math.min(254, m.length);
						}
					}
				}
				header[d + 16] = (byte) newWidth[f];
				newRecordLength += newWidth[f];
			}
			header[10] = (byte) newRecordLength;
			header[11] = (byte) (newRecordLength >> 8);
			try (RandomAccessFile out = new RandomAccessFile(dbf, "rw")) {
				out.setLength(0);
				out.write(header);
				for (int r = 0; r < records; r++) {
					int p = headerLength + r * recordLength;
					byte[] record = new byte[newRecordLength];
					java.util.Arrays.fill(record, (byte) ' ');
					record[0] = in[p];
					int src = p + 1;
					int dst = 1;
					for (int f = 0; f < fields; f++) {
						System.arraycopy(in, src, record, dst, Math.min(oldWidth[f], newWidth[f]));
						src += oldWidth[f];
						dst += newWidth[f];
					}
					out.write(record);
				}
				out.write(0x1A);
			}
		}

		private static String fieldName(String column) {
			return column.length() > 10 ? column.substring(0, 10) : column;
		}
	}
}
