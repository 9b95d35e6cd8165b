/*
 * Builds an Android editor view for the style of a point layer, with three tabs: the symbol, the
 * label and the visible scale range. The constructor reads rule 0's point and text symbolizers
 * into fields and sets up the label and scale controls. It then picks one of two modes: a
 * single-rule symbol editor when rule 0 has no filter, or a list of filtered rules shown through
 * RulesPointsListAdapter. Listeners change the symbolizer objects in place, and the previews draw
 * from those same objects. prepareStyledRule ends the path by writing the scale fields and chosen
 * symbolizers back into the rules and returning them.
 */
package pl.com.norveno.android.libs.mlas.style;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import pl.com.norveno.android.libs.commons.views.ClearableInstantAutoComplete;
import pl.com.norveno.android.libs.commons.views.InstantAutoComplete;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.SymbolPickerActivity;
import pl.com.norveno.android.libs.mlas.activities.utils.SymbolSelectedEvent;
import pl.com.norveno.android.libs.mlas.style.adapters.RulesPointsListAdapter;
import pl.com.norveno.android.libs.mlas.style.views.FontPreview;
import pl.com.norveno.android.libs.mlas.style.views.PointSymbolOptionPreview;
import pl.com.norveno.android.libs.mlas.style.views.StyleLabelPreview;
import pl.com.norveno.android.libs.mlas.style.views.StylePointPreview;
import pl.com.norveno.android.sld.BaseSymbolizer;
import pl.com.norveno.android.sld.LabelContent;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.sld.TextSymbolizer;
import pl.com.norveno.android.sld.filter.FilterExpression;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * The view is its own click, text and checkbox listener, so onClick and afterTextChanged dispatch
 * on which view or field fired.
 */
public class LayerStylePointLayout extends StylerView implements View.OnClickListener,TextWatcher, CompoundButton.OnCheckedChangeListener{
    /**
     * Extra size added to the point size to get the halo size; getDefaultHaloSize halves it for
     * font glyph symbols.
     */
    private static final int DEFAULT_HALO_SIZE=8;
    /**
     * Rules being edited. Rule 0 supplies the symbolizers, scales and filter that choose the
     * editor mode, and prepareStyledRule changes and returns these same objects.
     */
    private ArrayList<Rule> mRules;
    private RelativeLayout mLabelColor,symbolColorFrame, haloColorFrame;
    private ArrayAdapter<String> mVisibilityStyleAdapterAbove, mVisibilityStyleAdapterUnder;
    private View mLabelColorView, symbolColorView,haloColorView;
    private SeekBar mFontSize ;
    private TextView fontSizeValue;
    private SeekBar mHaloSize;
    private TextView haloSizeValue;
    private RelativeLayout mLabelHaloColor;
    private RelativeLayout mLabelHaloRadius;
    private View mLabelContourColorView;
    ImageButton top, center, under;
    private LinearLayout labelSettings;
    LinearLayout view;
    private CheckBox haloToggle;
    private TextView symbolSizeInPixels;
    private SeekBar symbolSize;
	private ClearableInstantAutoComplete visibilityAbove;
	private ClearableInstantAutoComplete visibilityUnder;
    /**
     * Whether the halo symbolizer is written out. It is first set from the symbolizer count, then
     * by the halo checkbox.
     */
    private boolean haloSet = false;
    private List<PointSymbolOptionPreview> symbolOptions;
	Button textButtonBold,textButtonItalic;
	private InstantAutoComplete labelField;
	private InstantAutoComplete labelContour;
	private StyleLabelPreview labelPreview;
	private TextSymbolizer textSymbolizer;
	private PointSymbolizer pointSymbolizer;
	private PointSymbolizer haloSymbolizer;
	TextView column_name;
	Boolean bold=false, italic=false;
	private StylePointPreview pointPreview;
	private FontPreview fontPreview;
	/**
	 * Holds SIMPLE_STYLE, UNIQUE_VALUES or CLASSIFICATION once a prepareView has run; while it
	 * stays -1, prepareStyledRule returns null.
	 */
	int styleType=-1;
	TabHost mTabHost;
	ArrayList<String>attributes;
	RulesPointsListAdapter adapter;
    /**
     * Marks offered as symbols; getSymbolIndex falls back to index 0 (SQUARE) for a mark not
     * listed here.
     */
    private static final PointSymbolizer.Marks[] AVAILABLE_SYMBOLS = { PointSymbolizer.Marks.SQUARE, PointSymbolizer.Marks.CIRCLE_WITH_FILL, PointSymbolizer.Marks.CROSS,
            PointSymbolizer.Marks.TRIANGLE, PointSymbolizer.Marks.X, PointSymbolizer.Marks.STAR, };
    /**
     * Last label halo radius. It is static, so it is shared by all instances. Zero is read as no
     * radius chosen yet, which makes switching the contour on start at MIN_HALO_SIZE.
     */
    private static int currentHaloSize=0;
    /**
     * Font size at slider progress 0; the slider adds its progress to this, and the shown pixel
     * value is the size divided by 3.
     */
    private static final int MIN_FONT_SIZE = 24;
    /**
     * Label halo radius at slider progress 0; each progress step adds 3.
     */
    private static final int MIN_HALO_SIZE = 3;
    String tabelName;
    /**
     * Editor modes kept in styleType: one unfiltered rule, a filter read as unique values, or a
     * classification.
     */
    private static final int SIMPLE_STYLE = 0;
    private static final int UNIQUE_VALUES = 1;
    private static final int CLASSIFICATION = 2;

    /**
     * Returns true whatever state the controls are in.
     */
    @Override
    public boolean hasPreparedStyledRule() {
        return true;
    }

    /**
     * Requires a non-null, non-empty rule list whose first rule holds one or two point
     * symbolizers. It also needs a Context that is an Activity, because the title is set through
     * it. The label and scale controls are set up before pointSymbolizer is assigned.
     */
    public LayerStylePointLayout(Context context, ArrayList<Rule> editRule, ArrayList<String>attributes, String tabelName) {
        super(context);
        this.tabelName = tabelName;
        if (editRule == null) {
            throw new IllegalArgumentException("Null rule passed as argument");
        }
        // Only the first text symbolizer of rule 0 is edited; null means the layer has no label
        // yet.
        textSymbolizer = editRule.get(0).getTextSymbolizers().size() > 0 ? editRule.get(0).getTextSymbolizers().get(0) : null;
        this.attributes = attributes;
        // Inflates the layout into this view; every findViewById below depends on it.
        inflate(context, R.layout.layer_point, this);
        mRules = editRule;

        mTabHost=(TabHost)findViewById(android.R.id.tabhost);
        // setup must run before addTab because this TabHost comes from the layout and not from a
        // TabActivity.
        mTabHost.setup();
        mTabHost.addTab(mTabHost.newTabSpec(context.getString(R.string.styler_label_style)).setIndicator(context.getString(R.string.styler_label_style)).setContent(R.id.layer_style_point));
        mTabHost.addTab(mTabHost.newTabSpec(context.getString(R.string.styler_label_label)).setIndicator(context.getString(R.string.styler_label_label)).setContent(R.id.layer_style_label));
        mTabHost.addTab(mTabHost.newTabSpec(context.getString(R.string.styler_label_scale)).setIndicator(context.getString(R.string.styler_label_scale)).setContent(R.id.layer_style_scale));

        LayoutInflater vi = LayoutInflater.from(context);
        view = (LinearLayout) findViewById(R.id.layer_style_point);

        // With an existing label, setting the label field's text here already runs
        // afterTextChanged and stores that column as the label content.
        intTextSymbolizerControls(context);
        setScale(context);

        List<PointSymbolizer> pointSymbolizerList = mRules.get(0).getPointSymbolizers();
        // One symbolizer is the symbol alone. Two are read as halo first and symbol second, the
        // same order prepareStyledRule writes them back.
        if (pointSymbolizerList.isEmpty() || pointSymbolizerList.size()>2) {
            throw new IllegalArgumentException("Cannot edit rule with no or more than 2 symbolizers");
        }else if(pointSymbolizerList.size()==1){
            pointSymbolizer = pointSymbolizerList.get(0);
            // A fresh halo symbolizer with the symbol's name and scale range is kept, so the
            // checkbox can turn a halo on later.
            haloSymbolizer= new PointSymbolizer(pointSymbolizer.getSldName(), pointSymbolizer.getMinScale(), pointSymbolizer.getMaxScale());
            haloSet=false;
        }else{
            haloSymbolizer=pointSymbolizerList.get(0);
            pointSymbolizer = pointSymbolizerList.get(1);
            haloSet=true;
        }

        //Make default values for halo symbolizer
        makeHaloSymbolizerDefault(haloSymbolizer, pointSymbolizer);

        // A filter on rule 0 means a thematic style: the list layout replaces the single symbol
        // editor and shows the filtered property name.
        if(mRules.get(0).getRuleFilterExpression()!=null){
            RelativeLayout v2 = (RelativeLayout) vi.inflate(R.layout.layer_style_list, view, false);
            view.addView(v2);
            column_name = (TextView)findViewById(R.id.column_name);
            column_name.setText(FilterExpression.getFilterProrertyName(mRules.get(0).getFilter()));
            prepareView(context, mRules);
        }else{
            // Without a filter, the single symbol editor is used, with a button that opens
            // SymbolPickerActivity for a result.
            LinearLayout v1 = (LinearLayout) vi.inflate(R.layout.layer_style_point, view, false);
            view.addView(v1);
            prepareView(context);

            v1.findViewById(R.id.symbol_select_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getContext() instanceof Activity) {
                        Intent intent = new Intent(getContext(), SymbolPickerActivity.class);

                        // The current font name is passed only when one is set.
                        if(pointSymbolizer.getPointFontName() != null) {
                            intent.putExtra("currentFont", pointSymbolizer.getPointFontName());
                        }

                        // request code of the point symbol picker
                        ((Activity) getContext()).startActivityForResult(intent, 848266);
                    }
                }
            });
        }
    }

    /**
     * Sizes the halo from the symbol as symbol size plus getDefaultHaloSize, and copies the
     * symbol's shape. For example, 10 + 8 = 18 for a mark, or 10 + 4 = 14 when the symbol has a
     * font paint. An existing halo's size is overwritten too.
     */
    private void makeHaloSymbolizerDefault(PointSymbolizer halo, PointSymbolizer symbol){
        float defaultHaloSize = symbol.getPointSize() + getDefaultHaloSize();
        halo.setPointSize(defaultHaloSize, null);
        halo.setPointStyle(symbol.getPointStyle());
    }

    /**
     * Sets styleType and the activity title from the filter type. It then fills the list with one
     * entry per rule and tells the adapter whether the style is unique values.
     */
    private void prepareView(Context context, ArrayList<Rule> rules){
		if(FilterExpression.getFilterType(rules.get(0).getFilter()))
		{
            styleType = UNIQUE_VALUES;
            ((Activity)context).setTitle(getResources().getString(R.string.style_unique_values));
		}
		else{
            styleType = CLASSIFICATION;
			((Activity)context).setTitle(getResources().getString(R.string.style_classification));
		}

        ListView list = (ListView) this.findViewById(android.R.id.list);
        // Claims touches on the list so it scrolls inside its scrolling parent; each event is
        // still passed to the list and reported as consumed.
        list.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch( event.getAction() )
                {
                    case MotionEvent.ACTION_DOWN:
                        // Disallow ScrollView to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Allow ScrollView to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }

                // Handle ListView touch events.
                v.onTouchEvent(event);
                return true;
            }
        });

        adapter = new RulesPointsListAdapter(context, rules, styleType==UNIQUE_VALUES);
        list.setAdapter(adapter);
	}

    /**
     * Single rule mode binds both previews and the colour, size and halo controls to the
     * symbolizer fields, then loads their values through updatePreview. It must run after
     * pointSymbolizer and haloSymbolizer are set.
     */
    public void prepareView(Context context){
        styleType= SIMPLE_STYLE;
        ((Activity)context).setTitle(getResources().getString(R.string.style_simple));

        pointPreview = (StylePointPreview) findViewById(R.id.point_symbol_preview);
        fontPreview = (FontPreview) findViewById(R.id.symbol_select_btn);
        pointPreview.setPointSymbolizer(pointSymbolizer);
        fontPreview.setPointSymbolizer(pointSymbolizer);
        pointPreview.setHaloSymbolizer(haloSymbolizer);

        symbolColorFrame = (RelativeLayout) findViewById(R.id.style_label_color);
        symbolColorFrame.setOnClickListener(this);
        symbolColorView = findViewById(R.id.style_label_color_view);

        symbolSizeInPixels = (TextView) findViewById(R.id.style_label_size_bar_in_px);
        symbolSize = (SeekBar) findViewById(R.id.style_label_size_bar);
        symbolSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each move resizes the symbol and keeps the halo larger by the default margin.
                // Progress 12 gives a symbol of 12 and a halo of 20, or 16 for a font glyph.
                symbolSizeInPixels.setText(String.valueOf(progress)+getResources().getString(R.string.layer_label_size_px));
                pointSymbolizer.setPointSize(progress, null);
                haloSymbolizer.setPointSize(progress+getDefaultHaloSize(), null);
                pointPreview.invalidate();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });


        // The checkbox only switches haloSet and the preview. The halo symbolizer is kept either
        // way and is written out only when haloSet is true.
        haloToggle = (CheckBox) this.findViewById(R.id.halo_toggle);
        haloToggle.setOnCheckedChangeListener(this);

        haloColorFrame = (RelativeLayout) findViewById(R.id.halo_color_frame);
        haloColorFrame.setOnClickListener(this);
        haloColorView = findViewById(R.id.halo_color);
        // If setProgress here changes the seek bar, the size listener above runs and resizes the
        // halo again from the symbol size.
        updatePreview();
    }

    /**
     * Finds the label tab's controls and fills two dropdowns. The label field offers a none entry
     * followed by the attribute names, and the contour field offers without and with contour. For
     * an existing label, the field shows its column and setInitialTextSymbolizer loads the rest.
     */
    private void intTextSymbolizerControls(Context context){
        labelPreview = (StyleLabelPreview) findViewById(R.id.style_label_preview);
        labelField = (InstantAutoComplete) findViewById(R.id.layer_label_field);
        labelField.addTextChangedListener(this);
        labelContour = (InstantAutoComplete) findViewById(R.id.layer_label_contour);
        mLabelHaloColor = (RelativeLayout) findViewById(R.id.layer_label_contour_color);
        mLabelHaloRadius = (RelativeLayout) findViewById(R.id.layer_label_holo_radius_view);
        labelSettings = (LinearLayout) findViewById(R.id.layer_label_settings);
        mLabelColorView = findViewById(R.id.layer_label_color_view);
        mLabelContourColorView = findViewById(R.id.layer_label_contour_color_view);
        mLabelColor = (RelativeLayout) findViewById(R.id.layer_label_color);
        top = (ImageButton) this.findViewById(R.id.buttonTop);
        center =(ImageButton) this.findViewById(R.id.buttonCenter);
        under = (ImageButton) this.findViewById(R.id.buttonUnder);
        mFontSize = (SeekBar) this.findViewById(R.id.layer_label_size_bar);
        fontSizeValue = (TextView) this.findViewById(R.id.layer_label_size_bar_in_px);
        mHaloSize = (SeekBar) this.findViewById(R.id.layer_label_halo_size);
        haloSizeValue = (TextView) this.findViewById(R.id.layer_label_holo_in_px);
        textButtonBold=(Button)this.findViewById(R.id.buttonBolt);
        textButtonBold.setOnClickListener(this);
        textButtonItalic=(Button)this.findViewById(R.id.buttonItalic);
        textButtonItalic.setOnClickListener(this);

        if(textSymbolizer != null) {
            labelPreview.setLabelSymbolizer(textSymbolizer);
            // Only the first label column is shown and edited.
            labelField.setText((CharSequence) textSymbolizer.getLabelContent().getLabelColumns().get(0));
            setInitialTextSymbolizer();
        }else{
            labelField.setText(getResources().getString(R.string.layer_label_none));
        }

        ArrayList<String> list = new ArrayList<String>();
        list.add(getResources().getString(R.string.layer_label_none));
        list.addAll(attributes);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.dropdown_item, new ArrayList<String>(list));
        labelField.setAdapter(adapter);

        list = new ArrayList<String>();
        list.add(getResources().getString(R.string.layer_label_without_contour));
        list.add(getResources().getString(R.string.layer_label_with_contour));
        adapter = new ArrayAdapter<String>(context, R.layout.dropdown_item, new ArrayList<String>(list));
        labelContour.setAdapter(adapter);
        // Attached only after setInitialTextSymbolizer has set the contour text, so that first
        // setText does not reach afterTextChanged.
        labelContour.addTextChangedListener(this);
    }

    /**
     * Fills both scale fields with the preset scales and shows rule 0's range. A field stays empty
     * for the unset values 0 (minimum) and Float.MAX_VALUE (maximum), and prepareStyledRule maps
     * empty fields back to these. A minimum of 25000.0 shows as 25000.
     */
    private void setScale(Context context){
        visibilityAbove = (ClearableInstantAutoComplete) findViewById(R.id.layer_style_visibility_above);
        mVisibilityStyleAdapterAbove = new ArrayAdapter<>(context,R.layout.dropdown_item, new ArrayList<String>());
        mVisibilityStyleAdapterAbove.addAll(context.getResources().getStringArray(R.array.scaleArray));
        visibilityAbove.setAdapter(mVisibilityStyleAdapterAbove);
        if (mRules.get(0).getMinScale() != 0){
            visibilityAbove.setText(String.format(Locale.ENGLISH, "%.0f", mRules.get(0).getMinScale()));
        }

        visibilityUnder = (ClearableInstantAutoComplete) findViewById(R.id.layer_style_visibility_under);
        mVisibilityStyleAdapterUnder = new ArrayAdapter<>(context,R.layout.dropdown_item, new ArrayList<String>());
        mVisibilityStyleAdapterUnder.addAll(context.getResources().getStringArray(R.array.scaleArray));
        visibilityUnder.setAdapter(mVisibilityStyleAdapterUnder);
        if (mRules.get(0).getMaxScale() != Float.MAX_VALUE){
            visibilityUnder.setText(String.format(Locale.ENGLISH, "%.0f", mRules.get(0).getMaxScale()));
        }
    }

    /**
     * Loads textSymbolizer into the label controls and attaches their listeners; textSymbolizer
     * must be non-null. It runs from the constructor for an existing label, or from
     * afterTextChanged when a label is first chosen.
     */
    private void setInitialTextSymbolizer(){

        // A nonzero halo radius means the label has a contour, so its colour and radius rows are
        // shown.
        if (textSymbolizer.getLabelHaloRadius() != 0){
            mLabelHaloColor.setVisibility(VISIBLE);
            mLabelHaloRadius.setVisibility(VISIBLE);
            labelContour.setText(getResources().getString(R.string.layer_label_with_contour));
        }else{
            mLabelHaloColor.setVisibility(GONE);
            mLabelHaloRadius.setVisibility(GONE);
            textSymbolizer.setLabelHaloRadius(0);
            labelContour.setText(getResources().getString(R.string.layer_label_without_contour));
        }

        // Remembers the radius so that switching the contour off and on again restores it.
        currentHaloSize=(int)textSymbolizer.getLabelHaloRadius();

        if(textSymbolizer.getLabelFontStyle().equals("italic")){
            textButtonItalic.setBackgroundColor(getResources().getColor(R.color.flat_button_selected_background));
            italic=true;
        } else {
            textButtonItalic.setBackgroundColor(getResources().getColor(R.color.flat_button_default_background));
            italic=false;
        }
        if(textSymbolizer.getLabelFontWeight().equals("bold")){
            textButtonBold.setBackgroundColor(getResources().getColor(R.color.flat_button_selected_background));
            bold=true;
        } else {
            textButtonBold.setBackgroundColor(getResources().getColor(R.color.flat_button_default_background));
            bold=false;
        }

        mLabelColor.setOnClickListener(this);
        mLabelColorView.setBackgroundColor(textSymbolizer.getLabelColor());

        findViewById(R.id.layout_Label_displacement_view).setVisibility(VISIBLE);

        // An anchor Y of 1, 0 or 0.5 highlights top, under or center; any other value leaves no
        // button highlighted.
        float yPosition = textSymbolizer.getLabelAnchorPointY();
        if(yPosition==1f){
            top.setBackgroundColor(getResources().getColor(R.color.flat_button_selected_background));
        } else if(yPosition==0f){
            under.setBackgroundColor(getResources().getColor(R.color.flat_button_selected_background));
        } else if(yPosition==0.5f){
            center.setBackgroundColor(getResources().getColor(R.color.flat_button_selected_background));
        }
        top.setOnClickListener(this);
        center.setOnClickListener(this);
        under.setOnClickListener(this);
        mLabelHaloColor.setOnClickListener(this);

        mLabelContourColorView.setBackgroundColor(textSymbolizer.getLabelHaloColor());

        // The shown size is the font size over 3, and the slider holds the size minus
        // MIN_FONT_SIZE. A size of 36 shows 12 px at progress 12. Progress is set before its
        // listener is attached, so loading does not write back.
        fontSizeValue.setText(Math.round(textSymbolizer.getLabelFontSize()/3)+getResources().getString(R.string.layer_label_size_px));
        mFontSize.setProgress(Math.round(textSymbolizer.getLabelFontSize() - MIN_FONT_SIZE));
        mFontSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 gives the minimum size 24, shown as 8 px.
                float fontSize = progress+MIN_FONT_SIZE;
                textSymbolizer.setLabelFontSize(fontSize);
                fontSizeValue.setText(String.valueOf((int)(fontSize/3))+getResources().getString(R.string.layer_label_size_px));
                labelPreview.setLabelSymbolizer(textSymbolizer);
            }

        });
        // Shows the radius over 3, or 1 when no radius is stored. The slider holds (radius - 3) /
        // 3, so a radius of 9 shows 3 px at progress 2.
        haloSizeValue.setText(String.valueOf(currentHaloSize==0?1:currentHaloSize/3)+getResources().getString(R.string.layer_label_size_px));
        mHaloSize.setProgress((Math.round(textSymbolizer.getLabelHaloRadius())-MIN_HALO_SIZE)/3);
        mHaloSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The radius is applied only while the contour field reads with contour. Each step
                // adds 3 to MIN_HALO_SIZE and the shown value is progress + 1, so progress 2 gives
                // radius 9, shown as 3 px.
                if (labelContour.getText().toString().equals(getResources().getString(R.string.layer_label_with_contour))){
                    int fontSize = progress*3+MIN_HALO_SIZE;
                    textSymbolizer.setLabelHaloRadius(fontSize);
                    currentHaloSize=fontSize;
                    haloSizeValue.setText(String.valueOf(progress+1)+getResources().getString(R.string.layer_label_size_px));
                    labelPreview.invalidate();
                }
            }
        });
    }
    /**
     * Copies the symbol and halo colours, symbol size and halo state into the controls. setChecked
     * calls onCheckedChanged only when the state changes, so the preview and frame are also set
     * here directly.
     */
    private void updatePreview(){
        symbolColorView.setBackgroundColor(pointSymbolizer.getPointPaint().getColor());
        haloColorView.setBackgroundColor(haloSymbolizer.getPointPaint().getColor());
        symbolSize.setProgress((int)pointSymbolizer.getPointSize());
        symbolSizeInPixels.setText((int)pointSymbolizer.getPointSize()+getResources().getString(R.string.layer_label_size_px));
        if(haloSet){
            haloToggle.setChecked(true);
            pointPreview.setHalo(true);
            haloColorFrame.setVisibility(VISIBLE);
        }else{
            haloToggle.setChecked(false);
            pointPreview.setHalo(false);
            haloColorFrame.setVisibility(GONE);
        }
    }

    /**
     * Linear search for the mark's position in AVAILABLE_SYMBOLS; CROSS gives 2, and a mark not
     * listed gives 0.
     */
    private int getSymbolIndex(PointSymbolizer.Marks mark) {
        for (int i = 0; i < AVAILABLE_SYMBOLS.length; ++i) {
            if (AVAILABLE_SYMBOLS[i].equals(mark)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Builds one preview view per available mark, in AVAILABLE_SYMBOLS order, and stores the new
     * list in symbolOptions, replacing any earlier one.
     */
    private List<PointSymbolOptionPreview> getSymbolOptions() {
        symbolOptions = new ArrayList<PointSymbolOptionPreview>(AVAILABLE_SYMBOLS.length);
        for (PointSymbolizer.Marks m : AVAILABLE_SYMBOLS) {
            PointSymbolOptionPreview pointSymbolOption = new PointSymbolOptionPreview(getContext(), m);
            symbolOptions.add(pointSymbolOption);
        }
        return symbolOptions;
    }

    /**
     * Halo margin over the symbol size: 4 when the point symbolizer has a font paint, otherwise 8,
     * including while pointSymbolizer is still null.
     */
    private int getDefaultHaloSize(){
        if(pointSymbolizer != null && pointSymbolizer.getFontPaint() != null) {
            return DEFAULT_HALO_SIZE / 2;
        } else{
            return DEFAULT_HALO_SIZE;
        }
    }

    /**
     * Applies a chosen symbol to both the large preview and the picker button. A font event sets a
     * glyph looked up through the database helper, and any other event sets a mark. It needs the
     * single rule editor, where both previews are set.
     */
    public void onSymbolChanged(SymbolSelectedEvent event, MetaDatabaseHelper metaDatabaseHelper){
        if(SymbolSelectedEvent.SymbolType.FONT.equals(event.getType())){
            pointPreview.animatedSetFontGlyph(metaDatabaseHelper, event.getFont(), event.getFontGlyphId());
            fontPreview.animatedSetFontGlyph(metaDatabaseHelper, event.getFont(), event.getFontGlyphId());
        }else{
            pointPreview.animatedSetMark(event.getMark());
            fontPreview.animatedSetMark(event.getMark());
        }
    }

	/**
	 * Writes the form back into the rules and returns them. In unique values or classification
	 * mode, every rule gets the same scale range and, when a label is chosen, the same text
	 * symbolizer instance. In simple mode, rule 0 is rebuilt and returned alone. Non-empty scale
	 * text goes through Float.valueOf, which throws NumberFormatException on non-numeric input.
	 */
	@Override
	public ArrayList<Rule> prepareStyledRule() {
        if(mRules!=null && (styleType==UNIQUE_VALUES || styleType==CLASSIFICATION))
		{
			// A label is written only when a text symbolizer exists and the field is not none; its
			// anchor X is centred and its displacement set to 50.
			if(textSymbolizer != null && !labelField.getText().toString().equals(getResources().getString(R.string.layer_label_none))){
	            textSymbolizer.setLabelAnchorPointX("0.5");
	            textSymbolizer.setMaxDisplacement(50);
				
				for(Rule rule : mRules){
					// Clearing first leaves each rule with just this one text symbolizer.
					rule.clearTextSymbolizers();
	                rule.addTextSymbolizer(textSymbolizer);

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
				
				// With no label, every rule loses its text symbolizers but still gets the scale
				// range.
				for(Rule rule : mRules){
					rule.clearTextSymbolizers();
					if (!visibilityAbove.getText().toString().isEmpty()){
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
		if (styleType==SIMPLE_STYLE){
            // Rule 0 is emptied and rebuilt in the order halo, label, symbol, which matches the
            // halo-first order the constructor reads when the rule is edited again.
            mRules.get(0).clearPointSymbolizers();
            mRules.get(0).clearTextSymbolizers();
			if (!visibilityAbove.getText().toString().isEmpty()){
				mRules.get(0).setMinScale(Float.valueOf(visibilityAbove.getText().toString()));
			} else {
				mRules.get(0).setMinScale(0);
            }

			if (!visibilityUnder.getText().toString().isEmpty()) {
				mRules.get(0).setMaxScale(Float.valueOf(visibilityUnder.getText().toString()));
			} else {
				mRules.get(0).setMaxScale(Float.MAX_VALUE);
            }
            if(haloSet){
                mRules.get(0).addPointSymbolizer(haloSymbolizer);
            }
			if(textSymbolizer != null && !labelField.getText().toString().equals(getResources().getString(R.string.layer_label_none))){
	            textSymbolizer.setLabelAnchorPointX("0.5");
	            textSymbolizer.setMaxDisplacement(50);
				mRules.get(0).addTextSymbolizer(textSymbolizer);
            }
            mRules.get(0).addPointSymbolizer(pointSymbolizer);
            mRules.get(0).setFilter(null);
			// Only rule 0 is returned; any further rules in mRules are left out.
			ArrayList<Rule> ret = new ArrayList<Rule>();
			ret.add(mRules.get(0));
			return ret;
		}
		return null;
	}

    @Override
    public void updateAdapter(Context context, ArrayList<BaseSymbolizer> symbolizers, int id){
        adapter.getItem(id).clearPointSymbolizers();
        ArrayList<PointSymbolizer> list = new ArrayList<>();

        for(BaseSymbolizer symbolizer: symbolizers){
            list.add((PointSymbolizer)symbolizer);
        }

        for(PointSymbolizer symbolizer: list){
            adapter.getItem(id).addPointSymbolizer(symbolizer);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Makes colorsNumber colours by stepping hue by 360/colorsNumber from a random start.
     * Saturation drops by 1/(colorsNumber/6) per colour and goes back to 1 once it is no longer
     * above 0. With 12 colours, hue steps 30 degrees and saturation alternates 1 and 0.5.
     */
    private ArrayList<Integer> getColors(int colorsNumber){

        // Cycle H with a random start, lower S step by step

        ArrayList<Integer> colors = new ArrayList<>();
        float h, s=1, v=1, step, stepS;
        // 360/colorsNumber is integer division, so 7 colours step by 51 degrees.
        step = 360/colorsNumber;
        // Below 6 colours the integer quotient is 0 and the step is infinite, so saturation resets
        // to 1 after every colour.
        stepS = 1f/(colorsNumber/6);
        h=new Random().nextFloat()*360;

        while(colorsNumber>0){
            h=h+step;
            if(h>360)
                h=h-360;

            colors.add(Color.HSVToColor(new float[] { h, s, v }));
            s=s-stepS;
            if(!(s>0)){
                s=1;
            }
            colorsNumber--;
        }
        return colors;
    }

    /**
     * Like getColors, but each hue step adds an extra 60 degrees. Saturation drops by
     * 0.6/(colorsNumber/6), and value takes the next vArray entry, only after a colour added while
     * the remaining count is a multiple of 6. With 12 colours, hue advances 90 degrees per colour:
     * the first colour uses S 1 V 1, the next six S 0.7 V 0.7, and the last five S 0.4 V 0.9.
     */
    private ArrayList<Integer> getColorsNew2(int colorsNumber){

        // Cycle H with a random start; every 6th color lower S and pick the next V

        ArrayList<Integer> colors = new ArrayList<>();
        float h, s=1, v=1, step, stepS;
        step = 360/colorsNumber;
        stepS = 0.6f/(colorsNumber/6);
        h=new Random().nextFloat()*360;
        int arrayV = 0;
        float[] vArray = {0.7f,0.9f, 0.6f, 0.8f, 1f};

        while(colorsNumber>0){
            h=h+step+(((((float)360/(float)6))));
            if(h>360)
                h=h-360;

            colors.add(Color.HSVToColor(new float[] { h, s, v }));

            if(colorsNumber%6 == 0){
                s=s-stepS;
                if(!(s>0)){
                    s=1;
                }
                // arrayV wraps to 0 after the fifth entry, so v cycles through vArray.
                if(arrayV>4)arrayV=0;
                v=vArray[arrayV++];
            }
            colorsNumber--;
        }
        return colors;
    }

    @Override
    public void onClick(View v) {
        // Each anchor button highlights itself, resets the other two and sets the label anchor Y.
        if (v.getId()==R.id.buttonTop){
            top.setBackgroundColor(getResources().getColor(R.color.flat_button_selected_background));
            center.setBackgroundColor(getResources().getColor(R.color.flat_button_default_background));
            under.setBackgroundColor(getResources().getColor(R.color.flat_button_default_background));
            textSymbolizer.setLabelAnchorPointY("1.0f");
        } else if (v.getId()==R.id.buttonCenter){
            top.setBackgroundColor(getResources().getColor(R.color.flat_button_default_background));
            center.setBackgroundColor(getResources().getColor(R.color.flat_button_selected_background));
            under.setBackgroundColor(getResources().getColor(R.color.flat_button_default_background));
            textSymbolizer.setLabelAnchorPointY("0.5f");
        } else if (v.getId()==R.id.buttonUnder) {
            top.setBackgroundColor(getResources().getColor(R.color.flat_button_default_background));
            center.setBackgroundColor(getResources().getColor(R.color.flat_button_default_background));
            under.setBackgroundColor(getResources().getColor(R.color.flat_button_selected_background));
            textSymbolizer.setLabelAnchorPointY("0.0f");
        }else if (v.getId()==R.id.style_label_color) {
            // Colour dialogs start from the current colour. Only onOk changes the symbolizer, its
            // swatch and the preview, so cancelling leaves all three as they were.
            AmbilWarnaDialog dialog = new AmbilWarnaDialog(getContext(), pointSymbolizer.getPointPaint().getColor(), false, new AmbilWarnaDialog.OnAmbilWarnaListener() {
                @Override
                public void onCancel(AmbilWarnaDialog dialog) {
                    // nothing to do
                }

                @Override
                public void onOk(AmbilWarnaDialog dialog, int color) {
                    pointSymbolizer.setPointColor(color);
                    symbolColorView.setBackgroundColor(color);
                    pointPreview.invalidate();
                }
            });
            dialog.show();
        } else if (v.getId()==R.id.halo_color_frame) {
            AmbilWarnaDialog dialog = new AmbilWarnaDialog(getContext(), haloSymbolizer.getPointPaint().getColor(), false, new AmbilWarnaDialog.OnAmbilWarnaListener() {
                @Override
                public void onCancel(AmbilWarnaDialog dialog) {
                    // nothing to do
                }

                @Override
                public void onOk(AmbilWarnaDialog dialog, int color) {
                    haloSymbolizer.setPointColor(color);
                    haloColorView.setBackgroundColor(color);
                    pointPreview.invalidate();
                }
            });
            dialog.show();
        }else if (v.getId()==R.id.buttonBolt){
            // Bold and italic switch between the keyword and an empty string;
            // setInitialTextSymbolizer treats anything but bold or italic as off.
            if (bold){
                textButtonBold.setBackgroundColor(getResources().getColor(R.color.flat_button_default_background));
                textSymbolizer.setLabelFontWeight("");
                bold = false;
              } else {
                textButtonBold.setBackgroundColor(getResources().getColor(R.color.flat_button_selected_background));
                textSymbolizer.setLabelFontWeight("bold");
                bold = true;
            }
            labelPreview.setLabelSymbolizer(textSymbolizer);
        } else if (v.getId()==R.id.buttonItalic){
            if (italic){
                textButtonItalic.setBackgroundColor(getResources().getColor(R.color.flat_button_default_background));
                textSymbolizer.setLabelFontStyle("");
                italic = false;
            } else {
                textButtonItalic.setBackgroundColor(getResources().getColor(R.color.flat_button_selected_background));
                textSymbolizer.setLabelFontStyle("italic");
                italic = true;
            }
            labelPreview.setLabelSymbolizer(textSymbolizer);
        }else if (v.getId()==R.id.layer_label_color){
            AmbilWarnaDialog dialog = new AmbilWarnaDialog(getContext(), textSymbolizer.getLabelColor(), false, new AmbilWarnaDialog.OnAmbilWarnaListener() {

                @Override
                public void onOk(AmbilWarnaDialog dialog, int color) {
                    mLabelColorView.setBackgroundColor(color);
                    textSymbolizer.setLabelFillColor(color);
                    labelPreview.setLabelSymbolizer(textSymbolizer);
                }

                @Override
                public void onCancel(AmbilWarnaDialog dialog) {

                }
            });
            dialog.show();
        } else if (v.getId()==R.id.layer_label_contour_color) {
            AmbilWarnaDialog dialog = new AmbilWarnaDialog(getContext(), textSymbolizer.getLabelHaloColor(), false, new AmbilWarnaDialog.OnAmbilWarnaListener() {

                @Override
                public void onOk(AmbilWarnaDialog dialog, int color) {
                    mLabelContourColorView.setBackgroundColor(color);
                    textSymbolizer.setLabelHaloFill(color);
                    labelPreview.invalidate();
                }

                @Override
                public void onCancel(AmbilWarnaDialog dialog) {

                }
            });
            dialog.show();
        }
    }


    @Override
    public void afterTextChanged(Editable s) {
        if (labelField.getText().hashCode() == s.hashCode()){
            String value = s.toString();
            // Choosing none hides the label settings and the preview label. textSymbolizer is
            // kept, and prepareStyledRule leaves it out while the field reads none.
            if (value.equals(getResources().getString(R.string.layer_label_none))) {
                labelSettings.setVisibility(GONE);
                labelPreview.setLabelTextVisable(false);
            } else if (!value.isEmpty()){
                // The first time a column is chosen, a text symbolizer is created with the
                // symbol's name and scale range, black fill and size 36 (slider progress 12). It
                // is added to rule 0 and loaded into the controls.
                if (textSymbolizer == null) {
                    textSymbolizer = new TextSymbolizer(pointSymbolizer.getSldName(), pointSymbolizer.getMinScale(), pointSymbolizer.getMaxScale());
                    textSymbolizer.setLabelFillColor(Color.BLACK);
                    textSymbolizer.setLabelFontSize(MIN_FONT_SIZE+12); //36
                    mRules.get(0).addTextSymbolizer(textSymbolizer);
                    labelPreview.setLabelSymbolizer(textSymbolizer);
                    setInitialTextSymbolizer();
                }
                // A new LabelContent holding only the chosen column replaces the old one, so the
                // label names a single column.
                LabelContent content = new LabelContent();
                content.addLabelColumn(value);
                textSymbolizer.setLabelContent(content);

                labelSettings.setVisibility(VISIBLE);
                labelPreview.setLabelTextVisable(true);
            }
            labelPreview.invalidate();
        } else if (labelContour.getText().hashCode() == s.hashCode()) {
            String value = s.toString();
            // An empty contour field changes nothing.
            if (value.isEmpty()) {
                return;
            } else {
                // Turning the contour on restores the remembered radius, or starts at
                // MIN_HALO_SIZE with the slider at 0 when none is stored.
                if (value.equals(getResources().getString(R.string.layer_label_with_contour))) {
                    mLabelHaloColor.setVisibility(VISIBLE);
                    mLabelHaloRadius.setVisibility(VISIBLE);

                    if (currentHaloSize==0){ //First run
                        textSymbolizer.setLabelHaloRadius(MIN_HALO_SIZE);
                        currentHaloSize = MIN_HALO_SIZE;
                        mHaloSize.setProgress((Math.round(textSymbolizer.getLabelHaloRadius())-MIN_HALO_SIZE)/3);
                    } else {
                        textSymbolizer.setLabelHaloRadius(currentHaloSize);
                    }
                } else {
                    // Without contour, the rows are hidden and the radius is set to 0;
                    // currentHaloSize keeps the old radius for next time.
                    mLabelHaloColor.setVisibility(GONE);
                    mLabelHaloRadius.setVisibility(GONE);
                    textSymbolizer.setLabelHaloRadius(0);
                }
                labelPreview.invalidate();
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked){
            haloSet=true;
            haloColorFrame.setVisibility(VISIBLE);
            pointPreview.setHalo(true);
        }else{
            haloSet=false;
            haloColorFrame.setVisibility(GONE);
            pointPreview.setHalo(false);
        }
    }
}
