/*
 * Builds one horizontal row of three child views, a text label, a GpsSNRBar and a text value, once
 * in the constructor; setValues then fills them from a Satellite and can be called again to reuse
 * the row for another satellite.
 */
package pl.com.norveno.android.view;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import pl.com.norveno.android.libs.gps.data.Satellite;

/**
 * One row of the SNR chart: the satellite's number and system, its signal bar and value.
 */
public class SingleGpsSatelliteInfo extends LinearLayout {

	private final TextView prnView;
	private final GpsSNRBar snrBar;
	private final TextView snrView;

	public SingleGpsSatelliteInfo(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// Two density-independent pixels turned into screen pixels, e.g. density 2.0 gives 4 px on
		// every side.
		int pad = Math.round(2 * getResources().getDisplayMetrics().density);
		setPadding(pad, pad, pad, pad);
		prnView = new TextView(context);
		// Minimum widths in ems keep short labels and values from shrinking, so the bars of
		// stacked rows start and end at the same place.
		prnView.setMinEms(4);
		snrBar = new GpsSNRBar(context);
		snrView = new TextView(context);
		snrView.setMinEms(2);
		snrView.setGravity(Gravity.END);
		int barHeight = Math.round(14 * getResources().getDisplayMetrics().density);
		addView(prnView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// Width 0 with weight 1 gives the bar all the width the two text views leave over; its
		// height is 14 dp.
		addView(snrBar, new LayoutParams(0, barHeight, 1f));
		addView(snrView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void setValues(Satellite satellite) {
		// A missing constellation, number or SNR shows as empty text or 0 instead of failing; an
		// SNR of 37.6 rounds to 38 for both the bar and the text.
		String system = satellite.constellation == null ? "" : satellite.constellation.name();
		prnView.setText(String.format(Locale.ENGLISH, "%s %d", system, satellite.prn == null ? 0 : satellite.prn));
		// Bold marks the satellites used in the fix.
		prnView.setTypeface(null, satellite.inFix ? Typeface.BOLD : Typeface.NORMAL);
		int snr = satellite.snr == null ? 0 : Math.round(satellite.snr);
		snrBar.setSnr(snr);
		snrView.setText(String.valueOf(snr));
	}
}
