package pl.com.jaldetra.pdfprint.model;

import pl.com.norveno.android.libs.mapdata.geo.MapExtent;

/**
 * What to print: the extent picked on the map, in the reference system srid, and the title.
 */
public class PrintRequestParams {
    public final MapExtent extent;
    public final int srid;
    public final String title;

    public PrintRequestParams(MapExtent extent, int srid, String title) {
        this.extent = extent;
        this.srid = srid;
        this.title = title;
    }
}
