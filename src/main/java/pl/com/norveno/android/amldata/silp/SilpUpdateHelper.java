/*
 * Deletes locally stored rows for one update option inside a from/to range, ahead of new data.
 * Each case deletes child tables first, because their subqueries find keys through the parent
 * table. Every statement goes through execQueryWithDates, which binds the two range values.
 * getAllSketchesIds separately lists the stored sketch ids.
 */
package pl.com.norveno.android.amldata.silp;

import java.util.ArrayList;
import java.util.List;

import dorvoza.Stmt;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.dataimport.AMLDatabaseWoodUpdateItem;

public class SilpUpdateHelper {
	
	public static void removeOldData(AMLDatabase db, AMLDatabaseWoodUpdateItem item) throws dorvoza.Exception  {
		
		String from, to;
		
		// Plan options compare plan_year against the raw values. The others widen whole years into
		// dates, e.g. from 2017 and to 2018 give "2017-01-01" and "2018-12-31", both inclusive.
		if(item.importOption.equals(SilpImportOptions.PLANYPROJ)
				|| item.importOption.equals(SilpImportOptions.PLANY)){
			from = String.valueOf(item.from);
			to = String.valueOf(item.to);
		}
		else{
			from = item.from + "-01-01";
			to = item.to + "-12-31";
		}
		
		switch (item.importOption) {
		
		

		// f_inout_desc and f_inout go before f_plan_inspection, and all children go before
		// f_object_measures; deleting a parent first would leave its children unmatched by the
		// subqueries.
		case PLANY:
			//#f_plan_activity
			execQueryWithDates(db, "DELETE FROM f_plan_activity WHERE plan_pos IN (" +
					"SELECT plan_pos FROM f_object_measures WHERE plan_year >= ? AND plan_year <= ?);", from, to);
			
			//#f_plan_material
			execQueryWithDates(db, "DELETE FROM f_plan_material WHERE plan_pos IN (" +
					"SELECT plan_pos FROM f_object_measures WHERE plan_year >= ? AND plan_year <= ?);", from, to);
			
			//#f_plan_goal
			execQueryWithDates(db, "DELETE FROM f_plan_goal WHERE plan_pos IN (" +
					"SELECT plan_pos FROM f_object_measures WHERE plan_year >= ? AND plan_year <= ?);", from, to);
			
			//#f_plan_info
			execQueryWithDates(db, "DELETE FROM f_plan_info WHERE plan_pos IN (" +
					"SELECT plan_pos FROM f_object_measures WHERE plan_year >= ? AND plan_year <= ?);", from, to);
			
			//#f_inout_desc
			execQueryWithDates(db, "DELETE FROM f_inout_desc WHERE prot_int_num IN (SELECT prot_int_num FROM f_plan_inspection WHERE plan_pos IN " +
					"(SELECT plan_pos FROM f_object_measures WHERE plan_year >= ? AND plan_year <= ?))", from, to);
			
			//#f_inout
			execQueryWithDates(db, "DELETE FROM f_inout WHERE prot_int_num IN (SELECT prot_int_num FROM f_plan_inspection WHERE plan_pos IN " +
					"(SELECT plan_pos FROM f_object_measures WHERE plan_year >= ? AND plan_year <= ?))", from, to);
			
			//#f_plan_inspection
			execQueryWithDates(db, "DELETE FROM f_plan_inspection WHERE plan_pos IN " +
					"(SELECT plan_pos FROM f_object_measures WHERE plan_year >= ? AND plan_year <= ?)", from, to);
			
			//#f_object_measures
			execQueryWithDates(db, "DELETE FROM f_object_measures WHERE plan_year >= ? AND plan_year <= ?;", from, to);
			break;

		// Nothing is deleted for this option, nor for options that reach default.
		case POZYSKANIE:
			break;

		// Each position table is cleared before its header table, because the position deletes
		// select keys from the header rows.
		case MAGAZYN:
			//c_ord_pos
			execQueryWithDates(db, "DELETE FROM c_ord_pos WHERE ord_nr IN (" +
					"SELECT ord_nr FROM c_ord_head WHERE ord_dat >= ? AND ord_dat <= ?);", from, to);
			
			//#c_ord_head
			execQueryWithDates(db, "DELETE FROM c_ord_head WHERE ord_dat >= ? AND ord_dat <= ?;", from, to);
			
			//c_quitt_pos
			execQueryWithDates(db, "DELETE FROM c_quitt_pos WHERE quitt_nr IN (" +
					"SELECT quitt_nr FROM c_quitt_head WHERE quitt_dat >= ? AND quitt_dat <= ?);", from, to);
			
			//c_quitt_head
			execQueryWithDates(db, "DELETE FROM c_quitt_head WHERE quitt_dat >= ? AND quitt_dat <= ?;", from, to);
			
			//c_wood_pos
			execQueryWithDates(db, "DELETE FROM c_wood_pos WHERE stock_nr IN (" +
					"SELECT stock_nr FROM c_wood_head WHERE wood_dat >= ? AND wood_dat <= ?);", from, to);
			
			//c_wood_head
			execQueryWithDates(db, "DELETE FROM c_wood_head WHERE wood_dat >= ? AND wood_dat <= ?;", from, to);
			break;
			
		// Same order as PLANY, over the fc_ tables, with no inspection or in/out tables.
		case PLANYPROJ:
			//#fc_plan_activity
			execQueryWithDates(db, "DELETE FROM fc_plan_activity WHERE plan_pos IN (" +
					"SELECT plan_pos FROM fc_object_measures WHERE plan_year >= ? AND plan_year <= ?);", from, to);
			
			//#fc_plan_material
			execQueryWithDates(db, "DELETE FROM fc_plan_material WHERE plan_pos IN (" +
					"SELECT plan_pos FROM fc_object_measures WHERE plan_year >= ? AND plan_year <= ?);", from, to);
			
			//#fc_plan_goal
			execQueryWithDates(db, "DELETE FROM fc_plan_goal WHERE plan_pos IN (" +
					"SELECT plan_pos FROM fc_object_measures WHERE plan_year >= ? AND plan_year <= ?);", from, to);
			
			//#fc_plan_info
			execQueryWithDates(db, "DELETE FROM fc_plan_info WHERE plan_pos IN (" +
					"SELECT plan_pos FROM fc_object_measures WHERE plan_year >= ? AND plan_year <= ?);", from, to);
			
			//#fc_object_measures
			execQueryWithDates(db, "DELETE FROM fc_object_measures WHERE plan_year >= ? AND plan_year <= ?;", from, to);
			break;	
			
		// Positions are deleted through rn_zlc_odb before that table itself.
		case ZLECENIA:
			//rn_zlc_poz_odb
			execQueryWithDates(db, "DELETE FROM rn_zlc_poz_odb WHERE nr_zlc IN (" +
					"SELECT nr_zlc FROM rn_zlc_odb WHERE ins_dat >= ? AND ins_dat <= ?);", from, to);
			
			// rn_zlc_odb
			execQueryWithDates(db, "DELETE FROM rn_zlc_odb WHERE ins_dat >= ? AND ins_dat <= ?;", from, to);
			break;
			
		case ZESTAWIENIA:
			// rn_zest_poz_odb
			execQueryWithDates(db, "DELETE FROM rn_zest_poz_odb WHERE nr_zst IN (" +
					"SELECT nr_zst FROM rn_zest_odb WHERE ins_dat >= ? AND ins_dat <= ?);", from, to);
			
			// rn_zest_odb
			execQueryWithDates(db, "DELETE FROM rn_zest_odb WHERE ins_dat >= ? AND ins_dat <= ?;", from, to);
			break;
		
		default:
			break;
		}
		
	}

	/**
	 * An error is printed, and the ids read so far are returned, possibly none; the result is
	 * never null.
	 */
	public static List<String> getAllSketchesIds(AMLDatabase db) {
		List<String> ids = new ArrayList<String>();
		try {
			dorvoza.Stmt sketches = db.prepare("SELECT forest_sketch_id FROM g_forest_sketch;");
			try{
				while(sketches.step()){
					ids.add(sketches.column_string(0));
				}
			}
			finally{
				// Closing in finally releases the statement even when step throws.
				sketches.close();
			}
			
		} catch (dorvoza.Exception e) {
			e.printStackTrace();
		}
		
		return ids;
	}

	/**
	 * The query must have exactly two placeholders, which are bound in order as from and to; one
	 * step is enough to run a DELETE.
	 */
	private static void execQueryWithDates(AMLDatabase db, String query, String from, String to) throws dorvoza.Exception {
		dorvoza.Stmt sql = db.prepare(query);

		try{
			sql.bind(1, from);
			sql.bind(2, to);
			sql.step();

		}
		finally{
			// The statement is closed even when bind or step throws; the exception still reaches
			// the caller.
			sql.close();
		}

	}
}
