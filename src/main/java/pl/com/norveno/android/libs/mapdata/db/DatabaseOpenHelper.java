package pl.com.norveno.android.libs.mapdata.db;

import java.sql.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.logger.Logger;
import com.j256.ormlite.logger.LoggerFactory;
import com.j256.ormlite.support.ConnectionSource;

/**
 * Klasa analogiczna do OrmLiteSqliteOpenHelper, otwierająca bazę z pliku o podanej ścieżce w podanym trybie.
 * @see com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper
 */
public class DatabaseOpenHelper {

    /**
     * Shared by all instances; the connection-source and open-failure paths below log through it.
     */
    protected static Logger logger = LoggerFactory.getLogger(DatabaseOpenHelper.class);
    
    private int openMode;
    private String dbPath = null;
    protected AndroidConnectionSource connectionSource = null;
    /** false once close() has been called */
    private volatile boolean isOpen = true;
    
    /**
     * Set only by getConnectionSource(). It stays null until that call succeeds.
     */
    private SQLiteDatabase database;
    
    /**
     * @param dbPath ścieżka do pliku z bazą;
     * @param openMode tryb otwarcia bazy - określony przez stałe pochodzące z klasy SQLiteDatabase
     */
    public DatabaseOpenHelper(String dbPath, int openMode) {
        this.dbPath = dbPath;
        this.openMode = openMode;
    }

    public String getPath() {
        return dbPath;
    }

    public void setPath(String path) {
        this.dbPath = path;
    }

    public int getOpenMode() {
        return openMode;
    }

    public void setOpenMode(int openMode) {
        this.openMode = openMode;
    }

    /**
     * Metoda do pobrania obiektu {@link SQLiteDatabase} otworzonego przez {@link #getConnectionSource()}
     * na podstawie ścieżki i trybu zapisanych w polach klasy.
     *
     * @return Obiekt bazy danych otworzony zgodnie z ustawieniami lub null, jeśli baza nie została jeszcze otwarta.
     */
    public SQLiteDatabase getSQLiteDatabase() {
        return database;
    }

    /**
     * Opens the database lazily on first call with the current dbPath and openMode. Later calls
     * reuse the same source, so setPath() or setOpenMode() after a successful open has no effect
     * on it.
     */
    public ConnectionSource getConnectionSource() {
        // A call after close() only logs a warning with a stack trace; it does not throw.
        if (!isOpen) {
            logger.warn(new IllegalStateException(), "Getting connectionSource was called after closed");
        }
        if (connectionSource == null) {
            try {
                database = SQLiteDatabase.openDatabase(dbPath, null, openMode);
                connectionSource = new AndroidConnectionSource(database);
            } catch (android.database.SQLException e) {
                logger.error(e, "Getting database " + dbPath + " failed");
            }
        }        
        return connectionSource;
    }

    /**
     * Close any connections that are still held onto the database after the caller has called
     * getConnectionSource().
     * <p>
     * <b> WARNING: </b> This should only be called by helper classes or some other place where you know what you are
     * doing with Android databases.
     * </p>
     */
    public void close() {
        // close() is a no-op on the connection if getConnectionSource() never succeeded. isOpen is
        // still cleared.
        if (connectionSource != null) {
            connectionSource.close();
        }
        if (database != null) {
            database.close();
        }
        isOpen = false;
    }

    public boolean isOpen() {
        return isOpen;
    }

    /**
	 * @param <T> The class that the code will be returning.
	 * @param type The class for the type.
     * @return The Dao associated with the class.
	 * @throws SQLException on error.
     */
    public <D extends Dao<T, ?>, T> D getDao(Class<T> type) throws SQLException {
        // This may be null if the database could not be opened.
        ConnectionSource cs  = getConnectionSource();
        if (cs == null) {
            throw new SQLException("Could not open database " + dbPath);
        }
        return DaoManager.createDao(cs, type);
    }

    /**
	 * @param <T> The class that the code will be returning.
	 * @param type The class for the type.
     * @return The RuntimeExceptionDao associated with the class.
     */
    public  <D extends RuntimeExceptionDao<T, ?>, T> D getRuntimeExceptionDao(Class<T> type) {
        try {
            Dao<T, ?> dao = getDao(type);
            // The cast is erased at runtime. If D is narrower than RuntimeExceptionDao, the
            // ClassCastException surfaces at the caller's assignment.
            @SuppressWarnings("unchecked")
            D castDao = (D) new RuntimeExceptionDao<>(dao);
            return castDao;
        } catch (SQLException e) {
            throw new RuntimeException("Could not create RuntimeExcepitionDao for class " + type, e);
        }
    }
}
