/*
 * Edits the line look of one style rule made of one or two LineSymbolizers: a main line and an
 * optional underlay in a second color. The symbolizers come from the intent or, after recreation,
 * from saved state. With one symbolizer a fresh underlay is built, and with two the first is the
 * underlay. The style dropdown, width seek bar and two color dialogs change the symbolizers and
 * their Paint objects in place and redraw the StyleLinePreview that shares them. Save returns the
 * list, with the underlay first only while secondColorDefined is set, plus the rule position, as
 * the activity result.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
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
import pl.com.norveno.android.libs.mlas.style.views.LineStyle;
import pl.com.norveno.android.libs.mlas.style.views.StyleLinePreview;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.Stroke;

import yuku.ambilwarna.AmbilWarnaDialog;

public class LayerStyleSingleLineLayout extends Activity implements View.OnClickListener,
        TextWatcher {
    /**
     * Index of the edited rule, or -1 when none was passed; it is returned unchanged on save.
     */
    int rulePosition = -1;
    private StyleLinePreview linePreview;
    private View mSecondLineColorView;
    private View mLineColorView;
    private SeekBar mLineWidth;
    private TextView lineWidthInPx;
    /**
     * Kept in step with the dropdown by updatePreview and afterTextChanged, and read by
     * setLineStyle.
     */
    private LineStyle mSelectedLineStyle = DEFAULT_LINE_STYLE;
    private ArrayAdapter<String> mLineStyleAdapter;
    private RelativeLayout mLineColor;
    private RelativeLayout mSecondLineColor;
    private String styleDashedWithColorText;
    private String styleDashedText;
    private String styleSolidText;

    private InstantAutoComplete lineStyleTextView;
    /**
     * Key for the symbolizer list in the incoming intent and in saved state.
     */
    public static String EDITED_RULE = "edited_rule";
    public static String EDITED_RULE_POSITION = "edited_rule_position";
    Bundle extras;
    /**
     * Symbolizers as received; onCreate accepts only lists of one or two.
     */
    List<LineSymbolizer> lineSymbolizers = null;

    private LineSymbolizer lineSymbolizer;
    /**
     * Always non-null after onCreate, but only saved and returned while secondColorDefined is
     * true.
     */
    private LineSymbolizer underlaySymbolizer;

    /**
     * Dash intervals of one unit on and zero off, so the DashPathEffect draws an unbroken line.
     */
    private static final float[] STYLER_SOLID_LINE = {
            1, 0
    };

    /**
     * Thirty units drawn, then thirty skipped.
     */
    private static final float[] STYLER_DASHED_LINE = {
            30, 30
    };

    private static final LineStyle DEFAULT_LINE_STYLE = LineStyle.SOLID;

    /**
     * Added to the seek bar progress; at 0 the progress equals the stroke width.
     */
    private static final int MIN_LINE_WIDTH = 0;
    private static final int DEFAULT_UNDERLAY_COLOR = Color.BLACK;
    /**
     * Decides whether the underlay goes into saved state and the result; it starts from the
     * symbolizer count and is then reset by each style choice.
     */
    boolean secondColorDefined;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleManager.updateResources(newBase));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The underlay is stored only when a second color is in use, placed before the line to
        // match the order read in onCreate.
        ArrayList<LineSymbolizer> state = new ArrayList<>();
        if (secondColorDefined) {
            state.add(underlaySymbolizer);
        }
        state.add(lineSymbolizer);
        outState.putParcelableArrayList(LayerStyleSingleLineLayout.EDITED_RULE, state);
        outState.putInt(LayerStyleSingleLineLayout.EDITED_RULE_POSITION, rulePosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layer_style_line_single);

        findViewById(R.id.bCancel).setOnClickListener(this);
        findViewById(R.id.bSave).setOnClickListener(this);

        linePreview = (StyleLinePreview) findViewById(R.id.style_line_preview);
        // Saved state takes precedence so edits made before recreation survive.
        if (savedInstanceState != null) {
            lineSymbolizers = savedInstanceState.getParcelableArrayList(LayerStyleSingleLineLayout.EDITED_RULE);
            rulePosition = savedInstanceState.getInt(LayerStyleSingleLineLayout.EDITED_RULE_POSITION, -1);
        } else {
            extras = getIntent().getExtras();
            lineSymbolizers = getIntent().getExtras().getParcelableArrayList(LayerStyleSingleLineLayout.EDITED_RULE);
            rulePosition = getIntent().getIntExtra(LayerStyleSingleLineLayout.EDITED_RULE_POSITION, -1);
        }

        // Any other count stops the screen with IllegalArgumentException.
        if (lineSymbolizers.isEmpty() || lineSymbolizers.size() > 2) {
            throw new IllegalArgumentException("Cannot edit rule with no or more than 2 symbolizers");
        }

        if (lineSymbolizers.size() == 1) {
            lineSymbolizer = lineSymbolizers.get(0);
            // The new underlay copies the SLD name and scale range, so it fits the same rule if
            // dashed with color is chosen later.
            underlaySymbolizer = new LineSymbolizer(lineSymbolizer.getSldName(), lineSymbolizer.getMinScale(), lineSymbolizer.getMaxScale());
            secondColorDefined = false;
        } else {
            underlaySymbolizer = lineSymbolizers.get(0);
            lineSymbolizer = lineSymbolizers.get(1);
            secondColorDefined = true;
        }

        // Gives the underlay a solid stroke at the main line's width, keeping its old color or
        // black.
        makeUnderlayDefault(underlaySymbolizer, lineSymbolizer);


        mSecondLineColorView = findViewById(R.id.style_line_second_color_view);
        mLineColorView = findViewById(R.id.style_line_color_view);

        linePreview = (StyleLinePreview) findViewById(R.id.style_line_preview);

        // The preview holds these same objects, so in-place edits show after invalidate.
        linePreview.setLineSymbolizer(lineSymbolizer);
        linePreview.setUnderlaySymbolizer(underlaySymbolizer);
        linePreview.setDrawingCacheEnabled(true);

        mLineColor = (RelativeLayout) findViewById(R.id.style_line_color);
        mLineColor.setOnClickListener(this);

        styleSolidText = getString(R.string.style_line_solid);
        styleDashedText = getString(R.string.style_line_dashed);
        styleDashedWithColorText = getString(R.string.style_line_dashed_with_color);

        lineStyleTextView = (InstantAutoComplete) findViewById(R.id.style_line_style);
        mLineStyleAdapter = new ArrayAdapter<String>(this, R.layout.dropdown_item, new ArrayList<String>());
        mLineStyleAdapter.add(styleSolidText);
        mLineStyleAdapter.add(styleDashedText);
        mLineStyleAdapter.add(styleDashedWithColorText);
        lineStyleTextView.setAdapter(mLineStyleAdapter);

        lineStyleTextView.addTextChangedListener(this);

        mLineWidth = (SeekBar) findViewById(R.id.style_line_width_bar);
        lineWidthInPx = ((TextView) findViewById(R.id.style_line_width_in_px));
        mLineWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 5 gives width 5, which is written to the Paint and the model of both
                // symbolizers so the underlay stays the same width.
                int newWidth = progress + MIN_LINE_WIDTH;
                lineWidthInPx.setText(String.valueOf(newWidth) + getResources().getString(R.string.layer_label_size_px));
                lineSymbolizer.getLineStrokePaint().setStrokeWidth(newWidth);
                underlaySymbolizer.getLineStrokePaint().setStrokeWidth(newWidth);
                lineSymbolizer.setStrokeWidth(newWidth);
                underlaySymbolizer.setStrokeWidth(newWidth);
                linePreview.invalidate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        mSecondLineColor = (RelativeLayout) findViewById(R.id.style_line_second_color);
        mSecondLineColor.setOnClickListener(this);

        // The seek bar listener is already attached, so if the progress changes here the width is
        // also written back into both symbolizers.
        updatePreview(secondColorDefined);

        // The text watcher is already attached, so this setText runs afterTextChanged and resets
        // secondColorDefined from the label; for example, two symbolizers with a solid main line
        // end with secondColorDefined false.
        setInitialLineStyleValue();
    }

    private void updatePreview(boolean usingSecondColor) {
        // The float width is truncated, so 2.7 shows as 2.
        mLineWidth.setProgress((int) lineSymbolizer.getLineStrokePaint().getStrokeWidth() + MIN_LINE_WIDTH);
        lineWidthInPx.setText(String.valueOf((int) lineSymbolizer.getLineStrokePaint().getStrokeWidth()) + getResources().getString(R.string.layer_label_size_px));
        mLineColorView.setBackgroundColor(lineSymbolizer.getLineStrokePaint().getColor());
        mSecondLineColorView.setBackgroundColor(underlaySymbolizer.getLineStrokePaint().getColor());

        // A solid dash array always means SOLID; otherwise the second-color flag chooses between
        // the two dashed styles.
        if (lineSymbolizer.getStroke().isSolidLine()) {
            mSelectedLineStyle = LineStyle.SOLID;
        } else if (usingSecondColor) {
            mSelectedLineStyle = LineStyle.DASHED_WITH_COLOR;
        } else {
            mSelectedLineStyle = LineStyle.DASHED;
        }

        setLineStyle();
    }

    private void setLineStyle() {
        // Only the main line gets the chosen pattern; the underlay keeps the solid one set by
        // makeUnderlayDefault.
        if (LineStyle.SOLID.equals(mSelectedLineStyle)) {
            makeLineSolid(lineSymbolizer);
        } else {
            makeLineDashed(lineSymbolizer);
        }

        linePreview.animatedSetLineStyle(mSelectedLineStyle);

        // The second color picker is shown only for dashed with color.
        if (LineStyle.DASHED_WITH_COLOR.equals(mSelectedLineStyle)) {
            mSecondLineColor.setVisibility(View.VISIBLE);
        } else {
            mSecondLineColor.setVisibility(View.GONE);
        }
    }

    private void makeLineSolid(LineSymbolizer lineSymbolizer) {
        // Sets both the stored dash array and the Paint's path effect, so the saved style and the
        // preview match.
        lineSymbolizer.setStrokeDashArray(STYLER_SOLID_LINE);
        lineSymbolizer.getLineStrokePaint().setPathEffect(
                new DashPathEffect(STYLER_SOLID_LINE, 0));
    }

    private void makeLineDashed(LineSymbolizer lineSymbolizer) {
        lineSymbolizer.setStrokeDashArray(STYLER_DASHED_LINE);
        lineSymbolizer.getLineStrokePaint().setPathEffect(
                new DashPathEffect(STYLER_DASHED_LINE, 0));
    }

    private void setInitialLineStyleValue() {
        // Any style other than SOLID or DASHED shows the dashed-with-color label.
        if (LineStyle.SOLID.equals(mSelectedLineStyle)) {
            lineStyleTextView.setText(styleSolidText);
        } else if (LineStyle.DASHED.equals(mSelectedLineStyle)) {
            lineStyleTextView.setText(styleDashedText);
        } else {
            lineStyleTextView.setText(styleDashedWithColorText);
        }
    }

    /**
     * The first argument is the underlay being changed; the second only supplies the width. The
     * color is kept from the existing stroke, or is black when there is none.
     */
    private void makeUnderlayDefault(LineSymbolizer lineSymbolizer, LineSymbolizer lineSymbolizerSource) {
        int underlayColor = lineSymbolizer.getStroke() != null ? lineSymbolizer.getStroke().getStrokeColor() : DEFAULT_UNDERLAY_COLOR;
        Stroke stroke = new Stroke();
        stroke.setStrokeWidth(lineSymbolizerSource.getLineStrokePaint().getStrokeWidth());
        stroke.setStrokeColor(underlayColor);
        lineSymbolizer.setStroke(stroke);
        makeLineSolid(lineSymbolizer);

    }

    @Override
    public void onClick(View v) {
        // Each color dialog opens on the current Paint color; OK updates the swatch and the
        // symbolizer, and cancel changes nothing.
        if (v.getId() == R.id.style_line_color) {
            AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, lineSymbolizer.getLineStrokePaint().getColor(), false, new AmbilWarnaDialog.OnAmbilWarnaListener() {
                @Override
                public void onCancel(AmbilWarnaDialog dialog) {

                }

                @Override
                public void onOk(AmbilWarnaDialog dialog, int color) {
                    mLineColorView.setBackgroundColor(color);
                    lineSymbolizer.setStrokeColor(color);
                    linePreview.invalidate();
                }
            });
            dialog.show();
        } else if (v.getId() == R.id.style_line_second_color) {
            AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, underlaySymbolizer.getLineStrokePaint().getColor(), false, new AmbilWarnaDialog.OnAmbilWarnaListener() {
                @Override
                public void onCancel(AmbilWarnaDialog dialog) {

                }

                @Override
                public void onOk(AmbilWarnaDialog dialog, int color) {
                    mSecondLineColorView.setBackgroundColor(color);
                    underlaySymbolizer.setStrokeColor(color);
                    linePreview.invalidate();
                }
            });
            dialog.show();
        } else if (v.getId() == R.id.bCancel) {
            finish();
        } else if (v.getId() == R.id.bSave) {
            Intent intent = new Intent(this, LayerStyleActivity.class);
            List<LineSymbolizer> symbols = new ArrayList<>();
            // Same order as onSaveInstanceState and onCreate, underlay first, so a two-item list
            // reads back the same way.
            if (secondColorDefined) {
                symbols.add(underlaySymbolizer);
            }
            symbols.add(lineSymbolizer);
            // The result uses the RulesLinesListAdapter keys, not this class's constants.
            intent.putParcelableArrayListExtra(RulesLinesListAdapter.EDITED_RULE, (ArrayList<? extends Parcelable>) symbols);
            intent.putExtra(RulesLinesListAdapter.EDITED_RULE_POSITION, rulePosition);
            setResult(RESULT_OK, intent);
            finish();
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
        // Acts only when the edited text is the dropdown's current text, compared by hash code.
        if (lineStyleTextView.getText().hashCode() == s.hashCode()) {
            String selected = s.toString();
            if (selected.equals(styleSolidText)) {
                mSelectedLineStyle = LineStyle.SOLID;
                secondColorDefined = false;
            } else if (selected.equals(styleDashedText)) {
                mSelectedLineStyle = LineStyle.DASHED;
                secondColorDefined = false;
            } else if (selected.equals(styleDashedWithColorText)) {
                mSelectedLineStyle = LineStyle.DASHED_WITH_COLOR;
                secondColorDefined = true;
            }
            // Text matching none of the labels keeps the previous style and flag, but the style is
            // still reapplied.
            setLineStyle();
        }
    }
}
