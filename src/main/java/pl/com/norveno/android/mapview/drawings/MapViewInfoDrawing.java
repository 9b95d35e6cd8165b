/*
 * Draws a crosshair at the screen centre, first as a white semi-transparent shadow shifted one
 * pixel right and down, then in black on top. Sizes are converted from dp to pixels once, in the
 * constructor, together with the paints and the cached action bar height. The class also has a
 * text routine that lays out map x, y and scale as three lines below the action bar.
 */
package pl.com.norveno.android.mapview.drawings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.text.DecimalFormat;

import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.view.ActionBarHelper;

/**
 * Info drawing: crosshair in the center of the screen.
 */
public class MapViewInfoDrawing implements MapViewDrawing {

	private static final float textSize = 10f;
	private static final float crosshairRadius = 10f;
	
	private static final int mainColor = 0xFF000000;
	private static final int shadowColor = 0xFFFFFFFF;
	/**
	 * Offsets are in whole pixels and are added after the centre is truncated to int.
	 */
	private static final Point crosshairShadowOffset = new Point(1, 1);
	private static final Point textShadowOffset = new Point(2, 2);
	private static final int shadowAlpha = 160;
	private static final Point zeroOffsetVector = new Point(0, 0);

	private boolean enabled;
	private float dipTextSize;
	private float dipCrosshairRadius;

	// Drawing primitives
	private Paint crosshairPaint;
	private Paint crosshairShadowPaint;
	private Paint textPaint;
	private Paint textShadowPaint;

	private static final DecimalFormat decimalFormat = new DecimalFormat("#.##");
	private static Point textOffsetVector;
	private int actionBarHeight;

	public MapViewInfoDrawing(Context context, MapViewBase mapViewBase) {
		this.enabled = true;
		
		// Text origin in pixels, from 55 by 15 dp; it is shared by all instances, and each
		// constructor overwrites it.
		textOffsetVector = new Point((int) this.pxToDip(context, 55),
									 (int) this.pxToDip(context, 15));
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();

		float outlinePixelsWidth = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 1, metrics);
		this.dipTextSize = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, textSize, metrics);
		this.dipCrosshairRadius = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, crosshairRadius, metrics);

		// Crosshair paint
		this.crosshairPaint = new Paint();
		this.crosshairPaint.setColor(mainColor);
		this.crosshairPaint.setStyle(Paint.Style.STROKE);
		this.crosshairPaint.setStrokeWidth(outlinePixelsWidth);

		// Crosshair shadow paint
		this.crosshairShadowPaint = new Paint(this.crosshairPaint);
		this.crosshairShadowPaint.setColor(shadowColor);
		this.crosshairShadowPaint.setAlpha(shadowAlpha);
		
		// Text paint
		this.textPaint = new Paint();
		this.textPaint.setColor(mainColor);
		this.textPaint.setTextSize(this.dipTextSize);
		this.textPaint.setAntiAlias(true);
		// Text shadow paint
		this.textShadowPaint = new Paint(this.textPaint);
		this.textShadowPaint.setColor(shadowColor);
		this.textShadowPaint.setAlpha(shadowAlpha);
		

		// Height is read once; with a null view it stays 0, so text starts directly below the text
		// offset.
		this.updateActionBarHeight(mapViewBase);
	}
	
	
	/**
	 * Treats pxValue as dp and returns pixels; with density 2, 55 becomes 110. Without display
	 * metrics, the value is returned unchanged.
	 */
	private float pxToDip(Context context, float pxValue) {
		float dipValue = pxValue;
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		if (metrics != null) {
			dipValue = TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, pxValue, metrics);
		}
		
		return dipValue;
	}

	
	private void updateActionBarHeight(MapViewBase mapViewBase) {
		if (mapViewBase != null) {
			this.actionBarHeight = ActionBarHelper.getActionBarHeight(mapViewBase.getContext());
		}
	}
	

	@Override
	public void drawOnCanvas(Canvas canvas, MapComponent mapComponent) {		
		if (!this.enabled) {
			return;
		}
		
		MapViewSettings mapSettings = mapComponent.getMapViewSettings();
		
		PointF center = mapSettings.getScreenCenter();
		// The shadow is drawn first so the black crosshair covers it, leaving a light edge that
		// stays visible on dark maps.
		this.drawMapCrosshairOnCanvas(canvas, center, this.crosshairShadowPaint, crosshairShadowOffset);
		this.drawMapCrosshairOnCanvas(canvas, center, this.crosshairPaint, zeroOffsetVector);
	}

	
	@Override
	public boolean isEnabled(MapComponent mapComponent) {
		return this.enabled;
	}

	
	private void drawMapCrosshairOnCanvas(Canvas canvas, PointF screenPoint, Paint crosshairPaint, Point offset) {	
		// The centre is truncated to int before the offset is added, so both passes land on
		// whole-pixel positions.
		Point p = new Point((int)screenPoint.x + offset.x, (int)screenPoint.y + offset.y);
		
		// Vertical arm, then horizontal arm; each spans twice the radius through p.
		canvas.drawLine(p.x			   ,  p.y- this.dipCrosshairRadius,  
					    p.x   		   , (p.y+ this.dipCrosshairRadius),
					    crosshairPaint);
		canvas.drawLine(p.x- this.dipCrosshairRadius,  p.y			  , 
						p.x+ this.dipCrosshairRadius,  p.y			  , 
						crosshairPaint);
	}

	
	/**
	 * Lines start below the action bar and move down by one text size each. "#.##" keeps at most
	 * two decimals, so 1234.567 prints as 1234.57. The scale gets a "v" suffix when isZoomed is
	 * true.
	 */
	private void drawMapInfoOnCanvas(Canvas canvas, MapPoint mapXY, Paint textPaint, int mapScale, boolean isZoomed, Point offset) {		
		float currentOffsetX = textOffsetVector.x + offset.x;
		float currentOffsetY = textOffsetVector.y + offset.y;
		currentOffsetY += this.actionBarHeight;
		
		
		canvas.drawText("x: " + decimalFormat.format(mapXY.x), currentOffsetX, currentOffsetY, textPaint);
		currentOffsetY += this.dipTextSize;
		canvas.drawText("y: " + decimalFormat.format(mapXY.y), currentOffsetX, currentOffsetY, textPaint);
		currentOffsetY += this.dipTextSize;
		canvas.drawText("skala: " + String.valueOf(mapScale) + (isZoomed ? "v" : ""),
						currentOffsetX, currentOffsetY, textPaint);
	}

	
	@Override
	public String getTag() {
		return MapViewInfoDrawing.class.getSimpleName();
	}

}
