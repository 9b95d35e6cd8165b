package pl.com.norveno.android.libs.mapdata.db.cache;

import pl.com.norveno.android.libs.mlas.R;

/**
 * Rodzaje pamięci podręcznej kafli; każda leży w ścieżce cache projektu z własną końcówką nazwy.
 */
public enum CacheDbExtensions {
    TMS("_tms.sqlite", R.string.cache_name_tms),
    WMS("_wms", R.string.cache_name_wms),
    WMTS("_wmts", R.string.cache_name_wmts),
    VECTOR("_vector", R.string.cache_name_vector),
    ARS("_ars.sqlite", R.string.cache_name_ars);

    /** Appended to AppProperties.getCachePath(): a database file or a folder of tiles. */
    public final String dbExtension;
    /** The cache's name as the cache screens show it. */
    public final int nameResId;

    CacheDbExtensions(String dbExtension, int nameResId) {
        this.dbExtension = dbExtension;
        this.nameResId = nameResId;
    }
}
