package pl.com.jaldetra.pdfprint.drawingcontainers;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.support.annotation.RequiresApi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Wrapper for PdfDocument. For Platform Version API 19 and higher.
 */
@RequiresApi(api = Build.VERSION_CODES.KITKAT)
public class PdfContainer extends BasicDrawingContainer {

	private PdfDocument document;
	private PdfDocument.Page page;

	public PdfContainer(int printWidth, int printHeight, int horizontalMargin, int verticalMargin) {
		super(printWidth, printHeight, horizontalMargin, verticalMargin);
		document = new PdfDocument();
		page = preparePdfPage(document);
	}

	@Override
	public Canvas getCanvas() {
		return page.getCanvas();
	}

	/**
	 * Starts to record a new Page.
	 *
	 * @param pdfDocument document the page is started in
	 * @return Page to save in Pdf
	 */
	private PdfDocument.Page preparePdfPage(PdfDocument pdfDocument) {
		// Page size adds the margin on both sides, so width 500 with margin 20 gives a 540-unit
		// page. Only page number 1 is ever started.
		PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(printWidth + (horizontalMargin * 2), printHeight + (verticalMargin * 2), 1).create();
		return pdfDocument.startPage(pageInfo);
	}

	@Override
	public void saveToFile(File savePath) throws IOException {
		FileOutputStream fos = null;
		try {
			// The page must be finished before writeTo. Close follows, so the document cannot be
			// written a second time after this call.
			document.finishPage(page);
			fos = new FileOutputStream(savePath);
			document.writeTo(fos);
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} finally {
				document.close();
			}
		}
	}
}
