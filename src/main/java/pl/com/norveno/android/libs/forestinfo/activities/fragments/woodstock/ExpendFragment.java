/*
 * Shows the stock expenditures (order and quittance positions) for the wood stocks selected in the
 * parent WoodStockFragment, with summary totals under the grid. Selection changes from the parent
 * are coalesced through a Handler into mSearchRunnable, which calls requestExpendsData. That
 * method runs a raw UNION ALL query on an AsyncTask and maps each row into a CWoodPos carrying
 * freshly built head and position objects. onPostExecute refills the grid adapter, computes the
 * totals and reapplies the highlighted row and bolded selection. A generation counter makes sure
 * only the newest search updates the view.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.woodstock;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.j256.ormlite.dao.RawRowMapper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import pl.com.jalrovia.WoodStockMode;
import pl.com.norveno.android.libs.commons.util.ParseHelper;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.WoodStockFragment;
import pl.com.norveno.android.libs.forestinfo.data.models.COrdHead;
import pl.com.norveno.android.libs.forestinfo.data.models.COrdPos;
import pl.com.norveno.android.libs.forestinfo.data.models.CQuittHead;
import pl.com.norveno.android.libs.forestinfo.data.models.CQuittPos;
import pl.com.norveno.android.libs.forestinfo.data.models.CWoodHead;
import pl.com.norveno.android.libs.forestinfo.data.models.CWoodPos;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

public class ExpendFragment extends Fragment implements WoodStockFragment.WoodStockSelectionChangedListener {
	/**
	 * Bundle key under which the highlighted grid row index survives recreation.
	 */
	private static final String HIGHLIGHTED_EXT_ITEM = "highlighted_ext_item";

	private ForestInfoActivity mForestInfo = null;
	private WoodStockFragment mWoodStock = null;
	private TableGridView mExpendsGrid;
	/**
	 * Rows are CWoodPos objects, each typed "AS" (order) or "KW"/"KZ" (quittance), and the type
	 * decides which related objects the adapter reads.
	 */
	private TableGridView.TableGridAdapter<CWoodPos> mExpendsAdapter = null;
	/**
	 * Stock keys (original document numbers in ROD mode, stock numbers otherwise) that the query
	 * filters on, taken from the parent fragment.
	 */
	private List<String> mSelectedStocks = null;
	private String mPosSummaryTitle = null;
	private TextView mPosSummary, mBeginQtySummary, mOrderQtySummary, mStockQtySummary;
	/**
	 * True from the start of a search until the newest search's results are applied, and it drives
	 * the activity's progress indicator.
	 */
	private boolean mSearchRunning = false;
	/**
	 * Incremented for every search; a finished task whose captured number differs from this is
	 * stale and drops its results.
	 */
	private int mSearchGeneration = 0;
	/**
	 * Created on the thread that builds the fragment, so the search runnable is posted to and run
	 * on that thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * -1 means no row to highlight; otherwise the row index reapplied after each load.
	 */
	private int highlightedItem = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no container the fragment has no view, and none of the view fields below are set.
		if (container == null) {
			return null;
		}

		mForestInfo = (ForestInfoActivity)getActivity();
		// The fragment must be nested in a WoodStockFragment, since every selection and mode
		// lookup goes through this reference.
		mWoodStock = (WoodStockFragment)getParentFragment();
		View view = inflater.inflate(R.layout.forestinfo_woodstock_expend, container, false);

		mExpendsGrid = (TableGridView)view.findViewById(R.id.forestinfo_lower_tab_table);
		mExpendsGrid.setHeaderContainer((ViewGroup)view.findViewById(R.id.forestinfo_lower_tab_table_header));
		mExpendsGrid.setFooterContainer((ViewGroup)view.findViewById(R.id.forestinfo_lower_tab_table_footer));
		mExpendsGrid.setRowColorMode(2);
		mExpendsAdapter = mExpendsGrid.new TableGridAdapter<CWoodPos>(mForestInfo) {
			@Override
			protected String[] prepareData(CWoodPos data) {
				// Returns eight cells in the column order set below: sub-stock, article, type,
				// document number, date, begin qty, ordered/quitted qty, stock qty. An "AS" row
				// shows its order's delivery number and date; a "KW" or "KZ" row shows its
				// quittance number and date; other cells stay null.
				return new String[]{
					data.getSubStockNr(),
					data.getArtNr(),
					data.getType(),
					data.getType().equals("AS") && data.getOrdHead() != null && data.getOrdHead().getDelNr() != null 
					? data.getOrdHead().getDelNr() 
							: (data.getType().equals("KW") || data.getType().equals("KZ")) && data.getQuittHead() != null && data.getQuittHead().getQuittNr() != null 
							? data.getQuittHead().getQuittNr().toString()  
									: null,
					data.getType().equals("AS") && data.getOrdHead() != null && data.getOrdHead().getOrdDat() instanceof Date 
					? DateFormat.format("yyyy-MM-dd", data.getOrdHead().getOrdDat()).toString()	
							: (data.getType().equals("KW") || data.getType().equals("KZ")) && data.getQuittHead() != null && data.getQuittHead().getQuittDat() instanceof Date
							? DateFormat.format("yyyy-MM-dd", data.getQuittHead().getQuittDat()).toString()  
									: null,								
					data.getBeginQty() != null ? String.format("%.2f", data.getBeginQty()) : null,
					data.getType().equals("AS") && data.getOrdPos() != null && data.getOrdPos().getOrderQty() != null 
					? String.format("%.2f", data.getOrdPos().getOrderQty()) 
							: (data.getType().equals("KW") || data.getType().equals("KZ")) && data.getQuittPos() != null && data.getQuittPos().getQuittQty() != null  
							? String.format("%.2f", data.getQuittPos().getQuittQty())                
									: null,							
					data.getStockQty() != null ? String.format("%.2f", data.getStockQty()) : null
				};
			}

			@Override
			protected String getItemId(CWoodPos data) {
				// Uses the same key the query filters on in each mode, so grid ids line up with
				// the stock keys selected in the parent.
				if (mWoodStock.getWoodStockMode() == WoodStockMode.ROD && data.getWoodHead() != null) {
					return data.getWoodHead().getOrigDocumentNr();
				} else {
					return data.getStockNr();
				}
			}

			@Override
			protected String getSelectionItemId(CWoodPos data) {
				// Sub-stock numbers are also the ids passed to setBoldedItemId after a load.
				return data.getSubStockNr();
			}
		};
		// Eight columns, one per cell returned by prepareData; the three quantity columns are
		// right-aligned.
		mExpendsAdapter.setColumns(new TableGridView.TableGridColumn[]{
			new TableGridView.TableGridColumn(getString(R.string.forestinfo_woodstock_expend_sub_stock_nr), 100),
			new TableGridView.TableGridColumn(getString(R.string.forestinfo_woodstock_expend_art_nr), 100),
			new TableGridView.TableGridColumn(getString(R.string.forestinfo_woodstock_expend_type), 50),
			new TableGridView.TableGridColumn(getString(R.string.forestinfo_woodstock_expend_ord_nr), 120),
			new TableGridView.TableGridColumn(getString(R.string.forestinfo_woodstock_expend_ord_dat), 100),				
			new TableGridView.TableGridColumn(getString(R.string.forestinfo_woodstock_expend_begin_qty), 70,false,Gravity.RIGHT),
			new TableGridView.TableGridColumn(getString(R.string.forestinfo_woodstock_expend_order_qty), 70,false,Gravity.RIGHT),
			new TableGridView.TableGridColumn(getString(R.string.forestinfo_woodstock_expend_stock_qty), 70,false,Gravity.RIGHT),

		});
		mPosSummaryTitle = getText(R.string.forestinfo_summary_table_text).toString();
		mPosSummary = (TextView)view.findViewById(R.id.forestinfo_woodstock_expend_summary);
		mBeginQtySummary = (TextView)view.findViewById(R.id.forestinfo_woodstock_expend_begin_qty_summary);
		mOrderQtySummary = (TextView)view.findViewById(R.id.forestinfo_woodstock_expend_order_qty_summary);
		mStockQtySummary = (TextView)view.findViewById(R.id.forestinfo_woodstock_expend_stock_qty_summary);

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		if (mExpendsAdapter != null) {
			// The adapter's current highlight is preferred over the last restored value, so the
			// user's latest choice is what gets saved.
			highlightedItem = mExpendsAdapter.getHighlightedItem();
		}
		outState.putInt(HIGHLIGHTED_EXT_ITEM, highlightedItem);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// The saved index is only stored here; it is applied once the next query result arrives in
		// onPostExecute.
		if (savedInstanceState != null && savedInstanceState.containsKey(HIGHLIGHTED_EXT_ITEM)) {
			highlightedItem = savedInstanceState.getInt(HIGHLIGHTED_EXT_ITEM);
		}
	}

	@Override
	public void onWoodStockSelectionChanged(List<String> selectedStocks, HashMap<String, Integer> selectedColors, boolean searchFromWoodStock, boolean forceUpdate) {
		mSelectedStocks = selectedStocks;
		mExpendsGrid.setSelectedColors(selectedColors);

		// Both paths remove a pending search first, so a burst of changes within SELECTION_DELAY
		// ends in a single query.
		if (searchFromWoodStock) {
			mHandler.removeCallbacks(mSearchRunnable);
			mHandler.post(mSearchRunnable);
		} else {
			mHandler.removeCallbacks(mSearchRunnable);
			mHandler.postDelayed(mSearchRunnable, ForestInfoActivity.SELECTION_DELAY);			
		}
	}

	@Override
	public void onResume() {
		// Registration lasts from onResume to onPause, and the current selection is pulled here
		// because changes made while paused were not delivered.
		mWoodStock.addWoodStockSelectionChangedListener(this);
		mSelectedStocks = mWoodStock.getSelectedWoodStocks();
		mExpendsGrid.setSelectedColors(mWoodStock.getSelectedColors());
		// An empty selection starts no search on resume, and the grid keeps its previous contents.
		if (mSelectedStocks.size() > 0) {
			mHandler.removeCallbacks(mSearchRunnable);
			mHandler.post(mSearchRunnable);
		}
		super.onResume();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The progress indicator belongs to the activity, so it is shown only while this fragment
		// is visible and searching, and hidden when it is not.
		if (mForestInfo != null) {
			if (isVisibleToUser && mSearchRunning) {
				mForestInfo.setProgressBarIndeterminateVisibility(true);
			} else {
				mForestInfo.setProgressBarIndeterminateVisibility(false);
			}
		}
	}


	@Override
	public void onPause() {
		mWoodStock.removeWoodStockSelectionChangedListener(this);
		// Cancels only a search not yet started; a task already running still applies its result
		// unless a newer search has begun.
		mHandler.removeCallbacks(mSearchRunnable);
		super.onPause();
	}

	@SuppressLint("NewApi")
	private void requestExpendsData() {
		mSearchRunning = true;
		// The value is captured for onPostExecute; for example, if searches 4 and 5 overlap,
		// search 4 finds mSearchGeneration == 5 and returns without touching the grid.
		final int generation = ++mSearchGeneration;
		// A snapshot, so the placeholders and the arguments are both built from one fixed list
		// even if the selection changes meanwhile.
		final List<String> selectedStocks = new ArrayList<>(mSelectedStocks);
		if (getUserVisibleHint()) {
			mForestInfo.setProgressBarIndeterminateVisibility(true);
		}
		AsyncTask<Void, Void, List<CWoodPos>> task = new AsyncTask<Void, Void, List<CWoodPos>>() {
			@Override
			protected List<CWoodPos> doInBackground(Void... params) {
				try {
					String woodFieldKey, groupBy, orderBy;
					// ROD mode filters, groups and sorts by the head's original document number;
					// otherwise by stock number, with rows sorted by wood date first.
					if (mWoodStock.getWoodStockMode() == WoodStockMode.ROD) {
						woodFieldKey = "c_wood_head.orig_document_nr";
						groupBy = "c_wood_head.orig_document_nr,c_wood_pos.sub_stock_nr,c_wood_head.orig_document_dat,c_wood_pos.quitt_dat";
						orderBy = "c_wood_head.orig_document_nr";
					} else {
						woodFieldKey = "c_wood_pos.stock_nr";
						orderBy= "c_wood_head.wood_dat";
						groupBy =  "c_wood_pos.stock_nr,c_wood_pos.sub_stock_nr,c_wood_head.wood_dat,c_wood_pos.quitt_dat";
					}

					// One bound parameter per selected stock
					String keys = "";
					// For three selected stocks this builds "?,?,?", giving IN(?,?,?) in each half
					// of the query.
					for (int i = 0; i < selectedStocks.size(); i++){
						keys += "?";
						if (i < selectedStocks.size() - 1) {
							keys += ",";
						}
					}

					// Bound twice in each half, once for arodes_int_num and once for object_ref.
					String arodesInternalNum = mForestInfo.getArod().getId().toString();	

					//Query to get CWoodPos list (associated with COrdPos)					
					String sql=		"SELECT c_wood_pos.sub_stock_nr,"//0
							+ "c_wood_pos.art_nr,"//1
							+ "c_wood_pos.dm,"//2
							+ "c_wood_pos.tree_length,"//3
							+ "c_wood_pos.begin_qty,"//4
							+ "c_wood_pos.stock_qty,"//5
							+ "c_wood_pos.quitt_dat,"//6
							+ "c_wood_pos.stock_nr,"//7
							+ "'AS',"//8
							+ "c_wood_head.orig_document_nr,"//9
							+ "c_ord_head.ord_nr,"//10
							+ "c_ord_head.ord_dat,"//11
							+ "c_ord_pos.order_qty,"//12
							+ "c_ord_head.del_nr,"//13
							+ "c_wood_head.wood_dat "//14
							+ "FROM c_wood_head "
							+ "INNER JOIN c_wood_pos ON c_wood_head.stock_nr=c_wood_pos.stock_nr "
							+ "INNER JOIN c_ord_pos ON c_ord_pos.stock_nr=c_wood_pos.stock_nr "
							+ "AND c_ord_pos.sub_stock_nr=c_wood_pos.sub_stock_nr "
							+ "INNER JOIN c_ord_head ON c_ord_head.ord_nr=c_ord_pos.ord_nr "
							+ "AND "+woodFieldKey+" "
							+ "IN("+keys+") "
							+ "INNER JOIN f_object_measures ON f_object_measures.plan_pos=c_wood_head.plan_pos "		
							+ "WHERE (c_wood_head.arodes_int_num=? OR f_object_measures.object_ref=?) "
							+ "GROUP BY " + groupBy
							+ ",c_ord_pos.order_qty ";
					// Both halves select fifteen columns in the same order; column 8 is the
					// literal row type the mapper branches on, and columns 10 to 12 hold order or
					// quittance data depending on it.
					sql+="UNION ALL  ";
					//Query to get CWoodPos list (associated with CQuittPos)					
					sql	+=	"SELECT c_wood_pos.sub_stock_nr,"//0
							+ "c_wood_pos.art_nr,"
							+ "c_wood_pos.dm,"
							+ "c_wood_pos.tree_length,"
							+ "c_wood_pos.begin_qty,"
							+ "c_wood_pos.stock_qty,"
							+ "c_wood_pos.quitt_dat,"
							+ "c_wood_pos.stock_nr," 
							+ "'KW',"//8
							+ "c_wood_head.orig_document_nr,"//9
							+ "c_quitt_head.quitt_nr,"//10
							+ "c_quitt_head.quitt_dat,"//11
							+ "c_quitt_pos.quitt_qty,"//12
							+ "'',"//13 c_quitt_head.... there is no delivery number
							+ "c_wood_head.wood_dat "//14
							+ "FROM c_wood_head "
							+ "INNER JOIN c_wood_pos ON c_wood_head.stock_nr=c_wood_pos.stock_nr "
							+ "INNER JOIN c_quitt_pos ON c_quitt_pos.stock_nr=c_wood_pos.stock_nr "
							+ "AND c_quitt_pos.sub_stock_nr=c_wood_pos.sub_stock_nr "
							+ "INNER JOIN c_quitt_head ON c_quitt_head.quitt_nr=c_quitt_pos.quitt_nr "
							+ "AND "+woodFieldKey+" "
							+ "IN("+keys+") "
							+ "INNER JOIN f_object_measures ON f_object_measures.plan_pos=c_wood_head.plan_pos "	
							+ "WHERE (c_wood_head.arodes_int_num=? OR f_object_measures.object_ref=?)"
							+ "AND c_quitt_head.quitt_kind_fl= 'W' "
							+ "GROUP BY " + groupBy
							+ ",c_quitt_head.quitt_nr ";


					// Applies to the whole UNION ALL result; each term names a column present in
					// the select lists (wood date 14, document number 9, stock number 7, sub-stock
					// number 0). Rows of one sub-stock therefore come out adjacent, which the
					// begin-quantity total relies on.
					sql +=		"ORDER BY " + orderBy
							+ ", c_wood_pos.stock_nr"
							+ ",c_wood_pos.sub_stock_nr";

					// Arguments in the order of the placeholders in the query
					List<String> queryArgs = new ArrayList<>();
					// With two selected stocks the list is 2 keys, 2 area ids, 2 keys, 2 area ids:
					// eight arguments for eight placeholders.
					queryArgs.addAll(selectedStocks);
					queryArgs.add(arodesInternalNum);
					queryArgs.add(arodesInternalNum);
					queryArgs.addAll(selectedStocks);
					queryArgs.add(arodesInternalNum);
					queryArgs.add(arodesInternalNum);

					return  mForestInfo.getDb().getDao(CWoodPos.class).queryRaw(sql, new RawRowMapper<CWoodPos>() {
						@Override
						public CWoodPos mapRow(String[] columnNames, String[] resultColumns) {
							// Each row becomes a detached CWoodPos; the head, order and quittance
							// objects are built here only to carry display values. Column 14 is
							// not read.
							CWoodPos tempPos = new CWoodPos();							
							CWoodHead tempHead = new CWoodHead();							
							tempPos.setSubStockNr(resultColumns[0]);
							tempPos.setArtNr(resultColumns[1]);
							tempPos.setDm(ParseHelper.parseInt(resultColumns[2]));
							tempPos.setTreeLength(ParseHelper.parseFloat(resultColumns[3]));
							tempPos.setBeginQty(ParseHelper.parseFloat(resultColumns[4]));
							tempPos.setStockQty(ParseHelper.parseFloat(resultColumns[5]));
							tempPos.setQuittDat(ParseHelper.parseDate(resultColumns[6]));
							tempPos.setStockNr(resultColumns[7]);
							tempPos.setType(resultColumns[8]);							
							tempHead.setOrigDocumentNr(resultColumns[9]);
							tempPos.setWoodHead(tempHead);
							// Only "AS" rows get order objects, and only "KW"/"KZ" rows get
							// quittance objects, matching what prepareData and the totals read for
							// each type.
							if ("AS".equals(tempPos.getType())) {
								COrdHead tempOrdHead = new COrdHead();
								tempOrdHead.setOrdNr(ParseHelper.parseLong(resultColumns[10]));
								tempOrdHead.setOrdDat(ParseHelper.parseDate(resultColumns[11]));								
								String delNr =  resultColumns[13];
								//A 12-character delivery number containing '/' and ':' whose characters 3-6 repeat at 8-11
								//is shortened to its first 7 characters
								if (delNr!=null && delNr.length() == 12 && delNr.contains("/") && delNr.contains(":") && delNr.substring(3,7).equals(delNr.substring(8, 12))) {
									// For example "AB/1234:1234" has "1234" at both places and
									// becomes "AB/1234".
									delNr = resultColumns[13].substring(0, 7);
								}
								tempOrdHead.setDelNr(delNr);						
								tempPos.setOrdHead(tempOrdHead);
								COrdPos tempOrdPos = new COrdPos();
								tempOrdPos.setOrderQty(ParseHelper.parseFloat(resultColumns[12]));
								tempPos.setOrdPos(tempOrdPos);								
							} else if ("KW".equals(tempPos.getType()) || "KZ".equals(tempPos.getType())) {
								CQuittHead tempQuiittHead = new CQuittHead();
								tempQuiittHead.setQuittNr(resultColumns[10]);
								tempQuiittHead.setQuittDat(ParseHelper.parseDate(resultColumns[11]));								 
								tempPos.setQuittHead(tempQuiittHead);
								CQuittPos tempQuiittPos = new CQuittPos();
								tempQuiittPos.setQuittQty(ParseHelper.parseFloat(resultColumns[12]));
								tempPos.setQuittPos(tempQuiittPos);														
							}		
							return tempPos;
						}
					}, queryArgs.toArray(new String[0])).getResults();
				} catch (SQLException e) {
					// The failure is rethrown, so a query error is not turned into an empty list.
					Log.e("Database query error", e.getMessage());
					throw new RuntimeException("Database query error", e);
				}
			}

			@Override
			protected void onPostExecute(List<CWoodPos> posList) {
				// A stale result leaves mSearchRunning and the progress indicator to the newer
				// search, which resets them when it finishes.
				if (generation != mSearchGeneration) {
					return;
				}
				mExpendsAdapter.clear();
				// The parent's selected positions decide which row to scroll to and which rows to
				// bold.
				List<CWoodPos> selectedPos = mWoodStock.getSelectedPos();
				float totalBeginQty = 0;
				float totalOrderQty = 0;
				float totalStockQty = 0;
				HashMap<String, Float> stockQtyMap = new HashMap<>();
				String firstKey = "";
				int firstPositionToChoose = -1;
				for (int i = 0; i < posList.size(); i++) {
					CWoodPos pos = posList.get(i);
					// Picks the first row whose sub-stock matches the first selected position;
					// later matches are ignored.
					if ((selectedPos != null) && (selectedPos.size() > 0) && (pos.getSubStockNr().equals(selectedPos.get(0).getSubStockNr())) && firstPositionToChoose==-1){
						firstPositionToChoose = i;
					}					
					mExpendsAdapter.add(pos);
					// Begin quantity belongs to the sub-stock, not to each document, so it is
					// counted once per run of equal sub-stock numbers (compared
					// case-insensitively). Rows A(10), A(10), B(5) give a total of 15.
					if (!pos.getSubStockNr().equalsIgnoreCase(firstKey)){
						totalBeginQty += pos.getBeginQty() != null ?  pos.getBeginQty() : 0;
						firstKey = pos.getSubStockNr();
					}					
					// Every row adds its own ordered or quitted quantity; for rows A(3), A(4),
					// B(2) the total is 9.
					totalOrderQty += pos.getType().equals("AS") && pos.getOrdPos() != null && pos.getOrdPos().getOrderQty() != null ? pos.getOrdPos().getOrderQty(): 
						(pos.getType().equals("KW") || pos.getType().equals("KZ")) && pos.getQuittPos() != null && pos.getQuittPos().getQuittQty() != null ? pos.getQuittPos().getQuittQty() : 0;
						String key = "";
						// The stock key plus the sub-stock number identify one stock position;
						// repeated rows for it overwrite one map entry, so its stock quantity is
						// summed once.
						if (mWoodStock.getWoodStockMode() == WoodStockMode.ROD) {
							key = pos.getWoodHead().getOrigDocumentNr() + pos.getSubStockNr();
						} else {
							key = pos.getStockNr() + pos.getSubStockNr();
						}
						stockQtyMap.put(key, pos.getStockQty());
				}
				// Null stock quantities are skipped, not counted as zero-valued errors.
				for (Float f : stockQtyMap.values()) {
					if (f != null) {
						totalStockQty += f;
					}
				}
				// The count is of all rows, including several rows for the same sub-stock.
				mPosSummary.setText(mPosSummaryTitle + " " + posList.size());
				mBeginQtySummary.setText(String.format("%.2f", totalBeginQty));
				mOrderQtySummary.setText(String.format("%.2f", totalOrderQty));
				mStockQtySummary.setText(String.format("%.2f", totalStockQty));
				// A restored or user highlight takes priority over scrolling to the parent's
				// selected position below.
				if (highlightedItem != -1) {
					mExpendsAdapter.setHighlightedItem(highlightedItem);
					mExpendsGrid.setSelection(highlightedItem);
				}
				if (firstPositionToChoose!=-1){					
					if (highlightedItem==-1) {
						mExpendsGrid.setSelection(firstPositionToChoose);
					}							
					ArrayList<String> selectedIds = new ArrayList<>();
					for (CWoodPos wp : selectedPos) {
						selectedIds.add(wp.getSubStockNr());
					}
					// Bolding uses every selected position's sub-stock number, but only when at
					// least one of them was found in the result.
					mExpendsGrid.setBoldedItemId(selectedIds);
				}

				// Reached only by the newest search, so the indicator is cleared just once all
				// overlapping searches have settled.
				mSearchRunning = false;
				if (getUserVisibleHint()) {
					mForestInfo.setProgressBarIndeterminateVisibility(false);
				}
			}
		};

		// On API 11 and later the thread pool lets this query run alongside other AsyncTasks
		// instead of queueing on the default serial executor.
		if (Build.VERSION.SDK_INT >= 11) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

	/**
	 * Kept in one field so the same instance can be removed from the Handler before being
	 * reposted, which is what coalesces searches.
	 */
	private Runnable mSearchRunnable = new Runnable() {
		@Override
		public void run() {
			requestExpendsData();
		}
	};

}
