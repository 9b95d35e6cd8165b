/*
 * Runs an Android screen that edits one polygon style rule made of one or two polygon symbolizers:
 * a main symbolizer and an optional underlay whose solid stroke is drawn beneath a dashed main
 * stroke to give a two-colour dashed outline. onCreate reads the symbolizers from saved state or
 * from the launching intent, derives the selected fill and line styles, fills in default fill and
 * stroke values, wires the controls and syncs them once through updatePreview. Dropdown edits,
 * seek bars and colour dialogs then change the two symbolizer objects directly and redraw the
 * shared preview. Saving builds the result list from the selected styles and returns it with the
 * rule position through setResult.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.commons.views.InstantAutoComplete;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.style.adapters.RulesLinesListAdapter;
import pl.com.norveno.android.libs.mlas.style.views.FillStyle;
import pl.com.norveno.android.libs.mlas.style.views.LineStyle;
import pl.com.norveno.android.libs.mlas.style.views.OptionChooserScroll;
import pl.com.norveno.android.libs.mlas.style.views.OptionChooserView;
import pl.com.norveno.android.libs.mlas.style.views.PolygonFillMarkPreview;
import pl.com.norveno.android.libs.mlas.style.views.StylePolygonPreview;
import pl.com.norveno.android.sld.Fill;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.ShapeSymbols;
import pl.com.norveno.android.sld.Stroke;

import yuku.ambilwarna.AmbilWarnaDialog;

public class LayerStyleSinglePolygonLayout extends Activity implements OptionChooserScroll.OnOptionChangedListener,
        View.OnClickListener, TextWatcher, SeekBar.OnSeekBarChangeListener {

	/**
	 * Tag for the debug log lines written when default fill or stroke objects are created.
	 */
	private static final String TAG  = LayerStyleSinglePolygonLayout.class.getSimpleName();
	
	private static final int DEFAULT_FILL_COLOR = Color.BLUE;
	private static final int DEFAULT_PATTERN_SIZE = 30;
	
	private static final int MIN_STROKE_WIDTH = 1;
	private static final int DEFAULT_STROKE_WIDTH = 3;
	private static final int DEFAULT_STROKE_COLOR = Color.BLACK;
	

	
	/**
	 * The position in this array is the option index used everywhere: the chooser's order,
	 * getSymbolIndex, onOptionChanged and the mark chosen in makeFillPattern.
	 */
	private static final ShapeSymbols[] AVAILABLE_SYMBOLS = { ShapeSymbols.BACKSLASH, ShapeSymbols.CARROW,
        ShapeSymbols.DOT, ShapeSymbols.HORLINE, ShapeSymbols.OARROW, ShapeSymbols.PLUS, ShapeSymbols.SLASH,
        ShapeSymbols.TIMES, ShapeSymbols.VERTLINE };

	/**
	 * Dash intervals alternate on and off lengths, so 1 on and 0 off draws a continuous line while
	 * still setting an explicit dash array.
	 */
	private static final float[] STYLER_SOLID_LINE = { 1f,0f };
	/**
	 * Equal 30 on and 30 off segments; applying this pattern replaces any other dash pattern the
	 * loaded stroke had.
	 */
	private static final float[] STYLER_DASHED_LINE = { 30f,30f };

    /**
     * These keys are used only for this screen's saved instance state; the incoming intent and the
     * returned result use the keys defined in RulesLinesListAdapter.
     */
    public static String EDITED_RULE = "edited_rule";
    public static String EDITED_RULE_POSITION = "edited_rule_position";
    private static final String SELECTED_FILL_STYLE = "selected_fill_style";
    private static final String SELECTED_LINE_STYLE = "selected_line_style";

	private FillStyle mSelectedFillStyle = FillStyle.NONE;
	private LineStyle  mSelectedLineStyle = LineStyle.SOLID;
	private String lineStyleNoneText;
	private String lineStyleSolidText;
	private String lineStyleDashedText;
	private String lineStyleDashedWithColorText;

	private String mFillStyleNone;
	private String mFillStyleSolid;
	private String mFillStylePattern;

	
	private StylePolygonPreview polygonPreview;
    private PolygonSymbolizer polygonSymbolizer;
    private PolygonSymbolizer underlineSymbolizer;

	private View fillStyleChooser;
	private OptionChooserScroll fillPatternMark;
	private RelativeLayout fillColor;
	private View fillColorView;
	private View fillAlpha;
	private TextView fillOpacityInProcent;
	private SeekBar fillInvAlphaView;
	private RelativeLayout secondStrokeColor;
	private RelativeLayout strokeColor;
	private View strokeColorView;
	private View secondStrokeColorView;
	private View lineWidth;
	private SeekBar mLineWidth;
	private TextView lineWidthInPx;
	private InstantAutoComplete mFillStyle;
    private InstantAutoComplete mLineStyle;

	private ArrayAdapter<String> mFillStyleAdapter;
    private ArrayAdapter<String> mLineStyleAdapter;
    private List<PolygonFillMarkPreview> symbolOptions;

    /**
     * Holds the one or two symbolizers being edited, as read in onCreate.
     */
    List<PolygonSymbolizer> polygonSymbolizers = null;
	/**
	 * Stays -1 when no position was supplied; it is passed back unchanged on save so the caller
	 * can place the edited rule.
	 */
	int rulePosition = -1;
 @Override
	 protected void attachBaseContext(Context newBase) {
	 // The base context passes through LocaleManager.updateResources first, so the getString calls
	 // in onCreate use the resources it returns.
	 super.attachBaseContext(LocaleManager.updateResources(newBase));
	 }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The underlay and main symbolizer being edited are saved in their current state, with
        // the chosen styles, since the defaults created while editing hide "none" choices.
        List<PolygonSymbolizer> state = new ArrayList<>();
        state.add(underlineSymbolizer);
        state.add(polygonSymbolizer);
        // The saved list always has two entries with the underlay first, because onCreate always
        // creates an underlay; on restore, onCreate therefore takes its two-symbolizer branch.
        outState.putParcelableArrayList(EDITED_RULE, (ArrayList)state);
        outState.putInt(EDITED_RULE_POSITION, rulePosition);
        outState.putSerializable(SELECTED_FILL_STYLE, mSelectedFillStyle);
        outState.putSerializable(SELECTED_LINE_STYLE, mSelectedLineStyle);
        super.onSaveInstanceState(outState);
    }

    Bundle extras;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layer_style_polygon_single);
		findViewById(R.id.bCancel).setOnClickListener(this);
		findViewById(R.id.bSave).setOnClickListener(this);
        polygonPreview = (StylePolygonPreview) findViewById(R.id.style_line_preview);

        // Saved state takes precedence over the intent so that edits in progress survive
        // recreation of the activity.
        if(savedInstanceState != null){
            polygonSymbolizers = savedInstanceState.getParcelableArrayList(EDITED_RULE);
            rulePosition = savedInstanceState.getInt(EDITED_RULE_POSITION, -1);
        }else {

            extras = getIntent().getExtras();
            polygonSymbolizers = getIntent().getExtras().getParcelableArrayList(RulesLinesListAdapter.EDITED_RULE);
            rulePosition = getIntent().getIntExtra(RulesLinesListAdapter.EDITED_RULE_POSITION, -1);
        }
        // Only rules with one or two symbolizers can be edited here; any other count stops the
        // screen with an exception.
        if(polygonSymbolizers.isEmpty() || polygonSymbolizers.size() > 2){
            throw new IllegalArgumentException("Cannot edit rule with no or more than 2 symbolizers");
        }
        // One symbolizer means there is no underlay; with two, index 0 is the underlay and index 1
        // the main symbolizer, the same order that save and onSaveInstanceState write.
        if( polygonSymbolizers.size() == 1){
            polygonSymbolizer = polygonSymbolizers.get(0);
            underlineSymbolizer = null;
        } else{
            underlineSymbolizer = polygonSymbolizers.get(0);
            polygonSymbolizer = polygonSymbolizers.get(1);
        }

        if( polygonSymbolizer.hasNoFill()){
            mSelectedFillStyle = FillStyle.NONE;
        }else if(polygonSymbolizer.hasPatternFill()){
            mSelectedFillStyle = FillStyle.PATTERN;
        }else{
            mSelectedFillStyle = FillStyle.SOLID;
        }
        // A stroke that is neither absent nor solid counts as dashed: without an underlay it is
        // plain DASHED, with one it is DASHED_WITH_COLOR, and either way its dash pattern is reset
        // to 30/30.
        if(polygonSymbolizer.hasNoStroke()){
            mSelectedLineStyle = LineStyle.NONE;
        }else if(polygonSymbolizer.hasSolidStroke()){
            mSelectedLineStyle = LineStyle.SOLID;
        }else if(underlineSymbolizer == null){
            mSelectedLineStyle = LineStyle.DASHED;
            makeLineDashed(polygonSymbolizer);
        }else{
            mSelectedLineStyle = LineStyle.DASHED_WITH_COLOR;
            makeLineDashed(polygonSymbolizer);
        }

        // The saved selections override the derived ones because the restored symbolizers already
        // carry default fill and stroke objects, which would make a saved "none" look like solid.
        if(savedInstanceState != null){
            mSelectedFillStyle = (FillStyle) savedInstanceState.getSerializable(SELECTED_FILL_STYLE);
            mSelectedLineStyle = (LineStyle) savedInstanceState.getSerializable(SELECTED_LINE_STYLE);
        }

        // A blank underlay with the main symbolizer's name and scale range is created so the
        // dashed-with-colour option always has a second stroke to edit.
        if(underlineSymbolizer == null) underlineSymbolizer = new PolygonSymbolizer(polygonSymbolizer.getSldName(), polygonSymbolizer.getMinScale(), polygonSymbolizer.getMaxScale());

        // The defaults are created before makeUnderlayDefault, so the stroke width it reads from
        // the main symbolizer is taken after any default stroke has been set.
        createDefaultFillAndStroke(polygonSymbolizer);
        makeUnderlayDefault(underlineSymbolizer, polygonSymbolizer);

        polygonPreview = (StylePolygonPreview) findViewById(R.id.style_polygon_preview);
		// The handlers below change these same symbolizer objects and then call invalidate, so the
		// preview redraws from them.
		polygonPreview.setPolygonSymbolizer(polygonSymbolizer);
        polygonPreview.setUnderlineSymbolizer(underlineSymbolizer);
		
		OptionChooserView fillSymbolChooser = (OptionChooserView)findViewById(R.id.fill_symbol_chooser);
		// Selecting one of these marks calls onOptionChanged with its index in AVAILABLE_SYMBOLS.
		fillSymbolChooser.setSymbolOptions(getSymbolOptions());
		fillSymbolChooser.setOnSymbolChangedListener(this);
		fillPatternMark = (OptionChooserScroll) fillSymbolChooser.findViewById(R.id.symbol_scroll);
		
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

		// One listener serves both seek bars; onProgressChanged tells them apart by view id.
		mLineWidth.setOnSeekBarChangeListener(this);

		
		fillAlpha = findViewById(R.id.style_fill_opacity);
		fillOpacityInProcent = (TextView) findViewById(R.id.style_fill_opacity_in_percent);
		fillInvAlphaView = (SeekBar) findViewById(R.id.style_fill_opacity_view);
		fillInvAlphaView.setOnSeekBarChangeListener(this);
		lineStyleNoneText = getString(R.string.style_line_none);
		lineStyleSolidText = getString(R.string.style_line_solid);
		lineStyleDashedText = getString(R.string.style_line_dashed);
        lineStyleDashedWithColorText = getString(R.string.style_line_dashed_with_color);

		mLineStyle = (InstantAutoComplete) findViewById(R.id.style_line_style);
		// The four labels are later matched by exact text in afterTextChanged, not by position in
		// the list.
		mLineStyleAdapter = 
                new ArrayAdapter<String>(this, R.layout.dropdown_item, new ArrayList<String>());
		mLineStyleAdapter.add(lineStyleNoneText);
		mLineStyleAdapter.add(lineStyleSolidText);
		mLineStyleAdapter.add(lineStyleDashedText);
        mLineStyleAdapter.add(lineStyleDashedWithColorText);
		mLineStyle.setAdapter(mLineStyleAdapter);
		
		
		mFillStyleNone = getString(R.string.style_fill_none);
		mFillStyleSolid = getString(R.string.style_fill_solid);
		mFillStylePattern = getString(R.string.style_fill_pattern);

		mFillStyle = (InstantAutoComplete) findViewById(R.id.style_fill_style);
		mFillStyleAdapter = 
				new ArrayAdapter<String>(this, R.layout.dropdown_item, new ArrayList<String>());
		mFillStyleAdapter.add(mFillStyleNone);
		mFillStyleAdapter.add(mFillStyleSolid);
		mFillStyleAdapter.add(mFillStylePattern);
		mFillStyle.setAdapter(mFillStyleAdapter);

		
	
		// This runs before the text listeners are attached; otherwise the setText calls in
		// updateTextFields would fire afterTextChanged and rebuild the loaded fill through
		// makeFillSolid or makeFillPattern.
		updatePreview();

		mLineStyle.addTextChangedListener(this);
		mFillStyle.addTextChangedListener(this);
	}

    /**
     * Sets the dash array in the style model and a matching path effect on the stroke paint, so
     * the saved style and the drawn preview agree.
     */
    private void makeLineSolid(PolygonSymbolizer polygon){
        polygon.setStrokeDashArray(STYLER_SOLID_LINE);

        DashPathEffect dashPath = new DashPathEffect(STYLER_SOLID_LINE, 0);
        polygon.getPolygonStrokePaint().setPathEffect(dashPath);
    }
    private void makeLineDashed(PolygonSymbolizer polygon){
        polygon.setStrokeDashArray(STYLER_DASHED_LINE);

        DashPathEffect dashPath = new DashPathEffect(STYLER_DASHED_LINE, 0);
        polygon.getPolygonStrokePaint().setPathEffect(dashPath);
    }

	/**
	 * Only fills gaps, leaving an existing fill or stroke untouched, so every control has a value
	 * even when the rule started with no fill or no stroke: blue fill, black stroke, width 3.
	 */
	private void createDefaultFillAndStroke(PolygonSymbolizer mPolygonSymbolizer) {
        if(mPolygonSymbolizer.hasNoFill()) {
            Log.d(TAG, "Creating default fill");
            Fill fill = new Fill();
            fill.setFillColor(DEFAULT_FILL_COLOR);
            mPolygonSymbolizer.setFill(fill);
        }
        if(mPolygonSymbolizer.hasNoStroke()) {
            Log.d(TAG, "Creating default stroke");
            Stroke stroke = new Stroke();
            stroke.setStrokeColor(DEFAULT_STROKE_COLOR);
            stroke.setStrokeWidth(DEFAULT_STROKE_WIDTH);
            mPolygonSymbolizer.setStroke(stroke);
        }
	}
    /**
     * Always replaces the underlay stroke: it keeps the underlay's previous stroke colour if it
     * had one, otherwise black, copies the main stroke width (main width 5 gives an underlay width
     * of 5) and forces it solid.
     */
    private void makeUnderlayDefault(PolygonSymbolizer underlineSymbolizer, PolygonSymbolizer mPolygonSymbolizer) {
        Stroke stroke = new Stroke();
        int color;
        if( !underlineSymbolizer.hasNoStroke() ) color = underlineSymbolizer.getPolygonStrokePaint().getColor();
        else color = Color.BLACK;

        stroke.setStrokeWidth(mPolygonSymbolizer.getPolygonStrokePaint().getStrokeWidth());
        stroke.setStrokeColor(color);
        underlineSymbolizer.setStroke(stroke);
        makeLineSolid(underlineSymbolizer);
    }
	/**
	 * Builds one preview view per available symbol on the first call and returns the cached list
	 * afterwards.
	 */
	private List<PolygonFillMarkPreview> getSymbolOptions() {
		if (symbolOptions == null) {
			symbolOptions = new ArrayList<PolygonFillMarkPreview>(AVAILABLE_SYMBOLS.length);
			for (ShapeSymbols symbol : AVAILABLE_SYMBOLS) {
				PolygonFillMarkPreview marker = new PolygonFillMarkPreview(this, symbol);
				symbolOptions.add(marker);
			}
		}
		return symbolOptions;
	}

	/**
	 * Pushes the main symbolizer's current values into every control and the underlay's stroke
	 * colour into the second colour swatch.
	 */
	private void updatePreview() {
		fillColorView.setBackgroundColor(polygonSymbolizer.getMainColorWithoutAlpha());
		strokeColorView.setBackgroundColor(polygonSymbolizer.getPolygonStrokePaint().getColor());
        secondStrokeColorView.setBackgroundColor(underlineSymbolizer.getPolygonStrokePaint().getColor());
		// The seek bar holds 255 minus alpha: alpha 255 gives progress 0 and label 0, and alpha
		// 128 gives progress 127 and a label of 127 / 2.55 = 49.8, rounded to 50.
		fillInvAlphaView.setProgress(255 - polygonSymbolizer.getPolygonFillPaint().getAlpha());

		fillOpacityInProcent.setText(
                Math.round((255 - polygonSymbolizer.getPolygonFillPaint().getAlpha()) / 2.55)
                        + getResources().getString(R.string.layer_label_size_percent));

		// The bar is offset by the minimum width, so width 3 maps to progress 2; onProgressChanged
		// adds the 1 back. The width is cast to int, so fractional widths are truncated.
		mLineWidth.setProgress((int) polygonSymbolizer.getPolygonStrokePaint().getStrokeWidth() - MIN_STROKE_WIDTH);

		lineWidthInPx.setText(String.valueOf((int)polygonSymbolizer.getPolygonStrokePaint().getStrokeWidth())
                + getResources().getString(R.string.layer_label_size_px));

		// The chooser index is restored only for pattern fills with a mark name;
		// ShapeSymbols.valueOf throws IllegalArgumentException for a name that is not one of its
		// constants.
		if(FillStyle.PATTERN.equals(mSelectedFillStyle)) {
			String fillMark = polygonSymbolizer.getFillPatternType();
			if (fillMark != null) {
				ShapeSymbols symbolMark = ShapeSymbols.valueOf(fillMark);
				fillPatternMark.setCurrentOptionIndex(getSymbolIndex(symbolMark));
			}
		}
		updateFillViewsVisibility();
		updateStrokeViewsVisibility();
		updateTextFields();
	}

	/**
	 * Maps the two enum selections back to their localized dropdown labels.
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
	 * No fill hides the colour, pattern and transparency rows; pattern fill shows colour and
	 * pattern chooser; solid fill shows colour and transparency.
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
	 * No stroke hides colour, second colour and width; the second colour row appears only for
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
            if( LineStyle.DASHED_WITH_COLOR.equals(mSelectedLineStyle)){
                secondStrokeColor.setVisibility(View.VISIBLE);
            }else{
                secondStrokeColor.setVisibility(View.GONE); }
		}
		polygonPreview.setStrokeStyle(mSelectedLineStyle);
	}

	/**
	 * Falls back to index 0, the first symbol, when the mark is not in AVAILABLE_SYMBOLS.
	 */
	private int getSymbolIndex(ShapeSymbols symbol) {
		for (int i = 0; i < AVAILABLE_SYMBOLS.length; i++) {
			if (AVAILABLE_SYMBOLS[i].equals(symbol)) return i;
		}
		return 0;
	}

	/**
	 * Rebuilds a solid fill from the current main colour, passing that colour's 0–255 alpha
	 * component as the fill opacity.
	 */
	private void makeFillSolid(PolygonSymbolizer mPolygonSymbolizer) {
		Fill fill = new Fill();
		int fillColor = mPolygonSymbolizer.getMainColor();
		fill.setFillColor(fillColor);
		int alpha = Color.alpha(fillColor);
		fill.setFillOpacity(alpha);
		mPolygonSymbolizer.setFill(fill);
	}

	/**
	 * Forces alpha 255 before reading the colour, so the pattern mark strokes are opaque; the mark
	 * is whichever chooser option is current, with size 30 and stroke width 3.
	 */
	private void makeFillPattern(PolygonSymbolizer mPolygonSymbolizer) {
		Fill fill = new Fill();
		mPolygonSymbolizer.setFillColorAlpha(255);
		int color = mPolygonSymbolizer.getMainColor();
		fill.setFillMark(AVAILABLE_SYMBOLS[fillPatternMark.getCurrentOptionIndex()].toString());
		fill.setGraphicsFillSize(DEFAULT_PATTERN_SIZE);
		fill.setFillMarkStrokeWidth(DEFAULT_STROKE_WIDTH);
		fill.setFillMarkStrokeColor(color);
		mPolygonSymbolizer.setFill(fill);
	}

	public void onClick(View v) {
		// Each colour dialog is seeded with the current colour, and OK writes the new colour to
		// its symbolizer, updates the swatch and redraws the preview; cancel changes nothing.
		if (v.getId() == R.id.style_fill_color) {
			AmbilWarnaDialog dialog = new AmbilWarnaDialog(this,
					polygonSymbolizer.getMainColorWithoutAlpha(), false,
					new AmbilWarnaDialog.OnAmbilWarnaListener() {

						@Override
						public void onOk(AmbilWarnaDialog dialog, int color) {
							fillColorView.setBackgroundColor(color);
							// Only the RGB part changes, so the transparency set by the seek bar
							// is kept.
							polygonSymbolizer.setMainColorPreservingAlpha(color);
							polygonPreview.invalidate();
						}

						@Override
						public void onCancel(AmbilWarnaDialog dialog) {
						}
					});
			dialog.show();
		} else if (v.getId() == R.id.style_line_color) {
			AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, polygonSymbolizer
					.getPolygonStrokePaint().getColor(), false,
					new AmbilWarnaDialog.OnAmbilWarnaListener() {
						@Override
						public void onOk(AmbilWarnaDialog dialog, int color) {
							strokeColorView.setBackgroundColor(color);
							polygonSymbolizer.setStrokeColor(color);
							polygonPreview.invalidate();
						}

						@Override
						public void onCancel(AmbilWarnaDialog dialog) {
						}
					});
			dialog.show();
		} else if (v.getId() == R.id.style_line_second_color) {
            AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, underlineSymbolizer
                    .getPolygonStrokePaint().getColor(), false,
                    new AmbilWarnaDialog.OnAmbilWarnaListener() {
                        @Override
                        public void onOk(AmbilWarnaDialog dialog, int color) {
                            secondStrokeColorView.setBackgroundColor(color);
                            // This changes the underlay's stroke, the solid line seen between the
                            // dashes of the main stroke.
                            underlineSymbolizer.setStrokeColor(color);
                            polygonPreview.invalidate();
                        }

                        @Override
                        public void onCancel(AmbilWarnaDialog dialog) {
                        }
                    });
            dialog.show();
        }else if (v.getId() == R.id.bCancel) {
			// Finishes without setResult, so the caller receives RESULT_CANCELED and no
			// symbolizers.
			finish();
		} else if (v.getId() == R.id.bSave) {
			Intent intent = new Intent(this, LayerStyleActivity.class);
            List<PolygonSymbolizer>  result = new ArrayList<>();
            // The underlay is returned only for dashed-with-colour and always first, matching the
            // order onCreate reads. The "none" choices are applied only now, by clearing stroke or
            // fill on the edited object.
            if(LineStyle.DASHED_WITH_COLOR.equals(mSelectedLineStyle)){
                result.add(underlineSymbolizer);
            }else if(LineStyle.NONE.equals(mSelectedLineStyle)){
                polygonSymbolizer.setStroke(null);
            }
            if(FillStyle.NONE.equals(mSelectedFillStyle)){
                polygonSymbolizer.setFill(null);
            }
            result.add(polygonSymbolizer);
			// The result uses the same adapter keys that onCreate reads from the launching intent.
			intent.putParcelableArrayListExtra(RulesLinesListAdapter.EDITED_RULE, (ArrayList)result);
			intent.putExtra(RulesLinesListAdapter.EDITED_RULE_POSITION, rulePosition);
            setResult(RESULT_OK, intent);
			finish();
		}
	}

	@Override
	public void onOptionChanged(int index) {
		ShapeSymbols symbol = AVAILABLE_SYMBOLS[index];
		polygonPreview.animatedSetFillPattern(symbol);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Tell which of the two style fields the edited text belongs to
		if (mLineStyle.getText().hashCode() == s.hashCode()) {
			String text = s.toString();
			if (text.equals(lineStyleSolidText)) {
				mSelectedLineStyle = LineStyle.SOLID;
                makeLineSolid(polygonSymbolizer);
			} else if (text.equals(lineStyleDashedText)) {
				mSelectedLineStyle = LineStyle.DASHED;
                makeLineDashed(polygonSymbolizer);
			} else if (lineStyleNoneText.equals(text)) {
				mSelectedLineStyle = LineStyle.NONE;
			}else if (lineStyleDashedWithColorText.equals(text)){
                mSelectedLineStyle = LineStyle.DASHED_WITH_COLOR;
                makeLineDashed(polygonSymbolizer);
            }
			// Only visibility changes here; the dash changes above are already applied to the main
			// symbolizer's paint.
			updateStrokeViewsVisibility();
		} else if (mFillStyle.getText().hashCode() == s.hashCode()) {
			String text = s.toString();
			// Like the stroke, a "none" fill keeps its fill object until save, while solid and
			// pattern rebuild the fill immediately.
			if (text.equals(mFillStyleNone)) {
				mSelectedFillStyle = FillStyle.NONE;
			} else if (text.equals(mFillStyleSolid)) {
				mSelectedFillStyle = FillStyle.SOLID;
				makeFillSolid(polygonSymbolizer);
			} else if (text.equals(mFillStylePattern)) {
				mSelectedFillStyle = FillStyle.PATTERN;
				makeFillPattern(polygonSymbolizer);
				// Resetting transparency to 0 fires onProgressChanged, which sets alpha back to
				// 255 to match the opaque pattern.
				fillInvAlphaView.setProgress(0);
			}
			updateFillViewsVisibility();
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
		if (seekBar.getId() == R.id.style_line_width_bar) {
			// Progress 0 becomes a 1 px line. The new width goes to both the paint and the style
			// model of both symbolizers, so the underlay stays as wide as the dashed line above
			// it.
			progress = progress + MIN_STROKE_WIDTH;

			lineWidthInPx.setText(String.valueOf(progress) + getResources().getString(R.string.layer_label_size_px));
            polygonSymbolizer.getPolygonStrokePaint().setStrokeWidth(progress);
            underlineSymbolizer.getPolygonStrokePaint().setStrokeWidth(progress);
            polygonSymbolizer.setStrokeWidth(progress);
            underlineSymbolizer.setStrokeWidth(progress);
			polygonPreview.invalidate();
		} else if (seekBar.getId() == R.id.style_fill_opacity_view) {
			// Progress is transparency: progress 51 shows 51 / 2.55 = 20 percent and sets the fill
			// alpha to 255 − 51 = 204.
			fillOpacityInProcent.setText(String.valueOf(Math.round(progress / 2.55))
                    + getResources().getString(R.string.layer_label_size_percent));
			polygonSymbolizer.setFillColorAlpha(255 - progress);
			polygonPreview.invalidate();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
