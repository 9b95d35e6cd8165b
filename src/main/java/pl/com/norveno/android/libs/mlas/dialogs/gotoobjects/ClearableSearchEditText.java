/*
 * A text field with a search icon on the left and, while it holds text and is enabled, a clear
 * icon on the right; tapping that icon empties the field. mClearVisible mirrors whether the clear
 * icon is set, and onTouchEvent reads it for the hit test. onTextChanged, setError and the clear
 * tap each update the drawables and the flag together.
 */
package pl.com.norveno.android.libs.mlas.dialogs.gotoobjects;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlas.R;

public class ClearableSearchEditText extends EditText
{
    protected Drawable search;
    protected Drawable mX;
    /**
     * True only while mX is the right compound drawable; onTouchEvent ignores taps near the right
     * edge when it is false.
     */
    private boolean mClearVisible =false;

    public ClearableSearchEditText(Context context) {
        super(context);
        createSearchDrawable();
    }

    public ClearableSearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        createSearchDrawable();
    }

    public ClearableSearchEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        createSearchDrawable();
    }

    protected void createSearchDrawable()
    {
        search = getResources().getDrawable(R.drawable.ic_search);
        // setCompoundDrawables uses the bounds already set on each drawable, so both icons are
        // sized here from dimension resources.
        search.setBounds(0,
                0,
                (int) getResources().getDimension(R.dimen.button_size_drop_down_big),
                (int) getResources().getDimension(R.dimen.button_size_drop_down_big));
        mX = getResources().getDrawable(pl.com.norveno.android.libs.commons.R.drawable.ic_clear);
        mX.setAlpha(getResources().getInteger(pl.com.norveno.android.libs.commons.R.integer.default_icon_opacity));
        mX.setBounds(0,
                            0,
                            (int) getResources().getDimension(pl.com.norveno.android.libs.commons.R.dimen.button_size_drop_down),
                            (int)getResources().getDimension(pl.com.norveno.android.libs.commons.R.dimen.button_size_drop_down));
        setCompoundDrawables(search, null, null, null);
    }

    // A touch on the clear icon at the right edge empties the text.
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if(event.getAction() == MotionEvent.ACTION_DOWN && mClearVisible) {

            // A tap counts as a clear when x falls inside the right padding plus the icon's
            // intrinsic width, measured from the right edge; for example, width 400, padding 10
            // and icon width 48 give x > 342.
            if(event.getX() > getWidth() - getPaddingRight() - mX.getIntrinsicWidth()){ 
                
                this.setText("");
                setCompoundDrawables(search, null, null, null);
                mClearVisible = false;
                clearFocus();
                // Returning true consumes the down event, so the base class does not also handle
                // this tap.
                return true;
            }
        }

        return super.onTouchEvent(event);
    }

    @Override  
    public void setError(CharSequence error){
        super.setError(error);
        // Only clearing the error (null) restores the clear icon, and only when the field has
        // text; a non-null error leaves the drawables as the base class set them.
        if(error == null){

            if (StringUtils.isNullOrEmpty(getText())) {
                // no text -> leave the clear icon hidden
                return;
            }
            setCompoundDrawables(search, null, mX, null);
            mClearVisible = true;
            invalidate();
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int count) 
    {
        // A disabled field never shows the clear icon, even when it has text.
        if(!getText().toString().equals("") && isEnabled())
        {
            setCompoundDrawables(search, null, mX, null);
            mClearVisible = true;
        }
        else
        {
            setCompoundDrawables(search, null, null, null);
            mClearVisible = false;
        }
        super.onTextChanged(text, start, before, count);
    }
}
