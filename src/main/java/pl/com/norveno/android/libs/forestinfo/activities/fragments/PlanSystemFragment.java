/*
 * Shows the plan measures of the current forest object in a selectable table, filtered by a
 * three-way radio choice, above a tab strip whose tabs pair with the pages of a ViewPager of child
 * fragments. onResume sets the action bar and listeners and calls requestPlansData, which queries
 * FObjectMeasures through ORMLite on a background thread and then refills the table on the UI
 * thread. Selection is held by the grid as a list of plan position strings plus a
 * position-to-colour map, read through getSelectedPlans and getSelectedColors. Every selection
 * change from a row click, select all, select none or a reload is passed to the registered
 * PlanSelectionChangedListeners. The radio option and the current tab tag are carried across
 * recreation in the saved state bundle.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import pl.com.jalrovia.NotesDatabase;
import pl.com.jalrovia.activities.PlanNoteActivity;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.plansystem.ActivityFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.plansystem.InfoFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.plansystem.InspectionFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.plansystem.MaterialFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.plansystem.ProductsFragment;
import pl.com.norveno.android.libs.forestinfo.data.models.FObjectMeasures;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

public class PlanSystemFragment extends Fragment {
    
    /**
     * Bundle key under which onSaveInstanceState stores mCheckedPlanOption and onViewStateRestored
     * reads it back.
     */
    private static final String CHECKED_PLAN_OPTION = "forestinfo_plansystem_checked_plan_option";
    
    private TableGridView mPlansGrid = null;
    private PagerAdapter mPagerAdapter = null;
    private ViewPager mViewPager = null;
    private TabHost mTabHost = null;
    private HorizontalScrollView mHorizontalScroll = null;
    private ForestInfoActivity mForestInfo = null;    
    private RadioGroup mPlanRadio = null;
    /**
     * Filter option: 0 shows all plans, 1 started ones and 2 finished ones, per the mapping in
     * getCheckedPlanOption. It is also read by the background query in requestPlansData.
     */
    private Integer mCheckedPlanOption = 0;
    private PlanRadioCheckedChangedListener mPlanRadioCheckedChangedListener = new PlanRadioCheckedChangedListener();
    private TableGridView.TableGridAdapter<FObjectMeasures> mPlanAdapter = null;
    private PlanItemClickListener mPlanItemClickListener = new PlanItemClickListener();
    /**
     * Listeners are called in the order they were added. The list does not reject duplicates, so a
     * listener added twice is notified twice.
     */
    private List<PlanSelectionChangedListener> mPlanSelectionChangedListeners = new ArrayList<PlanSelectionChangedListener>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = null;
        
        // With no container no view is built, null is returned and the view fields below stay
        // null.
        if (container != null) {
            mForestInfo = (ForestInfoActivity) getActivity();
            
            result = inflater.inflate(R.layout.forestinfo_plansystem, container, false);
            mTabHost = (TabHost) result.findViewById(android.R.id.tabhost);
            mViewPager = (ViewPager) result.findViewById(R.id.tabviewpager);
            mHorizontalScroll = (HorizontalScrollView) result.findViewById(R.id.tabsScrollView);
            mPlanRadio = (RadioGroup) result.findViewById(R.id.plan_radio_select);
            mPlansGrid = (TableGridView) result.findViewById(R.id.forestinfo_plansystem_table);
            mPlansGrid.setHeaderContainer((ViewGroup) result.findViewById(R.id.forestinfo_plansystem_table_header));
            mPlansGrid.setRowColorMode(1);
            
            // Maps one measure to the four cell strings, in the same order as the columns set
            // below. A missing year or measure code gives a null cell instead of calling toString
            // on null.
            mPlanAdapter = mPlansGrid.new TableGridAdapter<FObjectMeasures>(mForestInfo){

                @Override
                protected String[] prepareData(FObjectMeasures data) {
                    return new String[]{
                            data.getPlanPosToDisplay(),
                            data.getPlanYear() != null ? data.getPlanYear().toString() : null,
                            data.getPlanTypeCd(),
                            data.getMeasureCd() != null ? data.getMeasureCd().toString() : null
                    };
                }
                
                // Row identity is the plan position string, the same key used in the selected rows
                // list and the colour map.
                @Override
                protected String getItemId(FObjectMeasures data){
                    return data.getPlanPos().toString();
                }
            };
            
            // Header order must match the array built in prepareData, or the values land under the
            // wrong titles.
            mPlanAdapter.setColumns(new TableGridView.TableGridColumn[]{
                    new TableGridView.TableGridColumn(getString(R.string.forestinfo_plansystem_position), 120f), 
                    new TableGridView.TableGridColumn(getString(R.string.forestinfo_plansystem_year), 50),
                    new TableGridView.TableGridColumn(getString(R.string.forestinfo_plansystem_type), 60),
                    new TableGridView.TableGridColumn(getString(R.string.forestinfo_plansystem_measure), 110)});
            
            // A long press on a row opens the menu built in onCreateContextMenu and handled in
            // onContextItemSelected.
            registerForContextMenu(mPlansGrid);

            // Tabs and pages are created in the same order and under the same FULL app condition,
            // so a tab index always equals a page index.
            initialiseTabHost();
            intialiseViewPager();
        }
        return result;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        ActionBar actionBar = mForestInfo.getActionBar();
        actionBar.setIcon(R.drawable.forestinfo_icon_plan_system);
        actionBar.setTitle(getString(R.string.forestinfo_plansystem_title) + 
                " (" + mForestInfo.getArod().getShortAddressForest() + ")");
        
        // Listeners are attached here rather than in onCreateView. onViewStateRestored runs before
        // onResume, so on recreation its call to mPlanRadio.check fires no listener in the new
        // instance and does not start a second query.
        mPlanRadio.setOnCheckedChangeListener(mPlanRadioCheckedChangedListener);
        mPlansGrid.setOnItemClickListener(mPlanItemClickListener);
        
        // The table is reloaded on every resume, for example after returning from
        // PlanNoteActivity.
        requestPlansData();
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        mForestInfo.getMenuInflater().inflate(R.menu.forestinfo_menu_table, menu);
        // Both note items stay only in the FULL app type with notes exchange enabled. In every
        // other case both are removed.
        if (mForestInfo.getAppType() == ForestInfoActivity.AppType.FULL) {
            if (!isNotesExchangeAviable()) {
                menu.removeItem(R.id.forestinfo_menu_add_note);
                menu.removeItem(R.id.forestinfo_menu_add_note_without_comment);
            }
        } else {
            menu.removeItem(R.id.forestinfo_menu_add_note);
            menu.removeItem(R.id.forestinfo_menu_add_note_without_comment);
        }
    }

    private static boolean isNotesExchangeAviable() {
        return AppFeatures.getInstance().stateOfNotesExchange().equals(AppFeatureState.ENABLED);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        
        // Context item callbacks can reach every fragment of the activity, so only the visible one
        // handles them. Returning false leaves the item for others.
        if (getUserVisibleHint()) {
            // True is returned for any item while visible, even one matched by none of the
            // branches below.
            result = true;
            
            // Select all
            if (item.getItemId() == R.id.forestinfo_menu_select_all) {
                ArrayList<String> selectedPlans = mPlansGrid.getSelectedRows();
                HashMap<String, Integer> selectedPlansColor = mPlansGrid.getSelectedColors();
                
                // The selection is cleared and rebuilt from every adapter row. Colours are taken
                // cyclically by row index: if ROW_COLORS had 3 entries, the fourth row (i = 3)
                // would get colour 0 again.
                selectedPlans.clear();
                selectedPlansColor.clear();
                
                for (int i=0; i<mPlanAdapter.getCount(); i++) {
                    String planPos = mPlanAdapter.getItem(i).getPlanPos().toString();
                    selectedPlans.add(planPos);
                    selectedPlansColor.put(planPos, TableGridView.ROW_COLORS[i % TableGridView.ROW_COLORS.length]);
                }
                // Redraws the visible rows so the new selection and colours show.
                mPlansGrid.invalidateViews();
                
                // isFromMenu is true here, unlike a single row click.
                for (int i=0; i<mPlanSelectionChangedListeners.size(); i++) {
                    mPlanSelectionChangedListeners.get(i).onPlanSelectionChanged(
                            getSelectedPlans(), getSelectedColors(), true);
                }
            }
            
            // Deselect all
            else if (item.getItemId() == R.id.forestinfo_menu_select_none) {
                mPlansGrid.getSelectedRows().clear();
                mPlansGrid.getSelectedColors().clear();
                mPlansGrid.invalidateViews();
                
                for (int i=0; i<mPlanSelectionChangedListeners.size(); i++) {
                    mPlanSelectionChangedListeners.get(i).onPlanSelectionChanged(
                            getSelectedPlans(), getSelectedColors(), true);
                }
            } else if (item.getItemId() == R.id.forestinfo_menu_add_note) {
                // The menu info position indexes the adapter row that was long-pressed.
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                int position = info.position;
                Intent intent = new Intent(getActivity(), PlanNoteActivity.class);
                // PlanNoteActivity gets the forest address, the database path and the plan
                // position as extras under these keys.
                intent.putExtra("addressForest", mForestInfo.getArod().getAddressForest());
                intent.putExtra("dbPath", mForestInfo.getDb().getPath());
                intent.putExtra("planPos", mPlanAdapter.getItem(position).getPlanPos());
                startActivity(intent);
            } else if (item.getItemId() == R.id.forestinfo_menu_add_note_without_comment) {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                int position = info.position;
                NotesDatabase noteDb = new NotesDatabase(getActivity());
                String currentDateandTime;
                // Only the date is recorded, with no time part.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date date = new Date();
                currentDateandTime = sdf.format(date);
                // The position as text is cut to its last nine characters for both the note and
                // the toast. For a 12-character position, characters 3 to 11 are kept.
                String planPos = String.valueOf(mPlanAdapter.getItem(position).getPlanPos());
                int planPosLen = planPos.length();
                // The notes database is opened just around the single insert and closed again
                // right after it.
                noteDb.open();
                noteDb.addNoteToPlan(mForestInfo.getArod().getAddressForest(), noteDb.getNoteWithoutRemarks(), currentDateandTime, "",
                        planPos.substring(planPosLen - 9), mPlanAdapter.getItem(position).getPlanTypeCd(),
                        mPlanAdapter.getItem(position).getMeasureCd(), true, null);
                noteDb.close();
                Toast.makeText(getActivity(),
                        getString(R.string.note_for_plan_added) + " " + planPos.substring(planPosLen - 9),
                        Toast.LENGTH_LONG).show();
            }
        }
        
        return result;
    }
    
    @Override
    public void onViewStateRestored(Bundle inState) {
        super.onViewStateRestored(inState);
        // On first creation inState is null and the radio is checked from the default option 0,
        // the all choice.
        if (inState != null) {
            if (inState.containsKey(CHECKED_PLAN_OPTION)) {
                mCheckedPlanOption = inState.getInt(CHECKED_PLAN_OPTION);
            }
            if (inState.containsKey("key_plan_system")) {
                // Selecting the tab fires the tab change listener, which moves the pager to the
                // matching page.
                mTabHost.setCurrentTabByTag(inState.getString("key_plan_system"));
            }
        }
        // Runs before onResume attaches the radio listener, so checking does not start a query
        // here.
        mPlanRadio.check(getCheckedRadioId(mCheckedPlanOption));
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(CHECKED_PLAN_OPTION, mCheckedPlanOption);
        // mTabHost is null when onCreateView returned no view.
        if (mTabHost != null){
            outState.putString("key_plan_system", mTabHost.getCurrentTabTag());
        }
        super.onSaveInstanceState(outState);
    }

    private void initialiseTabHost() {
        // A TabHost found by id must be set up before tabs can be added.
        mTabHost.setup();
        addTab("tab_plan_system_activity", R.string.forestinfo_plansystem_tab_activity);

        addTab("tab_plan_system_material", R.string.forestinfo_plansystem_tab_material);

        addTab("tab_plan_system_products", R.string.forestinfo_plansystem_tab_products);

        addTab("tab_plan_system_info", R.string.forestinfo_plansystem_tab_info);

        // The inspection tab exists only for the FULL app type, matching the extra page in
        // intialiseViewPager.
        if(mForestInfo.getAppType() == ForestInfoActivity.AppType.FULL) {
            addTab("tab_plan_system_inspection", R.string.forestinfo_plansystem_tab_inspection);
        }

        // Keeps the pager on the same index as the selected tab. onPageSelected below does the
        // reverse.
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            
            @Override
            public void onTabChanged(String tabId) {
                int selectedTabIndex = mTabHost.getCurrentTab();
                mViewPager.setCurrentItem(selectedTabIndex);
            }
        });
    }

    private void intialiseViewPager() {
        // Page order must follow the tab order in initialiseTabHost.
        List<Fragment> fragments = new Vector<Fragment>();
        fragments.add(new ActivityFragment());
        fragments.add(new MaterialFragment());
        fragments.add(new ProductsFragment());
        fragments.add(new InfoFragment());
        if (mForestInfo.getAppType() == ForestInfoActivity.AppType.FULL) {
            fragments.add(new InspectionFragment());
        }
        // The child fragment manager is used because the pages are nested inside this fragment.
        mPagerAdapter = new PagerAdapter(getChildFragmentManager(), fragments);

        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Scrolls the tab strip so the tab for the current page is centred. With a 400 px
                // wide scroll view and a 100 px tab whose left edge is at 500, scrollX is 500 -
                // (400 - 100) / 2 = 350, so the visible range 350 to 750 has its middle, 550, at
                // the tab's centre.
                View tab = mTabHost.getTabWidget().getChildAt(position);
                if (tab != null) {
                    int scrollWidth = mHorizontalScroll.getWidth();
                    int tabWidth = tab.getWidth();
                    int scrollX = tab.getLeft() - ((scrollWidth - tabWidth) / 2);
                    mHorizontalScroll.scrollTo(scrollX, 0);
                } else {
                    // With no tab view at this index, the strip just moves by the page's pixel
                    // offset.
                    mHorizontalScroll.scrollBy(positionOffsetPixels, 0);
                }
            }

            @Override
            public void onPageSelected(int position) {
                mTabHost.setCurrentTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Each tab gets its own indicator view inflated from a layout and titled from the string
     * resource.
     */
    private void addTab(String tag, int titleId) {
        TabHost.TabSpec spec = mTabHost.newTabSpec(tag);
        String title = getString(titleId);
        
        View tabView = LayoutInflater.from(getActivity()).inflate(
                R.layout.forestinfo_tab_text, mTabHost.getTabWidget(), false);
        ((TextView) tabView.findViewById(R.id.forestinfo_tab_title)).setText(title);
        spec.setIndicator(tabView);
        spec.setContent(new TabFactory(getActivity()));
        mTabHost.addTab(spec);
    }
    
    public Integer getCheckedPlanOption() {
        return mCheckedPlanOption;
    }
    
    /**
     * Used by listeners and the select all and select none branches. The list holds plan position
     * strings.
     */
    public ArrayList<String> getSelectedPlans() {
        return mPlansGrid.getSelectedRows();
    }
    
    public HashMap<String, Integer> getSelectedColors() {
        return mPlansGrid.getSelectedColors();
    }
    
    /**
     * The same listener can be added more than once and is then notified once per entry.
     */
    public void addPlanSelectionChangedListener(PlanSelectionChangedListener listener) {
        mPlanSelectionChangedListeners.add(listener);
    }
    
    public void removePlanSelectionChangedListener(PlanSelectionChangedListener listener) {
        mPlanSelectionChangedListeners.remove(listener);
    }

    /**
     * Maps a radio button id to the filter option. Any id other than started or finished,
     * including the all button, gives 0.
     */
    private int getCheckedPlanOption(int checkedId) {
        int result = 0;
        if (checkedId == R.id.forestinfo_plansystem_radio_started) {
            result = 1;
        } else if (checkedId == R.id.forestinfo_plansystem_radio_finished) {
            result = 2;
        }
        return result;
    }

    /**
     * Inverse of the method above. Any option other than 1 or 2 maps back to the all button.
     */
    private int getCheckedRadioId(int checkedOption) {
        int result;
        switch (checkedOption) {
            case 1:
                result = R.id.forestinfo_plansystem_radio_started;
                break;

            case 2:
                result = R.id.forestinfo_plansystem_radio_finished;
                break;

            default:
                result = R.id.forestinfo_plansystem_radio_all;
                break;
        }

        return result;
    }

    @SuppressLint("NewApi")
    private void requestPlansData() {
        // The activity's progress spinner stays on until onPostExecute hides it.
        mForestInfo.setProgressBarIndeterminateVisibility(true);
        AsyncTask<Void, Void, List<FObjectMeasures>> task = new AsyncTask<Void, Void, List<FObjectMeasures>>() {

            @Override
            protected List<FObjectMeasures> doInBackground(Void... params) {
                List<FObjectMeasures> result = null;
                try {
                    // Rows are limited to the current object (object_ref equals the arod id) and
                    // ordered by plan year, then plan position, both ascending.
                    Where<FObjectMeasures, ?> where = mForestInfo.getDb()
                            .getDao(FObjectMeasures.class).queryBuilder().orderBy("plan_year", true)
                            .orderBy("plan_pos", true).where()
                            .eq("object_ref", mForestInfo.getArod().getId());
                    
                    // Adds a filter for the current option: 1 keeps rows with actual_qty_fl T and
                    // measure_done_fl N, 2 keeps rows with measure_done_fl T, and 0 adds nothing.
                    switch (mCheckedPlanOption) {
                        case 1:
                            where.and().eq("actual_qty_fl", "T").and().eq("measure_done_fl", "N");
                            break;
                            
                        case 2:
                            where.and().eq("measure_done_fl", "T");
                            break;
                            
                        default:
                            break;
                    }
                    
                    result = where.query();
                    
                } catch (SQLException e) {
                    // The checked SQLException is wrapped in an unchecked exception, since
                    // doInBackground cannot throw it.
                    throw new RuntimeException("Database query error", e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(List<FObjectMeasures> result) {
                // Only previously selected positions that are still in the result stay selected,
                // and a result with exactly one row selects that row. A selection of {A, B} with
                // new rows [B, C] becomes {B}; new rows [C] alone become {C}.
                ArrayList<String> selectedPlans = getSelectedPlans();
                ArrayList<String> newSelectedPlans = new ArrayList<String>();
                mPlanAdapter.clear();
                
                for (int i=0; i<result.size(); i++) {
                    String planPos = result.get(i).getPlanPos().toString();
                    if (selectedPlans.contains(planPos) || result.size() == 1) {
                        newSelectedPlans.add(planPos);
                    }
                }
                
                // The pruned selection is set on the grid before the rows are added back.
                mPlansGrid.setSelectedRows(newSelectedPlans);
                
                for (int i=0; i<result.size(); i++) {
                    mPlanAdapter.add(result.get(i));
                }
                
                mForestInfo.setProgressBarIndeterminateVisibility(false);
                
                // Listeners receive the pruned list, with isFromMenu true.
                for (int i=0; i<mPlanSelectionChangedListeners.size(); i++) {
                    mPlanSelectionChangedListeners.get(i).onPlanSelectionChanged(
                            newSelectedPlans, getSelectedColors(), true);
                }
            }
        };
        
        // From Honeycomb on, AsyncTask.execute runs tasks one after another, so the thread pool
        // executor is chosen to run this query in parallel with other tasks.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * Each radio change updates the filter option and starts a new query. The reload then prunes
     * the selection to the rows that remain.
     */
    private class PlanRadioCheckedChangedListener implements RadioGroup.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            mCheckedPlanOption = getCheckedPlanOption(checkedId);
            requestPlansData();
        }
    }
    
    private class PlanItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            
            // The clicked row's plan position toggles its membership in the selection. Listeners
            // then get isFromMenu false.
            String planPos = ((FObjectMeasures) mPlansGrid.getItemAtPosition(position)).getPlanPos().toString();
            
            mPlansGrid.toggleRowSelection(planPos);
            
            for (int i=0; i<mPlanSelectionChangedListeners.size(); i++) {
                mPlanSelectionChangedListeners.get(i).onPlanSelectionChanged(
                        getSelectedPlans(), getSelectedColors(), false);
            }
        }
        
    }
    
    /**
     * Called after every selection change. The map passed as selectedIds is the grid's
     * plan-position-to-colour map, not a set of ids.
     */
    public interface PlanSelectionChangedListener {
        public void onPlanSelectionChanged(
                List<String> selectedPlans, 
                HashMap<String, Integer> selectedIds, 
                boolean isFromMenu);
    }
    
}
