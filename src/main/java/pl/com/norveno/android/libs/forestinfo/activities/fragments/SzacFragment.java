/*
 * Shows, in a table grid, the AcLok rows joined with AcOpispow for the host activity's current
 * object, filtered by a selected year and a one-letter type code, next to a tab host kept in step
 * with a pager of five child fragments. onCreateView builds the type labels, adapters, grid
 * columns and tabs, applies the search filters (which starts a SzacData load) and may start
 * LastSzac, whose result writes the year and type of the most recently dated record into the two
 * text fields. onResume starts YearData to fill the year dropdown and attaches the text watchers;
 * a year or type text they accept updates mSelectedSzacYear or mSelectedSzacType, clears the
 * selection and reloads through SzacData, which reads both fields on its background thread. Each
 * selection change is passed to the registered SzacSelectionChangedListeners as the selected row
 * ids and their colours.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Vector;

import pl.com.jalrovia.NotesDatabase;
import pl.com.jalrovia.activities.EstimationNoteActivity;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.szac.DescFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.szac.InfoFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.szac.MassFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.szac.ParcelFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.szac.UsesFragment;
import pl.com.norveno.android.libs.forestinfo.data.models.AcLok;
import pl.com.norveno.android.libs.forestinfo.data.models.AcOpispow;
import pl.com.norveno.android.libs.forestinfo.views.InstantAutoComplete;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView.TableGridColumn;

public class SzacFragment extends Fragment {

    /**
     * Bundle keys written by onSaveInstanceState and read by onViewStateRestored; the current tab
     * tag is stored under the literal key "key_szac" instead.
     */
    private static final String SELECTED_SZAC_YEAR = "forestinfo_szac_selected_year";
    private static final String SELECTED_SZAC_TYPE = "forestinfo_szac_selected_type";
    /**
     * Set in onCreateView by a cast, so this fragment only works inside a ForestInfoActivity; it
     * supplies the database, the search filters, the current object and the action bar.
     */
    private ForestInfoActivity mForestInfo = null;
    private HorizontalScrollView mHorizontalScroll;
    /**
     * Maps each displayed type label to its one-letter code. Lookups go by label, so the type
     * field text must equal a label exactly. Any other text leaves the type unchanged.
     */
    private Map<String, String> mSzacTypes = new HashMap<>();

    private InstantAutoComplete mSzacYear;
    private InstantAutoComplete mSzacType;
    private ArrayAdapter<String> mYearAdapter;

    /**
     * Defaults until search filters, saved state, LastSzac or the text watchers change them: the
     * current calendar year and type code "S". SzacData reads both when it runs.
     */
    private Integer mSelectedSzacYear = Calendar.getInstance().get(Calendar.YEAR);
    private String mSelectedSzacType = "S";
    private TableGridView mSzacGrid;
    /**
     * Row ids come from getItemId, the lok value as a string; selection lists and colour maps are
     * keyed by these ids.
     */
    private TableGridView.TableGridAdapter<AcLok> mSzacAdapter = null;
    private TabHost mTabHost;
    private ViewPager mViewPager;
    private PagerAdapter mPagerAdapter;
    /**
     * Single watcher and click listener instances, attached to the views in onResume.
     */
    private SzacYearChangedListener mSzacYearChangedListener = new SzacYearChangedListener();
    private SzacTypeChangedListener mSzacTypeChangedListener = new SzacTypeChangedListener();
    private SzacItemClickListener mSzacItemClickListener = new SzacItemClickListener();
    /**
     * Notified in registration order whenever the selection may have changed.
     */
    private List<SzacSelectionChangedListener> mSzacSelectionChangedListeners = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container there is no view to build, and none of the views or adapters below
        // get created.
        if (container == null) {
            return null;
        }

        mForestInfo = (ForestInfoActivity) getActivity();
        // Rebuilt from the string resources on each view creation, so its labels are exactly the
        // texts the type dropdown offers; the type watcher looks codes up by those labels.
        mSzacTypes.clear();
        mSzacTypes.put(getText(R.string.forestinfo_szac_chk_pieces).toString(), "S");
        mSzacTypes.put(getText(R.string.forestinfo_szac_chk_mass).toString(), "M");
        mSzacTypes.put(getText(R.string.forestinfo_szac_chk_comp).toString(), "Z");

// WARNING: We need to explicitly not attach this to container (unless you're sure you want to)
		View view = inflater.inflate(
				R.layout.forestinfo_szac, container, false);

		mTabHost = (TabHost) view.findViewById(android.R.id.tabhost);
		mViewPager = (ViewPager) view.findViewById(R.id.tabviewpager);
		mHorizontalScroll = (HorizontalScrollView) view.findViewById(R.id.tabsScrollView);

		mSzacYear = (InstantAutoComplete) view.findViewById(R.id.forestinfo_szac_year);
		// Starts empty; YearData fills it, and an empty adapter is how YearData recognises the
		// view's first year list.
		mYearAdapter = new ArrayAdapter<>(mForestInfo, R.layout.forestinfo_dropdown_item, new ArrayList<String>());
		mSzacYear.setAdapter(mYearAdapter);

                // Same three labels as mSzacTypes, in this order, so item 0 is the label mapped to
                // "S".
                final ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(getActivity(), R.layout.forestinfo_dropdown_item);
                adapter.add(getText(R.string.forestinfo_szac_chk_pieces));
                adapter.add(getText(R.string.forestinfo_szac_chk_mass));
                adapter.add(getText(R.string.forestinfo_szac_chk_comp));

                mSzacType = (InstantAutoComplete) view.findViewById(R.id.forestinfo_szac_type);
                mSzacType.setAdapter(adapter);

		mSzacGrid = (TableGridView) view.findViewById(R.id.forestinfo_szac_table);
		mSzacGrid.setHeaderContainer((ViewGroup) view.findViewById(R.id.forestinfo_szac_table_header));
		mSzacGrid.setRowColorMode(1);
		// prepareData returns one cell per column, in the order given to setColumns; a cell is
		// null when the row has no AcOpispow or the value is null, and the two dates are shown as
		// yyyy-MM-dd.
		mSzacAdapter = mSzacGrid.new TableGridAdapter<AcLok>(mForestInfo) {

			@Override
			protected String[] prepareData(AcLok item) {
				// The instanceof tests also serve as null checks on getOpispow().
				return new String[] {
					(item.getOpispow() instanceof AcOpispow &&
					item.getOpispow().getNrRapt() != null) ?
							item.getOpispow().getNrRapt().toString() : null,
					item.getGrCzynn(),
					(item.getOpispow() instanceof AcOpispow) ? item
							.getOpispow().getCzpozyskdrewna() : null,
					(item.getOpispow() instanceof AcOpispow) ? item
							.getOpispow().getStPil() : null,
                    (item.getOpispow() instanceof AcOpispow &&
					item.getOpispow().getPowMan() != null) ?
							item.getOpispow().getPowMan().toString() : null,
                    (item.getOpispow() instanceof AcOpispow &&
					item.getOpispow().getPowZred() != null) ?
							item.getOpispow().getPowZred().toString() : null,
                    (item.getOpispow() instanceof AcOpispow &&
					item.getOpispow().getPowProb() != null) ?
							item.getOpispow().getPowProb().toString() : null,
                    (item.getOpispow() instanceof AcOpispow &&
					item.getOpispow().getPowOdn() != null) ?
							item.getOpispow().getPowOdn().toString() : null,
					(item.getOpispow() instanceof AcOpispow &&
					item.getOpispow().getDatWprow() instanceof Date) ? android.text.format.DateFormat
							.format("yyyy-MM-dd",
									item.getOpispow().getDatWprow())
							.toString() : null,
					(item.getOpispow() instanceof AcOpispow &&
					item.getOpispow().getDatKor() instanceof Date) ? android.text.format.DateFormat
							.format("yyyy-MM-dd",
									item.getOpispow().getDatKor()).toString()
							: null

				};
			}

			@Override
			protected String getItemId(AcLok item) {
				// These ids must match the ids used by select all, the single-row selection in
				// SzacData and the item click listener, since all of them key the grid's selection
				// by lok.
				return item.getLok().toString();
			}

		};
		// Ten columns, matching the ten cells of prepareData one to one; adding a column means
		// adding a cell at the same index.
		mSzacAdapter.setColumns(new TableGridView.TableGridColumn[] {
				new TableGridColumn(getString(R.string.forestinfo_szac_nr_rapt), 70.0F),
				new TableGridColumn(getString(R.string.forestinfo_szac_gr_czynn), 90.0F),
				new TableGridColumn(getString(R.string.forestinfo_szac_czynn_poz), 80.0F),
				new TableGridColumn(getString(R.string.forestinfo_szac_st_pil), 60.0F),
				new TableGridColumn(getString(R.string.forestinfo_szac_pow_man), 70.0F),
				new TableGridColumn(getString(R.string.forestinfo_szac_pow_zred), 70.0F),
				new TableGridColumn(getString(R.string.forestinfo_szac_pow_prob), 70.0F),
				new TableGridColumn(getString(R.string.forestinfo_szac_pow_odn), 80.0F),
				new TableGridColumn(getString(R.string.forestinfo_szac_data_wprow), 100.0F),
				new TableGridColumn(getString(R.string.forestinfo_szac_data_kor), 100.0F),
		});
		// A long press on a grid row opens the menu built in onCreateContextMenu, with the row
		// position in the menu info.
		registerForContextMenu(mSzacGrid);

		// Five tabs and five pages, matched by index, so the tab order here and the fragment order
		// in intialiseViewPager must stay the same.
		initialiseTabHost();
		intialiseViewPager();

		// The watchers are not attached until onResume, so this only fills the field;
		// mSelectedSzacType stays as it was.
		mSzacType.setText(adapter.getItem(0));

		// loadFilters always starts a grid load; requestLastSzac starts its query only when the
		// filters lack a year or a type.
		loadFilters();
		requestLastSzac();
		return view;
	}

	private void loadFilters() {
		// Filter values are lists and only the first is used; a first "rok" value that is not a
		// whole number makes Integer.valueOf throw NumberFormatException.
		if (mForestInfo.getSearchFilters().containsKey("rok")) {
			mSelectedSzacYear = Integer.valueOf(mForestInfo.getSearchFilters().get("rok").get(0));
			mSzacYear.setText(String.valueOf(mSelectedSzacYear));
		}

		if (mForestInfo.getSearchFilters().containsKey("typ_szac")) {
			// The filter gives a code, and that code goes into the field as it is; since a code is
			// not a label, the type watcher would leave mSelectedSzacType unchanged on that text.
			mSelectedSzacType = mForestInfo.getSearchFilters().get("typ_szac").get(0);
			mSzacType.setText(mSelectedSzacType);
		}

		requestSzacData();
	}

	/**
	 * One of the codes from mSzacTypes, or the raw "typ_szac" filter value when that was applied.
	 */
	public String getSelectedSzacType(){
		return mSelectedSzacType;
	}


	@Override
	public void onResume() {
		super.onResume();

		ActionBar actionBar = mForestInfo.getActionBar();
		actionBar.setIcon(R.drawable.forestinfo_icon_szac);
		// The title names the object whose rows the grid shows.
		actionBar.setTitle(getString(R.string.forestinfo_szac_title) + " (" + mForestInfo.getArod().getShortAddressForest() + ")");
		// The year task finishes after this method returns, when the watchers are already
		// attached. On the view's first resume, if any year exists and the search's filters give
		// none, its result replaces the year text with the newest year, and that reloads the grid.
		requestYearData();

		mSzacYear.addTextChangedListener(mSzacYearChangedListener);
		mSzacType.addTextChangedListener(mSzacTypeChangedListener);

		// A click toggles that row's selection; see SzacItemClickListener.
		mSzacGrid.setOnItemClickListener(mSzacItemClickListener);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = mForestInfo.getMenuInflater();
		inflater.inflate(R.menu.forestinfo_menu_add_szac, menu);

		// The pieces entry only applies to type "S" rows, so it is hidden for every other type.
		MenuItem itemSzt = menu.findItem(R.id.forestinfo_menu_secelct_szac_szt);
		if(mSelectedSzacType.equals("S")){
			itemSzt.setVisible(true);
		}
		else{
			itemSzt.setVisible(false);
		}

		// Both note entries depend on the notes exchange feature and are hidden unless its state
		// is ENABLED.
		if (!isNotesExchangeAviable()) {
			menu.findItem(R.id.forestinfo_menu_add_note)
					.setVisible(false);
			menu.findItem(
                    R.id.forestinfo_menu_add_note_without_comment)
                    .setVisible(false);
		}
	}

    private static boolean isNotesExchangeAviable() {
        return AppFeatures.getInstance().stateOfNotesExchange()
                .equals(AppFeatureState.ENABLED);
    }

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context item selections are offered to each fragment in turn until one returns true;
		// handling them only while this fragment is visible, and returning false otherwise, keeps
		// another fragment's menu from acting on this grid.
		if (getUserVisibleHint()) {
            if (item.getItemId() == R.id.forestinfo_menu_select_all) {
                ArrayList<String> selectedList = mSzacGrid.getSelectedRows();
                HashMap<String, Integer> colorList = mSzacGrid
                        .getSelectedColors();
                // Select all rebuilds the checked positions, ids and colours for every row;
                // colours cycle through ROW_COLORS by position, so with three colours the fifth
                // row (i = 4) gets index 1.
                selectedList.clear();
                colorList.clear();
                for (int i = 0, size = mSzacAdapter.getCount(); i < size; i++) {
                    String itemId = mSzacAdapter.getItem(i).getLok()
                            .toString();
                    mSzacGrid.setItemChecked(i, true);
                    selectedList.add(itemId);
                    colorList.put(itemId, TableGridView.ROW_COLORS[i
                            % TableGridView.ROW_COLORS.length]);
                }
                mSzacGrid.invalidateViews();
                for (int i = 0; i < mSzacSelectionChangedListeners.size(); i++)
                    mSzacSelectionChangedListeners.get(i)
                            .onSzacSelectionChanged(getSelectedSzac(),
                                    getSelectedColors(), true);
            } else if (item.getItemId() == R.id.forestinfo_menu_select_none) {
                // Select none clears both the checked positions and the id and colour lists before
                // the listeners are told.
                mSzacGrid.clearChoices();
                mSzacGrid.getSelectedRows().clear();
                mSzacGrid.getSelectedColors().clear();
                mSzacGrid.invalidateViews();
                for (int i = 0; i < mSzacSelectionChangedListeners.size(); i++)
                    mSzacSelectionChangedListeners.get(i)
                            .onSzacSelectionChanged(getSelectedSzac(),
                                    getSelectedColors(), true);
            } else if (item.getItemId() == R.id.forestinfo_menu_add_note) {
                // The long-pressed row's position picks the AcLok whose report number, year, type
                // and activity group are passed to the note screen, together with the database
                // path.
                AdapterView.AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();

                int rowItem = info.position;

                Intent i = new Intent(this.getActivity(), EstimationNoteActivity.class);
                i.putExtra("addressForest",  mForestInfo.getArod().getAddressForest());
                i.putExtra("nrRapt" , mSzacAdapter.getItem(rowItem).getOpispow().getNrRapt());
                i.putExtra("year" , mSzacAdapter.getItem(rowItem).getRok());
                i.putExtra("type" , mSzacAdapter.getItem(rowItem ).getTypSzac());
                i.putExtra("activityCd" , mSzacAdapter.getItem(rowItem).getGrCzynn());
                i.putExtra("dbPath", mForestInfo.getDb().getPath());
                startActivity(i);
            } else if (item.getItemId() == R.id.forestinfo_menu_add_note_without_comment) {
                AdapterContextMenuInfo infoContext = (AdapterContextMenuInfo) item.getMenuInfo();
                int itemPositionWithoutComment = infoContext.position;
                // Stores a note for the long-pressed row at once, dated today as yyyy-MM-dd,
                // opening and closing NotesDatabase around the single insert, then confirms with a
                // toast naming the report number.
                Date date = new Date();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                NotesDatabase database = new NotesDatabase(getActivity());
                database.open();
                database.addNoteToEstimation(mForestInfo.getArod().getAddressForest(),database.getNoteWithoutRemarks(), simpleDateFormat.format(date),"", mSzacAdapter.getItem(itemPositionWithoutComment).getTypSzac(),
                        mSzacAdapter.getItem(itemPositionWithoutComment).getGrCzynn(),
                        mSzacAdapter.getItem(itemPositionWithoutComment).getRok(),
                        mSzacAdapter.getItem(itemPositionWithoutComment).getOpispow().getNrRapt(), true, null );
                database.close();
                Toast.makeText(getActivity(), getString(R.string.note_for_estimation_added) + " "+ mSzacAdapter.getItem(itemPositionWithoutComment).getOpispow().getNrRapt(), Toast.LENGTH_LONG).show();
            } else if (item.getItemId() == R.id.forestinfo_menu_secelct_szac_szt) {
                AdapterContextMenuInfo szacInfo = (AdapterContextMenuInfo) item.getMenuInfo();
                int szacPosition = szacInfo.position;


                // Opens the pieces screen for the long-pressed row, passing its report number,
                // lok, the object's address and the database path.
                Intent intent = new Intent(this.getActivity(), EstimationPieces.class);
                intent.putExtra("nrRapt" , mSzacAdapter.getItem(szacPosition).getOpispow().getNrRapt());
                intent.putExtra("forestAddress" , mForestInfo.getArod().getAddressForest() );
                intent.putExtra("lok" , mSzacAdapter.getItem(szacPosition).getLok());
                intent.putExtra("dbPath", mForestInfo.getDb().getPath());
                startActivity(intent);
            }
        }
		else {
			return false;
		}
		// Any item handled while visible, including an id none of the branches matched, is
		// reported as consumed.
		return true;
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// A null bundle skips the restore, but the fields below are still written from the current
		// values.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(SELECTED_SZAC_YEAR)) {
				mSelectedSzacYear = savedInstanceState.getInt(SELECTED_SZAC_YEAR);
			}
			if (savedInstanceState.containsKey(SELECTED_SZAC_TYPE)) {
				mSelectedSzacType = savedInstanceState.getString(SELECTED_SZAC_TYPE);
			}
			if (savedInstanceState.containsKey("key_szac")) {
				mTabHost.setCurrentTabByTag(savedInstanceState
						.getString("key_szac"));
			}
		}

		// Writes the restored or default year into the year field, and the label whose code equals
		// mSelectedSzacType into the type field; with no matching code the type field keeps its
		// text.
		if (mSelectedSzacYear != null)
			mSzacYear.setText(mSelectedSzacYear.toString());
		if (mSelectedSzacType != null) {
			for (Entry<String, String> szacEntrySet : mSzacTypes.entrySet()) {
				if (szacEntrySet.getValue().equals(mSelectedSzacType)) {
					mSzacType.setText(szacEntrySet.getKey());
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The null checks keep the Integer from unboxing null.
		if (mSelectedSzacYear != null)
			outState.putInt(SELECTED_SZAC_YEAR, mSelectedSzacYear);
		if (mSelectedSzacType != null)
			outState.putString(SELECTED_SZAC_TYPE, mSelectedSzacType);
		// The tab host is only created in onCreateView, so it can be null when no view was built.
		if (mTabHost != null)
			outState.putString("key_szac", mTabHost.getCurrentTabTag());

		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(outState);
	}

	private void initialiseTabHost() {
		// setup() has to run before tabs are added to a TabHost that is not inside a TabActivity.
		mTabHost.setup();
		addTab("tab_szac_desc", R.string.forestinfo_szac_tab_desc);
		addTab("tab_szac_mass", R.string.forestinfo_szac_tab_mass);
		addTab("tab_szac_parcel", R.string.forestinfo_szac_tab_parcel);
		addTab("tab_szac_uses", R.string.forestinfo_szac_tab_uses);
		addTab("tab_szac_info", R.string.forestinfo_szac_tab_info);

		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			// Tab index and page index are the same, so selecting a tab moves the pager to the
			// matching page.
			public void onTabChanged(String tabId) {
				int pos = mTabHost.getCurrentTab();
				mViewPager.setCurrentItem(pos);
			}
		});
	}

	private void intialiseViewPager() {
		// Page order must match the tab order in initialiseTabHost.
		List<Fragment> fragments = new Vector<Fragment>();
		fragments.add(new DescFragment());
		fragments.add(new MassFragment());
		fragments.add(new ParcelFragment());
		fragments.add(new UsesFragment());
		fragments.add(new InfoFragment());
		this.mPagerAdapter = new PagerAdapter(getChildFragmentManager(), fragments);

		mViewPager.setAdapter(this.mPagerAdapter);
		mViewPager
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					public void onPageScrollStateChanged(int arg0) {
					}

					public void onPageScrolled(int position,
							float positionOffset, int positionOffsetPixels) {
						// For example, a tab whose left edge is at 300 px, 100 px wide, in a 400
						// px wide scroll view scrolls to 300 - (400 - 100) / 2 = 150.
						View currentTab = mTabHost.getTabWidget().getChildAt(
								position);

						if (currentTab != null) {

                            // keep the current tab centered in the scroll view
							int scrollPos = currentTab.getLeft() - (mHorizontalScroll.getWidth() - currentTab.getWidth()) / 2;
							mHorizontalScroll.scrollTo(scrollPos, 0);
						} else {
							// With no tab view at this position, the scroll just follows the
							// page's pixel offset.
							mHorizontalScroll.scrollBy(positionOffsetPixels, 0);
						}

					}

					public void onPageSelected(int position) {
						// Together with the tab change listener this keeps tab and page in step
						// whichever one the user moves.
						mTabHost.setCurrentTab(position);
					}

				});
	}

	private void addTab(String tag, int textId) {
		TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag);
		String title = getString(textId);

        // custom indicator view for the tab
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.forestinfo_tab_text, mTabHost.getTabWidget(), false);
		((TextView) view.findViewById(R.id.forestinfo_tab_title)).setText(title);

		tabSpec.setIndicator(view);
		// The visible content of each tab comes from the pager, not from the tab host.
		tabSpec.setContent(new TabFactory(getActivity()));
		mTabHost.addTab(tabSpec);
	}

	/**
	 * Ids (lok strings) of the selected rows, as kept by the grid.
	 */
	public ArrayList<String> getSelectedSzac() {
		return mSzacGrid.getSelectedRows();
	}

	/**
	 * Builds the selected AcLok rows from the grid's checked positions, in ascending position
	 * order; entries that are present but false are skipped, and an empty adapter yields an empty
	 * list.
	 */
	public ArrayList<AcLok> getSelectedSzacData() {
		ArrayList<AcLok> selected = new ArrayList<>();
		android.util.SparseBooleanArray selectedArray = mSzacGrid
				.getCheckedItemPositions();
		for (int i = 0; i < selectedArray.size(); i++) {
			if (selectedArray.valueAt(i) && !mSzacAdapter.isEmpty()) {
				selected.add(mSzacAdapter.getItem(selectedArray.keyAt(i)));
			}
		}
		return selected;
	}

	public HashMap<String, Integer> getSelectedColors() {
		return mSzacGrid.getSelectedColors();
	}

	public void addSzacSelectionChangedListener(
			SzacSelectionChangedListener listener) {
		mSzacSelectionChangedListeners.add(listener);
	}

	public void removeSzacSelectionChangedListener(
			SzacSelectionChangedListener listener) {
		mSzacSelectionChangedListeners.remove(listener);
	}

	/**
	 * selectedList holds row ids, colorList maps each id to its row colour; fromGrid is true after
	 * a reload, select all or select none, and false after a row click or a LastSzac result.
	 */
	public interface SzacSelectionChangedListener {
		public void onSzacSelectionChanged(List<String> selectedList,
				HashMap<String, Integer> colorList, boolean fromGrid);
	}

    /**
     * Kept, like the other two task fields, so onDestroy can cancel a task that is still running.
     */
    YearData yearAsyncTask;
	@SuppressLint("NewApi")
	private void requestYearData() {
		yearAsyncTask = new YearData();
		// From API 11, AsyncTask.execute runs tasks one after another; the thread pool executor
		// lets the year, latest-record and grid queries run side by side.
		if (android.os.Build.VERSION.SDK_INT >= 11) {

			yearAsyncTask.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR,
							new Void[0]);
		} else {
			yearAsyncTask.execute(new Void[0]);
		}
	}

    LastSzac lastSzacAsyncTask;
    SzacData szacAsyncTask;

	@Override
	public void onDestroy() {
		// Cancelling keeps onPostExecute from running, so a late result cannot touch views or
		// adapters of a destroyed fragment.
		if(yearAsyncTask != null){
            yearAsyncTask.cancel(true);
        }
        if(lastSzacAsyncTask != null){
            lastSzacAsyncTask.cancel(true);
        }
        if(szacAsyncTask != null){
            szacAsyncTask.cancel(true);
        }
        super.onDestroy();
	}

	@SuppressLint("NewApi")
	private void requestLastSzac() {
		// The progress indicator shown here is hidden by LastSzac only when its result is not
		// null.
		if (!mForestInfo.getSearchFilters().containsKey("rok") || !mForestInfo.getSearchFilters().containsKey("typ_szac")) {
			mForestInfo.setProgressBarIndeterminateVisibility(true);
            lastSzacAsyncTask = new LastSzac();
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				lastSzacAsyncTask.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			} else {
				lastSzacAsyncTask.execute(new Void[0]);
			}
		}
	}

	@SuppressLint("NewApi")
	private void requestSzacData() {
		// Hidden again at the end of SzacData.onPostExecute.
		mForestInfo.setProgressBarIndeterminateVisibility(true);

        szacAsyncTask = new SzacData();
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			szacAsyncTask.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR,
							new Void[0]);
		} else {
			szacAsyncTask.execute(new Void[0]);
		}
	}

	/**
	 * Loads the distinct years of all AcLok rows, newest first, each as a one-column string array.
	 */
	private class YearData extends AsyncTask<Void, Void, List<String[]>> {

		@Override
		protected List<String[]> doInBackground(Void... params) {
			GenericRawResults<String[]> results;
			try {
				QueryBuilder<AcLok, Integer> queryBuilder = mForestInfo.getDb()
						.<com.j256.ormlite.dao.Dao<AcLok, Integer>, AcLok>getDao(AcLok.class).queryBuilder();

				// false means descending, so years 2019 and 2021 come back as "2021", "2019" and
				// item 0 of the adapter is the newest year.
				results = queryBuilder.selectRaw("DISTINCT rok")
						.orderBy("rok", false).queryRaw();

				return results.getResults();
			} catch (SQLException e) {
				// The failure is rethrown unchecked on the background thread, so onPostExecute
				// does not run for it.
				throw new RuntimeException("Database query error", e);
			}
		}

		@Override
		protected void onPostExecute(List<String[]> result) {
			// Only the view's first year list sets the year text; a list loaded again on a later
			// resume keeps the year the user picked.
			boolean firstList = mYearAdapter.isEmpty();
			mYearAdapter.clear();
			// Rows with a null year are left out of the dropdown.
			for (int i = 0, size = result.size(); i < size; i++)
				if(result.get(i)[0] != null){
					mYearAdapter.add(result.get(i)[0]);
				}
			// An empty year list, or a year given by the search's filters, leaves the year text as
			// it was.
			if (firstList && mYearAdapter.getCount() > 0 && !mForestInfo.getSearchFilters().containsKey("rok")) {
				mSzacYear.setText(mYearAdapter.getItem(0));
			}
		}

	}

	/**
	 * Finds the most recently dated record of the current object: a union of rows with its latest
	 * entry date and rows with its latest correction date. Each result row holds type, lok, entry
	 * date, correction date and year, in that order.
	 */
	private class LastSzac extends AsyncTask<Void, Void, List<String[]>> {

		@Override
		protected List<String[]> doInBackground(Void... params) {
			GenericRawResults<String[]> results;
			try {
				String whereString = "";
				String whereArg = null;
				String where_typSzac = "";
				String where_year = "";
				if(mForestInfo.getSearchFilters().get("typ_szac") != null){
					where_typSzac = mForestInfo.getSearchFilters().get("typ_szac").get(0);
				}
				if(mForestInfo.getSearchFilters().get("rok") != null){
					where_year = mForestInfo.getSearchFilters().get("rok").get(0);
				}

				// only one filter is applied; the year filter takes precedence
				if(!StringUtils.isNullOrEmpty(where_typSzac)){
					whereString = "ac_lok.typ_szac=? AND ";
					whereArg = where_typSzac;
				}
				if(!StringUtils.isNullOrEmpty(where_year)){
					whereString = "ac_lok.rok=? AND ";
					whereArg = where_year;
				}
				// The current object's id, put into all four WHERE clauses; the chosen filter only
				// narrows the first half of the union.
				String obr = String.valueOf(mForestInfo.getArod().getId());
				String nastComm = "SELECT " +
						"ac_lok.typ_szac, " +
						"ac_lok.lok, " +
						"ac_opispow.dat_wprow, " +
						"ac_opispow.dat_kor, " +
						"ac_lok.rok " +
						"FROM ac_opispow " +
						"JOIN ac_lok ON ac_lok.lok=ac_opispow.lok " +
						"WHERE " +
						whereString +
						"ac_lok.object_ref = '" + obr + "' AND ac_opispow.dat_wprow = (" +
						"SELECT max(ac_opispow.dat_wprow) " +
						"FROM ac_opispow " +
						"JOIN ac_lok ON ac_lok.lok=ac_opispow.lok " +
						"WHERE ac_lok.object_ref = '" + obr + "'" +
						") " +
						"UNION " +
						"SELECT " +
						"ac_lok.typ_szac, " +
						"ac_lok.lok, " +
						"ac_opispow.dat_wprow, " +
						"ac_opispow.dat_kor, " +
						"ac_lok.rok " +
						"FROM ac_opispow " +
						"JOIN ac_lok ON ac_lok.lok=ac_opispow.lok " +
						"WHERE " +
						"ac_lok.object_ref = '" + obr + "' AND ac_opispow.dat_kor = (" +
						"SELECT max(ac_opispow.dat_kor) " +
						"FROM ac_opispow " +
						"JOIN ac_lok ON ac_lok.lok=ac_opispow.lok " +
						"WHERE ac_lok.object_ref = '" + obr + "'" +
						")";

				results = mForestInfo.getDb().getDao(AcLok.class)
						.queryRaw(nastComm, whereArg == null ? new String[0] : new String[] { whereArg });

				return results.getResults();
			} catch (SQLException e) {
				throw new RuntimeException("Database query error", e);
			}
		}

		@Override
		protected void onPostExecute(List<String[]> result) {
			// Only the first two rows are compared. Each row's date is the newer of its entry and
			// correction dates, and row 1 wins when its date is newer or equal; e.g. row 0 with
			// 2020-03-01 and no correction against row 1 with 2019-01-01 and 2021-05-10 gives
			// 2021-05-10 for row 1, so row 1's type and year are used. An empty result fails on
			// get(0), which the catch absorbs, leaving both fields unchanged while the listeners
			// are still told and the indicator hidden.
			if(result != null) {
				try {
					Date temp_dat_wprow = parseDate(result.get(0)[2]);
					Date temp_dat_korekta = parseDate(result.get(0)[3]);
					long temp_loksum = Long.valueOf(result.get(0)[1]);
					String temp_typ_szac = result.get(0)[0];
					String temp_maxyear = result.get(0)[4];
					Date temp_max_dat = pickNewer(temp_dat_wprow, temp_dat_korekta);
					if (result.size() > 1) {
						temp_dat_wprow = parseDate(result.get(1)[2]);
						temp_dat_korekta = parseDate(result.get(1)[3]);

						Date dat2_max_dat = pickNewer(temp_dat_wprow, temp_dat_korekta);

						if (pickNewer(temp_max_dat, dat2_max_dat).compareTo(dat2_max_dat) == 0) {
							temp_loksum = Long.valueOf(result.get(1)[1]);
							temp_typ_szac = result.get(1)[0];
							temp_maxyear = result.get(1)[4];
						}
					}

					// Once the watchers are attached, these texts update the selected year and
					// type and reload the grid; a type code with no label leaves the type field
					// unchanged.
					mSzacYear.setText(temp_maxyear);
					for (Entry<String, String> szacEntrySet : mSzacTypes.entrySet()) {
						if (temp_typ_szac.equals(szacEntrySet.getValue())) {
							mSzacType.setText(szacEntrySet.getKey());
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				for (int i = 0; i < mSzacSelectionChangedListeners.size(); i++)
					mSzacSelectionChangedListeners.get(i).onSzacSelectionChanged(getSelectedSzac(), getSelectedColors(), false);
				mForestInfo.setProgressBarIndeterminateVisibility(false);
			}
		}
	}

	/**
	 * Returns null for a null or empty string; otherwise parses a leading yyyy-MM-dd, so
	 * "2021-05-10" parses and text not starting in that form throws ParseException.
	 */
	private Date parseDate(String dateString) throws ParseException {
		SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd", new Locale("pl"));
		if (StringUtils.isNullOrEmpty(dateString))
			return null;
		return dateFormater.parse(dateString);
	}

	/**
	 * Null-tolerant maximum: returns the later date, the first one when they are equal, the only
	 * non-null one when one is null, and null when both are.
	 */
	private Date pickNewer(Date first, Date second) {
		if(null != first && null != second) {
			if (first.compareTo(second) < 0) {
				return second;
			}
			return first;
		}
		if(null != first) {
			return first;
		}
		if(null != second) {
			return second;
		}
		return null;

	}

	/**
	 * Loads the AcLok rows of the current object for mSelectedSzacYear and mSelectedSzacType,
	 * joined to AcOpispow; ORMLite's join is an inner join, so rows without a matching AcOpispow
	 * are left out.
	 */
	private class SzacData extends AsyncTask<Void, Void, List<AcLok>> {

		@Override
		protected List<AcLok> doInBackground(Void... params) {
			try {
				QueryBuilder<AcLok, Integer> queryBuilder = mForestInfo.getDb()
						.<com.j256.ormlite.dao.Dao<AcLok, Integer>, AcLok>getDao(AcLok.class).queryBuilder();

				return queryBuilder
						.join(mForestInfo.getDb().getDao(AcOpispow.class)
								.queryBuilder())
						.where()
						.eq("object_ref", mForestInfo.getArod().getId())
						.and()
						.eq("rok", mSelectedSzacYear)
						.and()
						.eq("typ_szac",
								mSelectedSzacType).query();
			} catch (SQLException e) {
				throw new RuntimeException("Database query error", e);
			}
		}

		@Override
		protected void onPostExecute(List<AcLok> result) {
			// The new rows replace all old ones.
			mSzacAdapter.clear();
			for (int i = 0; i < result.size(); i++)
				mSzacAdapter.add(result.get(i));

			// A single result row is selected automatically with the first row colour, unless its
			// id is already selected; with more rows or none, the selection is left as the
			// watchers cleared it.
			if (result.size() == 1) {
				String itemId = result.get(0).getLok().toString();
				if (!mSzacGrid.getSelectedRows().contains(itemId)) {
					ArrayList<String> selectedList = mSzacGrid
							.getSelectedRows();
					HashMap<String, Integer> colorList = mSzacGrid
							.getSelectedColors();
					selectedList.clear();
					colorList.clear();
                    mSzacGrid.setItemChecked(0, true);
					selectedList.add(itemId);
					colorList.put(itemId, TableGridView.ROW_COLORS[0]);
                    mSzacGrid.invalidateViews();
				}
			}
			mForestInfo.setProgressBarIndeterminateVisibility(false);

            for (int i = 0; i < mSzacSelectionChangedListeners.size(); i++)
				mSzacSelectionChangedListeners.get(i)
						.onSzacSelectionChanged(getSelectedSzac(),
								getSelectedColors(), true);
		}

	}

	/**
	 * Reacts only once the text is final; the other two callbacks are left empty.
	 */
	private class SzacYearChangedListener implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			// Text that is not a whole number, including an empty field, keeps the last year and
			// its rows.
			try {
				mSelectedSzacYear = Integer.parseInt(mSzacYear.getText()
						.toString());
			} catch (NumberFormatException e) {
				return;
			}
			// The old ids belong to the previous year's rows, so they are dropped before the
			// reload.
			mSzacGrid.getSelectedRows().clear();
			mSzacGrid.clearChoices();

			requestSzacData();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {}

	}

	/**
	 * Turns the type label in the field back into its code through mSzacTypes before reloading.
	 */
	private class SzacTypeChangedListener implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			// Text that is no label in mSzacTypes keeps the last type and its rows.
			String type = mSzacTypes.get(mSzacType.getText()
					.toString());
			if (type == null)
				return;
			mSelectedSzacType = type;
			// Selected ids of the previous type are dropped before the reload, as in the year
			// watcher.
			mSzacGrid.getSelectedRows().clear();
			mSzacGrid.clearChoices();

			requestSzacData();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

	}

	private class SzacItemClickListener implements
			AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// The clicked row's lok string is the id toggled in the grid's selection and colour
			// lists.
			String itemId = ((AcLok) mSzacGrid.getItemAtPosition(position))
					.getLok().toString();

			mSzacGrid.toggleRowSelection(itemId);

			// Listeners get the updated selection with fromGrid false.
			for (int i = 0; i < mSzacSelectionChangedListeners.size(); i++)
				mSzacSelectionChangedListeners.get(i)
						.onSzacSelectionChanged(getSelectedSzac(),
								getSelectedColors(), false);
		}

	}

}
