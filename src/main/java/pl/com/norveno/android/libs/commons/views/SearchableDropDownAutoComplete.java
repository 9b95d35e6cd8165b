/*
 * Extends the platform auto-complete text field with a right-hand icon. The icon is an expand
 * arrow when the text is empty and a clear icon otherwise, and a touch in its area either clears
 * the text or opens the list. Filtering runs on every focus gain, even for empty text, so the
 * whole list can show. With the fromListOnly flag, losing focus checks the text against the
 * adapter's String items: it rewrites the text to the matching item's spelling, or vibrates when
 * none matches. Both icons are loaded before any constructor sets the compound drawables, since
 * those need bounds already set.
 */
package pl.com.norveno.android.libs.commons.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;

import pl.com.norveno.android.libs.commons.R;
import pl.com.norveno.android.libs.commons.lang.StringUtils;

/**
 * Rozbudowany AutoCompleteTextView
 *
 */

public class SearchableDropDownAutoComplete extends AutoCompleteTextView {

    private Drawable clearDrawable;
    protected Drawable downDrawable;
    /**
     * Tracks which icon is shown, so touch handling knows whether a tap at the right edge clears
     * the text or opens the list.
     */
    private boolean mClearVisible = false;
    /**
     * True between attach and detach; the arrow tap opens the popup only while this is set.
     */
    private boolean mAttached = false;
    /**
     * When true, losing focus runs isValueValid; it is set from the fromListOnly XML attribute or
     * through setFromListOnly.
     */
    private boolean fromListOnly = false;

    public SearchableDropDownAutoComplete(Context context){
        super(context);
        createDropDownDrawable();
        this.setCompoundDrawables(null, null, downDrawable, null);
    }

    public SearchableDropDownAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
        createDropDownDrawable();
        this.setCompoundDrawables(null, null, downDrawable, null);
        loadAttributes(context, attrs);
    }

    private void loadAttributes(Context context, AttributeSet attrs) {
        // Reads only the fromListOnly attribute, defaulting to false; the TypedArray is recycled
        // in finally so it is returned even if reading throws.
        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.SearchableDropDownAutoComplete, 0, 0);

        try {
            this.fromListOnly = a.getBoolean(R.styleable.SearchableDropDownAutoComplete_fromListOnly, false);
        } finally {
            a.recycle();
        }
    }

    public SearchableDropDownAutoComplete(Context context,
                                          AttributeSet attrs, int defStyle, Drawable defaultDrop) {
        super(context, attrs, defStyle);
        createDropDownDrawable();
        this.setCompoundDrawables(null, null, downDrawable, null);
        loadAttributes(context, attrs);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before,
                                 int after) {
        super.onTextChanged(text, start, before, after);

        // Every text change, including setText calls made by this class, picks the icon again:
        // null or empty text shows the arrow, anything else the clear icon.
        if (StringUtils.isNullOrEmpty(text)) {
            setCompoundDrawables(null, null, downDrawable, null);
            mClearVisible = false;
        } else {
            setCompoundDrawables(null, null, clearDrawable, null);
            mClearVisible = true;
        }
    }

    public void setFromListOnly(boolean b) {
        fromListOnly = b;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction,
                                  Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);

        // Filtering with the current text on focus makes the list match what is typed; because
        // enoughToFilter always returns true, this also works for empty text.
        if (focused)
            performFiltering(getText(), 0);
        else {
            if (!focused && fromListOnly) {
                // The returned flag is not used here; the call matters for its side effects, the
                // text rewrite or the vibration.
                isValueValid();
            }
        }
    }

    /**
     * Returns true for empty text. Otherwise it searches only when the first adapter item is a
     * String, looking for an item equal to the text, first exactly, then ignoring case. A match
     * replaces the text with that item, so typed "warsaw" becomes "Warsaw". No match vibrates and
     * returns false.
     */
    public boolean isValueValid() {

        if (StringUtils.isNullOrEmpty(getText()))
            return true;

        boolean isAdapterItemFound = false;

        if(getAdapter().getCount() > 0) {
            if (getAdapter().getItem(0) instanceof String) {
                for (int i = 0; i < getAdapter().getCount(); i++) {
                    if (getAdapter().getItem(i).toString().equals(getText().toString())) {
                        setText(getAdapter().getItem(i).toString());
                        isAdapterItemFound = true;
                        break;
                    }
                }

                if (!isAdapterItemFound) {
                    for (int i = 0; i < getAdapter().getCount(); i++) {
                        if (getAdapter().getItem(i).toString().equalsIgnoreCase(getText().toString())) {
                            setText(getAdapter().getItem(i).toString());
                            isAdapterItemFound = true;
                            break;
                        }
                    }
                }
            }
        }
        
        if(!isAdapterItemFound)
            valueNotPicked();
        
        return isAdapterItemFound;
    }

    private void valueNotPicked() {
        Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        // no initial delay, then three 20 ms pulses, each followed by a 120 ms pause
        long[] pattern = {0, 20, 120, 20, 120, 20, 120};

        // -1: play the pattern once without repeating
        vibrator.vibrate(pattern, -1);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAttached = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mAttached = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Hit test on the right edge: with width 400, right padding 16 and a 48 px wide icon,
            // touches with x above 336 count. The clear check comes first because, while it is
            // visible, the clear icon is the one drawn there.
            if (mClearVisible
                    && event.getX() > this.getWidth() - this.getPaddingRight()
                    - clearDrawable.getIntrinsicWidth()) {
                // Clearing also fires onTextChanged, which sets the same arrow icon and flag.
                this.setText("");
                mClearVisible = false;
                setCompoundDrawables(null, null, downDrawable, null);
                return true;
            }

            // The dropdown is shown only while the view is attached, as a popup needs a window.
            if (mAttached
                    && event.getX() > this.getWidth() - this.getPaddingRight()
                    - downDrawable.getIntrinsicWidth()) {
                this.showDropDown();
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    private void createDropDownDrawable() {
        // Both icons get the same square button size as bounds; the clear icon is also faded by
        // the configured opacity.
        downDrawable = getResources().getDrawable(R.drawable.ic_action_expand);

        downDrawable.setBounds(0, 0, (int) getResources().getDimension(R.dimen.button_size_drop_down),
                (int) getResources().getDimension(R.dimen.button_size_drop_down));

        clearDrawable = getResources().getDrawable(R.drawable.ic_clear);
        clearDrawable.setAlpha(getResources().getInteger(R.integer.default_icon_opacity));

        clearDrawable.setBounds(0, 0, (int) getResources().getDimension(R.dimen.button_size_drop_down),
                (int) getResources().getDimension(R.dimen.button_size_drop_down));
    }

    @Override
    public boolean enoughToFilter() {
        // Always true, so filtering and the dropdown are never held back by a minimum count of
        // typed characters.
        return true;
    }

    /**
     * Returns the first adapter item whose toString equals the text exactly, case included, or
     * null when there is no adapter or no match.
     */
    @Nullable
    public Object getSelectedItem() {

        if(getAdapter() != null) {
            String textString = getText().toString();

            for (int i = 0; i < getAdapter().getCount(); i++) {
                Object adapterItem = getAdapter().getItem(i);
                if (adapterItem.toString().equals(textString))
                    return adapterItem;
            }
        }

        return null;
    }

    public void setSelectedItem(int pos){
        // Shows the item at pos by its string form; onTextChanged then swaps in the clear icon.
        setText(getAdapter().getItem(pos).toString());
    }
}
