/*
 * Background task that checks which kinds of forest data exist in the default AML database for one
 * address prefix and returns them as DataScopeItems for the project properties screen.
 * doInBackground opens a DatabaseOpenHelper and runs a series of raw aggregate queries through the
 * Layer DAO, each filtered by the same LIKE pattern on f_arodes.adress_forest. It turns each
 * single-row result into an item holding a localized label, an exists flag and, for most items, a
 * date or year range. The helper is closed in a finally block, and any SQLException is rethrown
 * unchecked.
 */
package pl.com.norveno.android.apps.mlaspro7;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;

import java.sql.SQLException;
import java.util.ArrayList;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.apps.mlaspro7.fragments.MLasProProjectPropertiesFragment;
import pl.com.norveno.android.libs.mapdata.db.DatabaseOpenHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mlas.fragments.DataScopeItem;
import pl.com.norveno.android.libs.mlas.fragments.ProjectPropertiesDataScopeAsyncTask;

public class MLasProProjectPropertiesDataScopeAsyncTask extends ProjectPropertiesDataScopeAsyncTask {

    /**
     * Passes the fragment and nadlesnictwo to the base task; doInBackground reads nadlesnictwo and
     * mContext from the base class.
     */
    public MLasProProjectPropertiesDataScopeAsyncTask(MLasProProjectPropertiesFragment fragment, String nadlesnictwo) {
        super(fragment, nadlesnictwo);

    }

    /**
     * Items are appended in a fixed order, which is the order of the returned list: taksacyjny,
     * ewidencja, plany, pozyskanie, magazyn, planyproj, czynnosci, zlecenia, zestawienia,
     * szacunki.
     */
    @Override
    protected ArrayList<DataScopeItem> doInBackground(Void... params) {
        final ArrayList<DataScopeItem> result = new ArrayList<DataScopeItem>();
        DatabaseOpenHelper doh = null;
        try {
            // Opens the default AML database path with version number 17 passed to the helper; doh
            // is assigned inside the try, so the finally block closes it only if construction
            // succeeded.
            doh = new DatabaseOpenHelper(AMLDatabase.getDbPathDefault(), 17);
            // prefix pattern for the forest address, passed as a bound query argument
            String addressPattern = nadlesnictwo + "%";

            String queryTaksacyjny = "SELECT COUNT(*) FROM f_arodes WHERE adress_forest LIKE ?";
            Dao layerDao = doh.getDao(Layer.class);
            // The Layer DAO only carries raw SQL here; queryRaw returns every column as a string,
            // so COUNT(*) arrives as text and is parsed with Integer.valueOf.
            GenericRawResults<String[]> rawResultTaksacyjny = layerDao.queryRaw(queryTaksacyjny, addressPattern);
            // An aggregate query without GROUP BY always yields exactly one row, so getFirstResult
            // returns that row even when nothing matches, with the count as "0".
            String[] firstTaksacyjny = rawResultTaksacyjny.getFirstResult();
            // The exists flag is true when at least one stand row matches the prefix; this item
            // carries no range.
            result.add(new DataScopeItem(mContext.getResources().getString(R.string.silpimportoptions_taksacyjny), Integer.valueOf(firstTaksacyjny[0]) > 0));

            // Counts stand rows that can be linked to a parcel through the land-use tables,
            // matching on both parcel_int_num and shape_nr; the flag is true only if at least one
            // full chain exists for the prefix.
            String queryEwidencja = "SELECT Count(*) FROM f_arodes, f_arod_land_use, f_parcel_land_use, f_parcel "
                    + "WHERE f_arodes.arodes_int_num=f_arod_land_use.arodes_int_num "
                    + "AND  f_arod_land_use.parcel_int_num=f_parcel_land_use.parcel_int_num "
                    + "AND  f_arod_land_use.shape_nr=f_parcel_land_use.shape_nr "
                    + "AND  f_parcel_land_use.parcel_int_num=f_parcel.parcel_int_num "
                    + "AND f_arodes.adress_forest LIKE ?";
            GenericRawResults<String[]> rawResultEwidencja = doh.getDao(Layer.class).queryRaw(queryEwidencja, addressPattern);
            String[] firstEwidencja = rawResultEwidencja.getFirstResult();
            result.add(new DataScopeItem(mContext.getResources().getString(R.string.silpimportoptions_ewidencja), Integer.valueOf(firstEwidencja[0]) > 0));

            String queryPlanyLeasniczy = "SELECT COUNT(*),min(plan_year),max(plan_year) FROM f_object_measures JOIN f_arodes ON f_object_measures.object_ref=f_arodes.arodes_int_num WHERE f_arodes.adress_forest LIKE ?";
            GenericRawResults<String[]> rawResultPlanyLeasniczy = doh.getDao(Layer.class).queryRaw(queryPlanyLeasniczy, addressPattern);
            String[] firstPlanyLesniczy = rawResultPlanyLeasniczy.getFirstResult();
            String rangeAnalizPlanyLeasniczy;
            // This range rule repeats for every ranged item below. If MIN and MAX are both
            // non-null and textually equal, the single value is shown, so 2021 and 2021 give
            // "2021"; different values give "2019 - 2021". When no rows match, SQL MIN and MAX
            // return NULL and the text is "-".
            if (firstPlanyLesniczy[1] != null && firstPlanyLesniczy[2] != null) {
                if (firstPlanyLesniczy[1].equals(firstPlanyLesniczy[2])) {
                    rangeAnalizPlanyLeasniczy = firstPlanyLesniczy[1];
                } else {
                    rangeAnalizPlanyLeasniczy = firstPlanyLesniczy[1] + " - " + firstPlanyLesniczy[2];
                }
            } else {
                rangeAnalizPlanyLeasniczy = "-";
            }
            result.add(new DataScopeItem(mContext.getResources().getString(R.string.silpimportoptions_plany), Integer.valueOf(firstPlanyLesniczy[0]) > 0, rangeAnalizPlanyLeasniczy));

            // One query feeds two items: columns 1 and 2 hold the document date range and columns
            // 3 and 4 the wood date range, both over the same joined rows.
            String queryPozyskanie = "SELECT COUNT(*),min(orig_document_dat),max(orig_document_dat),min(wood_dat),max(wood_dat) FROM c_wood_head JOIN f_object_measures ON f_object_measures.plan_pos=c_wood_head.plan_pos "
                    + "JOIN f_arodes ON f_object_measures.object_ref=f_arodes.arodes_int_num "
                    + "WHERE f_arodes.adress_forest LIKE ?";
            GenericRawResults<String[]> rawResultPozyskanie = doh.getDao(Layer.class).queryRaw(queryPozyskanie, addressPattern);
            String[] firstPozyskanie = rawResultPozyskanie.getFirstResult();
            String rangeAnalizPozyskanie;
            if (firstPozyskanie[1] != null && firstPozyskanie[2] != null) {
                if (firstPozyskanie[1].equals(firstPozyskanie[2])) {
                    rangeAnalizPozyskanie = firstPozyskanie[1];
                } else {
                    rangeAnalizPozyskanie = firstPozyskanie[1] + " - " + firstPozyskanie[2];
                }
            } else {
                rangeAnalizPozyskanie = "-";
            }
            result.add(new DataScopeItem(mContext.getResources().getString(R.string.silpimportoptions_pozyskanie), Integer.valueOf(firstPozyskanie[0]) > 0, rangeAnalizPozyskanie));

            String rangeAnalizMagazyn;
            // Uses the wood date columns of the same row, so this item's exists flag comes from
            // the same count as the previous item, even when only the wood dates are null.
            if (firstPozyskanie[3] != null && firstPozyskanie[4] != null) {
                if (firstPozyskanie[3].equals(firstPozyskanie[4])) {
                    rangeAnalizMagazyn = firstPozyskanie[3];
                } else {
                    rangeAnalizMagazyn = firstPozyskanie[3] + " - " + firstPozyskanie[4];
                }
            } else {
                rangeAnalizMagazyn = "-";
            }
            result.add(new DataScopeItem(mContext.getResources().getString(R.string.silpimportoptions_magazyn), Integer.valueOf(firstPozyskanie[0]) > 0, rangeAnalizMagazyn));


            // Same pattern as the plan query but over fc_object_measures, with upd_dat as the
            // range column.
            String queryPlanyProjekt = "SELECT COUNT(*),min(upd_dat),max(upd_dat) FROM fc_object_measures JOIN f_arodes ON fc_object_measures.object_ref=f_arodes.arodes_int_num "
                    + "WHERE f_arodes.adress_forest LIKE ?";
            GenericRawResults<String[]> rawResultPlanyProjekt = doh.getDao(Layer.class).queryRaw(queryPlanyProjekt, addressPattern);
            String[] firstPlanyProjekt = rawResultPlanyProjekt.getFirstResult();
            String rangeAnalizPlanyProjekt;
            if (firstPlanyProjekt[1] != null && firstPlanyProjekt[2] != null) {
                if (firstPlanyProjekt[1].equals(firstPlanyProjekt[2])) {
                    rangeAnalizPlanyProjekt = firstPlanyProjekt[1];
                } else {
                    rangeAnalizPlanyProjekt = firstPlanyProjekt[1] + " - " + firstPlanyProjekt[2];
                }
            } else {
                rangeAnalizPlanyProjekt = "-";
            }
            result.add(new DataScopeItem(mContext.getResources().getString(R.string.silpimportoptions_planyproj), Integer.valueOf(firstPlanyProjekt[0]) > 0, rangeAnalizPlanyProjekt));

            String queryCzynnosci = "SELECT COUNT(*),min(booking_dat),max(booking_dat) FROM a_cost_entry JOIN f_arodes ON a_cost_entry.arodes_int_num=f_arodes.arodes_int_num "
                    + "WHERE f_arodes.adress_forest LIKE ?";
            GenericRawResults<String[]> rawResultCzynnosci = doh.getDao(Layer.class).queryRaw(queryCzynnosci, addressPattern);
            String[] firstCzynnosci = rawResultCzynnosci.getFirstResult();
            String ranageCzynnosci;
            if (firstCzynnosci[1] != null && firstCzynnosci[2] != null) {
                if (firstCzynnosci[1].equals(firstCzynnosci[2])) {
                    ranageCzynnosci = firstCzynnosci[1];
                } else {
                    ranageCzynnosci = firstCzynnosci[1] + " - " + firstCzynnosci[2];
                }
            } else {
                ranageCzynnosci = "-";
            }

            result.add(new DataScopeItem(mContext.getResources().getString(R.string.silpimportoptions_czynnosci), Integer.valueOf(firstCzynnosci[0]) > 0, ranageCzynnosci));

            // Unlike the earlier queries, this WHERE names adress_forest without a table prefix;
            // it resolves to f_arodes only while no other joined table has a column of that name.
            String queryZlecenia = "SELECT COUNT(*),min(ins_dat),max(ins_dat) FROM rn_zlc_odb JOIN rn_zlc_poz_odb ON rn_zlc_poz_odb.nr_zlc=rn_zlc_odb.nr_zlc "
                    + "JOIN f_arodes ON rn_zlc_poz_odb.arodes_int_num=f_arodes.arodes_int_num "
                    + "where adress_forest LIKE ?";
            GenericRawResults<String[]> rawResultZlecenia = doh.getDao(Layer.class).queryRaw(queryZlecenia, addressPattern);
            String[] firstZlecenia = rawResultZlecenia.getFirstResult();
            String rangeAnalizZlecenia;
            if (firstZlecenia[1] != null && firstZlecenia[2] != null) {
                if (firstZlecenia[1].equals(firstZlecenia[2])) {
                    rangeAnalizZlecenia = firstZlecenia[1];
                } else {
                    rangeAnalizZlecenia = firstZlecenia[1] + " - " + firstZlecenia[2];
                }
            } else {
                rangeAnalizZlecenia = "-";
            }
            result.add(new DataScopeItem(mContext.getResources().getString(R.string.silpimportoptions_zlecenia), Integer.valueOf(firstZlecenia[0]) > 0, rangeAnalizZlecenia));

            // Joins the summary rows to stands through the order positions by nr_zlc, so a summary
            // is counted once per matching position row.
            String queryZestawienia = "SELECT COUNT(*),min(rn_zest_odb.ins_dat),max(rn_zest_odb.ins_dat) FROM rn_zest_odb "
                    + "JOIN rn_zlc_poz_odb ON rn_zlc_poz_odb.nr_zlc=rn_zest_odb.nr_zlc "
                    + "JOIN f_arodes ON rn_zlc_poz_odb.arodes_int_num=f_arodes.arodes_int_num "
                    + "where adress_forest LIKE ?";
            GenericRawResults<String[]> rawResultZestawienia = doh.getDao(Layer.class).queryRaw(queryZestawienia, addressPattern);
            String[] firstZestawienia = rawResultZestawienia.getFirstResult();
            String rangeAnalizZestawienia;

            if (firstZestawienia[1] != null && firstZestawienia[2] != null) {
                if (firstZestawienia[1].equals(firstZestawienia[2])) {
                    rangeAnalizZestawienia = firstZestawienia[1];
                } else {
                    rangeAnalizZestawienia = firstZestawienia[1] + " - " + firstZestawienia[2];
                }
            } else {
                rangeAnalizZestawienia = "-";
            }
            result.add(new DataScopeItem(mContext.getResources().getString(R.string.silpimportoptions_zestawienia), Integer.valueOf(firstZestawienia[0]) > 0, rangeAnalizZestawienia));

            boolean existsSzacunki = false;
            // Ranges here use the rok column rather than a date.
            String querySzacunki = "SELECT COUNT(*),min(rok),max(rok) FROM ac_lok JOIN f_arodes on f_arodes.arodes_int_num=ac_lok.object_ref WHERE adress_forest LIKE ?";
            GenericRawResults<String[]> rawResultSzacunki = doh.getDao(Layer.class).queryRaw(querySzacunki, addressPattern);
            String[] firstSzacunki = rawResultSzacunki.getFirstResult();
            String rangeAnalizSzacunki;

            if (firstSzacunki[1] != null && firstSzacunki[2] != null) {
                if (firstSzacunki[1].equals(firstSzacunki[2])) {
                    rangeAnalizSzacunki = firstSzacunki[1];
                } else {
                    rangeAnalizSzacunki = firstSzacunki[1] + " - " + firstSzacunki[2];
                }
            } else {
                rangeAnalizSzacunki = "-";
            }
            result.add(new DataScopeItem(mContext.getResources().getString(R.string.silpimportoptions_szacunki), Integer.valueOf(firstSzacunki[0]) > 0 ? true : existsSzacunki, rangeAnalizSzacunki));
        } catch (SQLException e) {
            throw new RuntimeException("Database query error", e);
        } finally {
            if (doh != null) {
                doh.close();
            }
        }
        // Reached only when every query succeeded, in which case the list always holds ten items.
        return result;
    }
}
