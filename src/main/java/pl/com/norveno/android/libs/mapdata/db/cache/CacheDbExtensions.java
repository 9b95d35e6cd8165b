package pl.com.norveno.android.libs.mapdata.db.cache;

/**
 * Rodzaje pamięci podręcznej kafli; każda leży w ścieżce cache projektu z własną końcówką nazwy.
 */
public enum CacheDbExtensions {
    TMS("_tms.sqlite"),
    WMS("_wms"),
    WMTS("_wmts"),
    VECTOR("_vector"),
    ARS("_ars.sqlite");

    /** Appended to AppProperties.getCachePath(): a database file or a folder of tiles. */
    public final String dbExtension;

    CacheDbExtensions(String dbExtension) {
        this.dbExtension = dbExtension;
    }
}
