/*
 * Horizontal scroll strip that snaps to one of a row of equally sized option views and reports the
 * chosen index. setOptions puts a left Space, the options and a right Space in a horizontal
 * LinearLayout and installs a touch listener backed by a GestureDetector; onMeasure then sizes the
 * spaces and derives the scroll bounds from the single option size. A tap, a fling or the release
 * of a drag each computes currentOptionIndex, smooth-scrolls to firstElementLeft plus index times
 * option size, and calls the listener only when the index changed. A one-shot global layout
 * listener, registered again each time the view becomes visible, restores the scroll for the
 * current index after layout.
 */
package pl.com.norveno.android.libs.mlas.style.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Space;

import java.util.List;

public class OptionChooserScroll extends HorizontalScrollView {
    private static final String TAG = OptionChooserScroll.class.getSimpleName();
    private static final String CURRENT_INDEX_PARAM = "currentIndex";

    public OptionChooserScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setHorizontalFadingEdgeEnabled(false);
        setVerticalFadingEdgeEnabled(false);
        setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Registered so the scroll for the current index is applied once the first layout has
        // finished.
        getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
    }

    private int paddingWidth;
    /**
     * Scroll position at which option 0 is selected.
     */
    private int firstElementLeft;
    /**
     * Exclusive upper scroll bound, one option width past the start of the last option.
     */
    private int afterLastElementLeft;
    private int currentOptionIndex = 0;
    private int maxOptionIndex;
    /**
     * Cached option width; 0 means it has not been read yet.
     */
    private int singleOptionSize;
    private OnOptionChangedListener listener;
    private View leftPadding;
    private View rightPadding;

    /**
     * Only stores the index: nothing scrolls and no listener is called, and the scroll follows
     * only when the global layout listener next runs. setOptions resets the index to 0 for a
     * non-empty list, so set it after the options.
     */
    public void setCurrentOptionIndex(int currentOptionIndex) {
        this.currentOptionIndex = currentOptionIndex;
    }

    public int getCurrentOptionIndex() {
        return currentOptionIndex;
    }

    private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @SuppressLint("NewApi")
        @Override
        public void onGlobalLayout() {
            // The listener removes itself so it runs once per registration; the removal method has
            // a different name before API 16.
            if (Build.VERSION.SDK_INT < 16) {
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Posted so the scroll is set after the current layout pass; an invisible view keeps
            // its scroll.
            post(new Runnable() {
                public void run() {
                    Log.d(TAG, "Chooser visibility: " + getVisibility());
                    if (getVisibility() == VISIBLE) {
                        setCurrentScroll();
                    }
                }
            });
        }
    };

    private void setCurrentScroll() {
        Log.d(TAG, "Scrolling to: " + firstElementLeft);
        // With an option size of 100, firstElementLeft is 100, so index 2 scrolls to 300.
        setScrollX(firstElementLeft + (currentOptionIndex * getSingleOptionSize()));
    }

    public void setOnSymbolChangesListener(OnOptionChangedListener optionChangedListener) {
        this.listener = optionChangedListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Padding widths depend on the measured width, so they are recomputed on every measure.
        measureOptions(getMeasuredWidth());
    }

    /**
     * Set available options
     *
     * @param options list of views being options
     */
    public void setOptions(List<? extends OptionPreviewView> options) {
        // Replaces any previous content. A null list throws only after the empty wrapper has been
        // added; an empty list leaves just the wrapper, sets maxOptionIndex to -1 and installs no
        // touch handling.
        if (getChildCount() > 0)
            removeAllViews();
        LinearLayout wrapper = new LinearLayout(getContext());
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        wrapper.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
        wrapper.setOrientation(LinearLayout.HORIZONTAL);
        addView(wrapper);
        if (options == null) {
            throw new IllegalStateException("Options not set in " + TAG + ", cannot instantiate");
        }
        this.maxOptionIndex = options.size() - 1;
        if (!options.isEmpty()) {
            currentOptionIndex = 0;
            leftPadding = new Space(getContext());
            rightPadding = new Space(getContext());
            wrapper.removeAllViews();
            wrapper.addView(leftPadding);
            //in case the same values where previously used in here it is necessary to remove previous parent.
            if (options.get(0).getParent() != null)
                ((ViewGroup) options.get(0).getParent()).removeAllViews();
            // Only options without a parent are added, so an option still attached to some other
            // parent is skipped.
            for (View option : options) {
                if (option.getParent() == null)
                    wrapper.addView(option);
            }
            wrapper.addView(rightPadding);
            this.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The gesture detector gets the event first; a handled tap or fling ends
                    // processing here.
                    if (mGestureDetector.onTouchEvent(event))
                        return true;
                    else if ((event.getAction() == MotionEvent.ACTION_UP)
                            || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
                        int scrollX = getScrollX();
                        int oldSelectedIndex = currentOptionIndex;
                        if (scrollX >= firstElementLeft && scrollX < afterLastElementLeft) {
                            // Rounds to the nearest option: with size 100 and firstElementLeft
                            // 100, scrollX 260 gives (160 + 50) / 100 = 2.
                            currentOptionIndex = (scrollX - firstElementLeft + getSingleOptionSize() / 2) / getSingleOptionSize();
                            if (currentOptionIndex > maxOptionIndex)
                                currentOptionIndex = maxOptionIndex;
                        } else {
                            // A scroll outside the option range snaps to the first or last option.
                            if (scrollX < firstElementLeft)
                                currentOptionIndex = 0;
                            else
                                currentOptionIndex = maxOptionIndex;
                        }

                        int scrollTarget = firstElementLeft + currentOptionIndex * getSingleOptionSize();
                        smoothScrollTo(scrollTarget, 0);
                        if (listener != null && currentOptionIndex != oldSelectedIndex) {
                            Log.d(TAG, "New selected index: " + currentOptionIndex);
                            listener.onOptionChanged(currentOptionIndex);
                        }
                        return true;
                    } else
                        return false;
                }
            });
            mGestureDetector = new GestureDetector(getContext(), new MyGestureDetector());
        }
    }

    private void measureOptions(int width) {
        if (getChildCount() > 0 && leftPadding != null && rightPadding != null) {
            Log.d(TAG, "Setting proper sizes, width is " + width);
            // With option size S the left space is 2S, option 0 is selected at scroll S and the
            // range ends at S + count * S; for S = 100 and five options these are 200, 100 and
            // 600.
            paddingWidth = 2 * getSingleOptionSize();
            firstElementLeft = paddingWidth - getSingleOptionSize();
            afterLastElementLeft = firstElementLeft + (maxOptionIndex + 1) * getSingleOptionSize();
            leftPadding.setLayoutParams(new LinearLayout.LayoutParams(paddingWidth, -2));
            // The right space is the view width minus S, so the last option can scroll to the same
            // on-screen slot as the first.
            rightPadding.setLayoutParams(new LinearLayout.LayoutParams(width - getSingleOptionSize(), -2));
        }
    }

    private int getSingleOptionSize() {
        if (singleOptionSize == 0)
            singleOptionSize = OptionPreviewView.getViewSize(getContext());
        return singleOptionSize;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Re-arms the layout listener, which removes itself after each run, so the scroll is
        // restored whenever the view is shown again.
        if (visibility == VISIBLE)
            getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
    }

    private GestureDetector mGestureDetector;
    /**
     * Minimum fling distance in pixels; the velocity threshold below is in pixels per second.
     */
    private static final int SWIPE_MIN_DISTANCE = 5;
    private static final int SWIPE_THRESHOLD_VELOCITY = 300;

    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            Log.d(TAG, "Scroll X: " + getScrollX());
            Log.d(TAG, "Event X: " + event.getX());
            // Converts the tap to content x minus one option width, so (tapX - firstElementLeft) /
            // S is the option index: with S = 100, scroll 100 and a tap at x = 250, tapX is 250
            // and the index is 1.
            int tapX = (int) (event.getX() + getScrollX() - getSingleOptionSize());
            if (tapX >= firstElementLeft && tapX < afterLastElementLeft) {
                int oldSelectedIndex = currentOptionIndex;
                // Truncation rather than rounding, since the tap lies inside the tapped option.
                currentOptionIndex = (tapX - firstElementLeft) / getSingleOptionSize();
                if (currentOptionIndex > maxOptionIndex)
                    currentOptionIndex = maxOptionIndex;
                int scrollTarget = firstElementLeft + currentOptionIndex * getSingleOptionSize();
                smoothScrollTo(scrollTarget, 0);
                if (listener != null && currentOptionIndex != oldSelectedIndex) {
                    Log.d(TAG, "New selected index: " + currentOptionIndex);
                    listener.onOptionChanged(currentOptionIndex);
                }
                return true;
            }
            // A tap outside the options is not consumed, so the touch listener snaps on release
            // instead.
            return false;
        }

        @Override
        public boolean onFling(MotionEvent fromEvent, MotionEvent toEvent, float velocityX,
                               float velocityY) {
            try {
                // right to left swipe
                if (fromEvent.getX() - toEvent.getX() > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    int oldSelectedIndex = currentOptionIndex;
                    // A fling moves by exactly one option whatever its speed, clamped to the last
                    // index.
                    currentOptionIndex = currentOptionIndex < maxOptionIndex ? currentOptionIndex + 1 : maxOptionIndex;
                    int scrollTarget = firstElementLeft + currentOptionIndex * getSingleOptionSize();
                    smoothScrollTo(scrollTarget, 0);
                    if (listener != null && currentOptionIndex != oldSelectedIndex) {
                        Log.d(TAG, "New selected index: " + currentOptionIndex);
                        listener.onOptionChanged(currentOptionIndex);
                    }
                    return true;
                } else if (toEvent.getX() - fromEvent.getX() > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    int oldSelectedIndex = currentOptionIndex;
                    // A left-to-right fling moves back one option, clamped at 0.
                    currentOptionIndex = currentOptionIndex > 0 ? currentOptionIndex - 1 : 0;
                    int scrollTarget = firstElementLeft + currentOptionIndex * getSingleOptionSize();
                    smoothScrollTo(scrollTarget, 0);
                    if (listener != null && currentOptionIndex != oldSelectedIndex) {
                        Log.d(TAG, "New selected index: " + currentOptionIndex);
                        listener.onOptionChanged(currentOptionIndex);
                    }
                    return true;
                }
            } catch (Exception e) {
                // A failed fling is logged and falls through to return false, leaving the release
                // to the touch listener.
                Log.e(TAG, "There was an error processing the Fling event:" + e.getMessage());
            }
            return false;
        }
    }

    /**
     * Receives the new index, called only when a gesture changes the selection.
     */
    public interface OnOptionChangedListener {
        void onOptionChanged(int newIndex);
    }
}
