/*
 * Shows the rules of a polygon style as rows, each with a fill and outline preview and an options
 * menu, changing the given list in place. Copy, paste and delete work as in the point adapter, and
 * delete uses that adapter's removeRuleMergingIntoOthers. Editing happens elsewhere: edit sends
 * the rule's symbolizers and row position to LayerStyleSinglePolygonLayout for a result. The
 * context must be an Activity, because both the dialog and the edit screen are started from it.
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
import pl.com.norveno.android.libs.mlas.activities.LayerStyleSinglePolygonLayout;
import pl.com.norveno.android.libs.mlas.dialogs.StyleOptionsDialogFragment;
import pl.com.norveno.android.libs.mlas.style.views.FillStyle;
import pl.com.norveno.android.libs.mlas.style.views.LineStyle;
import pl.com.norveno.android.libs.mlas.style.views.StylePolygonPreview;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.Rule;

/**
 * Rules of a polygon style (unique values or classification). Row 0 is the "others" rule. Edit
 * opens the single polygon style screen (request 1234), whose result the style screen puts back
 * through updateAdapter.
 */
public class RulesPolygonsListAdapter extends ArrayAdapter<Rule> {

	/**
	 * The request code for startActivityForResult. The host activity tells this result apart by
	 * it.
	 */
	public static final int EDIT_RULE_REQUEST = 1234;

	private final Context context;
	private final ArrayList<Rule> list;
	private final boolean isUniqueStyle;
	private StyleOptionsDialogFragment optionsFragment;
	private Rule copy = null;

	public RulesPolygonsListAdapter(Context context, ArrayList<Rule> list, boolean isUniqueStyle) {
		super(context, R.layout.layer_style_polygon_unique_value, list);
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
		View item = LayoutInflater.from(context).inflate(R.layout.layer_style_polygon_unique_value, parent, false);
		StylePolygonPreview preview = (StylePolygonPreview) item.findViewById(R.id.style_unique_polygon_preview);
		TextView name = (TextView) item.findViewById(R.id.style_unique_line_name);
		TextView namePrefix = (TextView) item.findViewById(R.id.style_unique_line_title_prefix);
		ImageButton options = (ImageButton) item.findViewById(R.id.style_unique_line_options_button);
		final Rule rule = list.get(position);
		if (!rule.getPolygonSymbolizers().isEmpty()) {
			// The last symbolizer is the main one. Its no-fill and pattern-fill flags pick the
			// FillStyle, and no fill is checked first.
			PolygonSymbolizer main = rule.getPolygonSymbolizers().get(rule.getPolygonSymbolizers().size() - 1);
			preview.setPolygonSymbolizer(main);
			preview.setFillStyle(main.hasNoFill() ? FillStyle.NONE : main.hasPatternFill() ? FillStyle.PATTERN : FillStyle.SOLID);
			// With two or more symbolizers, the first is an underline and the outline is shown
			// dashed over it, whatever the main stroke is. Otherwise the main stroke picks NONE,
			// SOLID or DASHED, checked in that order.
			if (rule.getPolygonSymbolizers().size() > 1) {
				preview.setUnderlineSymbolizer(rule.getPolygonSymbolizers().get(0));
				preview.setStrokeStyle(LineStyle.DASHED_WITH_COLOR);
			} else {
				preview.setStrokeStyle(main.hasNoStroke() ? LineStyle.NONE
						: main.hasSolidStroke() ? LineStyle.SOLID : LineStyle.DASHED);
			}
		}
		if (position == 0) {
			namePrefix.setVisibility(View.GONE);
			name.setText(context.getString(R.string.style_unique_values_others));
		} else {
			namePrefix.setVisibility(isUniqueStyle ? View.GONE : View.VISIBLE);
			name.setText(rule.getTitle());
		}
		final StyleOptionsDialogFragment.Listener listener =
				new StyleOptionsDialogFragment.Listener() {
			@Override
			public void returnData(int requestCode) {
				if (requestCode == R.id.style_options_edit) {
					edit(position);
				} else if (requestCode == R.id.style_options_copy) {
					copy = rule;
				} else if (requestCode == R.id.style_options_paste) {
					if (copy == null) {
						Toast.makeText(context, R.string.style_unable_to_paste, Toast.LENGTH_LONG).show();
					} else if (copy != rule) {
						rule.clearPolygonSymbolizers();
						for (PolygonSymbolizer symbolizer : copy.getPolygonSymbolizers()) {
							rule.addPolygonSymbolizer(symbolizer);
						}
						notifyDataSetChanged();
					}
				} else if (requestCode == R.id.style_options_delete) {
					// Row 0 is the fallback rule and cannot be removed.
					if (position == 0) {
						Toast.makeText(context, R.string.style_unable_to_delete, Toast.LENGTH_LONG).show();
					} else {
						RulesPointsListAdapter.removeRuleMergingIntoOthers(list, position);
						notifyDataSetChanged();
					}
				}
				optionsFragment.dismiss();
			}
		};
		options.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle args = new Bundle();
				args.putString(RulesLinesListAdapter.RULE_NAME, rule.getTitle());
				optionsFragment = new StyleOptionsDialogFragment();
				optionsFragment.setListener(listener);
				optionsFragment.setArguments(args);
				optionsFragment.show(((Activity) context).getFragmentManager(), "dialog");
			}
		});
		// Tapping the preview does the same as the Edit menu item.
		preview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				edit(position);
			}
		});
		return item;
	}

	private void edit(int position) {
		Intent intent = new Intent(context, LayerStyleSinglePolygonLayout.class);
		// The symbolizers travel as a parcelable list, so the edit screen works on its own copies.
		// The position goes with them so that the result can be put back into the same rule.
		intent.putParcelableArrayListExtra(RulesLinesListAdapter.EDITED_RULE,
				new ArrayList<PolygonSymbolizer>(list.get(position).getPolygonSymbolizers()));
		intent.putExtra(RulesLinesListAdapter.EDITED_RULE_POSITION, position);
		((Activity) context).startActivityForResult(intent, EDIT_RULE_REQUEST);
	}
}
