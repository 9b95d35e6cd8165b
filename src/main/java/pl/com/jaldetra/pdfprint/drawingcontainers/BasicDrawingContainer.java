package pl.com.jaldetra.pdfprint.drawingcontainers;

import android.graphics.Canvas;

import java.io.File;
import java.io.IOException;

/**
 * A page the print is drawn on: the printed area (printWidth x printHeight, in points) with the
 * given margins around it, saved to a file when complete.
 */
public abstract class BasicDrawingContainer {
	protected final int printWidth;
	protected final int printHeight;
	protected final int horizontalMargin;
	protected final int verticalMargin;

	public BasicDrawingContainer(int printWidth, int printHeight, int horizontalMargin, int verticalMargin) {
		this.printWidth = printWidth;
		this.printHeight = printHeight;
		this.horizontalMargin = horizontalMargin;
		this.verticalMargin = verticalMargin;
	}

	public abstract Canvas getCanvas();

	public abstract void saveToFile(File savePath) throws IOException;
}
