/*
 * ORMLite open helper for the meta database, stored at the path from AppProperties and versioned
 * by DATABASE_VERSION. The file can be placed by copying the bundled meta_db.sqlite asset, either
 * through createFromAssets or through createFromAssetsAsNewProject, which then prepares it as an
 * empty project. It can also be generated by onCreate, which creates the tables and seeds them
 * using a temporary copy of the same asset. onUpgrade passes that temporary copy to each matching
 * meta converter. Both onCreate and onUpgrade use one temp path next to the database file and
 * delete the file when they finish.
 */
package pl.com.norveno.android.libs.mapdata.db;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.io.IOUtils;

import pl.com.norveno.android.libs.R;
import pl.com.norveno.android.libs.mapdata.db.converters.DbConverterPoolHelper;
import pl.com.norveno.android.libs.mapdata.db.converters.MetaDbConverter;
import pl.com.norveno.android.libs.mapdata.db.models.DefaultStyle;
import pl.com.norveno.android.libs.mapdata.db.models.GeoPackage;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.StyleResource;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerCrs;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRaster;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRasterGeoPackage;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerTms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeDict;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWmts;
import pl.com.norveno.android.libs.mapdata.db.utils.MetaDbCleaner;
import pl.com.norveno.android.libs.properties.AppProperties;

public class MetaDatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Stored as the SQLite user version. When a file with a lower stored version is opened,
     * onUpgrade is called with both numbers, so raising this value sends existing files through
     * the converters that match the new range.
     */
    public static final int DATABASE_VERSION = 17;
    private static final String TAG = MetaDatabaseHelper.class.getSimpleName();
    private final Context context;
    
    public MetaDatabaseHelper(Context context) {
        this(context, AppProperties.getInstance().getMetaDbPath());
    }
    protected MetaDatabaseHelper(Context context, String dbPath) {
        // No cursor factory is passed; table configs are read from the raw ormlite_config
        // resource.
        super(context, dbPath, null, DATABASE_VERSION, R.raw.ormlite_config);
        this.context = context;
    }
    public static boolean isInitialized() {
        // Checks only that the file exists, not its contents or version.
        return new File(AppProperties.getInstance().getMetaDbPath()).exists();
    }
    public static void createFromAssets(Context context) {
        // An existing file is kept, so the listener is notified only after an actual copy.
        if(!isInitialized()) {
            Log.i(TAG, "Copying meta db from assets");
            try {
                DatabaseSeeder.copyMetaDatabaseFromAssets(context.getAssets(), "meta_db.sqlite");
                // Notifies the listener registered in MetaDbUtils, if any, once the file is in
                // place.
                MetaDbUtils.onMetaDbCreatedFromAssets(context);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                throw new IllegalStateException("Database not initialized properly, cannot continue");
            }
        }
    }
    /**
     * Copies unconditionally, replacing any existing meta db, and then prepares the file as an
     * empty project; a failure in either step becomes an IllegalStateException.
     */
    public static void createFromAssetsAsNewProject(Context context) {
        Log.i(TAG, "Copying meta db from assets");
        try {
            DatabaseSeeder.copyMetaDatabaseFromAssets(context.getAssets(), "meta_db.sqlite");
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            throw new IllegalStateException("Database not initialized properly, cannot continue");
        }
        try{
            MetaDbCleaner.prepareEmptyProjectDb(AppProperties.getInstance().getMetaDbPath());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            throw new IllegalStateException("Database not initialized properly, cannot continue");
        }
            
    }
    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
    	// Under TYPE_MLAS no tables are created or seeded here, yet the open helper still records
    	// the version because onCreate returns normally.
    	if(InitConfigType.TYPE_MLAS.equals(InitConfigType.getCurrentConfig(context))) {
    		return;
    	}
        Log.i(TAG, "Generating meta db from definitions");
        try {
            
            // createTableIfNotExists leaves any existing table untouched, so running this on a
            // partly built file only adds the missing tables.
            TableUtils.createTableIfNotExists(connectionSource, Map.class);
            TableUtils.createTableIfNotExists(connectionSource, Layer.class);
            TableUtils.createTableIfNotExists(connectionSource, MapLayer.class);
            TableUtils.createTableIfNotExists(connectionSource, Style.class);
            TableUtils.createTableIfNotExists(connectionSource, DefaultStyle.class);
            TableUtils.createTableIfNotExists(connectionSource, GeoPackage.class);
            TableUtils.createTableIfNotExists(connectionSource, LayerRasterGeoPackage.class);
            TableUtils.createTableIfNotExists(connectionSource, LayerRaster.class);
            TableUtils.createTableIfNotExists(connectionSource, LayerTms.class);
            TableUtils.createTableIfNotExists(connectionSource, LayerVector.class);
            TableUtils.createTableIfNotExists(connectionSource, LayerVectorAttributeDict.class);
            TableUtils.createTableIfNotExists(connectionSource, LayerVectorAttribute.class);
            TableUtils.createTableIfNotExists(connectionSource, LayerWms.class);
            TableUtils.createTableIfNotExists(connectionSource, LayerWmts.class);
            TableUtils.createTableIfNotExists(connectionSource, WmsServer.class);
            TableUtils.createTableIfNotExists(connectionSource, WmsServerLayer.class);            
            TableUtils.createTableIfNotExists(connectionSource, WmsServerCrs.class);
            TableUtils.createTableIfNotExists(connectionSource, StyleResource.class);
            
            // If copying the asset fails, the error is only logged and the tables stay unseeded;
            // an SQLException from seeding reaches the outer catch and aborts creation.
            File tempMetaDbFile = null;
            try {
                tempMetaDbFile = copyMetaDatabaseFromAssetsToTemp(context.getAssets(), "meta_db.sqlite");
                DatabaseSeeder.seedMetaDatabase(connectionSource, db, context.getAssets(), tempMetaDbFile);
            } catch (IOException e) {
                Log.e(TAG, "Error converting database to new version: " + e.getMessage());
            } finally {
                if(tempMetaDbFile != null) {
                    // The temp copy is deleted whether seeding succeeded or not.
                    tempMetaDbFile.delete();
                }
            }
        } catch (SQLException e) {           
            Log.e(TAG, e.getMessage());
            throw new IllegalStateException("Database not initialized properly, cannot continue");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Every matching converter gets the helper, the open db and a fresh copy of the bundled
        // meta db. Errors are logged and rethrown, so the open helper does not record newVersion
        // and the upgrade runs again on the next open.
        File tempFileWithNewMetaDb = null;
        try {
            tempFileWithNewMetaDb = copyMetaDatabaseFromAssetsToTemp(context.getAssets(), "meta_db.sqlite");
            // Converters run in list order, and all of them read the same temp copy.
            List<MetaDbConverter> converters = DbConverterPoolHelper.getMetaDbConverters();
            for (MetaDbConverter metaDbConverter : converters) {
                if(metaDbConverter.matches(oldVersion, newVersion)) {
                    metaDbConverter.convert(this, db, tempFileWithNewMetaDb, context);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Error converting database to new version: " + e.getMessage());
            throw new IllegalStateException("Database not converted properly, cannot continue", e);
        } catch (SQLException e) {
            Log.e(TAG, "Error converting database to new version: " + e.getMessage());
            throw new IllegalStateException("Database not converted properly, cannot continue", e);
        } finally {
            if(tempFileWithNewMetaDb != null) {
                tempFileWithNewMetaDb.delete();
            }
        }

    }
    
    /**
     * Kopiuje plik z assets do pliku tymczasowego
     * @param am
     * @param assetsPath ścieżka do pliku assets wewnątrz apk
     * @return plik tymczasowy po skopiowaniu
     * @throws IOException
     */
    protected File copyMetaDatabaseFromAssetsToTemp(AssetManager am, String assetsPath) throws IOException {
        // Uses a fixed path, the meta db path plus "_temp"; any leftover file there is
        // overwritten.
        File tempfile = new File(AppProperties.getInstance().getMetaDbPath() + "_temp");
        InputStream inStream = null;
        FileOutputStream outStream = null;
        try {
            inStream = am.open(assetsPath);
            outStream = new FileOutputStream(tempfile);
            IOUtils.copy(inStream, outStream);
            outStream.flush();
        } finally {
            if(inStream != null)
                inStream.close();
            if(outStream != null)
                outStream.close();
        }            
        return tempfile;
    }

    /**
     * The id type is the one the caller asks for. Calls are serialized on this helper.
     */
    public synchronized <T, ID> Dao<T, ID> getDaoFor(Class<T> clazz) throws SQLException {
        return getDao(clazz);
    }

    public static int[] getAllDbIndexes(MetaDatabaseHelper metaDatabaseHelper) throws SQLException {
        // Selects distinct db_index values, so each returned LayerRaster carries only that column.
        // Rows with db_index 1, 1 and 3 give two objects and the array [1, 3], in the order the
        // query returns them.
        final List<LayerRaster> layersRaster = metaDatabaseHelper.getDaoFor(LayerRaster.class).queryBuilder().distinct().selectColumns("db_index").query();
        // No rows gives an empty array rather than null.
        if (layersRaster == null || layersRaster.size() == 0)
            return new int[]{};
        try {
            final int[] indexes = new int[layersRaster.size()];
            for (int i = 0; i < indexes.length; i++) {
                indexes[i] = layersRaster.get(i).getDbIndex();
            }
            return indexes;
        }
        catch (NumberFormatException e) {
            Log.d(TAG, e.getMessage());
        }
        return new int[]{};
    }

    public Context getContext() {
        return context;
    }
}
