/*
 * Keeps every field in one Bundle, filled from the starting extras or, after recreation, from the
 * saved state, and written back whole in onSaveInstanceState. The getters and setters only read
 * and write that bundle, so the fragment sees every change at once. The fragment is added on first
 * creation only.
 */
package pl.com.zalneren;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import pl.com.jalrovia.R;

/**
 * Filter of the wood-on-stock list. Hosts StorageFilterWoodFragment, which reads and writes the
 * filter fields here; save() returns RESULT_OK with every field. Extras: "dbPath", the forest
 * address parts ("Department", "Section", "Wydzielenia"), "MeasureCd" and the current filter.
 */
public class StorageFilterActivity extends FragmentActivity {
    /**
     * Package-visible keys, used both for the incoming extras and for the returned result.
     */
    static final String DB_PATH = "dbPath";
    static final String DEPARTMENT = "Department";
    static final String SECTION = "Section";
    static final String WYDZIELENIA = "Wydzielenia";
    static final String MEASURE_CD = "MeasureCd";
    static final String SPECIES = "Species";
    static final String ASSORT = "Assort";
    static final String ARTICLE = "Article";
    static final String SUB_STOCK_YEAR = "SubStockYear";
    static final String WOD = "WOD";
    static final String ROD = "ROD";
    static final String STOCK_FROM = "StockFrom";
    static final String STOCK_TO = "StockTo";
    static final String NR_FIRST = "NrFirst";
    static final String NR_SECOND = "NrSecond";
    static final String NR_THIRD = "NrThird";
    /**
     * Only these keys are returned by save(); the database path, address parts and measure code
     * are read but never sent back.
     */
    private static final String[] FILTER_KEYS = {SPECIES, ASSORT, ARTICLE, SUB_STOCK_YEAR, WOD, ROD, STOCK_FROM, STOCK_TO,
            NR_FIRST, NR_SECOND, NR_THIRD};

    /**
     * Takes every incoming extra, not only the keys listed here.
     */
    private final Bundle values = new Bundle();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.storage_filter);
        // Saved state wins over the intent, so edits made before a rotation survive; since the
        // whole bundle is saved, the intent's extras are not lost with it.
        Bundle source = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        if (source != null) {
            values.putAll(source);
        }
        // After recreation the fragment manager restores the fragment itself; adding one again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.storage_filter_container, new StorageFilterWoodFragment()).commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Copied before the superclass call so it is part of the saved state.
        outState.putAll(values);
        super.onSaveInstanceState(outState);
    }

    public void save() {
        Intent result = new Intent();
        for (String key : FILTER_KEYS) {
            // A field never received or set comes back as a null extra.
            result.putExtra(key, values.getString(key));
        }
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Each getter returns null when the field was neither passed in nor set.
     */
    public String getDbPath() { return values.getString(DB_PATH); }
    public String getDepartment() { return values.getString(DEPARTMENT); }
    public String getSection() { return values.getString(SECTION); }
    public String getWydzielenia() { return values.getString(WYDZIELENIA); }
    public String getMeasureCd() { return values.getString(MEASURE_CD); }
    public String getSpecies() { return values.getString(SPECIES); }
    /**
     * Values are stored as strings as given, with no checks.
     */
    public void setSpecies(String value) { values.putString(SPECIES, value); }
    public String getAssort() { return values.getString(ASSORT); }
    public void setAssort(String value) { values.putString(ASSORT, value); }
    public String getArticle() { return values.getString(ARTICLE); }
    public void setArticle(String value) { values.putString(ARTICLE, value); }
    public String getSubStockYear() { return values.getString(SUB_STOCK_YEAR); }
    public void setSubStockYear(String value) { values.putString(SUB_STOCK_YEAR, value); }
    public String getWOD() { return values.getString(WOD); }
    public void setWOD(String value) { values.putString(WOD, value); }
    public String getROD() { return values.getString(ROD); }
    public void setROD(String value) { values.putString(ROD, value); }
    public String getStockFrom() { return values.getString(STOCK_FROM); }
    public void setStockFrom(String value) { values.putString(STOCK_FROM, value); }
    public String getStockTo() { return values.getString(STOCK_TO); }
    public void setStockTo(String value) { values.putString(STOCK_TO, value); }
    public String getNrFirst() { return values.getString(NR_FIRST); }
    public String getNrSecond() { return values.getString(NR_SECOND); }
    public String getNrThird() { return values.getString(NR_THIRD); }

    /**
     * The three number parts are only set together.
     */
    public void setNr(String first, String second, String third) {
        values.putString(NR_FIRST, first);
        values.putString(NR_SECOND, second);
        values.putString(NR_THIRD, third);
    }
}
