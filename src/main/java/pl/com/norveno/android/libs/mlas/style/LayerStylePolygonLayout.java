/*
 * An Android view that edits the style rules of a polygon map layer on three tabs (style, label,
 * scale), writing each choice straight into the PolygonSymbolizer and TextSymbolizer objects of
 * the rules it is given. The constructor builds the tabs, the label controls and the scale fields,
 * then shows either a list of rules (when the first rule has a filter expression) or a single
 * simple-style editor. One instance listens to every control it wires; afterTextChanged, onClick
 * and onProgressChanged work out which view fired, change the symbolizers and redraw the previews.
 * prepareStyledRule later reads the scale fields and the selected line and fill styles to rebuild
 * the rules it returns, so edits only take their final form after that call.
 */
package pl.com.norveno.android.libs.mlas.style;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.os.Parcelable;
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
import pl.com.norveno.android.libs.mlas.style.adapters.RulesPolygonsListAdapter;
import pl.com.norveno.android.libs.mlas.style.views.FillStyle;
import pl.com.norveno.android.libs.mlas.style.views.LineStyle;
import pl.com.norveno.android.libs.mlas.style.views.OptionChooserScroll;
import pl.com.norveno.android.libs.mlas.style.views.OptionChooserView;
import pl.com.norveno.android.libs.mlas.style.views.PolygonFillMarkPreview;
import pl.com.norveno.android.libs.mlas.style.views.StyleLabelPreview;
import pl.com.norveno.android.libs.mlas.style.views.StylePolygonPreview;
import pl.com.norveno.android.sld.BaseSymbolizer;
import pl.com.norveno.android.sld.Fill;
import pl.com.norveno.android.sld.LabelContent;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.sld.ShapeSymbols;
import pl.com.norveno.android.sld.Stroke;
import pl.com.norveno.android.sld.TextSymbolizer;
import pl.com.norveno.android.sld.filter.FilterExpression;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Implements all four listener interfaces, so this one object receives text, click, seek bar and
 * option-chooser events from every control it registers itself on, and each callback has to tell
 * the source view apart by id or by text.
 */
public class LayerStylePolygonLayout extends StylerView implements OptionChooserScroll.OnOptionChangedListener, View.OnClickListener, TextWatcher, SeekBar.OnSeekBarChangeListener {

	private static final String TAG = LayerStylePolygonLayout.class.getSimpleName();

	/**
	 * Pattern tile size and mark stroke width used by makeFillPattern; the stroke width also
	 * serves as the default stroke width in createDefaultFillAndStroke.
	 */
	private static final int DEFAULT_PATTERN_SIZE = 30;
	private static final int DEFAULT_STROKE_WIDTH = 3;
	private static final int DEFAULT_FILL_COLOR = Color.BLUE;
	private static final int DEFAULT_STROKE_COLOR = Color.BLACK;
	/**
	 * Array order defines the option indices: getSymbolOptions builds the chooser entries in this
	 * order, and onOptionChanged, makeFillPattern and getSymbolIndex all map an index back through
	 * it, so reordering changes which mark a saved index means.
	 */
	private static final ShapeSymbols[] AVAILABLE_SYMBOLS = new ShapeSymbols[] {
		ShapeSymbols.BACKSLASH,
		ShapeSymbols.CARROW,
		ShapeSymbols.DOT,
		ShapeSymbols.HORLINE,
		ShapeSymbols.OARROW,
		ShapeSymbols.PLUS,
		ShapeSymbols.SLASH,
		ShapeSymbols.TIMES,
		ShapeSymbols.VERTLINE,
	};
	/**
	 * Dash intervals for DashPathEffect, as on-length then off-length: {1, 0} leaves no gaps and
	 * draws a continuous line, {30, 30} draws 30 px then skips 30 px. The same arrays are stored
	 * on the symbolizer through setStrokeDashArray.
	 */
	private static final float[] STYLER_SOLID_LINE = { 1, 0 };
	private static final float[] STYLER_DASHED_LINE = { 30, 30 };
    /**
     * Label font size seek bar is offset by this value: progress 0 means font size 24, and the
     * size shown to the user is the font size divided by 3.
     */
    private static final int MIN_FONT_SIZE = 24;
    private static final int MIN_HALO_SIZE = 3;
    /**
     * Static, so shared by every instance of this class; it remembers the last halo radius so that
     * switching the contour off and back on restores it instead of resetting to MIN_HALO_SIZE.
     */
    private static int currentHaloSize = 0;
	/**
	 * The first of two polygon symbolizers on the rule, or one created in simple mode; it carries
	 * the second stroke colour of the dashed-with-colour style and is put back into the rule only
	 * for that style.
	 */
	private PolygonSymbolizer underlineSymbolizer;
	private PolygonSymbolizer polygonSymbolizer;
	private ClearableInstantAutoComplete visibilityAbove;
	private ClearableInstantAutoComplete visibilityUnder;

	private ArrayAdapter<String> mVisibilityStyleAdapterAbove;
	private ArrayAdapter<String> mVisibilityStyleAdapterUnder;

	/**
	 * Mirror the bold and italic button states; set from the text symbolizer in
	 * setInitialTextSymbolizer and flipped in onClick.
	 */
	Boolean bold = false;
	Boolean italic = false;

	/**
	 * Values for styleType; it stays -1 until one of the prepareView methods runs, and
	 * prepareStyledRule returns null when it matches none of them.
	 */
	private static final int SIMPLE_STYLE = 0;
	private static final int UNIQUE_VALUES = 1;
	private static final int CLASSIFICATION = 2;
	int styleType = -1;

// LABEL
	Button textButtonBold;
	Button textButtonItalic;
	TextView column_name;

	private TextSymbolizer textSymbolizer;
	private TextView fontSizeValue;
	private SeekBar mFontSize;
	private RelativeLayout mLabelColor, mLabelHaloColor, mLabelHaloRadius;
	private TextView haloSizeValue;
	private SeekBar mHaloSize;
	private View mLabelColorView;
	private View mLabelContourColorView;
	private InstantAutoComplete labelField;
	private StyleLabelPreview labelPreview;
	private InstantAutoComplete labelContour;
	private LinearLayout labelSettings;
	TabHost mTabHost;
	LinearLayout view;

	//STYLE

    private TextView fillOpacityInProcent;
    private View fillAlpha;
    private ArrayAdapter<String> mFillStyleAdapter;
    private SeekBar mLineWidth;
	private SeekBar fillInvAlphaView;
	private RelativeLayout secondStrokeColor;
	private View secondStrokeColorView;
	private RelativeLayout fillColor;
	private View fillColorView;
	private View fillStyleChooser;
    private View lineWidth;
	private InstantAutoComplete mFillStyle;
	private OptionChooserScroll fillPatternMark;
	private RelativeLayout strokeColor;
	private View strokeColorView;
	private StylePolygonPreview polygonPreview;
	OptionChooserView pointSymbolChooser;

    private InstantAutoComplete mLineStyle;
    private TextView lineWidthInPx;
    
    private LineStyle mSelectedLineStyle = LineStyle.SOLID; 
    private FillStyle mSelectedFillStyle = FillStyle.NONE;

    private String lineStyleNoneText;
    private String lineStyleSolidText;
    private String lineStyleDashedText;
	private String lineStyleDashedWithColorText;
	private ArrayAdapter<String> mLineStyleAdapter;
	private String mFillStyleNone;
	private String mFillStyleSolid;
	private String mFillStylePattern;

	private List<PolygonFillMarkPreview> symbolOptions;

	ArrayList<String> attributes;

	String tabelName;
	private ArrayList<Rule> mRules;

	RulesPolygonsListAdapter adapter;



	/**
	 * The rule list must be non-null and non-empty, since rules.get(0) is read at once, and
	 * attributes must be non-null for the label dropdown; the context is cast to Activity in both
	 * prepareView methods to set the title.
	 */
	public LayerStylePolygonLayout(Context context, ArrayList<Rule> rules, ArrayList<String> attributes, String layerName) {
		super(context);
		this.tabelName = layerName;
		if (rules == null) {
			throw new IllegalArgumentException("Null rule passed as argument");
		}
		// Only the first text symbolizer of the first rule is edited; any others are cleared by
		// prepareStyledRule.
		if(rules.get(0).getTextSymbolizers().size() > 0) {
			textSymbolizer = rules.get(0).getTextSymbolizers().get(0);
		}
		else {
			textSymbolizer = null;
		}
		this.attributes = attributes;
		// Inflates into this view, so every findViewById below searches the inflated children; it
		// must run before any lookup.
		LayoutInflater.from(context).inflate(R.layout.layer_polygon, this);
		mRules = rules;
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        // A TabHost found by id needs setup() before addTab, or adding tabs fails.
        mTabHost.setup();
		mTabHost.addTab(mTabHost.newTabSpec(context.getString(R.string.styler_label_style))
                .setIndicator(context.getString(R.string.styler_label_style))
                .setContent(R.id.layer_style_polygon));
		mTabHost.addTab(mTabHost.newTabSpec(context.getString(R.string.styler_label_label))
                .setIndicator(context.getString(R.string.styler_label_label))
                .setContent(R.id.layer_style_label));
		mTabHost.addTab(mTabHost.newTabSpec(context.getString(R.string.styler_label_scale))
				.setIndicator(context.getString(R.string.styler_label_scale))
				.setContent(R.id.layer_style_scale));

		LayoutInflater inflater = LayoutInflater.from(context);
		view = (LinearLayout) findViewById(R.id.layer_style_polygon);
        // Runs after attributes is assigned, because it builds the label dropdown from it, and may
        // call setInitialTextSymbolizer when the rule already has a label.
        intTextSymbolizerControls(context);
		// Reads mRules, so it has to follow the assignment of mRules above.
		setScale(context);

		List<PolygonSymbolizer> polygonSymbolizers = mRules.get(0).getPolygonSymbolizers();
		// The editor supports exactly one or two polygon symbolizers; with two, the first is
		// treated as the underline and the second as the main symbolizer, the same order
		// prepareStyledRule writes back.
		if (polygonSymbolizers.isEmpty() || polygonSymbolizers.size() > 2) {
			throw new IllegalArgumentException("Cannot edit rule with no or more than 2 symbolizers");
		}
		if (polygonSymbolizers.size() == 1) {
			polygonSymbolizer = polygonSymbolizers.get(0);
		} else {
			underlineSymbolizer = polygonSymbolizers.get(0);
			polygonSymbolizer = polygonSymbolizers.get(1);
		}
		// A filter on the first rule selects the rule-list editor (unique values or
		// classification); without one the simple single-rule editor is shown.
		if(mRules.get(0).getRuleFilterExpression() != null) {

				RelativeLayout styleLayout = (RelativeLayout) inflater.inflate(R.layout.layer_style_list, null);
				view.addView(styleLayout);
				// Shows the attribute name the first rule's filter tests, as the column the list
				// is grouped by.
				column_name = (TextView)findViewById(R.id.column_name);
				column_name.setText(FilterExpression.getFilterProrertyName(mRules.get(0).getFilter()));
				prepareView(context, mRules);
		} else {
			LinearLayout styleLayout = (LinearLayout) inflater.inflate(R.layout.layer_style_polygon, null);
			view.addView(styleLayout);
			prepareView(context);
		}
	}

	/**
	 * Replaces the fill with a new solid fill of the current main colour, taking the fill opacity
	 * from that colour's alpha channel.
	 */
	private void makeFillSolid(PolygonSymbolizer pointSymbolizer) {
		Fill fill = new Fill();
		int fillColor = pointSymbolizer.getMainColor();
		fill.setFillColor(fillColor);
		fill.setFillOpacity(Color.alpha(fillColor));
		pointSymbolizer.setFill(fill);
	}

	/**
	 * Forces alpha to 255 before reading the main colour, so the mark stroke colour is opaque; the
	 * pattern uses DEFAULT_PATTERN_SIZE and DEFAULT_STROKE_WIDTH. fillPatternMark must already be
	 * set by prepareView.
	 */
	private void makeFillPattern(PolygonSymbolizer polygonSymbolizer) {
		Fill fill = new Fill();
		polygonSymbolizer.setFillColorAlpha(255);
		int fillColor = polygonSymbolizer.getMainColor();
		// The mark comes from whichever option the chooser shows when this runs.
		// AVAILABLE_SYMBOLS order defines those indices.
		fill.setFillMark(AVAILABLE_SYMBOLS[fillPatternMark.getCurrentOptionIndex()].toString());
		fill.setGraphicsFillSize(DEFAULT_PATTERN_SIZE);
		fill.setFillMarkStrokeWidth(DEFAULT_STROKE_WIDTH);
		fill.setFillMarkStrokeColor(fillColor);
		polygonSymbolizer.setFill(fill);
	}

    /**
     * Updates both the stored dash array, which is what gets saved, and the stroke paint's path
     * effect, which is what the preview draws, so the two stay in step.
     */
    private void makeLineSolid(PolygonSymbolizer polygonSymbolizer) {
    	polygonSymbolizer.setStrokeDashArray(STYLER_SOLID_LINE);
    	polygonSymbolizer.getPolygonStrokePaint().setPathEffect(new DashPathEffect(STYLER_SOLID_LINE, 0));
	}

	private void makeLineDashed(PolygonSymbolizer polygonSymbolizer) {
		polygonSymbolizer.setStrokeDashArray(STYLER_DASHED_LINE);
		polygonSymbolizer.getPolygonStrokePaint().setPathEffect(new DashPathEffect(STYLER_DASHED_LINE, 0));
	}

	/**
	 * Gives the underlay a fresh stroke as wide as the main stroke, keeping the underlay's own
	 * stroke colour or falling back to black when it had none.
	 */
	private void makeUnderlayDefault(PolygonSymbolizer underlayerSymbol, PolygonSymbolizer polygonSymbolizer) {
		Stroke stroke = new Stroke();
		int strokeColor = underlayerSymbol.hasNoStroke() ? DEFAULT_STROKE_COLOR : underlayerSymbol.getPolygonStrokePaint().getColor();
		stroke.setStrokeWidth(polygonSymbolizer.getPolygonStrokePaint().getStrokeWidth());
		stroke.setStrokeColor(strokeColor);
		underlayerSymbol.setStroke(stroke);
	}

	/**
	 * Only fills gaps: an existing fill or stroke is left as is, while a missing one gets blue
	 * fill or a black stroke 3 px wide so the controls have values to show.
	 */
	private void createDefaultFillAndStroke(PolygonSymbolizer polygonSymbolizer) {
		if (polygonSymbolizer.hasNoFill()) {
			Log.d(TAG, "Creating default fill");
			Fill fill = new Fill();
			fill.setFillColor(DEFAULT_FILL_COLOR);
			polygonSymbolizer.setFill(fill);
		}
		if (polygonSymbolizer.hasNoStroke()) {
			Log.d(TAG, "Creating default stroke");
			Stroke stroke = new Stroke();
			stroke.setStrokeColor(DEFAULT_STROKE_COLOR);
			stroke.setStrokeWidth(DEFAULT_STROKE_WIDTH);
			polygonSymbolizer.setStroke(stroke);
		}
	}

	/**
	 * Rule-list setup: FilterExpression.getFilterType decides between unique values (true) and
	 * classification, which sets both the Activity title and how the adapter shows the rules.
	 */
	private void prepareView(Context context, ArrayList<Rule> rule ) {
		if (FilterExpression.getFilterType(rule.get(0).getFilter())) {
			// unique values
			styleType = UNIQUE_VALUES;
			((Activity) context).setTitle(getResources().getString(R.string.style_unique_values));
		}
		else {
			styleType = CLASSIFICATION;
			((Activity) context).setTitle(getResources().getString(R.string.style_classification));
		}
		ListView list = (ListView) findViewById(android.R.id.list);
		// On a press the list asks its parent not to intercept touches, so it can scroll inside a
		// scrolling parent, and releases that on lift; the event is passed on to the list by hand
		// and reported as handled.
		list.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent me) {
				// Disallow the touch request for parent scroll on touch of child view
				int e = me.getAction();
				switch (e) {
					case MotionEvent.ACTION_DOWN:
						view.getParent().requestDisallowInterceptTouchEvent(true);
						break;
					case MotionEvent.ACTION_UP:
						view.getParent().requestDisallowInterceptTouchEvent(false);
						break;
				}

				view.onTouchEvent(me);
				return true;
			}
		});
		// The adapter holds the whole rule list; updateAdapter later replaces symbolizers of its
		// items by position.
		adapter = new RulesPolygonsListAdapter(context, rule, styleType == UNIQUE_VALUES);
		list.setAdapter(adapter);
	}

	/**
	 * The fill and line styles are read from the symbolizer before createDefaultFillAndStroke
	 * runs, because once defaults are added hasNoFill and hasNoStroke would report false and NONE
	 * could not be detected.
	 */
	private void prepareView(Context context) {
		styleType = SIMPLE_STYLE;
		((Activity) context).setTitle(getResources().getString(R.string.style_simple));
		if (polygonSymbolizer.hasNoFill()) {
			mSelectedFillStyle = FillStyle.NONE;
		} else if (polygonSymbolizer.hasPatternFill()) {
			mSelectedFillStyle = FillStyle.PATTERN;
		} else {
			mSelectedFillStyle = FillStyle.SOLID; 
		}
		if (polygonSymbolizer.hasNoStroke()) {
			mSelectedLineStyle = LineStyle.NONE;
		} else if (polygonSymbolizer.hasSolidStroke()) {
			mSelectedLineStyle = LineStyle.SOLID;
		} else if (underlineSymbolizer == null) {
			mSelectedLineStyle = LineStyle.DASHED;
			makeLineDashed(polygonSymbolizer);
		} else {
			mSelectedLineStyle = LineStyle.DASHED_WITH_COLOR;
			makeLineDashed(polygonSymbolizer);
		}
		// Creates an underlay with the main symbolizer's name and scale range so the second colour
		// and width controls always have an object to edit, even if it is never saved.
		if (underlineSymbolizer == null) {
			underlineSymbolizer = new PolygonSymbolizer(
					polygonSymbolizer.getSldName(),
					polygonSymbolizer.getMinScale(),
					polygonSymbolizer.getMaxScale()
					);
		}
		createDefaultFillAndStroke(polygonSymbolizer);
		makeUnderlayDefault(underlineSymbolizer, polygonSymbolizer);
		
		polygonPreview = (StylePolygonPreview) findViewById(R.id.style_polygon_preview);
		polygonPreview.setPolygonSymbolizer(polygonSymbolizer);
		polygonPreview.setUnderlineSymbolizer(underlineSymbolizer);

		pointSymbolChooser = (OptionChooserView) findViewById(R.id.fill_symbol_chooser);
		pointSymbolChooser.setSymbolOptions(getSymbolOptions());
		pointSymbolChooser.setOnSymbolChangedListener(this);
		// The scroll inside the chooser holds the current option index that makeFillPattern and
		// updatePreview read and set.
		fillPatternMark = (OptionChooserScroll) pointSymbolChooser.findViewById(R.id.symbol_scroll);

		fillStyleChooser = findViewById(R.id.style_fill_chooser);
		fillColor = (RelativeLayout) findViewById(R.id.style_fill_color);
		fillColor.setOnClickListener(this);

		fillColorView = findViewById(R.id.style_fill_color_view);

		strokeColor = (RelativeLayout) findViewById(R.id.style_line_color);
		strokeColor.setOnClickListener(this);

		strokeColorView = findViewById(R.id.style_line_color_view);

		secondStrokeColor = (RelativeLayout) findViewById(R.id.style_line_second_color);
		secondStrokeColor.setOnClickListener(this);

		secondStrokeColorView = findViewById(R.id.style_line_second_color_view);

		lineWidth = findViewById(R.id.style_line_width);
		mLineWidth = (SeekBar) findViewById(R.id.style_line_width_bar);
		lineWidthInPx = (TextView) findViewById(R.id.style_line_width_in_px);
		mLineWidth.setOnSeekBarChangeListener(this);
		
		fillAlpha = findViewById(R.id.style_fill_opacity);
        fillOpacityInProcent = (TextView) findViewById(R.id.style_fill_opacity_in_percent);
		fillInvAlphaView = (SeekBar)findViewById(R.id.style_fill_opacity_view);
		fillInvAlphaView.setOnSeekBarChangeListener(this);

		lineStyleNoneText = context.getString(R.string.style_line_none);
		lineStyleSolidText = context.getString(R.string.style_line_solid);
		lineStyleDashedText = context.getString(R.string.style_line_dashed);
		lineStyleDashedWithColorText = context.getString(R.string.style_line_dashed_with_color);
		mLineStyle = (InstantAutoComplete) findViewById(R.id.style_line_style);
		// Entries are matched in afterTextChanged by text, not by position, so the order here only
		// affects the dropdown.
		mLineStyleAdapter = new ArrayAdapter<String>(context, R.layout.dropdown_item, new ArrayList<String>());
		mLineStyleAdapter.add(lineStyleNoneText);
		mLineStyleAdapter.add(lineStyleSolidText);
		mLineStyleAdapter.add(lineStyleDashedText);
		mLineStyleAdapter.add(lineStyleDashedWithColorText);
		mLineStyle.setAdapter(mLineStyleAdapter);
		
		mFillStyleNone = context.getString(R.string.style_fill_none);
		mFillStyleSolid = context.getString(R.string.style_fill_solid);
		mFillStylePattern = context.getString(R.string.style_fill_pattern);
		mFillStyle = (InstantAutoComplete) findViewById(R.id.style_fill_style);
		mFillStyleAdapter = new ArrayAdapter<String>(context, R.layout.dropdown_item, new ArrayList<String>());
		mFillStyleAdapter.add(mFillStyleNone);
		mFillStyleAdapter.add(mFillStyleSolid);
		mFillStyleAdapter.add(mFillStylePattern);
		mFillStyle.setAdapter(mFillStyleAdapter);

		// Runs before the text listeners are added: its setText calls on the style fields would
		// otherwise reach afterTextChanged and rebuild the loaded fill or stroke through makeFill
		// and makeLine calls.
		updatePreview();
		
		mLineStyle.addTextChangedListener(this);
		mFillStyle.addTextChangedListener(this);
	}

	/**
	 * Only delegates to the parent; no extra state is saved here, since the edits live in the
	 * symbolizer objects.
	 */
	@Override
	protected Parcelable onSaveInstanceState() {
		return super.onSaveInstanceState();
	}

	/**
	 * The label field listener is added before its text is set, so the initial setText below
	 * already goes through afterTextChanged and shows or hides the label settings.
	 */
	private void intTextSymbolizerControls(Context context) {
		labelPreview = (StyleLabelPreview)findViewById(R.id.style_label_preview);
		labelField = (InstantAutoComplete) findViewById(R.id.layer_label_field);
		labelField.addTextChangedListener(this);
		labelContour = (InstantAutoComplete)findViewById(R.id.layer_label_contour);
		mLabelHaloColor = (RelativeLayout)findViewById(R.id.layer_label_contour_color);
		mLabelHaloRadius = (RelativeLayout)findViewById(R.id.layer_label_holo_radius_view);
		labelSettings = (LinearLayout)findViewById(R.id.layer_label_settings);
		mLabelColorView = findViewById(R.id.layer_label_color_view);
		mLabelContourColorView = findViewById(R.id.layer_label_contour_color_view);
		mLabelColor = (RelativeLayout) findViewById(R.id.layer_label_color);
		fontSizeValue = (TextView)findViewById(R.id.layer_label_size_bar_in_px);
		mFontSize = (SeekBar) findViewById(R.id.layer_label_size_bar);
		haloSizeValue = (TextView)findViewById(R.id.layer_label_holo_in_px);
		mHaloSize = (SeekBar) findViewById(R.id.layer_label_halo_size);
		textButtonBold = (Button) findViewById(R.id.buttonBolt);
		textButtonBold.setOnClickListener(this);
		textButtonItalic = (Button) findViewById(R.id.buttonItalic);
		textButtonItalic.setOnClickListener(this);

		if(textSymbolizer  != null) {
			labelPreview.setLabelSymbolizer(textSymbolizer);
			// Shows the first label column; the label content must hold at least one column.
			labelField.setText(textSymbolizer.getLabelContent().getLabelColumns().get(0));
			setInitialTextSymbolizer();
		}
		else {
			labelField.setText(getResources().getString(R.string.layer_label_none));
		}

		// The dropdown offers the "none" entry first, followed by every layer attribute.
		ArrayList<String> items = new ArrayList<String>();
		items.add(getResources().getString(R.string.layer_label_none));
		items.addAll(attributes);
		ArrayAdapter<String> labelAdapter =
				new ArrayAdapter<String>(context, R.layout.dropdown_item, new ArrayList<String>(items));
		labelField.setAdapter(labelAdapter);

		ArrayList<String> slItems = new ArrayList<String>();
		slItems.add(getResources().getString(R.string.layer_label_without_contour));
		slItems.add(getResources().getString(R.string.layer_label_with_contour));
		ArrayAdapter<String> spInitValues =
				new ArrayAdapter<String>(context, R.layout.dropdown_item, new ArrayList<String>(slItems));
		labelContour.setAdapter(spInitValues);
		labelContour.addTextChangedListener(this);

	}

	/**
	 * Scale fields show the first rule's limits with no decimals, e.g. 25000.0 becomes "25000"; a
	 * minimum of 0 and a maximum of Float.MAX_VALUE mean no limit and leave the field empty,
	 * matching what prepareStyledRule writes for empty fields.
	 */
	private void setScale(Context context){
		visibilityAbove = (ClearableInstantAutoComplete) findViewById(R.id.layer_style_visibility_above);
		mVisibilityStyleAdapterAbove = new ArrayAdapter<String>(context, R.layout.dropdown_item, new ArrayList<String>());
		mVisibilityStyleAdapterAbove.addAll(context.getResources().getStringArray(R.array.scaleArray));
		visibilityAbove.setAdapter(mVisibilityStyleAdapterAbove);

		if(mRules.get(0).getMinScale() != 0.0f) {
			visibilityAbove.setText(String.format(Locale.ENGLISH, "%.0f", mRules.get(0).getMinScale()));
		}

		visibilityUnder = (ClearableInstantAutoComplete) findViewById(R.id.layer_style_visibility_under);
		mVisibilityStyleAdapterUnder = new ArrayAdapter<String>(context, R.layout.dropdown_item, new ArrayList<String>());
		mVisibilityStyleAdapterUnder.addAll(context.getResources().getStringArray(R.array.scaleArray));
		visibilityUnder.setAdapter(mVisibilityStyleAdapterUnder);

		if(mRules.get(0).getMaxScale() != Float.MAX_VALUE) {
			visibilityUnder.setText(String.format(Locale.ENGLISH, "%.0f", mRules.get(0).getMaxScale()));
		}

	}

	/**
	 * Syncs the label widgets from textSymbolizer; a non-zero halo radius selects "with contour"
	 * and shows the halo colour and radius rows.
	 */
	private void  setInitialTextSymbolizer(){

		if(textSymbolizer.getLabelHaloRadius() != 0) {
			mLabelHaloColor.setVisibility(VISIBLE);
			mLabelHaloRadius.setVisibility(VISIBLE);
			labelContour.setText(getResources().getString(R.string.layer_label_with_contour));
		}
		else {
			mLabelHaloColor.setVisibility(GONE);
			mLabelHaloRadius.setVisibility(GONE);
			textSymbolizer.setLabelHaloRadius(0);
			labelContour.setText(getResources().getString(R.string.layer_label_without_contour));
		}

		// Taken from the symbolizer so a later toggle of the contour restores this radius.
		currentHaloSize =(int)textSymbolizer.getLabelHaloRadius();

		// Exact string matches: any font style other than "italic" or weight other than "bold",
		// including the "" written by onClick, reads as off.
		if( textSymbolizer.getLabelFontStyle().equals("italic")) {
			textButtonItalic.setBackgroundColor(getResources().getColor(R.color.flat_button_selected_background));
			italic = true;
		}
		else {
			textButtonItalic.setBackgroundColor(getResources().getColor(R.color.flat_button_default_background));
			italic = false;
		}
		if(textSymbolizer.getLabelFontWeight().equals("bold")) {
			textButtonBold.setBackgroundColor(getResources().getColor(R.color.flat_button_selected_background));
			bold = true;
		}
		else {
			textButtonBold.setBackgroundColor(getResources().getColor(R.color.flat_button_default_background));
			bold = false;
		}
        mLabelColor.setOnClickListener(this);
		mLabelColorView.setBackgroundColor(textSymbolizer.getLabelColor());
        mLabelHaloColor.setOnClickListener(this);
		mLabelContourColorView.setBackgroundColor(textSymbolizer.getLabelHaloColor());

		float fontsize = textSymbolizer.getLabelFontSize();
		// Displays the font size divided by 3 and sets progress as size minus 24: size 36 shows 12
		// and sets progress 12.
		fontSizeValue.setText(String.valueOf(Math.round(fontsize/(float)3))+this.getResources().getString(R.string.layer_label_size_px));
		mFontSize.setProgress(Math.round(fontsize-MIN_FONT_SIZE));
		mFontSize.setOnSeekBarChangeListener(this);

		// A radius of 0 displays 1, otherwise radius divided by 3; radius 9 shows 3 and sets
		// progress (9 - 3) / 3 = 2, matching the progress + 1 shown by onProgressChanged.
		haloSizeValue.setText(String.valueOf(currentHaloSize == 0 ? String.valueOf(1) : currentHaloSize/3)
				+getResources().getString(R.string.layer_label_size_px));
		mHaloSize.setProgress((Math.round(textSymbolizer.getLabelHaloRadius())-MIN_HALO_SIZE)/3);
		mHaloSize.setOnSeekBarChangeListener(this);

	}
	
	/**
	 * NONE hides every fill control; PATTERN shows the mark chooser but not opacity; SOLID shows
	 * opacity but not the chooser. The preview is told the style in every case.
	 */
	void updateFillViewsVisibility() {
		if (FillStyle.NONE.equals(mSelectedFillStyle)) {
			fillColor.setVisibility(View.GONE);
			fillStyleChooser.setVisibility(View.GONE);
			fillAlpha.setVisibility(View.GONE);
		} else {
			fillColor.setVisibility(View.VISIBLE);
			if (FillStyle.PATTERN.equals(mSelectedFillStyle)) {
				fillStyleChooser.setVisibility(View.VISIBLE);
				fillAlpha.setVisibility(View.GONE);
			} else {
				fillStyleChooser.setVisibility(View.GONE);
				fillAlpha.setVisibility(View.VISIBLE);
			}
		}
		polygonPreview.setFillStyle(mSelectedFillStyle);
	}
	
	/**
	 * NONE hides colour and width controls; the second colour row appears only for
	 * dashed-with-colour.
	 */
	void updateStrokeViewsVisibility() {
		if (LineStyle.NONE.equals(mSelectedLineStyle)) {
			strokeColor.setVisibility(View.GONE);
			secondStrokeColor.setVisibility(View.GONE);
            lineWidth.setVisibility(View.GONE);
		} else {
			lineWidth.setVisibility(View.VISIBLE);
			strokeColor.setVisibility(View.VISIBLE);
			if (LineStyle.DASHED_WITH_COLOR.equals(mSelectedLineStyle)) {
				secondStrokeColor.setVisibility(View.VISIBLE);
			} else {
				secondStrokeColor.setVisibility(View.GONE);
			}
		}
		polygonPreview.setStrokeStyle(mSelectedLineStyle);
	}
	
	/**
	 * Linear search over AVAILABLE_SYMBOLS; a symbol not in the array falls back to index 0, the
	 * first entry.
	 */
	private int getSymbolIndex(ShapeSymbols symbolEnum) {
		for (int i = 0; i < AVAILABLE_SYMBOLS.length; ++i) {
			if (AVAILABLE_SYMBOLS[i].equals(symbolEnum)) {
				return i;
			}
		}
		return 0;
	}
	
	/**
	 * Pushes the symbolizer values into the widgets; the opacity seek bar holds transparency, so
	 * alpha 128 gives progress 127 and shows round(127 / 2.55) = 50%.
	 */
	private void updatePreview() {
		fillColorView.setBackgroundColor(polygonSymbolizer.getMainColorWithoutAlpha());
		strokeColorView.setBackgroundColor(polygonSymbolizer.getPolygonStrokePaint().getColor());
		secondStrokeColorView.setBackgroundColor(underlineSymbolizer.getPolygonStrokePaint().getColor());
		fillInvAlphaView.setProgress(255 - (polygonSymbolizer.getPolygonFillPaint().getAlpha()));
		fillOpacityInProcent.setText(Math.round((255 - (polygonSymbolizer.getPolygonFillPaint().getAlpha()))/2.55)+this.getResources().getString(R.string.layer_label_size_percent));
		// Progress is width minus 1, the inverse of onProgressChanged: width 3 gives progress 2.
		mLineWidth.setProgress(((int) polygonSymbolizer.getPolygonStrokePaint().getStrokeWidth()) - 1);
		lineWidthInPx.setText(String.valueOf((int) polygonSymbolizer.getPolygonStrokePaint().getStrokeWidth()) + this.getResources().getString(R.string.layer_label_size_px) );

		if (FillStyle.PATTERN.equals(mSelectedFillStyle)) {
			// set proper icon for selected markShape
			String markShapeName = polygonSymbolizer.getFillPatternType();
			if (markShapeName != null) {
				// Enum.valueOf needs the stored pattern name to equal a ShapeSymbols constant name
				// exactly and throws IllegalArgumentException otherwise.
				ShapeSymbols shapeSymbols = ShapeSymbols.valueOf(markShapeName);
				fillPatternMark.setCurrentOptionIndex(getSymbolIndex(shapeSymbols));
			}
		}

		updateFillViewsVisibility();
		updateStrokeViewsVisibility();

		updateTextFields();
	}

	/**
	 * Writes the label of each selected style into its dropdown field; once listeners are
	 * attached, these setText calls would feed back into afterTextChanged.
	 */
	private void updateTextFields() {
		switch (mSelectedFillStyle) {
		case NONE:
			mFillStyle.setText(mFillStyleNone);
			break;
		case SOLID:
			mFillStyle.setText(mFillStyleSolid);
			break;
		case PATTERN:
			mFillStyle.setText(mFillStylePattern);
			break;
		default:
			break;
		}
		
		switch (mSelectedLineStyle) {
		case DASHED:
			mLineStyle.setText(lineStyleDashedText);
			break;
		case SOLID:
			mLineStyle.setText(lineStyleSolidText);
			break;
		case DASHED_WITH_COLOR:
			mLineStyle.setText(lineStyleDashedWithColorText);
			break;
		case NONE:
			mLineStyle.setText(lineStyleNoneText);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Built once and cached, one preview per entry of AVAILABLE_SYMBOLS in the same order, so
	 * chooser indices match the array.
	 */
	private List<PolygonFillMarkPreview> getSymbolOptions() {
		if (symbolOptions == null) {
			symbolOptions = new ArrayList<PolygonFillMarkPreview>(AVAILABLE_SYMBOLS.length);
		
			for (ShapeSymbols shape : AVAILABLE_SYMBOLS) {
				PolygonFillMarkPreview symbolPreview = new PolygonFillMarkPreview(getContext(), shape);
				symbolOptions.add(symbolPreview);
			}
		}
		return symbolOptions;
	}

	/**
	 * The index comes from the chooser and indexes AVAILABLE_SYMBOLS directly, so it must lie
	 * within that array.
	 */
	@Override
	public void onOptionChanged(int index) {
		// The preview animates here. In pattern mode the fill mark is also rebuilt through
		// makeFillPattern when the chosen mark differs from the stored one.
		ShapeSymbols symbol = AVAILABLE_SYMBOLS[index];
		if (FillStyle.PATTERN.equals(mSelectedFillStyle)
				&& !symbol.toString().equals(polygonSymbolizer.getFillPatternType())) {
			makeFillPattern(polygonSymbolizer);
		}
		polygonPreview.animatedSetFillPattern(symbol);
	}
	

	/**
	 * List modes only apply label and scale to every rule and return mRules itself, since their
	 * symbolizers are edited through the adapter; simple mode rebuilds the first rule and returns
	 * a new list with only that rule.
	 */
	@Override
	public ArrayList<Rule> prepareStyledRule() {
		if(mRules != null && ((styleType == UNIQUE_VALUES) || (styleType == CLASSIFICATION))  ) {
			// The label is kept only if a text symbolizer exists and the field is not "none"; the
			// same symbolizer instance is added to every rule.
			if (textSymbolizer != null && !labelField.getText().toString().equals(getResources().getString(R.string.layer_label_none))) {
				textSymbolizer.setLabelAnchorPointX("0.5");
				textSymbolizer.setMaxDisplacement(50f);

				for (Rule r : mRules) {
					r.clearTextSymbolizers();
					r.addTextSymbolizer(textSymbolizer);
					if (!visibilityAbove.getText().toString().isEmpty()) {
						// An empty field means no limit (0 for minimum, Float.MAX_VALUE for
						// maximum); non-numeric text makes Float.valueOf throw
						// NumberFormatException.
						r.setMinScale(Float.valueOf(visibilityAbove.getText().toString()));
					}
					else {
						r.setMinScale(0.0f);
					}
					if (!visibilityUnder.getText().toString().isEmpty()) {
						r.setMaxScale(Float.valueOf(visibilityUnder.getText().toString()));
					}
					else {
						r.setMaxScale(Float.MAX_VALUE);
					}
				}
			} else {
				for (Rule r : mRules) {
					r.clearTextSymbolizers();
					if (!visibilityAbove.getText().toString().isEmpty()) {
						r.setMinScale(Float.valueOf(visibilityAbove.getText().toString()));
					}
					else {
						r.setMinScale(0.0f);
					}
					if (!visibilityUnder.getText().toString().isEmpty()) {
						r.setMaxScale(Float.valueOf(visibilityUnder.getText().toString()));
					}
					else {
						r.setMaxScale(Float.MAX_VALUE);
					}
				}
			}
			return mRules;
		}
		else if(styleType == SIMPLE_STYLE) {
			// Both symbolizer lists are cleared and rebuilt, so what is saved depends only on the
			// current selections.
			mRules.get(0).clearPolygonSymbolizers();
			mRules.get(0).clearTextSymbolizers();

			if (!visibilityAbove.getText().toString().isEmpty()) {
				mRules.get(0).setMinScale(Float.valueOf(visibilityAbove.getText().toString()));
			}
			else {
				mRules.get(0).setMinScale(0.0f);
			}
			if (!visibilityUnder.getText().toString().isEmpty()) {
				mRules.get(0).setMaxScale(Float.valueOf(visibilityUnder.getText().toString()));
			}
			else {
				mRules.get(0).setMaxScale(Float.MAX_VALUE);
			}

			// The underline is added before the main symbolizer, giving the same first-underline,
			// second-main order the constructor reads back; DASHED alone saves no underline.
			if (LineStyle.DASHED_WITH_COLOR.equals(mSelectedLineStyle)) {
				mRules.get(0).addPolygonSymbolizer(underlineSymbolizer);
			}
			else if(LineStyle.NONE.equals(mSelectedLineStyle)) {
				// NONE removes the stroke or fill from the symbolizer itself, so it is absent from
				// the saved style.
				polygonSymbolizer.setStroke(null);
			}
			if(FillStyle.NONE.equals(mSelectedFillStyle)) {
				polygonSymbolizer.setFill(null);
			}
			if (textSymbolizer != null && !labelField.getText().toString().equals(getResources().getString(R.string.layer_label_none))) {
				textSymbolizer.setLabelAnchorPointX("0.5");
				// Simple mode also sets the vertical anchor to "1"; the list modes set only the
				// horizontal anchor.
				textSymbolizer.setLabelAnchorPointY("1");
				textSymbolizer.setMaxDisplacement(50f);
				mRules.get(0).addTextSymbolizer(textSymbolizer);
			}
			mRules.get(0).addPolygonSymbolizer(polygonSymbolizer);
			ArrayList<Rule> rt = new ArrayList<Rule>();
			// The filter is removed so the single returned rule applies to every feature.
			mRules.get(0).setFilter(null);
			rt.add(mRules.get(0));
			return rt;
		}
		return null;
	}

    /**
     * Replaces the polygon symbolizers of the rule at the given list position; each entry must be
     * a PolygonSymbolizer or the cast throws ClassCastException.
     */
    @Override
    public void updateAdapter(Context context, ArrayList<BaseSymbolizer> baseSymbolizer, int index) {
		adapter.getItem(index).clearPolygonSymbolizers();
		ArrayList<PolygonSymbolizer> li = new ArrayList<>();
		for (BaseSymbolizer bs : baseSymbolizer) {
			li.add((PolygonSymbolizer) bs);
		}
		for (PolygonSymbolizer b : li) {
			adapter.getItem(index).addPolygonSymbolizer(b);
		}

	    adapter.notifyDataSetChanged();
    }

    /**
     * Always reports a rule as ready; prepareStyledRule itself decides the content.
     */
    @Override
	public boolean hasPreparedStyledRule() {
		return true;
	}

	/**
	 * Finds the changed field by comparing the hash code of each field's current text with s,
	 * checking label, contour, line style and fill style in that order; only the first match is
	 * handled.
	 */
	@Override
	public void afterTextChanged(Editable s) {

		if(labelField.getText().hashCode()  == s.hashCode()) {
			String value = s.toString();

			// Choosing "none" only hides the settings and preview text; textSymbolizer is kept,
			// and prepareStyledRule drops it by checking this field's text.
			if (value.equals(getResources().getString(R.string.layer_label_none))) {
				labelSettings.setVisibility(View.GONE);
				labelPreview.setLabelTextVisable(false);
			} else if (!value.isEmpty()) {

				// The first real column creates a label with the polygon's name and scale range,
				// black fill and size 36 (progress 12, shown as 12), adds it to the first rule and
				// syncs the widgets.
				if (textSymbolizer == null) {
					textSymbolizer = new TextSymbolizer(
							polygonSymbolizer.getSldName(),
							polygonSymbolizer.getMinScale(),
							polygonSymbolizer.getMaxScale()
					);
					textSymbolizer.setLabelFillColor(Color.BLACK);
					textSymbolizer.setLabelFontSize(36f);
					mRules.get(0).addTextSymbolizer(textSymbolizer);
					labelPreview.setLabelSymbolizer(textSymbolizer);
					setInitialTextSymbolizer();
				}

				// The label content is replaced each time with exactly one column, the chosen
				// attribute.
				LabelContent labelContent = new LabelContent();
				labelContent.addLabelColumn(value);
				textSymbolizer.setLabelContent(labelContent);

				labelSettings.setVisibility(View.VISIBLE);
				labelPreview.setLabelTextVisable(true);

			}
			labelPreview.invalidate();
		}
		else if(labelContour.getText().hashCode() == s.hashCode()) {
			String value = s.toString();
			if(!value.isEmpty()) {
				if(value.equals(getResources().getString(R.string.layer_label_with_contour))) {
					mLabelHaloColor.setVisibility(VISIBLE);
					mLabelHaloRadius.setVisibility(VISIBLE);
					// With no remembered radius, the contour starts at MIN_HALO_SIZE, i.e. radius
					// 3 and progress 0; otherwise the remembered radius is restored.
					if( currentHaloSize == 0) {
						textSymbolizer.setLabelHaloRadius(MIN_HALO_SIZE);
						currentHaloSize = MIN_HALO_SIZE;
						mHaloSize.setProgress((Math.round(textSymbolizer.getLabelHaloRadius())-MIN_HALO_SIZE)/3);
					}
					else {
						textSymbolizer.setLabelHaloRadius(currentHaloSize);
					}
				}
				else {
					// Switching off sets the radius to 0 but leaves currentHaloSize, so switching
					// back on restores the previous radius.
					mLabelHaloColor.setVisibility(GONE);
					mLabelHaloRadius.setVisibility(GONE);
					textSymbolizer.setLabelHaloRadius(0);
				}
				labelPreview.invalidate();
			}
		}
		else if (mLineStyle.getText().hashCode() == s.hashCode()) {
        	String value = s.toString();
        	if (value.equals(lineStyleSolidText)) {
        		mSelectedLineStyle = LineStyle.SOLID;
				makeLineSolid(polygonSymbolizer);
			} else if (value.equals(lineStyleDashedText)) {
				mSelectedLineStyle = LineStyle.DASHED;
				makeLineDashed(polygonSymbolizer);
			} else if (lineStyleNoneText.equals(value)) {
				mSelectedLineStyle = LineStyle.NONE;
			} else if (lineStyleDashedWithColorText.equals(value)) {
				mSelectedLineStyle = LineStyle.DASHED_WITH_COLOR;
				makeLineDashed(polygonSymbolizer);
			}
        	updateStrokeViewsVisibility();
		} else if (mFillStyle.getText().hashCode() == s.hashCode()) {
        	String value = s.toString();
        	if (value.equals(mFillStyleNone)) {
				mSelectedFillStyle = FillStyle.NONE;
			} else if (value.equals(mFillStyleSolid)) {
				mSelectedFillStyle = FillStyle.SOLID;
				// Solid rebuilds the fill from the current main colour and its alpha.
				makeFillSolid(polygonSymbolizer);
			} else if (value.equals(mFillStylePattern)) {
				mSelectedFillStyle = FillStyle.PATTERN;
				makeFillPattern(polygonSymbolizer);
				// Progress 0 means alpha 255 through onProgressChanged, matching the opaque colour
				// makeFillPattern just set.
				fillInvAlphaView.setProgress(0);
			}
        	updateFillViewsVisibility();
        }
	}

	/**
	 * TextWatcher requires these; all handling happens in afterTextChanged.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * The bold and italic toggles form one chain and the colour pickers a second one; the ids are
	 * distinct, so at most one branch acts per click.
	 */
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.buttonBolt) {
			if(bold) {
				textButtonBold.setBackgroundColor(getResources().getColor(R.color.flat_button_default_background));
				// Clearing writes an empty string, which setInitialTextSymbolizer later reads as
				// not bold.
				textSymbolizer.setLabelFontWeight("");
				bold = false;
			}
			else {
				textButtonBold.setBackgroundColor(getResources().getColor(R.color.flat_button_selected_background));
				textSymbolizer.setLabelFontWeight("bold");
				bold = true;
			}
			labelPreview.setLabelSymbolizer(textSymbolizer);
		}
		else if(v.getId() == R.id.buttonItalic) {
			if(italic) {
				textButtonItalic.setBackgroundColor(getResources().getColor(R.color.flat_button_default_background));
				textSymbolizer.setLabelFontStyle("");
				italic = false;
			}
			else {
				textButtonItalic.setBackgroundColor(getResources().getColor(R.color.flat_button_selected_background));
				textSymbolizer.setLabelFontStyle("italic");
				italic = true;
			}
			labelPreview.setLabelSymbolizer(textSymbolizer);
		}

		if(v.getId() == R.id.layer_label_color) {
			new AmbilWarnaDialog(getContext(), textSymbolizer.getLabelColor(), false, new AmbilWarnaDialog.OnAmbilWarnaListener() {
				@Override
				public void onOk(AmbilWarnaDialog dialog, int color) {
					LayerStylePolygonLayout.this.mLabelColorView.setBackgroundColor(color);
					textSymbolizer.setLabelFillColor(color);
					labelPreview.setLabelSymbolizer(textSymbolizer);
				}

				@Override
				public void onCancel(AmbilWarnaDialog dialog) {

				}
			}).show();
		}
        else if(v.getId() == R.id.layer_label_contour_color) {
			new AmbilWarnaDialog(getContext(), textSymbolizer.getLabelHaloColor(), false, new AmbilWarnaDialog.OnAmbilWarnaListener() {
				@Override
				public void onOk(AmbilWarnaDialog dialog, int color) {
					LayerStylePolygonLayout.this.mLabelContourColorView.setBackgroundColor(color);
					textSymbolizer.setLabelHaloFill(color);
					labelPreview.invalidate();
				}

				@Override
				public void onCancel(AmbilWarnaDialog dialog) {

				}
			}).show();
        }
        else if(v.getId() == R.id.style_fill_color) {
			// The picker starts from the colour without alpha, and setMainColorPreservingAlpha
			// keeps the opacity chosen on the seek bar.
			new AmbilWarnaDialog(getContext(), polygonSymbolizer.getMainColorWithoutAlpha(), false, new AmbilWarnaDialog.OnAmbilWarnaListener() {
				@Override
				public void onOk(AmbilWarnaDialog dialog, int color) {
					fillColorView.setBackgroundColor(color);
					polygonSymbolizer.setMainColorPreservingAlpha(color);
					polygonPreview.invalidate();
				}

				@Override
				public void onCancel(AmbilWarnaDialog dialog) {

				}
			}).show();
        }
        else if(v.getId() == R.id.style_line_color) {
			new AmbilWarnaDialog(getContext(), polygonSymbolizer.getPolygonStrokePaint().getColor(), false, new AmbilWarnaDialog.OnAmbilWarnaListener() {
				@Override
				public void onOk(AmbilWarnaDialog dialog, int color) {
					strokeColorView.setBackgroundColor(color);
					polygonSymbolizer.setStrokeColor(color);
					polygonPreview.invalidate();
				}
				@Override
				public void onCancel(AmbilWarnaDialog dialog) {

				}
			}).show();
        }
        else if(v.getId() == R.id.style_line_second_color) {
			// The second colour goes to the underline's stroke and is saved only for the
			// dashed-with-colour style.
			new AmbilWarnaDialog(getContext(), underlineSymbolizer.getPolygonStrokePaint().getColor(), false, new AmbilWarnaDialog.OnAmbilWarnaListener() {
				@Override
				public void onOk(AmbilWarnaDialog dialog, int color) {
					secondStrokeColorView.setBackgroundColor(color);
					underlineSymbolizer.setStrokeColor(color);
					polygonPreview.invalidate();
				}
				@Override
				public void onCancel(AmbilWarnaDialog dialog) {

				}
			}).show();
        }
	}

	/**
	 * Handles the four seek bars by id: line width, fill transparency, label font size and halo
	 * size.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean str) {
		if (seekBar.getId() == R.id.style_line_width_bar) {
			// Width is progress + 1, so the minimum is 1 px; it is written to both paints and both
			// stored widths so the underline keeps the main stroke's width.
			int width = progress + 1;
			lineWidthInPx.setText(String.valueOf(width) + this.getResources().getString(R.string.layer_label_size_px));
			polygonSymbolizer.getPolygonStrokePaint().setStrokeWidth(width);
			underlineSymbolizer.getPolygonStrokePaint().setStrokeWidth(width);
			polygonSymbolizer.setStrokeWidth(width);
			underlineSymbolizer.setStrokeWidth(width);
			polygonPreview.invalidate();
		} else if (seekBar.getId() == R.id.style_fill_opacity_view) {
			// Progress is transparency: progress 51 shows 20% and sets alpha 255 - 51 = 204.
			fillOpacityInProcent.setText(String.valueOf(Math.round(progress/2.55)) + this.getResources().getString(R.string.layer_label_size_percent));
			polygonSymbolizer.setFillColorAlpha(255 - progress);
			polygonPreview.invalidate();
		}
		else if(seekBar.getId() == R.id.layer_label_size_bar) {
			// Font size is 24 + progress: progress 12 gives size 36, shown as 12.
			int value = MIN_FONT_SIZE+ progress;
			textSymbolizer.setLabelFontSize(value);
			fontSizeValue.setText(String.valueOf(value/3)+this.getResources().getString(R.string.layer_label_size_px) );
			labelPreview.setLabelSymbolizer(textSymbolizer);
		}
		else if(seekBar.getId() == R.id.layer_label_halo_size) {
            // The radius changes only while "with contour" is selected: radius is 3 + 3 ×
            // progress, so progress 2 gives 9, shown as 3.
            if (labelContour.getText().toString().equals(getResources().getString(R.string.layer_label_with_contour))) {
				int value =  MIN_HALO_SIZE + progress*3;
				textSymbolizer.setLabelHaloRadius(value);
				currentHaloSize = value;
				haloSizeValue.setText(String.valueOf(progress + 1) + this.getResources().getString(R.string.layer_label_size_px));
				labelPreview.invalidate();
			}
		}
	}

	/**
	 * Required by SeekBar.OnSeekBarChangeListener; all seek bar handling happens in
	 * onProgressChanged.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar arg0) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar arg0) {
	}
}
