// Stand-in for the SILP server's package maker: builds a forest-data package (shapefiles of the
// forest map, SILP.db with the descriptive tables, and the *.mlas description) for a request.
package standin.silp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SilpPackageBuilder {

	/**
	 * Writes the package folder dir. Each forestry (leśnictwo number, e.g. "01") gets one compartment
	 * with two subareas; each data kind gets one row per year of from..to. An update package
	 * (update=true) carries no shapefiles.
	 */
	public static void buildPackage(File dir, String dbName, int from, int to, boolean update,
			List<String> dataOptions, List<String> forestries) throws IOException, SQLException {
		dir.mkdirs();
		String prefix = dbNumber(dbName);
		Properties mlas = new Properties();
		mlas.setProperty("version", "1");
		mlas.setProperty("update", String.valueOf(update));
		mlas.setProperty("from", String.valueOf(from));
		mlas.setProperty("to", String.valueOf(to));
		mlas.setProperty("data", String.join(";", dataOptions));
		Writer w = new OutputStreamWriter(new FileOutputStream(new File(dir, dbName + ".mlas")), "UTF-8");
		try {
			mlas.store(w, "SILP package");
		} finally {
			w.close();
		}
		writeSilpDb(new File(dir, "SILP.db"), prefix, from, to, dataOptions, forestries);
		if (!update) {
			writeShapefiles(dir, prefix, forestries);
		}
	}

	/** "n0123prod" gives "01-23"; another name gives "00-00". */
	static String dbNumber(String dbName) {
		if (dbName != null && dbName.matches("n\\d{4}prod")) {
			return dbName.substring(1, 3) + "-" + dbName.substring(3, 5);
		}
		return "00-00";
	}

	static String subareaAddress(String prefix, String forestry, int subarea) {
		return prefix + "-1-" + forestry + "-001   -" + (char) ('a' + subarea) + "   -00";
	}

	static int arodesIntNum(int forestryIndex, int subarea) {
		return 1000 + forestryIndex * 10 + subarea;
	}

	private static void writeSilpDb(File file, String prefix, int from, int to, List<String> data,
			List<String> forestries) throws SQLException {
		file.delete();
		Connection c = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
		try {
			Statement s = c.createStatement();
			s.execute("CREATE TABLE f_forest_range (f_range_adress TEXT PRIMARY KEY, forest_range_cd TEXT, forest_range_name TEXT)");
			s.execute("CREATE TABLE f_arodes (arodes_int_num INTEGER PRIMARY KEY, adress_forest TEXT, area REAL)");
			for (int f = 0; f < forestries.size(); f++) {
				exec(c, "INSERT INTO f_forest_range VALUES (?, ?, ?)", prefix + "-1-" + forestries.get(f),
						forestries.get(f), "Leśnictwo " + forestries.get(f));
				for (int a = 0; a < 2; a++) {
					exec(c, "INSERT INTO f_arodes VALUES (?, ?, ?)", arodesIntNum(f, a),
							subareaAddress(prefix, forestries.get(f), a), 1.5 + a);
				}
			}
			int id = 1;
			if (data.contains("plany")) {
				s.execute("CREATE TABLE f_object_measures (plan_pos INTEGER PRIMARY KEY, arodes_int_num INTEGER, plan_year INTEGER, object_ref TEXT)");
				s.execute("CREATE TABLE f_plan_activity (plan_pos INTEGER, activity TEXT)");
				for (String t : Arrays.asList("f_plan_material", "f_plan_goal", "f_plan_info")) {
					s.execute("CREATE TABLE " + t + " (plan_pos INTEGER, value TEXT)");
				}
				s.execute("CREATE TABLE f_plan_inspection (plan_pos INTEGER, prot_int_num INTEGER)");
				s.execute("CREATE TABLE f_inout (prot_int_num INTEGER, value TEXT)");
				s.execute("CREATE TABLE f_inout_desc (prot_int_num INTEGER, value TEXT)");
				for (int year = from; year <= to; year++, id++) {
					exec(c, "INSERT INTO f_object_measures VALUES (?, ?, ?, ?)", id, arodesIntNum(0, 0), year, "CW-" + year);
					exec(c, "INSERT INTO f_plan_activity VALUES (?, ?)", id, "CW");
				}
			}
			if (data.contains("magazyn")) {
				s.execute("CREATE TABLE c_wood_head (stock_nr INTEGER PRIMARY KEY, wood_dat TEXT, plan_pos INTEGER)");
				s.execute("CREATE TABLE c_wood_pos (stock_nr INTEGER, volume REAL)");
				for (int year = from; year <= to; year++, id++) {
					exec(c, "INSERT INTO c_wood_head VALUES (?, ?, ?)", id, year + "-06-01", null);
					exec(c, "INSERT INTO c_wood_pos VALUES (?, ?)", id, 12.5);
				}
			}
			if (data.contains("zlecenia")) {
				s.execute("CREATE TABLE rn_zlc_odb (nr_zlc INTEGER PRIMARY KEY, ins_dat TEXT)");
				s.execute("CREATE TABLE rn_zlc_poz_odb (nr_zlc INTEGER, pos TEXT)");
				for (int year = from; year <= to; year++, id++) {
					exec(c, "INSERT INTO rn_zlc_odb VALUES (?, ?)", id, year + "-03-01");
					exec(c, "INSERT INTO rn_zlc_poz_odb VALUES (?, ?)", id, "poz");
				}
			}
			if (data.contains("zestawienia")) {
				s.execute("CREATE TABLE rn_zest_odb (nr_zst INTEGER PRIMARY KEY, ins_dat TEXT)");
				s.execute("CREATE TABLE rn_zest_poz_odb (nr_zst INTEGER, pos TEXT)");
				for (int year = from; year <= to; year++, id++) {
					exec(c, "INSERT INTO rn_zest_odb VALUES (?, ?)", id, year + "-04-01");
					exec(c, "INSERT INTO rn_zest_poz_odb VALUES (?, ?)", id, "poz");
				}
			}
			s.close();
		} finally {
			c.close();
		}
	}

	private static void writeShapefiles(File dir, String prefix, List<String> forestries) throws SQLException {
		Properties p = new Properties();
		p.setProperty("enable_load_extension", "true");
		Connection c = DriverManager.getConnection("jdbc:sqlite::memory:", p);
		try {
			Statement s = c.createStatement();
			s.execute("SELECT load_extension('mod_spatialite')");
			s.execute("SELECT InitSpatialMetadata(1)");
			for (String t : Arrays.asList("nadl_pol", "les_pol", "oddz_pol", "wydz_pol")) {
				s.execute("CREATE TABLE " + t + " (PK_UID INTEGER PRIMARY KEY, adr_les TEXT, nzw_les TEXT, id_adres INTEGER)");
				s.execute("SELECT AddGeometryColumn('" + t + "', 'Geometry', 2180, 'MULTIPOLYGON', 'XY')");
			}
			int n = forestries.size();
			insertSquare(c, "nadl_pol", prefix, null, null, 0, 0, 1000 * n);
			for (int f = 0; f < n; f++) {
				String forestry = forestries.get(f);
				insertSquare(c, "les_pol", prefix + "-1-" + forestry, "Leśnictwo " + forestry, null, 1000 * f, 0, 1000);
				insertSquare(c, "oddz_pol", prefix + "-1-" + forestry + "-001   ", null, null, 1000 * f, 0, 1000);
				for (int a = 0; a < 2; a++) {
					insertSquare(c, "wydz_pol", subareaAddress(prefix, forestry, a), null, arodesIntNum(f, a),
							1000 * f + 500 * a, 0, 500);
				}
			}
			for (String t : Arrays.asList("nadl_pol", "les_pol", "oddz_pol", "wydz_pol")) {
				s.execute("SELECT ExportSHP('" + t + "', 'Geometry', '" + new File(dir, t).getAbsolutePath().replace("'", "''")
						+ "', 'CP1250')");
			}
			s.close();
		} finally {
			c.close();
		}
	}

	private static void insertSquare(Connection c, String table, String adr, String name, Integer idAdres, double x,
			double y, double size) throws SQLException {
		double x0 = 500000 + x;
		double y0 = 400000 + y;
		String wkt = String.format(java.util.Locale.ENGLISH, "MULTIPOLYGON(((%1$f %2$f, %3$f %2$f, %3$f %4$f, %1$f %4$f, %1$f %2$f)))",
				x0, y0, x0 + size, y0 + size);
		exec(c, "INSERT INTO " + table + " (adr_les, nzw_les, id_adres, Geometry) VALUES (?, ?, ?, MultiPolygonFromText(?, 2180))",
				adr, name, idAdres, wkt);
	}

	private static void exec(Connection c, String sql, Object... args) throws SQLException {
		PreparedStatement ps = c.prepareStatement(sql);
		try {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			ps.execute();
		} finally {
			ps.close();
		}
	}

	/** Zips dir as one folder entry tree. */
	public static void zip(File dir, File zipFile) throws IOException {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
		try {
			File[] files = dir.listFiles();
			for (File f : files) {
				out.putNextEntry(new ZipEntry(dir.getName() + "/" + f.getName()));
				InputStream in = new FileInputStream(f);
				try {
					byte[] buf = new byte[8192];
					int r;
					while ((r = in.read(buf)) != -1) {
						out.write(buf, 0, r);
					}
				} finally {
					in.close();
				}
				out.closeEntry();
			}
		} finally {
			out.close();
		}
	}

	static void copy(File f, OutputStream out) throws IOException {
		InputStream in = new FileInputStream(f);
		try {
			byte[] buf = new byte[8192];
			int r;
			while ((r = in.read(buf)) != -1) {
				out.write(buf, 0, r);
			}
		} finally {
			in.close();
		}
	}
}
