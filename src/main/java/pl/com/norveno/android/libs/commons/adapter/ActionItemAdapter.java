/*
 * Lists ActionItem rows in the platform's select-dialog item layout, putting each icon as a left
 * compound drawable beside the title in one TextView. Items live in the adapter's own list, not
 * the ArrayAdapter base, and getItem, getCount and getView all read that list. With an empty-list
 * string resource, an empty list shows one placeholder row holding a progress bar and that text.
 */
package pl.com.norveno.android.libs.commons.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActionItemAdapter extends ArrayAdapter<ActionItem> {
 
	/**
	 * Caches the row's TextView in the view tag so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		public TextView textView;
	}

	private final Resources resources;
	private List<ActionItem> actionItems = new ArrayList<ActionItem>();
 
	private final LayoutInflater layoutInflater;
     
	/**
	 * Icon edge in pixels, or null to use each drawable's intrinsic size.
	 */
	private final Integer drawableDimension;
     
	private final Integer emptyListRes;
	private static final float COMPOUND_DRAWABLE_PADDING_DIP = 6.0f;

	public ActionItemAdapter(final Context context, List<ActionItem> items,
			Integer compound_drawable_dimension, Integer emptyListRes) {
		// here we set up a simple View and a simple item layout from Android
		// that consists of a TextView
		super(context, android.R.layout.select_dialog_item, android.R.id.text1);
 
		this.layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
 
		// Keeps the caller's list itself, so later changes to it show after the next
		// notifyDataSetChanged.
		this.actionItems = items;
 
		resources = context.getResources();
            
        if (compound_drawable_dimension == null) {
            this.drawableDimension = null;
        } else {
            // getDimension returns pixels as a float; the cast drops the fraction, so 47.9 becomes
            // 47.
            this.drawableDimension = (int) resources.getDimension(compound_drawable_dimension);
        }
         
        this.emptyListRes = emptyListRes;
	}

	public ActionItem getItem(int position) {
		return this.actionItems.get(position);
	}

	@Override
	public int getCount() {
        // Reports one row for an empty list so the placeholder can be drawn.
        if (emptyListRes != null) {
            if (this.actionItems.size() == 0) return 1;
        }
        
		return this.actionItems.size();
	}
    
    public void updateActionItems(List<ActionItem> items) {
        this.actionItems = items;

        if (emptyListRes != null) {
            if (this.actionItems.size() == 0) super.clear();
        }

        notifyDataSetChanged();
    }

	@Override
	public View getView(final int position, View view, final ViewGroup parent) {
        if (emptyListRes != null) {
            if (this.actionItems.size() == 0) return prepareLoadingElement();
        }

		ViewHolder holder;

        // The placeholder view carries no tag, so a recycled placeholder is replaced by a freshly
        // inflated row instead of being cast to ViewHolder.
        if (view == null || view.getTag() == null) {
            holder = new ViewHolder();

            view = layoutInflater.inflate(
                    android.R.layout.select_dialog_item, parent, false);

            holder.textView = (TextView) view
                    .findViewById(android.R.id.text1);

            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }

		final ActionItem actionItem = getItem(position);

		// A Drawable wins over a resource id; an imageResource of -1 means no resource icon.
		if (actionItem.imageDrawable != null) {
            if (this.drawableDimension != null) {
                // setCompoundDrawables needs bounds already set, so the drawable is forced to a
                // square of the configured size; the item's own Drawable object is changed.
                actionItem.imageDrawable.setBounds(0, 0, drawableDimension, drawableDimension);
                holder.textView.setCompoundDrawables(actionItem.imageDrawable, null, null,
                        null);
            } else {
                holder.textView.setCompoundDrawablesWithIntrinsicBounds(
                        actionItem.imageDrawable, null, null, null);
            }
		} else if (actionItem.imageResource != -1) {
            if (this.drawableDimension != null) {
                Drawable d = this.resources.getDrawable(actionItem.imageResource);
                d.setBounds(0, 0, drawableDimension, drawableDimension);
                holder.textView.setCompoundDrawables(d, null, null, null);
            } else {
                holder.textView.setCompoundDrawablesWithIntrinsicBounds(
                        actionItem.imageResource, 0, 0, 0);
            }
		} else {
			// Clears any icon left from the row this view showed before.
			holder.textView.setCompoundDrawables(null, null, null, null);
		}
		
		if (!actionItem.getState()) {
			holder.textView.setEnabled(false);
		} else {
			holder.textView.setEnabled(true);
		}

		if (actionItem.titleResource == null) {
			holder.textView.setText(actionItem.titleString);
		} else {
			holder.textView.setText(actionItem.titleResource);
		}

		// Converts 6 dip to pixels, rounding to nearest: at density 1.5, 9.0 + 0.5 gives 9; at
		// 2.0, 12.5 truncates to 12.
		final int paddingPixels = (int) (COMPOUND_DRAWABLE_PADDING_DIP
				* this.resources.getDisplayMetrics().density + 0.5f);
		holder.textView.setCompoundDrawablePadding(paddingPixels);

		return view;
	}

    /**
     * Builds a centred full-width row: an indeterminate progress bar followed by the empty-list
     * text.
     */
    private View prepareLoadingElement() {
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setLayoutParams(lp);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        
        ProgressBar progressBar = new ProgressBar(getContext());
        progressBar.setIndeterminate(true);
        linearLayout.addView(progressBar);
        
        TextView textView = new TextView(getContext());
        textView.setText(emptyListRes);
        linearLayout.addView(textView);
        
        return linearLayout;
    }

    /**
     * Matches items by titleString, so items titled only by a resource id match just a null key;
     * no notification is sent, so rows change only when the list next redraws.
     */
    public void setStates(HashMap<String, Boolean> states) {
		for (ActionItem actionItem : this.actionItems) {
			if (states.containsKey(actionItem.titleString)) {
				actionItem.setEnabled(states.get(actionItem.titleString));
			}
		}
	}

}
