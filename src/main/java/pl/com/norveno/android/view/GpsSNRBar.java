/*
 * Draws a single horizontal bar whose width is the signal-to-noise ratio as a share of 60 and
 * whose colour shows the signal band. setSnr caps the value and triggers a redraw, and onDraw
 * sizes and colours the bar from it.
 */
package pl.com.norveno.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import pl.com.norveno.android.libs.mlas.R;

public class GpsSNRBar extends View
{
    private Paint goodSignalPaint;
    private Paint mediumGoodSignalPaint;
    private Paint mediumLowSignalPaint;
    private Paint lowSignalPaint;
    private int snr;

    /**
     * SNR that fills the whole width; larger values are capped to it.
     */
    private static final float MAX_SNR = 60f;

    public GpsSNRBar(Context context)
    {
        super(context);
        prepare();
    }

    public GpsSNRBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        prepare();
    }

    private void prepare()
    {
        goodSignalPaint = new Paint();
        goodSignalPaint.setAntiAlias(true);
        goodSignalPaint.setColor(getResources().getColor(R.color.good_signal_color));
        goodSignalPaint.setStyle(Paint.Style.FILL);

        mediumGoodSignalPaint = new Paint();
        mediumGoodSignalPaint.setAntiAlias(true);
        mediumGoodSignalPaint.setColor(getResources().getColor(R.color.medium_good_singal_color));
        mediumGoodSignalPaint.setStyle(Paint.Style.FILL);

        mediumLowSignalPaint = new Paint();
        mediumLowSignalPaint.setAntiAlias(true);
        mediumLowSignalPaint.setColor(getResources().getColor(R.color.medium_low_signal_color));
        mediumLowSignalPaint.setStyle(Paint.Style.FILL);

        lowSignalPaint = new Paint();
        lowSignalPaint.setAntiAlias(true);
        lowSignalPaint.setColor(getResources().getColor(R.color.low_signal_color));
        lowSignalPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Bands are below 8 low, 8 up to 16 medium-low, 16 up to 25 medium-good, and 25 or more good.
     */
    private Paint getPaintForSnr(float snr)
    {
        Paint result;
        if (snr < 8f)
            result = lowSignalPaint;
        else if (snr < 16f)
            result = mediumLowSignalPaint;
        else if (snr < 25f)
            result = mediumGoodSignalPaint;
        else
            result = goodSignalPaint;

        return result;
    }

    public void setSnr(int snr)
    {
        this.snr = snr > MAX_SNR ? (int) MAX_SNR : snr;
        // invalidate must run on the UI thread, so setSnr is meant to be called from it.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // With snr 30 and width 200, percent is 0.5 and the bar spans 0 to 100 in the good colour.
        float percent = (float) snr / MAX_SNR;
        float right = canvas.getWidth() * percent;

        Paint barPaint = getPaintForSnr(snr);

        canvas.drawRect(0, 0, right, canvas.getHeight(), barPaint);
    }
}
