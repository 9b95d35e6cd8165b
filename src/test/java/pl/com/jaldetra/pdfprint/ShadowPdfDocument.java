// Stand-in for the host's missing native PDF backend (Skia) behind android.graphics.pdf.PdfDocument,
// which Robolectric does not provide: each page is drawn on a bitmap canvas and written as one
// page of a plain PDF holding that bitmap as an RGB image.
package pl.com.jaldetra.pdfprint;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

/**
 * Robolectric routes PdfDocument calls here, so finished pages collect in order as bitmaps and
 * only writeTo turns them into bytes.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    /**
     * Only finished pages are kept here. infos gains an entry as soon as a page starts, so a
     * started but unfinished page shows in getPages but not in the output.
     */
    private final List<Bitmap> pages = new ArrayList<>();
    private final List<PdfDocument.PageInfo> infos = new ArrayList<>();
    /**
     * The bitmap of the page being drawn. startPage sets it and finishPage hands it to pages, so
     * only one page can be open at a time.
     */
    private Bitmap current;

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) throws Exception {
        current = Bitmap.createBitmap(pageInfo.getPageWidth(), pageInfo.getPageHeight(), Bitmap.Config.ARGB_8888);
        // The bitmap is filled opaque white. writeTo drops alpha, so untouched transparent pixels
        // would otherwise come out black.
        current.eraseColor(0xFFFFFFFF);
        // Page's constructor is reached by reflection. Its Canvas wraps current, so whatever the
        // caller draws on page.getCanvas() lands in the bitmap.
        Constructor<PdfDocument.Page> page = PdfDocument.Page.class.getDeclaredConstructor(Canvas.class, PdfDocument.PageInfo.class);
        page.setAccessible(true);
        infos.add(pageInfo);
        return page.newInstance(new Canvas(current), pageInfo);
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        // The argument is not used. The open bitmap is the page that gets stored.
        pages.add(current);
        current = null;
    }

    @Implementation
    protected List<PdfDocument.PageInfo> getPages() {
        return infos;
    }

    @Implementation
    protected void close() {
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        // The file is built in memory first, because the xref table needs the byte offset of every
        // object before it can be written.
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        write(pdf, "%PDF-1.4\n");
        // Object numbers are 1 for the catalog and 2 for the page tree, then three per page: n = 3
        // + 3i is the page, n+1 its content stream, n+2 its image. With two pages that gives
        // objects 3 to 8, so objects = 8.
        int objects = 2 + 3 * pages.size();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) {
            kids.append(3 + 3 * i).append(" 0 R ");
        }
        // Offsets are added in object-number order. The xref table lists them in that same order,
        // starting at object 1.
        offsets.add(pdf.size());
        write(pdf, "1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n");
        offsets.add(pdf.size());
        write(pdf, "2 0 obj << /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >> endobj\n");
        for (int i = 0; i < pages.size(); i++) {
            Bitmap bitmap = pages.get(i);
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int n = 3 + 3 * i;
            offsets.add(pdf.size());
            write(pdf, n + " 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Contents " + (n + 1)
                    + " 0 R /Resources << /XObject << /Im0 " + (n + 2) + " 0 R >> >> >> endobj\n");
            // The cm matrix scales the image's unit square to w by h points, so the bitmap fills
            // the MediaBox one pixel per point.
            String content = "q " + w + " 0 0 " + h + " 0 0 cm /Im0 Do Q";
            offsets.add(pdf.size());
            write(pdf, (n + 1) + " 0 obj << /Length " + content.length() + " >> stream\n" + content + "\nendstream endobj\n");
            ByteArrayOutputStream rgb = new ByteArrayOutputStream();
            // Closing the deflater finishes the zlib stream, so rgb.size() below is the full
            // compressed /Length.
            try (DeflaterOutputStream deflate = new DeflaterOutputStream(rgb)) {
                int[] row = new int[w];
                byte[] bytes = new byte[3 * w];
                for (int y = 0; y < h; y++) {
                    bitmap.getPixels(row, 0, w, 0, y, w, 1);
                    for (int x = 0; x < w; x++) {
                        // Each ARGB pixel becomes three bytes, R, G and B, with alpha dropped.
                        // Rows go top to bottom, which is the order a PDF image expects.
                        bytes[3 * x] = (byte) (row[x] >> 16);
                        bytes[3 * x + 1] = (byte) (row[x] >> 8);
                        bytes[3 * x + 2] = (byte) row[x];
                    }
                    deflate.write(bytes);
                }
            }
            offsets.add(pdf.size());
            write(pdf, (n + 2) + " 0 obj << /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode /Length " + rgb.size() + " >> stream\n");
            rgb.writeTo(pdf);
            write(pdf, "\nendstream endobj\n");
        }
        int xref = pdf.size();
        // The subsection holds objects + 1 entries, starting with the free entry for object 0.
        // Each entry is exactly 20 bytes, counting the space before the newline.
        StringBuilder table = new StringBuilder("xref\n0 " + (objects + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            table.append(String.format("%010d 00000 n \n", offset));
        }
        // startxref gives the byte offset of the "xref" keyword, taken before the table was
        // written.
        table.append("trailer << /Size ").append(objects + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        write(pdf, table.toString());
        pdf.writeTo(out);
    }

    private static void write(ByteArrayOutputStream out, String text) {
        // All the text is ASCII, so each char is one byte. That keeps the content stream's /Length
        // and the recorded offsets exact.
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        out.write(bytes, 0, bytes.length);
    }
}
