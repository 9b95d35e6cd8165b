/*
 * Builds throwaway forest databases for the browser tests. create picks a new file in the cache
 * directory and lets fill make the tables and fixture rows. It then runs any extra statements in
 * order on one read-write connection, so each test adds only the rows it needs on top of the
 * shared three subareas. fill creates each model's table through ORMLite, so the schema follows
 * the models' mappings. It adds by hand the tables it does not create through ORMLite and inserts
 * rows with bound arguments.
 */
package pl.com.norveno.android.libs.forestinfo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.table.TableUtils;

import java.io.File;

import pl.com.norveno.android.libs.forestinfo.data.access.DatabaseOpenHelper;
import pl.com.norveno.android.libs.forestinfo.data.models.*;
import pl.com.norveno.android.libs.forestinfo.data.models.search.MlasSelection;

/**
 * A small forest database for the tests: the tables the models map, made by ORMLite from the
 * models, the selection tables, and three subareas of one forest range.
 */
public final class ForestDbFixture {

	/** Address of the first subarea; its short form is 05-123-a. */
	public static final String ADDRESS_1 = "12-34-1-05-123   -a   -00";
	/**
	 * ADDRESS_2 differs from ADDRESS_1 only in the final letter part, and ADDRESS_3 only in the
	 * number before it. The padding spaces are part of the stored value.
	 */
	public static final String ADDRESS_2 = "12-34-1-05-123   -b   -00";
	public static final String ADDRESS_3 = "12-34-1-05-124   -a   -00";

	private ForestDbFixture() {
	}

	/** A new fixture database, changed by the given statements. */
	public static String create(Context context, String... statements) throws Exception {
		// System.nanoTime keeps each call's file name apart, so tests never share a database.
		File file = new File(context.getCacheDir(), "forest-" + System.nanoTime() + ".sqlite");
		fill(file.getPath());
		// With no extra statements the file is not reopened.
		if (statements.length > 0) {
			SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
			for (String statement : statements)
				db.execSQL(statement);
			db.close();
		}
		return file.getPath();
	}

	/** Adds the forest tables and subareas to a database file, new or the project's own. */
	public static void fill(String path) throws Exception {
		// CREATE_IF_NECESSARY lets the helper make the file when it does not exist yet.
		DatabaseOpenHelper helper = new DatabaseOpenHelper(path, SQLiteDatabase.CREATE_IF_NECESSARY);
		try {
			Class<?>[] models = { FArodes.class, FSubarea.class, FArodCategory.class, FArodStandPec.class, FArodGoal.class,
					FArodProtSite.class, FArodStorey.class, FStoreySpecies.class, FArodCue.class, FArodPhenomena.class,
					FArodSpecArea.class, FSpeciesSparea.class, FSet.class, FLmpObject.class, FParcel.class, FParcelLandUse.class,
					FArodLandUse.class, MliMeasures.class, MliMeasuresGoal.class, FObjectMeasures.class, MlasSelection.class,
					FcObjectMeasures.class, FPlanActivity.class, FcPlanActivity.class, FPlanGoal.class, FcPlanGoal.class, FPlanMaterial.class,
					FcPlanMaterial.class, FPlanInfo.class, FPlanInspection.class, FInout.class, FForestRange.class, ACostEntry.class,
					CWoodHead.class, CWoodPos.class, COrdHead.class, COrdPos.class, CQuittHead.class, CQuittPos.class, RnZlcOdb.class,
					RnZlcPozOdb.class, RnZestOdb.class, RnZestPozOdb.class, AcOpispow.class, AcDost.class, AcMasy2.class, AcMasyPrj.class,
					AcSwsp.class, AcSkl.class, AcUdzPrj.class };
			for (Class<?> model : models) {
				// createTableIfNotExists leaves a table already in the file untouched, so its rows
				// survive.
				TableUtils.createTableIfNotExists(helper.getConnectionSource(), model);
			}
			SQLiteDatabase db = helper.getSQLiteDatabase();
			// The composite primary key lets a referenced id appear once per selection.
			db.execSQL("CREATE TABLE IF NOT EXISTS mlas_selection_integer_item (selection_id INTEGER, referenced_id INTEGER, PRIMARY KEY (selection_id, referenced_id))");
			// ac_lok maps lok three times (id and the two joined rows), so it is made by hand.
			db.execSQL("CREATE TABLE ac_lok (lok INTEGER PRIMARY KEY, object_ref INTEGER, rok INTEGER, typ_szac TEXT, gr_czynn TEXT, adres TEXT)");
			db.execSQL("CREATE TABLE f_lmp_loc_object (nr_rlmp_lp TEXT, arodes_int_num INTEGER)");

			String[] addresses = { ADDRESS_1, ADDRESS_2, ADDRESS_3 };
			String[][] subareas = { { "D-STAN", "LMSW", "2.51" }, { "D-STAN", "BMW", "1.20" }, { "ZAL", "LMSW", "0.75" } };
			// Row ids 1 to 3 follow the address order, and each subarea's order key is its id as
			// text.
			for (int i = 0; i < 3; i++) {
				int id = i + 1;
				db.execSQL("INSERT INTO f_arodes (arodes_int_num, adress_forest, arodes_typ_cd, order_key) VALUES (?, ?, 'WYDZIEL', ?)",
						new Object[] { id, addresses[i], String.valueOf(id) });
				db.execSQL("INSERT INTO f_subarea (arodes_int_num, area_type_cd, site_type_cd, moisture_cd, sub_area, stand_struct_cd, rotation_age, soil_kind_cd, soil_subtype_cd) VALUES (?, ?, ?, 'SW', ?, 'DRZEW', 100, 'RDBR', 'RDBRk')",
						new Object[] { id, subareas[i][0], subareas[i][1], subareas[i][2] });
			}
			// Only subarea 1 gets a category, a goal, storeys and species; subareas 2 and 3 have
			// just their f_arodes and f_subarea rows.
			db.execSQL("INSERT INTO f_arod_category (arodes_int_num, prot_category_cd, prot_rank_order) VALUES (1, 'W', 1)");
			db.execSQL("INSERT INTO f_arod_goal (arodes_int_num, goal_type_fl, goal_rank_order, species_cd) VALUES (1, 'D', 1, 'SO')");
			// The tree storey DRZEW ranks first and the undergrowth PODSZ second.
			db.execSQL("INSERT INTO f_arod_storey (arodes_int_num, storey_cd, mixture_cd, density_cd, storey_rank_order) VALUES (1, 'DRZEW', 'JD', 'UM', 1)");
			db.execSQL("INSERT INTO f_arod_storey (arodes_int_num, storey_cd, mixture_cd, density_cd, storey_rank_order) VALUES (1, 'PODSZ', 'KP', 'LU', 2)");
			db.execSQL("INSERT INTO f_storey_species (arodes_int_num, storey_cd, species_cd, part_cd, species_age, volume, species_rank_order) VALUES (1, 'DRZEW', 'SO', '8', 85, 310.4, 1)");
			db.execSQL("INSERT INTO f_storey_species (arodes_int_num, storey_cd, species_cd, part_cd, species_age, volume, species_rank_order) VALUES (1, 'DRZEW', 'BRZ', '2', 60, 40.2, 2)");
			// The undergrowth species row gives no volume, so that column is left unset.
			db.execSQL("INSERT INTO f_storey_species (arodes_int_num, storey_cd, species_cd, part_cd, species_age, species_rank_order) VALUES (1, 'PODSZ', 'JRZ', '10', 20, 1)");
		} finally {
			// The helper is closed in finally, so the file is released even when a statement
			// throws.
			helper.close();
		}
	}
}
