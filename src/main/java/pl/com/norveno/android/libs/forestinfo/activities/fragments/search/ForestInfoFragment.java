/*
 * Runs the forest inventory search screen: a TabHost strip kept in step with a ViewPager of six
 * child pages (subarea, site, storeys, species, cue, nature protection). Child pages push each
 * form value into this fragment through its public setters, and requestSearchResult later copies
 * every stored value into an intent for ForestInfoSearchService. A background task loads the
 * distinct plan years into mYearAdapter, which the year prompt of filter 0 uses. Predefined
 * filters picked through FilterFragment start the same service in a filter mode instead of a field
 * search.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.search;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import pl.com.norveno.android.libs.commons.views.InstantAutoComplete;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchService;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.PagerAdapter;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.TabFactory;
import pl.com.norveno.android.libs.forestinfo.data.models.MliMeasures;

/**
 * Acts as the SearchFragment of the field search and as the DefaultFilters feedback that
 * FilterFragment calls back with the picked filter.
 */
public class ForestInfoFragment extends Fragment implements SearchFragment, FilterFragment.DefaultFilters {
    private static final String TAG = ForestInfoFragment.class.getSimpleName();

    /**
     * Host activity, cast once in onCreateView and used by onResume and YearData; the request
     * builders cast getActivity() again themselves.
     */
    private ForestInfoSearchActivity mForestInfoSearch;

    ///////////////////////////
    // Filter settings
    ///////////////////////////
    private String addressMask;

    ////////////////////////////
    // Subarea tag

    private String areaType;

    /**
     * Filter fields start null and are only written by the setters below; requestSearchResult
     * sends them unchanged, so a field never set reaches the service as a null extra.
     */
    private String standStruct;

    private String forestPec;

    private String protCategory;

    private String subArea;

    private String type;

    private String moisure;

    private String degradation;

    private String vegCover;
    ////////////////////////////

    ////////////////////////////
    // Site tag
    // soil tag
    private String soilSubtype;

    private String soilKind;
    // recognition tag
    private String nautre2000;
    ////////////////////////////

    ////////////////////////////
    // Storeys tag
    private String storey;

    /**
     * Checkbox states are boxed Booleans left null until a page sets them, so "not touched" stays
     * distinct from false.
     */
    private Boolean rankChk;

    //silviculture & quality tag
    private String mixture;

    private String density;

    private String silvQuality;

    private String standdensity;

    ////////////////////////////

    ////////////////////////////
    // species tag

    private String species;

    private Boolean dominantChk;

    private String part;

    private Boolean urgencyChk;

    private String age;

    private String silviculture;

    private String cuttingArea;

    private String cuttingNr;

    private String cls;

    private String group;

    private String partOperator;

    private String bhd;

    private String height;

    private String volume;

    private String largeTimberPerc;

    ////////////////////////////

    ////////////////////////////
    // nature tag

    private String protectedArea;

    ////////////////////////////

    private ViewPager mViewPager;
    private TabHost mTabHost;
    private HorizontalScrollView mHorizontalScroll;
    /**
     * Page index i shows mFragments.get(i), which must line up with the i-th tab added in
     * initialiseTabHost.
     */
    private PagerAdapter mPagerAdapter;

    /**
     * Plan years for the year prompt of filter 0; replaced by a fresh empty adapter in
     * YearData.onPreExecute and filled in onPostExecute.
     */
    private ArrayAdapter<String> mYearAdapter;

    /**
     * Child pages in tab order; rebuilt by intialiseViewPager on every onCreateView.
     */
    List<Fragment> mFragments = new Vector<Fragment>();

    private String testStr;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Throws ClassCastException if the fragment is hosted by any other activity.
        mForestInfoSearch = (ForestInfoSearchActivity) getActivity();

        // The layout must contain android.R.id.tabhost, tabviewpager and tabsScrollView; the
        // lookups below assume all three exist.
        View view = inflater.inflate(R.layout.forestinfo_search_tabs, container, false);
        this.mTabHost = (TabHost) view.findViewById(android.R.id.tabhost);
        this.mViewPager = (ViewPager) view.findViewById(R.id.tabviewpager);
        this.mHorizontalScroll = (HorizontalScrollView) view.findViewById(R.id.tabsScrollView);

        initialiseTabHost();
        intialiseViewPager();
        // Runs after tabs and pages exist; execute calls onPreExecute synchronously on this
        // thread, so mYearAdapter is created before any filter dialog can open.
        requestYearData();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reapplied on each resume rather than once, so the inventory icon and title are set again
        // whenever the fragment comes back to the front.
        ActionBar actionBar = mForestInfoSearch.getActionBar();
        actionBar.setIcon(R.drawable.forestinfo_icon_inventory);
        actionBar.setTitle(getString(R.string.forestinfo_inventory_title));
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Null on first creation; otherwise the tab tag saved in onSaveInstanceState is
        // reselected, and the tab change listener then moves the pager to the matching page.
        if (savedInstanceState != null) {
            this.mTabHost.setCurrentTabByTag(savedInstanceState.getString("key_search"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The view may not exist when state is saved, for example if onCreateView never ran; then
        // no tag is stored and the first tab stays selected on restore.
        if (this.mTabHost != null) {
            outState.putString("key_search", this.mTabHost.getCurrentTabTag());
        }

        super.onSaveInstanceState(outState);
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private void requestYearData() {
        Log.d(TAG, "Searching year data");
        // The task is kept in yearAsyncTask so onDestroy can cancel it.
        this.yearAsyncTask = new YearData();

        // From Honeycomb, execute() runs tasks one after another on a shared serial executor; the
        // thread pool lets this query run without waiting behind other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.yearAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            yearAsyncTask.execute();
        }
    }

    @Override
    public void onDestroy() {
        // cancel(true) may interrupt the query thread; AsyncTask then calls onCancelled instead of
        // onPostExecute, which still releases the progress circle.
        if (yearAsyncTask != null) {
            yearAsyncTask.cancel(true);
        }

        super.onDestroy();
    }

    private void initialiseTabHost() {
        // setup() must come before addTab when the TabHost is taken from an inflated layout rather
        // than a TabActivity.
        this.mTabHost.setup();

        // Tab order fixes the page index: the listener below maps tab index to pager item, so this
        // order must match the fragment order in intialiseViewPager.
        addTab("tab_search_subarea", R.string.forestinfo_search_tab_subarea);
        addTab("tab_search_site", R.string.forestinfo_search_tab_site);
        addTab("tab_search_storeys", R.string.forestinfo_search_tab_storeys);
        addTab("tab_search_species", R.string.forestinfo_search_tab_species);
        addTab("tab_search_cue", R.string.forestinfo_search_tab_cue);
        addTab("tab_natural_protection", R.string.forestinfo_search_tab_nature_protection);

        // Registered after the tabs are added, so the initial selection made while adding them
        // does not reach the pager.
        this.mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
                int current = mTabHost.getCurrentTab();
                mViewPager.setCurrentItem(current);
            }
        });
    }

    private void intialiseViewPager() {
        // Cleared first because onCreateView can run again for the same instance, which would
        // otherwise append a second set of six pages.
        mFragments.clear();
        mFragments.add( new SubareaFragment());
        mFragments.add( new SiteFragment());
        mFragments.add( new StoreysFragment());
        mFragments.add( new SpeciesFragment());
        mFragments.add( new CueFragment());
        mFragments.add( new NatureProtectionFragment());

        // The child fragment manager makes each page's getParentFragment() return this fragment;
        // NatureProtectionFragment relies on that to reach the setters.
        this.mPagerAdapter = new PagerAdapter(this.getChildFragmentManager(), mFragments);

        this.mViewPager.setAdapter(this.mPagerAdapter);

        this.mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {


            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            	// keep the tab of the current page centred in the scroll view
            	View currentSelectedtabView = mTabHost.getTabWidget().getChildAt(position);
            	if (currentSelectedtabView != null){
            		int screenWidth = mHorizontalScroll.getWidth();
            		// Example: tab left 300 px, tab width 100 px, scroll view width 400 px gives
            		// 300 - (400 - 100) / 2 = 150, leaving 150 px on each side of the tab.
            		int newScrollPosition = currentSelectedtabView.getLeft() - (screenWidth-currentSelectedtabView.getWidth()) / 2;
                	mHorizontalScroll.scrollTo(newScrollPosition, 0);
            	}
            	else{
            		// With no tab view at that position, the strip is shifted by the page's pixel
            		// offset instead.
            		mHorizontalScroll.scrollBy(positionOffsetPixels, 0);
            	}

            }

            @Override
            public void onPageSelected(int position) {
                // Selecting the tab also fires onTabChanged, which asks the pager for the page it
                // is already on.
                mTabHost.setCurrentTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {}

        });
    }

    /**
     * Builds one tab: inflates the text indicator against the tab widget without attaching it, and
     * gives it TabFactory content while the pages themselves are shown by mViewPager.
     */
    private void addTab(final String tag, final int tittle){
        TabHost.TabSpec tabSpec = this.mTabHost.newTabSpec(tag);
        String title = getString(tittle);

        View tabIndicator = LayoutInflater.from(this.getActivity()).inflate(R.layout.forestinfo_tab_text, this.mTabHost.getTabWidget(), false);
        TextView tv = (TextView) tabIndicator.findViewById(R.id.forestinfo_tab_title);
        tv.setText(title);
        tabSpec.setIndicator(tabIndicator);
        tabSpec.setContent(new TabFactory(this.getActivity()));
        this.mTabHost.addTab(tabSpec);
    }

    ////////////////////
    // Subarea tab - subarea setters
    ///////////////////

    public void setAddressMask(String addressMask) {
        // Each setter only stores its value; nothing is checked or sent until requestSearchResult
        // reads the fields.
        this.addressMask = addressMask;
    }

    public void setAreaType(String areaType){
        this.areaType = areaType;
        // Only the first call fills testStr; later area types do not replace it.
        if(testStr == null){
            testStr = areaType;
        }
    }
    public void setStandStruct(String str){
        this.standStruct = str;
    }

    public void setForestPec(String forestPec) {
        this.forestPec = forestPec;
    }

    public void setProtCategory(String protCategory) {
        this.protCategory = protCategory;
    }

    public void setSubArea(String subArea) {
        this.subArea = subArea;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setMoisure(String moisure) {
        this.moisure = moisure;
    }

    public void setDegradation(String degradation) {
        this.degradation = degradation;
    }

    public void setVegCover(String vegCover) {
        this.vegCover = vegCover;
    }

    ////////////////////
    // Site tab - soil setters
    ///////////////////
    public void setSoilSubtype(String str){
        this.soilSubtype = str;
    }
    public void setSoilKind(String soilKind){
        this.soilKind = soilKind;
    }
    ////////////////////
    // Site tab - recognition setters
    ///////////////////
    public void setNautre2000(String str){
        this.nautre2000 = str;
    }

    ///////////////////////
    // Storeys tab - storey - setters
    ///////////////////////
    public void setStorey(String storey) {
        this.storey = storey;
    }

    public void setMixture(String mixture) {
        this.mixture = mixture;
    }

    public void setDensity(String density){
        this.density = density;
    }

    public void setSilvQuality(String silvQuality) {
        this.silvQuality = silvQuality;
    }

    public void setStanddensity(String standdensity) {
        this.standdensity = standdensity;
    }

    public void setRankChk(Boolean rankChk) {
        this.rankChk = rankChk;
    }

    public void setSpecies(String species){
        //set species string
        this.species = species;
    }

    public void setPart(String str){
        this.part = str;
    }

    public void setPartOperator(String str){
        this.partOperator = str;
    }

    public void setAge(String age){
        this.age = age;
    }

    public void setCls(String cls){
        this.cls = cls;
    }

    public void setBhd(String bhd){
        this.bhd = bhd;
    }

    public void setHeight(String height){
        this.height = height;
    }

    public void setVolume(String volume){
        this.volume = volume;
    }

    public void setDominantChk(Boolean dominantChk) {
        this.dominantChk = dominantChk;
    }

    public void setGroup(String str)
    {
        this.group = str;
    }

    public void setCuttingNr(String str){
        this.cuttingNr = str;
    }

    public void setCuttingArea(String str){
        this.cuttingArea = str;
    }

    public void setLargeTimberPerc(String str){
        this.largeTimberPerc = str;
    }


    public void setUrgencyChk(Boolean urgencyChk) {
        this.urgencyChk = urgencyChk;
    }

    public void setSilviculture(String str){
        this.silviculture = str;
    }

    public void setProtectedArea(String str){
        this.protectedArea = str;
    }

    @Override
    public void requestSearchResult() {
        //Start search service, by filter
        Intent searchIntent = new Intent(getActivity(), ForestInfoSearchService.class);
        // The search mode travels in the intent flags: SEARCH_FOREST_INFO here, and the filter
        // modes in the two initFilter methods.
        searchIntent.setFlags(ForestInfoSearchService.SEARCH_FOREST_INFO);

        // The database path is added by each of the three request builders in this class.
        searchIntent.putExtra("dbPath", ((ForestInfoSearchActivity)getActivity()).getDbPath());

        //Add all search field;
        searchIntent.putExtra("areaType", areaType);
        // Keys follow the field names except nautre2000, which is sent under "nature2000".
        searchIntent.putExtra("standStruct", standStruct);
        searchIntent.putExtra("silviculture", silviculture);
        searchIntent.putExtra("forestPec", forestPec);
        searchIntent.putExtra("protCategory", protCategory);
        searchIntent.putExtra("subArea", subArea);
        searchIntent.putExtra("type", type);
        searchIntent.putExtra("moisure", moisure);
        searchIntent.putExtra("degradation", degradation);
        searchIntent.putExtra("vegCover", vegCover);
        searchIntent.putExtra("soilSubtype", soilSubtype);
        searchIntent.putExtra("soilKind", soilKind);
        searchIntent.putExtra("nature2000", nautre2000);
        searchIntent.putExtra("storey", storey);
        searchIntent.putExtra("mixture", mixture);
        searchIntent.putExtra("density", density);
        searchIntent.putExtra("silvQuality", silvQuality);
        searchIntent.putExtra("standdensity", standdensity);
        // rankChk, dominantChk and urgencyChk are boxed, so putExtra resolves to the Serializable
        // overload; a null value is stored as null rather than failing on unboxing.
        searchIntent.putExtra("rankChk", rankChk);
        searchIntent.putExtra("dominantChk", dominantChk);
        searchIntent.putExtra("species", species);
        searchIntent.putExtra("part", part);
        searchIntent.putExtra("age", age);
        searchIntent.putExtra("cls", cls);
        searchIntent.putExtra("bhd", bhd);
        searchIntent.putExtra("height", height);
        searchIntent.putExtra("volume", volume);
        searchIntent.putExtra("group", group);
        searchIntent.putExtra("cuttingNr", cuttingNr);
        searchIntent.putExtra("cuttingArea", cuttingArea);
        searchIntent.putExtra("largeTimberPerc", largeTimberPerc);
        searchIntent.putExtra("urgencyChk", urgencyChk);
        searchIntent.putExtra("addressMask", addressMask);
        searchIntent.putExtra("partOperator", partOperator);
        searchIntent.putExtra("protectedArea", protectedArea);

        // These two activity values are added the same way by both initFilter methods.
        searchIntent.putExtra("forest_info_search_result", ((ForestInfoSearchActivity)getActivity()).getSearchResultOption());
        searchIntent.putExtra("key_last_selection_id", ((ForestInfoSearchActivity)getActivity()).getLastSelectionId());


        ((ForestInfoSearchActivity)getActivity()).serviceStarted();

        ((ForestInfoSearchActivity)getActivity()).startService(searchIntent);

        ((ForestInfoSearchActivity) getActivity()).showProgressDialog();
    }

    /**
     * Loads plan years off the UI thread: the empty adapter is made in onPreExecute, the raw query
     * runs in doInBackground, and rows are added on the UI thread in onPostExecute.
     */
    private class YearData extends AsyncTask<Void, Void, List<String[]>> {

        @Override
        protected void onPreExecute() {
            // Paired with releaseProgressCircle in both onPostExecute and onCancelled, so the
            // circle is released whether the task finishes or is cancelled.
            mForestInfoSearch.requestProgressCircle();
            // A dialog opened before the results arrive binds this same object, so years added
            // later still appear in its dropdown.
            mYearAdapter =  new ArrayAdapter<String>(mForestInfoSearch, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
            super.onPreExecute();
        }

        @Override
        protected List<String[]> doInBackground(Void... params) {
            try {
                Dao<MliMeasures, ?> mliMeasureDao =
                        mForestInfoSearch.getDataDb().getDao(MliMeasures.class);
                // Each result row is a String[] of the selected columns, so row[0] is plan_year;
                // DISTINCT leaves one row per year.
                String sql = "SELECT DISTINCT plan_year FROM mli_measures";
                GenericRawResults<String[]> years = mliMeasureDao.queryRaw(sql);

                return years.getResults();
            } catch (SQLException e) {
                // SQLException is rethrown unchecked; no empty list is returned in its place.
                throw new RuntimeException("Database query error", e);
            }
        }

        @Override
        protected void onCancelled() {
            mForestInfoSearch.releaseProgressCircle(true);
        }

        @Override
        protected void onPostExecute(List<String[]> years) {
            mForestInfoSearch.releaseProgressCircle(true);

            // Null plan_year values are skipped so the dropdown holds only real years.
            if (years != null) {
                for (String[] year : years) {
                    if (year[0] != null) {
                        mYearAdapter.add(year[0]);
                    }
                }
            }
        }
    }

    /**
     * Set by requestYearData; null until the first onCreateView.
     */
    YearData yearAsyncTask;

    /**
     * filterPicked handles ids 0, 1 and 2 and uses the id as an index into
     * getFilterNamesResources, so both arrays keep the same order.
     */
    public Integer[] getFilterResources() {
        return new Integer[] {
                R.raw.subarea_filter_uprawy_do_oceny_pod_os,
                R.raw.subarea_filter_wydzielenia_bez_wskazowek,
                R.raw.subarea_filter_zagrozenie_pozarowe
        };
    }

    public Integer[] getFilterNamesResources() {
        return new Integer[]{R.string.subarea_filter_uprawy_do_oceny_tite,
                             R.string.subarea_filter_wydzielenia_bez_wskazowek_title,
                             R.string.subarea_filter_zagrozenie_pozarowe};
    }

    @Override
    public void showFilters() {
        // A new FilterFragment per call, with this fragment as the feedback that receives
        // filterPicked.
        FilterFragment filterFragment = new FilterFragment();
        filterFragment.setFeedback(this);
        filterFragment.buildFiltersList(getActivity(),
                                        getFilterResources(),
                                        getFilterNamesResources());
    }

    @Override
    public boolean filtersAvailable() {
        // Always true: the three filters above are fixed.
        return true;
    }

    @Override
    public void filterPicked(Integer filterId) {
        if (filterId.intValue() == 0) {   // ask for the year and the area kind before running the filter
            LinearLayout l = new LinearLayout(getActivity());
            l.setOrientation(LinearLayout.VERTICAL);
            l.setFocusableInTouchMode(true);
            LinearLayout dl = new LinearLayout(getActivity());
            dl.setOrientation(LinearLayout.HORIZONTAL);
            TextView yearLabel = new TextView(getActivity());
            yearLabel.setText(getString(R.string.forestinfo_inventory_subarea_year));
            final InstantAutoComplete dialogYear = new InstantAutoComplete(getActivity());
            dialogYear.setInputType(InputType.TYPE_CLASS_NUMBER);
            dialogYear.setFocusable(false);
            // 80 dp converted to pixels for the current screen, for example 160 px at density 2.0.
            dialogYear.setWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics()));
            dialogYear.setAdapter(mYearAdapter);
            // Default year: the current year from a Polish-locale calendar when no plan years are
            // loaded yet, otherwise the last adapter item; with 2019 then 2021 added, 2021 is
            // shown.
            if (dialogYear.getText().length() == 0) {
                if (mYearAdapter.getCount() == 0) {
                    dialogYear.setText(String.valueOf(Calendar.getInstance(new Locale("pl")).get(Calendar.YEAR)));
                } else {
                    dialogYear.setText(mYearAdapter.getItem(mYearAdapter.getCount() - 1));
                }
            }

            RadioGroup kategory = new RadioGroup(getActivity());
            final RadioButton podOs =
                    new RadioButton(getActivity());
            podOs.setChecked(true);
            // The string resource id doubles as the view id; only podOs.isChecked() is read later.
            podOs.setId(R.string.subarea_filter_uprawy_do_oceny_pod_os);
            podOs.setText(R.string.subarea_filter_uprawy_do_oceny_pod_os);

            RadioButton powOtw = new RadioButton(getActivity());
            powOtw.setId(R.string.subarea_filter_uprawy_do_oceny_pow_otw);
            powOtw.setText(R.string.subarea_filter_uprawy_do_oceny_pow_otw);

            kategory.addView(podOs);
            kategory.addView(powOtw);

            dl.addView(yearLabel);
            dl.addView(dialogYear);
            l.addView(dl);
            l.addView(kategory);

            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle(getFilterNamesResources()[filterId.intValue()].intValue());
            alert.setView(l);
            alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Both branches parse the year text with Integer.valueOf, so the field must
                    // hold a decimal integer when OK is pressed; the radio choice only picks the
                    // raw filter and result description.
                    if(podOs.isChecked()){
                        initFilter(R.raw.subarea_filter_uprawy_do_oceny_pod_os,
                                   R.string.subarea_filter_uprawy_do_oceny_pod_os_result_desc,
                                   Integer.valueOf(dialogYear.getText().toString()).intValue());
                    } else {
                        initFilter(R.raw.subarea_filter_uprawy_do_oceny_na_pow,
                                   R.string.subarea_filter_uprawy_do_oceny_pow_otw_result_desc,
                                   Integer.valueOf(dialogYear.getText().toString()).intValue());
                    }
                }
            });
            // A null listener means Cancel just closes the dialog and starts nothing.
            alert.setNegativeButton(R.string.cancel, null);
            alert.show();
        } else if (filterId.intValue() == 1) {
            // Filters 1 and 2 take no input and use the two-argument initFilter; any other id
            // falls through and starts nothing.
            initFilter(R.raw.subarea_filter_wydzielenia_bez_wskazowek,
                    R.string.subarea_filter_wydzielenia_bez_wskazowek_title_result_desc);
        } else if (filterId.intValue() == 2) {
            initFilter(R.raw.subarea_filter_zagrozenie_pozarowe,
                    R.string.subarea_filter_zagrozenie_pozarowe);
        }

    }

    /**
     * Year-based filter request: mode SEARCH_FOREST_INFO_FILTER plus filterResource, filterDescRes
     * and year, then the same activity calls and order as requestSearchResult.
     */
    private void initFilter(final Integer filterResource, int filterDescRes, int year) {
        //Start search service, by filter
        Intent searchIntent = new Intent(getActivity(), ForestInfoSearchService.class);
        searchIntent.setFlags(ForestInfoSearchService.SEARCH_FOREST_INFO_FILTER);

        searchIntent.putExtra("dbPath", ((ForestInfoSearchActivity)getActivity()).getDbPath());
        searchIntent.putExtra("filterDescRes", filterDescRes);
        // filterResource is a boxed Integer, so it is stored as a Serializable extra rather than
        // an int.
        searchIntent.putExtra("filterResource", filterResource);
        searchIntent.putExtra("year", year);

        searchIntent.putExtra("forest_info_search_result", ((ForestInfoSearchActivity)getActivity()).getSearchResultOption());
        searchIntent.putExtra("key_last_selection_id", ((ForestInfoSearchActivity)getActivity()).getLastSelectionId());

        ((ForestInfoSearchActivity)getActivity()).serviceStarted();

        //Invoke service - perform search in background
        ((ForestInfoSearchActivity)getActivity()).startService(searchIntent);
        ((ForestInfoSearchActivity)getActivity()).showProgressDialog();
    }

    /**
     * Guidance filter request: like the year variant but with mode
     * SEARCH_FOREST_INFO_FILTER_GUIDANCE and no year extra.
     */
    private void initFilter(final Integer filterResource, int filterDescRes) {
        //Start search service, by filter
        Intent searchIntent = new Intent(getActivity(), ForestInfoSearchService.class);
        searchIntent.setFlags(ForestInfoSearchService.SEARCH_FOREST_INFO_FILTER_GUIDANCE);

        searchIntent.putExtra("dbPath", ((ForestInfoSearchActivity)getActivity()).getDbPath());
        searchIntent.putExtra("filterDescRes", filterDescRes);
        searchIntent.putExtra("filterResource", filterResource);

        searchIntent.putExtra("forest_info_search_result", ((ForestInfoSearchActivity)getActivity()).getSearchResultOption());
        searchIntent.putExtra("key_last_selection_id", ((ForestInfoSearchActivity)getActivity()).getLastSelectionId());

        ((ForestInfoSearchActivity)getActivity()).serviceStarted();

        //Invoke service - perform search in background
        ((ForestInfoSearchActivity)getActivity()).startService(searchIntent);
        ((ForestInfoSearchActivity)getActivity()).showProgressDialog();
    }

}
