/*
 * Shows the selected wood stocks, summed per article number, in a grid with a totals footer, and
 * refreshes whenever the parent wood stock fragment reports a new selection. Selection events are
 * debounced through a Handler and then start an AsyncTask. The task builds a parameterised SQL
 * query from the stand id, the selection, the parent's mode and option, and maps each grouped row
 * into a CWoodPos. Only the most recently started task may fill the adapter and the totals. The
 * mSearchRunning flag drives the activity's progress indicator while this tab is visible.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.woodstock;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.com.jalrovia.WoodStockMode;
import pl.com.jalrovia.WoodStockOption;
import pl.com.norveno.android.libs.commons.util.ParseHelper;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.WoodStockFragment;
import pl.com.norveno.android.libs.forestinfo.data.models.CWoodHead;
import pl.com.norveno.android.libs.forestinfo.data.models.CWoodPos;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

public class ArticleFragment extends Fragment implements WoodStockFragment.WoodStockSelectionChangedListener
{
    private ForestInfoActivity mForestInfo = null;
    /**
     * Parent fragment that owns the selection, the mode and the option, all read again by every
     * query.
     */
    private WoodStockFragment mWoodStock = null;
    
    private TableGridView mArticlesGrid;
    private TableGridView.TableGridAdapter<CWoodPos> mArticlesAdapter = null;

    /**
     * Latest selection handed over by the parent; requestArticlesData copies it before the
     * background query reads it.
     */
    private List<String> mSelectedStocks = null;

    /**
     * True from the start of a query until the latest task has posted its result;
     * setUserVisibleHint uses it to restore the progress indicator.
     */
    private boolean mSearchRunning = false;
    /**
     * Most recently started task; onPostExecute compares against it so a slower, older query
     * cannot overwrite newer results.
     */
    private AsyncTask<Void, Void, List<CWoodPos>> mCurrentTask = null;
    private Handler  mHandler = new Handler();
    
    /**
     * A single shared instance, so removeCallbacks can drop any search still pending before a new
     * one is posted.
     */
    private Runnable mSearchRunnable = new Runnable() {
        
        @Override
        public void run()
        {
            requestArticlesData();            
        }
    };
    
    private TextView mCountSummary;
    private TextView mBeginQtySummary;
    private TextView mStockQtySummary;
    
    public ArticleFragment()
    {
        // Required empty public constructor
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        // Without a container there is nothing to attach to, so no view is built and the views and
        // adapter fields stay null.
        if ( container == null )
        {
            return null;
        }

        // Both casts need this fragment to be hosted by a ForestInfoActivity and nested in a
        // WoodStockFragment; otherwise a ClassCastException is thrown here.
        this.mForestInfo = (ForestInfoActivity)getActivity();
        this.mWoodStock = (WoodStockFragment)getParentFragment();
        View view = inflater.inflate( R.layout.forestinfo_woodstock_article, container, false );
        
        this.mArticlesGrid = (TableGridView)view.findViewById( R.id.forestinfo_lower_tab_table );
        this.mArticlesGrid.setHeaderContainer( (ViewGroup)view.findViewById( R.id.forestinfo_lower_tab_table_header ) );
        this.mArticlesGrid.setFooterContainer( (ViewGroup)view.findViewById( R.id.forestinfo_lower_tab_table_footer ) );

        mArticlesAdapter = this.mArticlesGrid.new TableGridAdapter<CWoodPos>( mForestInfo ) {

            @Override
            protected String[] prepareData( CWoodPos woodPos )
            {
                // Cell order must match the column order set below; a null count or quantity gives
                // a null cell rather than zero.
                return new String []{
                        woodPos.getArtNr(),
                        woodPos.getCount() != null ? woodPos.getCount().toString() : null, 
                        woodPos.getBeginQty() != null ? String.format( "%.2f", woodPos.getBeginQty()) : null,
                        woodPos.getStockQty() != null ? String.format( "%.2f", woodPos.getStockQty()) : null
                };
            }
            
            @Override
            protected String getItemId( CWoodPos woodPos)
            {
                // Mirrors the field used in the query's IN clause: the original document number in
                // ROD mode, otherwise the stock number, both taken from the mapped row.
                if ( mWoodStock.getWoodStockMode() == WoodStockMode.ROD && woodPos.getWoodHead() != null )
                {
                    return woodPos.getWoodHead().getOrigDocumentNr();
                }
                else
                {
                    return woodPos.getStockNr();
                }
            }
        };
        
        // Four columns in the same order as prepareData's array: article number, count, begin
        // quantity and stock quantity.
        mArticlesAdapter.setColumns( new TableGridView.TableGridColumn[]{
                new TableGridView.TableGridColumn( getString( R.string.forestinfo_woodstock_article_art_nr), 110 ),
                new TableGridView.TableGridColumn( getString(R.string.forestinfo_woodstock_article_count), 50, false, 5 ),
                new TableGridView.TableGridColumn( getString(R.string.forestinfo_woodstock_article_begin_qty), 70, false, 5 ),
                new TableGridView.TableGridColumn( getString(R.string.forestinfo_woodstock_article_stock_qty), 70, false, 5 )                
        });

        this.mCountSummary = (TextView)view.findViewById( R.id.forestinfo_woodstock_article_count_summary);
        this.mBeginQtySummary = (TextView)view.findViewById( R.id.forestinfo_woodstock_article_begin_qty_summary );
        this.mStockQtySummary = (TextView)view.findViewById( R.id.forestinfo_woodstock_article_stock_qty_summary );
        
        return view;
    }
    
    @Override
    public void onWoodStockSelectionChanged( List<String> selectedStocks, HashMap<String, Integer> mapListColors, boolean isFinal , boolean check )
    {
        // Final changes search at once; interim ones wait SELECTION_DELAY, and each new event
        // drops the pending search, so three quick interim changes give one query.
        mSelectedStocks = selectedStocks;
        if ( isFinal )
        {
            mHandler.removeCallbacks( mSearchRunnable );
            mHandler.post( mSearchRunnable );
        }
        else
        {
            mHandler.removeCallbacks( mSearchRunnable );
            mHandler.postDelayed( mSearchRunnable, ForestInfoActivity.SELECTION_DELAY );
        }
    }

    @Override
    public void onResume()
    {
        // Selection events are not received while paused, so the current selection is pulled
        // directly and searched for if it is not empty.
        mWoodStock.addWoodStockSelectionChangedListener( this );
        mSelectedStocks = mWoodStock.getSelectedWoodStocks();
        if ( mSelectedStocks.size() > 0 )
        {
            mHandler.removeCallbacks( mSearchRunnable );
            mHandler.post( mSearchRunnable );
        }
        super.onResume();
    }
    
    @Override
    public void onPause()
    {
        // Stops events and any pending debounced search; a task already running still completes
        // and posts its result.
        mWoodStock.removeWoodStockSelectionChangedListener( this );
        mHandler.removeCallbacks( mSearchRunnable );
        super.onPause();
    }

    @Override
    public void setUserVisibleHint( boolean isVisibleToUser )
    {
        super.setUserVisibleHint( isVisibleToUser );
        
        // This can be called before onCreateView has set mForestInfo, so the activity is not
        // touched until it exists.
        if ( mForestInfo != null)
        {
            if ( isVisibleToUser && mSearchRunning )
            {
                mForestInfo.setProgressBarIndeterminateVisibility( true );
            }
            else
            {
                mForestInfo.setProgressBarIndeterminateVisibility( false );
            }
        }
    }
    
    @SuppressLint("NewApi")
    private void requestArticlesData()
    {
        // The progress indicator belongs to the activity, so it is shown only while this tab is
        // the visible one.
        mSearchRunning = true;
        if ( this.getUserVisibleHint() )
        {
            mForestInfo.setProgressBarIndeterminateVisibility( true );
        }

        // The copy freezes the selection for the background thread even if the parent hands over a
        // new list meanwhile.
        final List<String> selectedStocks = new ArrayList<String>( mSelectedStocks );
        AsyncTask<Void, Void, List<CWoodPos>> task = new AsyncTask<Void, Void, List<CWoodPos>>() {
            
            @Override
            protected List<CWoodPos> doInBackground( Void... params )
            {
                try
                {
                    // ROD mode matches the selection against head document numbers, any other mode
                    // against position stock numbers.
                    String sqlGroupField = mWoodStock.getWoodStockMode() == WoodStockMode.ROD ? "c_wood_head.orig_document_nr" : "c_wood_pos.stock_nr" ;        
                    String stocksConditionStr = "";
                    // first two arguments are the stand id, the rest are the selected stocks
                    String[] queryArgs = new String[ selectedStocks.size() + 2 ];
                    // Builds one placeholder per selected stock; for the selection A, B this gives
                    // "?,?" and arguments [id, id, A, B].
                    for( int i=0; i<selectedStocks.size(); i++)
                    {
                        stocksConditionStr +="?";
                        queryArgs[ i + 2 ] = selectedStocks.get( i );
                        if ( i < selectedStocks.size()-1 )
                        {
                            stocksConditionStr +=",";  
                        }
                    }
                    
                    // The STOCK option keeps only positions that still have stock left.
                    String stocksConditionQtyStr = mWoodStock.getWoodStockOption() == WoodStockOption.STOCK ? " AND c_wood_pos.stock_qty > 0 " : "";
                    // The stand id fills both leading placeholders: the direct stand match and the
                    // object measures lookup.
                    queryArgs[0] = mForestInfo.getArod().getId().toString();
                    queryArgs[1] = mForestInfo.getArod().getId().toString();
                    
                    // Joins positions to their heads and groups by article number, so each row
                    // holds one article's row count and quantity sums. Stock number and document
                    // number are read as well, for getItemId.
                    GenericRawResults<CWoodPos> result = mForestInfo.getDb().getDao( CWoodPos.class ).queryRaw( 
                        "SELECT c_wood_pos.art_nr, COUNT(*), SUM(c_wood_pos.begin_qty), SUM(c_wood_pos.stock_qty),c_wood_pos.stock_nr,c_wood_head.orig_document_nr FROM c_wood_pos,c_wood_head "
                            + "WHERE (c_wood_head.arodes_int_num=? OR EXISTS(SELECT 1 FROM f_object_measures WHERE f_object_measures.plan_pos=c_wood_head.plan_pos AND f_object_measures.object_ref=?)) AND c_wood_head.stock_nr=c_wood_pos.stock_nr AND " 
                            + sqlGroupField + " IN(" 
                            + stocksConditionStr
                            + ")"
                            + stocksConditionQtyStr
                            + " GROUP BY c_wood_pos.art_nr ORDER BY c_wood_pos.art_nr",
                        new RawRowMapper<CWoodPos>(){
    
                        @Override
                        public CWoodPos mapRow( String[] columnNames, String[] resultColumns )
                        {
                            // Columns are read by position in the SELECT order, and the number
                            // fields go through ParseHelper.
                            CWoodPos result = new CWoodPos();
                            result.setArtNr( resultColumns[0] );
                            result.setCount( ParseHelper.parseInt( resultColumns[1] ) );
                            result.setBeginQty( ParseHelper.parseFloat( resultColumns[2] ) );
                            result.setStockQty( ParseHelper.parseFloat( resultColumns[3] ) );
                            result.setStockNr( resultColumns[4] );
                            // A bare head holding only the document number, enough for getItemId
                            // in ROD mode.
                            CWoodHead woodHead = new CWoodHead();
                            woodHead.setOrigDocumentNr( resultColumns[5] );
                            result.setWoodHead( woodHead );
                            return result;
                        }}, queryArgs );
                    return result.getResults();
                }
                catch ( SQLException e )
                {
                    // The checked exception cannot leave doInBackground, so it is rethrown
                    // unchecked and onPostExecute does not run.
                    throw new RuntimeException( "Database query error", e );
                }
            }
            
            @Override
            protected void onPostExecute( List<CWoodPos> result )
            {
                // Results of a task that has since been replaced are dropped, and mSearchRunning
                // stays true until the newest task posts.
                if ( mCurrentTask != this )
                {
                    return;
                }
                mArticlesAdapter.clear();

                // Totals treat a null field as zero; begin quantities 1.5 and 2.25 sum to 3.75,
                // and the count total is the number of matched positions.
                Float beginQtySum = 0F;
                Float stockQtySum = 0F;
                Integer countSum = 0;

                
                for ( int i=0; i<result.size(); i++ )
                {
                    CWoodPos woodHead = result.get( i );;
                    mArticlesAdapter.add( woodHead );
                    
                    countSum += ( woodHead.getCount() != null ) ? woodHead.getCount() : 0;
                    beginQtySum +=  ( woodHead.getBeginQty() != null ) ? woodHead.getBeginQty() : 0;
                    stockQtySum +=  ( woodHead.getStockQty() != null ) ? woodHead.getStockQty() : 0;
                }
                
                mCountSummary.setText( countSum.toString() );
                // Uses the same two-decimal format as the grid cells, in the default locale.
                mBeginQtySummary.setText( String.format( "%.2f", beginQtySum) );
                mStockQtySummary.setText( String.format( "%.2f", stockQtySum));
                
                mSearchRunning = false;
                if ( getUserVisibleHint() )
                {
                    mForestInfo.setProgressBarIndeterminateVisibility( false );
                }

            }
        };
        
        mCurrentTask = task;
        // From Honeycomb on, execute() runs tasks one at a time, so the thread pool lets this
        // query run alongside other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }
}
