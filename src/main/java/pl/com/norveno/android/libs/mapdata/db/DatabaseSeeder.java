/*
 * Static helpers that seed, copy and upgrade the app's SQLite files. SQL scripts are read from
 * assets and run statement by statement, either through an ORMLite ConnectionSource for the meta
 * database or through a Database object via exec. Both readers share the same line rules. Asset
 * copy methods write to paths taken from AppProperties, or unzip into the base file path.
 * upgadeDatabase runs every converter whose version range matches, running its script first and
 * then its advanced step. seedMetaDatabase must run inside an open transaction on db, because
 * copyDefaultStyles commits that transaction and starts a new one.
 */
package pl.com.norveno.android.libs.mapdata.db;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;

import dorvoza.Database;

import org.apache.commons.io.IOUtils;

import pl.com.norveno.android.libs.mapdata.db.converters.DataDbConverter;
import pl.com.norveno.android.libs.mapdata.db.converters.DbConverterPoolHelper;
import pl.com.norveno.android.libs.mapdata.db.utils.DecompressHelper;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Klasa realizująca operacje na plikach i bazach danych.
 * Udostępnia metody wykonywania instrukcji SQLa ze strumieni, kopiowania plików z assets
 * i konwertowania baz danych przy zmianie wersji.
 */
public class DatabaseSeeder {
    
    /**
     * A line is skipped only when one of these markers sits at its very first character; an
     * indented comment, or a comment after SQL on the same line, is sent to the database as part
     * of the statement.
     */
    private static final String REGULAR_COMMENT = "/*";
    private static final String SQL_COMMENT = "--";
	/**
	 * Meta seed scripts run in this order; a missing asset is logged and skipped rather than
	 * failing the seed.
	 */
	private static final String[] META_DB_SEED_FILES = new String[] {"sql/tms_insert.sql", "sql/style_resources_insert.sql"};
	/**
	 * Extra schema that seedDatabase runs only for the TYPE_MLAS config.
	 */
	private static final String[] DB_FOREST_NUM_FILES = new String[] { "sql/forest_num_schema.sql" };
    
	private static final String TAG = DatabaseSeeder.class.getSimpleName();

    /**
     * Tworzy standardowe dane w bazie
     * @param connectionSource - połączenie
     * @throws SQLException
     */
	public static void seedMetaDatabase(ConnectionSource connectionSource, SQLiteDatabase db, AssetManager am, File sourceFile) throws SQLException {
		    // An SQLException from any statement stops the loop and propagates, while an
		    // unreadable file is only logged.
		    for (String seedFile : META_DB_SEED_FILES) {
	        try {
	            InputStream statementsStream = am.open(seedFile);
	            executeSqlFromStream(connectionSource, statementsStream);
	        } catch (IOException e) {
	            Log.e(TAG, "Cannot open seed file " + seedFile + ", skipping");
	        }
	    }
		// Runs after the scripts, so the default_style table already exists in the meta database.
		copyDefaultStyles(db, sourceFile);
	}

	/**
	 * Copies every default_style row from sourceFile into db by attaching the file under the alias
	 * new_meta. SQLite refuses ATTACH inside a transaction, so the caller's open transaction is
	 * committed first. Precondition: a transaction must be open on db, or setTransactionSuccessful
	 * throws.
	 */
	private static void copyDefaultStyles(SQLiteDatabase db, File sourceFile) throws SQLException {
		db.setTransactionSuccessful();
		db.endTransaction();
		db.execSQL("ATTACH DATABASE '" + sourceFile.getAbsolutePath() + "' AS new_meta");
        db.execSQL("INSERT INTO default_style(id,description,required_attribute,layer_name,sld_xml,name) " 
            + "SELECT id,description,required_attribute,layer_name,sld_xml,name " 
            + "FROM new_meta.default_style");
		db.execSQL("DETACH DATABASE new_meta");
		// Starts a new transaction to match the endTransaction that the caller will issue.
		db.beginTransaction();
	}
	/**
	 * Wykonuje polecenia zapisane w strumieniu na bazie
	 * @param connectionSource - źródło połączenia
	 * @param statementsStream - strumień bajtów, do przetworzenia, plik powinien zawierać komendy sql,
	 * komentarze lub puste linijki powinny zaczynać się od komentarza w każdej linijce
	 * @throws SQLException - błąd wykonania komendy na bazie danych
	 */
    public static void executeOnMetaDatabase(ConnectionSource connectionSource, InputStream statementsStream) throws SQLException {
    	// Public entry point over the private ConnectionSource reader, with the same skipping and
    	// splitting rules; IOExceptions are logged rather than thrown.
    	executeSqlFromStream(connectionSource, statementsStream);
    }
	    
    /**
     * Tworzy standardowe dane w bazie
     * @param db
     * @throws java.sql.SQLException
     */
	public static void seedDatabase(Database db, AssetManager am, Context ctx) throws SQLException {
	    // The script list comes from DbConverterPoolHelper and is run in array order; a missing
	    // file is logged and skipped.
	    String[] dbSeedFiles = DbConverterPoolHelper.getDbSeedFiles();
        for (String seedFile : dbSeedFiles) {
            try {
                InputStream statementsStream = am.open(seedFile);
                executeSqlFromStream(db, statementsStream);
            } catch (IOException e) {
                Log.e(TAG, "Cannot open seed file " + seedFile + ", skipping");
            }
        }
		// The forest schema is added only when the current config equals TYPE_MLAS; other configs
		// get only the pooled scripts.
		if (InitConfigType.TYPE_MLAS.equals(InitConfigType.getCurrentConfig(ctx))) {
			String[] forestDbSeedFiles = DB_FOREST_NUM_FILES;
			int filesLen = forestDbSeedFiles.length;
			for (int i = 0; i < filesLen; i++) {
				String seedFile = forestDbSeedFiles[i];
				try {
					InputStream statementsStream = am.open(seedFile);
					executeSqlFromStream(db, statementsStream);
				} catch(IOException e) {
					Log.e(TAG, "Cannot open forest num seed file " + seedFile + ", skipping");	
				}
			}
		}
	}
	
	/**
     * Kopiuje plik z assets do pliku docelowego
     * @param assetsPath ścieżka do pliku assets wewnątrz apk
     * @throws IOException
     */
    public static void copyMetaDatabaseFromAssets(AssetManager am, String assetsPath) throws IOException{
        // Overwrites whatever file is already at the meta db path.
        File outFile = new File(AppProperties.getInstance().getMetaDbPath());
        copyFileFromAssets(am, outFile, assetsPath);        
    }
    
    public static void copyVectorDatabaseFromAssets(AssetManager am, String assetsPath) throws IOException{
        File outFile = new File(AppProperties.getInstance().getVectorDbPath());
        copyFileFromAssets(am, outFile, assetsPath);
    }
    
    /**
     * Unzips the asset into the base file path instead of copying a single file, so the resulting
     * file names come from the archive entries.
     */
    public static void copyCompressedVectorDatabaseFromAssets(AssetManager am, String assetsPath) throws IOException{
        String baseFilePath = AppProperties.getInstance().getBaseFilePath();
        InputStream stream = am.open(assetsPath);
        DecompressHelper.unzip(stream, baseFilePath);
    }
    
    /**
     * Copies the asset byte for byte, creating or truncating outFile; both streams are closed in
     * finally whether or not the copy succeeds.
     */
    public static void copyFileFromAssets(AssetManager am, File outFile, String assetsPath) throws IOException{
        InputStream inStream = null;
        FileOutputStream outStream = null;
        try{
            inStream = am.open(assetsPath);
            outStream = new FileOutputStream(outFile);
            IOUtils.copy(inStream, outStream);
            outStream.flush();
        } finally {
            if(inStream != null)
                inStream.close();
            if(outStream != null)
                outStream.close();
        }
    }
    
    
    /**
     * Wykonuje konwertery pasujące do zmiany wersji bazy (skrypty SQL i konwersję zaawansowaną)
     * @param db otwarta baza
     * @param am
     * @param oldVersion
     * @param newVersion
     * @throws SQLException
     */
    public static void upgadeDatabase(Database db, AssetManager am, int oldVersion, int newVersion) throws SQLException {
        // Converters are tried in pool order; several can match one (oldVersion, newVersion) pair,
        // and every matching one runs.
        DataDbConverter[] dbConverters = DbConverterPoolHelper.getDataDbConverters();
        for (DataDbConverter dbConverter : dbConverters) {
            if(dbConverter.matches(oldVersion, newVersion)) {
                InputStream converterFileStream = null;
                try {
                    converterFileStream = dbConverter.getConverterFileStream(am);
                    // A converter may have no script, in which case only its advanced step runs.
                    if(converterFileStream != null) {
                        executeSqlFromStream(db, converterFileStream);
                    }
                    dbConverter.advancedConverter(db);
                } catch (IOException e) {
                    Log.e(TAG, "Error converting database from version " + oldVersion + " to version " + newVersion + ": " + e.getMessage());
                    // An IOException aborts the whole upgrade: later converters are not tried, and
                    // the caller sees an SQLException.
                    throw new SQLException("Error converting database");
                } finally {
                    try {
                        // A failure while closing fails the upgrade the same way a read failure
                        // does.
                        if(converterFileStream != null)
                            converterFileStream.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Error converting database from version " + oldVersion + " to version " + newVersion + ": " + e.getMessage());
                        throw new SQLException("Error converting database");
                    }
                }
            }
        }
        
        
    }
    
    /**
     * Reads the stream line by line with the platform default charset. Non-comment lines are
     * buffered and joined with newlines, and the buffer is sent to db.exec when a line ends with a
     * semicolon. For example, the lines 'CREATE TABLE t(' and 'a INT);' become one call with
     * 'CREATE TABLE t(\na INT);\n'. A line ending in a semicolon followed by a space does not
     * flush, and text after the last semicolon is never run. Read errors are logged and swallowed;
     * any other exception is rethrown as SQLException.
     */
    public static void executeSqlFromStream(Database db, InputStream statementsStream) throws SQLException {
        try {
             BufferedReader reader = new BufferedReader(new InputStreamReader(statementsStream));
             try {
                 StringBuilder statement = new StringBuilder();
                 String line;
                 while((line = reader.readLine()) != null) {
                     if(!line.startsWith(SQL_COMMENT) && !line.startsWith(REGULAR_COMMENT)) {
                         statement.append(line).append('\n');
                         if(line.endsWith(";")) {
                             db.exec(statement.toString(), null);
                             statement.setLength(0);
                         }
                     }
                 }
             } finally {
                 // Closing the reader also closes the caller's stream.
                 reader.close();
             }
         } catch (IOException e) {
             Log.e(TAG, "Cannot execute statements from stream: " + e.getMessage());
         } catch (Exception e) {
        	 Log.e(TAG, "Cannot execute statement on database: " + e.getMessage());
        	 throw new SQLException("Cannot execute statement on database", e);
         }
    }
    
    /**
     * Splits statements the same way as the Database variant, but sends them through one
     * read-write connection from the source. Unlike that variant, an SQLException from
     * executeStatement propagates unchanged; only IOExceptions are logged.
     */
    private static void executeSqlFromStream(ConnectionSource connectionSource, InputStream statementsStream) throws SQLException {
        DatabaseConnection connection = connectionSource.getReadWriteConnection(null);
        try {
             BufferedReader reader = new BufferedReader(new InputStreamReader(statementsStream));
             try {
                 StringBuilder statement = new StringBuilder();
                 String line;
                 while((line = reader.readLine()) != null) {
                     if(!line.startsWith(SQL_COMMENT) && !line.startsWith(REGULAR_COMMENT)) {
                         statement.append(line).append('\n');
                         if(line.endsWith(";")) {
                             connection.executeStatement(statement.toString(), DatabaseConnection.DEFAULT_RESULT_FLAGS);
                             statement.setLength(0);
                         }
                     }
                 }
             } finally {
                 reader.close();
             }
         } catch (IOException e) {
             Log.e(TAG, "Cannot execute statements from stream: " + e.getMessage());
         }
    }
}
