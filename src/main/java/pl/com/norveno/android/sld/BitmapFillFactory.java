/*
 * createPatternPaint renders one square tile with drawMarkOnCanvas into a bitmap and wraps it in a
 * repeating shader. Each mark is placed relative to the canvas size, so it works for any tile
 * size.
 */
package pl.com.norveno.android.sld;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

/**
 * Draws the pattern marks of polygon fills and makes repeating shaders of them.
 */
public final class BitmapFillFactory {

	private BitmapFillFactory() {
	}

	/**
	 * Draws one pattern tile (background colour and mark) over the whole canvas.
	 */
	public static void drawMarkOnCanvas(PolygonFillDataSet data, Canvas canvas) {
		final float w = canvas.getWidth();
		final float h = canvas.getHeight();
		// The background is drawn first. For a mark name that fromWellKnownName does not know, the
		// background is the whole tile.
		canvas.drawColor(data.getBitmapFillColor());
		ShapeSymbols mark = ShapeSymbols.fromWellKnownName(data.getMarkType());
		if (mark == null)
			return;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(data.getMarkStrokeColor());
		paint.setStrokeWidth(data.getMarkStrokeWidth());
		paint.setStyle(Paint.Style.STROKE);
		final float cx = w / 2, cy = h / 2;
		switch (mark) {
			case VERTLINE:
				canvas.drawLine(cx, 0, cx, h, paint);
				break;
			case HORLINE:
				canvas.drawLine(0, cy, w, cy, paint);
				break;
			// Diagonals run corner to corner, so neighbouring tiles join into continuous lines.
			case SLASH:
				canvas.drawLine(0, h, w, 0, paint);
				break;
			case BACKSLASH:
				canvas.drawLine(0, 0, w, h, paint);
				break;
			case DOT:
				paint.setStyle(Paint.Style.FILL);
				// The dot radius is an eighth of the shorter side, but at least 1 px; an 8 px tile
				// gives 1 and a 32 px tile gives 4.
				canvas.drawCircle(cx, cy, Math.max(1f, Math.min(w, h) / 8), paint);
				break;
			case PLUS:
				canvas.drawLine(cx, h / 4, cx, 3 * h / 4, paint);
				canvas.drawLine(w / 4, cy, 3 * w / 4, cy, paint);
				break;
			case TIMES:
				canvas.drawLine(w / 4, h / 4, 3 * w / 4, 3 * h / 4, paint);
				canvas.drawLine(w / 4, 3 * h / 4, 3 * w / 4, h / 4, paint);
				break;
			// Both arrows point right. CARROW closes the path into a triangle outline, and OARROW
			// stays an open chevron.
			case OARROW:
			case CARROW:
				Path path = new Path();
				path.moveTo(w / 4, h / 4);
				path.lineTo(3 * w / 4, cy);
				path.lineTo(w / 4, 3 * h / 4);
				if (mark == ShapeSymbols.CARROW)
					path.close();
				canvas.drawPath(path, paint);
				break;
			default:
				break;
		}
	}

	/**
	 * @return a paint filling areas with the repeated pattern tile of the given size (px)
	 */
	public static Paint createPatternPaint(PolygonFillDataSet data, int size) {
		// Sizes below 2 become 2; for example, 0 yields a 2x2 tile.
		int s = Math.max(2, size);
		Bitmap tile = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
		drawMarkOnCanvas(data, new Canvas(tile));
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setShader(new BitmapShader(tile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
		return paint;
	}
}
