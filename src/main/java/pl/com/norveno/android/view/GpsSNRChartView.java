/*
 * Shows a vertical list of per-satellite rows under a header, reusing row views between updates.
 * setSattelites sorts the incoming list and calls redraw. redraw adds the header once, trims or
 * grows the stack of rows to match the list size, then binds each row to its satellite in order.
 */
package pl.com.norveno.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import pl.com.norveno.android.libs.gps.commons.SatelliteComparator;
import pl.com.norveno.android.libs.gps.data.Satellite;
import pl.com.norveno.android.libs.mlas.R;

public class GpsSNRChartView extends LinearLayout
{
    private View headerView;
    /**
     * Rows in child order below the header; the stack top is the last row, so popping removes from
     * the end.
     */
    private final Stack<SingleGpsSatelliteInfo> views = new Stack<SingleGpsSatelliteInfo>();
    private List<Satellite> satellites;
    private boolean headerAttached = false;

    public GpsSNRChartView(Context context)
    {
        super(context);
        prepare();
    }

    public GpsSNRChartView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        prepare();
    }

    public void setSattelites(List<Satellite> sattelites)
    {
        if (sattelites == null)
            return;

        satellites = sattelites;
        // Sorts the caller's list in place with SatelliteComparator, and the view keeps that same
        // list.
        Collections.sort(satellites, new SatelliteComparator());
        redraw();
    }

    private void redraw()
    {
        if (satellites == null)
        {
            headerAttached = false;
            removeAllViews();
            return;
        }

        if (!satellites.isEmpty() && !headerAttached)
        {
            addView(headerView);
            headerAttached = true;
        }

        // With 5 rows and 3 satellites, the last two rows are popped and removed, leaving rows 0
        // to 2 for binding.
        if (satellites.size() < views.size())
            while (satellites.size() < views.size())
                removeView(views.pop());

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        if (satellites.size() > views.size())
            while (satellites.size() > views.size())
            {
                SingleGpsSatelliteInfo newView = new SingleGpsSatelliteInfo(getContext());
                addView(newView, params);
                views.push(newView);
            }

        for (int i = 0; i < satellites.size(); i++)
            views.get(i).setValues(satellites.get(i));
    }

    @SuppressWarnings("deprecation")
    private void prepare()
    {
        setOrientation(LinearLayout.VERTICAL);
        setShowDividers(SHOW_DIVIDER_MIDDLE);
        setDividerDrawable(getResources().getDrawable(android.R.drawable.divider_horizontal_bright));

        // Inflated without attaching, so redraw can add it as the first child once a non-empty
        // list arrives.
        headerView = LayoutInflater.from(getContext()).inflate(R.layout.view_gps_info_chart_header, this, false);
        satellites = new ArrayList<Satellite>();
    }
}
