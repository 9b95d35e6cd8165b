/*
 * A list adapter that shows the line-style rules of a layer style, one row per Rule, each with a
 * preview, a title and an options button. Position 0 is the catch-all "others" rule, whose filter
 * collects whatever the remaining rules do not match. The options dialog drives edit, copy, paste
 * and delete through one listener per row. Copy and paste share the copy field across rows, and
 * delete folds the removed rule's filter conditions back into rule 0. Editing opens
 * LayerStyleSingleLineLayout for result, so the context must be a LayerStyleActivity.
 */
package pl.com.norveno.android.libs.mlas.style.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.LayerStyleActivity;
import pl.com.norveno.android.libs.mlas.activities.LayerStyleSingleLineLayout;
import pl.com.norveno.android.libs.mlas.dialogs.StyleOptionsDialogFragment;
import pl.com.norveno.android.libs.mlas.style.views.LineStyle;
import pl.com.norveno.android.libs.mlas.style.views.StyleLineUniqueValuePreview;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.sld.filter.BinaryComparisonOperator;
import pl.com.norveno.android.sld.filter.BinaryLogicOperator;
import pl.com.norveno.android.sld.filter.FilterExpression;
import pl.com.norveno.android.sld.filter.PropertyIsEqualTo;
import pl.com.norveno.android.sld.filter.PropertyIsGreaterThan;
import pl.com.norveno.android.sld.filter.PropertyIsLessThanOrEqualTo;
import pl.com.norveno.android.sld.filter.PropertyIsNotEqualTo;

public class RulesLinesListAdapter extends ArrayAdapter<Rule> {

	Context context;
	public static String EDITED_RULE = "edited_rule";
	public static String EDITED_RULE_POSITION = "edited_rule_position";
	public static String RULE_NAME = "rule_name";

	StyleOptionsDialogFragment layerOptionsFragment;

	/**
	 * The adapter reads and mutates this list directly, so changes made here are visible to
	 * whoever passed it in.
	 */
	ArrayList<Rule> list;
	boolean isUniqueStyle;

	public RulesLinesListAdapter(Context context, ArrayList<Rule> list,
			boolean isUniqueStyle) {
		super(context, R.layout.layer_style_line_unique_value, list);
		this.context = context;
		this.list = list;
		this.isUniqueStyle = isUniqueStyle;
	}
	
	/**
	 * Called after a paste or delete has changed the rules, so the list view redraws.
	 */
	public void updateRuleList(){
		this.notifyDataSetChanged();
	}
	

	@Override
	public int getCount() {
		return this.list.size();
	}

	@Override
	public Rule getItem(int position) {
		return this.list.get(position);
	}

	/**
	 * Holds a reference to the rule last copied, shared by every row until another copy replaces
	 * it. Paste reads from it.
	 */
	private Rule copy = null;

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View item = inflater.inflate(R.layout.layer_style_line_unique_value,
				null);
		ViewHolder holder = new ViewHolder();
		holder.preview = (StyleLineUniqueValuePreview) item
				.findViewById(R.id.style_unique_line_preview);
		holder.name = (TextView) item.findViewById(R.id.style_unique_line_name);
		holder.namePrefix = (TextView) item
				.findViewById(R.id.style_unique_line_title_prefix);
		holder.options = (ImageButton) item
				.findViewById(R.id.style_unique_line_options_button);
		item.setTag(holder);
		// With two or more symbolizers, the first is drawn as an underlay and the second as the
		// line, shown dashed with colour. A single symbolizer is shown solid or dashed according
		// to its stroke.
		if (list.get(position).getLineSymbolizers().size() > 1) {
			holder.preview
					.setUnderlaySymbolizer(list.get(position)
							.getLineSymbolizers().get(0));
			holder.preview.setLineSymbolizer(list.get(position)
					.getLineSymbolizers().get(1));
			holder.preview.setLineStyle(LineStyle.DASHED_WITH_COLOR);

		} else if (list.get(position).getLineSymbolizers().get(0) != null) {
			holder.preview.setLineSymbolizer(list.get(position)
					.getLineSymbolizers().get(0));
			if (list.get(position).getLineSymbolizers().get(0).getStroke()
					.isSolidLine()) {
				holder.preview.setLineStyle(LineStyle.SOLID);
			} else {
				holder.preview.setLineStyle(LineStyle.DASHED);
			}
		}
		holder.preview.invalidate();
		// Row 0 always shows the "others" label instead of its title. Other rows hide the title
		// prefix only for unique-value styles.
		if (position == 0) {
			holder.namePrefix.setVisibility(View.GONE);
			holder.name.setText(getContext().getString(
					R.string.style_unique_values_others));
		} else {
			holder.namePrefix.setVisibility(isUniqueStyle ? View.GONE
					: View.VISIBLE);
			holder.name.setText(list.get(position).getTitle());
		}
		// Handles the option chosen for this row. Any chosen option dismisses the dialog
		// afterwards.
		final StyleOptionsDialogFragment.Listener x = new StyleOptionsDialogFragment.Listener() {
			@Override
			public void returnData(int requestCode) {
				if (requestCode == R.id.style_options_edit) {
					// edit
					Intent i = new Intent(getContext(),
							LayerStyleSingleLineLayout.class);
					// Passes the rule's symbolizers and its position, using request code 1234, so
					// the result can be matched to this row.
					i.putParcelableArrayListExtra(EDITED_RULE, (ArrayList<LineSymbolizer>) list.get(position).getLineSymbolizers());
					i.putExtra(EDITED_RULE_POSITION, position);
					((LayerStyleActivity) context).startActivityForResult(i, 1234);
				} else if (requestCode == R.id.style_options_copy) {
					copy = list.get(position);

				} else if (requestCode == R.id.style_options_paste) {
					if(copy == null)
					{
						Toast.makeText(context, R.string.style_unable_to_paste, Toast.LENGTH_LONG).show();
					}
					else if(copy!=list.get(position)){
						if(copy.getLineSymbolizers()!=null){
							list.get(position).clearLineSymbolizers();
								for(LineSymbolizer lineSym : copy.getLineSymbolizers()){	
									
									list.get(position).addLineSymbolizer(lineSym);
								}							
						}	
						updateRuleList();
					}
					
				} else if (requestCode == R.id.style_options_delete) {
					// Rule 0 cannot be deleted, because it holds the complement of all other
					// rules.
					if (position == 0) {
						Toast.makeText(context, R.string.style_unable_to_delete, Toast.LENGTH_LONG).show();
					} else {
						// Unique-value style: rule 0 lists each excluded value as a not-equal
						// condition. Each not-equal condition that matches an equal-to condition
						// of the deleted rule on property and value is removed, so that value
						// falls back to "others".
						if (list.get(0).getFilter().getAnyExpressions().get(0) instanceof PropertyIsNotEqualTo) {
							ArrayList<BinaryComparisonOperator> toRemove = new ArrayList<BinaryComparisonOperator>();
							for(BinaryComparisonOperator op : list.get(position).getFilter().getBinaryComparisonOperators()){
								if(op instanceof PropertyIsEqualTo){
									for(BinaryComparisonOperator opBase : list.get(0).getFilter().getAnyExpressions()){
										if(opBase instanceof PropertyIsNotEqualTo){
											if(op.getPropertyName().equals(opBase.getPropertyName()) && op.getPropertyValue().equals(opBase.getPropertyValue())){
												toRemove.add(opBase);
											}
										}
									}
								}
							}
							// Removal happens after the scan so the loop does not modify the list
							// it is iterating.
							for(BinaryComparisonOperator rem: toRemove){
								list.get(0).getFilter().getAnyExpressions().remove(rem);
							}
						}
						else
						{
							// Range style: the deleted rule's range is ORed into rule 0. For
							// example, a rule with > 10 and <= 20 gives numbers = 2, so both
							// conditions go into a nested expression joined by AND. A rule with a
							// single bound is added directly.
							FilterExpression fe  = list.get(0).getFilter();
							fe.addBinaryLogicOperator(BinaryLogicOperator.OR);
							int numbers = 0;
							for(BinaryComparisonOperator x : list.get(position).getFilter().getAnyExpressions())
							{
								if(x instanceof PropertyIsLessThanOrEqualTo || x instanceof PropertyIsGreaterThan) {
									numbers++;
								}
							}
							FilterExpression fe2 = new FilterExpression();
							for(BinaryComparisonOperator x : list.get(position).getFilter().getAnyExpressions())
							{
								if(x instanceof PropertyIsLessThanOrEqualTo || x instanceof PropertyIsGreaterThan){
									if(numbers>1) fe2.addBinaryComparisonOperator(x);
									else fe.addBinaryComparisonOperator(x);
								}									
							}
							if(numbers>1){
								fe2.addBinaryLogicOperator(BinaryLogicOperator.AND);
								fe.addExpression(fe2);
							}
							list.get(0).setFilter(fe);							
						}
						
						list.remove(position);
						// Once only the "others" rule is left, it has nothing to exclude, so its
						// filter is cleared and it matches everything.
						if(list.size() == 1){
							list.get(0).setFilter(null);
						}
						updateRuleList();
					}
				}
				// Uses the dialog field set by the most recent options click.
				layerOptionsFragment.dismiss();

			}
		};
		holder.options.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle args = new Bundle();
				// The dialog receives the rule's title, and x is the callback for its result.
				args.putString(RULE_NAME, list.get(position).getTitle());
				layerOptionsFragment = new StyleOptionsDialogFragment();
				layerOptionsFragment.setListener(x);
				layerOptionsFragment.setArguments(args);
				layerOptionsFragment.show(
						((Activity) RulesLinesListAdapter.this.context)
								.getFragmentManager(), "dialog");
			}
		});
		
		holder.preview.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// edit
				Intent i = new Intent(getContext(),
						LayerStyleSingleLineLayout.class);
				// Tapping the preview starts the same edit flow as the Edit option.
				i.putParcelableArrayListExtra(EDITED_RULE, (ArrayList<LineSymbolizer>) list.get(position).getLineSymbolizers());
				i.putExtra(EDITED_RULE_POSITION, position);
				((LayerStyleActivity) context).startActivityForResult(i, 1234);
			}
		});

		return item;
	}

	class ViewHolder {
		TextView name;
		TextView namePrefix;
		StyleLineUniqueValuePreview preview;
		ImageButton options;
	}
}
