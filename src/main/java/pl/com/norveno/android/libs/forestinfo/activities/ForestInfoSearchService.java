/*
 * Runs a forest-record search on a background worker and turns its hits into a stored selection of
 * subarea ids. The intent's flags pick one search kind. Each kind either builds a SQL query from
 * bundle extras or reads one from a raw resource, runs it through an ORMLite DAO and collects rows
 * whose first column is a subarea id. The ids are then written into the selection tables inside
 * one SQLite transaction, according to the requested result option: new, append, intersect or
 * subtract. The resulting selection id is saved to shared preferences and announced by a local
 * broadcast, and a static flag lets callers ask whether a search is in progress.
 */
package pl.com.norveno.android.libs.forestinfo.activities;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.Where;

import java.io.File;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import pl.com.norveno.android.libs.commons.content.res.RawResourcesTextReader;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.data.access.DatabaseOpenHelper;
import pl.com.norveno.android.libs.forestinfo.data.models.AcLok;
import pl.com.norveno.android.libs.forestinfo.data.models.FArodes;
import pl.com.norveno.android.libs.forestinfo.data.models.FObjectMeasures;
import pl.com.norveno.android.libs.forestinfo.data.models.search.MlasSelection;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * IntentService handles queued intents one after another on its own worker thread, so
 * onHandleIntent never runs twice at once within one instance, but the static fields below are
 * shared by every instance.
 */
public class ForestInfoSearchService extends IntentService {

	/**
	 * Schema alias under which the notes database is attached to the main connection; every notes
	 * subquery refers to db2.notesTable, and each branch that attaches it also detaches it under
	 * the same alias after its main query.
	 */
	static final String ATTACHED_DATABASE = "db2";
	
	// typy intentów
	/**
	 * Szukanie panelu mas
	 */
	public static int SEARCH_FOREST_INFO = 1; 
	/**
	 * Szukanie panelu planu
	 */
	public static int SEARCH_PLAN = 2; 
	/**
	 * Szukanie panelu drewna
	 */
	public static int SEARCH_WOOD = 3;
	/**
	 * Szukanie panelu prac
	 */
	public static int SEARCH_WORK = 4; 
	/**
	 * Szukanie panelu projektów planów
	 */
	public static int SEARCH_PROJECT = 5; 
	/**
	 * Szukanie panelu zleceń
	 */
	public static int SEARCH_ZLEC = 6; 
	/**
	 * Szukanie panelu dowodu
	 */
	public static int SEARCH_PARCEL = 7; 
	/**
	 * Szukanie panelu szacunków
	 */
	public static int SEARCH_SZAC = 8;
	/**
	 * Szukanie po filtrze w panelu mas
	 */
	public static int SEARCH_FOREST_INFO_FILTER = 15;
	/**
	 * Szukanie po filtrze w panelu mas (zasoby w UTF-8)
	 */
	public static int SEARCH_FOREST_INFO_FILTER_GUIDANCE = 16;
	/**
	 * Szukanie po filtrze w panelu planu
	 */
	public static int SEARCH_PLAN_FILTER = 25;
	/**
	 * Szukanie po filtrze w panelu drewna
	 */
	public static int SEARCH_WOOD_FILTER = 35;
	
	/**
	 * Overwritten from the "dbPath" extra at the start of every intent, but getHelper reads it
	 * only when the helper is first built, so the helper keeps the path of the first intent
	 * handled by this instance.
	 */
	private static String dbPath="";
	/**
	 * Passed as the coordinate reference argument of every MlasSelection this service creates, in
	 * both the NEW and APPEND paths.
	 */
	private static final Integer DEFAULT_CRS = 2180; 

	/**
	 * Built lazily by getHelper on first use and reused for all later queries and transactions of
	 * this service instance.
	 */
	private DatabaseOpenHelper databaseOpenHelper;
	/**
	 * The three localized prefixes are loaded only when there are results to store; they head the
	 * selection description, e.g. the "new" prefix followed by a space and mResultSourceDesc.
	 */
	private String mResultNew=null;
	private String mResultAppend=null;
	private String mResultIntersect=null;
	/**
	 * Id of the selection that INTERSECT and SUBTRACT modify, read from the
	 * "key_last_selection_id" extra; Bundle.getLong yields 0 when that extra is absent.
	 */
	private Long mLastSelectionId=null;
	/**
	 * Decides how the found ids are merged into the stored selection; the NEW and APPEND results
	 * are compared by reference, and any other value falls to the intersect/subtract path.
	 */
	private ForestInfoSearchActivity.SearchResult mResultOption=null;
	/**
	 * Each search branch sets these three values: a readable description of the search, the name
	 * of the result tab, and an optional semicolon-joined filter string; all three are then copied
	 * onto the selection row.
	 */
	private String mResultSourceDesc=null;
	private String mResultSearchType=null;
	private String mResultSearchFilters=null;
	
	/**
	 * Static, so isCurrentlyRunning reports work from any instance; set at the start of
	 * onHandleIntent and cleared only after the result broadcast has been sent.
	 */
	private static AtomicBoolean DOING_WORK = new AtomicBoolean();
	private static final String TAG = "ForestInfoSearchService";


	/**
	 * The TAG passed to IntentService is used as the name of the worker thread.
	 */
	public ForestInfoSearchService() {
		super(TAG);
	}

	/**
	 * Creates the helper from the current dbPath and the fixed value 16 on the first call only;
	 * onHandleIntent assigns dbPath before any branch calls this.
	 */
	private DatabaseOpenHelper getHelper() {
		if(databaseOpenHelper==null){
			databaseOpenHelper = new DatabaseOpenHelper(dbPath,16);
		}
		return databaseOpenHelper;
	}
	
	/**
	 * Reads the shared flag without blocking, so a caller may see true just before the broadcast
	 * arrives.
	 */
	public static boolean isCurrentlyRunning(){
		return DOING_WORK.get();
	}

	/**
	 * Picks the search branch by exact equality of the intent flags with a SEARCH_* constant, runs
	 * the query into data, then stores the ids and broadcasts the outcome. An unmatched flag value
	 * leaves data null and takes the final empty-result path. Each branch wraps SQLException in a
	 * RuntimeException, so a failing query ends the method before anything is stored or broadcast.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.i(TAG, "onHandleIntent");
		DOING_WORK.set(true);
		//pobieranie parametrów
		ArrayList<String[]> data = null;
		// The flags are compared as a whole number rather than tested bit by bit, so a flag value
		// of 16 selects only the guidance filter branch.
		int intentFlags = intent.getFlags();
		Bundle bundle = intent.getExtras();
		// Left null by every branch; it receives a value only when results are written to a
		// selection below.
		Long selectionId=null;
		// Must be set before the first getHelper call, because the helper captures the path when
		// it is created.
		dbPath = intent.getExtras().getString("dbPath");
		// Read for every search kind, since the merge step after the branches needs it.
		mResultOption=(ForestInfoSearchActivity.SearchResult)bundle.getSerializable("forest_info_search_result");	


		// Inventory search. Every non-empty criterion string is appended directly after a column
		// name, so it must carry its own operator and value: areaType "='A'" yields " AND
		// f_subarea.area_type_cd='A'". Only tables needed by some criterion are added to the
		// comma-separated FROM list, and each added table is tied back to f_arodes by
		// arodes_int_num or by forest address.
		if (intentFlags == SEARCH_FOREST_INFO) {
			// pobranie parametrów
			String areaType = bundle.getString("areaType");
			String standStruct = bundle.getString("standStruct");
			String silviculture = bundle.getString("silviculture");
			String forestPec = bundle.getString("forestPec");
			String protCategory = bundle.getString("protCategory");
			String subArea = bundle.getString("subArea");
			String type = bundle.getString("type");
			String moisture = bundle.getString("moisure");
			String degradation = bundle.getString("degradation");
			String vegCover = bundle.getString("vegCover");
			String soilSubtype = bundle.getString("soilSubtype");
			String soilKind = bundle.getString("soilKind");
			String nature2000 = bundle.getString("nature2000");
			String storey = bundle.getString("storey");
			String mixture = bundle.getString("mixture");
			String density = bundle.getString("density");
			String silvQuality = bundle.getString("silvQuality");
			String standDensity = bundle.getString("standdensity");
			// Bundle.getBoolean returns false for a missing key, and the result is boxed, so the
			// null checks on these flags below never fail.
			Boolean rankChk = bundle.getBoolean("rankChk");
			Boolean dominantChk = bundle.getBoolean("dominantChk");

			String species = bundle.getString("species");
			String part = bundle.getString("part");
			String age = bundle.getString("age");
			String cls = bundle.getString("cls");
			String bhd = bundle.getString("bhd");
			String height = bundle.getString("height");
			String volume = bundle.getString("volume");

			String group = bundle.getString("group");
			String cuttingNr = bundle.getString("cuttingNr");
			String cuttingArea = bundle.getString("cuttingArea");
			String largeTimberPerc = bundle.getString("largeTimberPerc");
			Boolean urgencyChk = bundle.getBoolean("urgencyChk");

			String addressMask = bundle.getString("addressMask");

			// Consulted only when part is non-empty; it chooses between a bound text comparison
			// and a numeric comparison.
			String partOperator = bundle.getString("partOperator");

			String protectedArea = bundle.getString("protectedArea");

			try {
				// warunki dołączenia tabel
				boolean joinSubarea = false;
				boolean joinProtSite = false;
				boolean joinStorey = false;
				boolean joinSpecies = false;
				boolean joinCue = false;
				boolean joinSet = false;

				// sprawdzenie, jakie tabele trzeba dołączyć do zapytania
				if ((areaType != null && areaType.length() > 0)
						|| (standStruct != null && standStruct.length() > 0)
						|| (silviculture != null && silviculture.length() > 0)
						|| (forestPec != null && forestPec.length() > 0)
						|| (protCategory != null && protCategory.length() > 0)
						|| (subArea != null && subArea.length() > 0)
						|| (type != null && type.length() > 0)
						|| (moisture != null && moisture.length() > 0)
						|| (degradation != null && degradation.length() > 0)
						|| (vegCover != null && vegCover.length() > 0)
						|| (soilSubtype != null && soilSubtype.length() > 0)
						|| (soilKind != null && soilKind.length() > 0)) {

					joinSubarea = true;
				} else {
					joinSubarea = false;
				}

				if (nature2000 != null && nature2000.length() > 0) {
					joinProtSite = true;
				} else {
					joinProtSite = false;
				}

				// dominantChk also needs f_arod_storey, because the dominant condition compares
				// storey codes and the storey rank.
				if ((storey != null && storey.length() > 0)
						|| (mixture != null && mixture.length() > 0)
						|| (density != null && density.length() > 0)
						|| (silvQuality != null && silvQuality.length() > 0)
						|| (standDensity != null && standDensity.length() > 0)
						|| (rankChk != null && rankChk)
						|| (dominantChk != null && dominantChk)) {

					joinStorey = true;
				} else {
					joinStorey = false;
				}

				// dominantChk turns on this join as well, since it filters on
				// f_storey_species.species_rank_order.
				if ((species != null && species.length() > 0)
						|| (part != null && part.length() > 0)
						|| (age != null && age.length() > 0)
						|| (cls != null && cls.length() > 0)
						|| (bhd != null && bhd.length() > 0)
						|| (height != null && height.length() > 0)
						|| (volume != null && volume.length() > 0)
						|| (dominantChk != null && dominantChk)) {

					joinSpecies = true;
				} else {
					joinSpecies = false;
				}

				if ((group != null && group.length() > 0)
						|| (cuttingNr != null && cuttingNr.length() > 0)
						|| (cuttingArea != null && cuttingArea.length() > 0)
						|| (largeTimberPerc != null && largeTimberPerc.length() > 0)
						|| (urgencyChk != null && urgencyChk)) {

					joinCue = true;
				} else {
					joinCue = false;
				}

				// Only a non-empty protected area name joins f_set; null and "" both leave it out.
				if (protectedArea == null) {
					joinSet = false;
				} else if (!(protectedArea.length() > 0)) {
					joinSet = false;
				} else {
					joinSet = true;
				}

				// budowanie zapytania (Stringa Select)

				String query = "SELECT f_arodes.arodes_int_num FROM f_arodes";
				// Collects values for the ? placeholders in the order they appear in the query;
				// only the address mask and the protected area name are bound this way.
				List<String> queryArgs = new ArrayList<String>();
				// łączenie potrzebnych tabel przecinkiem
				if (joinSubarea) {
					// Reassigning the whole string here gives the same text as appending, because
					// no table has been added yet.
					query = "SELECT f_arodes.arodes_int_num FROM f_arodes"
							+ ",f_subarea";
				}

				if (joinProtSite) {
					query += ",f_arod_prot_site";
				}

				if (joinStorey) {
					query += ",f_arod_storey";
				}

				if (joinSpecies) {
					query += ",f_storey_species";
				}

				if (joinCue) {
					query += ",f_arod_cue";
				}

				if (joinSet) {
					query += ",f_set";
				}

				// These two tables have no separate join flag; their join conditions are written
				// together with their filters further down.
				if (forestPec != null && forestPec.length() > 0)
					query += ",f_arod_stand_pec";

				if (protCategory != null && protCategory.length() > 0) {
					query += ",f_arod_category";
				}

				// "1 = 1" lets every later condition begin with " AND", and the type filter keeps
				// only rows of type 'WYDZIEL'.
				query += " WHERE 1 = 1 AND arodes_typ_cd LIKE 'WYDZIEL'";

				// zapytania łączące tabele
				if (joinSubarea) {
					query += " AND f_arodes.arodes_int_num=f_subarea.arodes_int_num";
				}

				if (joinProtSite) {
					query += " AND f_arodes.arodes_int_num=f_arod_prot_site.arodes_int_num";
				}

				if (joinStorey) {
					query += " AND f_arodes.arodes_int_num=f_arod_storey.arodes_int_num";
				}

				if (joinSpecies) {
					query += " AND f_arodes.arodes_int_num=f_storey_species.arodes_int_num";
				}

				if (joinCue) {
					query += " AND f_arodes.arodes_int_num=f_arod_cue.arodes_int_num";
				}

				if (joinSet) {
					query += " AND f_arodes.adress_forest=f_set.adress_forest";
				}

				// maska adresu
				if (addressMask != null && addressMask.length() > 0) {
					// The mask is bound as a LIKE pattern, so any % or _ wildcards must already be
					// in the value the caller sends.
					query += " AND f_arodes.adress_forest LIKE ?";
					queryArgs.add(addressMask);
				}

				// zapytania filtrujace f_subarea
				if (areaType != null && areaType.length() > 0) {
					query += " AND f_subarea.area_type_cd" + areaType;
				}

				if (standStruct != null && standStruct.length() > 0) {
					query += " AND f_subarea.stand_struct_cd" + standStruct;
				}

				if (silviculture != null && silviculture.length() > 0) {
					query += " AND f_subarea.silviculture_cd" + silviculture;
				}

				if (forestPec != null && forestPec.length() > 0) {
					// The join to f_arod_stand_pec goes through f_subarea, which joinSubarea has
					// already linked to f_arodes.
					query += " AND f_subarea.arodes_int_num=f_arod_stand_pec.arodes_int_num AND f_arod_stand_pec.forest_pec_cd"
							+ forestPec;
				}

				if (protCategory != null && protCategory.length() > 0) {
					query += " AND f_subarea.arodes_int_num=f_arod_category.arodes_int_num AND f_arod_category.prot_category_cd"
							+ protCategory;
				}

				if (subArea != null && subArea.length() > 0) {
					query += " AND f_subarea.sub_area" + subArea;
				}

				if (type != null && type.length() > 0) {
					query += " AND f_subarea.site_type_cd" + type;
				}

				if (moisture != null && moisture.length() > 0) {
					query += " AND f_subarea.moisture_cd" + moisture;
				}

				if (degradation != null && degradation.length() > 0) {
					query += " AND f_subarea.degradation_cd" + degradation;
				}

				if (vegCover != null && vegCover.length() > 0) {
					query += " AND f_subarea.veg_cover_cd" + vegCover;
				}

				if (soilSubtype != null && soilSubtype.length() > 0) {
					query += " AND f_subarea.soil_subtype_cd" + soilSubtype;
				}

				if (soilKind != null && soilKind.length() > 0) {
					query += " AND f_subarea.soil_kind_cd" + soilKind;
				}

				if (nature2000 != null && nature2000.length() > 0) {
					query += " AND f_arod_prot_site.prot_site_cd"
							+ nature2000;
				}

				if (storey != null && storey.length() > 0) {
					query += " AND f_arod_storey.storey_cd" + storey;
				}

				if (mixture != null && mixture.length() > 0) {
					query += " AND f_arod_storey.mixture_cd" + mixture;
				}

				if (density != null && density.length() > 0) {
					query += " AND f_arod_storey.density_cd" + density;
				}

				if (silvQuality != null && silvQuality.length() > 0) {
					query += " AND f_arod_storey.silv_quality_cd"
							+ silvQuality;
				}

				if (standDensity != null && standDensity.length() > 0) {
					query += " AND f_arod_storey.standdensity_index"
							+ standDensity;
				}

				if (rankChk != null && rankChk) {
					query += " AND f_arod_storey.storey_rank_order = 1";
				}

				if (species != null && species.length() > 0) {
					query += " AND f_storey_species.species_cd" + species;
				}

				// gatunek i piętro podane razem - gatunek musi należeć do tego piętra
				if (species != null && species.length() > 0) {
					// When species and storey are both given, the species row must belong to the
					// same storey that matched the storey criterion.
					if (storey != null && storey.length() > 0) {
						query += " AND f_storey_species.storey_cd";
						query += " = f_arod_storey.storey_cd";
					}
				}

				if (part != null && part.length() > 0) {
					// With "=" the part value is bound and compared with part_cd as text. Any
					// other operator excludes the two letter codes MJS and PJD and compares
					// part_cd cast to an integer: operator ">" with part "3" adds
					// "CAST(f_storey_species.part_cd AS INTEGER)>3".
					if (partOperator.equals("=")) {
						query += " AND f_storey_species.part_cd=?";
						queryArgs.add(part);
					} else {
						query += " AND f_storey_species.part_cd"
								+ "!=\"MJS\"" + " AND f_storey_species.part_cd"
								+ "!=\"PJD\"" + " AND "
								+ "CAST(f_storey_species.part_cd" + " AS INTEGER)"
								+ partOperator + part;
					}
				}

				if (age != null && age.length() > 0) {
					query += " AND f_storey_species.species_age" + age;
				}

				if (cls != null && cls.length() > 0) {
					query += " AND f_storey_species.site_class_cd" + cls;
				}

				if (bhd != null && bhd.length() > 0) {
					query += " AND f_storey_species.bhd" + bhd;
				}

				if (height != null && height.length() > 0) {
					query += " AND f_storey_species.height" + height;
				}

				if (volume != null && volume.length() > 0) {
					query += " AND f_storey_species.volume" + volume;
				}

				if (dominantChk != null && dominantChk) {
					// Requires the species to sit in the storey ranked first and to be ranked
					// first within that storey.
					query += " AND f_storey_species.storey_cd=f_arod_storey.storey_cd"
							+ " AND f_storey_species.species_rank_order = 1"
							+ " AND f_arod_storey.storey_rank_order = 1 ";
				}

				if (group != null && group.length() > 0) {
					query += " AND f_arod_cue.measure_cd" + group;
				}

				if (cuttingNr != null && cuttingNr.length() > 0) {
					query += " AND f_arod_cue.cutting_nr" + cuttingNr;
				}

				if (cuttingArea != null && cuttingArea.length() > 0) {
					query += " AND f_arod_cue.cutting_area" + cuttingArea;
				}

				if (largeTimberPerc != null
						&& largeTimberPerc.length() > 0) {
					query += " AND f_arod_cue.large_timber_perc"
							+ largeTimberPerc;
				}

				if (urgencyChk != null && urgencyChk) {
					// Cue rows count as urgent only when their urgency column holds 'T'.
					query += " AND f_arod_cue.urgency = 'T'";
				}

				if (protectedArea != null && protectedArea.length() > 0) {
					query += " AND f_set.set_name=?";
					queryArgs.add(protectedArea);
				}

				// The joins can return one subarea many times, once per matching storey, species
				// or cue row; grouping by its id leaves one row per subarea.
				query += " GROUP BY f_arodes.arodes_int_num";
				Log.d(TAG, "SQL: "+query);

				// queryRaw yields string arrays whose element 0 is arodes_int_num; they are copied
				// into an ArrayList so later code can index them.
				data = new ArrayList<String[]>(getHelper().getDao(FArodes.class)
						.queryRaw(query, queryArgs.toArray(new String[queryArgs.size()])).getResults());

				mResultSourceDesc = getString(R.string.forestinfo_search_forestinfo_result_desc);
				mResultSearchType = "tab_forest_info_inventory";
				mResultSearchFilters = null;
				selectionId = null;
			} catch (SQLException e) {
				// Unchecked rethrow: nothing below runs for this intent, so no selection is
				// written and no broadcast is sent.
				throw new RuntimeException("Database query error", e);
			}
		}
		else if (intentFlags == SEARCH_FOREST_INFO_FILTER) {
			// Predefined inventory filter: the query text comes from the raw resource named in the
			// extras, read as CP1250, and every "${date}" in it is replaced with the year.
			try {
				// pobranie parametrów
				int filterResourceId = bundle.getInt("filterResource");
				int year=bundle.getInt("year");
				int filterDescResourceId=bundle.getInt("filterDescRes");

				String query = new RawResourcesTextReader(getResources(), "CP1250").readText(filterResourceId);
				// String.replace replaces every occurrence, so a resource may use the placeholder
				// several times.
				query = query.replace("${date}", String.valueOf(year));					

				data = new ArrayList<String[]>(getHelper().getDao(FArodes.class).queryRaw(query).getResults());

				// The description resource is a format string that takes the year; Locale.ENGLISH
				// keeps the number format the same on every device.
				mResultSourceDesc = String.format(Locale.ENGLISH, getString(filterDescResourceId), year);
				mResultSearchType = "tab_forest_info_inventory";
				mResultSearchFilters = null;
				selectionId = null;
			} catch (SQLException e) 
			{
				throw new RuntimeException("Database query error", e);
			}
		}
		else if (intentFlags == SEARCH_FOREST_INFO_FILTER_GUIDANCE) {
			try {
				// pobranie parametrów
				int filterResourceId = bundle.getInt("filterResource");
				int filterDescResourceId=bundle.getInt("filterDescRes");

				// Same as the filter branch above, but the resource is read as UTF-8, no
				// placeholder is replaced and the description string is used unformatted.
				String query = new RawResourcesTextReader(getResources(), "UTF-8").readText(filterResourceId);

				data = new ArrayList<String[]>(getHelper().getDao(FArodes.class).queryRaw(query).getResults());

				mResultSourceDesc = getString(filterDescResourceId);
				mResultSearchType = "tab_forest_info_inventory";
				mResultSearchFilters = null;
				selectionId = null;
			} catch (SQLException e) 
			{
				throw new RuntimeException("Database query error", e);
			}
		}
		else if (intentFlags == SEARCH_PARCEL) {
			// pobranie parametrów
			String countyCd = bundle.getString("countyCd");
			String districtCd = bundle.getString("districtCd");
			String municipalityCd = bundle.getString("municipalityCd");
			String communityCd = bundle.getString("communityCd");
			String parcelNr = bundle.getString("parcelNr");
			String parcelArea = bundle.getString("parcelArea");
			String distCourtRegNr = bundle.getString("distCourtRegNr");
			String registerNr = bundle.getString("registerNr");

			String areaUseCd = bundle.getString("areaUseCd");
			String qualityCd = bundle.getString("qualityCd");
			String landUseArea = bundle.getString("landUseArea");

			try {
				// Subareas are tied to parcels through their land-use pieces, matched on both
				// parcel id and shape number; rows without land use are therefore never found by
				// this search.
				String query = "SELECT f_arodes.arodes_int_num FROM f_arodes,f_arod_land_use,f_parcel_land_use,f_parcel"
						+ " WHERE f_arodes.arodes_int_num=f_arod_land_use.arodes_int_num AND arodes_typ_cd LIKE 'WYDZIEL'"
						+ " AND f_arod_land_use.parcel_int_num=f_parcel_land_use.parcel_int_num AND f_arod_land_use.shape_nr=f_parcel_land_use.shape_nr"
						+ " AND f_parcel_land_use.parcel_int_num=f_parcel.parcel_int_num";

				if (countyCd.length() > 0)
					query += " AND f_parcel.county_cd" + countyCd;

				if (districtCd.length() > 0)
					query += " AND f_parcel.district_cd" + districtCd;

				if (municipalityCd.length() > 0)
					query += " AND f_parcel.municipality_cd"
							+ municipalityCd;

				if (communityCd.length() > 0)
					query += " AND f_parcel.community_cd" + communityCd;
				if (parcelNr.length() > 0)
					query += " AND f_parcel.parcel_nr" + parcelNr;

				if (parcelArea.length() > 0)
					query += " AND f_parcel.parcel_area" + parcelArea;

				if (distCourtRegNr.length() > 0)
					query += " AND f_parcel.dist_court_reg_nr"
							+ distCourtRegNr;

				if (registerNr.length() > 0)
					query += " AND f_parcel.land_register_nr"
							+ registerNr;

				if (areaUseCd.length() > 0)
					query += " AND f_parcel_land_use.area_use_cd"
							+ areaUseCd;

				if (qualityCd.length() > 0)
					query += " AND f_parcel_land_use.soil_quality_cd"
							+ qualityCd;

				if (landUseArea.length() > 0)
					query += " AND f_parcel_land_use.land_use_area"
							+ landUseArea;

				query += " GROUP BY f_arodes.arodes_int_num";
				Log.d(TAG, "SQL: "+query);

				data = new ArrayList<String[]>(getHelper().getDao(FArodes.class)
						.queryRaw(query).getResults());

				mResultSourceDesc = getString(R.string.forestinfo_search_parcel_result_desc);
				mResultSearchType = "tab_forest_info_evidence";
				// Hands the result view the tab to open, in key=value form.
				mResultSearchFilters = "tab=tab_inventory_parcel";
				selectionId=null;
			} catch (SQLException e) {
				throw new RuntimeException("Database query error", e);
			}
		}
		else if (intentFlags == SEARCH_PLAN) {
			// pobranie parametrów
			boolean mStatusPlanFinished = bundle.getBoolean("mStatusPlanFinished");
			boolean mStatusPlanStarted = bundle.getBoolean("mStatusPlanStarted");
			boolean mStatusActivityAll = bundle.getBoolean("mStatusActivityAll");
			boolean mStatusActivityPlanned = bundle.getBoolean("mStatusActivityPlanned");

			String year = bundle.getString("year");

			String type = bundle.getString("type");
			String group = bundle.getString("group");
			String kind = bundle.getString("kind");
			String assortment = bundle.getString("assortment");

			try {
				// Merely having the key present is what triggers attaching the notes database; a
				// present key with a null value behaves like an absent one.
				String controlStatus = null;
				if (bundle.containsKey("controlStatus")) 
					controlStatus = bundle.getString("controlStatus");

				// dołącz do bazy danych bazę danych notatek
				if (controlStatus != null) {
					// The notes database is the file "notatki.sqlite" in the same directory as the
					// metadata database reported by AppProperties.
					File fi = new File(AppProperties.getInstance()
							.getMetaDbPath());
					File AttachedDbPath= new File(fi.getParent(), "notatki");
					String pathOfAttachedDb =AttachedDbPath.getAbsolutePath() + ".sqlite"; 

					// ATTACH is sent through a DAO raw query so it runs on the helper's
					// connection; the main query below depends on the alias being attached there.
					getHelper().getDao(FObjectMeasures.class).queryRaw("ATTACH DATABASE '"+pathOfAttachedDb+"' AS '"+ATTACHED_DATABASE
							+ "'").getResults();
				}

				String query;
				// The "all activities" case skips f_plan_activity. Otherwise that table is joined
				// on plan_pos and rows are limited to tag_act_fl 'R' when planned is requested,
				// else 'M'.
				if (mStatusActivityAll) {
					// f_plan_goal is joined only when kind or assortment filters refer to it.
					if (kind.length() > 0 || assortment.length() > 0) {
						query = "SELECT f_arodes.arodes_int_num FROM f_arodes,f_object_measures"
								+ " JOIN f_plan_goal ON f_object_measures.plan_pos=f_plan_goal.plan_pos";
					} else {
						query = "SELECT f_arodes.arodes_int_num FROM f_arodes,f_object_measures";
					}
					query += " WHERE f_arodes.arodes_int_num=f_object_measures.object_ref AND arodes_typ_cd LIKE 'WYDZIEL'";

				} else {
					query = "SELECT f_arodes.arodes_int_num FROM f_arodes,f_object_measures,f_plan_activity";
					if (kind.length() > 0 || assortment.length() > 0) {
						query += " JOIN f_plan_goal ON f_object_measures.plan_pos=f_plan_goal.plan_pos";
					}
					query += " WHERE f_arodes.arodes_int_num=f_object_measures.object_ref AND arodes_typ_cd LIKE 'WYDZIEL'"
							+ " AND f_object_measures.plan_pos=f_plan_activity.plan_pos";
					if (mStatusActivityPlanned) {
						query += " AND f_plan_activity.tag_act_fl = 'R'";
					} else {
						query += " AND f_plan_activity.tag_act_fl = 'M'";
					}
				}
				// "Started" means an actual quantity is flagged but the measure is not done;
				// "finished" means done. If both flags are set, only the started condition is
				// applied.
				if (mStatusPlanStarted) {
					query += " AND f_object_measures.actual_qty_fl = 'T'"
							+ " AND f_object_measures.measure_done_fl = 'N'";
				} else if (mStatusPlanFinished) {
					query += " AND f_object_measures.measure_done_fl = 'T'";
				}
				if (year.length() > 0)
					query += " AND f_object_measures.plan_year" + year;

				if (type.length() > 0)
					query += " AND f_object_measures.plan_type_cd" + type;

				if (group.length() > 0)
					query += " AND f_object_measures.measure_cd" + group;

				if (kind.length() > 0)
					query += " AND f_plan_goal.detail_info" + kind;

				// SQLite SUBSTR is 1-based, so this compares three characters starting at the
				// fourth: for "ABCDEFG" it takes "DEF".
				if (assortment.length() > 0)
					query += " AND SUBSTR(f_plan_goal.cs_plan_grp_cd,4,3)" + assortment;
				if (controlStatus != null) {
					// "C" keeps subareas that have any type '2' note. "N" drops subareas whose
					// type '2' note matches this measure's plan type, measure code and plan
					// position; substr(plan_pos,6) starts at the sixth character, so "12345XYZ"
					// compares as "XYZ". Any other value adds no condition.
					if (controlStatus.equals("C")) {
						query += " AND f_arodes.adress_forest IN (SELECT DISTINCT "+ATTACHED_DATABASE+".notesTable.adress_forest FROM "+ATTACHED_DATABASE+".notesTable" +
						" WHERE "+ATTACHED_DATABASE+".notesTable.note_type='2')";
					} else if (controlStatus.equals("N")) {
						query += " AND f_arodes.adress_forest NOT IN (SELECT DISTINCT "+ATTACHED_DATABASE+".notesTable.adress_forest FROM "+
						ATTACHED_DATABASE+".notesTable WHERE "+ATTACHED_DATABASE+".notesTable.note_type='2' " +
						" AND "+ATTACHED_DATABASE+".notesTable.adress_forest=f_arodes.adress_forest" +
						" AND "+ATTACHED_DATABASE+".notesTable.plan_type_cd=f_object_measures.plan_type_cd" +
						" AND "+ATTACHED_DATABASE+".notesTable.measure_cd=f_object_measures.measure_cd" +
						" AND "+ATTACHED_DATABASE+".notesTable.plan_pos=substr(f_object_measures.plan_pos,6))";
					}
				}
				query += " GROUP BY f_arodes.arodes_int_num";
				Log.d(TAG, "SQL: "+query);

				data = new ArrayList<String[]>(getHelper().getDao(FArodes.class)
						.queryRaw(query).getResults());

				mResultSourceDesc = getString(R.string.forestinfo_search_plansystem_result_desc);
				mResultSearchType = "tab_forest_info_plan_system";
				mResultSearchFilters = null;

				// odłącz dołączoną do połączenia bazę
				if (controlStatus != null) {
					// Detached only after the results are read, since the query refers to the
					// attached alias.
					getHelper().getDao(FObjectMeasures.class).queryRaw(
							"DETACH DATABASE '"+ATTACHED_DATABASE+"'").getResults();
				}
				selectionId=null;
			} catch (SQLException e) {
				throw new RuntimeException("Database query error", e);
			}
		}
		else if (intentFlags == SEARCH_PLAN_FILTER) {
			// Plan filter: filterResource indexes two parallel arrays, getFilterResourcesForPlan
			// for the SQL and getFilterDescResources for the description, so it must lie between 0
			// and 3.
			int year = bundle.getInt("year");
			int filterResource = bundle.getInt("filterResource");
			try {
				String query = new RawResourcesTextReader(getResources(), "CP1250").readText(getFilterResourcesForPlan()[filterResource]);
				// Unlike the other filters, every "$" character in the resource text is replaced
				// with the year, e.g. "plan_year<$" becomes "plan_year<2020" for year 2020.
				query = query.replace("$", String.valueOf(year));

				data = new ArrayList<String[]>(getHelper().getDao(FArodes.class).queryRaw(query).getResults());

				mResultSourceDesc = String.format(Locale.ENGLISH, getString(getFilterDescResources()[filterResource]), year);
				mResultSearchType = "tab_forest_info_plan_system";
				mResultSearchFilters = null;
				selectionId = null;
			} catch (SQLException e) {
				throw new RuntimeException("Database query error", e);
			}			
		}
		else if (intentFlags == SEARCH_WOOD) {
			// pobranie parametrów
			boolean mStatusInStockChk=bundle.getBoolean("statusInStockChk");

			String mDateFrom = bundle.getString("DateFrom");
			String mDateTo = bundle.getString("DateTo");

			String mSpecieCd = bundle.getString("specieCd");
			String mAssortCd = bundle.getString("assortCd");
			String mArticle = bundle.getString("article");

			// pobieranie elementów numeru pos sub
			String nrFirst = bundle.getString("nrFirst");
			// A missing first part becomes "__", two single-character LIKE wildcards.
			if (StringUtils.isNullOrEmpty(nrFirst)) nrFirst = "__";

			String nrSecond = bundle.getString("nrSecond");
			// A missing second part becomes five wildcards. A given one is left-padded with zeros
			// and its last five characters are kept: "42" becomes "00042", and "1234567" becomes
			// "34567".
			if (StringUtils.isNullOrEmpty(nrSecond)) 
				nrSecond = "_____";
			else nrSecond = ("00000"+nrSecond).substring(bundle.getString("nrSecond").length());

			String nrThird = bundle.getString("nrThird");
			// A missing third part becomes one wildcard, so the whole pattern is always eight
			// characters when each given part has its expected length.
			if (StringUtils.isNullOrEmpty(nrThird)) nrThird = "_";
			String mPosSub=null;
			// The test looks at the original extras, not the defaulted values, so the pattern is
			// used only when at least one part was entered: with only nrSecond "42" it becomes
			// "__00042_".
			if (!StringUtils.isNullOrEmpty(bundle.getString("nrFirst")) || 
					!StringUtils.isNullOrEmpty(bundle.getString("nrSecond")) || 
					!StringUtils.isNullOrEmpty(bundle.getString("nrThird"))) {
				mPosSub=nrFirst+nrSecond+nrThird;
			}
			
			String controlStatus = null;
			if (bundle.containsKey("controlStatus")) 
				controlStatus = bundle.getString("controlStatus");

			try {
				if (controlStatus != null) {
					// dołącz do bazy danych bazę danych notatek
					File fi = new File(AppProperties.getInstance()
							.getMetaDbPath());
					File AttachedDbPath= new File(fi.getParent(), "notatki");
					String pathOfAttachedDb =AttachedDbPath.getAbsolutePath() + ".sqlite"; 

					getHelper().getDao(FObjectMeasures.class).queryRaw("ATTACH DATABASE '"+pathOfAttachedDb+"' AS '"+ATTACHED_DATABASE
							+ "'").getResults();
				}

				// Wood positions are reached from a subarea through its measures: plan_pos links
				// to c_wood_head, and stock_nr links to c_wood_pos.
				String query = "SELECT f_arodes.arodes_int_num FROM f_arodes,f_object_measures,c_wood_head,c_wood_pos"
						+ " WHERE f_arodes.arodes_int_num=f_object_measures.object_ref AND arodes_typ_cd LIKE 'WYDZIEL'";
				List<String> queryArgs = new ArrayList<String>();

				// Notes of type '3' mark checked wood stock; "C" keeps subareas with such notes
				// and "N" drops them.
				if (controlStatus != null) {
					if (controlStatus.equals("C")) {
						query += " AND f_arodes.adress_forest IN (SELECT DISTINCT "+ATTACHED_DATABASE+".notesTable.adress_forest FROM "+ATTACHED_DATABASE+".notesTable" +
						" WHERE "+ATTACHED_DATABASE+".notesTable.note_type='3')";

					} else if (controlStatus.equals("N")) {
						query += " AND f_arodes.adress_forest NOT IN (SELECT DISTINCT "+ATTACHED_DATABASE+".notesTable.adress_forest FROM "+ATTACHED_DATABASE+".notesTable" +
						" WHERE "+ATTACHED_DATABASE+".notesTable.note_type='3')";
					}
				}
				query += " AND f_object_measures.plan_pos=c_wood_head.plan_pos AND c_wood_head.stock_nr=c_wood_pos.stock_nr";

				if (mStatusInStockChk) {
					// Limits results to positions that had a starting quantity and still hold
					// stock.
					query += " AND c_wood_pos.begin_qty > 0 AND c_wood_pos.stock_qty > 0";
				}
				// The date bounds are bound as parameters and compared with c_wood_head.wood_dat
				// as the database stores it.
				if (mDateFrom.length() > 0) {
					query += " AND c_wood_head.wood_dat >= ?";
					queryArgs.add(mDateFrom);
				}

				if (mDateTo.length() > 0) {
					query += " AND c_wood_head.wood_dat <= ?";
					queryArgs.add(mDateTo);
				}

				if (mSpecieCd.length() > 0)
					query += " AND c_wood_pos.species_cd" + mSpecieCd;

				if (mAssortCd.length() > 0)
					query += " AND c_wood_pos.assort_cd" + mAssortCd;

				if (mArticle.length() > 0)
					query += " AND c_wood_pos.art_nr" + mArticle;

				if (mPosSub != null) {
					query += " AND c_wood_pos.sub_stock_nr LIKE ?";
					queryArgs.add(mPosSub);
				}

				query += " GROUP BY f_arodes.arodes_int_num";
				Log.d(TAG, "SQL: "+query);

				data = new ArrayList<String[]>(getHelper().getDao(FArodes.class)
						.queryRaw(query, queryArgs.toArray(new String[queryArgs.size()])).getResults());

				if (controlStatus != null) {
					// odłącz dołączoną do połączenia drugą bazę
					getHelper().getDao(FObjectMeasures.class).queryRaw(
							"DETACH DATABASE '"+ATTACHED_DATABASE+"'").getResults();
				}

				Log.i("RESULT _DATA", "data");
				mResultSourceDesc=getString(R.string.forestinfo_search_woodstock_result_desc);
				mResultSearchType="tab_forest_info_wood_stock";
				// The in-stock choice is always recorded; the number pattern only when one was
				// built. The list goes to StringUtils.mergeItemsWithChar with ';'.
				ArrayList<String> mResultTmpFilters = new ArrayList<String>();
				mResultTmpFilters.add("forestinfo_woodstock_checked_option="+mStatusInStockChk);
				if (!StringUtils.isNullOrEmpty(mPosSub))
					mResultTmpFilters.add("forestinfo_woodstock_posSub="+mPosSub);
				mResultSearchFilters=StringUtils.mergeItemsWithChar(mResultTmpFilters, ';');
				selectionId=null;
			} catch (SQLException e) {
				throw new RuntimeException("Database query error", e);
			}
		}
		else if (intentFlags == SEARCH_WOOD_FILTER) {
			// pobranie parametrów
			int months = bundle.getInt("months");
			int filterResource = bundle.getInt("filterResource");

			// ustawienia dla daty
			Calendar cal = Calendar.getInstance(new Locale("pl"));
			cal.add(Calendar.MONTH, -1 * Integer.valueOf(months));
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", new Locale("pl"));
			String toDate=dateFormat.format(cal.getTime());

			// stworzenie query
			String query = new RawResourcesTextReader(getResources(), "CP1250").readText(getFilterResourcesForWood()[filterResource]);
			query = query.replace("${date}", toDate);

			try {
				data = new ArrayList<String[]>(getHelper().getDao(FArodes.class).queryRaw(query).getResults());

				mResultSourceDesc=String.format(Locale.ENGLISH, getString(getFilterDescResourcesForWood()[filterResource]), months);
				mResultSearchType="tab_forest_info_wood_stock";
				// The filter string always reports the in-stock option as true.
				mResultSearchFilters="forestinfo_woodstock_checked_option=true";
				selectionId=null;
			} catch (SQLException e) {
				throw new RuntimeException("Database query error", e);
			}
		}
		else if (intentFlags == SEARCH_WORK) {
			// pobranie parametrów
			String dateFrom = bundle.getString("dateFrom");
			String dateTo = bundle.getString("dateTo");

			String type = bundle.getString("type");
			String group = bundle.getString("group");
			String controlStatus=null;
			if (bundle.containsKey("controlStatus")) 
				controlStatus = bundle.getString("controlStatus");

			try {
				if (controlStatus != null) {
					// dołącz do bazy danych bazę danych notatek
					File fi = new File(AppProperties.getInstance()
							.getMetaDbPath());
					File AttachedDbPath= new File(fi.getParent(), "notatki");
					String pathOfAttachedDb =AttachedDbPath.getAbsolutePath() + ".sqlite"; 

					getHelper().getDao(FObjectMeasures.class).queryRaw("ATTACH DATABASE '"+pathOfAttachedDb+"' AS '"+ATTACHED_DATABASE
							+ "'").getResults();
				}

				String query = "SELECT f_arodes.arodes_int_num FROM f_arodes,a_cost_entry,f_object_measures"
						+ " WHERE f_arodes.arodes_int_num=a_cost_entry.arodes_int_num"
						+ " AND a_cost_entry.plan_pos=f_object_measures.plan_pos"
						+ " AND arodes_typ_cd LIKE 'WYDZIEL'";
				List<String> queryArgs = new ArrayList<String>();

				if (dateFrom.length() > 0) {
					query += " AND a_cost_entry.booking_dat >= ?";
					queryArgs.add(dateFrom);
				}

				if (dateTo.length() > 0) {
					query += " AND a_cost_entry.booking_dat <= ?";
					queryArgs.add(dateTo);
				}

				if (type.length() > 0)
					query += " AND f_object_measures.plan_type_cd" + type;

				if (group.length() > 0)
					query += " AND f_object_measures.measure_cd" + group;

				// "C" keeps subareas with type '4' notes. "N" drops subareas whose type '4' note
				// matches plan type, measure, plan position from the sixth character, activity and
				// booking date of the cost entry.
				if (controlStatus != null) {
					if (controlStatus.equals("C")) {
						query += " AND f_arodes.adress_forest IN (SELECT DISTINCT "+ATTACHED_DATABASE+".notesTable.adress_forest FROM "+ATTACHED_DATABASE+".notesTable" +
						" WHERE "+ATTACHED_DATABASE+".notesTable.note_type='4')";

					} else if (controlStatus.equals("N")) {
						query += " AND f_arodes.adress_forest NOT IN (SELECT DISTINCT "+ATTACHED_DATABASE+".notesTable.adress_forest FROM "+ATTACHED_DATABASE+".notesTable" +
						" WHERE "+ATTACHED_DATABASE+".notesTable.note_type='4' " +
						" AND "+ATTACHED_DATABASE+".notesTable.adress_forest=f_arodes.adress_forest" +
						" AND "+ATTACHED_DATABASE+".notesTable.plan_type_cd=f_object_measures.plan_type_cd" +
						" AND "+ATTACHED_DATABASE+".notesTable.measure_cd=f_object_measures.measure_cd" +
						" AND "+ATTACHED_DATABASE+".notesTable.plan_pos=substr(f_object_measures.plan_pos,6)" +
						" AND "+ATTACHED_DATABASE+".notesTable.activity_cd=a_cost_entry.activity_cd" +
						" AND "+ATTACHED_DATABASE+".notesTable.booking_date=a_cost_entry.booking_dat)";
					}
				}
				query += " GROUP BY f_arodes.arodes_int_num";
				Log.d(TAG, "SQL: "+query);

				data = new ArrayList<String[]>(getHelper().getDao(FArodes.class)
						.queryRaw(query, queryArgs.toArray(new String[queryArgs.size()])).getResults());

				mResultSourceDesc=getString(R.string.forestinfo_search_work_result_desc);
				mResultSearchType="tab_forest_info_work";
				mResultSearchFilters=null;
				if (controlStatus != null) {
					// odłącz dołączoną do połączenia drugą bazę
					getHelper().getDao(FObjectMeasures.class).queryRaw("DETACH DATABASE '"+ATTACHED_DATABASE+"'").getResults();
				}
			} catch (SQLException e) {
				throw new RuntimeException("Database query error", e);
			}
			selectionId=null;
		}
		else if (intentFlags == SEARCH_PROJECT) {
			// pobranie parametrów
			String year = bundle.getString("year");

			String type = bundle.getString("type");
			String group = bundle.getString("group");
			String controlStatus=null;
			if (bundle.containsKey("controlStatus")) 
				controlStatus = bundle.getString("controlStatus");
			try {
				if (controlStatus != null) {
					// dołącz do bazy danych bazę danych notatek
					File fi = new File(AppProperties.getInstance()
							.getMetaDbPath());
					File AttachedDbPath= new File(fi.getParent(), "notatki");
					String pathOfAttachedDb =AttachedDbPath.getAbsolutePath() + ".sqlite"; 

					getHelper().getDao(FObjectMeasures.class).queryRaw("ATTACH DATABASE '"+pathOfAttachedDb+"' AS '"+ATTACHED_DATABASE
							+ "'").getResults();
				}

				String query = "SELECT f_arodes.arodes_int_num"
						+ " FROM f_arodes,fc_object_measures"
						+ " WHERE f_arodes.arodes_int_num=fc_object_measures.object_ref AND arodes_typ_cd LIKE 'WYDZIEL'";

				if (year.length() > 0)
					query += " AND fc_object_measures.plan_year" + year;

				if (type.length() > 0)
					query += " AND fc_object_measures.plan_type_cd" + type;

				if (group.length() > 0)
					query += " AND fc_object_measures.measure_cd" + group;

				if (controlStatus != null) {
					if (controlStatus.equals("C")) {
						query += " AND f_arodes.adress_forest IN (SELECT DISTINCT "+ATTACHED_DATABASE+".notesTable.adress_forest FROM "+ATTACHED_DATABASE+".notesTable" +
						" WHERE "+ATTACHED_DATABASE+".notesTable.note_type='5')";

					} else if (controlStatus.equals("N")) {
						query += " AND f_arodes.adress_forest NOT IN (SELECT DISTINCT "+ATTACHED_DATABASE+".notesTable.adress_forest FROM "+ATTACHED_DATABASE+".notesTable WHERE " +
						ATTACHED_DATABASE+".notesTable.note_type='5' " +
						" AND "+ATTACHED_DATABASE+".notesTable.adress_forest=f_arodes.adress_forest" +
						" AND "+ATTACHED_DATABASE+".notesTable.plan_type_cd=fc_object_measures.plan_type_cd" +
						" AND "+ATTACHED_DATABASE+".notesTable.measure_cd=fc_object_measures.measure_cd" +
						" AND "+ATTACHED_DATABASE+".notesTable.plan_pos=substr(fc_object_measures.plan_pos,6))";
					}
				}
				query += " GROUP BY f_arodes.arodes_int_num";
				Log.d(TAG, "SQL: "+query);

				data = new ArrayList<String[]>(getHelper().getDao(FArodes.class)
						.queryRaw(query).getResults());

				mResultSourceDesc=getString(R.string.forestinfo_search_planproject_result_desc);
				mResultSearchType="tab_forest_info_plan_project";
				mResultSearchFilters=null;

				if (controlStatus != null) {
					// odłącz dołączoną do połączenia drugą bazę
					getHelper().getDao(FObjectMeasures.class).queryRaw("DETACH DATABASE '"+ATTACHED_DATABASE+"'").getResults();
				} 

			} catch (SQLException e) {
				throw new RuntimeException("Database query error", e);
			}
			selectionId=null;
		}
		else if (intentFlags == SEARCH_ZLEC) {
			// pobranie parametrów
			String dateFrom = bundle.getString("dateFrom");
			String dateTo = bundle.getString("dateTo");
			String lesn = bundle.getString("lesn");
			String zlec = bundle.getString("zlec");
			String wyk = bundle.getString("wyk");
			String group = bundle.getString("group");
			String activity = bundle.getString("activity");
			String zest = bundle.getString("zest");

			int mLesnAdapterCount = bundle.getInt("mLesnAdapterCount");
			boolean isZest = bundle.getBoolean("mIsZest");
			String controlStatus=null;
			if (bundle.containsKey("controlStatus")) 
				controlStatus = bundle.getString("controlStatus");

			try {
				if (controlStatus != null) {
					// dołącz do bazy danych bazę danych notatek
					File fi = new File(AppProperties.getInstance()
							.getMetaDbPath());
					File AttachedDbPath= new File(fi.getParent(), "notatki");
					String pathOfAttachedDb =AttachedDbPath.getAbsolutePath() + ".sqlite"; 

					getHelper().getDao(FObjectMeasures.class).queryRaw("ATTACH DATABASE '"+pathOfAttachedDb+"' AS '"+ATTACHED_DATABASE
							+ "'").getResults();
				}

				String query,headTab,posTab,assetPlanPosColumn;
				List<String> queryArgs = new ArrayList<String>();

				// In the isZest case a position's plan_pos is turned into a full measure key by
				// adding the value from prepareIntNumBaseValue; that helper runs its own query
				// first and may throw IllegalStateException.
				if (isZest) {
					query = "SELECT f_object_measures.object_ref"
							+ " FROM rn_zest_poz_odb,rn_zest_odb,f_object_measures JOIN f_arodes ON f_arodes.arodes_int_num=f_object_measures.object_ref"
							+ " WHERE rn_zest_poz_odb.nr_zst=rn_zest_odb.nr_zst AND ("+prepareIntNumBaseValue()+"+rn_zest_poz_odb.plan_pos)=f_object_measures.plan_pos AND f_arodes.arodes_typ_cd LIKE 'WYDZIEL'";
					headTab = "rn_zest_odb";
					posTab = "rn_zest_poz_odb";
					// Despite the variable name, this holds a table name; its measure_cd column is
					// the one the group filter is applied to.
					assetPlanPosColumn = "f_object_measures";
				} else {
					query = "SELECT rn_zlc_poz_odb.arodes_int_num"
							+ " FROM rn_zlc_poz_odb,rn_zlc_odb JOIN f_arodes ON f_arodes.arodes_int_num=rn_zlc_poz_odb.arodes_int_num"
							+ " WHERE rn_zlc_poz_odb.nr_zlc=rn_zlc_odb.nr_zlc AND f_arodes.arodes_typ_cd LIKE 'WYDZIEL'";
					headTab = "rn_zlc_odb";
					posTab = "rn_zlc_poz_odb";
					assetPlanPosColumn = "rn_zlc_poz_odb";
				}

				if (dateFrom.length() > 0) {
					query += " AND "+headTab+".ins_dat >= ?";
					queryArgs.add(dateFrom);
				}

				if (dateTo.length() > 0) {
					query += " AND "+headTab+".ins_dat <= ?";
					queryArgs.add(dateTo);
				}

				// The forest range filter applies only when the caller's list offered more than
				// one range and one was chosen.
				if (mLesnAdapterCount > 1 && !StringUtils.isNullOrEmpty(lesn)) {
					query += " AND "+headTab+".forest_range_cd=?";
					queryArgs.add(lesn);

				}

				if (zlec.length() > 0)
					query += " AND "+headTab+".nr_zlc" + zlec;

				// The contractor matches either nazwa_1 and nazwa_2 joined with a space, or
				// nazwa_1 alone; the value is bound twice because there are two placeholders.
				if (wyk.length() > 0) {
					query += " AND ("+headTab+".nazwa_1 || ' ' || "
							+ headTab+".nazwa_2=? OR "
							+ headTab+".nazwa_1=?)";
					queryArgs.add(wyk);
					queryArgs.add(wyk);
				}
				if (group.length() > 0)
					query += " AND "+assetPlanPosColumn+".measure_cd" + group;
				if (activity.length() > 0)
					query += " AND "+posTab+".activity_cd" + activity;

				if (isZest) {
					if (zest.length() > 0)
						query += " AND "+headTab+".nr_zst" + zest;
				}

				// Note type '7' is used for the isZest case and '6' otherwise; here "N" drops
				// every subarea that has such a note, with no further matching.
				if (controlStatus != null) {
					if (controlStatus.equals("C")) {
						query += " AND adress_forest IN (SELECT DISTINCT "+ATTACHED_DATABASE+".notesTable.adress_forest FROM "+ATTACHED_DATABASE+".notesTable" +
						" WHERE "+ATTACHED_DATABASE+".notesTable.note_type"+(isZest?"='7')":"='6')");

					} else if (controlStatus.equals("N")) {
						query += " AND adress_forest NOT IN (SELECT DISTINCT "+ATTACHED_DATABASE+".notesTable.adress_forest FROM "+ATTACHED_DATABASE+".notesTable " +
						"WHERE "+ATTACHED_DATABASE+".notesTable.note_type"+(isZest?"='7')":"='6')");
					}
				}

				// Groups by the same column that is selected, so each subarea id appears once.
				if (isZest) {
					query += " GROUP BY f_object_measures.object_ref";
				} else {
					query += " GROUP BY "+posTab+".arodes_int_num";
				}

				Log.d(TAG, "SQL: "+query);

				data = new ArrayList<String[]>(getHelper().getDao(FArodes.class)
						.queryRaw(query, queryArgs.toArray(new String[queryArgs.size()])).getResults());

				mResultSourceDesc=getString(isZest ? R.string.forestinfo_search_ord_zest_result_desc : R.string.forestinfo_search_ord_zlec_result_desc);
				mResultSearchType = "tab_forest_info_ord";

				// Records the search for the result tab; getSignPlusValue makes operators
				// text-safe, e.g. zlec ">=5" becomes "zlecNumber=GE5".
				ArrayList<String> mResultTmpFilters = new ArrayList<String>();
				if (dateFrom.length() > 0)
					mResultTmpFilters.add("ins_datFrom="+dateFrom);
				if (dateTo.length() > 0)
					mResultTmpFilters.add("ins_datTo="+dateTo);

				mResultTmpFilters.add("isZestKey="+isZest);

				if (!StringUtils.isNullOrEmpty(zlec))
					mResultTmpFilters.add("zlecNumber="+getSignPlusValue(zlec));
				if (!StringUtils.isNullOrEmpty(zest))
					mResultTmpFilters.add("zestNumber="+getSignPlusValue(zest));
				String str=StringUtils.mergeItemsWithChar(mResultTmpFilters, ';');

				// An empty merged string is stored as null, so the selection carries no filters.
				if (StringUtils.isNullOrEmpty(str))
					mResultSearchFilters = null;
				else mResultSearchFilters=str;	
				if (controlStatus != null) {
					// odłącz dołączoną do połączenia drugą bazę
					getHelper().getDao(FObjectMeasures.class).queryRaw("DETACH DATABASE '"+ATTACHED_DATABASE+"'").getResults();
				} 
			} catch (SQLException e) {
				throw new RuntimeException("Database query error", e);
			} 
			selectionId=null;
		}
		else if (intentFlags == SEARCH_SZAC) {
			// pobranie parametrów
			String lesn = bundle.getString("lesn");
			String year = bundle.getString("year");
			String type = bundle.getString("type");
			String group = bundle.getString("group");
			String yearOperator = bundle.getString("mYearOperator");
			String controlStatus=null;
			if (bundle.containsKey("controlStatus")) 
				controlStatus = bundle.getString("controlStatus");

			try {
				if (controlStatus != null) {
					// dołącz do bazy danych bazę danych notatek
					File fi = new File(AppProperties.getInstance()
							.getMetaDbPath());
					File AttachedDbPath= new File(fi.getParent(), "notatki");
					String pathOfAttachedDb =AttachedDbPath.getAbsolutePath() + ".sqlite"; 

					getHelper().getDao(FObjectMeasures.class).queryRaw("ATTACH DATABASE '"+pathOfAttachedDb+"' AS '"+ATTACHED_DATABASE
							+ "'").getResults();
				}

				List<String> query_in = new ArrayList<String>();
				String match="";
				boolean ok_adress = true;

				// Scans the addresses of 'L-CTWO' rows and splits each on '-'. A row whose fourth
				// part equals lesn stops the scan, leaving match as its first four parts, each
				// followed by '-': with lesn "44", "11-22-3-44" gives "11-22-3-44-".
				if (lesn.length() > 0) {
					ok_adress = false;
					// adresy leśnictw
					List<String[]> resultL_CTWO = getHelper().getDao(FArodes.class).queryBuilder()
							.selectColumns("adress_forest").where().eq("arodes_typ_cd", "L-CTWO")
							.queryRaw().getResults();

					// One splitter is reused for every row; setString restarts it on the new
					// address.
					TextUtils.SimpleStringSplitter spl = new TextUtils.SimpleStringSplitter('-');
					for (int i=0;i<resultL_CTWO.size();i++) {
						String[] row = resultL_CTWO.get(i);
						spl.setString(row[0]);
						if (spl.hasNext()) {
							match = spl.next() + '-';
						} else {
							match = "";
							continue;
						}
						if (spl.hasNext())
							match += spl.next() + '-';
						if (spl.hasNext())
							match += spl.next() + '-';
						if (spl.hasNext()) {
							String tmp = spl.next();
							// czwarty człon adresu to kod leśnictwa
							if (tmp.equals(lesn)) {
								match += tmp + '-';
								break;
							}
						}
					}
					// Exactly four dashes occur only when the loop broke on a match; otherwise
					// match holds the partial prefix of the last row scanned. In that case
					// ok_adress stays false, no query runs and data stays null.
					if (!StringUtils.isNullOrEmpty(match) && StringUtils.countOccurrences(match, '-')==4) {
						ok_adress = true;
					} 
				} else
					getHelper().getDao(FArodes.class).queryBuilder().selectColumns("adress_forest").queryRaw().getResults();
				// When lesn is empty, match is still "", so the LIKE pattern below is '%' and
				// matches every address.
				if(ok_adress) {
					// The prefix is placed inside the LIKE pattern with a trailing %, so every
					// subarea whose address starts with the forest range prefix is found.
					String query = "SELECT f_arodes.arodes_int_num FROM f_arodes WHERE adress_forest LIKE '"+match+"%'"
							+ " AND arodes_typ_cd LIKE 'WYDZIEL'";

					if (controlStatus != null) {
						if (controlStatus.equals("C")) {
							// Notes of type '8' mark checked estimates; "C" keeps subareas with
							// them and "N" drops them.
							query += " AND adress_forest IN (SELECT DISTINCT "+ATTACHED_DATABASE+".notesTable.adress_forest FROM "+ATTACHED_DATABASE+".notesTable" +
							" WHERE "+ATTACHED_DATABASE+".notesTable.note_type='8')";

						} else if (controlStatus.equals("N")) {
							query += " AND adress_forest NOT IN (SELECT DISTINCT "+ATTACHED_DATABASE+".notesTable.adress_forest FROM "+ATTACHED_DATABASE+".notesTable" +
							" WHERE "+ATTACHED_DATABASE+".notesTable.note_type='8')";
						}
					}
					// Each id is wrapped in double quotes before going into the IN list of the
					// AcLok query.
					List<String[]> resultArodes = getHelper().getDao(FArodes.class).queryRaw(query).getResults();
					for (int i=0; i < resultArodes.size(); i++) {
						String[] val = resultArodes.get(i); 
						query_in.add("\""+ val[0]+"\"");
					}

					// raw("1") adds an always-true first clause. in_query2 counts the clauses
					// added so far, the raw clause and the IN clause giving 2, and ORMLite's
					// and(n) later joins the last n clauses with AND.
					Where<AcLok, ?> query2 = getHelper().getDao(AcLok.class).queryBuilder().distinct().selectColumns("object_ref").where().raw("1");
					query2.in("object_ref", query_in);
					// liczba warunków łączonych przez AND
					int in_query2 = 2;
					if (year.length() > 0) {
						// The operator is matched against the symbols =, >, ≥, < and ≤, each
						// mapped to the ORMLite comparison of the same meaning.
						if (yearOperator.equals("="))
							query2.eq("rok", year);
						else if (yearOperator.equals(">")) 
							query2.gt("rok", year);
						else if (yearOperator.equals("≥"))
							query2.ge("rok", year);
						else if (yearOperator.equals("<")) 
							query2.lt("rok", year);
						else if (yearOperator.equals("≤"))
							query2.le("rok", year);
						++in_query2;
					}
					// Unlike the other criteria, the estimate type is checked only for null, so an
					// empty string still adds typ_szac = ''.
					if (type != null) {
						query2.eq("typ_szac",type);
						++in_query2;
					}
					if (group.length() > 0) {
						query2.eq("gr_czynn",group);
						++in_query2;
					}
					// in_query2 starts at 2, so this condition is always true here.
					if (in_query2 > 1)
						query2.and(in_query2);
					Log.d(TAG, "SQL: "+query2.getStatement());

					// The statement selects only object_ref, so each result row holds that id in
					// element 0, as the storing code below expects.
					data  = new ArrayList<String[]>(query2.
							queryRaw().getResults());
					mResultSourceDesc=getString(R.string.forestinfo_search_szac_result_desc);
					mResultSearchType="tab_forest_info_szac";

					ArrayList<String> mResultTmpFilters = new ArrayList<String>();
					if (!StringUtils.isNullOrEmpty(year))
						mResultTmpFilters.add("rok="+year);
					if (!StringUtils.isNullOrEmpty(type))
						mResultTmpFilters.add("typ_szac="+type);

					String str=StringUtils.mergeItemsWithChar(mResultTmpFilters, ';');
					if (StringUtils.isNullOrEmpty(str))
						mResultSearchFilters = null;
					else mResultSearchFilters=str;
					if (controlStatus != null) {
						// odłącz dołączoną do połączenia drugą bazę
						getHelper().getDao(FObjectMeasures.class).queryRaw("DETACH DATABASE '"+ATTACHED_DATABASE+"'").getResults();
					} 
				} 
			} catch (SQLException e) {
				throw new RuntimeException("Database query error", e);
			}
			selectionId=null;
		}


		// po wykonaniu zapytania
		if(data!=null && !data.isEmpty()){
			// zapis wyników w selekcji w jednej transakcji
			SQLiteDatabase sqLiteDatabase=getHelper().getSQLiteDatabase();
			// Selection rows and their items are written in one transaction, so the selection is
			// changed only if every step succeeds.
			sqLiteDatabase.beginTransaction();
			mResultNew = getString(R.string.forestinfo_search_result_new);
			mResultAppend = getString(R.string.forestinfo_search_result_append);
			mResultIntersect = getString(R.string.forestinfo_search_result_intersect);
			// Bundle.getLong gives 0 when this extra is absent; only the intersect and subtract
			// paths use the value.
			this.mLastSelectionId=intent.getExtras().getLong("key_last_selection_id");
			try {
				Dao<MlasSelection, Long> selectionDao = getHelper().getDao(
						MlasSelection.class);
				MlasSelection mlasSelection;

				// inserty wyników
				if(mResultOption == ForestInfoSearchActivity.SearchResult.NEW){
					// wywalenie starego snapszota selekcji
					sqLiteDatabase.execSQL("DELETE FROM mlas_selection_integer_item");
					sqLiteDatabase.execSQL("DELETE FROM mlas_selection");

					// utworzenie i zapis do bazy selekcji
					mlasSelection = new MlasSelection("wydz_pol", "id_adres",
							DEFAULT_CRS, Calendar.getInstance().getTime(),
							mResultNew +" "+mResultSourceDesc,mResultSearchType,mResultSearchFilters);
					// After create the id is read back from the object and used for every item
					// row.
					selectionDao.create(mlasSelection);
					selectionId = mlasSelection.getSelectionId();

					// One compiled INSERT is rebound and run for each row; row[0] is the found id.
					SQLiteStatement stm = sqLiteDatabase
							.compileStatement("INSERT INTO mlas_selection_integer_item (selection_id,referenced_id)  VALUES (?,?)");

					Iterator<String[]> iterator = data.iterator();
					while (iterator.hasNext()) {
						// wrzucenie itemów do bazy danych
						String[] row = iterator.next();
						stm.bindLong(1, selectionId);
						stm.bindString(2, row[0]);
						stm.executeInsert();
					}								


				} else if (mResultOption == ForestInfoSearchActivity.SearchResult.APPEND) {
					// utworzenie i zapis do bazy selekcji
					mlasSelection = new MlasSelection("wydz_pol", "id_adres",
							DEFAULT_CRS, Calendar.getInstance().getTime(),
							mResultAppend+" "+mResultSourceDesc,mResultSearchType,mResultSearchFilters);
					selectionDao.create(mlasSelection);
					selectionId = mlasSelection.getSelectionId();

					SQLiteStatement stm = sqLiteDatabase
							.compileStatement("INSERT OR IGNORE INTO mlas_selection_integer_item (selection_id,referenced_id) VALUES (?,?)");

					Iterator<String[]> iterator = data.iterator();
					while (iterator.hasNext()) {
						// wrzucenie itemów do bazy danych
						String[] row = iterator.next();
						stm.bindLong(1, selectionId);
						stm.bindString(2, row[0]);
						stm.executeInsert();
					}								

				} else {
					//operations on selections
					mlasSelection = selectionDao.queryForId(mLastSelectionId);
					selectionId=mLastSelectionId;	

					String recent_description_prefix=null;
					if (mResultOption == ForestInfoSearchActivity.SearchResult.INTERSECT) {
						recent_description_prefix=mResultIntersect;
						String selectionIds="";
						// The found ids are joined with commas for an IN list: rows 5, 9 and 12
						// give "5,9,12".
						for(int i=0;i<data.size();i++){
							selectionIds += data.get(i)[0];
							if(i<data.size()-1)
								selectionIds += ",";
						}
						// If any stored item matches a found id, every item not among the found
						// ids is deleted. If none matches, the intersection is empty and all items
						// are deleted.
						Cursor c = sqLiteDatabase.query("mlas_selection_integer_item", new String[]{"selection_id"}, "referenced_id IN ("+selectionIds+")", null, null, null, null);
						if(c.getCount()!=0)
							sqLiteDatabase.execSQL("DELETE FROM mlas_selection_integer_item WHERE referenced_id NOT IN ("+selectionIds+")");
						else sqLiteDatabase.execSQL("DELETE FROM mlas_selection_integer_item");
						c.close();
					} else if (mResultOption == ForestInfoSearchActivity.SearchResult.SUBSTRACT) {
						recent_description_prefix=mResultNew;
						String selectionIds="";
						for(int i=0;i<data.size();i++){
							selectionIds += data.get(i)[0];
							if(i<data.size()-1)
								selectionIds += ",";
						}
						// Only items whose id is among the found ids are deleted; with no overlap
						// nothing changes.
						Cursor c = sqLiteDatabase.query("mlas_selection_integer_item", new String[]{"selection_id"}, "referenced_id IN ("+selectionIds+")", null, null, null, null);
						if(c.getCount()!=0)
							sqLiteDatabase.execSQL("DELETE FROM mlas_selection_integer_item WHERE referenced_id IN ("+selectionIds+")");
						c.close();
					}

					// update daty i desc ostatniej selekcji
					mlasSelection.setDescription(recent_description_prefix+" "+mResultSourceDesc);
					mlasSelection.setSelectionTimestamp(Calendar.getInstance().getTime());
					mlasSelection.setSearchFilters(mResultSearchFilters);
					mlasSelection.setSearchType(mResultSearchType);
					selectionDao.update(mlasSelection);
				}
				// Marks the transaction for commit; if an exception skips this line,
				// endTransaction in the finally block rolls the changes back.
				sqLiteDatabase.setTransactionSuccessful();
			} catch (SQLException e) {
				throw new RuntimeException("Database query error", e);
			}finally {
				sqLiteDatabase.endTransaction();

				// Runs in the finally block, so the result is announced whether or not the
				// transaction was committed; the action string must match the receiver registered
				// by the search activity.
				Intent intent2 = new Intent();

				// Setting a custom action to the filter
				intent2.setAction("pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity.PROCESS_RESPONSE");

				// Setting default filter
				intent2.addCategory(Intent.CATEGORY_DEFAULT);

				// Setting the extra data
				intent2.putExtra("searchId", selectionId
						);

				// The selection id is also kept in a private preferences file under
				// "forestinfo_search_service_result", so it can be read after the broadcast has
				// gone.
				SharedPreferences pref = ForestInfoSearchService.this.getSharedPreferences("key_forestinfo_search_preferences",
						MODE_PRIVATE);
				SharedPreferences.Editor editor=pref.edit();
				editor.putLong("forestinfo_search_service_result", selectionId);

				// utrwal zmiany w preferencjach
				editor.commit();

				// Send broadcast ...
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent2);
				// The busy flag is cleared only after the broadcast has been sent.
				Log.i("sendBroadcast", "sendBroadcast");
				DOING_WORK.set(false);
			}
		}
		else {
			// No results: the broadcast carries no "searchId" extra, the preferences are left
			// untouched and the stored selection is not changed.
			Intent intent2 = new Intent();
			
			intent2.setAction("pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity.PROCESS_RESPONSE");
			intent2.addCategory(Intent.CATEGORY_DEFAULT);
			
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent2);
			DOING_WORK.set(false);
		}
	}
	
	/**
	 * Two-character operators must be replaced first; otherwise ">=5" would turn into ">EQ5" and
	 * then "GTEQ5" instead of "GE5".
	 */
	private String getSignPlusValue(String val){
		return val.replace(">=", "GE").replace("<=", "LE").replace("<", "LT").replace(">", "GT").replace("=", "EQ");
	}

	/**
	 * Indexed by the "filterResource" extra in the wood filter branch; its only entry is index 0,
	 * which pairs with getFilterDescResourcesForWood.
	 */
	public Integer[] getFilterResourcesForWood() {
	
		return new Integer[] {
						R.raw.subarea_filter_przelegujace	
		};
		
	}


	/**
	 * Parallel to getFilterResourcesForPlan: the same index gives the description format string
	 * for that filter.
	 */
	public Integer[] getFilterDescResources() {
		return new Integer[] {
				R.string.subarea_filter_odnowienia_result_desc,
				R.string.subarea_filter_czyszczenia_result_desc,
				R.string.subarea_filter_trzebieze_result_desc,
				R.string.subarea_filter_rebnie_result_desc,
		};
	}

	
	
	/**
	 * Indexed by the "filterResource" extra in the plan filter branch; each entry is a raw SQL
	 * resource whose "$" characters are replaced with the year.
	 */
	public Integer[] getFilterResourcesForPlan() {
	
		return new Integer[] {
						R.raw.subarea_filter_odnowienia,
						R.raw.subarea_filter_czyszczenia,
						R.raw.subarea_filter_trzebieze,
						R.raw.subarea_filter_rebnie
		};
		
	}
	
	/**
	 * Groups subareas by address characters 1-2 and 4-5 and computes 10000000000 × (first pair ×
	 * 100 + second pair): address "12-34-…" gives 10000000000 × 1234 = 12340000000000, so position
	 * 567 maps to 12340000000567. More than one group throws IllegalStateException, which the
	 * callers' SQLException handlers do not catch; an empty table gives 1.
	 */
	private Long prepareIntNumBaseValue() throws SQLException {
		List<String[]> result = getHelper().getDao(FArodes.class).queryRaw("SELECT 10000000000 * ((SUBSTR(adress_forest, 1, 2)*100) + SUBSTR(adress_forest, 4, 2)) AS int_num_base " +
		"FROM f_arodes GROUP BY SUBSTR(adress_forest, 1, 2), SUBSTR(adress_forest, 4, 2) ORDER BY COUNT(1) DESC;").getResults();
		if (result.size()>1) throw new IllegalStateException("More than one result of INT_NUM base selection.");
		else if (result.size()==1) return Long.valueOf(result.get(0)[0]);
		else return 1L;
	}

	/**
	 * Parallel to getFilterResourcesForWood; the entry is a format string that receives the number
	 * of months.
	 */
	public Integer[] getFilterDescResourcesForWood() {
		return new Integer[] {
				R.string.subarea_filter_przelegiwania_result_desc
		};
	}

}
