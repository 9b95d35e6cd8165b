package pl.com.norveno.android.libs.mapdata.db.converters;

import java.util.List;

/**
 * Holds the application's set of database converters and seed scripts.
 */
public final class DbConverterPoolHelper {

    /**
     * The converters and seed scripts of one application.
     */
    public abstract static class DbConverterPool {
        /** Meta database converters, in the order they run. */
        public abstract List<MetaDbConverter> includedMetaDbConverters();

        /** Vector database converters, in the order they run. */
        public abstract List<DataDbConverter> includedDataDbConverters();

        /** Asset SQL scripts run on a new vector database. */
        public abstract String[] getDbSeedFiles();
    }

    private static DbConverterPool pool;

    private DbConverterPoolHelper() {
    }

    public static synchronized void initInstance(DbConverterPool converterPool) {
        pool = converterPool;
    }

    private static synchronized DbConverterPool getPool() {
        if (pool == null) {
            throw new IllegalStateException("DbConverterPoolHelper not initialized");
        }
        return pool;
    }

    public static List<MetaDbConverter> getMetaDbConverters() {
        return getPool().includedMetaDbConverters();
    }

    public static DataDbConverter[] getDataDbConverters() {
        List<DataDbConverter> converters = getPool().includedDataDbConverters();
        return converters.toArray(new DataDbConverter[converters.size()]);
    }

    public static String[] getDbSeedFiles() {
        return getPool().getDbSeedFiles();
    }
}
