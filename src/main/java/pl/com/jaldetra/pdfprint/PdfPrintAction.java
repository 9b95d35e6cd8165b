package pl.com.jaldetra.pdfprint;

/**
 * Steps of a PDF print reported with the "actionProgress" broadcast ("actionType").
 */
public class PdfPrintAction {
    public enum ACTION {
        TILES_DOWNLOADING, VECTORS_DRAWING, DOCUMENT_SAVING
    }
}
