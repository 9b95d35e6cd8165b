/*
 * Shows the planned measures of the host activity's current arod in a selectable table, above a
 * tab strip kept in step with a pager of three child fragments. onCreateView builds the grid, its
 * adapter and columns, the tabs and the pager, and must run before onResume, which loads the rows
 * off the UI thread through requestPlanProjectData. The grid's selected rows and colours are the
 * shared state: row taps, select all, select none and each finished load change them and then pass
 * them to every registered listener. The context menu also opens a note screen for a row or writes
 * a note straight into NotesDatabase.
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
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import pl.com.jalrovia.NotesDatabase;
import pl.com.jalrovia.activities.ProjectNoteActivity;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.planproject.ActivityFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.planproject.MaterialFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.planproject.ProductsFragment;
import pl.com.norveno.android.libs.forestinfo.data.models.FcObjectMeasures;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

public class PlanProjectFragment extends Fragment
{
	/**
	 * Host activity, cast in onCreateView, which supplies the database, the current arod, the
	 * action bar and the progress spinner.
	 */
	private ForestInfoActivity																	mForestInfo					= null;

	private TableGridView																		mPlanProjectGrid;
	/**
	 * Anonymous adapter bound to the grid; each row's id is its plan position string, the same key
	 * the selection uses.
	 */
	private TableGridView.TableGridAdapter<FcObjectMeasures>									mPlanProjectAdapter			= null;

	private TabHost																mTabHost;
	private PagerAdapter										mPagerAdapter;
	private ViewPager											mViewPager;
	private HorizontalScrollView 								mHorizontalScroll;
	
	/**
	 * Listeners are called in the order they were added.
	 */
	private List<PlanProjectSelectionChangedListener>											mPlanProjectSelectionChangedListeners	= new ArrayList<PlanProjectSelectionChangedListener>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// With no container the fragment has no visible view, so nothing is inflated or wired up.
		if (container == null)
		{
			return null;
		}

		mForestInfo = (ForestInfoActivity) getActivity();

		final View view = inflater.inflate(R.layout.forestinfo_planproject, container, false);
		
        mTabHost          = (TabHost) view.findViewById(android.R.id.tabhost);
        mViewPager        = (ViewPager) view.findViewById(R.id.tabviewpager);
        mHorizontalScroll = (HorizontalScrollView) view.findViewById(R.id.tabsScrollView);

        
		mPlanProjectGrid = (TableGridView) view.findViewById(R.id.forestinfo_planproject_table);
		mPlanProjectGrid.setHeaderContainer((ViewGroup) view.findViewById(R.id.forestinfo_planproject_table_header));
		mPlanProjectGrid.setRowColorMode(1);

		mPlanProjectGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id)
			{
				// The tapped row's plan position string is the selection key, matching getItemId,
				// and toggling adds or removes it; listeners get false for selectRowsInList
				// because the change came from the list itself.
				String planPos = ((FcObjectMeasures) mPlanProjectGrid.getItemAtPosition(position)).getPlanPos().toString();
				mPlanProjectGrid.toggleRowSelection(planPos);

				for (int i = 0; i < mPlanProjectSelectionChangedListeners.size(); i++)
				{
					mPlanProjectSelectionChangedListeners.get(i).onPlanProjectSelectionChanged(mPlanProjectGrid.getSelectedRows(),
							mPlanProjectGrid.getSelectedColors(),
							false);
				}
			}

		});

		mPlanProjectAdapter = mPlanProjectGrid.new TableGridAdapter<FcObjectMeasures>(mForestInfo)
		{
			@Override
			protected String[] prepareData(FcObjectMeasures item)
			{
				// Cells are given in column order; a missing year or measure code becomes a null
				// cell instead of failing on toString.
				return new String[] {
					item.getPlanPosToDisplay(),
					(item.getPlanYear() != null ? item.getPlanYear().toString() : null),
					item.getPlanTypeCd(),
					(item.getMeasureCd() != null ? item.getMeasureCd().toString() : null)
				};
			}

			@Override
			protected String getItemId(FcObjectMeasures item)
			{
				return item.getPlanPos().toString();
			}
		};

		// Four columns in the same order as prepareData, with widths 120, 50, 70 and 100.
		mPlanProjectAdapter.setColumns(new TableGridView.TableGridColumn[] {
			new TableGridView.TableGridColumn(
					getString(R.string.forestinfo_planproject_position), 
					120.0F),
					
			new TableGridView.TableGridColumn(
					getString(R.string.forestinfo_planproject_year), 
					50.0F),
					
			new TableGridView.TableGridColumn(
					getString(R.string.forestinfo_planproject_type), 
					70.0F),
					
			new TableGridView.TableGridColumn(
					getString(R.string.forestinfo_planproject_measure), 
					100.0F)
		});

		// Registering lets a long press open onCreateContextMenu, and the pressed row's position
		// then reaches onContextItemSelected.
		this.registerForContextMenu(mPlanProjectGrid);

        // Tabs and pages share the indices 0 to 2, so each tab matches the page at the same index.
        initialiseTabHost();
        intialiseViewPager();
        
		return view;
	}
	@Override
	public void onResume()
	{
		super.onResume();

		// Rows are rebuilt from the database on every resume; the title adds the arod's short
		// forest address.
		requestPlanProjectData();

		final ActionBar actionBar = mForestInfo.getActionBar();
		actionBar.setIcon(R.drawable.forestinfo_icon_plan_project);
		actionBar.setTitle(getString(R.string.forestinfo_planproject_title) + " (" + mForestInfo.getArod().getShortAddressForest() + ")");
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		mForestInfo.getMenuInflater().inflate(R.menu.forestinfo_menu_table, menu);
		
		// Both note items stay hidden unless the notes-exchange feature state is ENABLED.
		if( ! PlanProjectFragment.isNotesExchangeAviable()){
			menu.findItem(R.id.forestinfo_menu_add_note).setVisible(false);
			menu.findItem(R.id.forestinfo_menu_add_note_without_comment).setVisible(false);
		}
	}
	private static boolean isNotesExchangeAviable(){
		return AppFeatures.getInstance().stateOfNotesExchange().equals(AppFeatureState.ENABLED);
	}
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{

		// Context item callbacks go to each fragment until one returns true, so only the fragment
		// the user can see handles them, and the others return false.
		if (getUserVisibleHint())
		{

			if (item.getItemId() == R.id.forestinfo_menu_select_all)
			{
				// Select all rebuilds the grid's own selection list and colour map in place; row i
				// gets colour i modulo the palette length, so with a four-colour palette the fifth
				// row reuses the first colour.
				ArrayList<String> selectedRows = mPlanProjectGrid.getSelectedRows();
				HashMap<String, Integer> selectedColors = mPlanProjectGrid.getSelectedColors();

				selectedRows.clear();
				selectedColors.clear();

				int count = mPlanProjectAdapter.getCount();

				for (int i = 0; i < count; i++)
				{
					final String id = mPlanProjectAdapter.getItem(i).getPlanPos().toString();

					selectedRows.add(id);
					selectedColors.put(id, TableGridView.ROW_COLORS[i % TableGridView.ROW_COLORS.length]);
				}

				// Redraw is needed because the collections were changed directly rather than
				// through toggleRowSelection.
				mPlanProjectGrid.invalidateViews();

				// true tells listeners that the selection changed outside a tap in the list.
				for (int i = 0; i < mPlanProjectSelectionChangedListeners.size(); i++)
				{
					mPlanProjectSelectionChangedListeners.get(i).onPlanProjectSelectionChanged(getSelectedPlanProjects(), getSelectedColors(), true);
				}
			}
			else if (item.getItemId() == R.id.forestinfo_menu_select_none)
			{
				mPlanProjectGrid.getSelectedRows().clear();
				mPlanProjectGrid.getSelectedColors().clear();
				mPlanProjectGrid.invalidateViews();

				for (int i = 0; i < mPlanProjectSelectionChangedListeners.size(); i++)
				{
					mPlanProjectSelectionChangedListeners.get(i).onPlanProjectSelectionChanged(getSelectedPlanProjects(), getSelectedColors(), true);
				}
			} else if (item.getItemId() == R.id.forestinfo_menu_add_note){
                // The position is that of the long-pressed row.
                final int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
				Intent i = new Intent(getActivity(),ProjectNoteActivity.class);
				i.putExtra("addressForest", mForestInfo.getArod().getAddressForest());
				i.putExtra("dbPath", mForestInfo.getDb().getPath());
				i.putExtra("planPos", mPlanProjectAdapter.getItem(position).getPlanPos());
				startActivity(i);
			} else if(item.getItemId() == R.id.forestinfo_menu_add_note_without_comment){
				int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
				Date date = new Date();
				// Notes are stamped with the current day in year-month-day form.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				String strPlanPos = String.valueOf(mPlanProjectAdapter.getItem(position).getPlanPos());
				// only the last nine characters of the plan position are stored with the note
				final int strPlanPosLength = strPlanPos.length()-9;
				// The database is opened, written and closed in turn, and the toast shows the same
				// nine-character suffix that was stored.
				NotesDatabase ndb = new NotesDatabase(getActivity());
				ndb.open();
				ndb.addNoteToProject(mForestInfo.getArod().getAddressForest(),
						ndb.getNoteWithoutRemarks(),
						sdf.format(date),
						"",
						strPlanPos.substring(strPlanPosLength),
						mPlanProjectAdapter.getItem(position).getPlanTypeCd(),
						mPlanProjectAdapter.getItem(position).getMeasureCd(),
						true,null);
				ndb.close();
				Toast.makeText(getActivity(), getString(R.string.note_for_project_added) + " " + strPlanPos.substring(strPlanPosLength), Toast.LENGTH_LONG).show();
			}


			// Any item is consumed while the fragment is visible, even one that no branch matches.
			return true;
		}

		return false;
	}

    @Override
    public void onViewStateRestored(Bundle savedInstanceState){
        super.onViewStateRestored(savedInstanceState);
        // Restores the tab whose tag onSaveInstanceState stored under "key_plan_project".
        if(savedInstanceState!=null)
            mTabHost.setCurrentTabByTag(savedInstanceState.getString("key_plan_project"));
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        // The tab host is null when no view was ever created, for example when the container was
        // null.
        if(mTabHost!=null)
            outState.putString("key_plan_project",mTabHost.getCurrentTabTag());
        super.onSaveInstanceState(outState);
    }

    private void initialiseTabHost()
    {
        // A TabHost found by id needs setup() before tabs can be added.
        mTabHost.setup();

        addTab("tab_plan_project_activity", R.string.forestinfo_planproject_tab_activity);
        addTab("tab_plan_project_material", R.string.forestinfo_planproject_tab_material);
        addTab("tab_plan_project_products", R.string.forestinfo_planproject_tab_products);

        // Tab to pager sync; the pager's onPageSelected syncs back the other way, so either
        // control keeps both on the same index.
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
        {
            public void onTabChanged(String tabId)
            {
                int pos = mTabHost.getCurrentTab();
                PlanProjectFragment.this.mViewPager.setCurrentItem(pos);
            }
        });
    }

    private void intialiseViewPager()
    {
        List<Fragment> fragments = new Vector<Fragment>();
        fragments.add(new ActivityFragment());
        fragments.add(new MaterialFragment());
        fragments.add(new ProductsFragment());
        // The child fragment manager is used because the pages are nested inside this fragment.
        this.mPagerAdapter  = new PagerAdapter(getChildFragmentManager(), fragments);

        this.mViewPager.setAdapter(this.mPagerAdapter);
        this.mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int pos)
            {
                mTabHost.setCurrentTab(pos);
            }

            @Override
            public void onPageScrollStateChanged(int arg0) { }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
                // Centres the tab in the strip: for a tab at left 300 and width 100 in a 400-wide
                // strip, the scroll is 300 - 150 = 150, so the tab's centre at 350 lands mid-view.
                View tabView = mTabHost.getTabWidget().getChildAt(position);
                if (tabView != null)
                {
                    int scrollViewWidth = mHorizontalScroll.getWidth();
                    int scrollPos       = tabView.getLeft() - (scrollViewWidth - tabView.getWidth()) / 2;

                    mHorizontalScroll.scrollTo(scrollPos, 0);
                }
                else
                {
                    // With no tab view at that index, the strip just follows the drag by its pixel
                    // offset.
                    mHorizontalScroll.scrollBy(positionOffsetPixels, 0);
                }
            }
        });
    }
    private void addTab(String tag, int content)
    {
        // Inflate the tab indicator
        TabHost.TabSpec tabSpec1 = mTabHost.newTabSpec(tag);
        // content is a string resource id used as the tab title.
        String app_name = getString(content);

        View tabView = LayoutInflater.from(getActivity()).inflate(R.layout.forestinfo_tab_text, mTabHost.getTabWidget(), false);
        TextView      tabTitle = (TextView)tabView.findViewById(R.id.forestinfo_tab_title);
        tabTitle.setText(app_name);
        tabSpec1.setIndicator(tabView);

        tabSpec1.setContent(new TabFactory(getActivity()));
        mTabHost.addTab(tabSpec1);
    }
	/**
	 * Returns what the grid's getSelectedRows returns; select all and select none change that same
	 * list in place.
	 */
	public ArrayList<String> getSelectedPlanProjects()
	{
		return mPlanProjectGrid.getSelectedRows();
	}
	public HashMap<String, Integer> getSelectedColors()
	{
		return mPlanProjectGrid.getSelectedColors();
	}
	/**
	 * No duplicate check is made, so a listener added twice is called twice, and remove drops only
	 * its first entry.
	 */
	public void addPlanProjectSelectionChangedListener(PlanProjectSelectionChangedListener l)
	{
		mPlanProjectSelectionChangedListeners.add(l);
	}
	public void removePlanProjectSelectionChangedListener(PlanProjectSelectionChangedListener l)
	{
		mPlanProjectSelectionChangedListeners.remove(l);
	}

	@SuppressLint("NewApi") private void requestPlanProjectData()
	{
		// The spinner is switched off again in onPostExecute.
		mForestInfo.setProgressBarIndeterminateVisibility(true);

		AsyncTask<Void, Void, List<FcObjectMeasures>> loadTask = new AsyncTask<Void, Void, List<FcObjectMeasures>>()
		{
			@Override
			protected List<FcObjectMeasures> doInBackground(Void... arg0)
			{
				try
				{
					// Selects rows whose object_ref equals the current arod's id, in ascending
					// plan_year order; a SQLException is rethrown unchecked, so onPostExecute is
					// not reached.
					return mForestInfo.getDb().getDao(FcObjectMeasures.class).queryBuilder().orderBy("plan_year", true).where().eq("object_ref", mForestInfo.getArod().getId()).query();
				}
				catch (SQLException ex)
				{
					throw new RuntimeException("Database query error", ex);
				}
			}
			
			@Override
			protected void onPostExecute(List<FcObjectMeasures> result)
			{
				// The adapter is emptied and refilled, so rows from an earlier load do not remain.
				mPlanProjectAdapter.clear();

				for (int i = 0; i < result.size(); i++)
				{
					mPlanProjectAdapter.add(result.get(i));
				}

				// A lone row is selected automatically; toggling only when it is absent keeps a
				// repeated resume from deselecting it.
				if (result.size() == 1)
				{
					String id = result.get(0).getPlanPos().toString();

					if (!mPlanProjectGrid.getSelectedRows().contains(id))
					{
						mPlanProjectGrid.toggleRowSelection(id);
					}
				}

				mForestInfo.setProgressBarIndeterminateVisibility(false);

				// Every load notifies listeners with true, even when the selection did not change.
				for (int i = 0; i < mPlanProjectSelectionChangedListeners.size(); i++)
				{
					mPlanProjectSelectionChangedListeners.get(i).onPlanProjectSelectionChanged(getSelectedPlanProjects(), getSelectedColors(), true);
				}
			}
		};
		// From API 11 the task runs on the thread pool executor; older versions lack
		// executeOnExecutor and use execute().
		if (Build.VERSION.SDK_INT >= 11)
		{
			loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{
			loadTask.execute();
		}
	}


	/**
	 * selectRowsInList is false for taps in this grid and true for select all, select none and
	 * finished loads.
	 */
	public interface PlanProjectSelectionChangedListener
	{
		void onPlanProjectSelectionChanged(List<String> selectedPlanProjects, HashMap<String, Integer> selectedColors, boolean selectRowsInList);
	}
}
