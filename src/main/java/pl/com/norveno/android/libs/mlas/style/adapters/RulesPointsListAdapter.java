/*
 * Shows the rules of a point style as rows, each with a symbol preview and an options menu. It
 * changes those rules in place in the list it was given, so the style screen sees each change.
 * getView builds each row and wires its menu, through StyleOptionsDialogFragment, to edit the
 * symbol colour, copy, paste or delete. Copy only remembers the rule, and paste puts fresh copies
 * of its symbolizers into the target. Deleting goes through removeRuleMergingIntoOthers, which the
 * polygon adapter also calls, so the features of the removed rule fall back to row 0.
 */
package pl.com.norveno.android.libs.mlas.style.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.StyleOptionsDialogFragment;
import pl.com.norveno.android.libs.mlas.style.views.StylePointPreview;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.sld.filter.BinaryComparisonOperator;
import pl.com.norveno.android.sld.filter.BinaryLogicOperator;
import pl.com.norveno.android.sld.filter.FilterExpression;
import pl.com.norveno.android.sld.filter.PropertyIsEqualTo;
import pl.com.norveno.android.sld.filter.PropertyIsGreaterThan;
import pl.com.norveno.android.sld.filter.PropertyIsLessThanOrEqualTo;
import pl.com.norveno.android.sld.filter.PropertyIsNotEqualTo;
import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Rules of a point style (unique values or classification). Row 0 is the "others" rule. Each row
 * offers edit (the symbol colour), copy, paste and delete.
 */
public class RulesPointsListAdapter extends ArrayAdapter<Rule> {

	/**
	 * The same bundle key as the line adapter, so the options dialog reads the rule title under
	 * one name.
	 */
	public static String RULE_NAME = RulesLinesListAdapter.RULE_NAME;

	private final Context context;
	private final ArrayList<Rule> list;
	private final boolean isUniqueStyle;
	private StyleOptionsDialogFragment optionsFragment;
	/**
	 * The rule last chosen with copy, shared by all rows, and null until the first copy. A later
	 * paste reads its symbolizers at that moment, so edits made after copying are pasted too.
	 */
	private Rule copy = null;

	public RulesPointsListAdapter(Context context, ArrayList<Rule> list, boolean isUniqueStyle) {
		super(context, R.layout.layer_style_point_unique_value, list);
		this.context = context;
		this.list = list;
		this.isUniqueStyle = isUniqueStyle;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Rule getItem(int position) {
		return list.get(position);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so each call inflates a fresh row.
		View item = LayoutInflater.from(context).inflate(R.layout.layer_style_point_unique_value, parent, false);
		StylePointPreview preview = (StylePointPreview) item.findViewById(R.id.style_unique_point_preview);
		TextView name = (TextView) item.findViewById(R.id.style_unique_line_name);
		TextView namePrefix = (TextView) item.findViewById(R.id.style_unique_line_title_prefix);
		ImageButton options = (ImageButton) item.findViewById(R.id.style_unique_line_options_button);
		final Rule rule = list.get(position);
		if (!rule.getPointSymbolizers().isEmpty()) {
			// The last symbolizer is the main symbol. With two or more, the first is drawn as its
			// halo.
			preview.setPointSymbolizer(rule.getPointSymbolizers().get(rule.getPointSymbolizers().size() - 1));
			if (rule.getPointSymbolizers().size() > 1) {
				preview.setHaloSymbolizer(rule.getPointSymbolizers().get(0));
				preview.setHalo(true);
			}
		}
		if (position == 0) {
			namePrefix.setVisibility(View.GONE);
			name.setText(context.getString(R.string.style_unique_values_others));
		} else {
			namePrefix.setVisibility(isUniqueStyle ? View.GONE : View.VISIBLE);
			name.setText(rule.getTitle());
		}
		final StyleOptionsDialogFragment.Listener listener = new StyleOptionsDialogFragment.Listener() {
			@Override
			public void returnData(int requestCode) {
				// The request codes are the ids of the menu items in the options dialog.
				if (requestCode == R.id.style_options_edit) {
					editColor(rule);
				} else if (requestCode == R.id.style_options_copy) {
					copy = rule;
				} else if (requestCode == R.id.style_options_paste) {
					if (copy == null) {
						Toast.makeText(context, R.string.style_unable_to_paste, Toast.LENGTH_LONG).show();
					} else if (copy != rule) {
						rule.clearPointSymbolizers();
						for (PointSymbolizer symbolizer : copy.getPointSymbolizers()) {
							rule.addPointSymbolizer(copyOf(symbolizer));
						}
						notifyDataSetChanged();
					}
				} else if (requestCode == R.id.style_options_delete) {
					// Row 0 is the fallback rule for unmatched features and cannot be removed.
					if (position == 0) {
						Toast.makeText(context, R.string.style_unable_to_delete, Toast.LENGTH_LONG).show();
					} else {
						removeRuleMergingIntoOthers(list, position);
						notifyDataSetChanged();
					}
				}
				// Dismisses the dialog after any choice. optionsFragment holds the dialog opened
				// last, which is the one this listener belongs to.
				optionsFragment.dismiss();
			}
		};
		options.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle args = new Bundle();
				args.putString(RULE_NAME, rule.getTitle());
				optionsFragment = new StyleOptionsDialogFragment();
				optionsFragment.setListener(listener);
				optionsFragment.setArguments(args);
				optionsFragment.show(((Activity) context).getFragmentManager(), "dialog");
			}
		});
		preview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editColor(rule);
			}
		});
		return item;
	}

	private void editColor(final Rule rule) {
		if (rule.getPointSymbolizers().isEmpty()) {
			return;
		}
		// Only the main, last symbolizer's colour is edited, so a halo keeps its own colour.
		final PointSymbolizer main = rule.getPointSymbolizers().get(rule.getPointSymbolizers().size() - 1);
		new AmbilWarnaDialog(context, main.getPointColor(), false, new AmbilWarnaDialog.OnAmbilWarnaListener() {
			@Override
			public void onOk(AmbilWarnaDialog dialog, int color) {
				main.setPointColor(color);
				notifyDataSetChanged();
			}

			@Override
			public void onCancel(AmbilWarnaDialog dialog) {
			}
		}).show();
	}

	/**
	 * A separate symbolizer with the same settings, made through its parcel form, so that a
	 * colour edit of the pasted rule or of the copied one leaves the other as it is.
	 */
	private static PointSymbolizer copyOf(PointSymbolizer symbolizer) {
		Parcel parcel = Parcel.obtain();
		try {
			symbolizer.writeToParcel(parcel, 0);
			// Rewinds so that CREATOR reads from the start of what was just written.
			parcel.setDataPosition(0);
			return PointSymbolizer.CREATOR.createFromParcel(parcel);
		} finally {
			// In finally, so the parcel goes back to the pool even if reading throws.
			parcel.recycle();
		}
	}

	/**
	 * Removes the rule at position and hands the features it matched back to the "others" rule
	 * at 0: for unique values the "not equal" conditions of its values are dropped from "others";
	 * for classes its range is added to "others" with OR. When only "others" is left, it loses
	 * its filter.
	 */
	static void removeRuleMergingIntoOthers(ArrayList<Rule> list, int position) {
		Rule others = list.get(0);
		Rule removed = list.get(position);
		FilterExpression othersFilter = others.getFilter();
		// The unique-values style is recognised by the first condition of "others" being
		// PropertyIsNotEqualTo.
		if (othersFilter != null && !othersFilter.getAnyExpressions().isEmpty()
				&& othersFilter.getAnyExpressions().get(0) instanceof PropertyIsNotEqualTo) {
			ArrayList<BinaryComparisonOperator> toRemove = new ArrayList<BinaryComparisonOperator>();
			for (BinaryComparisonOperator op : removed.getFilter().getBinaryComparisonOperators()) {
				if (op instanceof PropertyIsEqualTo) {
					for (BinaryComparisonOperator base : othersFilter.getAnyExpressions()) {
						if (base instanceof PropertyIsNotEqualTo && op.getPropertyName().equals(base.getPropertyName())
								&& op.getPropertyValue().equals(base.getPropertyValue())) {
							toRemove.add(base);
						}
					}
				}
			}
			// Removed after the loops, because removing from the list being iterated would throw
			// ConcurrentModificationException.
			othersFilter.getAnyExpressions().removeAll(toRemove);
		} else if (othersFilter != null && removed.getFilter() != null) {
			othersFilter.addBinaryLogicOperator(BinaryLogicOperator.OR);
			// Counts the bounds of the removed class. With two, such as value > 10 and value <=
			// 20, they are grouped into an AND sub-expression, so the OR joins the whole range. A
			// single bound is joined to "others" directly.
			int bounds = 0;
			for (BinaryComparisonOperator op : removed.getFilter().getAnyExpressions()) {
				if (op instanceof PropertyIsLessThanOrEqualTo || op instanceof PropertyIsGreaterThan) {
					bounds++;
				}
			}
			FilterExpression range = new FilterExpression();
			for (BinaryComparisonOperator op : removed.getFilter().getAnyExpressions()) {
				if (op instanceof PropertyIsLessThanOrEqualTo || op instanceof PropertyIsGreaterThan) {
					if (bounds > 1) {
						range.addBinaryComparisonOperator(op);
					} else {
						othersFilter.addBinaryComparisonOperator(op);
					}
				}
			}
			if (bounds > 1) {
				range.addBinaryLogicOperator(BinaryLogicOperator.AND);
				othersFilter.addExpression(range);
			}
			others.setFilter(othersFilter);
		}
		list.remove(position);
		// With only "others" left, it must match every feature, so its filter is removed.
		if (list.size() == 1) {
			list.get(0).setFilter(null);
		}
	}
}
