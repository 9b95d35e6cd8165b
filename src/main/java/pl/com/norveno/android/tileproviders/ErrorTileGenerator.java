package pl.com.norveno.android.tileproviders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Draws the tile shown where a tile could not be fetched: a light grey tile with a red cross.
 */
public final class ErrorTileGenerator {

	private ErrorTileGenerator() {
	}

	public static void drawErrorTile(Context context, Bitmap tile) {
		tile.eraseColor(Color.argb(80, 200, 200, 200));
		Canvas canvas = new Canvas(tile);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.argb(160, 220, 40, 40));
		paint.setStrokeWidth(2f);
		paint.setStyle(Paint.Style.STROKE);
		float w = tile.getWidth(), h = tile.getHeight();
		float m = Math.min(w, h) * 0.4f;
		canvas.drawLine(w / 2 - m / 4, h / 2 - m / 4, w / 2 + m / 4, h / 2 + m / 4, paint);
		canvas.drawLine(w / 2 - m / 4, h / 2 + m / 4, w / 2 + m / 4, h / 2 - m / 4, paint);
		canvas.drawRect(0, 0, w - 1, h - 1, paint);
	}
}
