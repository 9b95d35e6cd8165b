/*
 * Draws a square sky plot of satellites: a dome of rings and axes with a north label, then a flag
 * bitmap and PRN label for each satellite. setSattelites stores the list and schedules a redraw.
 * draw paints the background, then places each satellite through PositionToCanvas, which maps
 * elevation to distance from the centre and azimuth to a rotation about it. Both constructors run
 * prepare, which builds all paints and scaled flags before any drawing.
 */
package pl.com.norveno.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.util.AffineTransformation;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.gps.data.Satellite;
import pl.com.norveno.android.libs.mlas.R;

public class GpsConstellationView extends View
{
    private static final String NORTH_SYMBOL = "N";
    /**
     * Fraction of the canvas width left free around the dome; a 400 px width gives 20 px on each
     * side.
     */
    private static final float PADDING = 0.05f;
    /**
     * Gap in pixels between a flag's edge and its PRN label.
     */
    private static final float SATELLITE_TEXT_PADDING = 6;
    private Paint backgroundPaint;
    private Paint textPaint;
    private Paint bigTextPaint;
    private Paint defaultPaint;
    /**
     * Side length in pixels of each square flag bitmap, also used to offset flags and labels from
     * a satellite's point.
     */
    private int satelliteCircleSize;
    private int fixedSatelliteTextColor;
    private List<Satellite> satellites;
    private Bitmap usFlag;
    private Bitmap ruFlag;
    private Bitmap cnFlag;
    private Bitmap euFlag;

    public GpsConstellationView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        prepare();
    }

    public GpsConstellationView(Context context)
    {
        super(context);
        prepare();
    }

    /**
     * A null list is ignored and the previous list keeps being drawn; otherwise the list is stored
     * by reference, and postInvalidate lets the redraw be requested from a non-UI thread.
     */
    public void setSattelites(List<Satellite> sattelites)
    {
        if (sattelites == null)
            return;

        this.satellites = sattelites;
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Keeps the view square
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    @Override
    public void draw(Canvas canvas)
    {
        // Skips drawing until layout has given the view a non-zero size.
        if (getWidth() == 0 || getHeight() == 0)
            return;
        drawBackground(canvas);
        Rect textRect = new Rect();
        for (Satellite sat : satellites)
        {
            // Satellites without a PRN have no label to show and are left off the plot.
            if (sat.prn == null)
                continue;

            Coordinate coord = PositionToCanvas(sat.azimuth.floatValue(), sat.elevation.floatValue(), canvas.getWidth(), canvas.getHeight());

            String satText = String.valueOf(sat.prn);
            textPaint.getTextBounds(satText, 0, satText.length(), textRect);

            if (sat.inFix)
                textPaint.setColor(fixedSatelliteTextColor);
            else
                textPaint.setColor(Color.RED);

            // Any constellation other than GLONASS, BEIDOU and GALILEO, including a null one,
            // falls back to the US flag.
            Bitmap symbolToDraw;
            if (Satellite.Constellation.GLONASS.equals(sat.constellation))
                symbolToDraw = ruFlag;
            else if (Satellite.Constellation.BEIDOU.equals(sat.constellation))
                symbolToDraw = cnFlag;
            else if (Satellite.Constellation.GALILEO.equals(sat.constellation))
                symbolToDraw = euFlag;
            else
                symbolToDraw = usFlag;

            // Offsetting by half the flag size centres the bitmap on the computed point.
            canvas.drawBitmap(symbolToDraw, (float) (coord.x - satelliteCircleSize / 2), (float) (coord.y - satelliteCircleSize / 2), defaultPaint);

            // A label that would run past the right canvas edge goes on the flag's left side
            // instead; adding half the text height to y roughly centres the text vertically on the
            // point.
            if ((coord.x + satelliteCircleSize + textRect.width()) > canvas.getWidth())
            {
                canvas.drawText(satText, (float) coord.x - satelliteCircleSize / 2 - textRect.width() - SATELLITE_TEXT_PADDING, (float) coord.y + textRect.height() / 2, textPaint);
            }
            else
            {
                canvas.drawText(satText, (float) coord.x + satelliteCircleSize / 2 + SATELLITE_TEXT_PADDING, (float) coord.y + textRect.height() / 2, textPaint);
            }
        }
    }

    private void prepare()
    {
        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setColor(Color.DKGRAY);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setStrokeWidth(2);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(getResources().getDimension(R.dimen.satellite_text_size));

        bigTextPaint = new Paint();
        bigTextPaint.setAntiAlias(true);
        bigTextPaint.setStyle(Paint.Style.FILL);
        bigTextPaint.setColor(Color.GRAY);
        bigTextPaint.setTextSize(getResources().getDimensionPixelOffset(R.dimen.big_text_size));

        defaultPaint = new Paint();

        fixedSatelliteTextColor = getResources().getColor(R.color.fix_satellite_color);
        // The flags below are scaled to this size, so it must be read before them.
        satelliteCircleSize = getResources().getDimensionPixelOffset(R.dimen.satellite_circle_size);
        // Starts empty, so draw can iterate before setSattelites is first called.
        satellites = new ArrayList<Satellite>();

        usFlag = BitmapFactory.decodeResource(getResources(), R.drawable.flag_us);
        usFlag = Bitmap.createScaledBitmap(usFlag, satelliteCircleSize, satelliteCircleSize, true);

        ruFlag = BitmapFactory.decodeResource(getResources(), R.drawable.flag_ru);
        ruFlag = Bitmap.createScaledBitmap(ruFlag, satelliteCircleSize, satelliteCircleSize, true);

        cnFlag = BitmapFactory.decodeResource(getResources(), R.drawable.flag_cn);
        cnFlag = Bitmap.createScaledBitmap(cnFlag, satelliteCircleSize, satelliteCircleSize, true);

        euFlag = BitmapFactory.decodeResource(getResources(), R.drawable.flag_eu);
        euFlag = Bitmap.createScaledBitmap(euFlag, satelliteCircleSize, satelliteCircleSize, true);
    }

    private void drawBackground(Canvas canvas)
    {
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // For a 400 px width, padding is 20 and the dome radius is 180. Under PositionToCanvas,
        // the inner rings at 3/4, 1/2 and 1/4 of the radius match elevations 22.5, 45 and 67.5
        // degrees.
        int padding = (int) (canvas.getWidth() * PADDING);

        int domeRadius = canvas.getWidth() / 2 - padding;
        int midX = width / 2;
        canvas.drawCircle(midX, height / 2, domeRadius, backgroundPaint);
        canvas.drawCircle(midX, height / 2, domeRadius * 3 / 4, backgroundPaint);
        canvas.drawCircle(midX, height / 2, domeRadius / 2, backgroundPaint);
        canvas.drawCircle(midX, height / 2, domeRadius / 4, backgroundPaint);

        int yPos = height / 2;
        // horizontal line
        canvas.drawLine(padding, yPos, width - padding, yPos, backgroundPaint);
        // vertical line
        canvas.drawLine(width / 2, padding, width / 2, height - padding, backgroundPaint);

        Rect rect = new Rect();
        bigTextPaint.getTextBounds(NORTH_SYMBOL, 0, 1, rect);
        // Places the N baseline half its text height below the padding, but never above its full
        // text height, so the glyph is not clipped at the top.
        int yMargin = padding + rect.height() / 2;
        int y = Math.max(rect.height(), yMargin);
        canvas.drawText(NORTH_SYMBOL, midX - rect.width() / 2, y, bigTextPaint);
    }

    // Places the satellite on the north axis by elevation (90 degrees at the centre), then rotates it by the azimuth
    private Coordinate PositionToCanvas(double azimuth, double elevation, int canvasWidth, int canvasHeight)
    {
        Coordinate result, northPosition;

        result = new Coordinate();
        // Elevation 0 lands on the dome's top edge at y = padding, and 90 lands at the centre.
        // With width 400 and elevation 45, y = 20 + 180 * 0.5 = 110, at x = 200.
        northPosition = new Coordinate(canvasWidth / 2, canvasWidth * PADDING + ((canvasWidth / 2 - canvasWidth * PADDING) * (elevation / 90)));
        // Rotates about the canvas centre. A positive JTS angle turns counter-clockwise with y
        // pointing up, which is clockwise on the y-down canvas, so azimuth 90 moves (200, 20) to
        // (380, 200), east on the right.
        AffineTransformation affineTransformation = AffineTransformation.rotationInstance(Math.toRadians(azimuth), canvasWidth / 2, canvasHeight / 2);
        affineTransformation.transform(northPosition, result);
        return result;
    }
}
