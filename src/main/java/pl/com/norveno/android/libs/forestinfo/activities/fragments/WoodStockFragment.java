/*
 * Lists wood stock headers for the activity's current getArod() record in a TableGridView, lets
 * the user select rows, and reports each selection change to the registered
 * WoodStockSelectionChangedListener objects. onResume reads the activity's search filters, then
 * requestWoodStockData runs WoodStockData off the UI thread. Its onPostExecute rebuilds the grid
 * and calls requestSelection, which runs a second query and selects the rows owning matching
 * positions, but only when a sub-stock filter is present. The mode (WOD or ROD, kept in shared
 * preferences) decides which column is each row's key, and the option (ALL or STOCK, from the
 * radio group) decides whether only rows with stock_qty above zero are listed. A TabHost and a
 * ViewPager show five child fragments and are kept on the same index.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.j256.ormlite.dao.RawRowMapper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import pl.com.jalrovia.WoodStockMode;
import pl.com.jalrovia.WoodStockOption;
import pl.com.jalrovia.activities.StorageNoteActivity;
import pl.com.norveno.android.libs.commons.util.ParseHelper;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.woodstock.ArticleFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.woodstock.AssortFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.woodstock.ExpendFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.woodstock.PosFragment;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.woodstock.SpeciesFragment;
import pl.com.norveno.android.libs.forestinfo.data.models.CWoodHead;
import pl.com.norveno.android.libs.forestinfo.data.models.CWoodPos;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

/**
 * Holds its running query tasks so that a new request or onDestroy can cancel them.
 */
public class WoodStockFragment extends Fragment
{
	/**
	 * Key used in two places: in the activity's search filters, where a first value of "true"
	 * selects STOCK and any other value ALL, and in the saved instance state, where it holds the
	 * option's enum name.
	 */
	public final static String CHECKED_WOOD_STOCK_OPTION = "forestinfo_woodstock_checked_option";
	/**
	 * Search-filter key whose values are sub-stock patterns bound to LIKE placeholders in
	 * requestSelection; that method runs its query only when this key is present.
	 */
	public final static String CHECKED_WOOD_POS_SUB = "forestinfo_woodstock_posSub";
	/**
	 * Name of the private SharedPreferences file that stores the mode under WOOD_STOCK_MODE.
	 */
	public final static String PREFERENCES_KEY = "key_forestinfo_woodstock_preferences";
	/**
	 * Stores the mode's enum name; onCreateView reads it back with valueOf and uses WOD when
	 * nothing is stored.
	 */
	private final static String WOOD_STOCK_MODE = "forestinfo_woodstock_mode";
	
	private ForestInfoActivity mForestInfo = null;
	/**
	 * Decides each row's key: ROD uses orig_document_nr and WOD uses stock_nr, in the grid, the
	 * queries and the lists sent to listeners alike.
	 */
	private WoodStockMode mWoodStockMode = WoodStockMode.WOD;

	/**
	 * Full copy of the activity's filters, taken just before the sub-stock key is removed;
	 * showSettingsDialog puts it back on a mode change.
	 */
	HashMap<String, ArrayList<String>> tmpSearchFilters = null;
	/**
	 * Filters last read by loadFilterParameters; requestSelection copies the map before using it
	 * on a worker thread.
	 */
	HashMap<String, ArrayList<String>> params; 
	
	private WoodStockOption mCheckedWoodStockOption = WoodStockOption.ALL;

	/**
	 * Created in onCreateView; its getItemId uses the same mode-dependent key as the selection
	 * lists.
	 */
	private TableGridView.TableGridAdapter<CWoodHead> mWoodStockAdapter = null;
	private TableGridView mWoodStockGrid;
	private TabHost mTabHost;
	private ViewPager mViewPager;
	private HorizontalScrollView mHorizontalScroll;
	private PagerAdapter mPagerAdapter;
	private RadioGroup mWoodStockRadio;
	
	private WoodstockRadioCheckedChangedListener mWoodstockRadioCheckedChangedListener = new WoodstockRadioCheckedChangedListener();
	private WoodstockItemClickListener mWoodstockItemClickListener = new WoodstockItemClickListener();
	/**
	 * Notified in list order on every selection change; the interface below describes the two
	 * flags.
	 */
	private List<WoodStockSelectionChangedListener> mWoodStockSelectionChangedListeners = new ArrayList<WoodStockSelectionChangedListener>();
	
	/**
	 * Latest header query; requestWoodStockData cancels it before starting another, and onDestroy
	 * cancels it too.
	 */
	WoodStockData woodAsyncTask;
	/**
	 * Latest position query started by requestSelection, kept so onDestroy can cancel it.
	 */
	private AsyncTask<Void, Void, List<CWoodPos>> mWoodPosAsyncTask;
	/**
	 * Positions returned by the last requestSelection query; null until one has finished.
	 */
	private List<CWoodPos> selectedPos = null;
	
	public List<CWoodPos> getSelectedPos() {
		return selectedPos;
	}

	public void setSelectedPos(List<CWoodPos> selectedPos) {
		this.selectedPos = selectedPos;
	}

	/**
	 * Toggles the clicked row under its mode-dependent key and passes the new selection to every
	 * listener with selectAll false and userAction true.
	 */
	private class WoodstockItemClickListener implements AdapterView.OnItemClickListener 
	{
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			CWoodHead head = (CWoodHead)mWoodStockGrid.getItemAtPosition(position);
			String woodStock;
			if(mWoodStockMode == WoodStockMode.ROD){
				woodStock = head.getOrigDocumentNr();
			}else{
				woodStock = head.getStockNr();
			}

			mWoodStockGrid.toggleRowSelection(woodStock);

			for (int i = 0; i < mWoodStockSelectionChangedListeners.size(); i++)
			{
				mWoodStockSelectionChangedListeners.get(i).onWoodStockSelectionChanged(getSelectedWoodStocks(), getSelectedColors(), false, true);
			}	
		}		
	}
	
	/**
	 * A radio change switches the option and reloads the headers straight away, so the grid
	 * follows the checked button.
	 */
	private class WoodstockRadioCheckedChangedListener implements RadioGroup.OnCheckedChangeListener
	{
		public void onCheckedChanged(RadioGroup group, int checkedId)
		{
			mCheckedWoodStockOption = getObjectMeasuresOption(checkedId);
			requestWoodStockData ();
		}
	}
	
	/**
	 * Loads the headers for the current arod in the background and rebuilds the grid on the UI
	 * thread.
	 */
	private class WoodStockData extends AsyncTask<Void, Void, List<CWoodHead>>
	{
		/**
		 * Maps columns by position, so the order here must match the SELECT lists below: document
		 * number, document date, stock number, plan position, plan year, measure code, category
		 * flag, wood date. Numeric and date columns go through ParseHelper.
		 */
		private RawRowMapper<CWoodHead> mWoodStockRowMapper = new RawRowMapper<CWoodHead>()
		{
			public CWoodHead mapRow(String[] columnNames, String[] resultColumns)
			{
				CWoodHead head = new CWoodHead();
				head.setOrigDocumentNr(resultColumns[0]);
				head.setOrigDocumentDat(ParseHelper.parseDate(resultColumns[1]));
				head.setStockNr(resultColumns[2]);
				head.setPlanPos(ParseHelper.parseLong(resultColumns[3]));
				head.setPlanYear(ParseHelper.parseInt(resultColumns[4]));
				head.setMeasureCd(resultColumns[5]);
				head.setWodCategoryFl(resultColumns[6]);
				head.setWoodDat(ParseHelper.parseDate(resultColumns[7]));

				return head;
			}
		};
		
		/**
		 * Chooses one of four queries from mode and option. ROD groups by document number,
		 * document date, plan position, plan year and measure code and sorts by document date; WOD
		 * groups by stock number with the plan and category columns and sorts by wood date. STOCK
		 * adds c_wood_pos.stock_qty>0. Both placeholders get the arod id, so a header matches by
		 * its own arodes_int_num or by a measure's object_ref; the LEFT JOIN keeps headers that
		 * have no measure.
		 */
		@Override
		protected List<CWoodHead> doInBackground(Void... params)
		{
			try
			{
			    return mWoodStockMode == WoodStockMode.ROD ?
			    		mCheckedWoodStockOption == WoodStockOption.STOCK ? 
			    			mForestInfo.getDb().getDao(CWoodHead.class).queryRaw("SELECT c_wood_head.orig_document_nr," +
							    								 "c_wood_head.orig_document_dat," +
							    								 "c_wood_head.stock_nr," +
							    								 "c_wood_head.plan_pos," +
							    								 "f_object_measures.plan_year," +
							    								 "f_object_measures.measure_cd," +
							    								 "c_wood_head.wod_category_fl," +
							    								 "c_wood_head.wood_dat " +
							    								 "FROM c_wood_head " +
							    								 "INNER JOIN c_wood_pos " +
							    								 "ON c_wood_head.stock_nr=c_wood_pos.stock_nr " +
							    								 "LEFT JOIN f_object_measures " +
							    								 "ON c_wood_head.plan_pos=f_object_measures.plan_pos " +
							    								 "WHERE (c_wood_head.arodes_int_num=? OR f_object_measures.object_ref=?) AND c_wood_pos.stock_qty>0 " +
							    								 "GROUP BY c_wood_head.orig_document_nr,c_wood_head.orig_document_dat,c_wood_head.plan_pos,f_object_measures.plan_year,f_object_measures.measure_cd " +
							    								 "ORDER BY c_wood_head.orig_document_dat", mWoodStockRowMapper, mForestInfo.getArod().getId().toString(), mForestInfo.getArod().getId().toString()).getResults() :
							    								 	
			    			mForestInfo.getDb().getDao(CWoodHead.class).queryRaw("SELECT c_wood_head.orig_document_nr," +
							    								 "c_wood_head.orig_document_dat," +
							    								 "c_wood_head.stock_nr," +
							    								 "c_wood_head.plan_pos," +
							    								 "f_object_measures.plan_year," +
							    								 "f_object_measures.measure_cd," +
							    								 "c_wood_head.wod_category_fl," +
							    								 "c_wood_head.wood_dat " +
							    								 "FROM c_wood_head " +
							    								 "INNER JOIN c_wood_pos " +
							    								 "ON c_wood_head.stock_nr=c_wood_pos.stock_nr " +
							    								 "LEFT JOIN f_object_measures " +
							    								 "ON f_object_measures.plan_pos=c_wood_head.plan_pos " +
							    								 "WHERE (c_wood_head.arodes_int_num=? OR f_object_measures.object_ref=?) " +
							    								 "GROUP BY c_wood_head.orig_document_nr,c_wood_head.orig_document_dat,c_wood_head.plan_pos,f_object_measures.plan_year,f_object_measures.measure_cd " +
							    								 "ORDER BY c_wood_head.orig_document_dat", mWoodStockRowMapper, mForestInfo.getArod().getId().toString(), mForestInfo.getArod().getId().toString()).getResults() :
							    								 
					mCheckedWoodStockOption == WoodStockOption.STOCK ?
							mForestInfo.getDb().getDao(CWoodHead.class).queryRaw("SELECT c_wood_head.orig_document_nr," +
			    								 "c_wood_head.orig_document_dat," +
			    								 "c_wood_head.stock_nr," +
			    								 "c_wood_head.plan_pos," +
			    								 "f_object_measures.plan_year," +
			    								 "f_object_measures.measure_cd," + 
			    								 "c_wood_head.wod_category_fl," + 
			    								 "c_wood_head.wood_dat " +
			    								 "FROM c_wood_head " +
			    								 "INNER JOIN c_wood_pos " +
			    								 "ON c_wood_head.stock_nr=c_wood_pos.stock_nr " +
			    								 "LEFT JOIN f_object_measures " +
			    								 "ON c_wood_head.plan_pos=f_object_measures.plan_pos " +
			    								 "WHERE (c_wood_head.arodes_int_num=? OR f_object_measures.object_ref=?) AND c_wood_pos.stock_qty>0 " +
			    								 "GROUP BY c_wood_head.stock_nr,f_object_measures.plan_pos," +
										                   "f_object_measures.plan_year," +
										                   "f_object_measures.measure_cd," +
										                   "c_wood_head.wod_category_fl," +
										                   "c_wood_head.wood_dat " +
			    								 "ORDER BY c_wood_head.wood_dat", mWoodStockRowMapper, mForestInfo.getArod().getId().toString(), mForestInfo.getArod().getId().toString()).getResults() :
			    								 
			    			mForestInfo.getDb().getDao(CWoodHead.class).queryRaw("SELECT c_wood_head.orig_document_nr," +
							    								 "c_wood_head.orig_document_dat," +
							    								 "c_wood_head.stock_nr," +
							    								 "c_wood_head.plan_pos," +
							    								 "f_object_measures.plan_year," +
							    								 "f_object_measures.measure_cd," +
							    								 "c_wood_head.wod_category_fl," +
							    								 "c_wood_head.wood_dat " +
							    								 "FROM c_wood_head " +
							    								 "INNER JOIN c_wood_pos " +
							    								 "ON c_wood_head.stock_nr=c_wood_pos.stock_nr " +
							    								 "LEFT JOIN f_object_measures " +
							    								 "ON f_object_measures.plan_pos=c_wood_head.plan_pos " +
							    								 "WHERE (c_wood_head.arodes_int_num=? OR f_object_measures.object_ref=?) " +
							    								 "GROUP BY c_wood_head.stock_nr,f_object_measures.plan_pos," +
							                                               "f_object_measures.plan_year," +
							                                               "f_object_measures.measure_cd," +
							                                               "c_wood_head.wod_category_fl," +
							                                               "c_wood_head.wood_dat " +
							    								 "ORDER BY c_wood_head.wood_dat", mWoodStockRowMapper, mForestInfo.getArod().getId().toString(), mForestInfo.getArod().getId().toString()).getResults();												 
			}
			catch(SQLException ex)
			{
				// doInBackground cannot declare the checked SQLException, so it is wrapped in an
				// unchecked one that leaves the worker thread uncaught.
				throw new RuntimeException("Database query error", ex);
			}
		}

		@Override
		protected void onPostExecute(List<CWoodHead> result)
		{
			// A cancelled task applies nothing, so a result from an older request never overwrites
			// the rows of a newer one.
			if (!isCancelled())
			{
				ArrayList<String> woodStocks = getSelectedWoodStocks(); // pobierz dotychczas zaznaczone WOD'y
				ArrayList<String> newWoodStocks = new ArrayList<String>(); // tablica na dotychczas zaznaczone WOD'y w poprawionej wersji
				
				mWoodStockAdapter.clear();
				// Keeps only previously selected keys that still occur in the new result, and
				// selects the only row when there is exactly one. Example: selection A,B with
				// result A,C gives A; a result of C alone gives C.
				for (int i = 0; i < result.size(); i++)
				{
					CWoodHead head = result.get(i);
					
					String woodStock;
					if (mWoodStockMode == WoodStockMode.ROD)
					{
						woodStock = head.getOrigDocumentNr();
					}
					else
					{
						woodStock = head.getStockNr();
					}
					
					if (woodStocks.contains(woodStock) || result.size() == 1) // sprawdz czy dany WOD by³ dot. zanaczony lub czy na li¶cie znajduje sie tylko 1 WOD
					{
						newWoodStocks.add(woodStock); // dodaj do nowej listy
					}
				}
				// Replaces the grid's selection with the filtered keys before the rows are
				// re-added; keys that disappeared from the result are dropped here.
				mWoodStockGrid.setSelectedRows(newWoodStocks);
				
				for (int i = 0; i < result.size(); i++)
				{
					mWoodStockAdapter.add(result.get(i));
				}

				// Spinner off; requestSelection turns it on again when a sub-stock query follows.
				mForestInfo.setProgressBarIndeterminateVisibility(false);
				
				// wybierz wszystkie wyswietlane WOD'y
				for (int i = 0; i < mWoodStockSelectionChangedListeners.size(); i++)
				{	
					// Listeners get selectAll true and userAction true for a reload.
					mWoodStockSelectionChangedListeners.get(i).onWoodStockSelectionChanged(newWoodStocks, getSelectedColors(), true, true);
				}
				// Runs after the grid holds the new rows, because the position query limits itself
				// to these rows' keys and the scroll index refers to their order.
				requestSelection(result);
			}
		}
	}
	
	/**
	 * Does nothing unless the filters contain the sub-stock key. Otherwise it queries positions
	 * whose sub_stock_nr matches any filter pattern, limited to the rows just loaded, then adds
	 * their owning rows to the selection, scrolls to the first of them and notifies listeners.
	 */
	private void requestSelection(final List<CWoodHead> allItems)
	{	
		if(params!= null && params.containsKey(CHECKED_WOOD_POS_SUB)) {
			mForestInfo.setProgressBarIndeterminateVisibility(true);
			// Copies the map so the worker thread iterates a map of its own; this is a shallow
			// copy, so the value lists are shared.
			final HashMap<String, ArrayList<String>> filterSnapshot = new HashMap<String, ArrayList<String>>(params);
			AsyncTask<Void, Void, List<CWoodPos>> woodPosAsyncTask = new AsyncTask<Void, Void, List<CWoodPos>>()
			{
				@Override
				protected List<CWoodPos> doInBackground(Void... params)
				{
					String stockNr = "";
					String sqlWhere = "";
					// values bound to the "?" placeholders, in query order
					List<String> queryArgs = new ArrayList<String>();
					and: {
						
						ArrayList<String> li = new ArrayList<String>();
						
						// Collects every value under the sub-stock key; keys are compared ignoring
						// case, so a key that differs only in case also contributes values.
						for (Map.Entry<String, ArrayList<String>> entry : filterSnapshot.entrySet()) {							
							if (entry.getKey().equalsIgnoreCase(CHECKED_WOOD_POS_SUB)) {
								String[] tab = (entry.getValue()).toArray(new String[(entry.getValue()).size()]);
								for (String value : tab) {
									li.add(value);
								}
							}
						}
						
						// Builds one LIKE per value, joined by OR inside one parenthesised group.
						// Example: values X and Y give " AND (c_wood_pos.sub_stock_nr LIKE ? OR
						// c_wood_pos.sub_stock_nr LIKE ?)" and add X and Y to queryArgs. With no
						// values sqlWhere stays empty.
						for (int j = 0; j < li.size(); j++) {

							if (j == 0) {
								stockNr = "c_wood_pos.sub_stock_nr LIKE ?";
								sqlWhere += " AND (";									
							} else {
								stockNr = " OR c_wood_pos.sub_stock_nr LIKE ?";
							}
							
							sqlWhere += stockNr;
							queryArgs.add(String.valueOf(li.get(j)));
							
						}
						if(li.size() > 0) {
							sqlWhere += ")";
						}
					}

					try
					{
						String stockNr2 = "";
						String nr = null;
						String orderBy = "";
						
						// The IN filter uses the same key column as the grid, so the results line
						// up with its rows; the sort column follows the header query for that
						// mode.
						if(mWoodStockMode == WoodStockMode.ROD) {
							nr = "c_wood_head.orig_document_nr";
							orderBy = "c_wood_head.orig_document_dat";
						} else {
							nr = "c_wood_pos.stock_nr";
							orderBy = "c_wood_head.wood_dat";
						}
						// The two arod placeholders come after the LIKE placeholders in the SQL
						// text, so their arguments are added after them.
						queryArgs.add(mForestInfo.getArod().getId().toString());
						queryArgs.add(mForestInfo.getArod().getId().toString());
						// Adds one placeholder per loaded row. Example: 2 patterns and 3 rows give
						// "?,?,?" and seven arguments in order: X, Y, id, id, k1, k2, k3.
						for (int i = 0; i < allItems.size(); i++)
						{								
							stockNr2 += "?";
							if (mWoodStockMode == WoodStockMode.ROD) {
								queryArgs.add(String.valueOf(allItems.get(i).getOrigDocumentNr()));
							} else {
								queryArgs.add(String.valueOf(allItems.get(i).getStockNr()));
							}
							if( i < allItems.size()-1) stockNr2 += ",";
						}
						// Column indexes follow the SELECT list below, where stock_nr sits at
						// index 7 ahead of the two log quantities; the attached head carries only
						// the document number.
						RawRowMapper<CWoodPos> woodStockPosRowMapper = new RawRowMapper<CWoodPos>()
						{
							public CWoodPos mapRow(String[] columnNames, String[] resultColumns)
							{
								CWoodPos pos = new CWoodPos();
								
								pos.setSubStockNr(resultColumns[0]);		// c_wood_pos.sub_stock_nr
								pos.setArtNr(resultColumns[1]); 				// c_wood_pos.art_nr
								pos.setDm(ParseHelper.parseInt(resultColumns[2])) ; 	// c_wood_pos.dm
								pos.setTreeLength(ParseHelper.parseFloat(resultColumns[3])); // c_wood_pos.tree_length
								pos.setBeginQty(ParseHelper.parseFloat(resultColumns[4])); 	// c_wood_pos.begin_qty
								pos.setStockQty(ParseHelper.parseFloat(resultColumns[5])); 	// c_wood_pos.stock_qty
								pos.setQuittDat(ParseHelper.parseDate(resultColumns[6])); 	// c_wood_pos.quitt_dat
								pos.setBeginLogQty(ParseHelper.parseFloat(resultColumns[8])); 	// c_wood_pos.begin_log_qty
								pos.setStockLogQty(ParseHelper.parseFloat(resultColumns[9]));	// c_wood_pos.stock_log_qty
								pos.setStockNr(resultColumns[7]); // c_wood_pos.stock_nr
								
								CWoodHead head = new CWoodHead();
								head.setOrigDocumentNr(resultColumns[10]); // c_wood_head.orig_document_nr 
								
								pos.setWoodHead(head);
								
								return pos;
							}
						};
						
						// Joins head and position through the equality in WHERE; the STOCK
						// condition reads getWoodStockOption when the query is built, not when the
						// task was created.
						return mForestInfo.getDb().getDao(CWoodPos.class).queryRaw(
								"SELECT c_wood_pos.sub_stock_nr,"
									    + "c_wood_pos.art_nr,"
									    + "c_wood_pos.dm,"
									    + "c_wood_pos.tree_length,"
									    + "c_wood_pos.begin_qty,"
									    + "c_wood_pos.stock_qty,"
									    + "c_wood_pos.quitt_dat,"
									    + "c_wood_pos.stock_nr,"
									    + "c_wood_pos.begin_log_qty,"
									    + "c_wood_pos.stock_log_qty," 
									    + "c_wood_head.orig_document_nr "
								+ "FROM c_wood_head,c_wood_pos "
									  + "LEFT JOIN f_object_measures "
									  + "ON f_object_measures.plan_pos=c_wood_head.plan_pos "
								+ "WHERE c_wood_head.stock_nr=c_wood_pos.stock_nr" + sqlWhere
									  + " AND (c_wood_head.arodes_int_num=? OR f_object_measures.object_ref=?)"
									  + " AND " + nr + " IN(" + stockNr2 + ")"
									  + ((getWoodStockOption() == WoodStockOption.STOCK) ? " AND c_wood_pos.stock_qty > 0 " : "")																					
						+ " ORDER BY " + orderBy
						, woodStockPosRowMapper, 
								queryArgs.toArray(new String[queryArgs.size()])).getResults();
					}
					catch(SQLException ex)
					{
						// Wrapped the same way as in WoodStockData.
						throw new RuntimeException("Database query error", ex);
					}
				}
				
				@Override
				protected void onPostExecute(List<CWoodPos> result)
				{

					// Stores the positions for getSelectedPos, then takes each one's owning row
					// key in the current mode; a key repeats when a row owns several positions.
					selectedPos = result;
					ArrayList<String> woodStockPosHead = new ArrayList<String>(); // tablica na dotychczas zaznaczone WOD'y w poprawionej wersji
					
					for (CWoodPos p: selectedPos) {	
						if(mWoodStockMode == WoodStockMode.ROD){
							woodStockPosHead.add(p.getWoodHead().getOrigDocumentNr());							
						} else {
							woodStockPosHead.add(p.getStockNr());							
						}
					}
					
					// point ends as the index of the first loaded row whose stock number equals
					// the first position's stock number, and stays -1 when no position came back
					// or no row matches.
					int i, point = -1;
					
					for ( i = 0; i < allItems.size(); i++) {
						if(selectedPos.size() > 0) {
							if(allItems.get(i).getStockNr().equals(selectedPos.get(0).getStockNr())) {
							    point = i;
							    break;
							}
						}
					}
					// Selects each owning row that is not yet selected.
					for (String p: woodStockPosHead) {	
						if(!mWoodStockGrid.getSelectedRows().contains(p)) {
							
							mWoodStockGrid.toggleRowSelectionSelected(p);
						}
					}	
					
					// Iterates a copy of the grid's selection while calling
					// toggleRowSelectionSelected on the grid; keys not yet present are appended,
					// so listeners receive the owning rows plus any earlier selection.
					ArrayList<String> woodStocks = new ArrayList<String>(getSelectedWoodStocks()); // pobierz dotychczas zaznaczone WOD'y
					
					for (String p: woodStocks) {								
						mWoodStockGrid.toggleRowSelectionSelected(p);						
						if(!woodStockPosHead.contains(p)) {
							woodStockPosHead.add(p);
						}
					}	

					// przewiñ widok do pozycji
					if(point != -1) {
						mWoodStockGrid.setSelection(point);
					}

					// wybierz wszystkie wyswietlane WOD'y
					for (int j = 0; j < mWoodStockSelectionChangedListeners.size(); j++)
					{	
						// Listeners get selectAll true and userAction false, which sets this
						// filter-driven selection apart from the user's own actions.
						mWoodStockSelectionChangedListeners.get(j).onWoodStockSelectionChanged(woodStockPosHead, getSelectedColors(), true, false);
					}
					mForestInfo.setProgressBarIndeterminateVisibility(false);

					// Saves the full filters, then removes the sub-stock key from the activity's
					// filters; showSettingsDialog restores the saved copy when the mode changes.
					tmpSearchFilters = new HashMap<>(mForestInfo.getSearchFilters());
					mForestInfo.getSearchFilters().remove(WoodStockFragment.CHECKED_WOOD_POS_SUB);
				}
			};
			
			// Kept so onDestroy can cancel the running position query.
			mWoodPosAsyncTask = woodPosAsyncTask;
		    // From Honeycomb on, the thread pool lets this task run alongside other AsyncTasks
		    // instead of queueing on the default serial executor.
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
		    	woodPosAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else
			{
				woodPosAsyncTask.execute();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// Without a container there is no parent to show the view in, so no view is built.
		if (container == null)
		{
			return null;
		}

		// Assumes the host is a ForestInfoActivity; the cast fails otherwise.
		mForestInfo = (ForestInfoActivity)getActivity();
		// valueOf throws for a stored name that is not a WoodStockMode constant.
		mWoodStockMode = WoodStockMode.valueOf(mForestInfo.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE).getString(WOOD_STOCK_MODE, "WOD"));
		
		View root = inflater.inflate(R.layout.forestinfo_woodstock, container, false);

		mTabHost = (TabHost)root.findViewById(android.R.id.tabhost);
		mViewPager = (ViewPager)root.findViewById(R.id.tabviewpager);
		mHorizontalScroll = (HorizontalScrollView)root.findViewById(R.id.tabsScrollView);
		mWoodStockRadio = (RadioGroup)root.findViewById(R.id.forestinfo_woodstock_radio_group);
		mWoodStockGrid = (TableGridView)root.findViewById(R.id.forestinfo_woodstock_table);
		mWoodStockGrid.setHeaderContainer((ViewGroup)root.findViewById(R.id.forestinfo_woodstock_table_header));
		mWoodStockGrid.setRowColorMode(1);
			
		// Inner adapter bound to this grid. prepareData returns the six cell strings in column
		// order; a null year or measure code, or a wood date that is not a Date, gives a null
		// cell.
		mWoodStockAdapter = mWoodStockGrid.new TableGridAdapter<CWoodHead>(mForestInfo)
		{
			protected String[] prepareData(CWoodHead item)
			{				
				return new String[] {
						mWoodStockMode == WoodStockMode.ROD ? item.getOrigDocumentNr() : item.getStockNr(),
						item.getPlanPosToDisplay(),
						item.getPlanYear() != null ? item.getPlanYear().toString() : null,
						item.getMeasureCd() != null ? item.getMeasureCd().toString() : null,						
						item.getWodCategoryFl(),
						(item.getWoodDat() instanceof Date) ? DateFormat.format("yyyy-MM-dd", item.getWoodDat()).toString() : null						
				};
			}
			
			// Row identity uses the same mode-dependent key as the selection.
			protected String getItemId(CWoodHead item)
			{
				if(mWoodStockMode == WoodStockMode.ROD){
					return item.getOrigDocumentNr();
				}else{
					return item.getStockNr();
				}
			}					
		};
		
		// Header titles and widths, in the same order as prepareData; only the first title depends
		// on the mode, so showSettingsDialog has to relabel only header child 0.
		mWoodStockAdapter.setColumns(new TableGridView.TableGridColumn[] {
				new TableGridView.TableGridColumn(mWoodStockMode == WoodStockMode.ROD ? getString(R.string.forestinfo_woodstock_nr_rod) : getString(R.string.forestinfo_woodstock_nr_wod), 150f),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_woodstock_plan), 100f),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_woodstock_year), 50f),
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_woodstock_activity), 120f),				
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_woodstock_category), 50f),				
				new TableGridView.TableGridColumn(getString(R.string.forestinfo_woodstock_recv), 100f),
				
				});
		
		// A long press on a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(mWoodStockGrid);
		
		
		// Tabs and pages are added in the same order, so index i is the same screen in both.
		initialiseTabHost();
		intialiseViewPager();

		return root;
	}
	
	/**
	 * Reads the option from the activity's filters and mirrors it on the radio group; without the
	 * key the current option stays. get(0) expects at least one value under the key.
	 */
	private void loadFilterParameters() {

		params = mForestInfo.getSearchFilters();	
		
		if(params != null && params.containsKey(CHECKED_WOOD_STOCK_OPTION)) {
			 if ( params.get(CHECKED_WOOD_STOCK_OPTION).get(0).equals("true")) {
				 // check fires the radio listener only when the checked button changes, and then
				 // the listener sets the option and starts a load itself; the field is also set
				 // here for the case where it does not fire.
				 mWoodStockRadio.check(getCheckedRadioId(WoodStockOption.STOCK));
				 mCheckedWoodStockOption = WoodStockOption.STOCK;
			 } else {
				 mWoodStockRadio.check(getCheckedRadioId(WoodStockOption.ALL));
				 mCheckedWoodStockOption = WoodStockOption.ALL;
			 }			
		} 
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// Required for onCreateOptionsMenu to be called for this fragment.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onResume()
	{
		// Listeners are attached here, after onViewStateRestored, so the radio check made while
		// restoring state on first creation starts no load. Every resume then re-reads the filters
		// and reloads the headers.
		super.onResume();

		ActionBar ab = mForestInfo.getActionBar();
		ab.setIcon(R.drawable.forestinfo_icon_wood_stock);
		// Title is the wood stock label followed by the arod's short forest address in
		// parentheses.
		ab.setTitle(getString(R.string.forestinfo_woodstock_title) + " (" + mForestInfo.getArod().getShortAddressForest() + ")");
		mWoodStockRadio.setOnCheckedChangeListener(mWoodstockRadioCheckedChangedListener);
		mWoodStockGrid.setOnItemClickListener(mWoodstockItemClickListener);

		loadFilterParameters();
		// Always reloads; if loadFilterParameters changed the radio, the listener has already
		// started a load, and this call cancels that one and starts a new one.
		requestWoodStockData();
	}

	@Override 
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		inflater.inflate(R.menu.forestinfo_woodstock_settings, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.forestinfo_woodstock_settings_action) {
			showSettingsDialog();			
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Offers WOD and ROD as single-choice items, preselecting ROD unless the current mode is WOD.
	 * Picking a different mode restores the saved filters, reapplies them, persists the mode,
	 * relabels the first header cell and reloads; picking the same mode only closes the dialog.
	 */
	private void showSettingsDialog() {
		
		final String[] items = new String[] { WoodStockMode.WOD.toString(), WoodStockMode.ROD.toString() };
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.forestinfo_woodstock_settings_title)
		.setSingleChoiceItems(items,
		!items[0].equalsIgnoreCase(mWoodStockMode.toString()) ? 1 : 0,
		new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// Index 1 is ROD and 0 is WOD, matching the order of the items array.
				WoodStockMode newMode = (which == 1) ? WoodStockMode.ROD : WoodStockMode.WOD;
				if (mWoodStockMode != newMode) {
					mWoodStockMode = newMode;
					// Put back the filters saved before the sub-stock key was removed, so
					// loadFilterParameters sees them again for the new mode (none were saved when
					// no sub-stock selection ran: the filters stay as they are).
					if (tmpSearchFilters != null)
						mForestInfo.setSearchFilters(tmpSearchFilters);
					loadFilterParameters(); // wczytuj filtry tylko w wypadku zmiany trybu
					// commit writes synchronously, so the new mode is stored before the reload
					// starts.
					SharedPreferences.Editor editor = mForestInfo.getSharedPreferences(WoodStockFragment.PREFERENCES_KEY, Context.MODE_PRIVATE).edit();
					editor.putString(WoodStockFragment.WOOD_STOCK_MODE, mWoodStockMode.toString());
					editor.commit();
					((TextView)((ViewGroup)getView().findViewById(R.id.forestinfo_woodstock_table_header)).getChildAt(0)).setText(mWoodStockMode == WoodStockMode.ROD ? getString(R.string.forestinfo_woodstock_nr_rod) : getString(R.string.forestinfo_woodstock_nr_wod));
					requestWoodStockData();					
				}
				dialog.dismiss();
			}
		})
		.setNeutralButton(R.string.close, null).show();
	}
	
	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		
		super.onCreateContextMenu(menu, v, menuInfo);

		mForestInfo.getMenuInflater().inflate(R.menu.forestinfo_menu_add_wood_notes, menu);
		
		// The add-note item stays only for the FULL app type with notes exchange ENABLED.
		if (mForestInfo.getAppType() != ForestInfoActivity.AppType.FULL || !isNotesExchangeAviable()) {
			menu.removeItem(R.id.forestinfo_menu_add_note);
		}

	}
	
	private static boolean isNotesExchangeAviable() {
		return AppFeatures.getInstance().stateOfNotesExchange().equals(AppFeatureState.ENABLED);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		// Context-item events are offered to every fragment in the activity; only the one visible
		// to the user acts, and the others return false.
		if(getUserVisibleHint())
			if (item.getItemId() == R.id.forestinfo_menu_select_all) {
	
				// Resets the selection to every listed row in display order. Colours cycle through
				// ROW_COLORS by row index; with four colours, row 5 gets the colour at index 1.
				ArrayList<String> woodStocks = mWoodStockGrid.getSelectedRows();
				HashMap<String, Integer> rowColors = mWoodStockGrid.getSelectedColors();
	
				woodStocks.clear();
				rowColors.clear();
	
				for (int i = 0, c = mWoodStockAdapter.getCount(); i < c; i++) {
	
					String woodStock = mWoodStockMode == WoodStockMode.ROD ? mWoodStockAdapter.getItem(i).getOrigDocumentNr() :
						mWoodStockAdapter.getItem(i).getStockNr();
	
					woodStocks.add(woodStock);
					rowColors.put(woodStock, TableGridView.ROW_COLORS[i % TableGridView.ROW_COLORS.length]);
				}
	
				// Redraws the rows so the new selection and colours show.
				mWoodStockGrid.invalidateViews();
	
				for (int i = 0; i < mWoodStockSelectionChangedListeners.size(); i++) {
					mWoodStockSelectionChangedListeners.get(i).onWoodStockSelectionChanged(getSelectedWoodStocks(), getSelectedColors(), true, true);
				}
	
				return true;
			} else if (item.getItemId() == R.id.forestinfo_menu_select_none) {
	
				// Clears keys and colours, redraws, and reports the empty selection with selectAll
				// true.
				mWoodStockGrid.getSelectedRows().clear();
				mWoodStockGrid.getSelectedColors().clear();
				mWoodStockGrid.invalidateViews();
	
				for (int i = 0; i < mWoodStockSelectionChangedListeners.size(); i++) {
					mWoodStockSelectionChangedListeners.get(i).onWoodStockSelectionChanged(getSelectedWoodStocks(), getSelectedColors(), true, true);
				}
	
				return true;
			} else if (item.getItemId() == R.id.forestinfo_menu_add_note) {
	
				// The position comes from the long-pressed row's menu info. Both the document and
				// stock numbers are sent whatever the mode, together with the mode and option as
				// their enum names.
				AdapterView.AdapterContextMenuInfo adapterMenuinfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
	
				int position = adapterMenuinfo.position;
	
				Intent intent = new Intent(getActivity(), StorageNoteActivity.class);
	
				intent.putExtra("addressForest", mForestInfo.getArod().getAddressForest());
				intent.putExtra("arodes_int_num", mForestInfo.getArod().getId());
				intent.putExtra("dbPath", mForestInfo.getDb().getPath());
				intent.putExtra("ROD", mWoodStockAdapter.getItem(position).getOrigDocumentNr());
				intent.putExtra("WOD", mWoodStockAdapter.getItem(position).getStockNr());
				intent.putExtra("stockMode", String.valueOf(mWoodStockMode));
				intent.putExtra("stockOption", String.valueOf(mCheckedWoodStockOption));
			
				startActivity(intent);
				return true;
			} else if (item.getItemId() == R.id.forestinfo_menu_add_note_without_comment) {
				return true;
			} 
		return false;
	}
	
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState)
	{
		// On first creation this runs before onResume attaches the radio listener, so restoring
		// the option starts no load. A restored tab tag goes through the tab host, whose change
		// listener moves the pager.
		super.onViewStateRestored(savedInstanceState);

		if (savedInstanceState != null)
		{
			if (savedInstanceState.containsKey(CHECKED_WOOD_STOCK_OPTION))
			{
				mCheckedWoodStockOption = WoodStockOption.valueOf(savedInstanceState.getString(CHECKED_WOOD_STOCK_OPTION));
			}
			if (savedInstanceState.containsKey("key_wood_stock"))
			{
				mTabHost.setCurrentTabByTag(savedInstanceState.getString("key_wood_stock"));
			}
		}

		// Runs even without saved state, so the radio always matches the field, which is ALL by
		// default.
		mWoodStockRadio.check(getCheckedRadioId(mCheckedWoodStockOption));
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Both values saved here are read back in onViewStateRestored.
		outState.putString(CHECKED_WOOD_STOCK_OPTION, mCheckedWoodStockOption.toString());
		
		if (mTabHost != null)
		{
			outState.putString("key_wood_stock", mTabHost.getCurrentTabTag());
		}
		
		super.onSaveInstanceState(outState);
	}

	private void initialiseTabHost()
	{
		// setup must come before adding tabs to a TabHost taken from a layout. Selecting a tab
		// moves the pager to the same index.
		mTabHost.setup();
		
		addTab("tab_wood_stock_pos", R.string.forestinfo_woodstock_tab_pos);
		addTab("tab_wood_stock_article", R.string.forestinfo_woodstock_tab_article);
		addTab("tab_wood_stock_assort", R.string.forestinfo_woodstock_tab_assort);
		addTab("tab_wood_stock_species", R.string.forestinfo_woodstock_tab_species);
		addTab("tab_wood_stock_expend", R.string.forestinfo_woodstock_tab_expend);
		
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
		{
			public void onTabChanged(String tabId)
			{
				int pos = mTabHost.getCurrentTab();
				mViewPager.setCurrentItem(pos);
			}
		});
	}

	/**
	 * The five child fragments, in the same order as the tabs.
	 */
	List<Fragment> mFragments;

	private void intialiseViewPager()
	{
		mFragments = new Vector<Fragment>();

		mFragments.add(new PosFragment());
		mFragments.add(new ArticleFragment());
		mFragments.add(new AssortFragment());
		mFragments.add(new SpeciesFragment());
		mFragments.add(new ExpendFragment());
	
		// Uses the child fragment manager, so the pages belong to this fragment rather than to the
		// activity.
		mPagerAdapter = new PagerAdapter(getChildFragmentManager(), mFragments);
		mViewPager.setAdapter(mPagerAdapter);
		
		//when swiping between pages select the corresponding tab
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			public void onPageScrollStateChanged(int state)
			{
			}
			
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
				View currentTab = mTabHost.getTabWidget().getChildAt(position);

				if (currentTab != null)
				{
					// Centres the tab in the scroll strip. Example: tab left 300, strip width 480,
					// tab width 120 gives 300 - (480 - 120) / 2 = 120.
					int x = currentTab.getLeft() - ((mHorizontalScroll.getWidth() - currentTab.getWidth()) / 2);
					mHorizontalScroll.scrollTo(x, 0);
				}
				else
				{
					// With no tab at that index the strip only shifts by the page's pixel offset.
					mHorizontalScroll.scrollBy(positionOffsetPixels, 0);
				}
			}

			public void onPageSelected(int position)
			{
				// Setting the tab calls back into onTabChanged, which sets the pager to the page
				// it already shows.
				mTabHost.setCurrentTab(position);
			}
		});
	}
	
	private void addTab(String tag, int labelId)
	{
		TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag);
		String label = getString(labelId);

		// The indicator is inflated with the tab widget as its layout parent but not attached;
		// TabHost attaches it in addTab.
		View tabIndicator = LayoutInflater.from(getActivity()).inflate(R.layout.forestinfo_tab_text, mTabHost.getTabWidget(), false);
		((TextView)tabIndicator.findViewById(R.id.forestinfo_tab_title)).setText(label);

		tabSpec.setIndicator(tabIndicator);
		tabSpec.setContent(new TabFactory(getActivity()));
		mTabHost.addTab(tabSpec);
	}

	public ArrayList<String> getSelectedWoodStocks()
	{
		// Keys are in the current mode's form.
		return mWoodStockGrid.getSelectedRows();
	}
	
	public HashMap<String, Integer> getSelectedColors()
	{
		return mWoodStockGrid.getSelectedColors();
	}
	
	public void addWoodStockSelectionChangedListener(WoodStockSelectionChangedListener listener)
	{
		mWoodStockSelectionChangedListeners.add(listener);
	}
	
	public void removeWoodStockSelectionChangedListener(WoodStockSelectionChangedListener listener)
	{
		mWoodStockSelectionChangedListeners.remove(listener);
	}
	
	/**
	 * woodStocks holds row keys in the current mode's form and selectionColors maps keys to row
	 * colours. In this class selectAll is false only for a single-row click, and userAction is
	 * false only for the selection made by requestSelection.
	 */
	public interface WoodStockSelectionChangedListener
	{
		void onWoodStockSelectionChanged(List<String> woodStocks, HashMap<String, Integer> selectionColors, boolean selectAll, boolean userAction);
	}
	
	public WoodStockMode getWoodStockMode()
	{
		return mWoodStockMode;
	}
	
	public WoodStockOption getWoodStockOption()
	{
		return mCheckedWoodStockOption;
	}
	
	private WoodStockOption getObjectMeasuresOption(int checkedId)
	{
		// Any id other than the all button maps to STOCK, including the -1 a cleared RadioGroup
		// reports.
		if (checkedId == R.id.forestinfo_woodstock_radio_all)
		{
			return WoodStockOption.ALL;
		}
		
		return WoodStockOption.STOCK;
	}
	
	private int getCheckedRadioId(WoodStockOption option)
	{
		// Inverse of getObjectMeasuresOption: ALL maps to the all button and every other option to
		// the stock button.
		int checkedId = R.id.forestinfo_woodstock_radio_all;
		
		switch (option)
		{
			case ALL:
				checkedId = R.id.forestinfo_woodstock_radio_all;
				break;
			default:
				checkedId = R.id.forestinfo_woodstock_radio_stock;
		}
        
		return checkedId;
	}
	
	@Override
	public void onDestroy()
	{
		// cancel(true) also interrupts a running query thread; after cancellation the framework
		// calls onCancelled instead of onPostExecute.
		if (woodAsyncTask != null)
		{
			woodAsyncTask.cancel(true);
		}
		if (mWoodPosAsyncTask != null)
		{
			mWoodPosAsyncTask.cancel(true);
		}
		
		super.onDestroy();
	}
	/**
	 * The lint suppression covers executeOnExecutor, which is reached only on Honeycomb or later.
	 * The method shows the spinner, cancels the previous header task without interrupting it, and
	 * starts a new one; the old task's result is not applied.
	 */
	@SuppressLint("NewApi")
	private void requestWoodStockData()
	{
		mForestInfo.setProgressBarIndeterminateVisibility(true);
		
		if (woodAsyncTask != null)
		{
			woodAsyncTask.cancel(false);
		}
		woodAsyncTask = new WoodStockData();
	    
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
	    	woodAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{
			woodAsyncTask.execute();
		}
	}
	
}
