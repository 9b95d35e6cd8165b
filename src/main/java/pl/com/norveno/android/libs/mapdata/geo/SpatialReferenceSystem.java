package pl.com.norveno.android.libs.mapdata.geo;

/**
 * Układy współrzędnych znane aplikacji, z kodem EPSG i pełnym zasięgiem.
 */
public enum SpatialReferenceSystem {
    PL1992(2180, new MapExtent(144907.16, 129171.55, 877004.94, 910025.58)),
    WGS84(4326, new MapExtent(-180, -90, 180, 90)),
    OpenStreetMap(3857, new MapExtent(-20037508.34, -20037508.34, 20037508.34, 20037508.34)),
    Google(900913, new MapExtent(-20037508.34, -20037508.34, 20037508.34, 20037508.34)),
    LKS94(3346, new MapExtent(172000.0, 5970000.0, 685000.0, 6270000.0));

    public final int srid;

    private final MapExtent fullExtent;

    SpatialReferenceSystem(int srid, MapExtent fullExtent) {
        this.srid = srid;
        this.fullExtent = fullExtent;
    }

    public int getSRID() {
        return srid;
    }

    /**
     * @return a copy of the extent the system is defined for
     */
    public MapExtent getFullExtent() {
        return new MapExtent(fullExtent);
    }

    /**
     * @return the system with the code, or null when it is none of these
     */
    public static SpatialReferenceSystem findBySRID(int srid) {
        for (SpatialReferenceSystem srs : values()) {
            if (srs.srid == srid) {
                return srs;
            }
        }
        return null;
    }
}
