/*
 * Lays an OptionChooserScroll across the full width, with a fixed square marker on top of it, the
 * size of one option and centred in the frame. Callers give the options and a change listener to
 * this view, which passes both on to the scroll.
 */
package pl.com.norveno.android.libs.mlas.style.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.List;

import pl.com.norveno.android.libs.mlas.R;

/**
 * A strip of options (OptionChooserScroll, id symbol_scroll) with a frame marking the chosen one
 * in the middle.
 */
public class OptionChooserView extends FrameLayout {

	private OptionChooserScroll scroll;

	public OptionChooserView(Context context) {
		super(context);
		init(context);
	}

	public OptionChooserView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		scroll = new OptionChooserScroll(context, null);
		scroll.setId(R.id.symbol_scroll);
		addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		View marker = new View(context);
		marker.setBackgroundResource(R.drawable.option_chooser_marker);
		int size = OptionPreviewView.getViewSize(context);
		// Added after the scroll so it draws over it. OptionPreviewView.getViewSize keeps it the
		// size of one option, so it frames whichever option sits in the middle.
		addView(marker, new LayoutParams(size, size, Gravity.CENTER));
	}

	public void setSymbolOptions(List<? extends OptionPreviewView> options) {
		scroll.setOptions(options);
	}

	public void setOnSymbolChangedListener(OptionChooserScroll.OnOptionChangedListener listener) {
		scroll.setOnSymbolChangesListener(listener);
	}
}
