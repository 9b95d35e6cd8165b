package pl.com.norveno.android.libs.mapdata.db.cache;

/**
 * Rozmiar jednej pamięci podręcznej w bajtach; null, dopóki nie jest policzony.
 */
public class CacheSizeItem {
    public final CacheDbExtensions cacheType;
    public final Long cacheSize;

    public CacheSizeItem(CacheDbExtensions cacheType, Long cacheSize) {
        this.cacheType = cacheType;
        this.cacheSize = cacheSize;
    }
}
