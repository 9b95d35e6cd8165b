package pl.com.norveno.android.amldata;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Locale;

import dorvoza.Stmt;
import dorvoza.TableResult;
import dorvoza.VectorDatabase;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.DatabaseSeeder;

/**
 *  Rozszerza klasę VectorDatabase o możliwość używana obrazów dołączanych do elementów
 * geometrycznych.
 */
public class MultimediaEnabledDatabase extends VectorDatabase {

    /**
     * Aktualna wersja bazy danych
     */
    public static final int CURRENT_DATABASE_VERSION = 10;

    private static final String TAG = MultimediaEnabledDatabase.class.getSimpleName();

    private static final boolean DEBUG = false;

    /**
     * Nazwa katalogu tymczasowego.
     */
    public static final String TempDirName = "temp";

    /**
     * Nazwa katalogu, w którym przechowywane sa pliki warstw ShapeFile.
     */
    public static final String TempShapeDirName = "shapes";

    /**
     * Ścieżka do pliku bazy danych SQLite (ShapeFile).
     */
    protected final String dbPath;

    /**
     * Modu w jakim otwarto bazę.
     */
    protected int openMode;

    /**
     * Flaga informująca, czy baza jest otwarta.
     */
    protected boolean opened = false;

    /**
     * Guards opened, openMode and every open or close of the connection.
     */
    protected final Object openCloseLock = new Object();
    /**
     * Obiekt, używany jako zamek na dostęp do bazy (w tym do tabeli obrazów GIS).
     */
    protected final Object imageDbLock = new Object();

    public static final String KEY_ID_COLUMN = "PK_UID";
    public static final String KEY_GEOMETRY_COLUMN = "Geometry";
    public static final String KEY_GUID_COLUMN = "guid";
    /**
     * Column names of the images table used by the image queries below.
     */
    private static final String KEY_IMAGE_ID = "image_id";
    private static final String KEY_IMAGE = "image";
    private static final String KEY_THUMBNAIL = "thumbnail";
    private static final String KEY_DESCRIPTION = "description";

    /**
     * Tryb w którym otwiera się bazę danych SQLite (ShapeFile). Odczyt i zapis.
     */
    public static final int OPEN_MODE_READWRITE = 2;

    /**
     * These values are SQLite's open flags: read-only 1, read-write 2, create 4, shared cache
     * 0x20000.
     */
    protected static final int OPEN_MODE_SHAREDCACHE = 0x00020000;

    /**
     * Create implies read-write: 0x4 | 0x2 = 6, so a new file is opened writable.
     */
    protected static final int OPEN_MODE_CREATE = 0x00000004 | OPEN_MODE_READWRITE;

    /**
     * Tryb w którym otwiera się bazę danych SQLite (ShapeFile). Odczyt.
     */
    public static final int OPEN_MODE_READONLY = 1;

    /**
     * Konstruktor.
     * @param context - kontekst
     * @param pathToDb - ściezka do bazy
     * @param mode - tryb otwarcia bazy
     */
    protected MultimediaEnabledDatabase(Context context, String pathToDb, int mode) {
        // The path is stored first because openDb and createDbIfNotExist read dbPath.
        dbPath = pathToDb;
        // Migration from no-version or old version database -> the place to do migration
        File db = new File(dbPath);
        // An existing file is opened read-write first so a pending upgrade can write, and is
        // reopened in the requested mode afterwards.
        if (db.exists()) {
            openDb(OPEN_MODE_READWRITE);

            // Unversioned databases are treated as version 5
            int oldVersion;
            // A version stored by DatabaseVersionPersister takes precedence over the file's
            // user_version; 0 means none is stored.
            if (DatabaseVersionPersister.getOldDatabaseVersion(context) == 0) {
                // A user_version of 0 or 1 counts as version 5; e.g. user_version 7 with nothing
                // stored gives oldVersion 7.
                if (Integer.valueOf(databaseVersion()).intValue() <= 1) {
                    oldVersion = 5;
                } else {
                    oldVersion = Integer.valueOf(databaseVersion());
                }
            } else {
                oldVersion = DatabaseVersionPersister.getOldDatabaseVersion(context);
            }

            // Only upgrades; a file at or above CURRENT_DATABASE_VERSION is left as is.
            if (oldVersion < CURRENT_DATABASE_VERSION) {
                Log.i(TAG, "Upgrading database from version " + oldVersion + " to " + CURRENT_DATABASE_VERSION);

                try {
                    DatabaseSeeder.upgadeDatabase(this,
                            context.getAssets(),
                            oldVersion,
                            CURRENT_DATABASE_VERSION);
                    // The version is written and the stored value removed only after the seeder
                    // succeeds, so a failed upgrade starts again from the same old version next
                    // time.
                    setDatabaseVersion(CURRENT_DATABASE_VERSION);
                    DatabaseVersionPersister.removeCurrentDatabaseVersionFromSharedPreferences(context);
                } catch (SQLException ex) {
                    // An upgrade failure aborts construction.
                    throw new IllegalStateException(ex);
                }
            }

            // Closing first forces a fresh connection even when mode is also read-write, since
            // openDb would otherwise keep the current one.
            closeDb();
            openDb(mode);
        } else {
            // Creates and seeds the file.
            createDbIfNotExist(context);
            openDb(OPEN_MODE_READWRITE);
            setDatabaseVersion(CURRENT_DATABASE_VERSION);
            DatabaseVersionPersister.removeCurrentDatabaseVersionFromSharedPreferences(context);
            openDb(mode);
        }
    }

    /**
     * Pobiera wersję bazy danych.
     * @return wersja bazy
     */
    public Integer databaseVersion() {
        TableResult tr = new TableResult(1);
        try {
            exec("PRAGMA user_version", tr);
        } catch (dorvoza.Exception e) {
            e.printStackTrace();
        }
        String[] tmp = (String[]) tr.rows.firstElement();
        return Integer.valueOf(tmp[0]);
    }

    /**
     * Ustawia nowy numer wersji bazy danych.
     * @param version - nowa wersja bazy
     */
    public void setDatabaseVersion(int version) {
        try {
            // Failures are only printed, so callers get no signal that the version was not
            // written.
            exec("PRAGMA user_version = " + version + ";", null);
        } catch (dorvoza.Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tworzy bazę spatialite. Powstaje ona na podstawie ściezki, która została przekazana do konstruktora.
     * Czyli w tym momencie powstaje fizycznie w systemie plików.
     * @param context - kontekst aplikacji
     */
    public void createDbIfNotExist(Context context) {
        synchronized (openCloseLock) {
            File f = new File(dbPath);
            // A zero-length file counts as missing and is deleted before being created again.
            if (!f.exists() || f.length() == 0) {
                // Recreating is refused while a connection is open.
                if (isOpened()) {
                    throw new IllegalStateException("Create DB cannot be called on opened database.");
                } else {
                    f.delete();

                    try {
                        open(dbPath, OPEN_MODE_CREATE);
                        opened = true;
                        openMode = OPEN_MODE_CREATE;
                        try {
                            spatialite_create();
                            DatabaseSeeder.seedDatabase(this, context.getAssets(), context);
                        } finally {
                            closeDb();
                        }
                    } catch (dorvoza.Exception e) {
                        Log.e(TAG, e.toString());
                        e.printStackTrace();
                        throw new IllegalStateException("DorvoZa error on create db: " + e.getMessage(), e);
                    } catch (SQLException e) {
                        Log.e(TAG, e.toString());
                        throw new IllegalStateException("SQL error on create db: " + e.getMessage(), e);
                    }
                }
            }
        }
    }

    /**
     * Sprawdza czy plik-baza SQLite istnieje.
     * @return true, jeśli plik bazy istnieje w podanej wcześniej lokalizacji.
     */
    public boolean dbFileExist() {
        return new File(dbPath).exists();
    }

    /**
     * Daje ścieżkę do bazy danych.
     * @return ścieżka
     */
    public String getDbPath() {
        return dbPath;
    }

    /**
     * Daje informację o trybie w jaki otwarto bazę danych.
     * @return tryb otwarcia bazy danych
     */
    public int getOpenMode() {
        return openMode;
    }

    /**
     * Informuje o otwarciu bazy.
     * <p>
     *     Baza powinna być otwarta, gdyż inaczej nie da się jej użyć.
     * </p>
     * @return true - baza otwarta, false - baza jest zamknięta
     */
    public boolean isOpened() {
        return opened;
    }

    /**
     * Reotwiera bazę. Otwartej bazy nie można ponownie otworzyć.
     * @param mode - tryb reotwarcia bazy
     */
    public void reopenDb(int mode) {
        if (opened) {
            throw new IllegalStateException("Opened database cannot be reopened.");
        } else {
            openDb(mode);
        }
    }

    /**
     * Otwiera bazę danych.
     * @param mode - tryb otwarcia bazy
     */
    public void openDb(int mode) {
        // Checked before taking the lock; opening never creates the file, which is
        // createDbIfNotExist's job.
        if (!new File(dbPath).exists()) {
            throw new IllegalStateException("Cannot open database when its file doesn't exist.");
        }

        synchronized (openCloseLock) {
            // Same mode is a no-op; a different mode closes the current connection and opens it
            // again.
            if (isOpened()) {
                if (openMode == mode) {
                    return;
                } else {
                    closeDb();
                }
            }
            try {
                open(dbPath, mode);
            } catch (dorvoza.Exception e) {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
                throw new IllegalStateException("Database cannot be opened: " + e.getMessage(), e);
            }

            // State changes only after open succeeds, so a failed open leaves opened false.
            opened = true;
            openMode = mode;
        }
    }

    /**
     * Zamyka bazę danych.
     */
    public void closeDb() {
        synchronized (openCloseLock) {
            // Closing a closed database does nothing; if close throws, opened stays true.
            if (opened) {
                try {
                    close();
                    opened = false;
                } catch (dorvoza.Exception e) {
                    Log.e(TAG, e.toString());
                    e.printStackTrace();
                    throw new IllegalStateException("DorvoZa error on close: " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Zwraca listę identyfikatorów obrazów powiązanych z identyfikatorem back-end'u danego elementy geometrycznego.
     * @param layerId   Id warstwy.
     * @param guid      Id back-endu danego elementu.
     *
     * @return  Lista identyfikatorów obrazów.
     */
    public ArrayList<Integer> getImagesIds(String layerId, String guid) {
        // Empty when nothing matches or the query fails; errors are only logged.
        ArrayList<Integer> ids = new ArrayList<Integer>();
        String query = String.format(
                "SELECT %1$s FROM images WHERE layer=? AND geometry_guid=?;",
                KEY_IMAGE_ID);

        // imageDbLock serializes image statements and is separate from openCloseLock.
        synchronized (imageDbLock) {
            Stmt st = null;
            try {
                st = prepare(query);
                st.bind(1, layerId);
                st.bind(2, guid);
                while (st.step()) {
                    ids.add(st.column_int(0));
                }
            } catch (dorvoza.Exception e) {
                Log.e(TAG, "Exception " + e.toString() + " at " + query);
            } finally {
                if (st != null)
                    try {
                        st.close();
                    } catch (dorvoza.Exception e) {
                        Log.e(TAG, "Exception " + e.toString() + " at " + query);
                    }
            }
        }

        return ids;
    }

    /**
     * Zwraca obraz o danym identyfikatorze.
     * @param imageId   Identyfikator obrazu.
     * @return  Tablica bitów (obraz). Jeśli nie znaleziono zwracana jest null.
     */
    public byte[] getImage(int imageId) {
        String query = String.format(
                "SELECT %1$s FROM images WHERE %2$s=?;",
                KEY_IMAGE,
                KEY_IMAGE_ID);
        Stmt st = null;
        byte[] result = null;

        synchronized (imageDbLock) {
            try {
                st = prepare(query);
                st.bind(1, imageId);
                // If several rows match, the last row's bytes are returned; null when none match.
                while (st.step()) {
                    result = st.column_bytes(0);
                }
            } catch (dorvoza.Exception e) {
                Log.e(TAG, "Exception " + e.toString() + " at " + query);
            } finally {
                try {
                    if (st != null) {
                        st.close();
                    }
                } catch (dorvoza.Exception e) {
                    Log.e(TAG, "Exception " + e.toString() + " at " + query);
                }
            }
        }

        return result;
    }

    /**
     * Funkcja zwraca opis obrazu o zadanym Id
     * @param imageId Id obrazu
     * @return Opis obrazu. Jeśli nie znaleziono zwracana jest null.
     */
    public String getImageDescription(int imageId) {
        String query = String.format(
                "SELECT %1$s FROM images WHERE %2$s=?;",
                KEY_DESCRIPTION,
                KEY_IMAGE_ID);
        Stmt st = null;
        String result = null;

        synchronized (imageDbLock) {
            try {
                st = prepare(query);
                st.bind(1, imageId);

                // Only the first matching row is read; null when none match or on error.
                if (st.step()) {
                    result = st.column_string(0);
                }
            } catch (dorvoza.Exception e) {
                Log.e(TAG, "Exception " + e.toString() + " at " + query);
            } finally {
                try {
                    if (st != null) {
                        st.close();
                    }
                } catch (dorvoza.Exception e) {
                    Log.e(TAG, "Exception " + e.toString() + " at " + query);
                }
            }
        }

        return result;
    }

    /**
     * Zwraca miniaturki obrazów o zadanych identyfikatorach.
     * @param ids   Lista identyfikatorów obrazów.
     * @return      SparseArray z miniaturkami według identyfikatorów obrazów.
     */
    public SparseArray<byte[]> getThumbnails(ArrayList<Integer> ids) {
        String query = String.format(
                "SELECT %1$s, %2$s FROM images WHERE %2$s IN (?)",
                KEY_THUMBNAIL,
                KEY_IMAGE_ID);
        SparseArray<byte[]> result = new SparseArray<byte[]>();

        StringBuilder builder = new StringBuilder();
        // Each id is quoted and comma-joined; e.g. [3, 7] gives '3','7', after the trailing comma
        // is cut.
        for (Integer id : ids) {
            builder.append("'");
            builder.append(id);
            builder.append("'");
            builder.append(",");
        }

        String s = builder.toString();
        if (s.length() > 0) {
            s = s.substring(0, s.length() - 1);
        }

        synchronized (imageDbLock) {
            Stmt st = null;
            try {
                st = prepare("SELECT " + KEY_THUMBNAIL + ", " + KEY_IMAGE_ID + " FROM images WHERE " + KEY_IMAGE_ID + " IN (" + s + ")");
                while (st.step()) {
                    byte[] thumb = st.column_bytes(0);
                    // Rows with a null or empty thumbnail are left out, so a missing key means no
                    // thumbnail is stored.
                    if (thumb != null && thumb.length > 0) {
                        result.put(st.column_int(1), thumb);
                    }
                }
            } catch (dorvoza.Exception e) {
                Log.e(TAG, "Exception " + e.toString() + " at " + query);
            } finally {
                try {
                    if (st != null) {
                        st.close();
                    }
                } catch (dorvoza.Exception e) {
                    Log.e(TAG, "Exception " + e.toString() + " at " + query);
                }
            }
        }

        return result;
    }

    /**
     * Dodaje do tabeli images bazy danych obraz powiązany z danym elementem.
     * @param layerId   Id warstwy.
     * @param guid      Id back-endu danego elementu.
     * @param desc      Opis obrazu.
     * @param image     Tablica bitów (obraz).
     * @return          Id obrazu nadane mu przez bazę lub -1 w przypadku błędu.
     */
    public int addImage(String layerId, String guid, String desc, byte[] image) {
        int id = -1;
        String query = "INSERT INTO images(layer, geometry_guid, description, image) VALUES (?, ?, ?, ?)";

        synchronized (imageDbLock) {
            Stmt st = null;
            try {
                st = prepare(query);
                st.bind(1, layerId);
                st.bind(2, guid);
                st.bind(3, desc);
                st.bind(4, image);
                // The thumbnail column is not set here; addThumbnail fills it later.
                st.step();

                // The new row's image_id is looked up through its ROWID; both statements run under
                // the same lock, so no other insert from this object can come between them.
                Stmt idSt = prepare("SELECT " + KEY_IMAGE_ID + " FROM images WHERE ROWID=" + last_insert_rowid());
                try {
                    idSt.step();
                    id = idSt.column_int(0);
                } finally {
                    idSt.close();
                }

            } catch (dorvoza.Exception e) {
                Log.e(TAG, "Exception " + e.toString() + " at " + query);
            } finally {
                try {
                    if (st != null) {
                        st.close();
                    }
                } catch (dorvoza.Exception e) {
                    Log.e(TAG, "Exception " + e.toString() + " at " + query);
                    // A failure closing the insert statement also reports -1.
                    id = -1;
                }
            }
        }

        return id;
    }

    /**
     * Dodaje do tabeli images bazy danych miniaturkę obrazu o danym identyfikatorze.
     * @param imageId   Identyfikator obrazu.
     * @param thumbnail Tablica bitów (obraz).
     * @return          Zwraca informację czy operacja się powiodła.
     */
    public boolean addThumbnail(int imageId, byte[] thumbnail) {
        boolean result = false;
        String query = "UPDATE images SET " + KEY_THUMBNAIL + "=? WHERE " + KEY_IMAGE_ID + "=?";

        synchronized (imageDbLock) {
            Stmt st = null;
            try {
                st = prepare(query);
                st.bind(1, thumbnail);
                st.bind(2, imageId);
                st.step();
                result = true;
            } catch (dorvoza.Exception e) {
                Log.e(TAG, "Exception " + e.toString() + " at " + query);
            } finally {
                try {
                    if (st != null) {
                        st.close();
                    }
                } catch (dorvoza.Exception e) {
                    Log.e(TAG, "Exception " + e.toString() + " at " + query);
                }
            }
        }

        return result;
    }

    /**
     * Uniwersalna funkcja dla warstw mulitmedialnych.
     * pobiera z tej warstwy dany element, pobiera listę multimedii powiązanych z kolumną danay
     * parametrem columnName
     * @param tableName nazwa warstwy
     * @param guid guid wybranego elementu
     * @param columnName nazwa kolumny w której jest informacja o multimediach które należy pobrać
     * @return zwraca listę elementów multimedialnych
     */
    public ArrayList<String> getMultimediaItems(String tableName, String guid, String columnName) {
        // Column and table names are inserted as text; only guid is bound. trim strips surrounding
        // whitespace from the stored list.
        String sql = String.format(Locale.ENGLISH, "SELECT trim(%1$s) FROM %2$s WHERE %3$s=?", columnName, tableName, KEY_GUID_COLUMN);
        Stmt st = null;
        // This value stays an empty string when no row matches or the query fails, and that empty
        // string is then split.
        String columnData = "";

        try {
            st = prepare(sql);
            st.bind(1, guid);

            if (st.step()) {
                columnData = st.column_string(0);

            }
        } catch (dorvoza.Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (st != null) {
                    st.close();
                }
            } catch (dorvoza.Exception e) {
                e.printStackTrace();
            }
        }
        // The column holds a ';'-separated list of items.
        return StringUtils.splitStringByChar(columnData, ';');
    }
}
