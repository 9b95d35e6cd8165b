/*
 * Shows the positions of the wood stocks selected in the parent WoodStockFragment in a
 * TableGridView, with a row count and four quantity totals below it. onResume registers the
 * fragment as a selection listener and reads the current selection. Each selection change posts
 * mSearchRunnable through mHandler, either at once or after ForestInfoActivity.SELECTION_DELAY.
 * The runnable calls requestPosData, which cancels any running PosData task and starts a new one.
 * That task queries the activity's database off the main thread, then fills the adapter, totals,
 * highlight and scroll position on completion. A long-press context menu lets the user open
 * StorageNoteActivity for a row or store a note for it directly in NotesDatabase.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.woodstock;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import pl.com.jalrovia.NotesDatabase;
import pl.com.jalrovia.WoodStockMode;
import pl.com.jalrovia.WoodStockOption;
import pl.com.jalrovia.activities.StorageNoteActivity;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.util.ParseHelper;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.WoodStockFragment;
import pl.com.norveno.android.libs.forestinfo.data.access.DatabaseOpenHelper;
import pl.com.norveno.android.libs.forestinfo.data.models.CWoodHead;
import pl.com.norveno.android.libs.forestinfo.data.models.CWoodPos;
import pl.com.norveno.android.libs.forestinfo.data.models.FObjectMeasures;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView.TableGridAdapter;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView.TableGridColumn;

public class PosFragment extends Fragment implements WoodStockFragment.WoodStockSelectionChangedListener
{

	/**
	 * Bundle key under which the highlighted row index is kept across fragment recreation.
	 */
	private static final String HIGHLIGHTED_POS_ITEM = "highlighted_pos_item";

	/**
	 * Hosting activity, set in onCreateView. It supplies the database, the current arod, the app
	 * type and the title-bar progress indicator.
	 */
	private ForestInfoActivity mForestInfo = null;

	/**
	 * Parent fragment that owns the stock selection, the WoodStockMode and the WoodStockOption.
	 * The cast in onCreateView requires this fragment to be nested inside a WoodStockFragment.
	 */
	private WoodStockFragment mWoodStock = null;

	private TableGridAdapter<CWoodPos> mPosAdapter = null;

	private TableGridView mPosGrid;

	private TextView mPosSummary;

	private TextView mBeginQtySummary;

	private TextView mStockQtySummary;

	private TextView mBeginLogQtySummary;

	private TextView mStockLogQtySummary;

	/**
	 * Keys of the selected stocks, as handed over by the parent without copying. PosData compares
	 * them with orig_document_nr in ROD mode and with stock_nr otherwise, and reads them on its
	 * background thread.
	 */
	private List<String> mSelectedStocks = null;

	/**
	 * Localized prefix of the row-count summary; twelve rows, for example, show as this text
	 * followed by " 12".
	 */
	private String mPosSummaryTitle = null;

	/**
	 * Set by requestPosData and cleared only by a PosData run that was not cancelled.
	 * setUserVisibleHint reads it to decide whether the progress indicator should show.
	 */
	private boolean mSearchRunning = false;

	/**
	 * Bound to the looper of the thread that constructs the fragment. It debounces searches by
	 * holding at most one pending mSearchRunnable.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Application context captured in onCreateView; onPostExecute reads the column titles through
	 * it.
	 */
	Context context;



	/**
	 * Index of the highlighted row, or -1 for none. It is saved and restored with the instance
	 * state, reset when the selection changes, and reapplied after each load.
	 */
	private int highlightedItem = -1;


	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		if (container == null)
		{
			// Currently in a layout without a container, so no reason to create our view.
			return null;
		}

		mForestInfo = (ForestInfoActivity) getActivity();
		context = getActivity().getApplicationContext();
		mWoodStock = (WoodStockFragment) getParentFragment();

		final View view = inflater.inflate(R.layout.forestinfo_woodstock_pos, container, false);
		mPosGrid = (TableGridView) view.findViewById(R.id.forestinfo_lower_tab_table);
		mPosGrid.setHeaderContainer((ViewGroup) view.findViewById(R.id.forestinfo_lower_tab_table_header));
		mPosGrid.setFooterContainer((ViewGroup) view.findViewById(R.id.forestinfo_lower_tab_table_footer));
		mPosGrid.setRowColorMode(2);
		// Maps each CWoodPos to the ten cell strings, in the same order as the columns set below
		// and in onPostExecute.
		mPosAdapter = mPosGrid.new TableGridAdapter<CWoodPos>(mForestInfo)
		{

			@Override
			protected String[] prepareData(CWoodPos woodPos)
			{
				// A missing value gives a null cell. Floats are rounded to two decimals in the
				// default locale, so 12.345 shows as "12.35". The two date cells are passed
				// through as they are.
				return new String[] { woodPos.getSubStockNr(), woodPos.getArtNr(), woodPos.getDm() != null ? woodPos.getDm().toString() : null,
						(woodPos.getTreeLength() != null ? String.format("%.2f", woodPos.getTreeLength()) : null),
						(woodPos.getBeginQty() != null ? String.format("%.2f", woodPos.getBeginQty()) : null),
						(woodPos.getStockQty() != null ? String.format("%.2f", woodPos.getStockQty()) : null),
						(woodPos.getBeginLogQty() != null ? String.format("%.2f", woodPos.getBeginLogQty()) : null),
						(woodPos.getStockLogQty() != null ? String.format("%.2f", woodPos.getStockLogQty()) : null),
						(woodPos.getQuittDatZrywka() != null ? woodPos.getQuittDatZrywka() : null),
						(woodPos.getQuittDatPodwoz() != null ? woodPos.getQuittDatPodwoz() : null) };
			}

			@Override
			protected String getItemId(final CWoodPos woodPos)
			{
				// In ROD mode a row is identified by its head's original document number,
				// otherwise by its stock number. These are the same columns PosData filters on for
				// each mode.
				if (mWoodStock.getWoodStockMode() == WoodStockMode.ROD && woodPos.getWoodHead() != null)
				{
					return woodPos.getWoodHead().getOrigDocumentNr();
				}
				else
				{
					return woodPos.getStockNr();
				}
			}

			@Override
			protected String getSelectionItemId(final CWoodPos woodPos)
			{
				// Selection identity is the sub-stock number, the same key onPostExecute passes to
				// setBoldedItemId.
				return woodPos.getSubStockNr();
			}

			@Override
			protected boolean isItemSelectable()
			{
				return true;
			}

		};

		// Column widths and alignment; the numeric columns are right-aligned. This order must stay
		// in step with prepareData and with the copy in onPostExecute.
		mPosAdapter.setColumns(new TableGridColumn[] {

				new TableGridColumn(getString(R.string.forestinfo_woodstock_pos_sub_stock_nr), 100f),
				new TableGridColumn(getString(R.string.forestinfo_woodstock_pos_art_nr), 100f),
				new TableGridColumn(getString(R.string.forestinfo_woodstock_pos_dm), 60f, false, Gravity.RIGHT),
				new TableGridColumn(getString(R.string.forestinfo_woodstock_pos_tree_length), 60f, false, Gravity.RIGHT),
				new TableGridColumn(getString(R.string.forestinfo_woodstock_pos_begin_qty), 70f, false, Gravity.RIGHT),
				new TableGridColumn(getString(R.string.forestinfo_woodstock_pos_stock_qty), 70f, false, Gravity.RIGHT),
				new TableGridColumn(getString(R.string.forestinfo_woodstock_pos_begin_log_qty), 70f, false, Gravity.RIGHT),
				new TableGridColumn(getString(R.string.forestinfo_woodstock_pos_stock_log_qty), 70f, false, Gravity.RIGHT),
				new TableGridColumn(getString(R.string.forestinfo_woodstock_c_quitt_head_quitt_dat_zrywka), 100f),
				new TableGridColumn(getString(R.string.forestinfo_woodstock_c_quitt_head_quitt_dat_podwoz), 100f),

		});


		mPosSummaryTitle = getText(R.string.forestinfo_summary_table_text).toString();
		mPosSummary = (TextView) view.findViewById(R.id.forestinfo_woodstock_pos_summary);

		mBeginQtySummary = (TextView) view.findViewById(R.id.forestinfo_woodstock_pos_begin_qty_summary);
		mStockQtySummary = (TextView) view.findViewById(R.id.forestinfo_woodstock_pos_stock_qty_summary);

		mBeginLogQtySummary = (TextView) view.findViewById(R.id.forestinfo_woodstock_pos_begin_log_qty_summary);
		mStockLogQtySummary = (TextView) view.findViewById(R.id.forestinfo_woodstock_pos_stock_log_qty_summary);

		// Long-pressing a grid row now calls onCreateContextMenu, and the chosen item reaches
		// onContextItemSelected with the row position.
		registerForContextMenu(mPosGrid);

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The adapter is null if onCreateView returned early; in that case the last known
		// highlightedItem is saved instead.
		if (mPosAdapter != null) {
			highlightedItem = mPosAdapter.getHighlightedItem();
		}
		outState.putInt(HIGHLIGHTED_POS_ITEM, highlightedItem);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// The index is restored only when the key is present, so a fresh start keeps -1.
		if (savedInstanceState != null && savedInstanceState.containsKey(HIGHLIGHTED_POS_ITEM))
			highlightedItem = savedInstanceState.getInt(HIGHLIGHTED_POS_ITEM);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Menu items are added only for the FULL app type with the notes-exchange feature ENABLED;
		// otherwise the long-press menu gets nothing from this fragment.
		if (mForestInfo.getAppType() == ForestInfoActivity.AppType.FULL && isNotesExchangeAviable()) {
			mForestInfo.getMenuInflater().inflate(R.menu.forestinfo_menu_add_wood_pos_notes, menu);
		}
	}
    private static boolean isNotesExchangeAviable() {
		return AppFeatures.getInstance().stateOfNotesExchange().equals(AppFeatureState.ENABLED);
	}

	@Override
	public void onWoodStockSelectionChanged(final List<String> newSelectedStocks, final HashMap<String, Integer> selectedColors, final boolean runSearchImmediately, final boolean selectionChanged)
	{
		// The list is stored by reference and read later by PosData on a background thread.
		mSelectedStocks = newSelectedStocks;
		mPosGrid.setSelectedColors(selectedColors);

		// A changed selection yields a different row list, so the old highlighted index is dropped
		// in both the adapter and the saved field.
		if(selectionChanged)
		{
			mPosAdapter.setHighlightedItem(-1);
			highlightedItem = -1;
		}

		// Any pending search is removed first, so at most one run stays queued. In the delayed
		// branch, rapid selection changes keep pushing the run back by SELECTION_DELAY, and only
		// the last change triggers a query.
		if(runSearchImmediately)
		{
			mHandler.removeCallbacks(mSearchRunnable);
			mHandler.post(mSearchRunnable);
		}
		else
		{
			mHandler.removeCallbacks(mSearchRunnable);
			mHandler.postDelayed(mSearchRunnable, ForestInfoActivity.SELECTION_DELAY);
		}
	}



	@Override
	public void onResume()
	{
		// Registered here and removed in onPause, so callbacks arrive only while the fragment is
		// resumed. The current selection is then pulled directly to cover changes made while it
		// was paused.
		mWoodStock.addWoodStockSelectionChangedListener(this);
		mSelectedStocks = mWoodStock.getSelectedWoodStocks();
		mPosGrid.setSelectedColors(mWoodStock.getSelectedColors());

		// With no stocks selected, no query runs and the grid keeps whatever it last showed.
		if (mSelectedStocks.size() > 0)
		{
			mHandler.removeCallbacks(mSearchRunnable);
			mHandler.post(mSearchRunnable);
		}
		super.onResume();
	}


	@Override
	public void onDestroy() {
		// Drops a queued search and cancels a running task, so no results are applied after
		// destruction. A cancelled AsyncTask does not call onPostExecute.
		mHandler.removeCallbacks(mSearchRunnable);
		if (posAsyncTask != null) {
			posAsyncTask.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		// Counterpart of the registration in onResume.
		mWoodStock.removeWoodStockSelectionChangedListener(this);
		super.onPause();
	}



	/***************** CONTEXT MENU*** FOR ADDING NOTES**********************/
	@Override
	public boolean onContextItemSelected (MenuItem item) {
		// Context item callbacks go to every fragment until one returns true. Only the visible
		// fragment handles them here; the others return false so the event passes on.
		if (getUserVisibleHint()) {
			//get index of Selected item
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			// Position of the long-pressed row, used as the index into mPosAdapter throughout this
			// method.
			int index = info.position;

			//check menu item
			if (item.getItemId() == R.id.forestinfo_menu_add_wood_pos_note) {
				// add note about Selected item

				NotesDatabase notesDatabase = new NotesDatabase(getActivity());
				notesDatabase.open();
				boolean exist = notesDatabase.isNoteExist(mPosAdapter.getItem(index).getStockNr(), mPosAdapter.getItem(index).getSubStockNr());
				notesDatabase.close();
				// If a note already exists the user must confirm first; Yes then starts the same
				// activity as the direct branch.
				if(exist){
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(getResources().getString(R.string.action_add_note));
					builder.setMessage(R.string.position_controlled_posfragment_alert);
					builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							// StorageNoteActivity receives the arod, the database path, the row's
							// document, stock and sub-stock numbers, and the mode as the enum's
							// string form.
							Intent i = new Intent(getActivity(), StorageNoteActivity.class);
							i.putExtra("addressForest", mForestInfo.getArod().getAddressForest());
							i.putExtra("arodes_int_num", mForestInfo.getArod().getId());
							i.putExtra("dbPath", mForestInfo.getDb().getPath());
							// getWoodHead is not null for rows loaded by PosData, because mapRow
							// always attaches a CWoodHead.
							i.putExtra("ROD", mPosAdapter.getItem(index).getWoodHead().getOrigDocumentNr());
							i.putExtra("WOD", mPosAdapter.getItem(index).getStockNr());
							i.putExtra("subStockNr",mPosAdapter.getItem(index).getSubStockNr());
							i.putExtra("stockMode",String.valueOf(mWoodStock.getWoodStockMode()));
							startActivity(i);
							dialog.dismiss();
						}
					});
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

					AlertDialog alert = builder.create();
					alert.show();
				}else {
					Intent i = new Intent(getActivity(), StorageNoteActivity.class);
					i.putExtra("addressForest", mForestInfo.getArod().getAddressForest());
					i.putExtra("arodes_int_num", mForestInfo.getArod().getId());
					i.putExtra("dbPath", mForestInfo.getDb().getPath());
					i.putExtra("ROD", mPosAdapter.getItem(index).getWoodHead().getOrigDocumentNr());
					i.putExtra("WOD", mPosAdapter.getItem(index).getStockNr());
					i.putExtra("subStockNr",mPosAdapter.getItem(index).getSubStockNr());
					i.putExtra("stockMode",String.valueOf(mWoodStock.getWoodStockMode()));
					startActivity(i);
				}
			}
			// This item stores a note at once, with no editing screen, after the same existence
			// check and confirmation as above.
			if (item.getItemId() == R.id.forestinfo_menu_add_wood_pos_note_without_comment) {

				final NotesDatabase notesDatabase = new NotesDatabase(getActivity());
				notesDatabase.open();
				boolean exist = notesDatabase.isNoteExist(mPosAdapter.getItem(index).getStockNr(), mPosAdapter.getItem(index).getSubStockNr());
				notesDatabase.close();

				if(exist){
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(getResources().getString(R.string.action_add_note));
					builder.setMessage(R.string.position_controlled_posfragment_alert);
					builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Picks the head column for the current mode, matching the key PosData
							// filters on.
							String sqlFilter ;
							String filterValue;
							if(mWoodStock.getWoodStockMode() == WoodStockMode.ROD){
								sqlFilter = "c_wood_head.orig_document_nr=?";
								filterValue = String.valueOf(mPosAdapter.getItem(index).getWoodHead().getOrigDocumentNr());
							}else{
								sqlFilter = "c_wood_head.stock_nr=?";
								filterValue = String.valueOf(mPosAdapter.getItem(index).getStockNr());
							}

							// A separate helper is opened on the activity's database file for this
							// one query and closed in finally, whether the query succeeds or
							// fails.
							DatabaseOpenHelper databaseOpenHelper = new DatabaseOpenHelper(mForestInfo.getDb().getPath(), 17);
							try {
								String arodId = String.valueOf(mForestInfo.getArod().getId());
								// Reads the row's begin and stock quantities, the head's plan_pos
								// and the measure codes; only the first result is used. The
								// indices 0 to 4 of values follow the order of the select list.
								String[] values = databaseOpenHelper.getDao(FObjectMeasures.class).queryRaw("SELECT c_wood_pos.begin_qty,c_wood_pos.stock_qty,c_wood_head.plan_pos,f_object_measures.plan_type_cd,f_object_measures.measure_cd FROM c_wood_pos " +
										"LEFT JOIN c_wood_head ON c_wood_pos.stock_nr=c_wood_head.stock_nr " +
										"LEFT JOIN f_object_measures ON f_object_measures.plan_pos=c_wood_head.plan_pos " +
										"WHERE (c_wood_head.arodes_int_num=? OR f_object_measures.object_ref=?) AND "+sqlFilter+" AND c_wood_pos.sub_stock_nr=?",
										arodId, arodId, filterValue, String.valueOf(mPosAdapter.getItem(index).getSubStockNr())).getFirstResult();
								// Keeps at most the last nine characters of plan_pos. A
								// 12-character value keeps characters 3 to 11, and a 5-character
								// value stays whole because Math.max clamps the start at 0. A null
								// column becomes the text "null".
								String planPos = String.valueOf(values[2]);
								int planPosStart = Math.max(0, planPos.length()-9);
								NotesDatabase notesDatabase1 = new NotesDatabase(getActivity());
								Date date = new Date();
								// The note date is today in yyyy-MM-dd form.
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
								notesDatabase1.open();
								notesDatabase1.addNoteToStorage(mForestInfo.getArod().getAddressForest(), notesDatabase1.getNoteWithoutRemarks(),
										sdf.format(date), "", planPos.substring(planPosStart), values[3], values[4],
										mPosAdapter.getItem(index).getStockNr(), mPosAdapter.getItem(index).getWoodHead().getOrigDocumentNr(),
										mPosAdapter.getItem(index).getSubStockNr(), Float.valueOf(values[0]), Float.valueOf(values[1]),
										mPosAdapter.getItem(index).getArtNr(), true, null);
								notesDatabase1.close();
								// The confirmation toast shows note_for_storage followed by the
								// row's sub-stock number.
								final String postiveMessage1 = getString(R.string.note_for_storage)+" "+mPosAdapter.getItem(index).getSubStockNr();
								Toast.makeText(getActivity(), postiveMessage1, Toast.LENGTH_LONG).show();
							} catch (SQLException e) {
								e.printStackTrace();
							} finally {
								databaseOpenHelper.close();
							}
							dialog.dismiss();
						}
					});
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							dialog.dismiss();
						}
					});

					AlertDialog alert = builder.create();
					alert.show();
				}else {
					// Same steps as the confirmed branch, but the query and storage run at once.
					// The NotesDatabase instance closed after the existence check is reopened for
					// the write.
					String sqlFilter ;
					String filterValue;
					if(mWoodStock.getWoodStockMode() == WoodStockMode.ROD){
						sqlFilter = "c_wood_head.orig_document_nr=?";
						filterValue = String.valueOf(mPosAdapter.getItem(index).getWoodHead().getOrigDocumentNr());
					}else{
						sqlFilter = "c_wood_head.stock_nr=?";
						filterValue = String.valueOf(mPosAdapter.getItem(index).getStockNr());
					}

					DatabaseOpenHelper databaseOpenHelper = new DatabaseOpenHelper(mForestInfo.getDb().getPath(), 17);
					try {
						String arodId = String.valueOf(mForestInfo.getArod().getId());
						String[] values = databaseOpenHelper.getDao(FObjectMeasures.class).queryRaw("SELECT c_wood_pos.begin_qty,c_wood_pos.stock_qty,c_wood_head.plan_pos,f_object_measures.plan_type_cd,f_object_measures.measure_cd FROM c_wood_pos " +
								"LEFT JOIN c_wood_head ON c_wood_pos.stock_nr=c_wood_head.stock_nr " +
								"LEFT JOIN f_object_measures ON f_object_measures.plan_pos=c_wood_head.plan_pos " +
								"WHERE (c_wood_head.arodes_int_num=? OR f_object_measures.object_ref=?) AND "+sqlFilter+" AND c_wood_pos.sub_stock_nr=?",
								arodId, arodId, filterValue, String.valueOf(mPosAdapter.getItem(index).getSubStockNr())).getFirstResult();
						String planPos = String.valueOf(values[2]);
						int planPosStart = Math.max(0, planPos.length()-9);
						Date date = new Date();
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
						notesDatabase.open();
						notesDatabase.addNoteToStorage(mForestInfo.getArod().getAddressForest(), notesDatabase.getNoteWithoutRemarks(),
								sdf.format(date), "", planPos.substring(planPosStart), values[3], values[4],
								mPosAdapter.getItem(index).getStockNr(), mPosAdapter.getItem(index).getWoodHead().getOrigDocumentNr(),
								mPosAdapter.getItem(index).getSubStockNr(), Float.valueOf(values[0]), Float.valueOf(values[1]),
								mPosAdapter.getItem(index).getArtNr(), true, null);
						notesDatabase.close();
						final String postiveMessage = getString(R.string.note_for_storage)+" "+mPosAdapter.getItem(index).getSubStockNr();
						Toast.makeText(getActivity(), postiveMessage, Toast.LENGTH_LONG).show();
					} catch (SQLException e) {
						e.printStackTrace();
					} finally {
						databaseOpenHelper.close();
					}
				}
			}
			// Once visible, the fragment reports every context item as handled.
			return true;
		}
		return false;
	}


	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);

		if (mForestInfo != null)
		{
			// The indicator shows only when this page is visible and a search is still running,
			// and it is hidden in every other case.
			if (isVisibleToUser && mSearchRunning)
			{
				mForestInfo.setProgressBarIndeterminateVisibility(true);
			}
			else
			{
				mForestInfo.setProgressBarIndeterminateVisibility(false);
			}
		}
	}

	/**
	 * Posted through mHandler, so requestPosData runs on the handler's thread rather than directly
	 * inside the selection callback.
	 */
	private Runnable mSearchRunnable = new Runnable()
	{

		@Override
		public void run()
		{
			requestPosData();
		}
	};

	/**
	 * The most recent task, replaced by each requestPosData call and kept so it can be cancelled.
	 */
	PosData posAsyncTask;

	private class PosData extends AsyncTask<Void, Void, List<CWoodPos>>
	{

		@Override
		protected List<CWoodPos> doInBackground(final Void... params)
		{
			try
			{
				final String sqlGeneric;
				final String sqlGenericForQuery;
				final String sqlGenericOrderBy;
				// ROD mode filters and groups by the original document number and orders by
				// document date; other modes use the stock number and the wood date.
				if(mWoodStock.getWoodStockMode() == WoodStockMode.ROD){
					sqlGeneric = "c_wood_head.orig_document_nr";
					sqlGenericForQuery = "c_wood_head.orig_document_nr,c_wood_pos.sub_stock_nr,c_wood_head.orig_document_dat";
					sqlGenericOrderBy = "c_wood_head.orig_document_dat";
				}else{
					sqlGeneric = "c_wood_pos.stock_nr";
					sqlGenericForQuery = "c_wood_pos.stock_nr,c_wood_pos.sub_stock_nr,c_wood_head.wood_dat";
					sqlGenericOrderBy = "c_wood_head.wood_dat";
				}

				String stockFilter = "";
				final List<String> queryArgs = new ArrayList<String>();
				// The first two arguments bind the arodes_int_num and object_ref placeholders,
				// both set to the current arod id.
				queryArgs.add(mForestInfo.getArod().getId().toString());
				queryArgs.add(mForestInfo.getArod().getId().toString());

				// One placeholder per selected key; three keys give "?,?,?" with arguments [arod,
				// arod, k1, k2, k3].
				for (int i = 0 ; i < mSelectedStocks.size() ; ++i)
				{
					stockFilter += "?";
					queryArgs.add(String.valueOf(mSelectedStocks.get(i)));
					if (i < mSelectedStocks.size() - 1)
					{
						stockFilter += ",";
					}
				}
				// The left joins keep positions that have no quittance. For each kind flag, MIN
				// and MAX over matching quitt_dat give the earliest and latest dates, and GROUP BY
				// folds the join duplicates into one row. The STOCK option keeps only rows with
				// stock_qty above zero. mapRow depends on this column order: 0 to 5 are position
				// fields, 6 to 9 the date bounds, then stock_nr, the two log quantities and
				// orig_document_nr.
				final String sql = "SELECT c_wood_pos.sub_stock_nr,c_wood_pos.art_nr,c_wood_pos.dm,c_wood_pos.tree_length,c_wood_pos.begin_qty,c_wood_pos.stock_qty,MIN(CASE WHEN c_quitt_head.quitt_kind_fl='Z1' AND c_quitt_head.quitt_state_fl='2' THEN c_quitt_head.quitt_dat END) AS 'ZRYWKA1',MAX(CASE WHEN c_quitt_head.quitt_kind_fl='Z1' AND c_quitt_head.quitt_state_fl='2' THEN c_quitt_head.quitt_dat END) AS 'ZRYWKA2',MIN(CASE WHEN c_quitt_head.quitt_kind_fl='Z2' AND c_quitt_head.quitt_state_fl='2' THEN c_quitt_head.quitt_dat END) AS 'PODWOZ1',MAX(CASE WHEN c_quitt_head.quitt_kind_fl='Z2' AND c_quitt_head.quitt_state_fl='2' THEN c_quitt_head.quitt_dat END) AS 'PODWOZ2',c_wood_pos.stock_nr,c_wood_pos.begin_log_qty,c_wood_pos.stock_log_qty,c_wood_head.orig_document_nr FROM c_wood_pos " +
						"LEFT JOIN c_quitt_pos ON c_quitt_pos.stock_nr=c_wood_pos.stock_nr AND c_quitt_pos.sub_stock_nr=c_wood_pos.sub_stock_nr " +
						"LEFT JOIN c_quitt_head ON c_quitt_head.quitt_nr=c_quitt_pos.quitt_nr " +
						"LEFT JOIN c_wood_head ON c_wood_head.stock_nr=c_wood_pos.stock_nr " +
						"LEFT JOIN f_object_measures ON f_object_measures.plan_pos = c_wood_head.plan_pos " +
						"WHERE (c_wood_head.arodes_int_num=? OR f_object_measures.object_ref=? ) AND " +
						""+sqlGeneric+" IN(" + stockFilter + ")"
						+ (mWoodStock.getWoodStockOption() == WoodStockOption.STOCK ? " AND c_wood_pos.stock_qty > 0 " : "")
						+ " GROUP BY " + sqlGenericForQuery + " " +
						"ORDER BY " +sqlGenericOrderBy;

				// The query runs through the activity's database DAO for CWoodPos, with each raw
				// row converted by the mapper below.
				final GenericRawResults<CWoodPos> rawResults = mForestInfo.getDb().getDao(CWoodPos.class).queryRaw(sql, new RawRowMapper<CWoodPos>() {

					@Override
					public CWoodPos mapRow(final String[] columnNames, final String[] resultColumns) {
						final CWoodPos woodPos = new CWoodPos();
						woodPos.setSubStockNr(resultColumns[0]);
						woodPos.setArtNr(resultColumns[1]);
						woodPos.setDm(ParseHelper.parseInt(resultColumns[2]));
						woodPos.setTreeLength(ParseHelper.parseFloat(resultColumns[3]));
						woodPos.setBeginQty(ParseHelper.parseFloat(resultColumns[4]));
						woodPos.setStockQty(ParseHelper.parseFloat(resultColumns[5]));
						// If either bound is empty, the MIN value is kept as it is. Equal bounds
						// show once, and differing bounds d1 and d2 show as "d1, d2". The next
						// block does the same for the other pair.
						if(StringUtils.isNullOrEmpty(resultColumns[6])||StringUtils.isNullOrEmpty(resultColumns[7])){
							woodPos.setQuittDatZrywka(resultColumns[6]);
						}else if(resultColumns[6].equals(resultColumns[7])){
							woodPos.setQuittDatZrywka(resultColumns[6]);
						}else{
							woodPos.setQuittDatZrywka(resultColumns[6]+", "+resultColumns[7]);
						}
						if(StringUtils.isNullOrEmpty(resultColumns[8])||StringUtils.isNullOrEmpty(resultColumns[9])){
							woodPos.setQuittDatPodwoz(resultColumns[8]);
						}else if(resultColumns[8].equals(resultColumns[9])){
							woodPos.setQuittDatPodwoz(resultColumns[8]);
						}else{
							woodPos.setQuittDatPodwoz(resultColumns[8]+", "+resultColumns[9]);
						}
						woodPos.setBeginLogQty(ParseHelper.parseFloat(resultColumns[11]));
						woodPos.setStockLogQty(ParseHelper.parseFloat(resultColumns[12]));
						woodPos.setStockNr(resultColumns[10]);
						// The head carries only the original document number, and it is attached
						// to every row so later getWoodHead calls see an object.
						CWoodHead woodHead = new CWoodHead();
						woodHead.setOrigDocumentNr(resultColumns[13]);
						woodPos.setWoodHead(woodHead);
						return woodPos;
					}
				}, queryArgs.toArray(new String[queryArgs.size()]));


				return rawResults.getResults();
			}
			catch (SQLException e)
			{
				// A query failure is rethrown unchecked, so doInBackground produces no list.
				throw new RuntimeException("Database query error", e);
			}
		}

		@Override
		protected void onPostExecute(final List<CWoodPos> posList)
		{

			// Results of a cancelled task are ignored, so an older query cannot overwrite a newer
			// one, and mSearchRunning stays set for the task that replaced it.
			if (!isCancelled())
			{
				mPosAdapter.clear();
				TableGridColumn [] columns = new TableGridColumn[]{

						new TableGridColumn(context.getString(R.string.forestinfo_woodstock_pos_sub_stock_nr), 100f),
						new TableGridColumn(context.getString(R.string.forestinfo_woodstock_pos_art_nr), 100f),
						new TableGridColumn(context.getString(R.string.forestinfo_woodstock_pos_dm), 60f, false, Gravity.RIGHT),
						new TableGridColumn(context.getString(R.string.forestinfo_woodstock_pos_tree_length), 60f, false, Gravity.RIGHT),
						new TableGridColumn(context.getString(R.string.forestinfo_woodstock_pos_begin_qty), 70f, false, Gravity.RIGHT),
						new TableGridColumn(context.getString(R.string.forestinfo_woodstock_pos_stock_qty), 70f, false, Gravity.RIGHT),
						new TableGridColumn(context.getString(R.string.forestinfo_woodstock_pos_begin_log_qty), 70f, false, Gravity.RIGHT),
						new TableGridColumn(context.getString(R.string.forestinfo_woodstock_pos_stock_log_qty), 70f, false, Gravity.RIGHT),
						new TableGridColumn(context.getString(R.string.forestinfo_woodstock_c_quitt_head_quitt_dat_zrywka), 100f),
						new TableGridColumn(context.getString(R.string.forestinfo_woodstock_c_quitt_head_quitt_dat_podwoz), 100f),

				};
				// Reinstalls the same ten columns as onCreateView, with titles read through the
				// application context.
				mPosAdapter.replaceRolumns(columns);

				float beginQtySummary = 0;
				float stockQtySummary = 0;
				float beginLogQtySummary = 0;
				float stockLogQtySummary = 0;
				// Becomes the index of the first row whose sub-stock number equals that of the
				// parent's first selected position, or stays -1 if none matches.
				int scroll_position = -1;
				List<CWoodPos> posLs = mWoodStock.getSelectedPos();

				for (int i = 0; i < posList.size(); i++)
				{
					final CWoodPos pos = posList.get(i);
					if(posLs !=null && posLs.size() >0 && pos.getSubStockNr().equals(posLs.get(0).getSubStockNr()) && scroll_position == -1)
						scroll_position = i;

					mPosAdapter.add(pos);

					// Null quantities count as zero; rows with 1.5, null and 2.25 total 3.75,
					// shown as "3.75".
					beginQtySummary += pos.getBeginQty() != null ? pos.getBeginQty() : 0;
					stockQtySummary += pos.getStockQty() != null ? pos.getStockQty() : 0;

					beginLogQtySummary += pos.getBeginLogQty() != null ? pos.getBeginLogQty() : 0;
					stockLogQtySummary += pos.getStockLogQty() != null ? pos.getStockLogQty() : 0;
				}

				// Shows the title followed by the number of rows loaded.
				mPosSummary.setText(mPosSummaryTitle + " " + posList.size());
				mBeginQtySummary.setText(String.format("%.2f", beginQtySummary));
				mStockQtySummary.setText(String.format("%.2f", stockQtySummary));

				mBeginLogQtySummary.setText(String.format("%.2f", beginLogQtySummary));
				mStockLogQtySummary.setText(String.format("%.2f", stockLogQtySummary));

				mSearchRunning = false;

				// A restored highlight takes priority as the scroll target over the
				// parent-selected row.
				if(highlightedItem != -1) {
					mPosAdapter.setHighlightedItem(highlightedItem);
					mPosGrid.setSelection(highlightedItem);
				}

				if(scroll_position != -1) {
					if(highlightedItem == -1) {
						mPosGrid.setSelection(scroll_position);
					}
					// Every position selected in the parent is bolded by sub-stock number, but
					// only when at least one of them is among the loaded rows.
					ArrayList<String> pos_ids = new ArrayList<String>();
					for(CWoodPos pos : posLs)
						pos_ids.add(pos.getSubStockNr());

					mPosGrid.setBoldedItemId(pos_ids);
				}

				// The indicator is hidden only when this page is visible; otherwise
				// setUserVisibleHint already keeps it hidden.
				if (getUserVisibleHint())
				{
					mForestInfo.setProgressBarIndeterminateVisibility(false);
				}
			}
		}
	}


	@SuppressLint("NewApi")
	private void requestPosData()
	{

		// Set before the task starts, so the progress indicator can appear if the page becomes
		// visible mid-search.
		mSearchRunning = true;

		if (getUserVisibleHint())
		{
			mForestInfo.setProgressBarIndeterminateVisibility(true);
		}

		// Cancels the previous task so that only the newest query's results reach the grid.
		if (posAsyncTask != null)
		{
			posAsyncTask.cancel(true);
		}
		posAsyncTask = new PosData();
		
		// From API 11 on, execute() runs tasks one at a time on a shared serial executor. The
		// thread pool keeps this query from waiting behind other AsyncTasks.
		if (Build.VERSION.SDK_INT >= 11)
		{
			posAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{
			posAsyncTask.execute();
		}
	}

}
