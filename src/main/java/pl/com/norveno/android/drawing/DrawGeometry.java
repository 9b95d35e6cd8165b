/*
 * Renders one map point symbol onto an Android Canvas in the shape its PointSymbolizer selects.
 * drawPointOnCanvas reads the point style and hands off to one private drawer per shape. Most
 * drawers treat the point as the symbol's centre and getPointSize as its full width, and paint
 * with the symbolizer's point paint. The image drawer instead anchors the bitmap by its top-left
 * corner, and the glyph drawer uses the font paint. Star and triangle vertices come from
 * getPointByAngleAndDistance, and no state is kept between calls.
 */
package pl.com.norveno.android.drawing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;

import pl.com.norveno.android.sld.PointSymbolizer;

public class DrawGeometry {

	
	public static void drawPointOnCanvas(Canvas canvas, PointF point, PointSymbolizer symbolizer) {
		
		// Both circle styles share one drawer, so whether the circle is filled depends only on the
		// paint the symbolizer returns.
		switch (symbolizer.getPointStyle()) {
		case CIRCLE_WITH_FILL:
		case CIRCLE_WITHOUT_FILL:
			drawPointAsCircle(canvas, symbolizer, point);
			break;
		case X:
			drawPointAsXMark(canvas, symbolizer, point);
			break;
		case CROSS:
			drawPointAsCross(canvas, symbolizer, point);
			break;
		case GRAPHICS:
			drawPointAsGraphics(canvas, symbolizer, point);
			break;
		case FONT:
			drawPointAsFont(canvas, symbolizer, point);
			break;
		case SQUARE:
			drawPointAsSquare(canvas, symbolizer, point);
			break;
		case STAR:
			drawPointAsStar(canvas, symbolizer, point);
			break;
		case TRIANGLE:
			drawPointAsTriangle(canvas, symbolizer, point);
			break;

		// Any style not listed above ends the draw with an exception instead of drawing nothing.
		default:
			throw new IllegalStateException(String.format(
					"Unsupported point style: %s", symbolizer.getPointStyle()));
		}

	}
	
	private static void drawPointAsGraphics(Canvas canvas,
			PointSymbolizer symbolizer, PointF point) {
		// The file is decoded again on every call, and the bitmap's top-left corner, not its
		// centre, is placed at the point; a null Paint draws it with default settings.
		Bitmap bm = BitmapFactory.decodeFile(symbolizer.getPointGraphicsFilePath());
		final float left = point.x;
		final float top = point.y;
		canvas.drawBitmap(bm, left, top, null);		
	}	
	
	private static void drawPointAsSquare(Canvas canvas,
			PointSymbolizer symbolizer, PointF point) {
		Paint paint = symbolizer.getPointPaint();
		// The square is drawn only when the symbolizer has a point paint; a size of 10 at (50, 50)
		// gives a rectangle spanning 45..55 on both axes.
		if(paint != null)
			canvas.drawRect(point.x-symbolizer.getPointSize()/2f , point.y-symbolizer.getPointSize()/2f
					, point.x+symbolizer.getPointSize()/2f, point.y+symbolizer.getPointSize()/2f
					, symbolizer.getPointPaint());
	}
	
	private static void drawPointAsCircle(Canvas canvas,
			PointSymbolizer symbolizer, PointF point) {
        canvas.drawCircle(point.x, point.y, symbolizer.getPointSize() / 2f,
                                        symbolizer.getPointPaint());
	}
	
	
	/**
	 * Returns the point at the given distance and angle in radians from the start; because canvas
	 * y grows downward, larger angles turn clockwise on screen, so 90° gives a point below the
	 * start.
	 */
	private static PointF getPointByAngleAndDistance(PointF starPoint, double angle, float distance){
		PointF targetPoint = new PointF();
		targetPoint.x = starPoint.x + (float)(Math.cos(angle)*distance);
		targetPoint.y = starPoint.y + (float)(Math.sin(angle)*distance);
		return targetPoint;
	}

	private static void drawPointAsStar(Canvas canvas,
			PointSymbolizer symbolizer, PointF point) {
		
		
		Path path = new Path();
		
		// The five tips lie on a circle whose diameter equals the point size, 72° apart, with the
		// first tip pointing left at 180°.
		final float r = symbolizer.getPointSize() / 2f;
		
		PointF p1 = getPointByAngleAndDistance(point, Math.toRadians(180), r);
		PointF p2 = getPointByAngleAndDistance(point, Math.toRadians(252), r);
		PointF p3 = getPointByAngleAndDistance(point, Math.toRadians(324), r);
		PointF p4 = getPointByAngleAndDistance(point, Math.toRadians(36), r);
		PointF p5 = getPointByAngleAndDistance(point, Math.toRadians(108), r);
		
        // Each path follows two consecutive lines of the pentagram, from a tip to the tip two
        // places round and then on to the next such tip, and returns through the centre; together
        // the five paths cover the whole star, so a filling paint fills it too.
        path.moveTo(p3.x, p3.y);
        path.lineTo(p1.x, p1.y);
        path.lineTo(p4.x, p4.y);
        path.lineTo(point.x, point.y);
        path.lineTo(p3.x, p3.y);
		canvas.drawPath(path, symbolizer.getPointPaint());
		
		
        // reset clears the previous shape so each drawPath paints only the new one; without it
        // earlier shapes would be painted again.
        path.reset();
        path.moveTo(p4.x, p4.y);
        path.lineTo(p2.x, p2.y);
        path.lineTo(p5.x, p5.y);
        path.lineTo(point.x, point.y);
        path.lineTo(p4.x, p4.y);
		canvas.drawPath(path, symbolizer.getPointPaint());
		
        path.reset();
        path.moveTo(p3.x, p3.y);
        path.lineTo(p5.x, p5.y);
        path.lineTo(p2.x, p2.y);
        path.lineTo(point.x, point.y);
        path.lineTo(p3.x, p3.y);
		canvas.drawPath(path, symbolizer.getPointPaint());
		
        path.reset();
        path.moveTo(p5.x, p5.y);
        path.lineTo(p3.x, p3.y);
        path.lineTo(p1.x, p1.y);
        path.lineTo(point.x, point.y);
        path.lineTo(p5.x, p5.y);
		canvas.drawPath(path, symbolizer.getPointPaint());
		
        path.reset();
        path.moveTo(p1.x, p1.y);
        path.lineTo(p4.x, p4.y);
        path.lineTo(p2.x, p2.y);
        path.lineTo(point.x, point.y);
        path.lineTo(p1.x, p1.y);
		canvas.drawPath(path, symbolizer.getPointPaint());
		
        
        
	}

	private static void drawPointAsCross(Canvas canvas,
			PointSymbolizer symbolizer, PointF point) {
		Path path = new Path();
		// Each bar runs from -rt to +rt, so its full length equals the point size.
		final float rt = symbolizer.getPointSize() / 2f;
		
        path.moveTo(point.x-rt, point.y); // poziom
        path.lineTo(point.x+rt, point.y);
        path.moveTo(point.x, point.y-rt); // pion
        path.lineTo(point.x, point.y+rt);
		canvas.drawPath(path, symbolizer.getPointPaint());
		
	}
	
	
	private static void drawPointAsXMark(Canvas canvas,
			PointSymbolizer symbolizer, PointF point) {
		Path path = new Path();
		// The diagonals run corner to corner of a square whose side equals the point size.
		final float rt = symbolizer.getPointSize() / 2f;
		
        path.moveTo(point.x-rt, point.y+rt); // dolny lewy
        path.lineTo(point.x+rt, point.y-rt); // gorny prawy
        path.moveTo(point.x-rt, point.y-rt); // gorny lewy
        path.lineTo(point.x+rt, point.y+rt); // dolny prawy
		canvas.drawPath(path, symbolizer.getPointPaint());
		
	}

	private static void drawPointAsTriangle(Canvas canvas,
			PointSymbolizer symbolizer, PointF point) {
		Path path = new Path();
		
		// size·√3/3 is the circumradius of an equilateral triangle whose side equals the point
		// size; a size of 30 gives r ≈ 17.32.
		final float r = (float)((double)symbolizer.getPointSize()*Math.sqrt(3)/3.0f);
		
		// The vertices are 120° apart: one tip points left at 180°, and the 300° and 60° vertices
		// share x = point.x + r/2, forming a vertical side on the right.
		PointF p1 = getPointByAngleAndDistance(point, Math.toRadians(180), r);
		PointF p2 = getPointByAngleAndDistance(point, Math.toRadians(300), r);
		PointF p3 = getPointByAngleAndDistance(point, Math.toRadians(60), r);
		
        path.moveTo(p1.x, p1.y);
        path.lineTo(p3.x, p3.y);
        path.lineTo(p2.x, p2.y);
        path.close();
		canvas.drawPath(path, symbolizer.getPointPaint());		
	}
	
	
	private static void drawPointAsFont(Canvas canvas,
			PointSymbolizer symbolizer, PointF point) {
		Paint paint = symbolizer.getFontPaint();
		if(paint != null){
			// The font number is formatted as a single character, which is the glyph to draw.
			String s = String.format("%c", symbolizer.getPointFontNumber());
			Rect targetBounds = new Rect();
			// The bounds are measured relative to the text origin, so they give the glyph's size,
			// not a screen position.
			paint.getTextBounds(s, 0, s.length(), targetBounds);
			
			
			Rect destinationBounds  = new Rect(targetBounds);
			// The box's top-left corner is moved to the point, then the box is shifted left by its
			// width so its right edge ends at the point: a 12-pixel-wide glyph at (100, 40) gets
			// left 88, right 100, top 40.
			destinationBounds.offsetTo((int)point.x, (int)point.y);
			destinationBounds.offset(-targetBounds.width(),0);
			// A glyph whose right or top edge lies on or beyond the canvas border is skipped
			// entirely, not clipped.
			if(destinationBounds.right <= 0 || destinationBounds.right >= canvas.getWidth() ||
					destinationBounds.top <= 0 || destinationBounds.top >= canvas.getHeight())
				return;
			
			// The centre of the shifted box is passed as the text position; how the glyph lines up
			// with it depends on the font paint's alignment.
			canvas.drawText(s, destinationBounds.centerX(), destinationBounds.centerY(), symbolizer.getFontPaint());
		}
	}

}
