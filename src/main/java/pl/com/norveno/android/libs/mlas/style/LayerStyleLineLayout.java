/*
 * Builds a three-tab editor (style, label, scale) for the rules of a line layer and writes the
 * user's edits back into those rules. The constructor reads the first rule: its optional text
 * symbolizer and its one or two line symbolizers, which become an underlay and a main line. A
 * first rule with a filter expression opens a list mode for unique values or classification,
 * backed by RulesLinesListAdapter. Any other rule opens a single-rule mode with controls for
 * colour, dash style and width, plus a live preview. Listeners change the shared symbolizers
 * directly, and prepareStyledRule then copies scale limits and label settings into the rules and
 * returns them.
 */
package pl.com.norveno.android.libs.mlas.style;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.libs.commons.views.ClearableInstantAutoComplete;
import pl.com.norveno.android.libs.commons.views.InstantAutoComplete;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.style.adapters.RulesLinesListAdapter;
import pl.com.norveno.android.libs.mlas.style.views.LineStyle;
import pl.com.norveno.android.libs.mlas.style.views.StyleLabelPreview;
import pl.com.norveno.android.libs.mlas.style.views.StyleLinePreview;
import pl.com.norveno.android.sld.BaseSymbolizer;
import pl.com.norveno.android.sld.LabelContent;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.sld.Stroke;
import pl.com.norveno.android.sld.TextSymbolizer;
import pl.com.norveno.android.sld.filter.FilterExpression;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * One instance serves as click listener and text watcher for all of its buttons and auto-complete
 * fields, so onClick and afterTextChanged tell the sources apart by view id or by the text that
 * changed.
 */
public class LayerStyleLineLayout extends StylerView implements View.OnClickListener, TextWatcher {
	private static final LineStyle DEFAULT_LINE_STYLE = LineStyle.SOLID;

	private static final int MIN_FONT_SIZE = 24;
	private static final int MIN_HALO_SIZE = 3;
	/**
	 * Static, so every instance of the editor shares it. It keeps the last halo radius the
	 * controls applied, and turning the contour off does not reset it, so turning the contour back
	 * on restores that radius.
	 */
	private static int currentHaloSize = 0;
	private static final int MIN_LINE_WIDTH = 0;
	private static final int DEFAULT_UNDERLAY_COLOR = Color.BLACK;
	/**
	 * Dash intervals for DashPathEffect, given as on/off lengths: {1, 0} has no gap and draws a
	 * continuous line, while {30, 30} alternates 30-unit dashes with 30-unit gaps.
	 */
	private static final float[] STYLER_SOLID_LINE = { 1.0f, 0.0f };
	private static final float[] STYLER_DASHED_LINE = { 30.0f, 30.0f };

	private InstantAutoComplete labelField;
	private InstantAutoComplete labelContour;
	private LinearLayout labelSettings;
	private RelativeLayout mLabelHaloColor;
	private RelativeLayout mLabelHaloRadius;

	private View mSecondLineColorView;
	private View mLineColorView;
	private View mLabelColorView;
	private View mLabelContourColorView;
	private RelativeLayout mSecondLineColor;
	private RelativeLayout mLineColor;
	private RelativeLayout mLabelColor;
	private ArrayAdapter<String> mLineStyleAdapter;
	private InstantAutoComplete lineStyleTextView;
	TabHost mTabHost;
	private ArrayAdapter<String> mVisibilityStyleAdapterAbove;
	private ArrayAdapter<String> mVisibilityStyleAdapterUnder;

	private SeekBar mLineWidth;
	private SeekBar mFontSize;
	private SeekBar mHaloSize;

	private StyleLinePreview linePreview;
	private StyleLabelPreview labelPreview;
	private TextView lineWidthInPx;
	private TextView fontSizeValue;
	private TextView haloSizeValue;
	private ClearableInstantAutoComplete visibilityAbove;
	private ClearableInstantAutoComplete visibilityUnder;

	/**
	 * Starts as SOLID. updatePreview replaces it with the style read from the line symbolizer, and
	 * afterTextChanged replaces it when the user picks a style.
	 */
	private LineStyle mSelectedLineStyle = DEFAULT_LINE_STYLE;

	/**
	 * Drawn beneath lineSymbolizer. prepareStyledRule puts it into the rule only for
	 * DASHED_WITH_COLOR, where its colour shows through the gaps between dashes.
	 */
	private LineSymbolizer underlaySymbolizer;

	private LineSymbolizer lineSymbolizer;
	private TextSymbolizer textSymbolizer;
	private ArrayList<Rule> mRules;
	private String styleSolidText;
	private String styleDashedText;
	private String styleDashedWithColorText;

	/**
	 * True when the rule arrived with two line symbolizers. updatePreview uses it to tell
	 * DASHED_WITH_COLOR apart from plain DASHED.
	 */
	boolean secondColorDefined;
	RulesLinesListAdapter adapter;
	TextView column_name;
	ArrayList<String> attributes;

	LinearLayout view;

	private static final int SIMPLE_STYLE = 0;
	private static final int UNIQUE_VALUES = 1;
	private static final int CLASSIFICATION = 2;

	Boolean bold = false;
	Boolean italic = false;
	Button textButtonBold;
	Button textButtonItalic;

	/**
	 * Stays -1 until one of the prepareView overloads sets SIMPLE_STYLE, UNIQUE_VALUES or
	 * CLASSIFICATION. prepareStyledRule picks its branch from this value.
	 */
	int styleType = -1;

	String tabelName;

	/**
	 * The rules list must not be null and must hold at least one rule, because the first rule is
	 * read right away and an empty list makes get(0) throw.
	 */
	public LayerStyleLineLayout(Context context, ArrayList<Rule> rules, ArrayList<String> attributes, String tabelName) {
		super(context);
		this.tabelName = tabelName;
		if (rules == null) {
			throw new IllegalArgumentException("Null rule passed as argument");
		}

		// Only the first text symbolizer of the first rule is edited. Null means the rule has no
		// label yet.
		this.textSymbolizer = rules.get(0).getTextSymbolizers().size() > 0 ? rules.get(0).getTextSymbolizers().get(0)
				: null;
		this.attributes = attributes;

		inflate(context, R.layout.layer_line, this);
		// Must be assigned before setScale, which reads the scale limits of the first rule.
		mRules = rules;

		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();

		mTabHost.addTab(mTabHost.newTabSpec(context.getString(R.string.styler_label_style))
				.setIndicator(context.getString(R.string.styler_label_style)).setContent(R.id.layer_style_line));
		mTabHost.addTab(mTabHost.newTabSpec(context.getString(R.string.styler_label_label))
				.setIndicator(context.getString(R.string.styler_label_label)).setContent(R.id.layer_style_label));
		mTabHost.addTab(mTabHost.newTabSpec(context.getString(R.string.styler_label_scale))
				.setIndicator(context.getString(R.string.styler_label_scale)).setContent(R.id.layer_style_scale));

		LayoutInflater inflater = LayoutInflater.from(context);
		view = (LinearLayout) findViewById(R.id.layer_style_line);

		// Label and scale controls are set up before the line symbolizers are resolved. Setting
		// the label field's text here already runs afterTextChanged, which reads lineSymbolizer
		// only when it has to create a new text symbolizer.
		intTextSymbolizerControls(context);
		setScale(context);

		List<LineSymbolizer> lineSymbolizers = mRules.get(0).getLineSymbolizers();

		// Only one or two line symbolizers are accepted. With two, index 0 is the underlay and
		// index 1 is the main line, the same order prepareStyledRule writes back.
		if ((lineSymbolizers.isEmpty()) || (lineSymbolizers.size() > 2)) {
			throw new IllegalArgumentException("Cannot edit rule with no or more than 2 symbolizers");
		}
		if (lineSymbolizers.size() == 1) {
			// With a single symbolizer, a fresh underlay is created with the same SLD name and
			// scale range, so both modes can work on two symbolizers.
			lineSymbolizer = lineSymbolizers.get(0);
			underlaySymbolizer = new LineSymbolizer(lineSymbolizer.getSldName(), lineSymbolizer.getMinScale(),
					lineSymbolizer.getMaxScale());
			secondColorDefined = false;
		} else {
			underlaySymbolizer = lineSymbolizers.get(0);
			lineSymbolizer = lineSymbolizers.get(1);
			secondColorDefined = true;
		}

		// Normalises the underlay before any control reads it.
		makeUnderlayDefault(underlaySymbolizer, lineSymbolizer);

		// A filter expression on the first rule means the rules are per-value or per-class, so the
		// list layout is shown instead of the single-line controls.
		if (mRules.get(0).getRuleFilterExpression() != null) { // unique values
																// and
																// classification
			RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.layer_style_list, null);
			this.view.addView(layout);
			column_name = (TextView) findViewById(R.id.column_name);

			column_name.setText(FilterExpression.getFilterProrertyName(mRules.get(0).getFilter()));
			prepareView(context, this.mRules);
		} else {
			LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.layer_style_line, null);
			this.view.addView(layout);
			prepareView(context);
		}
	}

	/**
	 * Picks UNIQUE_VALUES or CLASSIFICATION from FilterExpression.getFilterType and sets the
	 * activity title to match, so the context must be an Activity. The list then shows every rule
	 * through RulesLinesListAdapter.
	 */
	private void prepareView(Context context, ArrayList<Rule> rules) {
		if (FilterExpression.getFilterType(rules.get(0).getFilter()) == true) {
			this.styleType = UNIQUE_VALUES;
			((Activity) context).setTitle(getResources().getString(R.string.style_unique_values));
		} else {
			this.styleType = CLASSIFICATION;
			((Activity) context).setTitle(getResources().getString(R.string.style_classification));
		}

		ListView listView = (ListView) findViewById(android.R.id.list);

		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					// While a finger is down, the parent may not intercept the gesture, so an
					// enclosing scrolling container does not take the list's scroll. Releasing the
					// finger allows interception again.
					v.getParent().requestDisallowInterceptTouchEvent(true);
					break;
				case MotionEvent.ACTION_UP:
					v.getParent().requestDisallowInterceptTouchEvent(false);
					break;
				}
				// The event is handed to the list itself, and returning true marks it as consumed
				// by this listener.
				v.onTouchEvent(event);
				return true;
			}
		});
		adapter = new RulesLinesListAdapter(context, rules, styleType == UNIQUE_VALUES ? true : false);
		listView.setAdapter(adapter);
	}

	/**
	 * Single-rule mode: connects the preview, the colour rows, the line-style dropdown and the
	 * width bar to lineSymbolizer and underlaySymbolizer.
	 */
	private void prepareView(Context context) {
		this.styleType = SIMPLE_STYLE;
		((Activity) context).setTitle(getResources().getString(R.string.style_simple));
		mSecondLineColorView = findViewById(R.id.style_line_second_color_view);
		mLineColorView = findViewById(R.id.style_line_color_view);

		linePreview = (StyleLinePreview) findViewById(R.id.style_line_preview);
		linePreview.setLineSymbolizer(lineSymbolizer);
		linePreview.setUnderlaySymbolizer(underlaySymbolizer);
		mLineColor = (RelativeLayout) findViewById(R.id.style_line_color);
		mLineColor.setOnClickListener(this);
		styleSolidText = context.getString(R.string.style_line_solid);
		styleDashedText = context.getString(R.string.style_line_dashed);
		styleDashedWithColorText = context.getString(R.string.style_line_dashed_with_color);

		lineStyleTextView = (InstantAutoComplete) findViewById(R.id.style_line_style);

		mLineStyleAdapter = new ArrayAdapter<String>(context, R.layout.dropdown_item, new ArrayList<String>());

		// The order of these three labels is the order shown in the dropdown. afterTextChanged
		// maps a chosen label back to a LineStyle by comparing text.
		mLineStyleAdapter.add(styleSolidText);
		mLineStyleAdapter.add(styleDashedText);
		mLineStyleAdapter.add(styleDashedWithColorText);
		lineStyleTextView.setAdapter(mLineStyleAdapter);
		// The watcher is attached before setInitialLineStyleValue sets the text, so that initial
		// text also passes through afterTextChanged and setLineStyle.
		lineStyleTextView.addTextChangedListener(this);

		mLineWidth = (SeekBar) findViewById(R.id.style_line_width_bar);
		lineWidthInPx = (TextView) findViewById(R.id.style_line_width_in_px);
		mLineWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Width is applied both to each Paint, which the preview uses, and to each
				// symbolizer's stroke, which is saved, and both lines get the same width. Progress
				// 4 therefore gives width 4, since the offset is 0.
				progress += MIN_LINE_WIDTH;
				lineWidthInPx
						.setText(String.valueOf(progress) + getResources().getString(R.string.layer_label_size_px));
				lineSymbolizer.getLineStrokePaint().setStrokeWidth(progress);
				underlaySymbolizer.getLineStrokePaint().setStrokeWidth(progress);
				lineSymbolizer.setStrokeWidth(progress);
				underlaySymbolizer.setStrokeWidth(progress);
				linePreview.invalidate();
			}
		});

		mSecondLineColor = (RelativeLayout) findViewById(R.id.style_line_second_color);
		mSecondLineColor.setOnClickListener(this);

		// updatePreview first works out mSelectedLineStyle from the symbolizers, and only then
		// does setInitialLineStyleValue show the matching label.
		updatePreview(secondColorDefined);
		setInitialLineStyleValue();
	}

	/**
	 * Connects the label tab. When a text symbolizer exists, its first label column, contour,
	 * colours, size, bold and italic are loaded into the controls. Otherwise the field shows the
	 * "none" entry.
	 */
	private void intTextSymbolizerControls(Context context) { // font
																// properties
		labelPreview = (StyleLabelPreview) findViewById(R.id.style_label_preview);
		labelField = (InstantAutoComplete) findViewById(R.id.layer_label_field);
		// Attached before the setText calls below, so the initial value goes through
		// afterTextChanged and shows or hides the label settings.
		labelField.addTextChangedListener(this);
		labelContour = (InstantAutoComplete) findViewById(R.id.layer_label_contour);
		mLabelHaloColor = (RelativeLayout) findViewById(R.id.layer_label_contour_color);
		mLabelHaloRadius = (RelativeLayout) findViewById(R.id.layer_label_holo_radius_view);
		labelSettings = (LinearLayout) findViewById(R.id.layer_label_settings);
		mLabelColorView = findViewById(R.id.layer_label_color_view);
		mLabelContourColorView = findViewById(R.id.layer_label_contour_color_view);
		mLabelColor = (RelativeLayout) findViewById(R.id.layer_label_color);
		mFontSize = (SeekBar) findViewById(R.id.layer_label_size_bar);
		fontSizeValue = (TextView) findViewById(R.id.layer_label_size_bar_in_px);
		mHaloSize = (SeekBar) findViewById(R.id.layer_label_halo_size);
		haloSizeValue = (TextView) findViewById(R.id.layer_label_holo_in_px);
		textButtonBold = (Button) findViewById(R.id.buttonBolt);
		textButtonBold.setOnClickListener(this);

		textButtonItalic = (Button) findViewById(R.id.buttonItalic);
		textButtonItalic.setOnClickListener(this);

		if (this.textSymbolizer != null) {
			labelPreview.setLabelSymbolizer(textSymbolizer);
			// Requires the existing label content to have at least one column, because get(0)
			// throws on an empty list.
			labelField.setText(textSymbolizer.getLabelContent().getLabelColumns().get(0));
			setInitialTextSymbolizer();
		} else {
			labelField.setText(getResources().getString(R.string.layer_label_none)); // set
																						// default
		}

		List<String> labelSuggestions = new ArrayList<String>();
		// The "none" entry comes first in the suggestions, followed by the attribute names, which
		// are the selectable label columns.
		labelSuggestions.add(getResources().getString(R.string.layer_label_none));
		labelSuggestions.addAll(attributes);

		ArrayAdapter<String> labelFieldAdapter = new ArrayAdapter<String>(context, R.layout.dropdown_item,
				new ArrayList<String>(labelSuggestions));
		labelField.setAdapter(labelFieldAdapter);

		List<String> labelContourSuggestions = new ArrayList<String>();
		labelContourSuggestions.add(getResources().getString(R.string.layer_label_without_contour));
		labelContourSuggestions.add(getResources().getString(R.string.layer_label_with_contour));

		ArrayAdapter<String> labelContourAdapter = new ArrayAdapter<String>(context, R.layout.dropdown_item,
				new ArrayList<String>(labelContourSuggestions));
		labelContour.setAdapter(labelContourAdapter);
		// Attached only here, so the contour text set during setInitialTextSymbolizer above does
		// not fire afterTextChanged. Later calls from afterTextChanged do fire it.
		labelContour.addTextChangedListener(this);
	}

	/**
	 * A minimum scale of 0 and a maximum of Float.MAX_VALUE count as "no limit" and leave the
	 * fields empty, and prepareStyledRule turns empty fields back into those values. Other limits
	 * are shown without decimals, so 25000.0 becomes "25000".
	 */
	private void setScale(Context context) {
		// for visibility
		visibilityAbove = (ClearableInstantAutoComplete) findViewById(R.id.layer_style_visibility_above);
		mVisibilityStyleAdapterAbove = new ArrayAdapter<String>(context, R.layout.dropdown_item, new ArrayList<String>());
		mVisibilityStyleAdapterAbove.addAll(context.getResources().getStringArray(R.array.scaleArray));
		visibilityAbove.setAdapter(mVisibilityStyleAdapterAbove);
		if (mRules.get(0).getMinScale() != 0.0f) {
			visibilityAbove.setText(
					String.format(Locale.ENGLISH, "%.0f", mRules.get(0).getMinScale()));
		}

		visibilityUnder = (ClearableInstantAutoComplete) findViewById(R.id.layer_style_visibility_under);
		mVisibilityStyleAdapterUnder = new ArrayAdapter<String>(context, R.layout.dropdown_item, new ArrayList<String>());
		mVisibilityStyleAdapterUnder.addAll(context.getResources().getStringArray(R.array.scaleArray));
		visibilityUnder.setAdapter(mVisibilityStyleAdapterUnder);
		if (mRules.get(0).getMaxScale() != Float.MAX_VALUE) {
			visibilityUnder.setText(
					String.format(Locale.ENGLISH, "%.0f", mRules.get(0).getMaxScale()));
		}
	}

	/**
	 * The underlay keeps its existing stroke colour, or black when it has no stroke. It takes its
	 * width from the main line's Paint and is always made solid, so it fills the gaps of a dashed
	 * main line.
	 */
	private void makeUnderlayDefault(LineSymbolizer underlay, LineSymbolizer line) {
		int underlayColor = DEFAULT_UNDERLAY_COLOR;
		if (underlay.getStroke() != null) {
			underlayColor = underlay.getStroke().getStrokeColor();
		}
		Stroke stroke = new Stroke();
		stroke.setStrokeWidth(line.getLineStrokePaint().getStrokeWidth());
		stroke.setStrokeColor(underlayColor);
		underlay.setStroke(stroke);

		makeLineSolid(underlay);
	}

	/**
	 * Copies the text symbolizer's state into the label controls and attaches their listeners. It
	 * runs once from intTextSymbolizerControls, or later from afterTextChanged when a label column
	 * is first chosen.
	 */
	private void setInitialTextSymbolizer() { // properties of text
		if (this.textSymbolizer.getLabelHaloRadius() != 0) {
			mLabelHaloColor.setVisibility(View.VISIBLE);
			mLabelHaloRadius.setVisibility(View.VISIBLE);
			labelContour.setText(getResources().getString(R.string.layer_label_with_contour));
		} else {
			mLabelHaloColor.setVisibility(View.GONE);
			mLabelHaloRadius.setVisibility(View.GONE);
			textSymbolizer.setLabelHaloRadius(0);
			labelContour.setText(getResources().getString(R.string.layer_label_without_contour));
		}
		// A radius of 0 here makes a later switch to "with contour" use MIN_HALO_SIZE.
		currentHaloSize = (int) this.textSymbolizer.getLabelHaloRadius();

		if (textSymbolizer.getLabelFontStyle().equals("italic")) {
			textButtonItalic.setBackgroundColor(getResources().getColor(R.color.flat_button_selected_background));
			italic = true;
		} else {
			textButtonItalic.setBackgroundColor(getResources().getColor(R.color.flat_button_default_background));
			italic = false;
		}

		if (textSymbolizer.getLabelFontWeight().equals("bold")) {
			textButtonBold.setBackgroundColor(getResources().getColor(R.color.flat_button_selected_background));
			bold = true;
		} else {
			textButtonBold.setBackgroundColor(getResources().getColor(R.color.flat_button_default_background));
			bold = false;
		}

		mLabelColor.setOnClickListener(this);
		mLabelColorView.setBackgroundColor(textSymbolizer.getLabelColor());
		mLabelHaloColor.setOnClickListener(this);
		mLabelContourColorView.setBackgroundColor(textSymbolizer.getLabelHaloColor());

		// The shown size is a third of the font size: a font size of 36 shows as 12.
		fontSizeValue.setText((Math.round(textSymbolizer.getLabelFontSize() / 3))
				+ getResources().getString(R.string.layer_label_size_px));
		// The bar's progress is the font size minus MIN_FONT_SIZE, so 36 becomes progress 12, and
		// moving back adds 24 again.
		mFontSize.setProgress(Math.round(this.textSymbolizer.getLabelFontSize() - MIN_FONT_SIZE));
		mFontSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				progress += MIN_FONT_SIZE;
				textSymbolizer.setLabelFontSize(progress);
				fontSizeValue.setText(String.valueOf(progress / 3)
						+ getResources().getString(R.string.layer_label_size_px));
				// Passing the symbolizer to the preview again is what refreshes the label preview
				// after a size change.
				labelPreview.setLabelSymbolizer(textSymbolizer);
			}
		});

		// With no halo the text shows 1. Otherwise it shows a third of the radius, so a radius of
		// 9 shows 3.
		haloSizeValue.setText(String.valueOf((currentHaloSize == 0) ? 1 : currentHaloSize / 3)
				+ getResources().getString(R.string.layer_label_size_px));

		// Progress is (radius - 3) / 3, so a radius of 9 gives progress 2. A radius of 0 gives (0
		// - 3) / 3, which is -1 in integer division.
		mHaloSize.setProgress(((Math.round(textSymbolizer.getLabelHaloRadius()) - MIN_HALO_SIZE) / 3));
		mHaloSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Bar changes take effect only while the contour field reads "with contour".
				// Otherwise the radius is left as it is.
				if (labelContour.getText().toString()
						.equals(getResources().getString(R.string.layer_label_with_contour))) {
					// Reverses the mapping above: progress 2 becomes 2 * 3 + 3 = 9, which shows as
					// 3.
					progress = progress * 3;
					progress += MIN_HALO_SIZE;

					textSymbolizer.setLabelHaloRadius(progress);
					currentHaloSize = progress;
					haloSizeValue.setText(String.valueOf(progress / 3)
							+ getResources().getString(R.string.layer_label_size_px));
					labelPreview.invalidate();
				}
			}
		});
	}

	/**
	 * Shows the dropdown label for mSelectedLineStyle. Any style other than SOLID or DASHED falls
	 * to the dashed-with-colour label.
	 */
	private void setInitialLineStyleValue() {
		if (LineStyle.SOLID.equals(mSelectedLineStyle)) {
			lineStyleTextView.setText(styleSolidText);
		} else if (LineStyle.DASHED.equals(mSelectedLineStyle)) {
			lineStyleTextView.setText(styleDashedText);
		} else {
			lineStyleTextView.setText(styleDashedWithColorText);
		}
	}

	/**
	 * DASHED and DASHED_WITH_COLOR both use the dashed pattern and differ only in whether the
	 * second-colour row is visible and in what prepareStyledRule saves.
	 */
	private void setLineStyle() {
		if (LineStyle.SOLID.equals(mSelectedLineStyle)) {
			makeLineSolid(lineSymbolizer);
		} else {
			makeLineDashed(lineSymbolizer);
		}
		linePreview.animatedSetLineStyle(mSelectedLineStyle);
		if (LineStyle.DASHED_WITH_COLOR.equals(mSelectedLineStyle)) {
			mSecondLineColor.setVisibility(View.VISIBLE);
		} else {
			mSecondLineColor.setVisibility(View.GONE);
		}
	}

	private void makeLineSolid(LineSymbolizer line) {
		line.setStrokeDashArray(STYLER_SOLID_LINE);
		line.getLineStrokePaint().setPathEffect(new DashPathEffect(STYLER_SOLID_LINE, 0));
	}

	private void makeLineDashed(LineSymbolizer line) {
		line.setStrokeDashArray(STYLER_DASHED_LINE);
		line.getLineStrokePaint().setPathEffect(new DashPathEffect(STYLER_DASHED_LINE, 0));
	}

	private void updatePreview(boolean secondColorDefined) {
		// Loads the bar and labels from the main line's Paint. The width is cast to int, so 2.7
		// shows as 2.
		mLineWidth.setProgress((int) lineSymbolizer.getLineStrokePaint().getStrokeWidth() + MIN_LINE_WIDTH);
		lineWidthInPx.setText(String.valueOf((int) lineSymbolizer.getLineStrokePaint().getStrokeWidth())
				+ getResources().getString(R.string.layer_label_size_px));
		mLineColorView.setBackgroundColor(lineSymbolizer.getLineStrokePaint().getColor());
		mSecondLineColorView.setBackgroundColor(underlaySymbolizer.getLineStrokePaint().getColor());

		// A solid stroke means SOLID. Otherwise a rule that came with two symbolizers is
		// DASHED_WITH_COLOR, and one that came with a single symbolizer is DASHED.
		if (lineSymbolizer.getStroke().isSolidLine()) {
			mSelectedLineStyle = LineStyle.SOLID;
		} else {
			if (secondColorDefined) {
				mSelectedLineStyle = LineStyle.DASHED_WITH_COLOR;
			} else {
				mSelectedLineStyle = LineStyle.DASHED;
			}
		}
		setLineStyle();
	}

	@Override
	public ArrayList<Rule> prepareStyledRule() {
		if (mRules != null) {
			if ((this.styleType == UNIQUE_VALUES) || (this.styleType == CLASSIFICATION)) { // set
																							// lables
																							// parameters
																							// for
																							// unique
																							// and
																							// classification
				if (textSymbolizer != null
						&& !labelField.getText().toString().equals(getResources().getString(R.string.layer_label_none))) {
					// Label anchor and displacement are fixed here rather than taken from the
					// controls.
					textSymbolizer.setLabelAnchorPointX("0.5");
					textSymbolizer.setMaxDisplacement(50);

					// Every rule receives the same text symbolizer instance, so all values or
					// classes share one label style.
					for (Rule rule : mRules) {
						rule.clearTextSymbolizers();
						rule.addTextSymbolizer(textSymbolizer);
						// An empty field removes the limit. Text that is not a number makes
						// Float.valueOf throw NumberFormatException.
						if (!visibilityAbove.getText().toString().isEmpty()) {
							rule.setMinScale(Float.valueOf(visibilityAbove.getText().toString()));
						} else {
							rule.setMinScale(0);
						}
						if (!visibilityUnder.getText().toString().isEmpty()) {
							rule.setMaxScale(Float.valueOf(visibilityUnder.getText().toString()));
						} else {
							rule.setMaxScale(Float.MAX_VALUE);
						}
					}
				} else {
					for (Rule rule : mRules) {
						rule.clearTextSymbolizers();
						if (!visibilityAbove.getText().toString().isEmpty()) {
							rule.setMinScale(Float.valueOf(visibilityAbove.getText().toString()));
						} else {
							rule.setMinScale(0);
						}
						if (!visibilityUnder.getText().toString().isEmpty()) {
							rule.setMaxScale(Float.valueOf(visibilityUnder.getText().toString()));
						} else {
							rule.setMaxScale(Float.MAX_VALUE);
						}
					}
				}
				return mRules;
			}
		}
		if (this.styleType == SIMPLE_STYLE) {
			// Symbolizers are cleared and added again, so the rule holds exactly what the editor
			// currently shows.
			mRules.get(0).clearLineSymbolizers();
			mRules.get(0).clearTextSymbolizers();
			if (!visibilityAbove.getText().toString().isEmpty()) {
				mRules.get(0).setMinScale(Float.valueOf(visibilityAbove.getText().toString()));
			} else {
				mRules.get(0).setMinScale(0);
			}
			if (!visibilityUnder.getText().toString().isEmpty()) {
				mRules.get(0).setMaxScale(Float.valueOf(visibilityUnder.getText().toString()));
			} else {
				mRules.get(0).setMaxScale(Float.MAX_VALUE);
			}
			// The underlay is added first and the main line second, matching the index order the
			// constructor reads. In SOLID and DASHED the rule keeps only the main line.
			if (LineStyle.DASHED_WITH_COLOR.equals(mSelectedLineStyle)) {
				mRules.get(0).addLineSymbolizer(underlaySymbolizer);
			}
			mRules.get(0).addLineSymbolizer(lineSymbolizer);

			// A label is saved only when a text symbolizer exists and the field does not read
			// "none". The "none" entry drops the label from the rule.
			if (textSymbolizer != null
					&& !labelField.getText().toString().equals(getResources().getString(R.string.layer_label_none))) {
				textSymbolizer.setLabelAnchorPointX("0.5");
				textSymbolizer.setLabelAnchorPointY("1");
				textSymbolizer.setMaxDisplacement(50);

				mRules.get(0).addTextSymbolizer(textSymbolizer);
			}
			Log.d("LineStyler", "Returning " + mRules.get(0).getLineSymbolizers().size() + " line symbolizers");

			ArrayList<Rule> rulesList = new ArrayList<>();

			// Clearing the filter turns the rule into a simple style, and it is the only rule in
			// the returned list.
			mRules.get(0).setFilter(null);
			rulesList.add(mRules.get(0));

			return rulesList;
		}
		return null;
	}


	@Override
	public void updateAdapter(Context context, ArrayList<BaseSymbolizer> lineSymbolizers, int rulePosition) {
		adapter.getItem(rulePosition).clearLineSymbolizers();

		ArrayList<LineSymbolizer> lineSymbolizersToAdd = new ArrayList<>();
		for (BaseSymbolizer baseSymbolizer : lineSymbolizers) {
			lineSymbolizersToAdd.add((LineSymbolizer) baseSymbolizer);
		}
		for (LineSymbolizer symbolizer : lineSymbolizersToAdd) {
			adapter.getItem(rulePosition).addLineSymbolizer(symbolizer);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.buttonBolt) {
			if (bold) {
				textButtonBold.setBackgroundColor(getResources().getColor(R.color.flat_button_default_background));
				textSymbolizer.setLabelFontWeight("");
				bold = false;
			} else {
				textButtonBold.setBackgroundColor(getResources().getColor(R.color.flat_button_selected_background));
				textSymbolizer.setLabelFontWeight("bold");
				bold = true;
			}
			labelPreview.setLabelSymbolizer(textSymbolizer);
		} else if (v.getId() == R.id.buttonItalic) {
			if (italic) {
				textButtonItalic.setBackgroundColor(getResources().getColor(R.color.flat_button_default_background));
				textSymbolizer.setLabelFontStyle("");
				italic = false;
			} else {
				textButtonItalic.setBackgroundColor(getResources().getColor(R.color.flat_button_selected_background));
				textSymbolizer.setLabelFontStyle("italic");
				italic = true;
			}
			labelPreview.setLabelSymbolizer(textSymbolizer);
		}

		if (v.getId() == R.id.layer_label_color) {
			// On OK the new colour goes to the swatch and the symbolizer and the preview is
			// redrawn. Cancel changes nothing.
			new AmbilWarnaDialog(getContext(), this.textSymbolizer.getLabelColor(), false,
					new AmbilWarnaDialog.OnAmbilWarnaListener() {
						@Override
						public void onOk(AmbilWarnaDialog dialog, int newColor) {
							mLabelColorView.setBackgroundColor(newColor);
							textSymbolizer.setLabelFillColor(newColor);
							labelPreview.setLabelSymbolizer(textSymbolizer);
						}

						@Override
						public void onCancel(AmbilWarnaDialog dialog) {
							// cancel was selected by the user
						}
					}).show();
		} else if (v.getId() == R.id.layer_label_contour_color) {
			new AmbilWarnaDialog(getContext(), this.textSymbolizer.getLabelHaloColor(), false,
					new AmbilWarnaDialog.OnAmbilWarnaListener() {
						@Override
						public void onOk(AmbilWarnaDialog dialog, int newColor) {
							mLabelContourColorView.setBackgroundColor(newColor);
							textSymbolizer.setLabelHaloFill(newColor);
							labelPreview.invalidate();
						}

						@Override
						public void onCancel(AmbilWarnaDialog dialog) {
							// cancel was selected by the user
						}
					}).show();
		} else if (v.getId() == R.id.style_line_color) {
			// Only the main line's colour is changed here. Its width and dash pattern stay as they
			// are.
			new AmbilWarnaDialog(getContext(), lineSymbolizer.getLineStrokePaint().getColor(), false,
					new AmbilWarnaDialog.OnAmbilWarnaListener() {
						@Override
						public void onOk(AmbilWarnaDialog dialog, int newColor) {
							mLineColorView.setBackgroundColor(newColor);
							lineSymbolizer.setStrokeColor(newColor);
							linePreview.invalidate();
						}

						@Override
						public void onCancel(AmbilWarnaDialog dialog) {
							// cancel was selected by the user
						}
					}).show();
		} else if (v.getId() == R.id.style_line_second_color) {
			new AmbilWarnaDialog(getContext(), underlaySymbolizer.getLineStrokePaint().getColor(), false,
					new AmbilWarnaDialog.OnAmbilWarnaListener() {
						@Override
						public void onOk(AmbilWarnaDialog dialog, int newColor) {
							mSecondLineColorView.setBackgroundColor(newColor);
							underlaySymbolizer.setStrokeColor(newColor);
							linePreview.invalidate();
						}

						@Override
						public void onCancel(AmbilWarnaDialog dialog) {
							// cancel was selected by the user
						}
					}).show();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (labelField.getText().hashCode() == s.hashCode()) {
			String selectedColumn = s.toString();

			// The "none" entry hides the label settings and the preview text but keeps the text
			// symbolizer. prepareStyledRule is what drops it.
			if (selectedColumn.equals(getResources().getString(R.string.layer_label_none))) {
				labelSettings.setVisibility(View.GONE);
				labelPreview.setLabelTextVisable(false);

			} else if (!selectedColumn.isEmpty()) {
				// The first real column chosen for a rule with no label creates a black, size-36
				// text symbolizer. It uses the line's SLD name and scale range and is attached to
				// the first rule.
				if (this.textSymbolizer == null) {
					TextSymbolizer textSymbolizer1 = new TextSymbolizer(this.lineSymbolizer.getSldName(),
							this.lineSymbolizer.getMinScale(), this.lineSymbolizer.getMaxScale());
					textSymbolizer1.setLabelFillColor(Color.BLACK);
					textSymbolizer1.setLabelFontSize(36);
					this.textSymbolizer = textSymbolizer1;
					mRules.get(0).addTextSymbolizer(textSymbolizer1);
					labelPreview.setLabelSymbolizer(textSymbolizer1);
					// This sets the contour text and so calls afterTextChanged again, this time
					// through its contour branch.
					setInitialTextSymbolizer(); // set init properties to
												// text prperties
				}
				// The label content is replaced with a single column each time, so only one column
				// is ever labelled.
				LabelContent labelContent = new LabelContent();
				labelContent.addLabelColumn(selectedColumn);

				this.textSymbolizer.setLabelContent(labelContent);

				labelSettings.setVisibility(View.VISIBLE);
				labelPreview.setLabelTextVisable(true);
			}
			labelPreview.invalidate();
		} else if (labelContour.getText().hashCode() == s.hashCode()) {
			String selectedContour = s.toString();
			if (!selectedContour.isEmpty()) {
				if (selectedContour.equals(getResources().getString(R.string.layer_label_with_contour))) {
					mLabelHaloColor.setVisibility(View.VISIBLE);
					mLabelHaloRadius.setVisibility(View.VISIBLE);

					// The first time the contour is turned on, with no earlier radius, it uses
					// MIN_HALO_SIZE (3) and resets the bar to progress 0. Later it restores the
					// remembered radius.
					if (currentHaloSize == 0) {
						textSymbolizer.setLabelHaloRadius(MIN_HALO_SIZE);
						currentHaloSize = MIN_HALO_SIZE;
						mHaloSize.setProgress(
								((Math.round(textSymbolizer.getLabelHaloRadius()) - MIN_HALO_SIZE) / 3));
					} else {
						textSymbolizer.setLabelHaloRadius(currentHaloSize);
					}
				} else {
					mLabelHaloColor.setVisibility(View.GONE);
					mLabelHaloRadius.setVisibility(View.GONE);
					// A radius of 0 means no halo. currentHaloSize is left unchanged so it can be
					// restored.
					textSymbolizer.setLabelHaloRadius(0);
				}
				labelPreview.invalidate();
			}
		} else if (lineStyleTextView.getText().hashCode() == s.hashCode()) {
			String selectedLineStyle = s.toString();
			// Text that matches none of the three labels leaves the style unchanged, but
			// setLineStyle still applies it again.
			if (selectedLineStyle.equals(styleSolidText)) {
				mSelectedLineStyle = LineStyle.SOLID;
			} else if (selectedLineStyle.equals(styleDashedText)) {
				mSelectedLineStyle = LineStyle.DASHED;
			} else if (selectedLineStyle.equals(styleDashedWithColorText)) {
				mSelectedLineStyle = LineStyle.DASHED_WITH_COLOR;
			}
			setLineStyle();
		}
	}

	@Override
	public boolean hasPreparedStyledRule() {
		return true;
	}

}
