package pl.com.norveno.android.libs.mlas.style.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

/**
 * One square option of an OptionChooserScroll, showing its picture in a bitmap drawn by the
 * subclass.
 */
public abstract class OptionPreviewView extends ImageView {

	private static final int VIEW_SIZE_DP = 48;
	private static final float CANVAS_FRACTION = 0.8f;

	public OptionPreviewView(Context context) {
		super(context);
		init();
	}

	public OptionPreviewView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setScaleType(ScaleType.CENTER);
		int size = getViewSize(getContext());
		setMinimumWidth(size);
		setMinimumHeight(size);
	}

	/**
	 * Side of one option in pixels.
	 */
	public static int getViewSize(Context context) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, VIEW_SIZE_DP,
				context.getResources().getDisplayMetrics());
	}

	/**
	 * Side of the picture drawn inside the option, leaving a margin around it.
	 */
	protected int getCanvasSize() {
		return Math.max(1, (int) (getViewSize(getContext()) * CANVAS_FRACTION));
	}
}
