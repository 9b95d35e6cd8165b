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
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pl.com.norveno.android.libs.forestinfo.data.models.*;

public class SilpPackageBuilder {

	/**
	 * Writes the package folder dir. Each forestry (leśnictwo number, e.g. "01") gets one compartment
	 * with two subareas (and with "ewidencja" one parcel under its first subarea); each data kind gets one row
	 * per year of from..to, on the first subarea. SILP.db
	 * holds every table of every kind, empty where a kind was not asked for. An update package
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

	/** Tables every package carries (rows only for the data kinds asked for), with the columns of their models. */
	private static final Class<?>[] MODELS = { FArodes.class, FSubarea.class,
			FArodStorey.class, FStoreySpecies.class, FArodCue.class, FArodProtSite.class, FArodStandPec.class,
			FArodCategory.class, FArodGoal.class, FArodPhenomena.class, FSet.class, FArodLandUse.class,
			FParcel.class, FParcelLandUse.class, FArodSpecArea.class, FSpeciesSparea.class, FLmpObject.class,
			MliMeasures.class, MliMeasuresGoal.class, ACostEntry.class, AcLok.class, AcDost.class, AcMasy2.class,
			AcMasyPrj.class, AcOpispow.class, AcSkl.class, AcSwsp.class, AcUdzPrj.class, FObjectMeasures.class,
			FPlanActivity.class, FPlanMaterial.class, FPlanGoal.class, FPlanInfo.class, FPlanInspection.class,
			FInout.class, FcPlanActivity.class, FcPlanMaterial.class, FcPlanGoal.class,
			CWoodHead.class, CWoodPos.class, COrdHead.class, COrdPos.class, CQuittHead.class, CQuittPos.class,
			RnZlcOdb.class, RnZlcPozOdb.class, RnZestOdb.class, RnZestPozOdb.class };

	private static void writeSilpDb(File file, String prefix, int from, int to, List<String> data,
			List<String> forestries) throws SQLException {
		file.delete();
		Connection c = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
		try {
			Statement s = c.createStatement();
			for (Class<?> model : MODELS) {
				s.execute(createTable(model.getAnnotation(DatabaseTable.class).tableName(), model));
			}
			// tables without a model, or whose model lacks a column the screens read (the forest range's address,
			// upd_dat); fc_plan_info is the projects' f_plan_info
			s.execute("CREATE TABLE f_forest_range (f_range_adress TEXT PRIMARY KEY, forest_range_cd TEXT, forest_range_name TEXT)");
			s.execute(createTable("fc_plan_info", FPlanInfo.class));
			s.execute(createTable("fc_object_measures", FcObjectMeasures.class).replace(")", ", upd_dat TEXT)"));
			s.execute("CREATE TABLE f_lmp_loc_object (nr_rlmp_lp INTEGER, arodes_int_num INTEGER)");
			s.execute("CREATE TABLE f_inout_desc (prot_int_num INTEGER, prot_desc TEXT)");
			s.execute("CREATE TABLE g_forest_sketch (forest_sketch_id INTEGER)");
			for (int f = 0; f < forestries.size(); f++) {
				exec(c, "INSERT INTO f_forest_range (f_range_adress, forest_range_cd, forest_range_name) VALUES (?, ?, ?)",
						prefix + "-1-" + forestries.get(f), forestries.get(f), "Leśnictwo " + forestries.get(f));
				exec(c, "INSERT INTO f_arodes (arodes_int_num, adress_forest, arodes_typ_cd, order_key) VALUES (?, ?, ?, ?)",
						compartmentIntNum(f), compartmentAddress(prefix, forestries.get(f)), "ODDZ", "001");
				for (int a = 0; a < 2; a++) {
					exec(c, "INSERT INTO f_arodes (arodes_int_num, adress_forest, arodes_typ_cd, order_key) VALUES (?, ?, ?, ?)",
							arodesIntNum(f, a), subareaAddress(prefix, forestries.get(f), a), "WYDZIEL",
							"001" + (char) ('a' + a));
					exec(c, "INSERT INTO f_subarea (arodes_int_num, area_type_cd, sub_area) VALUES (?, ?, ?)",
							arodesIntNum(f, a), "D-STAN", 1.5f + a);
				}
				if (data.contains("ewidencja")) {
					// one parcel of the land register under the forestry's first subarea
					exec(c, "INSERT INTO f_parcel (parcel_int_num, county_cd, district_cd, municipality_cd, community_cd, parcel_nr,"
							+ " parcel_area, land_register_nr) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", 2000 + f, "12", "1206", "120605_2",
							"00" + forestries.get(f), "10" + f + "/1", 2.5f, "KR1M/000" + (1000 + f) + "/2");
					exec(c, "INSERT INTO f_parcel_land_use (parcel_int_num, shape_nr, area_use_cd, soil_quality_cd, land_use_area)"
							+ " VALUES (?, ?, ?, ?, ?)", 2000 + f, "1", "Ls", "IV", 2.5f);
					exec(c, "INSERT INTO f_arod_land_use (parcel_int_num, shape_nr, arodes_int_num, arod_land_use_area) VALUES (?, ?, ?, ?)",
							2000 + f, "1", arodesIntNum(f, 0), 1.5f);
				}
			}
			// numbers are unique in the district, as in its SILP database: a package's start at 1000 times
			// its first forestry's number; each year has one plan position, one wood receipt with its
			// skidding quittance, one order and one compilation, which refer to each other as in SILP, one
			// plan project position and one estimate
			int years = to - from + 1;
			int first = 1 + 1000 * (forestries.isEmpty() || !forestries.get(0).matches("\\d+") ? 0
					: Integer.parseInt(forestries.get(0)));
			for (int year = from; year <= to; year++) {
				int planPos = first + year - from;
				int stockNr = planPos + years;
				int nrZlc = planPos + 2 * years;
				int nrZst = planPos + 3 * years;
				int projectPos = planPos + 4 * years;
				int lok = planPos + 5 * years;
				if (data.contains("plany")) {
					exec(c, "INSERT INTO f_object_measures (plan_pos, object_ref, plan_year, plan_type_cd, measure_cd,"
							+ " actual_qty_fl, measure_done_fl) VALUES (?, ?, ?, ?, ?, ?, ?)",
							planPos, arodesIntNum(0, 0), year, "P", "CW", "N", "N");
					// planned ("R"; done work is an "M" row), as the measure is neither started nor done
					exec(c, "INSERT INTO f_plan_activity (plan_pos, int_num, activity_cd, unit_cd, act_amnt, tag_act_fl)"
							+ " VALUES (?, ?, ?, ?, ?, ?)", planPos, 1, "CW", "HA", 1.5f, "R");
					exec(c, "INSERT INTO a_cost_entry (arodes_int_num, plan_pos, booking_dat, activity_cd, qty_1, unit_cd)"
							+ " VALUES (?, ?, ?, ?, ?, ?)", arodesIntNum(0, 0), planPos, year + "-09-01", "CW", 1.5f, "HA");
				}
				if (data.contains("magazyn")) {
					// the pile number: year, five digits of the number, one digit
					String subStockNr = String.format("%02d%05d1", year % 100, stockNr);
					exec(c, "INSERT INTO c_wood_head (stock_nr, orig_document_nr, wood_dat, plan_pos, arodes_int_num)"
							+ " VALUES (?, ?, ?, ?, ?)", stockNr, "WD-" + stockNr, year + "-06-01", planPos, arodesIntNum(0, 0));
					exec(c, "INSERT INTO c_wood_pos (stock_nr, sub_stock_nr, begin_qty, stock_qty, species_cd, assort_cd, art_nr)"
							+ " VALUES (?, ?, ?, ?, ?, ?, ?)", stockNr, subStockNr, 12.5f, 12.5f, "SO", "WC0", "WC0SO");
					exec(c, "INSERT INTO c_quitt_head (quitt_nr, quitt_dat, quitt_kind_fl, quitt_state_fl) VALUES (?, ?, ?, ?)",
							stockNr, year + "-06-15", "Z1", "2");
					exec(c, "INSERT INTO c_quitt_pos (quitt_nr, stock_nr, sub_stock_nr, quitt_qty) VALUES (?, ?, ?, ?)",
							stockNr, stockNr, subStockNr, 12.5f);
				}
				if (data.contains("zlecenia")) {
					exec(c, "INSERT INTO rn_zlc_odb (nr_zlc, ins_dat, forest_range_cd) VALUES (?, ?, ?)", nrZlc, year + "-03-01",
							forestries.isEmpty() ? null : forestries.get(0));
					exec(c, "INSERT INTO rn_zlc_poz_odb (nr_zlc, arodes_int_num, plan_pos, measure_cd, activity_cd, ilosc)"
							+ " VALUES (?, ?, ?, ?, ?, ?)", nrZlc, arodesIntNum(0, 0), planPos, "CW", "CW", 1.5f);
				}
				if (data.contains("planyProj")) {
					exec(c, "INSERT INTO fc_object_measures (plan_pos, object_ref, plan_year, plan_type_cd, measure_cd, upd_dat)"
							+ " VALUES (?, ?, ?, ?, ?, ?)", projectPos, arodesIntNum(0, 0), year, "P", "TP", year + "-02-01");
					exec(c, "INSERT INTO fc_plan_activity (plan_pos, int_num, activity_cd, unit_cd, act_amnt, tag_act_fl)"
							+ " VALUES (?, ?, ?, ?, ?, ?)", projectPos, 1, "TP", "HA", 1.5f, "R");
				}
				if (data.contains("szacunki")) {
					// a mass estimate of the first subarea with its description and its pine
					exec(c, "INSERT INTO ac_lok (lok, object_ref, rok, typ_szac, gr_czynn, adres) VALUES (?, ?, ?, ?, ?, ?)",
							lok, arodesIntNum(0, 0), year, "M", "TP", subareaAddress(prefix, forestries.get(0), 0));
					exec(c, "INSERT INTO ac_opispow (lok, nr_rapt, dat_wprow, pow_zred) VALUES (?, ?, ?, ?)", lok, lok, year + "-04-15",
							1.5f);
					exec(c, "INSERT INTO ac_dost (lok, dost1) VALUES (?, ?)", lok, "X");
					exec(c, "INSERT INTO ac_masy2 (lok, gat_kod, kl_grub, kl_dlug, sortyment, masa) VALUES (?, ?, ?, ?, ?, ?)", lok,
							"SO", "2", "1", "WC0", 12.5f);
				}
				if (data.contains("zestawienia")) {
					exec(c, "INSERT INTO rn_zest_odb (nr_zst, nr_zlc, ins_dat) VALUES (?, ?, ?)", nrZst, nrZlc, year + "-04-01");
					exec(c, "INSERT INTO rn_zest_poz_odb (nr_zst, plan_pos, activity_cd, ilosc_place) VALUES (?, ?, ?, ?)",
							nrZst, planPos, "CW", 1.5f);
				}
			}
			s.close();
		} finally {
			c.close();
		}
	}

	/** CREATE TABLE for the model's @DatabaseField columns (a column named twice is made once). */
	static String createTable(String table, Class<?> model) {
		Set<String> columns = new LinkedHashSet<String>();
		for (Field field : model.getDeclaredFields()) {
			DatabaseField db = field.getAnnotation(DatabaseField.class);
			if (db == null) {
				continue;
			}
			String name = db.columnName().length() > 0 ? db.columnName() : field.getName();
			Class<?> type = field.getType();
			String sqlType = type == String.class ? "TEXT"
					: (type == Float.class || type == Double.class || type == float.class || type == double.class) ? "REAL"
					: "INTEGER";
			boolean known = false;
			for (String column : columns) {
				known |= column.startsWith(name + " ");
			}
			if (!known) {
				columns.add(name + " " + sqlType);
			}
		}
		return "CREATE TABLE " + table + " (" + String.join(", ", columns) + ")";
	}

	static int compartmentIntNum(int forestryIndex) {
		return 1000 + forestryIndex * 10 + 9;
	}

	static String compartmentAddress(String prefix, String forestry) {
		return prefix + "-1-" + forestry + "-001   -    -00";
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
				s.execute("CREATE TABLE " + t + " (PK_UID INTEGER PRIMARY KEY, adr_les TEXT, nzw_les TEXT, nzw_nadl TEXT, id_adres INTEGER)");
				s.execute("SELECT AddGeometryColumn('" + t + "', 'Geometry', 2180, 'MULTIPOLYGON', 'XY')");
			}
			int n = forestries.size();
			insertSquare(c, "nadl_pol", prefix, null, null, 0, 0, 1000 * n);
			exec(c, "UPDATE nadl_pol SET nzw_nadl = ?", "Nadleśnictwo " + prefix);
			for (int f = 0; f < n; f++) {
				String forestry = forestries.get(f);
				insertSquare(c, "les_pol", prefix + "-1-" + forestry, "Leśnictwo " + forestry, null, 1000 * f, 0, 1000);
				insertSquare(c, "oddz_pol", compartmentAddress(prefix, forestry), null, compartmentIntNum(f), 1000 * f, 0, 1000);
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
