package pl.com.jalrovia;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import pl.com.jalrovia.sync.commons.NoteSettingsPersister;
import pl.com.jalrovia.sync.logger.XlogInitialisator;
import pl.com.jalrovia.sync.models.DisabledRecommendation;
import pl.com.jalrovia.sync.models.InsertedNoteTime;
import pl.com.jalrovia.sync.models.NoteModel;
import pl.com.jalrovia.sync.models.RecommendationModel;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.properties.AppProperties;

public class NotesDatabase {
  private static final String TAG = NotesDatabase.class.getSimpleName();
  public static final String DATABASE_TABLE_NOTE = "notesTable";
  /**
   * Used only to name the database file in DBHelper, where it becomes notatki.sqlite; onCreate
   * never creates a table with this name, and every note query goes to DATABASE_TABLE_NOTE
   * instead.
   */
  public static final String DATABASE_TABLE = "notatki";
  private static final String DATABASE_TABLE_STATUS = "statusTable";
  /**
   * Lookup table for recommendation statuses; onCreate builds and seeds it for a new file and the
   * version-3 upgrade step builds and seeds it the same way for older files.
   */
  private static final String DATABASE_TABLE_RECOMMENDATION_STATUS = "recommendation_status";
  /**
   * Holds the two last-sync timestamps as epoch milliseconds, one column per timestamp, named by
   * the NOTE_METADATA_* constants; the getters read only the first row.
   */
  private static final String DATABASE_TABLE_NOTE_METADATA = "notesMetadata";
  private static final String DATABASE_TABLE_TEMPLATES = "templatesTable";
  private static final String DATABASE_TABLE_TEMPLATES_TYPES = "templatesTypesTable";
  private static final String NOTES_TABLE_TYPES = "notesTypes";
  private static final String DATABASE_TABLE_NOTEWITHOUTREMARKS = "notewithoutremarks";
  /**
   * Named only by the version-3 upgrade, which copies this table's recommendation fields into
   * notesTable and then drops it; files created by onCreate never contain it.
   */
  private static final String DATABASE_TABLE_RECOMMENDATION = "recommendationTable";
  /**
   * Passed to SQLiteOpenHelper, which calls onCreate for a new file and onUpgrade when the stored
   * version is lower. The add methods also store it in each new note's note_app_code column, so
   * raising it changes what new notes record as well as triggering the upgrade chain.
   */
  private static final int DATABASE_VERSION = 5;

  public static final String NOTE_ID = "note_id";
  public static final String NOTE_ADDRESS_FOREST = "adress_forest";
  public static final String NOTE_CHECK_DATE = "check_date";
  public static final String NOTE_ADD_DATE = "note_add_date";
  public static final String NOTE_EDIT_DATE = "note_mod_date";
  public static final String NOTE_TEXT = "note_text";
  /**
   * Despite its name this constant is the note_user_type TEXT column; it receives the status value
   * passed to the add and edit methods and is exposed by NoteModel as note user type. It is NOT
   * NULL, which is why addNotes replaces a missing value with an empty string.
   */
  public static final String NOTE_STATUS_ID = "note_user_type";
  public static final String NOTE_PLAN_POZ = "plan_pos";
  public static final String NOTE_PLAN_TYPE = "plan_type_cd";
  public static final String NOTE_PLAN_GROUP = "measure_cd";
  public static final String NOTE_ORG_DOCUMENT_NUMBER = "orig_document_nr";
  public static final String NOTE_STOCK_NUMBER = "stock_nr";
  public static final String NOTE_SUBSTOCK_NUMBER = "sub_stock_nr";
  public static final String NOTE_COMPILATION_NUMBER = "nr_zes";
  public static final String NOTE_OWNER_ID = "note_owner";
  public static final String NOTE_OWNER_NAME = "note_owner_name";
  public static final String NOTE_RESPONDER_NAME = "note_responder_name";
  public static final String NOTE_AGENDA_NUMBER = "nr_rapt";
  public static final String NOTE_ESTIMATION_YEAR = "rok_szac";
  public static final String NOTE_ESTIMATION_TYPE = "typ_szac";
  public static final String NOTE_ACTIVITY_DATE = "booking_date";
  public static final String NOTE_STOCK_QTY = "stock_qty";
  public static final String NOTE_BEGIN_QTY = "begin_qty";
  public static final String NOTE_CONTR_QTY = "control_qty";
  public static final String NOTE_CONTR_LENGHT = "control_lenght";
  public static final String NOTE_CONTR_HEIGHT = "control_height";
  public static final String NOTE_CONTR_WIDTH = "control_width";
  public static final String NOTE_REALIZATION_STATUS = "realization_status";
  public static final String NOTE_REALIZATION_DATE = "realization_date";
  public static final String NOTE_REALIZATION_TEXT = "realization_note";
  public static final String NOTE_ACTIVITY = "activity_cd";
  public static final String NOTE_ORDER_NUMBER = "nr_zlc";
  public static final String NOTE_ART_NR = "art_nr";
  public static final String NOTE_RECOMMENDATION_DATE = "recommendation_date";
  public static final String FOREST_RANGE_CD = "forest_range_cd";
  public static final String NOTE_TYPE = "note_type";
  public static final String TEMPLATE_TEXT = "template_text";
  public static final String TEMPLATE_TYPE = "template_type";
  public static final String TEMPLATE_ID = "template_id";
  public static final String TEMPLATE_TYPE_TEXT = "templateType_text";
  public static final String TEMPLATE_TYPE_ID = "templateType_id";
  /**
   * Same string as NOTE_TYPE: notesTypes stores its label in a column also called note_type, so
   * any query that joins notesTable with notesTypes must qualify the note column with its table
   * name, as GROUP_BY_NOTES_LIST and getFilteredNotes do.
   */
  public static final String NOTE_TYPE_TEXT = "note_type";
  public static final String NOTE_TYPE_ID = "type_id";
  public static final String STATUS_TEXT = "status_text";
  /**
   * Sentinel offered as the first choice in owner and responder filter lists; getFilteredNotes
   * turns it into an IS NULL test on the name column rather than comparing names against it.
   */
  private static final String OWNER_ME_VALUE = "nieprzypisane";
  public static final String NOTE_SAVE_DATE = "note_save_date";
  /**
   * note_app_code records DATABASE_VERSION when a note is created on this device, and note_version
   * records the app version text built by getNotesVersion.
   */
  public static final String NOTE_DB_VERSION = "note_app_code";
  public static final String NOTE_VERSION = "note_version";
  /**
   * A synchro date holding this marker, in any letter case, is read back by parseSimpleDateFormat
   * as the largest representable Date instead of failing to parse.
   */
  public static final String SYNC_CORRUPTED = "SYNC_CORRUPTED";

  public static final String NOTE_SYNCHRO_DATE = "note_synchro_date";
  public static final String NOTE_GUID = "note_guid";
  public static final String NOTE_RECOMMENDATION_ID = "note_recommendation_id";
  /**
   * Date-only layout for check, recommendation and realization dates; add, save and synchro
   * timestamps use the layout with time. Both layouts sort as plain strings in time order, which
   * the date-range filters and the MAX in getLastNote rely on.
   */
  private static final String SIMPLE_DATE_FORMAT = "yyyy-MM-dd";
  private static final String SIMPLE_DATE_FORMAT_WITH_TIME = "yyyy-MM-dd HH:mm:ss";
  /**
   * These are column names in notesMetadata, not keys of a key-value table: each timestamp has its
   * own column in the same row.
   */
  private static final String NOTE_METADATA_MY_RECOMMENDATIONS_LAST_SYNC_TIMESTAMP = "myRecommendationsLastSync";
  private static final String NOTE_METADATA_RECOMMENDATIONS_FOR_ME_LAST_SYNC_TIMESTAMP = "recommendationsForMeLastSync";

  /**
   * The recommendation constants name the same columns as their NOTE_* counterparts
   * (recommendation_date, realization_note, realization_date); since the version-3 upgrade these
   * fields live in notesTable, so either set of constants can be used in note queries.
   */
  public static final String RECOMMENDATION_ID = "recommendation_id";
  public static final String RECOMMENDATION_DATE = "recommendation_date";
  public static final String RECOMMENDATION_REALIZATION_NOTE = "realization_note";
  public static final String RECOMMENDATION_REALIZATION_DATE = "realization_date";
  public static final String RECOMMENDATION_STATUS_ID = "status_id";
  public static final String RECOMMENDATION_STATUS_TEXT = "status_text";

  /**
   * Both status tables use this key column name, which lets getStatus and getRecommendationStatus
   * read them with the same column array.
   */
  public static final String STATUS_ID = "status_id";
  public static final String NOTEWITHOUTREMARKS_ID = "notewithoutremarks_id";
  public static final String NOTEWITHOUTREMARKS_CONTENT = "notewithoutremarks_content";
  /**
   * Boundary between the two note type ranges: types 1 to 8 are plain notes, and a note with a
   * recommendation gets its category plus 8. For example addNoteToPlan stores 2 for a note without
   * remarks and 10 otherwise, and the recommendation queries test note_type > 8.
   */
  public static final int NUMBER_OF_NOTES_TYPES = 8;

  /**
   * Grouping key for the list queries: rows equal in all these columns collapse into one list
   * entry, and COUNT(*) reports how many rows the group holds. Stock and plan fields are not part
   * of the key, so two rows that differ only in stock number give one entry with a count of 2.
   * note_type is qualified because getFilteredNotes may join notesTypes, which also has a
   * note_type column.
   */
  private static final String GROUP_BY_NOTES_LIST = NOTE_ADDRESS_FOREST + "," +
      " " + NOTE_TEXT + "," +
      " " + NOTE_ADD_DATE + "," +
      " " + NOTE_CHECK_DATE + "," +
      " " + NOTE_STATUS_ID + "," +
      " " + DATABASE_TABLE_NOTE + "." + NOTE_TYPE + "," +
      " " + NOTE_REALIZATION_DATE +", " +
      "" + NOTE_REALIZATION_STATUS +", " +
      "" + NOTE_REALIZATION_TEXT;

  /**
   * Kept for the object's lifetime: open() hands it to DBHelper, and it also supplies string
   * resources for the filter options and template types and the package data read by
   * getNotesVersion.
   */
  private final Context dbContext;

  /**
   * Both stay null until open() runs; every query method dereferences sqlDB, so calling one before
   * open() fails.
   */
  private DBHelper dbHelper;
  private SQLiteDatabase sqlDB;

  /**
   * Opens the notes file and owns its schema: it creates and seeds all tables for a new file and
   * migrates files with a lower stored version in onUpgrade.
   */
  private static class DBHelper extends SQLiteOpenHelper {
    private final Context dbHelperContext;

    /**
     * The notes file lives next to the metadata database whose path AppProperties reports: its
     * parent directory plus notatki.sqlite, so a metadata path <dir>/meta.db gives
     * <dir>/notatki.sqlite. No cursor factory is passed, and DATABASE_VERSION decides between
     * create and upgrade.
     */
    public DBHelper(Context context){
      super(context,
           (new File((new File(AppProperties.getInstance().getMetaDbPath())).getParent(),
                DATABASE_TABLE)).getAbsolutePath() + ".sqlite",
            null,
            DATABASE_VERSION
          );
      // Kept for resource lookups, because seeding in onCreate and onUpgrade inserts localized
      // texts rather than fixed strings.
      dbHelperContext = context;
    }

    /**
     * Runs once, when the file has no schema yet: it creates eight tables and fills the lookup
     * tables. On a new table the AUTOINCREMENT keys start at 1 and follow insert order, and other
     * code depends on those ids, for example row 1 for the note-without-remarks text and id 1 for
     * the general template type.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
      // Note status lookup; the four rows seeded below get ids 1 to 4 in insert order, and
      // addStatus, editStatus and deleteStatus maintain it later.
      db.execSQL("CREATE TABLE " + DATABASE_TABLE_STATUS + " (" +
          STATUS_ID +
          " INTEGER PRIMARY KEY AUTOINCREMENT," +
          " " + STATUS_TEXT + " TEXT NOT NULL);"
      );
      db.execSQL("CREATE TABLE " + DATABASE_TABLE_RECOMMENDATION_STATUS + " (" +
          STATUS_ID +
          " INTEGER PRIMARY KEY AUTOINCREMENT," +
          " " + STATUS_TEXT + " TEXT NOT NULL);"
      );
      // Main notes table. note_add_date defaults to the local time as yyyy-MM-dd HH:mm:ss, the
      // same layout the readers parse, so inserts that omit it still read back. The columns
      // declared LONG get NUMERIC affinity in SQLite, so ids and numbers bound as text are stored
      // and compared as numbers.
      db.execSQL("CREATE TABLE " + DATABASE_TABLE_NOTE + " (" +
          NOTE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
          " " + NOTE_ADDRESS_FOREST + " TEXT NOT NULL," +
          " " + NOTE_TEXT + " TEXT NOT NULL," +
          " " + NOTE_CHECK_DATE + " TEXT," +
          " " + NOTE_ADD_DATE + " DATETIME DEFAULT (datetime('now','localtime'))," +
          " " + NOTE_EDIT_DATE + " DATETIME," +
          " " + NOTE_STATUS_ID + " TEXT NOT NULL," +
          " " + NOTE_RECOMMENDATION_ID + " INTEGER," +
          " " + NOTE_TYPE + " INTEGER," +
          " " + NOTE_PLAN_POZ + " TEXT," +
          " " + NOTE_PLAN_TYPE + " TEXT," +
          " " + NOTE_PLAN_GROUP + " TEXT," +
          " " + NOTE_STOCK_NUMBER + " TEXT," +
          " " + NOTE_ORG_DOCUMENT_NUMBER + " TEXT," +
          " " + NOTE_SUBSTOCK_NUMBER + " TEXT," +
          " " + NOTE_BEGIN_QTY + " REAL," +
          " " + NOTE_STOCK_QTY + " REAL," +
          " " + NOTE_CONTR_QTY + " REAL," +
          " " + NOTE_CONTR_LENGHT + " REAL," +
          " " + NOTE_CONTR_WIDTH + " REAL," +
          " " + NOTE_CONTR_HEIGHT + " REAL," +
          " " + NOTE_ACTIVITY + " TEXT," +
          " " + NOTE_ACTIVITY_DATE + " TEXT," +
          " " + NOTE_ESTIMATION_TYPE + " TEXT," +
          " " + NOTE_ESTIMATION_YEAR + " TEXT," +
          " " + NOTE_AGENDA_NUMBER + " INTEGER," +
          " " + NOTE_ORDER_NUMBER + " LONG," +
          " " + NOTE_COMPILATION_NUMBER + " LONG," +
          " " + NOTE_SYNCHRO_DATE + " TEXT," +
          " " + NOTE_SAVE_DATE + " TEXT," +
          " " + FOREST_RANGE_CD + " TEXT," +
          " " + NOTE_OWNER_ID + " LONG," +
          NOTE_OWNER_NAME + " TEXT," +
          " " + NOTE_RESPONDER_NAME + " TEXT," +
          " " + NOTE_RECOMMENDATION_DATE + " TEXT," +
          " " + NOTE_REALIZATION_DATE + " TEXT," +
          " " + NOTE_REALIZATION_STATUS + " TEXT," +
          " " + NOTE_REALIZATION_TEXT + " TEXT," +
          " " + NOTE_GUID + " TEXT," +
          " " + NOTE_ART_NR + " TEXT," +
          " " + NOTE_DB_VERSION + " TEXT," +
          " " + NOTE_VERSION + " TEXT);"
      );

      // Single-row table holding the default text for a note without remarks; its one row gets id
      // 1, which is the row setNoteWithoutRemarks updates.
      db.execSQL("CREATE TABLE " + DATABASE_TABLE_NOTEWITHOUTREMARKS + " (" + NOTEWITHOUTREMARKS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
          " " + NOTEWITHOUTREMARKS_CONTENT + " TEXT NOT NULL" +
          ");");

      // The REFERENCES clause names the types table created just below; SQLite accepts the forward
      // reference and checks such constraints only when foreign keys are switched on, so the
      // stored template_type is not validated here.
      db.execSQL("CREATE TABLE " + DATABASE_TABLE_TEMPLATES + " (" +
          TEMPLATE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
          " " + TEMPLATE_TYPE + " INTEGER REFERENCES " + DATABASE_TABLE_TEMPLATES_TYPES + "(" + TEMPLATE_TYPE_ID + ")," +
          " " + TEMPLATE_TEXT + " TEXT NOT NULL" +
          ");");

      db.execSQL("CREATE TABLE " + DATABASE_TABLE_TEMPLATES_TYPES + " (" +
          TEMPLATE_TYPE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
          " " + TEMPLATE_TYPE_TEXT + " TEXT NOT NULL" +
          ");");

      // Note type labels; ids 1 to 8 match the plain note types the add methods write, so a label
      // id plus 8 gives the recommendation form of the same category.
      db.execSQL("CREATE TABLE " + NOTES_TABLE_TYPES + " (" +
          NOTE_TYPE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
          " " + NOTE_TYPE_TEXT + " TEXT NOT NULL" +
          ");");

      // No key column: the timestamp setters insert a row only while their getter still returns
      // its default, and otherwise update every row.
      db.execSQL("CREATE TABLE " + DATABASE_TABLE_NOTE_METADATA + " (" + NOTE_METADATA_MY_RECOMMENDATIONS_LAST_SYNC_TIMESTAMP + " TEXT, " +
          NOTE_METADATA_RECOMMENDATIONS_FOR_ME_LAST_SYNC_TIMESTAMP + " TEXT);"
      );

      // Insert order fixes the status ids: the positive status gets 1, negative 2, to-explain 3
      // and to-control 4.
      ContentValues stausValue = new ContentValues();
      stausValue.put(STATUS_TEXT, dbHelperContext.getString(R.string.database_note_status_positive));
      db.insert(DATABASE_TABLE_STATUS, null, stausValue);
      stausValue = new ContentValues();
      stausValue.put(STATUS_TEXT, dbHelperContext.getString(R.string.database_note_status_negative));
      db.insert(DATABASE_TABLE_STATUS, null, stausValue);
      stausValue = new ContentValues();
      stausValue.put(STATUS_TEXT, dbHelperContext.getString(R.string.database_note_status_to_explain));
      db.insert(DATABASE_TABLE_STATUS, null, stausValue);
      stausValue = new ContentValues();
      stausValue.put(STATUS_TEXT, dbHelperContext.getString(R.string.database_note_status_to_control));
      db.insert(DATABASE_TABLE_STATUS, null, stausValue);

      // Recommendation statuses are seeded the same way, done, familiar, out-of-date and checked
      // getting ids 1 to 4; the version-3 upgrade repeats exactly these inserts so upgraded and
      // new files agree.
      stausValue = new ContentValues();
      stausValue.put(STATUS_TEXT, dbHelperContext.getString(R.string.database_recommendation_status_done));
      db.insert(DATABASE_TABLE_RECOMMENDATION_STATUS, null, stausValue);
      stausValue = new ContentValues();
      stausValue.put(STATUS_TEXT, dbHelperContext.getString(R.string.database_recommendation_status_familiar));
      db.insert(DATABASE_TABLE_RECOMMENDATION_STATUS, null, stausValue);
      stausValue = new ContentValues();
      stausValue.put(STATUS_TEXT, dbHelperContext.getString(R.string.database_recommendation_status_out_of_date));
      db.insert(DATABASE_TABLE_RECOMMENDATION_STATUS, null, stausValue);
      stausValue = new ContentValues();
      stausValue.put(STATUS_TEXT, dbHelperContext.getString(R.string.database_recommendation_status_checked));
      db.insert(DATABASE_TABLE_RECOMMENDATION_STATUS, null, stausValue);

      // Creates row 1, the only row getNoteWithoutRemarks reads and setNoteWithoutRemarks updates.
      ContentValues newValue = new ContentValues();
      newValue.put(NOTEWITHOUTREMARKS_CONTENT, dbHelperContext.getString(R.string.database_note_without_comments));
      db.insert(DATABASE_TABLE_NOTEWITHOUTREMARKS, null, newValue);

      // Nine template types with the general type first, so each template type id is the matching
      // note type id plus one: description is template type 2 and note type 1.
      // getTemplatesTypes(int...) always includes id 1, and updateTempletTypes reinserts the same
      // nine labels.
      newValue = new ContentValues();
      newValue.put(TEMPLATE_TYPE_TEXT, dbHelperContext.getString(R.string.database_type_general));
      db.insert(DATABASE_TABLE_TEMPLATES_TYPES, null, newValue);
      newValue = new ContentValues();
      newValue.put(TEMPLATE_TYPE_TEXT, dbHelperContext.getString(R.string.database_type_description));
      db.insert(DATABASE_TABLE_TEMPLATES_TYPES, null, newValue);
      newValue = new ContentValues();
      newValue.put(TEMPLATE_TYPE_TEXT, dbHelperContext.getString(R.string.database_type_plans));
      db.insert(DATABASE_TABLE_TEMPLATES_TYPES, null, newValue);
      newValue = new ContentValues();
      newValue.put(TEMPLATE_TYPE_TEXT, dbHelperContext.getString(R.string.database_type_wood));
      db.insert(DATABASE_TABLE_TEMPLATES_TYPES, null, newValue);
      newValue = new ContentValues();
      newValue.put(TEMPLATE_TYPE_TEXT, dbHelperContext.getString(R.string.database_type_execution));
      db.insert(DATABASE_TABLE_TEMPLATES_TYPES, null, newValue);
      newValue = new ContentValues();
      newValue.put(TEMPLATE_TYPE_TEXT, dbHelperContext.getString(R.string.database_type_project));
      db.insert(DATABASE_TABLE_TEMPLATES_TYPES, null, newValue);
      newValue = new ContentValues();
      newValue.put(TEMPLATE_TYPE_TEXT, dbHelperContext.getString(R.string.database_type_order));
      db.insert(DATABASE_TABLE_TEMPLATES_TYPES, null, newValue);
      newValue = new ContentValues();
      newValue.put(TEMPLATE_TYPE_TEXT, dbHelperContext.getString(R.string.database_type_compilation));
      db.insert(DATABASE_TABLE_TEMPLATES_TYPES, null, newValue);
      newValue = new ContentValues();
      newValue.put(TEMPLATE_TYPE_TEXT, dbHelperContext.getString(R.string.database_type_estimation));
      db.insert(DATABASE_TABLE_TEMPLATES_TYPES, null, newValue);

      // Eight note types in the category order the add methods use: description 1, plans 2, wood
      // 3, execution 4, project 5, order 6, compilation 7, estimation 8, matching
      // NUMBER_OF_NOTES_TYPES.
      newValue = new ContentValues();
      newValue.put(NOTE_TYPE_TEXT, dbHelperContext.getString(R.string.database_type_description));
      db.insert(NOTES_TABLE_TYPES, null, newValue);
      newValue = new ContentValues();
      newValue.put(NOTE_TYPE_TEXT, dbHelperContext.getString(R.string.database_type_plans));
      db.insert(NOTES_TABLE_TYPES, null, newValue);
      newValue = new ContentValues();
      newValue.put(NOTE_TYPE_TEXT, dbHelperContext.getString(R.string.database_type_wood));
      db.insert(NOTES_TABLE_TYPES, null, newValue);
      newValue = new ContentValues();
      newValue.put(NOTE_TYPE_TEXT, dbHelperContext.getString(R.string.database_type_execution));
      db.insert(NOTES_TABLE_TYPES, null, newValue);
      newValue = new ContentValues();
      newValue.put(NOTE_TYPE_TEXT, dbHelperContext.getString(R.string.database_type_project));
      db.insert(NOTES_TABLE_TYPES, null, newValue);
      newValue = new ContentValues();
      newValue.put(NOTE_TYPE_TEXT, dbHelperContext.getString(R.string.database_type_order));
      db.insert(NOTES_TABLE_TYPES, null, newValue);
      newValue = new ContentValues();
      newValue.put(NOTE_TYPE_TEXT, dbHelperContext.getString(R.string.database_type_compilation));
      db.insert(NOTES_TABLE_TYPES, null, newValue);
      newValue = new ContentValues();
      newValue.put(NOTE_TYPE_TEXT, dbHelperContext.getString(R.string.database_type_estimation));
      db.insert(NOTES_TABLE_TYPES, null, newValue);
    }

    /**
     * Steps are cumulative, not exclusive: every block whose condition holds runs in turn, so a
     * version-1 file passes through all four blocks and a version-4 file only through the last.
     * Each block only adds to what the previous one leaves, so their order must be kept.
     * SQLiteOpenHelper runs this inside a transaction and records newVersion once it returns.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // Only version-1 files are inspected for the older plan_poz spelling of the plan position
      // column.
      if (oldVersion == 1) {
        boolean omsDB=false;

        // old schemas used the column name plan_poz instead of plan_pos
        Cursor c = db.rawQuery("PRAGMA table_info(\"notesTable\")", null);
        try {
          for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            final String name = c.getString(c.getColumnIndex("name"));
            if (name.equals("plan_poz")) {
              omsDB=true;
              break;
            }
          }
        } finally {
          if ( c!= null )
            c.close();
        }

        // The column is moved by renaming the table aside, recreating it with plan_pos, copying
        // the rows over and dropping the renamed copy. The recreated table has only the columns of
        // that schema; the later blocks add the owner, article, recommendation and version
        // columns.
        if (omsDB) {
          db.execSQL("ALTER TABLE notesTable RENAME TO tmp_notesTable");
          db.execSQL("CREATE TABLE notesTable (note_id INTEGER PRIMARY KEY AUTOINCREMENT," +
              " adress_forest TEXT NOT NULL," +
              " note_text TEXT NOT NULL," +
              " check_date TEXT," +
              " note_add_date DATETIME DEFAULT" +
              " (datetime('now','localtime'))," +
              " note_mod_date DATETIME," +
              " note_user_type TEXT NOT NULL," +
              " note_recommendation_id INTEGER REFERENCES recommendationTable(recommendation_id)," +
              " note_type INTEGER," +
              " plan_pos TEXT," +
              " plan_type_cd TEXT," +
              " measure_cd TEXT," +
              " stock_nr TEXT," +
              " orig_document_nr TEXT," +
              " sub_stock_nr TEXT," +
              " begin_qty REAL," +
              " stock_qty REAL," +
              " control_qty REAL," +
              " control_lenght REAL," +
              " control_width REAL," +
              " control_height REAL," +
              " activity_cd TEXT," +
              " booking_date TEXT," +
              " typ_szac TEXT," +
              " rok_szac TEXT," +
              " nr_rapt INTEGER," +
              " nr_zlc LONG," +
              " nr_zes LONG," +
              " note_synchro_date TEXT," +
              " note_save_date TEXT," +
              " forest_range_cd TEXT," +
              " note_guid TEXT);");

          // Copies every row with its existing note_id, reading plan_poz into plan_pos; the two
          // column lists must stay in the same order because INSERT ... SELECT matches them by
          // position, not by name.
          db.execSQL("INSERT INTO notesTable (note_id, adress_forest, note_text, check_date, note_add_date, note_mod_date, note_user_type, note_recommendation_id, note_type, plan_pos, plan_type_cd, measure_cd, stock_nr, orig_document_nr, sub_stock_nr, begin_qty, stock_qty, control_qty, control_lenght," +
              " control_width, control_height, activity_cd, booking_date, typ_szac, rok_szac, nr_rapt, nr_zlc, nr_zes, note_synchro_date, note_save_date, forest_range_cd, note_guid) " +
              "SELECT note_id, adress_forest, note_text, check_date, note_add_date, note_mod_date, note_user_type, note_recommendation_id, note_type, plan_poz, plan_type_cd, measure_cd, stock_nr, orig_document_nr, sub_stock_nr, begin_qty, stock_qty, control_qty, control_lenght," +
              " control_width, control_height, activity_cd, booking_date, typ_szac, rok_szac, nr_rapt, nr_zlc, nr_zes, note_synchro_date, note_save_date, forest_range_cd, note_guid" +
              " FROM tmp_notesTable");
          db.execSQL("DROP TABLE tmp_notesTable");
          Log.e("UPGRADE", " SQLiteOpenHelper onUpgrade: finished copying old data to new table");
        }
      }
      // Version-2 and older files lack the owner id and article number columns, which every later
      // query reads.
      if (oldVersion <= 2) {
        db.execSQL("ALTER TABLE " + DATABASE_TABLE_NOTE + " ADD COLUMN " + NOTE_OWNER_ID + " LONG;");
        db.execSQL("ALTER TABLE " + DATABASE_TABLE_NOTE + " ADD COLUMN " + NOTE_ART_NR + " TEXT DEFAULT NULL");
        Log.e("UPGRADE", " SQLiteOpenHelper onUpgrade: art_nr column added to notes_tabel");
      }
      // Version-3 and older files keep recommendation data in recommendationTable; the six new
      // columns are added first because the UPDATE below writes into them.
      if (oldVersion <= 3) {
        db.execSQL("ALTER TABLE " + DATABASE_TABLE_NOTE + " ADD COLUMN " + NOTE_RECOMMENDATION_DATE + " TEXT DEFAULT NULL");
        db.execSQL("ALTER TABLE " + DATABASE_TABLE_NOTE + " ADD COLUMN " + NOTE_REALIZATION_DATE + " TEXT DEFAULT NULL");
        db.execSQL("ALTER TABLE " + DATABASE_TABLE_NOTE + " ADD COLUMN " + NOTE_REALIZATION_STATUS + " TEXT DEFAULT NULL");
        db.execSQL("ALTER TABLE " + DATABASE_TABLE_NOTE + " ADD COLUMN " + NOTE_REALIZATION_TEXT + " TEXT DEFAULT NULL");
        db.execSQL("ALTER TABLE " + DATABASE_TABLE_NOTE + " ADD COLUMN " + NOTE_OWNER_NAME + " TEXT DEFAULT NULL");
        db.execSQL("ALTER TABLE " + DATABASE_TABLE_NOTE + " ADD COLUMN " + NOTE_RESPONDER_NAME + " TEXT DEFAULT NULL");

// Move all data to notesTable
        String sql = "UPDATE \n" +
            "notesTable\n" +
            "SET \n" +
            "recommendation_date = (\n" +
            "SELECT recommendationTable.recommendation_date\n" +
            "FROM recommendationTable\n" +
            "WHERE recommendationTable.recommendation_id = notesTable.note_recommendation_id),\n" +
            "realization_date = (\n" +
            "SELECT recommendationTable.realization_date\n" +
            "FROM recommendationTable\n" +
            "WHERE recommendationTable.recommendation_id = notesTable.note_recommendation_id),\n" +
            "realization_note = (\n" +
            "SELECT recommendationTable.realization_note\n" +
            "FROM recommendationTable\n" +
            "WHERE recommendationTable.recommendation_id = notesTable.note_recommendation_id),\n" +
            "note_type = note_type + 8 ," +
            "note_synchro_date = " +
            "CASE WHEN (SELECT recommendationTable.realization_date\n" +
            "FROM recommendationTable\n" +
            "WHERE recommendationTable.recommendation_id = notesTable.note_recommendation_id\n" +
            "AND LENGTH(recommendationTable.realization_date) > 0) THEN '" + new SimpleDateFormat(SIMPLE_DATE_FORMAT_WITH_TIME).format(new Date(0)) + "' END ," +
            "note_save_date = " +
            "CASE WHEN (SELECT recommendationTable.realization_date\n" +
            "FROM recommendationTable\n" +
            "WHERE recommendationTable.recommendation_id = notesTable.note_recommendation_id\n" +
            "AND LENGTH(recommendationTable.realization_date) > 0) THEN '" + new SimpleDateFormat(SIMPLE_DATE_FORMAT_WITH_TIME).format(new Date(0)) + "' END " +
            " " +
            "WHERE note_recommendation_id IS NOT NULL AND note_recommendation_id != -1;";

        Log.d(TAG, "NOTE_UPDATE_TO_VER_3" + sql);
        db.execSQL(sql);

        // Dropped only after the UPDATE, whose subqueries read from it.
        db.execSQL("DROP TABLE recommendationTable;");

        // Files of this age have neither the recommendation status table nor the metadata table,
        // so both are created and the statuses seeded exactly as onCreate does.
        db.execSQL("CREATE TABLE " + DATABASE_TABLE_RECOMMENDATION_STATUS + " (" +
            STATUS_ID +
            " INTEGER PRIMARY KEY AUTOINCREMENT," +
            " " + STATUS_TEXT + " TEXT NOT NULL);"
        );

        ContentValues stausValue = new ContentValues();
        stausValue.put(STATUS_TEXT, dbHelperContext.getString(R.string.database_recommendation_status_done));
        db.insert(DATABASE_TABLE_RECOMMENDATION_STATUS, null, stausValue);
        stausValue = new ContentValues();
        stausValue.put(STATUS_TEXT, dbHelperContext.getString(R.string.database_recommendation_status_familiar));
        db.insert(DATABASE_TABLE_RECOMMENDATION_STATUS, null, stausValue);
        stausValue = new ContentValues();
        stausValue.put(STATUS_TEXT, dbHelperContext.getString(R.string.database_recommendation_status_out_of_date));
        db.insert(DATABASE_TABLE_RECOMMENDATION_STATUS, null, stausValue);
        stausValue = new ContentValues();
        stausValue.put(STATUS_TEXT, dbHelperContext.getString(R.string.database_recommendation_status_checked));
        db.insert(DATABASE_TABLE_RECOMMENDATION_STATUS, null, stausValue);

        db.execSQL("CREATE TABLE " + DATABASE_TABLE_NOTE_METADATA + " (" + NOTE_METADATA_MY_RECOMMENDATIONS_LAST_SYNC_TIMESTAMP + " TEXT, " +
            NOTE_METADATA_RECOMMENDATIONS_FOR_ME_LAST_SYNC_TIMESTAMP + " TEXT);"
        );

        Log.e("UPGRADE", " SQLiteOpenHelper onUpgrade: note columns for synchronization added");
      }

      // Version-4 and older files lack the app-code and app-version columns that the add methods
      // now fill.
      if (oldVersion <= 4) {
        Log.d(TAG, "NOTE_UPDATE_TO_VER_4" + "ALTER TABLE " + DATABASE_TABLE_NOTE + " ADD COLUMN " + NOTE_DB_VERSION + " TEXT DEFAULT NULL");
        db.execSQL("ALTER TABLE " + DATABASE_TABLE_NOTE + " ADD COLUMN " + NOTE_DB_VERSION + " TEXT DEFAULT NULL");
        Log.d(TAG, "NOTE_UPDATE_TO_VER_4" + "ALTER TABLE " + DATABASE_TABLE_NOTE + " ADD COLUMN " + NOTE_VERSION + " TEXT DEFAULT NULL");
        db.execSQL("ALTER TABLE " + DATABASE_TABLE_NOTE + " ADD COLUMN " + NOTE_VERSION + " TEXT DEFAULT NULL");

        // When the stored notes owner id is positive it is also recorded as the last known owner
        // id; a zero or negative value leaves that setting untouched.
        if (NoteSettingsPersister.getNotesOwnerID(dbHelperContext) > 0) {
          NoteSettingsPersister.setLastKnownNotesOwnerID(dbHelperContext, NoteSettingsPersister.getNotesOwnerID(dbHelperContext));
        }
      }
    }
  }

  /**
   * Returns the handle set by open(); it is null before then.
   */
  public SQLiteDatabase getSqlDB() {
    return sqlDB;
  }

  /**
   * Delegates to getLastNote, whose date is the latest synchro date or, for rows never
   * synchronized, the save date. Returns null for an empty table or when no date is set, and also
   * when the stored text cannot be parsed, after printing the stack trace.
   */
  public Date getLastNoteSyncDate() {
    try {
      if (getLastNote() != null) {
        return getLastNote().getNoteSynchroDate();
      } else {
        return null;
      }
    } catch (ParseException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Thin wrappers over the handle's transaction calls for code in this package. A caller must call
   * endTransaction in a finally block after beginTransaction; the work is committed only if
   * setTransactionSuccessful ran first, otherwise it is rolled back.
   */
  void beginTransaction() {
    sqlDB.beginTransaction();
  }
  void setTransactionSuccessful() {
    sqlDB.setTransactionSuccessful();
  }
  void endTransaction() {
    sqlDB.endTransaction();
  }

  /**
   * After an upload, stores each item's synchronization date as the note's save date and then
   * copies owner and responder names. The two steps run in separate transactions unless the caller
   * already holds one, so a failure in the second leaves the dates written.
   */
  public void setSaveDate(Collection<InsertedNoteTime> insertedNotesTimes) {
    updateNoteTimes(NotesDatabase.NOTE_SAVE_DATE, insertedNotesTimes);
    updateNoteOwnerAndResponderNames(insertedNotesTimes);
  }

  /**
   * Builds one UPDATE per note holding only the fields the item carries, so absent names never
   * overwrite stored ones. For owner id 42, owner name A and no responder the text is UPDATE
   * notesTable SET note_owner = 42,note_owner_name = ? WHERE note_guid = ?; with A and the GUID
   * bound in that order. The owner id is written only together with an owner name.
   */
  private void updateNoteOwnerAndResponderNames(Collection<InsertedNoteTime> insertedNotesTimes) {
    sqlDB.beginTransaction();
    try {
    for (InsertedNoteTime insertedNote : insertedNotesTimes) {
      StringBuilder sb = new StringBuilder();
      ArrayList<String> bindValues = new ArrayList<String>();
      sb.append("UPDATE ");
      sb.append(DATABASE_TABLE_NOTE);
      sb.append(" SET ");
      if (insertedNote.getNoteOwnerName() != null) {
        sb.append(NotesDatabase.NOTE_OWNER_ID);
        sb.append(" = ");
        sb.append(insertedNote.getNoteOwnerID());
        sb.append(",");
        sb.append(NotesDatabase.NOTE_OWNER_NAME);
        sb.append(" = ?");
        bindValues.add(insertedNote.getNoteOwnerName());
      }
      // A responder name alone produces just its own assignment; the separating comma is added
      // only when an owner assignment precedes it.
      if (insertedNote.getResponderName() != null) {
        if (insertedNote.getNoteOwnerName() != null) {
          sb.append(",");
        }
        sb.append(NotesDatabase.NOTE_RESPONDER_NAME);
        sb.append(" = ?");
        bindValues.add(insertedNote.getResponderName());
      }
      sb.append(" WHERE ");
      sb.append(NotesDatabase.NOTE_GUID);
      sb.append(" = ?;");
      bindValues.add(insertedNote.getNoteUuid());
      // Compiled per note because the SET list differs between items; values are bound by position
      // in the order bindValues collected them, so the GUID, added last, fills the WHERE
      // placeholder.
      SQLiteStatement statement = sqlDB.compileStatement(sb.toString());
      for (int i = 0; i < bindValues.size(); i++) {
        statement.bindString(i + 1, bindValues.get(i));
      }
      statement.execute();
      statement.close();
      }
    // Commits only after every item is updated; an SQLException is printed and endTransaction then
    // rolls back the whole batch.
    sqlDB.setTransactionSuccessful();
  } catch (SQLException e) {
    e.printStackTrace();
  } finally {
    sqlDB.endTransaction();
  }

  }

  /**
   * Despite the name, the stored value is each item's own synchronization date, not the current
   * clock; the item's owner and responder names follow in a second transaction.
   */
  public void setSyncDateToNow(Collection<InsertedNoteTime> synchronizedNotesIds) {
    updateNoteTimes(NotesDatabase.NOTE_SYNCHRO_DATE, synchronizedNotesIds);
    updateNoteOwnerAndResponderNames(synchronizedNotesIds);
  }

  /**
   * Writes one timestamp column for many notes, keyed by GUID, with a single compiled statement.
   * The column name is concatenated into the SQL, so callers pass only column constants. A GUID
   * with no local row updates nothing and is not reported. Dates are written as yyyy-MM-dd
   * HH:mm:ss in the default time zone.
   */
  private void updateNoteTimes(  String synchronizationColumn,
                               Collection<InsertedNoteTime> synchronizedNotesIds) {
    SimpleDateFormat database_simple_date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SQLiteStatement statement = sqlDB.compileStatement("UPDATE " + DATABASE_TABLE_NOTE +
        " SET " + synchronizationColumn + " = ? "+
        " WHERE " + NOTE_GUID + " = ?;");
    // The statement is compiled before the transaction and closed in the finally after it ends, so
    // it is released whether the loop commits or rolls back.
    sqlDB.beginTransaction();
    try {
      for(InsertedNoteTime insertedNote : synchronizedNotesIds) {
        statement.clearBindings();
        statement.bindString(1, database_simple_date_format.format(insertedNote.getSynchronizationDate()) );
        statement.bindString(2, insertedNote.getNoteUuid());
        statement.execute();
      }
      sqlDB.setTransactionSuccessful();
    } catch (SQLException e) {
      e.printStackTrace();
    } finally {
      sqlDB.endTransaction();
      statement.close();
    }
  }

  /**
   * Merges incoming notes by GUID in one transaction. A GUID already present is not inserted
   * again: it gets its recommendation fields refreshed when the incoming note has a realization
   * date, and its synchro date when one is supplied, while all other columns keep their local
   * values. An unknown GUID is inserted with all 37 columns. An SQLException is printed, logged
   * when useLog is set, and rolls the whole batch back.
   */
  public void addNotes(NoteModel[] notes, boolean useLog){
    // Probe run once per note to learn whether its GUID already has a local row.
    StringBuilder findSQL = new StringBuilder();
    findSQL.append("SELECT ");
    findSQL.append(NOTE_GUID);
    findSQL.append(" FROM ");
    findSQL.append(NotesDatabase.DATABASE_TABLE_NOTE);
    findSQL.append(" WHERE ");
    findSQL.append(NOTE_GUID);
    findSQL.append(" = ?;");
    // Column list of the insert; its order must match the 37 placeholders and the Object array
    // further down, since values are matched purely by position.
    StringBuilder insertSQL = new StringBuilder();
    insertSQL.append("INSERT INTO ");
    insertSQL.append(DATABASE_TABLE_NOTE);
    insertSQL.append(" (");
    insertSQL.append(NOTE_GUID);
    insertSQL.append(',');
    insertSQL.append(NOTE_ADDRESS_FOREST);
    insertSQL.append(',');
    insertSQL.append(NOTE_TEXT);
    insertSQL.append(',');
    insertSQL.append(NOTE_CHECK_DATE);
    insertSQL.append(',');
    insertSQL.append(NOTE_ADD_DATE);
    insertSQL.append(',');
    insertSQL.append(NOTE_EDIT_DATE);
    insertSQL.append(',');
    insertSQL.append(NOTE_STATUS_ID);
    insertSQL.append(',');
    insertSQL.append(NOTE_PLAN_POZ);
    insertSQL.append(',');
    insertSQL.append(NOTE_PLAN_TYPE);
    insertSQL.append(',');
    insertSQL.append(NOTE_PLAN_GROUP);
    insertSQL.append(',');
    insertSQL.append(NOTE_TYPE);
    insertSQL.append(',');
    insertSQL.append(NOTE_ACTIVITY);
    insertSQL.append(',');
    insertSQL.append(NOTE_ACTIVITY_DATE);
    insertSQL.append(',');
    insertSQL.append(NOTE_ESTIMATION_TYPE);
    insertSQL.append(',');
    insertSQL.append(NOTE_ESTIMATION_YEAR);
    insertSQL.append(',');
    insertSQL.append(NOTE_AGENDA_NUMBER);
    insertSQL.append(',');
    insertSQL.append(NOTE_ORDER_NUMBER);
    insertSQL.append(',');
    insertSQL.append(NOTE_COMPILATION_NUMBER);
    insertSQL.append(',');
    insertSQL.append(NOTE_STOCK_NUMBER);
    insertSQL.append(',');
    insertSQL.append(NOTE_ORG_DOCUMENT_NUMBER);
    insertSQL.append(',');
    insertSQL.append(NOTE_SUBSTOCK_NUMBER);
    insertSQL.append(',');
    insertSQL.append(NOTE_BEGIN_QTY);
    insertSQL.append(',');
    insertSQL.append(NOTE_STOCK_QTY);
    insertSQL.append(',');
    insertSQL.append(NOTE_CONTR_QTY);
    insertSQL.append(',');
    insertSQL.append(NOTE_CONTR_LENGHT);
    insertSQL.append(',');
    insertSQL.append(NOTE_CONTR_WIDTH);
    insertSQL.append(',');
    insertSQL.append(NOTE_CONTR_HEIGHT);
    insertSQL.append(',');
    insertSQL.append(NOTE_ART_NR);
    insertSQL.append(',');
    insertSQL.append(NOTE_SYNCHRO_DATE);
    insertSQL.append(',');
    insertSQL.append(NOTE_SAVE_DATE);
    insertSQL.append(',');
    insertSQL.append(NOTE_OWNER_ID); // 30
    insertSQL.append(',');
    insertSQL.append(NOTE_RECOMMENDATION_DATE);
    insertSQL.append(',');
    insertSQL.append(NOTE_REALIZATION_DATE);
    insertSQL.append(',');
    insertSQL.append(NOTE_REALIZATION_STATUS);
    insertSQL.append(',');
    insertSQL.append(NOTE_REALIZATION_TEXT);
    insertSQL.append(',');
    insertSQL.append(NOTE_OWNER_NAME);
    insertSQL.append(',');
    insertSQL.append(NOTE_RESPONDER_NAME);
    insertSQL.append(") VALUES " +
            "(?,?,?,?,?,?,?,?,?,?," + // 10
            "?,?,?,?,?,?,?,?,?,?," + // 20
            "?,?,?,?,?,?,?,?,?,?," + // 30
            "?,?,?,?,?,?,?);"
    );
    try {
      sqlDB.beginTransaction();
      // Each note costs one probe query plus either up to two updates or one insert, all inside
      // the same transaction.
      for (NoteModel note: notes) {
        String uuidOfNote = note.getNoteUuid();
        Cursor c = sqlDB.rawQuery(findSQL.toString(), new String[] {uuidOfNote});

        if (c.moveToFirst()){
          // note already exists: update its recommendation and synchronization data
          c.close();
          // Recommendation fields are refreshed only when the incoming note reports a realization
          // date. Within this branch missing values are written as empty strings, not NULL; the
          // readers treat an empty date or status like NULL, so for example a missing realization
          // status still reads back as null.
          if(note.getRealizationDate() != null ) {
            if(useLog) logIfRequired("addNotes", "trying to update note " + note.getNoteUuid());
            ContentValues values = new ContentValues();
            SimpleDateFormat database_simple_date_format = new SimpleDateFormat(SIMPLE_DATE_FORMAT);

            if (note.getRecommendationDate() != null)
              values.put(NOTE_RECOMMENDATION_DATE, database_simple_date_format.format(note.getRecommendationDate()));
            else
              values.put(NOTE_RECOMMENDATION_DATE, "");
            if (note.getRealizationDate() != null)
              values.put(NOTE_REALIZATION_DATE, database_simple_date_format.format(note.getRealizationDate()));
            else
              values.put(NOTE_REALIZATION_DATE, "");
            if (note.getRealizationStatus() != null)
              values.put(NOTE_REALIZATION_STATUS, note.getRealizationStatus());
            else
              values.put(NOTE_REALIZATION_STATUS, "");
            if (note.getRecommendation() != null)
              values.put(NOTE_REALIZATION_TEXT, note.getRecommendation());
            else
              values.put(NOTE_REALIZATION_TEXT, "");
            if (note.getNoteOwnerName() != null)
              values.put(NOTE_OWNER_NAME, note.getNoteOwnerName());
            else
              values.put(NOTE_OWNER_NAME, "");
            if (note.getNoteResponderName() != null)
              values.put(NOTE_RESPONDER_NAME, note.getNoteResponderName());
            else
              values.put(NOTE_RESPONDER_NAME, "");

            // Matched by GUID, the key shared between the incoming note and the local row, rather
            // than by note_id.
            sqlDB.update(DATABASE_TABLE_NOTE, values, NotesDatabase.NOTE_GUID + "=?", new String[] {String.valueOf(note.getNoteUuid())});
          }
          // The synchro date is applied independently of the realization check, so a note can
          // receive a new sync stamp without its recommendation fields changing.
          if( note.getNoteSynchroDate() != null ){
            SimpleDateFormat database_simple_date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            StringBuilder sql = new StringBuilder();
            sql.append("UPDATE ");
            sql.append(NotesDatabase.DATABASE_TABLE_NOTE);
            sql.append(" SET ");
            sql.append(NotesDatabase.NOTE_SYNCHRO_DATE);
            sql.append(" = ? WHERE ");
            sql.append(NOTE_GUID);
            sql.append(" = ?;");
            if(useLog) logIfRequired("addNotes", "trying to update note " + note.getNoteUuid());
            sqlDB.execSQL(sql.toString(),
                    new String[] {database_simple_date_format.format(note.getNoteSynchroDate()), note.getNoteUuid()});
          }
        } else {
          // New note: check date and add date are formatted without a null check, so every
          // incoming note must carry both. A null status becomes an empty string because
          // note_user_type is NOT NULL, whereas a null modification, synchro, save, recommendation
          // or realization date is stored as NULL.
          c.close();
          ContentValues newNote = new ContentValues();
          SimpleDateFormat database_simple_date_format = new SimpleDateFormat(SIMPLE_DATE_FORMAT);
          SimpleDateFormat database_simple_date_format_with_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
          if(useLog) logIfRequired("addNotes", "trying to insert note " + note.getNoteUuid());
          sqlDB.execSQL(
                  insertSQL.toString(),
                  new Object[] {
                          note.getNoteUuid(),
                          note.getAddressForest(),
                          note.getNoteText(),
                          database_simple_date_format.format(note.getCheckDate()),
                          database_simple_date_format_with_time.format(note.getNoteAddDate()),
                          note.getNoteModDate()       !=null  ? database_simple_date_format_with_time.format(note.getNoteModDate()) : null,
                          note.getNoteUserType()      ==null  ? "" : note.getNoteUserType(),
                          note.getPlanPos(),
                          note.getPlanTypeCd(),
                          note.getMeasureCd(),
                          note.getNoteType(),
                          note.getActivityCd(),
                          note.getBookingDate(),
                          note.getTypSzac(),
                          note.getRokSzac(),
                          note.getNrRapt(),
                          note.getNrZlc(),
                          note.getNrZes(),
                          note.getStockNr(),
                          note.getOrigDocumentNr(),
                          note.getSubStockNr(),
                          note.getBeginQty(),
                          note.getStockQty(),
                          note.getControlQty(),
                          note.getControlLenght(),
                          note.getControlWidth(),
                          note.getControlHeight(),
                          note.getArtNr(),
                          note.getNoteSynchroDate()   ==null  ? null : database_simple_date_format_with_time.format(note.getNoteSynchroDate()),
                          note.getNoteSaveDate()      ==null  ? null : database_simple_date_format_with_time.format(note.getNoteSaveDate()),
                          note.getNoteOwner(),
                          note.getRecommendationDate() == null ? null : database_simple_date_format.format(note.getRecommendationDate()),
                          note.getRealizationDate() == null ? null : database_simple_date_format.format(note.getRealizationDate()),
                          note.getRealizationStatus(),
                          note.getRecommendation(),
                          note.getNoteOwnerName(),
                          note.getNoteResponderName()
                  }
          );
        }
      }
      // The commit mark is set only after every note was merged; any exception before this line
      // leaves it unset and endTransaction discards all of the batch.
      sqlDB.setTransactionSuccessful();
    } catch (SQLException e) {
      e.printStackTrace();
      if(useLog) logIfRequired("addNotes", "SQLException occurred details below");
      if(useLog) logIfRequired("addNotes", e);
    } finally {
      sqlDB.endTransaction();
    }
  }

  /**
   * Loads the full local rows for the given GUIDs. One placeholder is generated per GUID and
   * substituted into %1$s, so three GUIDs give IN (?,?,?), bound to the array as is. No other
   * percent sign appears in the query, so String.format changes only that slot. Rows are mapped by
   * notesFromCursor and parse errors propagate to the caller.
   */
  public List<NoteModel> getNotesForComparison(String[] guids) throws ParseException {
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT ");
    sb.append(NOTE_ID);
    sb.append(',');
    sb.append(NOTE_GUID);
    sb.append(',');
    sb.append(NOTE_ADDRESS_FOREST);
    sb.append(',');
    sb.append(NOTE_TEXT);
    sb.append(',');
    sb.append(NOTE_CHECK_DATE);
    sb.append(',');
    sb.append(NOTE_ADD_DATE);
    sb.append(',');
    sb.append(NOTE_EDIT_DATE);
    sb.append(',');
    sb.append(NOTE_STATUS_ID);
    sb.append(',');
    sb.append(NOTE_ART_NR);
    sb.append(',');
    sb.append(NOTE_PLAN_POZ);
    sb.append(',');
    sb.append(NOTE_PLAN_TYPE);
    sb.append(',');
    sb.append(NOTE_PLAN_GROUP);
    sb.append(',');
    sb.append(NOTE_TYPE);
    sb.append(',');
    sb.append(NOTE_ACTIVITY);
    sb.append(',');
    sb.append(NOTE_ACTIVITY_DATE);
    sb.append(',');
    sb.append(NOTE_ESTIMATION_TYPE);
    sb.append(',');
    sb.append(NOTE_ESTIMATION_YEAR);
    sb.append(',');
    sb.append(NOTE_AGENDA_NUMBER);
    sb.append(',');
    sb.append(NOTE_ORDER_NUMBER);
    sb.append(',');
    sb.append(NOTE_COMPILATION_NUMBER);
    sb.append(',');
    sb.append(NOTE_STOCK_NUMBER);
    sb.append(',');
    sb.append(NOTE_ORG_DOCUMENT_NUMBER);
    sb.append(',');
    sb.append(NOTE_SUBSTOCK_NUMBER);
    sb.append(',');
    sb.append(NOTE_BEGIN_QTY);
    sb.append(',');
    sb.append(NOTE_STOCK_QTY);
    sb.append(',');
    sb.append(NOTE_CONTR_QTY);
    sb.append(',');
    sb.append(NOTE_CONTR_LENGHT);
    sb.append(',');
    sb.append(NOTE_CONTR_WIDTH);
    sb.append(',');
    sb.append(NOTE_CONTR_HEIGHT);
    sb.append(',');
    sb.append(NOTE_SYNCHRO_DATE);
    sb.append(',');
    sb.append(NOTE_SAVE_DATE);
    sb.append(',');
    sb.append(FOREST_RANGE_CD);
    sb.append(',');
    sb.append(NOTE_OWNER_ID);
    sb.append(',');
    sb.append(NOTE_RECOMMENDATION_DATE);
    sb.append(',');
    sb.append(NOTE_REALIZATION_DATE);
    sb.append(',');
    sb.append(NOTE_REALIZATION_STATUS);
    sb.append(',');
    sb.append(NOTE_REALIZATION_TEXT);
    sb.append(',');
    sb.append(NOTE_RECOMMENDATION_DATE);
    sb.append(',');
    sb.append(NOTE_RECOMMENDATION_ID);
    sb.append(',');
    sb.append(NOTE_REALIZATION_DATE);
    sb.append(',');
    sb.append(NOTE_REALIZATION_TEXT);
    sb.append(',');
    sb.append(NOTE_OWNER_NAME);
    sb.append(',');
    sb.append(NOTE_RESPONDER_NAME);

    sb.append(" FROM ");
    sb.append(NotesDatabase.DATABASE_TABLE_NOTE);
    sb.append(" WHERE ");
    sb.append(NOTE_GUID);
    sb.append(" IN (%1$s);");

    StringBuilder inParams = new StringBuilder();
    for(int i = 0 ; i < guids.length ; i++){
      inParams.append('?');
      if( i < guids.length -1)
        inParams.append(',');
    }
    String sqlIn = String.format(sb.toString(), inParams.toString());
    Cursor cursor =  sqlDB.rawQuery(sqlIn, guids);
    try {
      return notesFromCursor(cursor);
    } finally {
      cursor.close();
    }
  }


  /**
   * Returns notes created on this device that still await their first upload: recommendation-type
   * rows (note_type > 8) with no owner id and no save date, which is the state the addNoteTo*
   * methods leave a recommendation in.
   */
  public  List<NoteModel> getNotesModel(long currentUserID) throws ParseException{
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT ");
    sb.append(NOTE_ID);
    sb.append(",");
    sb.append(NOTE_GUID);
    sb.append(",");
    sb.append(NOTE_ADDRESS_FOREST);
    sb.append(",");
    sb.append(NOTE_TEXT);
    sb.append(",");
    sb.append(NOTE_CHECK_DATE);
    sb.append(",");
    sb.append(NOTE_ADD_DATE);
    sb.append(",");
    sb.append(NOTE_EDIT_DATE);
    sb.append(",");
    sb.append(NOTE_STATUS_ID);
    sb.append(",");
    sb.append(NOTE_PLAN_POZ);
    sb.append(",");
    sb.append(NOTE_PLAN_TYPE);
    sb.append(",");
    sb.append(NOTE_PLAN_GROUP);
    sb.append(",");
    sb.append(NOTE_TYPE);
    sb.append(",");
    sb.append(NOTE_ACTIVITY);
    sb.append(",");
    sb.append(NOTE_ACTIVITY_DATE);
    sb.append(",");
    sb.append(NOTE_ESTIMATION_TYPE);
    sb.append(",");
    sb.append(NOTE_ESTIMATION_YEAR);
    sb.append(",");
    sb.append(NOTE_AGENDA_NUMBER);
    sb.append(",");
    sb.append(NOTE_ORDER_NUMBER);
    sb.append(",");
    sb.append(NOTE_COMPILATION_NUMBER);
    sb.append(",");
    sb.append(NOTE_STOCK_NUMBER);
    sb.append(",");
    sb.append(NOTE_ORG_DOCUMENT_NUMBER);
    sb.append(",");
    sb.append(NOTE_SUBSTOCK_NUMBER);
    sb.append(",");
    sb.append(NOTE_BEGIN_QTY);
    sb.append(",");
    sb.append(NOTE_STOCK_QTY);
    sb.append(",");
    sb.append(NOTE_CONTR_QTY);
    sb.append(",");
    sb.append(NOTE_CONTR_LENGHT);
    sb.append(",");
    sb.append(NOTE_CONTR_WIDTH);
    sb.append(",");
    sb.append(NOTE_CONTR_HEIGHT);
    sb.append(",");
    sb.append(NOTE_ART_NR);
    sb.append(",");

    sb.append(NOTE_SYNCHRO_DATE);
    sb.append(",");
    sb.append(NOTE_RECOMMENDATION_DATE);
    sb.append(",");
    sb.append(NOTE_REALIZATION_DATE);
    sb.append(",");
    sb.append(NOTE_REALIZATION_STATUS);
    sb.append(",");
    sb.append(NOTE_REALIZATION_TEXT);
    sb.append(",");

    sb.append(NOTE_SAVE_DATE);
    sb.append(",");
    sb.append(NOTE_OWNER_ID);
    sb.append(",");
    sb.append(NOTE_OWNER_NAME);
    sb.append(",");
    sb.append(NOTE_RESPONDER_NAME);
    sb.append(" FROM ");
    sb.append(DATABASE_TABLE_NOTE);
    sb.append(" WHERE ");
    sb.append(NOTE_OWNER_ID);
    sb.append(" IS NULL ");
    sb.append(" AND ");
    sb.append(NOTE_SAVE_DATE);
    sb.append(" IS NULL ");
    sb.append(" AND ");
    sb.append(NOTE_TYPE);
    sb.append(" > ");
    sb.append(NotesDatabase.NUMBER_OF_NOTES_TYPES);
    sb.append(";");
    Cursor c = sqlDB.rawQuery(sb.toString(), null);
    try {
      return notesFromCursor(c);
    }
    finally {
      c.close();
    }
  }

  /**
   * Cheaper companion to getNotesModel: LIMIT 1 stops at the first recommendation row without a
   * save date, and, unlike getNotesModel, rows with an owner id count too.
   */
  public boolean hasNotesToSync() {
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT ");
    sb.append(NOTE_ID);
    sb.append(" FROM ");
    sb.append(DATABASE_TABLE_NOTE);
    sb.append(" WHERE ");
    sb.append(NOTE_SAVE_DATE);
    sb.append(" IS NULL ");
    sb.append(" AND ");
    sb.append(NOTE_TYPE);
    sb.append(" > ");
    sb.append(NotesDatabase.NUMBER_OF_NOTES_TYPES);
    sb.append(" LIMIT 1;");
    Cursor c = sqlDB.rawQuery(sb.toString(), null);
    try {
        return c.moveToFirst();
    }
    finally {
      c.close();
    }
  }


  /**
   * Maps every row of a cursor into a NoteModel by column name, so any SELECT containing these
   * columns can use it, in any column order; the cursor must include every column looked up here.
   * Indexes are looked up once before the loop. Date columns that are NULL or empty become null;
   * any other text that does not parse throws ParseException and the list built so far is lost.
   */
  private List<NoteModel> notesFromCursor(Cursor c) throws ParseException {
    int col_note_id=c.getColumnIndex(NOTE_ID);
    int col_note_adr=c.getColumnIndex(NOTE_ADDRESS_FOREST);
    int col_note_text=c.getColumnIndex(NOTE_TEXT);
    int col_note_check=c.getColumnIndex(NOTE_CHECK_DATE);
    int col_note_status=c.getColumnIndex(NOTE_STATUS_ID);
    int col_note_type=c.getColumnIndex(NOTE_TYPE);
    int col_note_guid=c.getColumnIndex(NOTE_GUID);
    int col_note_add_date=c.getColumnIndex(NOTE_ADD_DATE);
    int col_note_edit_date=c.getColumnIndex(NOTE_EDIT_DATE);
    int col_note_plan_poz=c.getColumnIndex(NOTE_PLAN_POZ);
    int col_note_plan_type=c.getColumnIndex(NOTE_PLAN_TYPE);
    int col_note_plan_group=c.getColumnIndex(NOTE_PLAN_GROUP);
    int col_note_activity=c.getColumnIndex(NOTE_ACTIVITY);
    int col_note_activity_date=c.getColumnIndex(NOTE_ACTIVITY_DATE);
    int col_note_estimation_type=c.getColumnIndex(NOTE_ESTIMATION_TYPE);
    int col_note_estimation_year=c.getColumnIndex(NOTE_ESTIMATION_YEAR);
    int col_note_agenda_number=c.getColumnIndex(NOTE_AGENDA_NUMBER);
    int col_note_order_number=c.getColumnIndex(NOTE_ORDER_NUMBER);
    int col_note_compilation_number=c.getColumnIndex(NOTE_COMPILATION_NUMBER);
    int col_note_stock_number=c.getColumnIndex(NOTE_STOCK_NUMBER);
    int col_note_org_document_number=c.getColumnIndex(NOTE_ORG_DOCUMENT_NUMBER);
    int col_note_substock_number=c.getColumnIndex(NOTE_SUBSTOCK_NUMBER);
    int col_note_begin_qty=c.getColumnIndex(NOTE_BEGIN_QTY);
    int col_note_stock_qty=c.getColumnIndex(NOTE_STOCK_QTY);
    int col_note_contr_qty=c.getColumnIndex(NOTE_CONTR_QTY);
    int col_note_contr_height=c.getColumnIndex(NOTE_CONTR_HEIGHT);
    int col_note_contr_lenght=c.getColumnIndex(NOTE_CONTR_LENGHT);
    int col_note_contr_width=c.getColumnIndex(NOTE_CONTR_WIDTH);
    int col_note_art_nr=c.getColumnIndex(NOTE_ART_NR);
    int col_note_synchro_date=c.getColumnIndex(NOTE_SYNCHRO_DATE);
    int col_note_save_date=c.getColumnIndex(NOTE_SAVE_DATE);
    // The recommendation constants used here name the same columns as NOTE_RECOMMENDATION_DATE,
    // NOTE_REALIZATION_DATE and NOTE_REALIZATION_TEXT.
    int col_note_recommendation_date=c.getColumnIndex(RECOMMENDATION_DATE);
    int col_note_realization_date=c.getColumnIndex(RECOMMENDATION_REALIZATION_DATE);
    int col_note_realization_status=c.getColumnIndex(NOTE_REALIZATION_STATUS);
    int col_note_realization_note=c.getColumnIndex(RECOMMENDATION_REALIZATION_NOTE);
    int col_note_owner=c.getColumnIndex(NOTE_OWNER_ID);
    int col_note_owner_name=c.getColumnIndex(NOTE_OWNER_NAME);
    int col_note_responder_name=c.getColumnIndex(NOTE_RESPONDER_NAME);
    ArrayList<NoteModel> result = new ArrayList<NoteModel>();
    for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()){
      NoteModel notes = new NoteModel();
      notes.setNoteID(c.getInt(col_note_id));
      notes.setAddressForest(c.getString(col_note_adr));
      notes.setNoteText(c.getString(col_note_text));
      // Check dates are date-only, while add, edit, save and synchro dates are full timestamps, so
      // two layouts are parsed in this loop.
      if (!StringUtils.isNullOrEmpty(c.getString(col_note_check)))
        notes.setCheckDate( new SimpleDateFormat(SIMPLE_DATE_FORMAT).parse(
                c.getString(col_note_check)));
      else
        notes.setCheckDate(null);
      notes.setNoteUserType(c.getString(col_note_status));
      notes.setNoteType(c.getInt(col_note_type));
      notes.setNoteUuid(c.getString(col_note_guid));
      if (!StringUtils.isNullOrEmpty(c.getString(col_note_add_date)))
        notes.setNoteAddDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(
                c.getString(col_note_add_date)));
      else
        notes.setNoteAddDate(null);
      // Edit dates written with milliseconds by most edit methods still parse, since
      // SimpleDateFormat.parse(String) may stop after the pattern and leave the trailing fraction
      // unread.
      if (!StringUtils.isNullOrEmpty(c.getString(col_note_edit_date)))
        notes.setNoteModDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(
                c.getString(col_note_edit_date)));
      else
        notes.setNoteModDate(null);

      notes.setPlanPos(c.getString(col_note_plan_poz));
      notes.setPlanTypeCd(c.getString(col_note_plan_type));
      notes.setMeasureCd(c.getString(col_note_plan_group));
      notes.setActivityCd(c.getString(col_note_activity));
      notes.setBookingDate(c.getString(col_note_activity_date));
      notes.setTypSzac(c.getString(col_note_estimation_type));
      notes.setRokSzac(c.getString(col_note_estimation_year));
      notes.setNrRapt(c.getInt(col_note_agenda_number));
      notes.setNrZlc(c.getInt(col_note_order_number));
      notes.setNrZes(c.getLong(col_note_compilation_number));
      notes.setStockNr(c.getString(col_note_stock_number));
      notes.setOrigDocumentNr( c.getString(col_note_org_document_number) );
      notes.setSubStockNr(c.getString(col_note_substock_number));
      notes.setBeginQty(c.getFloat(col_note_begin_qty));
      notes.setStockQty(c.getFloat(col_note_stock_qty));
      notes.setControlQty(c.getFloat(col_note_contr_qty));
      notes.setControlLenght(c.getFloat(col_note_contr_lenght));
      notes.setControlWidth(c.getFloat(col_note_contr_width));
      notes.setControlHeight(c.getFloat(col_note_contr_height));
      notes.setArtNr(c.getString(col_note_art_nr));
      notes.setNoteOwner(c.getLong(col_note_owner));

      if (!StringUtils.isNullOrEmpty(c.getString(col_note_synchro_date)))
        notes.setNoteSynchroDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(
                c.getString(col_note_synchro_date)));
      else
        notes.setNoteSynchroDate(null);

      if (!StringUtils.isNullOrEmpty(c.getString(col_note_save_date)))
        notes.setNoteSaveDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(
                c.getString(col_note_save_date)));
      else
        notes.setNoteSaveDate(null);

      if (!StringUtils.isNullOrEmpty(c.getString(col_note_recommendation_date)))
        notes.setRecommendationDate(new SimpleDateFormat(SIMPLE_DATE_FORMAT).parse(
                c.getString(col_note_recommendation_date)));
      else
        notes.setRecommendationDate(null);

      if (!StringUtils.isNullOrEmpty(c.getString(col_note_realization_date)))
        notes.setRealizationDate(new SimpleDateFormat(SIMPLE_DATE_FORMAT).parse(
                c.getString(col_note_realization_date)));
      else
        notes.setRealizationDate(null);

      // An empty realization status comes back as null, matching addNotes, which writes empty
      // strings for missing values.
      if (!StringUtils.isNullOrEmpty(c.getString(col_note_realization_status)))
        notes.setRealizationStatus(c.getString(col_note_realization_status));
      else
        notes.setRealizationStatus(null);
      notes.setRecommendation(c.getString(col_note_realization_note));

      notes.setNoteUuid(c.getString(col_note_guid));
      notes.setNoteOwnerName(c.getString(col_note_owner_name));
      notes.setNoteResponderName(c.getString(col_note_responder_name));
      result.add(notes);
    }
    return result;
  }

  /**
   * Overwrites every stored field of each existing note, matched by GUID, with the incoming
   * values; note_id and the GUID itself stay. Returns true after commit, or false after printing
   * the SQLException, in which case the whole batch is rolled back. A GUID without a local row is
   * passed over without notice.
   */
  public boolean replaceNotes(List<NoteModel> notes, boolean useLog){
    StringBuilder sb = new StringBuilder();
    sb.append("UPDATE ");
    sb.append(DATABASE_TABLE_NOTE);
    sb.append(" SET ");
    sb.append(NOTE_ADDRESS_FOREST);
    sb.append(" = ?, ");
    sb.append(NOTE_TEXT);
    sb.append(" = ?, ");
    sb.append(NOTE_CHECK_DATE);
    sb.append(" = ?, ");
    sb.append(NOTE_ADD_DATE);
    sb.append(" = ?, ");
    sb.append(NOTE_EDIT_DATE);
    sb.append(" = ?, ");
    sb.append(NOTE_STATUS_ID);
    sb.append(" = ?, ");
    sb.append(NOTE_PLAN_POZ);
    sb.append(" = ?, ");
    sb.append(NOTE_PLAN_TYPE);
    sb.append(" = ?, ");
    sb.append(NOTE_PLAN_GROUP);
    sb.append(" = ?, ");
    sb.append(NOTE_TYPE);
    sb.append(" = ?, ");
    sb.append(NOTE_ACTIVITY);
    sb.append(" = ?, ");
    sb.append(NOTE_ACTIVITY_DATE);
    sb.append(" = ?, ");
    sb.append(NOTE_ESTIMATION_TYPE);
    sb.append(" = ?, ");
    sb.append(NOTE_ESTIMATION_YEAR);
    sb.append(" = ?, ");
    sb.append(NOTE_AGENDA_NUMBER);
    sb.append(" = ?, ");
    sb.append(NOTE_ORDER_NUMBER);
    sb.append(" = ?, ");
    sb.append(NOTE_COMPILATION_NUMBER);
    sb.append(" = ?, ");
    sb.append(NOTE_STOCK_NUMBER);
    sb.append(" = ?, ");
    sb.append(NOTE_ORG_DOCUMENT_NUMBER);
    sb.append(" = ?, ");
    sb.append(NOTE_SUBSTOCK_NUMBER);
    sb.append(" = ?, ");
    sb.append(NOTE_BEGIN_QTY);
    sb.append(" = ?, ");
    sb.append(NOTE_STOCK_QTY);
    sb.append(" = ?, ");
    sb.append(NOTE_CONTR_QTY);
    sb.append(" = ?, ");
    sb.append(NOTE_CONTR_LENGHT);
    sb.append(" = ?, ");
    sb.append(NOTE_CONTR_WIDTH);
    sb.append(" = ?, ");
    sb.append(NOTE_CONTR_HEIGHT);
    sb.append(" = ?, ");
    sb.append(NOTE_SYNCHRO_DATE);
    sb.append(" = ?, ");
    sb.append(NOTE_SAVE_DATE);
    sb.append(" = ?, ");
    sb.append(NOTE_OWNER_ID);
    sb.append(" = ?, ");
    sb.append(NOTE_RECOMMENDATION_DATE);
    sb.append(" = ?, ");
    sb.append(NOTE_REALIZATION_DATE);
    sb.append(" = ?, ");
    sb.append(NOTE_REALIZATION_TEXT);
    sb.append(" = ?, ");
    sb.append(NOTE_RESPONDER_NAME);
    sb.append(" = ?, ");
    sb.append(NOTE_OWNER_NAME);
    sb.append(" = ?, ");
    sb.append(NOTE_REALIZATION_STATUS);
    sb.append(" = ?, ");
    sb.append(NOTE_ART_NR);
    sb.append(" = ? ");
    sb.append(" WHERE ");
    sb.append(NOTE_GUID);
    sb.append(" = ?;");
    SimpleDateFormat database_simple_date_format = new SimpleDateFormat(SIMPLE_DATE_FORMAT);
    // Bind indexes follow the SET list: 1 is the address, 29 the owner id, 36 the article number
    // and 37 the GUID in WHERE. Adding a column means renumbering every index after it.
    final SQLiteStatement statement = sqlDB.compileStatement(sb.toString());
    try {
      sqlDB.beginTransaction();
      for (NoteModel note : notes) {
        if(useLog) logIfRequired("replaceNotes", "replacing note " + note.getNoteUuid());
        statement.clearBindings();
        // Address, check date, owner name and GUID are bound with bindString and no null check, so
        // incoming notes must carry all four.
        statement.bindString(1, note.getAddressForest());
        bindStringOrNull(statement, 2, note.getNoteText());
        statement.bindString(3, database_simple_date_format.format(note.getCheckDate()));
        bindDateTimeOrNull(statement, 4, note.getNoteAddDate());
        bindDateTimeOrNull(statement, 5, note.getNoteModDate());
        bindStringOrNull(statement, 6, note.getNoteUserType());
        bindStringOrNull(statement, 7, note.getPlanPos());
        bindStringOrNull(statement, 8, note.getPlanTypeCd());
        bindStringOrNull(statement, 9, note.getMeasureCd());
        // Numeric fields are always bound as numbers, so a 0 in the model overwrites any stored
        // value with 0 rather than leaving it.
        statement.bindLong(10, note.getNoteType());
        bindStringOrNull(statement, 11, note.getActivityCd());
        bindStringOrNull(statement, 12, note.getBookingDate());
        bindStringOrNull(statement, 13, note.getTypSzac());
        bindStringOrNull(statement, 14, note.getRokSzac());
        statement.bindLong(15, note.getNrRapt());
        statement.bindLong(16, note.getNrZlc());
        statement.bindLong(17, note.getNrZes());
        bindStringOrNull(statement, 18, note.getStockNr());
        bindStringOrNull(statement, 19, note.getOrigDocumentNr());
        bindStringOrNull(statement, 20, note.getSubStockNr());
        statement.bindDouble(21, note.getBeginQty());
        statement.bindDouble(22, note.getStockQty());
        statement.bindDouble(23, note.getControlQty());
        statement.bindDouble(24, note.getControlLenght());
        statement.bindDouble(25, note.getControlWidth());
        statement.bindDouble(26, note.getControlHeight());
        bindDateTimeOrNull(statement, 27, note.getNoteSynchroDate());
        bindDateTimeOrNull(statement, 28, note.getNoteSaveDate());
        statement.bindLong(29, note.getNoteOwner());
        // Missing values are not handled alike: an absent recommendation date, recommendation text
        // or responder name is stored as NULL, while an absent realization date, realization
        // status or article number is stored as an empty string. The readers treat both forms as
        // missing for dates and status.
        if (note.getRecommendationDate() == null)
          statement.bindNull(30);
        else
          statement.bindString(30, database_simple_date_format.format(note.getRecommendationDate()));
        if (note.getRealizationDate() == null)
          statement.bindString(31,"");
        else
          statement.bindString(31, database_simple_date_format.format(note.getRealizationDate()));
        if (note.getRecommendation() == null)
          statement.bindNull(32);
        else
          statement.bindString(32,note.getRecommendation());
        if (note.getNoteResponderName() == null)
          statement.bindNull(33);
        else
          statement.bindString(33, note.getNoteResponderName() );
        statement.bindString(34, note.getNoteOwnerName() );

        if (note.getRealizationStatus() == null)
          statement.bindString(35,"");
        else
          statement.bindString(35, note.getRealizationStatus());

          if( note.getArtNr() == null )
          statement.bindString(36,"");
        else
          statement.bindString(36, note.getArtNr());

        statement.bindString(37, note.getNoteUuid());
        statement.execute();
      }
      sqlDB.setTransactionSuccessful();
    } catch (SQLException e) {
      e.printStackTrace();
      if(useLog) logIfRequired("replaceNotes", "SQLException details below");
      if(useLog) logIfRequired("replaceNotes", e);
      return false;
    } finally {
      sqlDB.endTransaction();
      statement.close();
    }
    return true;
  }

  /**
   * Binds NULL for a null string, because bindString itself does not accept null.
   */
  private void bindStringOrNull(SQLiteStatement statement, int bindIndex, String text) {
    if (text == null)
      statement.bindNull(bindIndex);
    else
      statement.bindString(bindIndex, text);
  }

  /**
   * Date-only variant of bindDateTimeOrNull, for columns in the yyyy-MM-dd layout.
   */
  @SuppressWarnings("unused")
  private void bindDateOrNull(SQLiteStatement statement, int bindIndex, Date date) {
    if (date == null) {
      statement.bindNull(bindIndex);
    } else {
      SimpleDateFormat db_simple_date_format = new SimpleDateFormat(SIMPLE_DATE_FORMAT);
      statement.bindString(bindIndex, db_simple_date_format.format(date));
    }
  }

  /**
   * Formats with second precision in the default time zone, the layout notesFromCursor parses for
   * timestamps.
   */
  private void bindDateTimeOrNull(SQLiteStatement statement, int bindIndex, Date date) {
    if (date == null) {
      statement.bindNull(bindIndex);
    } else {
      SimpleDateFormat db_simple_date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      statement.bindString(bindIndex, db_simple_date_format.format(date));
    }
  }

  /**
   * Finds the most recent sync activity in notesTable. Per row the effective date is the synchro
   * date, or the save date when the synchro date is NULL or blank; MAX then picks the latest
   * string, which is also the latest time because the layout sorts chronologically. With a bare
   * column beside MAX, SQLite takes the GUID from the row holding the maximum. The result is a
   * NoteModel carrying only that GUID and date, or null.
   */
  public NoteModel getLastNote()throws ParseException {
    NoteModel lastNote = null;
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT ");
    sb.append(NOTE_GUID);
    sb.append(',');
    sb.append(" max ((CASE WHEN length(trim(");
    sb.append(NOTE_SYNCHRO_DATE);
    sb.append("))==0 OR ");
    sb.append(NOTE_SYNCHRO_DATE);
    sb.append(" IS NULL THEN ");
    sb.append(NOTE_SAVE_DATE);
    sb.append(" ELSE ");
    sb.append(NOTE_SYNCHRO_DATE);
    sb.append(" END)) as last_date FROM ");
    sb.append(DATABASE_TABLE_NOTE);
    sb.append(';');

    Cursor c = sqlDB.rawQuery(sb.toString(), null);

    try {
      // An aggregate without GROUP BY always yields one row, even on an empty table; emptiness
      // shows up as a NULL GUID or date, which turns the result into null.
      if (c.moveToFirst() ) {
        lastNote = new NoteModel();
        String lastGuid = c.getString(c.getColumnIndex(NOTE_GUID));
        String lastSyncDate = c.getString(c.getColumnIndex("last_date"));
        if (!StringUtils.isNullOrEmpty(lastGuid) && !StringUtils.isNullOrEmpty(lastSyncDate)) {
          lastNote.setNoteUuid(lastGuid);
          lastNote.setNoteSynchroDate(
                  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(lastSyncDate));
        } else
          lastNote = null;
      }
    } finally {
      if(c != null)
        c.close();
    }
    return lastNote;
  }

  /**
   * Stores realization data on the note whose note_id equals recommendationId. The values are
   * stored as given, so the realization date must already use the yyyy-MM-dd layout for the
   * readers to parse it.
   */
  public void addRecommendation(int recommendationId, String realizationDate, String realizationStatus, String recommendationText) {
    ContentValues recommendation = new ContentValues();
    recommendation.put(RECOMMENDATION_REALIZATION_DATE, realizationDate);
    recommendation.put(NOTE_REALIZATION_STATUS, realizationStatus);
    recommendation.put(RECOMMENDATION_REALIZATION_NOTE, recommendationText);
    sqlDB.update(DATABASE_TABLE_NOTE, recommendation, "note_id = " + recommendationId, null);
  }

  /**
   * Collects realized recommendations whose realization has not been synchronized and whose owner
   * is not the given id. IS NOT treats NULL as an ordinary value, so rows with no owner are
   * included: with owner_id 7, rows owned by 3 or by nobody qualify and rows owned by 7 do not.
   */
  public List<RecommendationModel> getRecommendations(long owner_id) throws ParseException {
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT ");
    sb.append(NOTE_OWNER_ID);
    sb.append(',');
    sb.append(NOTE_ID);
    sb.append(',');
    sb.append(NOTE_GUID);
    sb.append(',');
    sb.append(NOTE_RECOMMENDATION_DATE);
    sb.append(',');
    sb.append(NOTE_REALIZATION_DATE);
    sb.append(',');
    sb.append(NOTE_REALIZATION_STATUS);
    sb.append(',');
    sb.append(NOTE_REALIZATION_TEXT);
    sb.append(" FROM ");
    sb.append(DATABASE_TABLE_NOTE);
    sb.append(" WHERE ");
    sb.append(NOTE_OWNER_ID);
    sb.append(" IS NOT ");
    sb.append(owner_id);
    sb.append(" AND ");
    sb.append(NOTE_SYNCHRO_DATE);
    sb.append(" IS ");
    sb.append("NULL ");
    sb.append(" AND ");
    sb.append(NOTE_REALIZATION_DATE);
    sb.append(" IS NOT ");
    sb.append("NULL ");
    sb.append(" AND ");
    sb.append(NOTE_TYPE);
    sb.append(" > ");
    sb.append(NotesDatabase.NUMBER_OF_NOTES_TYPES);
    sb.append(";");

    Cursor c = sqlDB.rawQuery(sb.toString(), null);
    try {
      return recommendationFromCursor(c);
    } finally {
      c.close();
    }
  }

  /**
   * True if at least one row matches the getRecommendations conditions and also has a save date;
   * only the first row is fetched.
   */
  public boolean hasRecommendationsToSync(long owner_id) {
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT ");
    sb.append(NOTE_ID);
    sb.append(" FROM ");
    sb.append(DATABASE_TABLE_NOTE);
    sb.append(" WHERE ");
    sb.append(NOTE_OWNER_ID);
    sb.append(" IS NOT ");
    sb.append(owner_id);
    sb.append(" AND ");
    sb.append(NOTE_SAVE_DATE);
    sb.append(" IS NOT ");
    sb.append("NULL ");
    sb.append(" AND ");
    sb.append(NOTE_SYNCHRO_DATE);
    sb.append(" IS ");
    sb.append("NULL ");
    sb.append(" AND ");
    sb.append(NOTE_REALIZATION_DATE);
    sb.append(" IS NOT ");
    sb.append("NULL ");
    sb.append(" AND ");
    sb.append(NOTE_TYPE);
    sb.append(" > ");
    sb.append(NotesDatabase.NUMBER_OF_NOTES_TYPES);
    sb.append(";");

    Cursor c = sqlDB.rawQuery(sb.toString(), null);
    try {
      return c.moveToFirst();
    } finally {
      c.close();
    }
  }

  /**
   * Checks the disabled recommendations one by one and returns true at the first whose GUID
   * matches a local row that has been saved but not synchronized. An owner id of 0 means no owner
   * condition; otherwise the row must belong to that owner or to its negation, so owner 12 binds
   * 12 and -12. An empty collection returns false.
   */
  public boolean shouldHandleDisabledRecommendations(Collection<DisabledRecommendation> disabledRecommendations) {
    StringBuilder sb = new StringBuilder();
    Cursor c = null;
    try {
    for (DisabledRecommendation recommendation : disabledRecommendations) {
        // The builder is reset each round because the owner clause, and so the SQL text, depends
        // on the item.
        sb.setLength(0);
        sb.append("SELECT ");
        sb.append(NOTE_ID);
        sb.append(" FROM ");
        sb.append(DATABASE_TABLE_NOTE);
        sb.append(" WHERE ");
        sb.append(NOTE_GUID);
        sb.append(" = ? AND (");
        sb.append(NOTE_SAVE_DATE);
        sb.append(" IS NOT ");
        sb.append("NULL ");
        sb.append(" AND ");
        sb.append(NOTE_SYNCHRO_DATE);
        sb.append(" IS ");
        sb.append("NULL )");
        if(recommendation.getOwnerId() == 0) {
          sb.append(';');
        } else {
          sb.append(" AND (");
          sb.append(NOTE_OWNER_ID);
          sb.append(" = ? OR ");
          sb.append(NOTE_OWNER_ID);
          sb.append(" = ? );");
        }
        if(recommendation.getOwnerId() == 0) {
          c = sqlDB.rawQuery(sb.toString(), new String[]{recommendation.getNoteUuid()});
        } else {
          String ownerString = String.valueOf(recommendation.getOwnerId());
          String prevOwnerString = String.valueOf( ( recommendation.getOwnerId() * -1l ) );
          c = sqlDB.rawQuery(sb.toString(), new String[]{recommendation.getNoteUuid(),ownerString, prevOwnerString} );
        }
        // Each cursor is closed before the next query; on an early return the finally closes the
        // one still open.
        if (c.moveToFirst()){
          return true;
        } else {
          if(c != null)
            c.close();
        }
      }
    } finally {
      if(c != null)
        c.close();
    }

    return false;
  }

  /**
   * Same name-based mapping as notesFromCursor, reduced to the recommendation fields, GUID and
   * owner id; an unparsable date throws and aborts the whole list.
   */
  private List<RecommendationModel> recommendationFromCursor(Cursor c) throws ParseException {
    int col_recommendation_guid = c.getColumnIndex(NOTE_GUID);
    int col_recommendation_recommendation_date = c.getColumnIndex(NOTE_RECOMMENDATION_DATE);
    int col_recommendation_realization_date = c.getColumnIndex(NOTE_REALIZATION_DATE);
    int col_recommendation_realization_status = c.getColumnIndex(NOTE_REALIZATION_STATUS);
    int col_recommendation_realization_text = c.getColumnIndex(NOTE_REALIZATION_TEXT);
    int col_recommendation_owner_id = c.getColumnIndex(NOTE_OWNER_ID);

    ArrayList<RecommendationModel> result = new ArrayList<RecommendationModel>();
    for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()){
      RecommendationModel recommendation = new RecommendationModel();

      if (!StringUtils.isNullOrEmpty(c.getString(col_recommendation_recommendation_date)))
        recommendation.setRecommendationDate(new SimpleDateFormat(SIMPLE_DATE_FORMAT).parse(
                c.getString(col_recommendation_recommendation_date)));
      else
        recommendation.setRecommendationDate(null);

      if (!StringUtils.isNullOrEmpty(c.getString(col_recommendation_realization_date)))
        recommendation.setRealizationDate(new SimpleDateFormat(SIMPLE_DATE_FORMAT).parse(
                c.getString(col_recommendation_realization_date)));
      else
        recommendation.setRealizationDate(null);

      if (!StringUtils.isNullOrEmpty(c.getString(col_recommendation_realization_status)))
        recommendation.setRealizationStatus(c.getString(col_recommendation_realization_status));
      else
        recommendation.setRealizationStatus(null);

      recommendation.setRealizationNote(c.getString(col_recommendation_realization_text));
      recommendation.setNoteUuid(c.getString(col_recommendation_guid));
      recommendation.setNoteOwnerId(c.getLong(col_recommendation_owner_id));

      result.add(recommendation);
    }
    return result;
  }

  /**
   * Builds the text stored in note_version: version name 2.1 and code 34 give app_ver 2.1 app_code
   * 34, with two spaces before the code. Returns an empty string when the version name is empty or
   * the package cannot be found.
   */
  public String getNotesVersion(){
    String result = "";
    try {
      if(!StringUtils.isNullOrEmpty(dbContext.getPackageManager().getPackageInfo(dbContext.getPackageName(), 0).versionName)) {
        result = "app_ver " + dbContext.getPackageManager().getPackageInfo(dbContext.getPackageName(), 0).versionName + " " +
                "app_code  " + dbContext.getPackageManager().getPackageInfo(dbContext.getPackageName(), 0).versionCode;
      }

    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return result;
  }

  /**
   * Moves every note from one owner id to another in a single statement, whatever the note type.
   * Both ids are bound as text; note_owner is declared LONG, which gives it numeric affinity, so
   * the text is compared and stored as a number.
   */
  public void updateNotesOwner(long oldOwnerID, long newOwnerID) {
    SQLiteStatement statement = sqlDB.
            compileStatement("UPDATE " + NotesDatabase.DATABASE_TABLE_NOTE +
                    " SET " + NOTE_OWNER_ID + " =? WHERE " + NOTE_OWNER_ID + " =?;");
    statement.bindString(1, String.valueOf(newOwnerID));
    statement.bindString(2, String.valueOf(oldOwnerID));
    statement.execute();
    statement.close();
  }

  /**
   * Hands the previous owner's notes to the current owner only when saved recommendations exist,
   * none of them already belong to the current owner, and some belong to the previous one. For
   * current 5 and previous 3, with saved recommendations owned only by 3, every note owned by 3
   * becomes owned by 5; once any saved recommendation is owned by 5 nothing changes.
   */
  public void updateNotesOwnerWhenHasRole(long currentOwnerID, long previousOwnerID) {
    if( notesContainsRecommendations() ==  false ){
      return;
    }
    if (notesContainsRecommendationsOfUser(currentOwnerID)) {
      return;
    } else {
      if(notesContainsRecommendationsOfUser(previousOwnerID)) {
        updateNotesOwner(previousOwnerID,currentOwnerID);
      }
    }
  }

  /**
   * COUNT(*) always returns exactly one row, so the value read decides the result: true when at
   * least one saved recommendation is owned by usersID, which is bound to both placeholders.
   */
  private boolean notesContainsRecommendationsOfUser(long usersID) {
    boolean result = false;
    Cursor c = null;
    try {
      c = sqlDB.rawQuery("SELECT COUNT(*) FROM " +
              DATABASE_TABLE_NOTE + " WHERE " +
              NOTE_SAVE_DATE + " IS NOT NULL " +
              "AND " +
              NotesDatabase.NOTE_TYPE + " > " + NotesDatabase.NUMBER_OF_NOTES_TYPES + " " +
              "AND " +
              "( " + NotesDatabase.NOTE_OWNER_ID + " =? OR " + NotesDatabase.NOTE_OWNER_ID + " =? );"
              , new String[]{String.valueOf(usersID), String.valueOf(usersID)});
      if (c.getCount() > 0) {
        c.moveToFirst();
        long counts = c.getLong(0);
        if (counts > 0)
          result = true;
      }
    } finally {c.close();}
    return result;
  }

  /**
   * True when any recommendation-type note has a save date, whoever owns it.
   */
  private boolean notesContainsRecommendations() {
    boolean result = false;
    Cursor c = null;
    try {
      c = sqlDB.rawQuery("SELECT COUNT(*) FROM " +
              DATABASE_TABLE_NOTE + " WHERE " +
              NOTE_SAVE_DATE + " IS NOT NULL " +
              "AND " +
              NotesDatabase.NOTE_TYPE + " > " + NotesDatabase.NUMBER_OF_NOTES_TYPES + ";"
      , null);
      if (c.getCount() > 0) {
        c.moveToFirst();
        long counts = c.getLong(0);
        if (counts > 0)
          result = true;
      }
    } finally {c.close();}
    return result;
  }

  /**
   * Only stores the context; nothing is opened until open() is called.
   */
  public NotesDatabase(Context c){
      dbContext = c;
  }

  /**
   * Creates a helper and opens the file for writing, which is when onCreate or onUpgrade run;
   * returns this so construction and opening can be chained.
   */
  public NotesDatabase open() throws SQLException{
    dbHelper = new DBHelper(dbContext);
    sqlDB = dbHelper.getWritableDatabase();
    return this;
  }

  /**
   * Closes the helper and the database it opened; open() must run again before any further query.
   */
  public void close(){
    dbHelper.close();
  }

  /**
   * New statuses get ids after the seeded ones, since the key is AUTOINCREMENT.
   */
  public void addStatus(String status) {
    ContentValues nowyRekord = new ContentValues();
    nowyRekord.put(STATUS_TEXT, status);
    sqlDB.insert(DATABASE_TABLE_STATUS, null, nowyRekord);
  }

  /**
   * Reads the first row of the single-row table; that row must exist, as moveToFirst is not
   * checked.
   */
  public String getNoteWithoutRemarks() {
    String columns[] = new String[] {
            NOTEWITHOUTREMARKS_CONTENT
    };
    Cursor c = sqlDB.query(DATABASE_TABLE_NOTEWITHOUTREMARKS, columns, null, null, null, null, null);
    c.moveToFirst();
    String tmp = c.getString(c.getColumnIndex(NOTEWITHOUTREMARKS_CONTENT));
    c.close();
    return tmp;
  }

  /**
   * Updates row 1 only, the row onCreate seeded; if it is missing nothing is written.
   */
  public void setNoteWithoutRemarks(String newContent) {
    ContentValues newValue = new ContentValues();
    newValue.put(NOTEWITHOUTREMARKS_CONTENT, newContent);
    sqlDB.update(DATABASE_TABLE_NOTEWITHOUTREMARKS, newValue, NOTEWITHOUTREMARKS_ID + "=1", null);
  }

  /**
   * Adds a description note: type 1 for a note without remarks, otherwise type 9 with its
   * recommendation date. A fresh random GUID identifies it for sync, the add date comes from the
   * column default, and owner, save and synchro dates stay NULL, which is what lets getNotesModel
   * and hasNotesToSync pick up a type-9 note later.
   */
  public void addNoteToOpisTaksacyjny(String addressForest, String note, String checkDate, String statusID, boolean isNoteWithoutRemarks, String recommendation_date) {
    ContentValues nowaNotatka = new ContentValues();
    nowaNotatka.put(NOTE_ADDRESS_FOREST, addressForest);
    nowaNotatka.put(NOTE_TEXT, note);
    nowaNotatka.put(NOTE_CHECK_DATE, checkDate);
    nowaNotatka.put(NOTE_STATUS_ID, statusID);
    if(isNoteWithoutRemarks)
      nowaNotatka.put(NOTE_TYPE, 1);
    else
    {
      nowaNotatka.put(NOTE_TYPE, 9);
      nowaNotatka.put(RECOMMENDATION_DATE, recommendation_date);
    }
    nowaNotatka.put(NOTE_GUID, UUID.randomUUID().toString());
    nowaNotatka.put(NOTE_DB_VERSION, DATABASE_VERSION);
    nowaNotatka.put(NOTE_VERSION, getNotesVersion());
    sqlDB.insert(DATABASE_TABLE_NOTE, null, nowaNotatka);
  }

  /**
   * Plan note: type 2 without remarks, 10 with a recommendation; besides the common fields it
   * stores plan position, plan type and plan group.
   */
  public void addNoteToPlan(String addressForest, String note, String checkDate, String statusID, String planPlos, String planType, String planGroup, boolean isNoteWithoutRemarks, String recommendation_date) {
    ContentValues nowaNotatka = new ContentValues();
    nowaNotatka.put(NOTE_ADDRESS_FOREST, addressForest);
    nowaNotatka.put(NOTE_TEXT, note);
    nowaNotatka.put(NOTE_CHECK_DATE, checkDate);
    nowaNotatka.put(NOTE_STATUS_ID, statusID);
    if(isNoteWithoutRemarks)
      nowaNotatka.put(NOTE_TYPE, 2);
    else
    {
      nowaNotatka.put(NOTE_TYPE, 10);
      nowaNotatka.put(RECOMMENDATION_DATE, recommendation_date);
    }
    nowaNotatka.put(NOTE_PLAN_POZ, planPlos);
    nowaNotatka.put(NOTE_PLAN_TYPE, planType);
    nowaNotatka.put(NOTE_PLAN_GROUP, planGroup);
    nowaNotatka.put(NOTE_GUID, UUID.randomUUID().toString());
    nowaNotatka.put(NOTE_DB_VERSION, DATABASE_VERSION);
    nowaNotatka.put(NOTE_VERSION, getNotesVersion());
    sqlDB.insert(DATABASE_TABLE_NOTE, null, nowaNotatka);
  }

  /**
   * The type is stored as given; it should be a templatesTypes id, since the lists resolve labels
   * by that id.
   */
  public void addTemplate(String template, int template_type) {
    ContentValues nowyWzor = new ContentValues();
    nowyWzor.put(TEMPLATE_TEXT, template);
    nowyWzor.put(TEMPLATE_TYPE, template_type);
    sqlDB.insert(DATABASE_TABLE_TEMPLATES, null, nowyWzor);
  }

  /**
   * Returns the id of the first note for this stock and sub-stock pair; at least one must exist,
   * since the cursor is read without checking moveToFirst.
   */
  public int getNoteId(String stockNr, String subStockNr){
    String columns[] = new String[] {
            NOTE_ID,
            NOTE_ADDRESS_FOREST,
            NOTE_TEXT,
            NOTE_CHECK_DATE,
            NOTE_STATUS_ID
    };
    Cursor c = sqlDB.query(DATABASE_TABLE_NOTE, columns,NOTE_STOCK_NUMBER + "=? AND " + NOTE_SUBSTOCK_NUMBER + "=?",
            new String[]{String.valueOf(stockNr), String.valueOf(subStockNr)}, null, null, null);
    c.moveToFirst();
    int tmp = c.getInt(c.getColumnIndex(NOTE_ID));
    c.close();
    return tmp;
  }

  /**
   * All note statuses as id and text, in the order the cursor returns them.
   */
  public ArrayList<StatusItem> getStatus() {
    String columns[] = new String[] {
            STATUS_ID,
            STATUS_TEXT
    };
    Cursor c = sqlDB.query(DATABASE_TABLE_STATUS, columns, null, null, null, null, null);
    ArrayList<StatusItem> result = new ArrayList<StatusItem>();
    int col_status_id=c.getColumnIndex(STATUS_ID);
    int col_status_text=c.getColumnIndex(STATUS_TEXT);
    for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()){
      result.add(new StatusItem(c.getInt(col_status_id), c.getString(col_status_text)));
    }
    c.close();
    return  result;
  }

  public ArrayList<StatusItem> getRecommendationStatus() {
    String columns[] = new String[] {
            STATUS_ID,
            STATUS_TEXT
    };
    Cursor c = sqlDB.query(DATABASE_TABLE_RECOMMENDATION_STATUS, columns, null, null, null, null, null);
    ArrayList<StatusItem> result = new ArrayList<StatusItem>();
    int col_status_id=c.getColumnIndex(STATUS_ID);
    int col_status_text=c.getColumnIndex(STATUS_TEXT);
    for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()){
      result.add(new StatusItem(c.getInt(col_status_id), c.getString(col_status_text)));
    }
    c.close();
    return  result;
  }

  /**
   * Distinct owner names of recommendation rows for a filter list. In report mode it covers other
   * users' notes, those with a positive owner different from owner_id; otherwise the user's own
   * view of no owner, owner_id or a negative owner, with OWNER_ME_VALUE put first. With owner_id
   * 7, report mode includes owner 3 but not 7 or -7.
   */
  public ArrayList<String> getNoteRecommendationOwners(boolean isForReport, long owner_id) {
    String columns[] = new String[] {
            NOTE_OWNER_NAME
    };

    String selection = NOTE_TYPE + " > " + NotesDatabase.NUMBER_OF_NOTES_TYPES + " AND " + NOTE_OWNER_NAME + " IS NOT NULL " +
            " AND ";
    if(isForReport) {
      selection += NOTE_OWNER_ID + " != " + owner_id + " AND " + NOTE_OWNER_ID +
              " > 0";
    }
    else{
      selection += "(" + NOTE_OWNER_ID
              + " IS NULL OR " + NOTE_OWNER_ID +" = " + owner_id
              + " OR " + NOTE_OWNER_ID + " < 0)";
    }

    // The leading true requests DISTINCT, so each name appears once.
    Cursor c = sqlDB.query(true, DATABASE_TABLE_NOTE, columns,
            selection,
            null,
            null,
            null,
            null,
            null
    );
    ArrayList<String> result = new ArrayList<String>();
    if(!isForReport) {
      result.add(OWNER_ME_VALUE);
    }
    int col_note_owner_name=c.getColumnIndex(NOTE_OWNER_NAME);
    for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()){
      result.add(c.getString(col_note_owner_name));
    }
    c.close();
    return  result;
  }

  /**
   * Same selection as getNoteRecommendationOwners but over responder names; here OWNER_ME_VALUE is
   * placed first in both modes.
   */
  public ArrayList<String> getNoteRecommendationResponders(boolean isForReport, long owner_id) {
    String columns[] = new String[] {
            NOTE_RESPONDER_NAME
    };

    String selection = NOTE_TYPE + " > " + NotesDatabase.NUMBER_OF_NOTES_TYPES + " AND " + NOTE_RESPONDER_NAME + " IS NOT NULL " +
            " AND ";
    if(isForReport) {
      selection += NOTE_OWNER_ID + " != " + owner_id + " AND " + NOTE_OWNER_ID +
              " > 0";
    }
    else{
      selection += "(" + NOTE_OWNER_ID
              + " IS NULL OR " + NOTE_OWNER_ID +" = " + owner_id
              + " OR " + NOTE_OWNER_ID + " < 0)";
    }

    Cursor c = sqlDB.query(true, DATABASE_TABLE_NOTE, columns,
            selection,
            null,
            null,
            null,
            null,
            null
    );
    ArrayList<String> result = new ArrayList<String>();
    result.add(OWNER_ME_VALUE);
    int col_note_responder_name=c.getColumnIndex(NOTE_RESPONDER_NAME);
    for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()){
      result.add(c.getString(col_note_responder_name));
    }
    c.close();
    return  result;
  }

  /**
   * Looks up a status id by its exact text; returns -1 when none matches.
   */
  public int getStatus(String status) {
    String columns[] = new String[] {
            STATUS_ID,
            STATUS_TEXT
    };
    Cursor c = sqlDB.query(DATABASE_TABLE_STATUS, columns, STATUS_TEXT + "=?", new String[]{String.valueOf(status)}, null, null, null);
    int result = -1;
    if(c.moveToFirst())
      result=c.getInt(c.getColumnIndex(STATUS_ID));
    c.close();
    return  result;
  }

  /**
   * Only the labels are returned, in cursor order; callers needing the ids use
   * getAllTemplatesTypes.
   */
  public ArrayList<String> getTemplatesTypes() {
    String columns[] = new String[] {
            TEMPLATE_TYPE_ID,
            TEMPLATE_TYPE_TEXT
    };
    Cursor c = sqlDB.query(DATABASE_TABLE_TEMPLATES_TYPES, columns, null, null, null, null, null);
    ArrayList<String> result = new ArrayList<String>();
    int col_template_type_text=c.getColumnIndex(TEMPLATE_TYPE_TEXT);
    for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()){
      result.add(c.getString(col_template_type_text));
    }
    c.close();
    return  result;
  }

  /**
   * Always includes the general type, id 1, plus each requested id: ids 3 and 5 give a clause
   * testing 1 OR 3 OR 5. The ids are quoted literals, which SQLite converts for the integer key.
   * Duplicate ids collapse because the result is keyed by id.
   */
  public HashMap<Integer, String> getTemplatesTypes(int... ids) {
    String columns[] = new String[] {
            TEMPLATE_TYPE_ID,
            TEMPLATE_TYPE_TEXT
    };
    String where = " " + TEMPLATE_TYPE_ID + "=\"1\" ";
    for(int id : ids){
      where += " OR " + TEMPLATE_TYPE_ID + "=\"" + id + "\" ";
    }
    Cursor c = sqlDB.query(DATABASE_TABLE_TEMPLATES_TYPES, columns, where, null, null, null, null);
    HashMap<Integer, String> result = new HashMap<Integer, String>();
    int col_template_type_id=c.getColumnIndex(TEMPLATE_TYPE_ID);
    int col_template_type_text=c.getColumnIndex(TEMPLATE_TYPE_TEXT);
    for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()){
      result.put(c.getInt(col_template_type_id), c.getString(col_template_type_text));
    }
    c.close();
    return  result;
  }

  /**
   * Id-to-label map that keeps the order rows come back in, for lists where position matters.
   */
  public LinkedHashMap<Integer, String> getAllTemplatesTypes() {
    String columns[] = new String[] {
            TEMPLATE_TYPE_ID,
            TEMPLATE_TYPE_TEXT
    };
    Cursor c = sqlDB.query(DATABASE_TABLE_TEMPLATES_TYPES, columns, null, null, null, null, null);
    LinkedHashMap<Integer, String> result = new LinkedHashMap<Integer, String>();
    int col_template_type_id=c.getColumnIndex(TEMPLATE_TYPE_ID);
    int col_template_type_text=c.getColumnIndex(TEMPLATE_TYPE_TEXT);
    for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()){
      result.put(c.getInt(col_template_type_id), c.getString(col_template_type_text));
    }
    c.close();
    return  result;
  }

  public ArrayList<String> getNotesTypes() {
    String columns[] = new String[] {
            NOTE_TYPE_ID,
            NOTE_TYPE_TEXT
    };
    Cursor c = sqlDB.query(NOTES_TABLE_TYPES, columns, null, null, null, null, null);
    ArrayList<String> result = new ArrayList<String>();
    int col_note_type_text=c.getColumnIndex(NOTE_TYPE_TEXT);
    for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()){
      result.add(c.getString(col_note_type_text));
    }
    c.close();
    return  result;
  }

  /**
   * Label for one template type id; the id must exist, since moveToFirst is not checked.
   */
  public String getTemplateType(int id){
    String columns[] = new String[] {
            TEMPLATE_TYPE_ID,
            TEMPLATE_TYPE_TEXT
    };
    Cursor c = sqlDB.query(DATABASE_TABLE_TEMPLATES_TYPES, columns, TEMPLATE_TYPE_ID + "=\"" + id + "\"", null, null, null, null);
    int col_template_type_text=c.getColumnIndex(TEMPLATE_TYPE_TEXT);
    c.moveToFirst();
    String tmp = c.getString(col_template_type_text);
    c.close();
    return tmp;
  }

  /**
   * Id for an exact label; the label must exist, since moveToFirst is not checked.
   */
  public int getTemplateType(String type_text){
     String columns[] = new String[] {
             TEMPLATE_TYPE_ID,
             TEMPLATE_TYPE_TEXT
     };
    Cursor c = sqlDB.query(DATABASE_TABLE_TEMPLATES_TYPES, columns, TEMPLATE_TYPE_TEXT + "=?", new String[]{String.valueOf(type_text)}, null, null, null);
    int col_template_type_id=c.getColumnIndex(TEMPLATE_TYPE_ID);
    c.moveToFirst();
    int tmp = c.getInt(col_template_type_id);
    c.close();
    return tmp;
  }


  /**
   * Unlike getTemplateType(String), a missing label yields 0 instead of failing; 0 is not a seeded
   * note type id.
   */
  public int getNoteType(String type_text){
    String columns[] = new String[] {
            NOTE_TYPE_ID,
            NOTE_TYPE_TEXT
    };
    Cursor c = sqlDB.query(NOTES_TABLE_TYPES, columns, NOTE_TYPE_TEXT + "=?", new String[]{String.valueOf(type_text)}, null, null, null);
    int col_note_type_id=c.getColumnIndex(NOTE_TYPE_ID);
    int tmp=0;
    c.moveToFirst();
    if(!c.isAfterLast())
      tmp = c.getInt(col_note_type_id);
    c.close();
    return tmp;
  }

  /**
   * Lists note groups for one forest address, newest check date first. Rows sharing the
   * GROUP_BY_NOTES_LIST fields form one entry whose count is the number of rows; note_id, save and
   * synchro dates and owner come from one row of the group chosen by SQLite. The boolean is true
   * when that owner id equals owner_id or is zero or negative.
   */
  public ArrayList<NoteItemExtended> getNotes(String addressForest, long owner_id) {
    String columns[] = new String[] {
            NOTE_ID,
            NOTE_ADDRESS_FOREST,
            NOTE_TEXT,
            NOTE_ADD_DATE,
            NOTE_CHECK_DATE,
            NOTE_STATUS_ID,
            NOTE_TYPE,
            NOTE_SAVE_DATE,
            NOTE_SYNCHRO_DATE,
            "COUNT(*)",
            NOTE_OWNER_ID,
            NOTE_REALIZATION_DATE
    };
      Cursor c = sqlDB.query(DATABASE_TABLE_NOTE, columns, NOTE_ADDRESS_FOREST + "=?", new String[]{String.valueOf(addressForest)},
              GROUP_BY_NOTES_LIST,
              null,
              NOTE_CHECK_DATE + " DESC");
    ArrayList<NoteItemExtended> result = new ArrayList<NoteItemExtended>();
    int col_note_id=c.getColumnIndex(NOTE_ID);
    int col_note_adr=c.getColumnIndex(NOTE_ADDRESS_FOREST);
    int col_note_text=c.getColumnIndex(NOTE_TEXT);
    int col_note_add=c.getColumnIndex(NOTE_ADD_DATE);
    int col_note_check=c.getColumnIndex(NOTE_CHECK_DATE);
    int col_note_status=c.getColumnIndex(NOTE_STATUS_ID);
    int col_note_type=c.getColumnIndex(NOTE_TYPE);
    int col_note_count=c.getColumnIndex("COUNT(*)");
    int col_note_save_date=c.getColumnIndex(NOTE_SAVE_DATE);
    int col_note_synchro_date=c.getColumnIndex(NOTE_SYNCHRO_DATE);
    int col_note_owner=c.getColumnIndex(NOTE_OWNER_ID);
    int col_note_realization_date=c.getColumnIndex(NOTE_REALIZATION_DATE);
    for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()){
      NoteItemExtended notes = new NoteItemExtended(
              c.getInt(col_note_id),
              c.getString(col_note_adr),
              c.getString(col_note_text),
              c.getString(col_note_add),
              c.getString(col_note_check),
              c.getString(col_note_status),
              c.getInt(col_note_type),
              c.getInt(col_note_count),
              c.getString(col_note_save_date),
              c.getString(col_note_synchro_date),
              (c.getInt(col_note_owner) == owner_id || c.getInt(col_note_owner) <= 0),
              c.getString(col_note_realization_date)
      );
      result.add(notes);
    }
    c.close();
    return result;

  }

  /**
   * Same item shape for the notes of one stock and sub-stock pair, but without grouping, so each
   * row is its own entry.
   */
  public ArrayList<NoteItemExtended> getNotes(String stockNr, String subStockNr, long owner_id) {
    String columns[] = new String[] {
            NOTE_ID,
            NOTE_ADDRESS_FOREST,
            NOTE_TEXT,
            NOTE_ADD_DATE,
            NOTE_CHECK_DATE,
            NOTE_STATUS_ID,
            NOTE_TYPE,
            NOTE_SAVE_DATE,
            NOTE_SYNCHRO_DATE,
            NOTE_OWNER_ID,
            NOTE_REALIZATION_DATE
    };
    Cursor c = sqlDB.query(DATABASE_TABLE_NOTE, columns, NOTE_STOCK_NUMBER + "=? AND " + NOTE_SUBSTOCK_NUMBER + "=?",
            new String[]{String.valueOf(stockNr), String.valueOf(subStockNr)}, null, null, null);
    ArrayList<NoteItemExtended> result = new ArrayList<NoteItemExtended>();
    int col_note_id=c.getColumnIndex(NOTE_ID);
    int col_note_adr=c.getColumnIndex(NOTE_ADDRESS_FOREST);
    int col_note_text=c.getColumnIndex(NOTE_TEXT);
    int col_note_add=c.getColumnIndex(NOTE_ADD_DATE);
    int col_note_check=c.getColumnIndex(NOTE_CHECK_DATE);
    int col_note_status=c.getColumnIndex(NOTE_STATUS_ID);
    int col_note_type=c.getColumnIndex(NOTE_TYPE);
    // This query has no COUNT column, so that index is -1 and a fixed count of 1 is passed
    // instead.
    int col_note_count=c.getColumnIndex("COUNT(*)");
    int col_note_save_date=c.getColumnIndex(NOTE_SAVE_DATE);
    int col_note_synchro_date=c.getColumnIndex(NOTE_SYNCHRO_DATE);
    int col_note_owner=c.getColumnIndex(NOTE_OWNER_ID);
    int col_note_realization_date=c.getColumnIndex(NOTE_REALIZATION_DATE);
    for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()){
      NoteItemExtended notes = new NoteItemExtended(
              c.getInt(col_note_id),
              c.getString(col_note_adr),
              c.getString(col_note_text),
              c.getString(col_note_add),
              c.getString(col_note_check),
              c.getString(col_note_status),
              c.getInt(col_note_type),
              1,
              c.getString(col_note_save_date),
              c.getString(col_note_synchro_date),
              (c.getInt(col_note_owner) == owner_id || c.getInt(col_note_owner) <= 0),
              c.getString(col_note_realization_date)
      );
      result.add(notes);
    }
    c.close();
    return result;
  }

  /**
   * Expands one note id into its group: it reads that note's address, text, add date, check date,
   * status and type, then returns every row equal in all six, the note itself included. If the id
   * is not found the fields stay empty and the type stays -1, a type the add methods never write,
   * so the list is normally empty.
   */
  public ArrayList<NoteItemExtended> getNotes(int noteID, long owner_id){
    String columns[] = new String[] {
            NOTE_ADDRESS_FOREST,
            NOTE_TEXT,
            NOTE_ADD_DATE,
            NOTE_CHECK_DATE,
            NOTE_STATUS_ID,
            NOTE_TYPE,
    };
    Cursor c = sqlDB.query(DATABASE_TABLE_NOTE, columns, NOTE_ID +  "=\"" + noteID + "\"", null, null, null, null);
    int col_note_adr=c.getColumnIndex(NOTE_ADDRESS_FOREST);
    int col_note_text=c.getColumnIndex(NOTE_TEXT);
    int col_note_add=c.getColumnIndex(NOTE_ADD_DATE);
    int col_note_check=c.getColumnIndex(NOTE_CHECK_DATE);
    int col_note_status=c.getColumnIndex(NOTE_STATUS_ID);
    int col_note_type=c.getColumnIndex(NOTE_TYPE);
    String adr = "";
    String text = "";
    String add = "";
    String check = "";
    String status = "";
    int type = -1;
    if(c.moveToFirst()) {
      adr = c.getString(col_note_adr);
      text = c.getString(col_note_text);
      add = c.getString(col_note_add);
      check = c.getString(col_note_check);
      status = c.getString(col_note_status);
      type = c.getInt(col_note_type);
    }
    c.close();
    // The type is compared as an integer literal; the five text fields are bound as arguments.
    String where = NOTE_ADDRESS_FOREST + "=? AND " + NOTE_TEXT + "=? AND " + NOTE_ADD_DATE + "=? AND " + NOTE_CHECK_DATE + "=? AND " + NOTE_STATUS_ID + "=? AND " + NOTE_TYPE + "=" +type;
    String[] whereArgs = new String[]{
            String.valueOf(adr),
            String.valueOf(text),
            String.valueOf(add),
            String.valueOf(check),
            String.valueOf(status)
    };
    columns = new String[]{
            NOTE_ID,
            NOTE_ADDRESS_FOREST,
            NOTE_TEXT,
            NOTE_ADD_DATE,
            NOTE_CHECK_DATE,
            NOTE_STATUS_ID,
            NOTE_TYPE,
            NOTE_SAVE_DATE,
            NOTE_SYNCHRO_DATE,
            NOTE_OWNER_ID,
            NOTE_REALIZATION_DATE,
    };

    Cursor c2 = sqlDB.query(DATABASE_TABLE_NOTE, columns, where, whereArgs, null, null, null);
    ArrayList<NoteItemExtended> result = new ArrayList<NoteItemExtended>();
    // The first cursor is already closed, so the indexes are looked up again on the second one,
    // which selects more columns.
    int col_note_id=c2.getColumnIndex(NOTE_ID);
     col_note_adr=c2.getColumnIndex(NOTE_ADDRESS_FOREST);
     col_note_text=c2.getColumnIndex(NOTE_TEXT);
     col_note_add=c2.getColumnIndex(NOTE_ADD_DATE);
     col_note_check=c2.getColumnIndex(NOTE_CHECK_DATE);
     col_note_status=c2.getColumnIndex(NOTE_STATUS_ID);
     col_note_type=c2.getColumnIndex(NOTE_TYPE);
    int col_note_save_date=c2.getColumnIndex(NOTE_SAVE_DATE);
    int col_note_synchro_date=c2.getColumnIndex(NOTE_SYNCHRO_DATE);
    int col_note_owner=c2.getColumnIndex(NOTE_OWNER_ID);
    int col_note_realization_date = c2.getColumnIndex(NOTE_REALIZATION_DATE);
    for (c2.moveToFirst(); !c2.isAfterLast(); c2.moveToNext()){
      NoteItemExtended notes = new NoteItemExtended(
              c2.getInt(col_note_id),
              c2.getString(col_note_adr),
              c2.getString(col_note_text),
              c2.getString(col_note_add),
              c2.getString(col_note_check),
              c2.getString(col_note_status),
              c2.getInt(col_note_type),
              1,
              c2.getString(col_note_save_date),
              c2.getString(col_note_synchro_date),
              (c2.getInt(col_note_owner) == owner_id || c2.getInt(col_note_owner) <= 0),
              c2.getString(col_note_realization_date)
      );
      result.add(notes);
    }
    c2.close();
    return result;
  }

  /**
   * Lists note groups with a check date in the last 90 days up to today, owned by nobody, by
   * owner_id, or by a negative id. The bounds are yyyy-MM-dd strings compared lexicographically,
   * which matches date order: a note checked exactly 90 days ago falls outside because of the
   * strict >, one checked today is included, and one dated in the future is left out.
   */
  public ArrayList<NoteItem> getAllNotes(long owner_id) {
    Calendar backDate = Calendar.getInstance();
    backDate.add(Calendar.DATE, -90);
    Calendar fowardDate = Calendar.getInstance();
    SimpleDateFormat database_simple_date_format = new SimpleDateFormat(SIMPLE_DATE_FORMAT);
    String columns[] = new String[] {
            NOTE_ID,
            NOTE_ADDRESS_FOREST,
            NOTE_TEXT,
            NOTE_ADD_DATE,
            NOTE_CHECK_DATE,
            NOTE_STATUS_ID,
            NOTE_TYPE,
            "COUNT(*)",
            NOTE_SAVE_DATE,
            NOTE_SYNCHRO_DATE,
            NOTE_REALIZATION_DATE
    };
    String where = NOTE_CHECK_DATE +
            ">\"" +
            database_simple_date_format.format(backDate.getTime()) +
            "\" AND " +
            NOTE_CHECK_DATE +
            "<=\"" +
            database_simple_date_format.format(fowardDate.getTime()) +
            "\" AND (" + NOTE_OWNER_ID
            + " IS NULL OR " + NOTE_OWNER_ID +" = " + owner_id
            + " OR " + NOTE_OWNER_ID + " < 0)";
    Cursor c = sqlDB.query(DATABASE_TABLE_NOTE, columns, where, null,
            GROUP_BY_NOTES_LIST,
            null,
            NOTE_CHECK_DATE + " DESC");
    ArrayList<NoteItem> result = new ArrayList<NoteItem>();
    int col_note_id=c.getColumnIndex(NOTE_ID);
    int col_note_adr=c.getColumnIndex(NOTE_ADDRESS_FOREST);
    int col_note_text=c.getColumnIndex(NOTE_TEXT);
    int col_note_add=c.getColumnIndex(NOTE_ADD_DATE);
    int col_note_check=c.getColumnIndex(NOTE_CHECK_DATE);
    int col_note_status=c.getColumnIndex(NOTE_STATUS_ID);
    int col_note_type=c.getColumnIndex(NOTE_TYPE);
    int col_note_realization_date = c.getColumnIndex(NOTE_REALIZATION_DATE);
    int col_note_count=c.getColumnIndex("COUNT(*)");
    int col_note_save_date=c.getColumnIndex(NOTE_SAVE_DATE);
    int col_note_synchro_date=c.getColumnIndex(NOTE_SYNCHRO_DATE);
    for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()){
      NoteItem tmpItem = new NoteItem(
              c.getInt(col_note_id),
              c.getString(col_note_adr),
              c.getString(col_note_text),
              c.getString(col_note_add),
              c.getString(col_note_check),
              c.getString(col_note_status),
              c.getInt(col_note_type),
              c.getInt(col_note_count),
              c.getString(col_note_save_date),
              c.getString(col_note_synchro_date)
      );
      tmpItem.setRealizationDateText(c.getString(col_note_realization_date));
      result.add(tmpItem);
    }
    c.close();
    return result;
  }

  /**
   * Recommendation groups of the last 90 days that belong to other users: a positive owner
   * different from ownerID, the same set the report-mode lists show.
   */
  public ArrayList<NoteItem> getRecommendationNotes(long ownerID) {
    Calendar backDate = Calendar.getInstance();
    backDate.add(Calendar.DATE, -90);
    Calendar fowardDate = Calendar.getInstance();
    SimpleDateFormat database_simple_date_format = new SimpleDateFormat(SIMPLE_DATE_FORMAT);
    String columns[] = new String[] {
            NOTE_ID,
            NOTE_ADDRESS_FOREST,
            NOTE_TEXT,
            NOTE_ADD_DATE,
            NOTE_CHECK_DATE,
            NOTE_STATUS_ID,
            NOTE_TYPE,
            NOTE_SAVE_DATE,
            NOTE_SYNCHRO_DATE,
            NOTE_REALIZATION_DATE,
            "COUNT(*)"
    };
    String where = NOTE_CHECK_DATE +
            ">\"" +
            database_simple_date_format.format(backDate.getTime()) +
            "\" AND " +
            NOTE_CHECK_DATE +
            "<=\"" +
            database_simple_date_format.format(fowardDate.getTime()) +
            "\" AND " + NOTE_TYPE + " > " + NotesDatabase.NUMBER_OF_NOTES_TYPES +
            " AND " + NOTE_OWNER_ID
            + " != " + ownerID + " AND " + NOTE_OWNER_ID
            + " > 0";
    Cursor c = sqlDB.query(DATABASE_TABLE_NOTE, columns, where, null,
            GROUP_BY_NOTES_LIST,
            null,
            NOTE_CHECK_DATE + " DESC");
    ArrayList<NoteItem> result = new ArrayList<NoteItem>();
    int col_note_id=c.getColumnIndex(NOTE_ID);
    int col_note_adr=c.getColumnIndex(NOTE_ADDRESS_FOREST);
    int col_note_text=c.getColumnIndex(NOTE_TEXT);
    int col_note_add=c.getColumnIndex(NOTE_ADD_DATE);
    int col_note_check=c.getColumnIndex(NOTE_CHECK_DATE);
    int col_note_status=c.getColumnIndex(NOTE_STATUS_ID);
    int col_note_type=c.getColumnIndex(NOTE_TYPE);
    int col_note_count=c.getColumnIndex("COUNT(*)");
    int col_note_save_date=c.getColumnIndex(NOTE_SAVE_DATE);
    int col_note_synchro_date=c.getColumnIndex(NOTE_SYNCHRO_DATE);
    int col_note_realization_date = c.getColumnIndex(NOTE_REALIZATION_DATE);
    for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()){
      NoteItem tmpItem = new NoteItem(
              c.getInt(col_note_id),
              c.getString(col_note_adr),
              c.getString(col_note_text),
              c.getString(col_note_add),
              c.getString(col_note_check),
              c.getString(col_note_status),
              c.getInt(col_note_type),
              c.getInt(col_note_count),
              c.getString(col_note_save_date),
              c.getString(col_note_synchro_date)
      );
      tmpItem.setRealizationDateText(c.getString(col_note_realization_date));
      result.add(tmpItem);
    }
    c.close();
    return result;
  }

  /**
   * Builds one query from every non-empty filter and returns grouped note items. Each filter that
   * needs a value appends its placeholder and its argument at the same moment, keeping args in SQL
   * order; an empty string switches a filter off. forResponder switches from the user's own notes
   * to other users' recommendations.
   */
  public ArrayList<NoteItem> getFilteredNotes(String dateFrom, String dateTo, String year, String month, String quarter, String type, String status,
                                              String recommendation, String planPoz, String planTyp, String planGroup, String orgDocumentNr,
                                              String stockNr, String diameter, String substockNr, String recommendationDate, String realizationDate,
                                              String recommendationSended, String owner_name, String responder_name, int orderBy, boolean isAgenda, long owner_id, boolean forResponder) {
    SimpleDateFormat database_simple_date_format = new SimpleDateFormat(SIMPLE_DATE_FORMAT);
    // Year, month and quarter narrow the address pattern, each later non-empty one replacing the
    // earlier: year Y and month M give %Y-M%. The pattern is wrapped in % again when bound, and
    // the doubled signs match the same as single ones. With all three empty the bound value is %%,
    // which matches any non-NULL address.
    String adrString = "";
    if(year.length() != 0)
      adrString = "%" + year + "%";

    if(month.length() != 0)
      adrString = "%" + year + "-" + month + "%";

    if(quarter.length() != 0)
      adrString = "%" + year + "-" + month + "-" + quarter + "%";

    String sql;
    ArrayList<String> args = new ArrayList<String>();

    // Without a type filter notesTypes is not joined. With one, each note joins the label row
    // whose id is its type or its type minus 8, so one label matches both the plain and the
    // recommendation form: label id 2 matches note types 2 and 10.
    if (type.isEmpty()){
      sql = " SELECT " +
              NOTE_ID + "," +
              NOTE_ADDRESS_FOREST + "," +
              NOTE_TEXT + "," +
              NOTE_ADD_DATE +"," +
              NOTE_CHECK_DATE + "," +
              NOTE_STATUS_ID + "," +
              NOTE_REALIZATION_DATE + "," +
              DATABASE_TABLE_NOTE + "." + NOTE_TYPE + "," +
              "COUNT(*)," +
              NOTE_SAVE_DATE + "," +
              NOTE_SYNCHRO_DATE +
              " FROM " + DATABASE_TABLE_NOTE;
    } else {
      sql = " SELECT " +
              NOTE_ID + "," +
              NOTE_ADDRESS_FOREST + "," +
              NOTE_TEXT + "," +
              NOTE_ADD_DATE +"," +
              NOTE_CHECK_DATE + "," +
              NOTE_STATUS_ID + "," +
              NOTE_REALIZATION_DATE + "," +
              DATABASE_TABLE_NOTE + "." + NOTE_TYPE + "," +
              "COUNT(*)," +
              NOTE_SAVE_DATE + "," +
              NOTE_SYNCHRO_DATE +
              " FROM " + DATABASE_TABLE_NOTE +
              " JOIN " + NOTES_TABLE_TYPES +
              " ON (" + DATABASE_TABLE_NOTE + "." + NOTE_TYPE + "=" + NOTES_TABLE_TYPES+"."+NOTE_TYPE_ID +
              " OR " + DATABASE_TABLE_NOTE + "." + NOTE_TYPE + "=(" + NOTES_TABLE_TYPES+"."+NOTE_TYPE_ID + "+" + NUMBER_OF_NOTES_TYPES + "))";
    }

    sql += " where ";
    // isAgenda limits the result to recommendation types on top of everything else.
    if( isAgenda )
      sql += DATABASE_TABLE_NOTE + "." + NOTE_TYPE + " > " + NotesDatabase.NUMBER_OF_NOTES_TYPES + " AND ";

    // Responder view: recommendations whose owner is positive and different from owner_id.
    if( forResponder ) {
      sql += NOTE_ADDRESS_FOREST + " like ? " +
              "AND " + DATABASE_TABLE_NOTE + "." + NOTE_TYPE + " > " + NotesDatabase.NUMBER_OF_NOTES_TYPES +
              " AND " + NOTE_OWNER_ID + " != " + owner_id +
              " AND " + NOTE_OWNER_ID + ">0";
      args.add("%" + adrString + "%");
    }
    else{
      // Own view: notes with no owner, and when owner_id is positive also the user's own and
      // negatively owned notes.
      sql += NOTE_ADDRESS_FOREST + " like ?"
              + " AND (" + NOTE_OWNER_ID
              + " IS NULL ";
      args.add("%" + adrString + "%");
      if(owner_id > 0) {
        sql += " OR " + NOTE_OWNER_ID + " = " + owner_id
                + " OR " + NOTE_OWNER_ID + " < 0)";
      }
      else {
        sql += ")";
      }
    }

    // Bounds are parsed and formatted again, so a value SimpleDateFormat accepts in another
    // spelling is normalized to yyyy-MM-dd before the string comparison. An unparsable value only
    // prints its stack trace and leaves that bound off.
    if (!dateFrom.isEmpty()){
      try {
        sql += " and " + NOTE_CHECK_DATE + ">=\"" + database_simple_date_format.format(database_simple_date_format.parse(dateFrom))+"\"";
      } catch (ParseException e) {
        e.printStackTrace();
      }
    }
    if (!dateTo.isEmpty()){
      try {
        sql += " and " + NOTE_CHECK_DATE + "<=\"" + database_simple_date_format.format(database_simple_date_format.parse(dateTo))+"\"";
      } catch (ParseException e) {
        e.printStackTrace();
      }
    }
    if (!type.isEmpty()){
      sql += " and " + NOTES_TABLE_TYPES+"."+ NOTE_TYPE_TEXT + "=?";
      args.add(type);
    }
    if (!status.isEmpty()){
      sql += " and " + NOTE_STATUS_ID + "=?";
      args.add(status);
    }

    // The two recommendation options are recognized by their localized resource texts; any other
    // value adds no condition. The second option also keeps notes whose type is NULL.
    if (!recommendation.isEmpty()){
      if(recommendation.equals(dbContext.getResources().getString(R.string.FiltrZalecenieOption1))){
        sql += " and " + DATABASE_TABLE_NOTE + "." + NOTE_TYPE + " > " + NotesDatabase.NUMBER_OF_NOTES_TYPES;
      }
      if(recommendation.equals(dbContext.getResources().getString(R.string.FiltrZalecenieOption2))) {
        sql += " and (" + DATABASE_TABLE_NOTE + "." + NOTE_TYPE + " IS NULL OR " + DATABASE_TABLE_NOTE + "." + NOTE_TYPE + " <= " + NotesDatabase.NUMBER_OF_NOTES_TYPES + ")";
      }
    }

    // Plan year filter: the first four characters of plan_pos must equal the value.
    if (!planPoz.isEmpty()){
      sql += " and " + "substr(" + NOTE_PLAN_POZ + ", 1, 4)" + " =?";
      args.add(planPoz);
    }
    if (!planTyp.isEmpty()){
      sql += " and " + NOTE_PLAN_TYPE + "=?";
      args.add(planTyp);
    }
    if (!planGroup.isEmpty()){
      sql += " and " + NOTE_PLAN_POZ + "=?";
      args.add(planGroup);
    }

    if (!stockNr.isEmpty()){
      sql += " and " + NOTE_STOCK_NUMBER + "=?";
      args.add(stockNr);
    }
    if (!orgDocumentNr.isEmpty()){
      sql += " and " + NOTE_ORG_DOCUMENT_NUMBER + "=?";
      args.add(orgDocumentNr);
    }
    // sub_stock_nr is split by position: characters 1 to 2 are compared with diameter, and
    // characters 3 to 8 must start with substockNr. For a sub-stock value 12345678 the diameter
    // part is 12 and the number part 345678, which substockNr 34 matches.
    if (!diameter.isEmpty()){
      sql += " and " + "substr(" + NOTE_SUBSTOCK_NUMBER + ", 1, 2)" + " =?";
      args.add(diameter);
    }
    if (!substockNr.isEmpty()){
      sql += " and "+ "substr(" + NOTE_SUBSTOCK_NUMBER + ", 3, 6)" + " LIKE ?";
      args.add(substockNr + "%");
    }

    // Compared as exact strings, so the value must use the stored yyyy-MM-dd layout.
    if (!recommendationDate.isEmpty()){
      sql += " and " + RECOMMENDATION_DATE + "=?";
      args.add(recommendationDate);
    }
    if (!realizationDate.isEmpty()){
      sql += " and " + RECOMMENDATION_REALIZATION_DATE + "=?";
      args.add(realizationDate);
    }

    // Sent means synchronized in the responder view and saved in the own view; unsent means the
    // opposite, limited to recommendation types. Any other non-empty value only limits the result
    // to recommendation types.
    if(!recommendationSended.isEmpty()){
      if(recommendationSended.equals( dbContext.getResources().getString(R.string.filtr_recommendation_sended))){
        if(forResponder)
          sql += " and " + NotesDatabase.NOTE_SYNCHRO_DATE + " IS NOT NULL ";
        else
          sql += " and " + NotesDatabase.NOTE_SAVE_DATE + " IS NOT NULL ";
      }
      else if(recommendationSended.equals( dbContext.getResources().getString(R.string.filtr_recommendation_unsended))){
        if(forResponder)
          sql += " and " + NotesDatabase.NOTE_SYNCHRO_DATE + " IS NULL AND " +
                  DATABASE_TABLE_NOTE + "." + NOTE_TYPE + " > " + NotesDatabase.NUMBER_OF_NOTES_TYPES;
        else
          sql += " and " + NotesDatabase.NOTE_SAVE_DATE + " IS NULL AND " +
                  DATABASE_TABLE_NOTE + "." + NOTE_TYPE + " > " + NotesDatabase.NUMBER_OF_NOTES_TYPES;

      }
      else {
        sql += " and " + DATABASE_TABLE_NOTE + "." + NOTE_TYPE + " > " + NotesDatabase.NUMBER_OF_NOTES_TYPES;
      }
    }
    // OWNER_ME_VALUE, in any letter case, selects rows with no owner name; any other name is
    // matched exactly.
    if(!owner_name.isEmpty()){
      if(owner_name.equalsIgnoreCase(OWNER_ME_VALUE)){
        sql += " and "  + NOTE_OWNER_NAME + " IS NULL";
      }
      else {
        sql += " and " + NOTE_OWNER_NAME + "=?";
        args.add(owner_name);
      }
    }
    if(!responder_name.isEmpty()){
      if(responder_name.equalsIgnoreCase(OWNER_ME_VALUE)){
        sql += " and "  + NOTE_RESPONDER_NAME + " IS NULL";
      }
      else {
        sql += " and " + NOTE_RESPONDER_NAME + "=?";
        args.add(responder_name);
      }
    }
    // orderBy 0 and 1 sort by check date ascending or descending, 2 and 3 by address; any other
    // value leaves the order to SQLite.
    sql += " GROUP BY " + GROUP_BY_NOTES_LIST;
    if (orderBy == 0)
      sql += " ORDER BY check_date ASC";
    else if (orderBy == 1)
      sql += " ORDER BY check_date DESC";
    else if (orderBy == 2)
      sql += " ORDER BY adress_forest ASC";
    else if (orderBy == 3)
      sql += " ORDER BY adress_forest DESC";

    Cursor c = sqlDB.rawQuery(sql, args.toArray(new String[args.size()]));
    ArrayList<NoteItem> result = new ArrayList<NoteItem>();
    int col_note_id=c.getColumnIndex(NOTE_ID);
    int col_note_adr=c.getColumnIndex(NOTE_ADDRESS_FOREST);
    int col_note_text=c.getColumnIndex(NOTE_TEXT);
    int col_note_add=c.getColumnIndex(NOTE_ADD_DATE);
    int col_note_check=c.getColumnIndex(NOTE_CHECK_DATE);
    int col_note_status=c.getColumnIndex(NOTE_STATUS_ID);
    int col_note_type=c.getColumnIndex(NOTE_TYPE);
    int col_note_realization_date = c.getColumnIndex(NOTE_REALIZATION_DATE);
    int col_note_count=c.getColumnIndex("COUNT(*)");
    int col_note_save_date=c.getColumnIndex(NOTE_SAVE_DATE);
    int col_note_synchro_date=c.getColumnIndex(NOTE_SYNCHRO_DATE);
    for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()){
      NoteItem tmpItem = new NoteItem(
              c.getInt(col_note_id),
              c.getString(col_note_adr),
              c.getString(col_note_text),
              c.getString(col_note_add),
              c.getString(col_note_check),
              c.getString(col_note_status),
              c.getInt(col_note_type),
              c.getInt(col_note_count),
              c.getString(col_note_save_date),
              c.getString(col_note_synchro_date)
      );
      tmpItem.setRealizationDateText(c.getString(col_note_realization_date));
      result.add(tmpItem);
    }
    c.close();

    return result;
  }

  /**
   * Own-view form of getFilteredNotes, with forResponder false.
   */
  public ArrayList<NoteItem> getFilteredNotes(String dateFrom, String dateTo, String year, String month,String quarter, String type, String status,
                                              String recommendation, String planPoz, String planTyp, String planGroup, String orgDocumentNr,
                                              String stockNr, String diameter, String substockNr, String recommendationDate, String realizationDate,
                                              String recommendationSended, String owner_name, String responder_name, int orderBy, boolean isAgenda, long owner_id){
    return getFilteredNotes(dateFrom, dateTo, year, month, quarter, type, status, recommendation, planPoz, planTyp, planGroup, orgDocumentNr,
        stockNr, diameter, substockNr, recommendationDate, realizationDate, recommendationSended, owner_name, responder_name,
        orderBy, isAgenda, owner_id, false);
  }

  /**
   * Responder form: the same filters applied to other users' recommendations.
   */
  public ArrayList<NoteItem> getFilteredRecommendation(String dateFrom, String dateTo, String year, String month,String quarter, String type, String status,
                                                       String recommendation, String planPoz, String planTyp, String planGroup, String orgDocumentNr,
                                                       String stockNr, String diameter, String substockNr, String recommendationDate, String realizationDate,
                                                       String recommendationSended, String owner_name, String responder_name, int orderBy, boolean isAgenda, long owner_id){
    return getFilteredNotes(dateFrom, dateTo, year, month, quarter, type, status, recommendation, planPoz, planTyp, planGroup, orgDocumentNr,
            stockNr, diameter, substockNr, recommendationDate, realizationDate, recommendationSended, owner_name, responder_name,
            orderBy, isAgenda, owner_id, true);
  }

  /**
   * Every template with id, text and type, in cursor order.
   */
  public ArrayList<TemplateItem> getTemplates() {
    String columns[] = new String[] {
            TEMPLATE_ID,
            TEMPLATE_TYPE,
            TEMPLATE_TEXT
    };
    Cursor c = sqlDB.query(DATABASE_TABLE_TEMPLATES, columns, null, null, null, null, null);
    ArrayList<TemplateItem> result = new ArrayList<TemplateItem>();
    int col_template_id=c.getColumnIndex(TEMPLATE_ID);
    int col_template_type=c.getColumnIndex(TEMPLATE_TYPE);
    int col_template_text=c.getColumnIndex(TEMPLATE_TEXT);
    for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()){
      result.add(new TemplateItem(c.getInt(col_template_id), c.getString(col_template_text), c.getInt(col_template_type)));
    }
    c.close();
    return result;
  }

  /**
   * Joins the type ids with OR: types 2 and 5 give template_type = 2 OR template_type = 5. The
   * counter n reaches 0 on the last element, which ends the clause without a trailing OR.
   */
  public ArrayList<TemplateItem> getTemplates(ArrayList<Integer> types) {
    String columns[] = new String[] {
            TEMPLATE_ID,
            TEMPLATE_TYPE,
            TEMPLATE_TEXT
    };
    int n = types.size();
    String typeS = "";
    for (Integer type : types) {
      n--;
      if(n == 0)
        typeS += TEMPLATE_TYPE + " = " + type;
      else
        typeS += TEMPLATE_TYPE + " = " + type + " OR ";
    }
    Cursor c = sqlDB.query(DATABASE_TABLE_TEMPLATES, columns, typeS, null, null, null, null);
    ArrayList<TemplateItem> result = new ArrayList<TemplateItem>();
    int col_template_id=c.getColumnIndex(TEMPLATE_ID);
    int col_template_type=c.getColumnIndex(TEMPLATE_TYPE);
    int col_template_text=c.getColumnIndex(TEMPLATE_TEXT);
    for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()){
        result.add(new TemplateItem(c.getInt(col_template_id), c.getString(col_template_text), c.getInt(col_template_type)));
    }
    c.close();
    return result;
  }

  /**
   * Text search within the given types. The OR chain is parenthesized so the AND applies to all of
   * it: types 2 and 5 with search ab give (template_type = 2 OR template_type = 5) AND
   * template_text LIKE ? bound to %ab%. With no types only the LIKE test remains.
   */
  public Collection<? extends TemplateItem> getTemplates(String searchStr, ArrayList<Integer> types) {
    String columns[] = new String[] {
            TEMPLATE_ID,
            TEMPLATE_TYPE,
            TEMPLATE_TEXT
    };
    String typeS = "";
    String searchS = "";
    int n = types.size();
    if(n > 0)
      typeS = "(";
    for (Integer type : types) {
      n--;
      if(n == 0)
        typeS += TEMPLATE_TYPE + " = " + type + ")";
      else
        typeS += TEMPLATE_TYPE + " = " + type + " OR ";
    }

    if(types.size()> 0) searchS = typeS + " AND ";
    else searchS = typeS;
    searchS += " " + TEMPLATE_TEXT + " LIKE ?";
    Cursor c = sqlDB.query(DATABASE_TABLE_TEMPLATES, columns, searchS, new String[]{"%" + searchStr + "%"}, null, null, null);
    ArrayList<TemplateItem> result = new ArrayList<TemplateItem>();
    int col_template_id=c.getColumnIndex(TEMPLATE_ID);
    int col_template_type=c.getColumnIndex(TEMPLATE_TYPE);
    int col_template_text=c.getColumnIndex(TEMPLATE_TEXT);
    for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()){
        result.add(new TemplateItem(c.getInt(col_template_id), c.getString(col_template_text), c.getInt(col_template_type)));
    }
    c.close();
    return result;
  }

  /**
   * Templates of type 0 plus those of the given type id; the quoted ids are converted by SQLite
   * for the integer column.
   */
  public ArrayList<TemplateItem> getTemplatesToPosition(int position){
    String columns[] = new String[] {
            TEMPLATE_ID,
            TEMPLATE_TYPE,
            TEMPLATE_TEXT
    };
    Cursor c = sqlDB.query(DATABASE_TABLE_TEMPLATES, columns, TEMPLATE_TYPE + "=\"0\" OR " + TEMPLATE_TYPE + "=\"" + position + "\"", null, null, null, null);
    ArrayList<TemplateItem> result = new ArrayList<TemplateItem>();
    int col_template_id=c.getColumnIndex(TEMPLATE_ID);
    int col_template_type=c.getColumnIndex(TEMPLATE_TYPE);
    int col_template_text=c.getColumnIndex(TEMPLATE_TEXT);
    for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()){
      result.add(new TemplateItem(c.getInt(col_template_id), c.getString(col_template_text), c.getInt(col_template_type)));
    }
    c.close();
    return result;
  }

  /**
   * Replaces the text and type of one template, found by id.
   */
  public void editTemplate(int id, String template, int template_type) {
    ContentValues nowyWzor = new ContentValues();
    nowyWzor.put(TEMPLATE_TEXT, template);
    nowyWzor.put(TEMPLATE_TYPE, template_type);
    sqlDB.update(DATABASE_TABLE_TEMPLATES, nowyWzor, TEMPLATE_ID + "=" + id, null);
  }

  public void deleteTemplate(int id) {
    sqlDB.delete(DATABASE_TABLE_TEMPLATES, TEMPLATE_ID + "=\"" + id + "\"", null);
  }

  public void editStatus(int id, String status) {
    ContentValues nowyRekord = new ContentValues();
    nowyRekord.put(STATUS_TEXT, status);
    sqlDB.update(DATABASE_TABLE_STATUS, nowyRekord, STATUS_ID + "=" + id, null);
  }

  /**
   * Removing a status does not touch notes, which keep their status value in their own column.
   */
  public void deleteStatus(int id) {
    sqlDB.delete(DATABASE_TABLE_STATUS, STATUS_ID + "=\"" + id + "\"", null);
  }

  /**
   * Execution note: type 4 without remarks, 12 with a recommendation; it adds activity code and
   * booking date to the plan fields.
   */
  public void addNoteToExecution(String addressForest, String note, String checkDate, String statusID, String planPlos, String planType, String planGroup, String activityCode, String bookingDate, boolean isNoteWithoutRemarks, String recommendation_date) {
    ContentValues nowaNotatka = new ContentValues();
    nowaNotatka.put(NOTE_ADDRESS_FOREST, addressForest);
    nowaNotatka.put(NOTE_TEXT, note);
    nowaNotatka.put(NOTE_CHECK_DATE, checkDate);
    nowaNotatka.put(NOTE_STATUS_ID, statusID);
    if(isNoteWithoutRemarks)
      nowaNotatka.put(NOTE_TYPE, 4);
    else
    {
      nowaNotatka.put(NOTE_TYPE, 12);
      nowaNotatka.put(RECOMMENDATION_DATE, recommendation_date);
    }
    nowaNotatka.put(NOTE_PLAN_POZ, planPlos);
    nowaNotatka.put(NOTE_PLAN_TYPE, planType);
    nowaNotatka.put(NOTE_PLAN_GROUP, planGroup);
    nowaNotatka.put(NOTE_ACTIVITY, activityCode);
    nowaNotatka.put(NOTE_ACTIVITY_DATE, bookingDate);
    nowaNotatka.put(NOTE_GUID, UUID.randomUUID().toString());
    nowaNotatka.put(NOTE_DB_VERSION, DATABASE_VERSION);
    nowaNotatka.put(NOTE_VERSION, getNotesVersion());
    sqlDB.insert(DATABASE_TABLE_NOTE, null, nowaNotatka);
  }

  /**
   * Project note: type 5 or 13, with the plan fields only.
   */
  public void addNoteToProject(String addressForest, String note, String checkDate, String statusID, String planPlos, String planType, String planGroup, boolean isNoteWithoutRemarks, String recommendation_date) {
    ContentValues nowaNotatka = new ContentValues();
    nowaNotatka.put(NOTE_ADDRESS_FOREST, addressForest);
    nowaNotatka.put(NOTE_TEXT, note);
    nowaNotatka.put(NOTE_CHECK_DATE, checkDate);
    nowaNotatka.put(NOTE_STATUS_ID, statusID);
    if(isNoteWithoutRemarks)
      nowaNotatka.put(NOTE_TYPE, 5);
    else
    {
      nowaNotatka.put(NOTE_TYPE, 13);
      nowaNotatka.put(RECOMMENDATION_DATE, recommendation_date);
    }
    nowaNotatka.put(NOTE_PLAN_POZ, planPlos);
    nowaNotatka.put(NOTE_PLAN_TYPE, planType);
    nowaNotatka.put(NOTE_PLAN_GROUP, planGroup);
    nowaNotatka.put(NOTE_GUID, UUID.randomUUID().toString());
    nowaNotatka.put(NOTE_DB_VERSION, DATABASE_VERSION);
    nowaNotatka.put(NOTE_VERSION, getNotesVersion());
    sqlDB.insert(DATABASE_TABLE_NOTE, null, nowaNotatka);
  }

  /**
   * Estimation note: type 8 or 16. planType is stored as the estimation type, and the integer year
   * goes into a TEXT column, where SQLite keeps it as text.
   */
  public void addNoteToEstimation(String addressForest, String note, String checkDate, String statusID, String planType, String planGroup, int estimationYear, int agendaNumber, boolean isNoteWithoutRemarks, String recommendation_date) {
    ContentValues nowaNotatka = new ContentValues();
    nowaNotatka.put(NOTE_ADDRESS_FOREST, addressForest);
    nowaNotatka.put(NOTE_TEXT, note);
    nowaNotatka.put(NOTE_CHECK_DATE, checkDate);
    nowaNotatka.put(NOTE_STATUS_ID, statusID);
    if(isNoteWithoutRemarks)
      nowaNotatka.put(NOTE_TYPE, 8);
    else
    {
      nowaNotatka.put(NOTE_TYPE, 16);
      nowaNotatka.put(RECOMMENDATION_DATE, recommendation_date);
    }
    nowaNotatka.put(NOTE_ESTIMATION_TYPE, planType);
    nowaNotatka.put(NOTE_ESTIMATION_YEAR, estimationYear);
    nowaNotatka.put(NOTE_PLAN_GROUP, planGroup);
    nowaNotatka.put(NOTE_AGENDA_NUMBER, agendaNumber);
    nowaNotatka.put(NOTE_GUID, UUID.randomUUID().toString());
    nowaNotatka.put(NOTE_DB_VERSION, DATABASE_VERSION);
    nowaNotatka.put(NOTE_VERSION, getNotesVersion());
    sqlDB.insert(DATABASE_TABLE_NOTE, null, nowaNotatka);
  }

  /**
   * Order note: type 6 or 14, with activity code and order number besides the plan fields.
   */
  public void addNoteToOrder(String addressForest, String note, String checkDate, String statusID, String planPlos, String planType, String planGroup, String activityCode, long orderNumber, boolean isNoteWithoutRemarks, String recommendation_date) {
    ContentValues nowaNotatka = new ContentValues();
    nowaNotatka.put(NOTE_ADDRESS_FOREST, addressForest);
    nowaNotatka.put(NOTE_TEXT, note);
    nowaNotatka.put(NOTE_CHECK_DATE, checkDate);
    nowaNotatka.put(NOTE_STATUS_ID, statusID);
    if(isNoteWithoutRemarks)
      nowaNotatka.put(NOTE_TYPE, 6);
    else
    {
      nowaNotatka.put(NOTE_TYPE, 14);
      nowaNotatka.put(RECOMMENDATION_DATE, recommendation_date);
    }
    nowaNotatka.put(NOTE_PLAN_POZ, planPlos);
    nowaNotatka.put(NOTE_PLAN_TYPE, planType);
    nowaNotatka.put(NOTE_PLAN_GROUP, planGroup);
    nowaNotatka.put(NOTE_ACTIVITY, activityCode);
    nowaNotatka.put(NOTE_ORDER_NUMBER, orderNumber);
    nowaNotatka.put(NOTE_GUID, UUID.randomUUID().toString());
    nowaNotatka.put(NOTE_DB_VERSION, DATABASE_VERSION);
    nowaNotatka.put(NOTE_VERSION, getNotesVersion());
    sqlDB.insert(DATABASE_TABLE_NOTE, null, nowaNotatka);
  }

  /**
   * Compilation note: type 7 or 15, with activity code, order number and compilation number.
   */
  public void addNoteToCompilation(String addressForest, String note, String checkDate, String statusID, String planPlos, String planType, String planGroup, String activityCode, long orderNumber, long compilationNumber, boolean isNoteWithoutRemarks, String recommendation_date) {
    ContentValues nowaNotatka = new ContentValues();
    nowaNotatka.put(NOTE_ADDRESS_FOREST, addressForest);
    nowaNotatka.put(NOTE_TEXT, note);
    nowaNotatka.put(NOTE_CHECK_DATE, checkDate);
    nowaNotatka.put(NOTE_STATUS_ID, statusID);
    if(isNoteWithoutRemarks)
      nowaNotatka.put(NOTE_TYPE, 7);
    else
    {
      nowaNotatka.put(NOTE_TYPE, 15);
      nowaNotatka.put(RECOMMENDATION_DATE, recommendation_date);
    }
    nowaNotatka.put(NOTE_PLAN_POZ, planPlos);
    nowaNotatka.put(NOTE_PLAN_TYPE, planType);
    nowaNotatka.put(NOTE_PLAN_GROUP, planGroup);
    nowaNotatka.put(NOTE_ACTIVITY, activityCode);
    nowaNotatka.put(NOTE_ORDER_NUMBER, orderNumber);
    nowaNotatka.put(NOTE_COMPILATION_NUMBER, compilationNumber);
    nowaNotatka.put(NOTE_GUID, UUID.randomUUID().toString());
    nowaNotatka.put(NOTE_DB_VERSION, DATABASE_VERSION);
    nowaNotatka.put(NOTE_VERSION, getNotesVersion());
    sqlDB.insert(DATABASE_TABLE_NOTE, null, nowaNotatka);
  }

  /**
   * Stamps the current local time as the add date, in the same layout as the column default, and
   * delegates to the full overload.
   */
  public void addNoteToStorage(String addressForest, String note, String checkDate, String statusID, String planPoz, String planType, String planGroup, String stockNumber, String orgDocument, String substockNumber, float qtyBegin, float qtyStock, String artNumber, boolean isNoteWithoutRemarks, String recommendation_date) {
    Date date = new Date();
    SimpleDateFormat database_simple_date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    String currentDate = database_simple_date_format.format(date);
    addNoteToStorage(addressForest, note, checkDate,statusID,currentDate, planPoz,planType, planGroup,stockNumber, orgDocument,
            substockNumber, qtyBegin, qtyStock,artNumber, isNoteWithoutRemarks, recommendation_date);
  }

  /**
   * Storage note: type 3 or 11, with an explicit add date, stock numbers, quantities and article
   * number.
   */
  public void addNoteToStorage(String addressForest, String note, String checkDate, String statusID, String noteAddDate, String planPlos, String planType, String planGroup, String stockNumber, String orgDocument, String substockNumber, float qtyBegin, float qtyStock, String artNumber, boolean isNoteWithoutRemarks, String recommendation_date) {
    ContentValues nowaNotatka = new ContentValues();
    nowaNotatka.put(NOTE_ADDRESS_FOREST, addressForest);
    nowaNotatka.put(NOTE_TEXT, note);
    nowaNotatka.put(NOTE_CHECK_DATE, checkDate);
    nowaNotatka.put(NOTE_STATUS_ID, statusID);
    if(isNoteWithoutRemarks)
      nowaNotatka.put(NOTE_TYPE, 3);
    else
    {
      nowaNotatka.put(NOTE_TYPE, 11);
      nowaNotatka.put(RECOMMENDATION_DATE, recommendation_date);
    }
    nowaNotatka.put(NOTE_ADD_DATE, noteAddDate);
    nowaNotatka.put(NOTE_PLAN_POZ, planPlos);
    nowaNotatka.put(NOTE_PLAN_TYPE, planType);
    nowaNotatka.put(NOTE_PLAN_GROUP, planGroup);
    nowaNotatka.put(NOTE_STOCK_NUMBER, stockNumber);
    nowaNotatka.put(NOTE_ORG_DOCUMENT_NUMBER, orgDocument);
    nowaNotatka.put(NOTE_SUBSTOCK_NUMBER, substockNumber);
    nowaNotatka.put(NOTE_BEGIN_QTY, qtyBegin);
    nowaNotatka.put(NOTE_STOCK_QTY, qtyStock);
    nowaNotatka.put(NOTE_GUID, UUID.randomUUID().toString());
    nowaNotatka.put(NOTE_DB_VERSION, DATABASE_VERSION);
    nowaNotatka.put(NOTE_VERSION, getNotesVersion());
    nowaNotatka.put(NOTE_ART_NR, artNumber);
    sqlDB.insert(DATABASE_TABLE_NOTE, null, nowaNotatka);
  }

  /**
   * Edits a description note in place by note_id. The edit date carries milliseconds, which the
   * readers leave unparsed. noteType is written as given, so the caller chooses the plain or
   * recommendation form, and the recommendation date is always written, a null clearing it. GUID,
   * owner, save and synchro dates are not touched.
   */
  public void editNoteToOpisTaksacyjny(int id,String addressForest, String note, String checkDate, String statusID, int noteType, String recommendation_date) {
    ContentValues nowaNotatka = new ContentValues();
    nowaNotatka.put(NOTE_ADDRESS_FOREST, addressForest);
    nowaNotatka.put(NOTE_TEXT, note);
    nowaNotatka.put(NOTE_CHECK_DATE, checkDate);
    Date date = new Date();
    SimpleDateFormat database_simple_date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    nowaNotatka.put(NOTE_EDIT_DATE, database_simple_date_format.format(date));
    nowaNotatka.put(NOTE_STATUS_ID, statusID);
    nowaNotatka.put(NOTE_TYPE, noteType);
    nowaNotatka.put(RECOMMENDATION_DATE, recommendation_date);
    sqlDB.update(DATABASE_TABLE_NOTE, nowaNotatka, NOTE_ID + "=\"" + id + "\"", null);
  }

  /**
   * Plan edit: same rules as editNoteToOpisTaksacyjny plus the three plan fields.
   */
  public void editNoteToPlan(int id, String addressForest, String note, String checkDate, String statusID, String planPlos, String planType, String planGroup, int noteType, String recommendation_date) {
    ContentValues nowaNotatka = new ContentValues();
    nowaNotatka.put(NOTE_ADDRESS_FOREST, addressForest);
    nowaNotatka.put(NOTE_TEXT, note);
    nowaNotatka.put(NOTE_CHECK_DATE, checkDate);
    Date date = new Date();
    SimpleDateFormat database_simple_date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    nowaNotatka.put(NOTE_EDIT_DATE, database_simple_date_format.format(date));
    nowaNotatka.put(NOTE_STATUS_ID, statusID);
    nowaNotatka.put(NOTE_TYPE, noteType);
    nowaNotatka.put(RECOMMENDATION_DATE, recommendation_date);
    nowaNotatka.put(NOTE_PLAN_POZ, planPlos);
    nowaNotatka.put(NOTE_PLAN_TYPE, planType);
    nowaNotatka.put(NOTE_PLAN_GROUP, planGroup);
    sqlDB.update(DATABASE_TABLE_NOTE, nowaNotatka, NOTE_ID + "=\"" + id + "\"", null);
  }

  /**
   * Storage edit: unlike the other edit methods its edit date has no milliseconds, and the article
   * number is not written.
   */
  public void editNoteToStorage(int id, String addressForest, String note, String checkDate, String statusID, String planPlos, String planType, String planGroup, String stockNumber, String orgDocument, String substockNumber, float qtyBegin, float qtyStock, int noteType, String recommendation_date) {
    ContentValues nowaNotatka = new ContentValues();
    nowaNotatka.put(NOTE_ADDRESS_FOREST, addressForest);
    nowaNotatka.put(NOTE_TEXT, note);
    nowaNotatka.put(NOTE_CHECK_DATE, checkDate);
    Date date = new Date();
    SimpleDateFormat database_simple_date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    nowaNotatka.put(NOTE_EDIT_DATE, database_simple_date_format.format(date));
    nowaNotatka.put(NOTE_STATUS_ID, statusID);
    nowaNotatka.put(NOTE_TYPE, noteType);
    nowaNotatka.put(RECOMMENDATION_DATE, recommendation_date);
    nowaNotatka.put(NOTE_PLAN_POZ, planPlos);
    nowaNotatka.put(NOTE_PLAN_TYPE, planType);
    nowaNotatka.put(NOTE_PLAN_GROUP, planGroup);
    nowaNotatka.put(NOTE_STOCK_NUMBER, stockNumber);
    nowaNotatka.put(NOTE_ORG_DOCUMENT_NUMBER, orgDocument);
    nowaNotatka.put(NOTE_SUBSTOCK_NUMBER, substockNumber);
    nowaNotatka.put(NOTE_BEGIN_QTY, qtyBegin);
    nowaNotatka.put(NOTE_STOCK_QTY, qtyStock);
    sqlDB.update(DATABASE_TABLE_NOTE, nowaNotatka, NOTE_ID + "=\"" + id + "\"", null);
  }

  /**
   * Execution edit adds activity code and booking date to the plan edit fields.
   */
  public void editNoteToExecution(int id, String addressForest, String note, String checkDate, String statusID, String planPlos, String planType, String planGroup, String activityCode, String bookingDate, int noteType,  String recommendation_date) {
    ContentValues nowaNotatka = new ContentValues();
    nowaNotatka.put(NOTE_ADDRESS_FOREST, addressForest);
    nowaNotatka.put(NOTE_TEXT, note);
    nowaNotatka.put(NOTE_CHECK_DATE, checkDate);
    Date date = new Date();
    SimpleDateFormat database_simple_date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    nowaNotatka.put(NOTE_EDIT_DATE, database_simple_date_format.format(date));
    nowaNotatka.put(NOTE_STATUS_ID, statusID);
    nowaNotatka.put(NOTE_TYPE, noteType);
    nowaNotatka.put(RECOMMENDATION_DATE, recommendation_date);
    nowaNotatka.put(NOTE_PLAN_POZ, planPlos);
    nowaNotatka.put(NOTE_PLAN_TYPE, planType);
    nowaNotatka.put(NOTE_PLAN_GROUP, planGroup);
    nowaNotatka.put(NOTE_ACTIVITY, activityCode);
    nowaNotatka.put(NOTE_ACTIVITY_DATE, bookingDate);
    sqlDB.update(DATABASE_TABLE_NOTE, nowaNotatka, NOTE_ID + "=\"" + id + "\"", null);
  }

  /**
   * Project edit writes the same fields as the plan edit.
   */
  public void editNoteToProject(int id, String addressForest, String note, String checkDate, String statusID, String planPlos, String planType, String planGroup, int noteType, String recommendation_date) {
    ContentValues nowaNotatka = new ContentValues();
    nowaNotatka.put(NOTE_ADDRESS_FOREST, addressForest);
    nowaNotatka.put(NOTE_TEXT, note);
    nowaNotatka.put(NOTE_CHECK_DATE, checkDate);
    Date date = new Date();
    SimpleDateFormat database_simple_date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    nowaNotatka.put(NOTE_EDIT_DATE, database_simple_date_format.format(date));
    nowaNotatka.put(NOTE_STATUS_ID, statusID);
    nowaNotatka.put(NOTE_TYPE, noteType);
    nowaNotatka.put(RECOMMENDATION_DATE, recommendation_date);
    nowaNotatka.put(NOTE_PLAN_POZ, planPlos);
    nowaNotatka.put(NOTE_PLAN_TYPE, planType);
    nowaNotatka.put(NOTE_PLAN_GROUP, planGroup);
    sqlDB.update(DATABASE_TABLE_NOTE, nowaNotatka, NOTE_ID + "=\"" + id + "\"", null);
  }

  /**
   * Order edit writes plan position, plan group and order number; plan type is not part of it.
   */
  public void editNoteToOrder(int id, String addressForest, String note, String checkDate, String statusID, String planPlos, String planGroup, long orderNumber, int noteType, String recommendation_date) {
    ContentValues nowaNotatka = new ContentValues();
    nowaNotatka.put(NOTE_ADDRESS_FOREST, addressForest);
    nowaNotatka.put(NOTE_TEXT, note);
    nowaNotatka.put(NOTE_CHECK_DATE, checkDate);
    Date date = new Date();
    SimpleDateFormat database_simple_date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    nowaNotatka.put(NOTE_EDIT_DATE, database_simple_date_format.format(date));
    nowaNotatka.put(NOTE_STATUS_ID, statusID);
    nowaNotatka.put(NOTE_TYPE, noteType);
    nowaNotatka.put(RECOMMENDATION_DATE, recommendation_date);
    nowaNotatka.put(NOTE_PLAN_POZ, planPlos);
    nowaNotatka.put(NOTE_PLAN_GROUP, planGroup);
    nowaNotatka.put(NOTE_ORDER_NUMBER, orderNumber);
    sqlDB.update(DATABASE_TABLE_NOTE, nowaNotatka, NOTE_ID + "=\"" + id + "\"", null);
  }

  /**
   * Compilation edit writes activity code, order and compilation numbers besides position and
   * group.
   */
  public void editNoteToCompilation(int id, String addressForest, String note, String checkDate, String statusID, String planPlos, String planGroup, String activityCode, long orderNumber, long compilationNumber, int noteType, String recommendation_date) {
    ContentValues nowaNotatka = new ContentValues();
    nowaNotatka.put(NOTE_ADDRESS_FOREST, addressForest);
    nowaNotatka.put(NOTE_TEXT, note);
    nowaNotatka.put(NOTE_CHECK_DATE, checkDate);
    Date date = new Date();
    SimpleDateFormat database_simple_date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    nowaNotatka.put(NOTE_EDIT_DATE, database_simple_date_format.format(date));
    nowaNotatka.put(NOTE_STATUS_ID, statusID);
    nowaNotatka.put(NOTE_TYPE, noteType);
    nowaNotatka.put(RECOMMENDATION_DATE, recommendation_date);
    nowaNotatka.put(NOTE_PLAN_POZ, planPlos);
    nowaNotatka.put(NOTE_PLAN_GROUP, planGroup);
    nowaNotatka.put(NOTE_ACTIVITY, activityCode);
    nowaNotatka.put(NOTE_ORDER_NUMBER, orderNumber);
    nowaNotatka.put(NOTE_COMPILATION_NUMBER, compilationNumber);
    sqlDB.update(DATABASE_TABLE_NOTE, nowaNotatka, NOTE_ID + "=\"" + id + "\"", null);
  }

  /**
   * Estimation edit follows addNoteToEstimation's field mapping: planType into the estimation
   * type, the year into its TEXT column.
   */
  public void editNoteToEstimation(int id, String addressForest, String note, String checkDate, String statusID, String planType, String planGroup, int estimationYear, int agendaNumber, int noteType, String recommendation_date) {
    ContentValues nowaNotatka = new ContentValues();
    nowaNotatka.put(NOTE_ADDRESS_FOREST, addressForest);
    nowaNotatka.put(NOTE_TEXT, note);
    nowaNotatka.put(NOTE_CHECK_DATE, checkDate);
    Date date = new Date();
    SimpleDateFormat database_simple_date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    nowaNotatka.put(NOTE_EDIT_DATE, database_simple_date_format.format(date));
    nowaNotatka.put(NOTE_STATUS_ID, statusID);
    nowaNotatka.put(NOTE_TYPE, noteType);
    nowaNotatka.put(RECOMMENDATION_DATE, recommendation_date);
    nowaNotatka.put(NOTE_ESTIMATION_TYPE, planType);
    nowaNotatka.put(NOTE_ESTIMATION_YEAR, estimationYear);
    nowaNotatka.put(NOTE_PLAN_GROUP, planGroup);
    nowaNotatka.put(NOTE_AGENDA_NUMBER, agendaNumber);
    sqlDB.update(DATABASE_TABLE_NOTE, nowaNotatka, NOTE_ID + "=\"" + id + "\"", null);
  }

  /**
   * Loads every field of one note by id into a NoteModel. The id must exist, since the cursor is
   * read without checking moveToFirst. If a stored date cannot be parsed, the stack trace is
   * printed and null is returned; check, add, edit and save dates are only tested for NULL, so an
   * empty string there also ends in that null. The synchro date goes through parseSimpleDateFormat
   * so the SYNC_CORRUPTED marker is kept.
   */
  public NoteModel getNoteDetails(int taksID){
    String columns[] = new String[] {
            NOTE_ID,
            NOTE_ADDRESS_FOREST,
            NOTE_TEXT,
            NOTE_CHECK_DATE,
            NOTE_ADD_DATE,
            NOTE_EDIT_DATE,
            NOTE_STATUS_ID,
            NOTE_TYPE,
            NOTE_PLAN_POZ,
            NOTE_PLAN_TYPE,
            NOTE_PLAN_GROUP,
            NOTE_STOCK_NUMBER,
            NOTE_ORG_DOCUMENT_NUMBER,
            NOTE_SUBSTOCK_NUMBER,
            NOTE_BEGIN_QTY,
            NOTE_STOCK_QTY,
            NOTE_CONTR_QTY,
            NOTE_CONTR_LENGHT,
            NOTE_CONTR_WIDTH,
            NOTE_CONTR_HEIGHT,
            NOTE_ACTIVITY,
            NOTE_ACTIVITY_DATE,
            NOTE_ESTIMATION_TYPE,
            NOTE_ESTIMATION_YEAR,
            NOTE_AGENDA_NUMBER,
            NOTE_ORDER_NUMBER,
            NOTE_COMPILATION_NUMBER,
            NOTE_ART_NR,
            NOTE_SAVE_DATE,
            NOTE_SYNCHRO_DATE,
            NOTE_GUID,
            NOTE_RECOMMENDATION_DATE,
            RECOMMENDATION_REALIZATION_DATE,
            NOTE_REALIZATION_STATUS,
            RECOMMENDATION_REALIZATION_NOTE,
            NOTE_OWNER_ID,
            NOTE_OWNER_NAME,
            NOTE_RESPONDER_NAME
    };

    Cursor c = sqlDB.query(DATABASE_TABLE_NOTE, columns, NOTE_ID + "=\"" + taksID + "\"", null, null, null, null);

    try {
      c.moveToFirst();
      int col_note_id = c.getColumnIndex(NOTE_ID);
      int col_note_adr = c.getColumnIndex(NOTE_ADDRESS_FOREST);
      int col_note_text = c.getColumnIndex(NOTE_TEXT);
      int col_note_check = c.getColumnIndex(NOTE_CHECK_DATE);
      int col_note_add_date = c.getColumnIndex(NOTE_ADD_DATE);
      int col_note_edit_date = c.getColumnIndex(NOTE_EDIT_DATE);
      int col_note_status = c.getColumnIndex(NOTE_STATUS_ID);
      int col_note_type = c.getColumnIndex(NOTE_TYPE);
      int col_note_plan_poz = c.getColumnIndex(NOTE_PLAN_POZ);
      int col_note_plan_type = c.getColumnIndex(NOTE_PLAN_TYPE);
      int col_note_plan_group = c.getColumnIndex(NOTE_PLAN_GROUP);
      int col_note_stock_nr = c.getColumnIndex(NOTE_STOCK_NUMBER);
      int col_note_org_doc_nr = c.getColumnIndex(NOTE_ORG_DOCUMENT_NUMBER);
      int col_note_sub_stock_nr = c.getColumnIndex(NOTE_SUBSTOCK_NUMBER);
      int col_note_begin_qty = c.getColumnIndex(NOTE_BEGIN_QTY);
      int col_note_stock_qty = c.getColumnIndex(NOTE_STOCK_QTY);
      int col_note_contr_qty = c.getColumnIndex(NOTE_CONTR_QTY);
      int col_note_contr_lenght = c.getColumnIndex(NOTE_CONTR_LENGHT);
      int col_note_contr_width = c.getColumnIndex(NOTE_CONTR_WIDTH);
      int col_note_contr_height = c.getColumnIndex(NOTE_CONTR_HEIGHT);
      int col_note_activity = c.getColumnIndex(NOTE_ACTIVITY);
      int col_note_booking = c.getColumnIndex(NOTE_ACTIVITY_DATE);
      int col_note_estimation_type = c.getColumnIndex(NOTE_ESTIMATION_TYPE);
      int col_note_estimation_year = c.getColumnIndex(NOTE_ESTIMATION_YEAR);
      int col_note_agenda_nr = c.getColumnIndex(NOTE_AGENDA_NUMBER);
      int col_note_order_nr = c.getColumnIndex(NOTE_ORDER_NUMBER);
      int col_note_compilation_nr = c.getColumnIndex(NOTE_COMPILATION_NUMBER);
      int col_note_art_nr = c.getColumnIndex(NOTE_ART_NR);
      int col_note_save_date = c.getColumnIndex(NOTE_SAVE_DATE);
      int col_note_synchro_date = c.getColumnIndex(NOTE_SYNCHRO_DATE);
      int col_note_guid = c.getColumnIndex(NOTE_GUID);
      int col_note_recommendation_date = c.getColumnIndex(NOTE_RECOMMENDATION_DATE);
      int col_note_realization_date = c.getColumnIndex(RECOMMENDATION_REALIZATION_DATE);
      int col_note_realization_status = c.getColumnIndex(NOTE_REALIZATION_STATUS);
      int col_note_realization_text = c.getColumnIndex(RECOMMENDATION_REALIZATION_NOTE);
      int col_note_owner = c.getColumnIndex(NOTE_OWNER_ID);
      int col_note_owner_name = c.getColumnIndex(NOTE_OWNER_NAME);
      int col_note_responder_name = c.getColumnIndex(NOTE_RESPONDER_NAME);

      NoteModel note = null;

      int id = c.getInt(col_note_id);
      String forest = c.getString(col_note_adr);
      String text = c.getString(col_note_text);
      Date check = (c.getString(col_note_check) == null) ? null : new SimpleDateFormat(SIMPLE_DATE_FORMAT).parse(c.getString(col_note_check));
      Date add_date = (c.getString(col_note_add_date) == null) ? null : new SimpleDateFormat(SIMPLE_DATE_FORMAT_WITH_TIME).parse(c.getString(col_note_add_date));
      Date edit_date = (c.getString(col_note_edit_date) == null) ? null : new SimpleDateFormat(SIMPLE_DATE_FORMAT_WITH_TIME).parse(c.getString(col_note_edit_date));
      String status_id = c.getString(col_note_status);
      int type = c.getInt(col_note_type);
      String plan_poz = c.getString(col_note_plan_poz);
      String plan_type = c.getString(col_note_plan_type);
      String plan_group = c.getString(col_note_plan_group);
      String stock_nr = c.getString(col_note_stock_nr);
      String org_doc_nr = c.getString(col_note_org_doc_nr);
      String sub_stock_nr = c.getString(col_note_sub_stock_nr);
      float begin_qty = c.getFloat(col_note_begin_qty);
      float stock_qty = c.getFloat(col_note_stock_qty);
      float contr_qty = c.getFloat(col_note_contr_qty);
      float contr_lenght = c.getFloat(col_note_contr_lenght);
      float contr_width = c.getFloat(col_note_contr_width);
      float contr_height = c.getFloat(col_note_contr_height);
      String activity = c.getString(col_note_activity);
      String booking = c.getString(col_note_booking);
      String estimation_type = c.getString(col_note_estimation_type);
      String estimation_year = c.getString(col_note_estimation_year);
      int agenda_nr = c.getInt(col_note_agenda_nr);
      long order_nr = c.getLong(col_note_order_nr);
      long compilation_nr = c.getLong(col_note_compilation_nr);
      String art_nr = c.getString(col_note_art_nr);
      Date save_date = (c.getString(col_note_save_date) == null) ? null : new SimpleDateFormat(SIMPLE_DATE_FORMAT_WITH_TIME).parse(c.getString(col_note_save_date));
      Date synchro_date = parseSimpleDateFormat((c.getString(col_note_synchro_date)));
      String guid = c.getString(col_note_guid);
      Date recommendation_date = (c.getString(col_note_recommendation_date) == null || c.getString(col_note_recommendation_date).isEmpty())
              ? null
              : new SimpleDateFormat(SIMPLE_DATE_FORMAT).parse(c.getString(col_note_recommendation_date));
      Date realization_date = (c.getString(col_note_realization_date) == null || c.getString(col_note_realization_date).isEmpty())
              ? null
              : new SimpleDateFormat(SIMPLE_DATE_FORMAT).parse(c.getString(col_note_realization_date));
      String note_realization_status = c.getString(col_note_realization_status);
      String note_recommendation_text = c.getString(col_note_realization_text);
      long note_owner = c.getLong(col_note_owner);
      String owner_name = c.getString(col_note_owner_name);
      String responder_name = c.getString(col_note_responder_name);

      note = new NoteModel(id, forest, text, check, add_date, edit_date, type, status_id, plan_poz, plan_type, plan_group,
              stock_nr, org_doc_nr, sub_stock_nr, begin_qty, stock_qty, contr_qty, contr_lenght, contr_width,
              contr_height, activity, booking, estimation_type, estimation_year, agenda_nr, order_nr, compilation_nr,
              art_nr, save_date, synchro_date, guid, recommendation_date, realization_date, note_realization_status, note_recommendation_text,
              note_owner, owner_name, responder_name);

      return note;
    } catch (ParseException e) {
      e.printStackTrace();
    }
    finally {
      c.close();
    }
    return null;
  }

  /**
   * Parses a full timestamp; NULL or empty gives null. If parsing fails and the text is the
   * SYNC_CORRUPTED marker in any case, the result is the largest Date, which sorts after every
   * real timestamp; other unparsable text yields null.
   */
  private Date parseSimpleDateFormat(String date){
    try {
      if(StringUtils.isNullOrEmpty( date ) )
        return null ;
      return new SimpleDateFormat(SIMPLE_DATE_FORMAT_WITH_TIME).parse(date);
    } catch (ParseException e) {
      if(!StringUtils.isNullOrEmpty( date ) &&
              date.equalsIgnoreCase(SYNC_CORRUPTED)) {
        return new Date(Long.MAX_VALUE);
      }
    }
    return null;
  }

  /**
   * Export of specific notes together with their groups, without a type condition.
   */
  public ArrayList<NoteModel> getNotesForExport(ArrayList<Integer> notesIDs, int includeRecommendations) {
    return getNotesForExport(notesIDs, null, includeRecommendations);
  }

  /**
   * Export of all notes of one category, without an id list.
   */
  public ArrayList<NoteModel> getNotesForExport(int type, int includeRecommendations) {
    return getNotesForExport(null, type, includeRecommendations);
  }

  /**
   * Builds the export list in two steps. With ids, it first collects every row whose address,
   * text, add date, check date, status and type each occur among the selected notes, so copies of
   * a selected note across stock rows are exported too; each column is tested on its own, so a row
   * can also match by mixing values of two selected notes. Then the type choice and recommendation
   * range are applied and every column is read into a NoteModel.
   */
  public ArrayList<NoteModel> getNotesForExport(ArrayList<Integer> notesIDs, Integer type, int includeRecommendations) {
    String where = "";
    if(notesIDs != null) {
      String whereID = NOTE_ID + " IN (";
      int n = notesIDs.size();
      // n counts down to 0 on the last id, which closes the list: ids 4 and 9 give note_id IN
      // (4,9).
      for (Integer id : notesIDs) {
        n--;
        if(n == 0)
          whereID += String.valueOf(id) + ")";
        else
          whereID += String.valueOf(id) + ",";
      }
      // An empty id list is closed at once; SQLite accepts the empty IN () list, which matches
      // nothing.
      if (notesIDs.isEmpty()) whereID += ")";
      String sql = "SELECT DISTINCT F." + NOTE_ID +
              " FROM " + DATABASE_TABLE_NOTE + " AS F " +
              "WHERE " + "F." + NOTE_ADDRESS_FOREST + " IN ( SELECT " + NOTE_ADDRESS_FOREST + " FROM " + DATABASE_TABLE_NOTE + " WHERE " + whereID + ") AND " +
              "F." + NOTE_TEXT + " IN ( SELECT " + NOTE_TEXT + " FROM " + DATABASE_TABLE_NOTE + " WHERE " + whereID + ") AND " +
              "F." + NOTE_ADD_DATE + " IN ( SELECT " + NOTE_ADD_DATE + " FROM " + DATABASE_TABLE_NOTE + " WHERE " + whereID + ") AND " +
              "F." + NOTE_CHECK_DATE + " IN ( SELECT " + NOTE_CHECK_DATE + " FROM " + DATABASE_TABLE_NOTE + " WHERE " + whereID + ") AND " +
              "F." + NOTE_STATUS_ID + " IN ( SELECT " + NOTE_STATUS_ID + " FROM " + DATABASE_TABLE_NOTE + " WHERE " + whereID + ") AND " +
              "F." + NOTE_TYPE + " IN ( SELECT " + NOTE_TYPE + " FROM " + DATABASE_TABLE_NOTE + " WHERE " + whereID + ")";
      Log.d(TAG, sql);
      Cursor idCursor = sqlDB.rawQuery(sql, null);
      StringBuilder listID = new StringBuilder();
      listID.append(NOTE_ID + " IN (");
      int l = idCursor.getCount();
      for (idCursor.moveToFirst(); !idCursor.isAfterLast(); idCursor.moveToNext()) {
        l--;
        if(l == 0)
          listID.append(idCursor.getInt(0) + ")");
        else
          listID.append(idCursor.getInt(0) + ",");
      }
      // With no matching rows the list is closed empty as well, so the final filter selects
      // nothing.
      if (idCursor.getCount() == 0) listID.append(")");
      idCursor.close();
      where += listID.toString();
    }

    if(type != null) {
      if(!where.isEmpty()) where += " AND ";
      // includeRecommendations 0 keeps the plain type, 1 the recommendation type (type plus 8),
      // any other value both: type 3 with value 2 gives note_type="11" OR note_type="3".
      if(includeRecommendations == 0)
        where = NOTE_TYPE + "=\"" + type + "\"";
      else if(includeRecommendations == 1)
        where = NOTE_TYPE + "=\"" + (type + NotesDatabase.NUMBER_OF_NOTES_TYPES) + "\"";
      else
        where = NOTE_TYPE + "=\"" + (type + NotesDatabase.NUMBER_OF_NOTES_TYPES) + "\"" + " OR " +
          NOTE_TYPE + "=\"" + type + "\"";
    }

    // Values 0 and 1 also restrict the rows to the matching type range; other values allow every
    // type.
    if(includeRecommendations == 0) {
      if(!where.isEmpty()) where += " AND ";
      where += NOTE_TYPE + " <= " + NotesDatabase.NUMBER_OF_NOTES_TYPES;
    }
    else if(includeRecommendations == 1) {
      if(!where.isEmpty()) where += " AND ";
      where += NOTE_TYPE + " > " + NotesDatabase.NUMBER_OF_NOTES_TYPES;
    }

    String columns[] = new String[] {
            NOTE_ID,
            NOTE_ADDRESS_FOREST,
            NOTE_TEXT,
            NOTE_CHECK_DATE,
            NOTE_ADD_DATE,
            NOTE_EDIT_DATE,
            NOTE_STATUS_ID,
            NOTE_TYPE,
            NOTE_PLAN_POZ,
            NOTE_PLAN_TYPE,
            NOTE_PLAN_GROUP,
            NOTE_STOCK_NUMBER,
            NOTE_ORG_DOCUMENT_NUMBER,
            NOTE_SUBSTOCK_NUMBER,
            NOTE_BEGIN_QTY,
            NOTE_STOCK_QTY,
            NOTE_CONTR_QTY,
            NOTE_CONTR_LENGHT,
            NOTE_CONTR_WIDTH,
            NOTE_CONTR_HEIGHT,
            NOTE_ACTIVITY,
            NOTE_ACTIVITY_DATE,
            NOTE_ESTIMATION_TYPE,
            NOTE_ESTIMATION_YEAR,
            NOTE_AGENDA_NUMBER,
            NOTE_ORDER_NUMBER,
            NOTE_COMPILATION_NUMBER,
            NOTE_ART_NR,
            NOTE_SAVE_DATE,
            NOTE_SYNCHRO_DATE,
            NOTE_GUID,
            NOTE_RECOMMENDATION_DATE,
            RECOMMENDATION_REALIZATION_DATE,
            NOTE_REALIZATION_STATUS,
            RECOMMENDATION_REALIZATION_NOTE,
            NOTE_OWNER_ID,
            NOTE_OWNER_NAME,
            NOTE_RESPONDER_NAME
    };
    Log.d(TAG, where);
    Cursor c = sqlDB.query(DATABASE_TABLE_NOTE, columns, where, null, null, null, null);

    int col_note_id=c.getColumnIndex(NOTE_ID);
    int col_note_adr=c.getColumnIndex(NOTE_ADDRESS_FOREST);
    int col_note_text=c.getColumnIndex(NOTE_TEXT);
    int col_note_check=c.getColumnIndex(NOTE_CHECK_DATE);
    int col_note_add_date=c.getColumnIndex(NOTE_ADD_DATE);
    int col_note_edit_date=c.getColumnIndex(NOTE_EDIT_DATE);
    int col_note_status=c.getColumnIndex(NOTE_STATUS_ID);
    int col_note_type=c.getColumnIndex(NOTE_TYPE);
    int col_note_plan_poz=c.getColumnIndex(NOTE_PLAN_POZ);
    int col_note_plan_type=c.getColumnIndex(NOTE_PLAN_TYPE);
    int col_note_plan_group=c.getColumnIndex(NOTE_PLAN_GROUP);
    int col_note_stock_nr=c.getColumnIndex(NOTE_STOCK_NUMBER);
    int col_note_org_doc_nr=c.getColumnIndex(NOTE_ORG_DOCUMENT_NUMBER);
    int col_note_sub_stock_nr=c.getColumnIndex(NOTE_SUBSTOCK_NUMBER);
    int col_note_begin_qty=c.getColumnIndex(NOTE_BEGIN_QTY);
    int col_note_stock_qty=c.getColumnIndex(NOTE_STOCK_QTY);
    int col_note_contr_qty=c.getColumnIndex(NOTE_CONTR_QTY);
    int col_note_contr_lenght=c.getColumnIndex(NOTE_CONTR_LENGHT);
    int col_note_contr_width=c.getColumnIndex(NOTE_CONTR_WIDTH);
    int col_note_contr_height=c.getColumnIndex(NOTE_CONTR_HEIGHT);
    int col_note_activity=c.getColumnIndex(NOTE_ACTIVITY);
    int col_note_booking=c.getColumnIndex(NOTE_ACTIVITY_DATE);
    int col_note_estimation_type=c.getColumnIndex(NOTE_ESTIMATION_TYPE);
    int col_note_estimation_year=c.getColumnIndex(NOTE_ESTIMATION_YEAR);
    int col_note_agenda_nr=c.getColumnIndex(NOTE_AGENDA_NUMBER);
    int col_note_order_nr=c.getColumnIndex(NOTE_ORDER_NUMBER);
    int col_note_compilation_nr=c.getColumnIndex(NOTE_COMPILATION_NUMBER);
    int col_note_art_nr=c.getColumnIndex(NOTE_ART_NR);
    int col_note_save_date=c.getColumnIndex(NOTE_SAVE_DATE);
    int col_note_synchro_date=c.getColumnIndex(NOTE_SYNCHRO_DATE);
    int col_note_guid=c.getColumnIndex(NOTE_GUID);
    int col_note_recommendation_date=c.getColumnIndex(NOTE_RECOMMENDATION_DATE);
    int col_note_realization_date=c.getColumnIndex(NOTE_REALIZATION_DATE);
    int col_note_realization_status=c.getColumnIndex(NOTE_REALIZATION_STATUS);
    int col_note_realization_text=c.getColumnIndex(NOTE_REALIZATION_TEXT);
    int col_note_realization_owner=c.getColumnIndex(NOTE_OWNER_ID);
    int col_note_responder_name=c.getColumnIndex(NOTE_RESPONDER_NAME);
    int col_note_owner_name=c.getColumnIndex(NOTE_OWNER_NAME);

    ArrayList<NoteModel> noteModels = new ArrayList<>();
    try {
      // A ParseException ends the loop; the notes read before it are still returned.
      for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
        int id = c.getInt(col_note_id);
        String forest = c.getString(col_note_adr);
        String text = c.getString(col_note_text);
        Date check = (StringUtils.isNullOrEmpty(c.getString(col_note_check))) ? null : new SimpleDateFormat(SIMPLE_DATE_FORMAT).parse(c.getString(col_note_check));
        Date add_date = (StringUtils.isNullOrEmpty(c.getString(col_note_add_date))) ? null : new SimpleDateFormat(SIMPLE_DATE_FORMAT_WITH_TIME).parse(c.getString(col_note_add_date));
        Date edit_date = (StringUtils.isNullOrEmpty(c.getString(col_note_edit_date))) ? null : new SimpleDateFormat(SIMPLE_DATE_FORMAT_WITH_TIME).parse(c.getString(col_note_edit_date));
        String status_id = c.getString(col_note_status);
        int note_type = c.getInt(col_note_type);
        String plan_poz = c.getString(col_note_plan_poz);
        String plan_type = c.getString(col_note_plan_type);
        String plan_group = c.getString(col_note_plan_group);
        String stock_nr = c.getString(col_note_stock_nr);
        String org_doc_nr = c.getString(col_note_org_doc_nr);
        String sub_stock_nr = c.getString(col_note_sub_stock_nr);
        float begin_qty = c.getFloat(col_note_begin_qty);
        float stock_qty = c.getFloat(col_note_stock_qty);
        float contr_qty = c.getFloat(col_note_contr_qty);
        float contr_lenght = c.getFloat(col_note_contr_lenght);
        float contr_width = c.getFloat(col_note_contr_width);
        float contr_height = c.getFloat(col_note_contr_height);
        String activity = c.getString(col_note_activity);
        String booking = c.getString(col_note_booking);
        String estimation_type = c.getString(col_note_estimation_type);
        String estimation_year = c.getString(col_note_estimation_year);
        int agenda_nr = c.getInt(col_note_agenda_nr);
        long order_nr = c.getLong(col_note_order_nr);
        long compilation_nr = c.getLong(col_note_compilation_nr);
        String art_nr = c.getString(col_note_art_nr);
        Date save_date = (StringUtils.isNullOrEmpty(c.getString(col_note_save_date))) ? null : new SimpleDateFormat(SIMPLE_DATE_FORMAT_WITH_TIME).parse(c.getString(col_note_save_date));
        Date synchro_date = parseSimpleDateFormat(c.getString(col_note_synchro_date));
        String guid = c.getString(col_note_guid);
        Date recommendation_date = (StringUtils.isNullOrEmpty(c.getString(col_note_recommendation_date))) ? null : new SimpleDateFormat(SIMPLE_DATE_FORMAT).parse(c.getString(col_note_recommendation_date));
        Date realization_date = (StringUtils.isNullOrEmpty(c.getString(col_note_realization_date))) ? null : new SimpleDateFormat(SIMPLE_DATE_FORMAT).parse(c.getString(col_note_realization_date));
        String note_realization_status = c.getString(col_note_realization_status);
        String note_recommendation_text = c.getString(col_note_realization_text);
        long note_owner = c.getLong(col_note_realization_owner);
        String note_owner_name = c.getString(col_note_owner_name);
        String note_responder_name = c.getString(col_note_responder_name);
        NoteModel note = new NoteModel(id, forest, text, check, add_date, edit_date, note_type, status_id, plan_poz, plan_type, plan_group,
                stock_nr, org_doc_nr, sub_stock_nr, begin_qty, stock_qty, contr_qty, contr_lenght, contr_width,
                contr_height, activity, booking, estimation_type, estimation_year, agenda_nr, order_nr, compilation_nr,
                art_nr, save_date,synchro_date, guid, recommendation_date, realization_date, note_realization_status, note_recommendation_text,
                note_owner, note_owner_name, note_responder_name);
        noteModels.add(note);
      }
    }catch (ParseException e) {
      e.printStackTrace();
    }
    c.close();

    return noteModels;
  }

  /**
   * Forest addresses for filter lists, one entry per note row rather than distinct values. Report
   * mode takes other users' positive owner ids, otherwise rows with no, own or negative owner.
   */
  public ArrayList<String> getAddress(boolean isForReport, long owner_id) {

    String where = "";

    if(isForReport)
      where += NOTE_OWNER_ID
              + " != " + owner_id + " AND " + NOTE_OWNER_ID
              + " > 0";
    else
      where += NOTE_OWNER_ID + " IS NULL OR " + NOTE_OWNER_ID
              + " = " + owner_id + " OR " + NOTE_OWNER_ID + " < 0";

    String columns[] = new String[] {
            NOTE_ADDRESS_FOREST
    };
    Cursor c = sqlDB.query(DATABASE_TABLE_NOTE, columns, where, null, null, null, null);
    ArrayList<String> result = new ArrayList<String>();
    int col_note_adr=c.getColumnIndex(NOTE_ADDRESS_FOREST);
    for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()){
      result.add(c.getString(col_note_adr));
    }
    c.close();
    return result;
  }

  /**
   * Distinct plan years, the first four characters of plan_pos, in order of first appearance;
   * every non-null plan_pos must be at least four characters long for substring to succeed.
   */
  public ArrayList<String> getPlanYear(boolean isForReport, long owner_id) {
    String columns[] = new String[] {
            NOTE_PLAN_POZ
    };
    String where = "";

    if(isForReport)
      where += NOTE_OWNER_ID
              + " != " + owner_id + " AND " + NOTE_OWNER_ID
              + " > 0";
    else
      where += NOTE_OWNER_ID + " IS NULL OR " + NOTE_OWNER_ID
              + " = " + owner_id + " OR " + NOTE_OWNER_ID + " < 0";

    Cursor c = sqlDB.query(DATABASE_TABLE_NOTE, columns, where, null, null, null, null);
    ArrayList<String> result = new ArrayList<String>();
    int col_note_plan=c.getColumnIndex(NOTE_PLAN_POZ);
    for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()){
      if(c.getString(col_note_plan)!=null && !result.contains(c.getString(col_note_plan).substring(0,4))) {
        result.add(c.getString(col_note_plan).substring(0,4));
      }
    }
    c.close();
    return result;
  }

  /**
   * Distinct non-null plan types, deduplicated in Java in order of first appearance, with the same
   * owner rules as getAddress.
   */
  public ArrayList<String> getPlanType(boolean isForReport, long owner_id){
    String columns[] = new String[] {
            NOTE_PLAN_TYPE
    };
    String where = "";

    if(isForReport)
      where += NOTE_OWNER_ID
              + " != " + owner_id + " AND " + NOTE_OWNER_ID
              + " > 0";
    else
      where += NOTE_OWNER_ID + " IS NULL OR " + NOTE_OWNER_ID
              + " = " + owner_id + " OR " + NOTE_OWNER_ID + " < 0";

    Cursor c = sqlDB.query(DATABASE_TABLE_NOTE, columns, where, null, null, null, null);
    ArrayList<String> result = new ArrayList<String>();
    int col_note_plan=c.getColumnIndex(NOTE_PLAN_TYPE);
    for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()){
      if(c.getString(col_note_plan)!=null && !result.contains(c.getString(col_note_plan))) {
        result.add(c.getString(col_note_plan));
      }
    }
    c.close();
    return result;
  }

  /**
   * Distinct plan positions, optionally limited to those whose first four characters match
   * searchValue with LIKE; without wildcards that is an equality test that ignores ASCII letter
   * case.
   */
  public ArrayList<String> getPlanPoz(String searchValue, boolean isForReport, long owner_id) {
    ArrayList<String> result = new ArrayList<String>();
    String sql =  " SELECT DISTINCT " + NOTE_PLAN_POZ + " from " + DATABASE_TABLE_NOTE;

    if (searchValue.length() != 0)
      sql += " where " + "substr("  + NOTE_PLAN_POZ + ", 1, 4)" + " like  ?";

    String ownerWhere;
    if(isForReport)
      ownerWhere = NOTE_OWNER_ID
              + " != " + owner_id + " AND " + NOTE_OWNER_ID
              + " > 0";
    else
      ownerWhere = NOTE_OWNER_ID + " IS NULL OR " + NOTE_OWNER_ID
              + " = " + owner_id + " OR " + NOTE_OWNER_ID + " < 0";
    // the year filter already opened the WHERE clause
    sql += (searchValue.length() != 0 ? " AND (" : " WHERE (") + ownerWhere + ")";

    Cursor c2 = sqlDB.rawQuery(sql, searchValue.length() != 0 ? new String[]{searchValue} : null);
    int col_note_plan_poz = c2.getColumnIndex(NOTE_PLAN_POZ);
    for (c2.moveToFirst(); !c2.isAfterLast(); c2.moveToNext()) {
        if(c2.getString(col_note_plan_poz)!= null)
          result.add(c2.getString(col_note_plan_poz));
    }
    c2.close();
    return result;
  }

  /**
   * Distinct diameter codes, the first two characters of sub_stock_nr, with the same owner rules
   * as the other list helpers; NULL prefixes are skipped.
   */
  public ArrayList<String> getWoodDiameters(boolean isForReport, long owner_id) {
    ArrayList<String> result = new ArrayList<String>();
    String sql =  " SELECT DISTINCT substr(" + NOTE_SUBSTOCK_NUMBER +", 1, 2)" + " from " + DATABASE_TABLE_NOTE;

    if(isForReport)
      sql+= " WHERE " + NOTE_OWNER_ID
              + " != " + owner_id + " AND " + NOTE_OWNER_ID
              + " > 0";
    else
      sql += " WHERE " + NOTE_OWNER_ID + " IS NULL OR " + NOTE_OWNER_ID
              + " = " + owner_id + " OR " + NOTE_OWNER_ID + " < 0";

    Cursor c2 = sqlDB.rawQuery(sql, null);
    for (c2.moveToFirst(); !c2.isAfterLast(); c2.moveToNext()) {
      if(c2.getString(0)!= null)
        result.add(c2.getString(0));
    }
    c2.close();
    return result;
  }

  /**
   * Distinct number parts of sub_stock_nr, characters 3 to 8, optionally only for one diameter
   * prefix; no owner condition applies here.
   */
  public ArrayList<String> getWoodNumbers(String diameter) {
    ArrayList<String> result = new ArrayList<String>();
    String sql =  " SELECT DISTINCT substr(" + NOTE_SUBSTOCK_NUMBER +", 3, 6)" + " from " + DATABASE_TABLE_NOTE;

    if (diameter.length() != 0)
      sql += " where " + "substr("  + NOTE_SUBSTOCK_NUMBER + ", 1, 2)" + " =?";

    Cursor c2 = sqlDB.rawQuery(sql, diameter.length() != 0 ? new String[]{diameter} : null);
    for (c2.moveToFirst(); !c2.isAfterLast(); c2.moveToNext()){
      if(c2.getString(0)!= null)
        result.add(c2.getString(0));
    }
    c2.close();
    return result;
  }

  /**
   * Deletes a single row by id; the other rows of its group stay.
   */
  public void deleteNote(int noteID) {
    sqlDB.delete(DATABASE_TABLE_NOTE, NOTE_ID + "=\"" + noteID + "\"", null);
  }

  /**
   * Deletes every row of a note group, identified by the same six fields getNotes(int, long)
   * groups on. The type goes in as an integer literal; the other fields are bound.
   */
  public void deleteNotes(String forest, String note, int noteType, String addDate, String checkDate, String statusId){
      String where =  NotesDatabase.NOTE_ADDRESS_FOREST + " = ? AND " +
                      NotesDatabase.NOTE_TEXT + " = ? AND " +
                      NotesDatabase.NOTE_TYPE + " = " + noteType + " AND " +
                      NotesDatabase.NOTE_ADD_DATE + " = ? AND " +
                      NotesDatabase.NOTE_CHECK_DATE + " = ? AND " +
                      NotesDatabase.NOTE_STATUS_ID + " = ?";
      String[] whereArgs = new String[]{
              String.valueOf(forest),
              String.valueOf(note),
              String.valueOf(addDate),
              String.valueOf(checkDate),
              String.valueOf(statusId)
      };
      sqlDB.delete(NotesDatabase.DATABASE_TABLE_NOTE, where , whereArgs);
  }

  /**
   * Deletes the listed recommendations locally, but only rows saved and not yet synchronized,
   * under the same owner rule as shouldHandleDisabledRecommendations: owner id 0 skips the owner
   * test, otherwise the owner or its negation must match. All deletions share one transaction; an
   * SQLException rolls all of them back and is logged when useLog is set.
   */
  public void deleteDisabledRecommendations(List<DisabledRecommendation> recommendationToDelete, boolean useLog){
      beginTransaction();
      try {
          for (DisabledRecommendation recommendationToRemove : recommendationToDelete) {
            if(useLog) logIfRequired("deleteDisabledRecommendations", "trying to delete note " + recommendationToRemove.getNoteUuid());
            if( recommendationToRemove.getOwnerId() == 0) {
              sqlDB.delete(NotesDatabase.DATABASE_TABLE_NOTE, NotesDatabase.NOTE_GUID + " = ? AND (" +
                              NOTE_SAVE_DATE + " IS NOT NULL AND " +
                              NOTE_SYNCHRO_DATE + " IS NULL )",
                      new String[]{recommendationToRemove.getNoteUuid()});
            }
            else {
              sqlDB.delete(NotesDatabase.DATABASE_TABLE_NOTE, NotesDatabase.NOTE_GUID + " = ?" +
                              " AND (" +
                              NOTE_OWNER_ID + " = ?" +
                              " OR " +
                              NOTE_OWNER_ID + " =?" +
                              ") AND (" +
                              NOTE_SAVE_DATE + " IS NOT NULL AND " +
                              NOTE_SYNCHRO_DATE + " IS NULL )" ,
                      new String[]{recommendationToRemove.getNoteUuid(), String.valueOf(recommendationToRemove.getOwnerId()), String.valueOf(recommendationToRemove.getOwnerId()*-1) });
            }
      }
        setTransactionSuccessful();
      } catch (SQLException e) {
        e.printStackTrace();
        if(useLog) logIfRequired("deleteDisabledRecommendations", "SQLException details below");
        if(useLog) logIfRequired("deleteDisabledRecommendations", e);

      } finally {
        endTransaction();
      }

    }

  /**
   * Number of notes for a stock and sub-stock pair; COUNT always yields one row, so reading it
   * needs no check.
   */
  public int numberOfNotes(String stockNr, String subStockNr) {
    int result = 0;
    Cursor cursor = sqlDB.rawQuery("SELECT count(*) FROM " + DATABASE_TABLE_NOTE + " WHERE " + NOTE_STOCK_NUMBER + "=?" +
            " AND " + NOTE_SUBSTOCK_NUMBER + "=?", new String[]{String.valueOf(stockNr), String.valueOf(subStockNr)});
    cursor.moveToFirst();
    result = cursor.getInt(0);
    cursor.close();
    return result;
  }

  /**
   * Replaces all template types with the nine seeded labels in the current locale's texts. Because
   * the key is AUTOINCREMENT, SQLite gives the new rows ids above the largest id ever used instead
   * of restarting at 1.
   */
  public void updateTempletTypes() {
    sqlDB.delete(DATABASE_TABLE_TEMPLATES_TYPES, null, null);
    ContentValues newValue;
    newValue = new ContentValues();
    newValue.put(TEMPLATE_TYPE_TEXT, dbContext.getString(R.string.database_type_general));
    sqlDB.insert(DATABASE_TABLE_TEMPLATES_TYPES, null, newValue);
    newValue = new ContentValues();
    newValue.put(TEMPLATE_TYPE_TEXT, dbContext.getString(R.string.database_type_description));
    sqlDB.insert(DATABASE_TABLE_TEMPLATES_TYPES, null, newValue);
    newValue = new ContentValues();
    newValue.put(TEMPLATE_TYPE_TEXT, dbContext.getString(R.string.database_type_plans));
    sqlDB.insert(DATABASE_TABLE_TEMPLATES_TYPES, null, newValue);
    newValue = new ContentValues();
    newValue.put(TEMPLATE_TYPE_TEXT, dbContext.getString(R.string.database_type_wood));
    sqlDB.insert(DATABASE_TABLE_TEMPLATES_TYPES, null, newValue);
    newValue = new ContentValues();
    newValue.put(TEMPLATE_TYPE_TEXT, dbContext.getString(R.string.database_type_execution));
    sqlDB.insert(DATABASE_TABLE_TEMPLATES_TYPES, null, newValue);
    newValue = new ContentValues();
    newValue.put(TEMPLATE_TYPE_TEXT, dbContext.getString(R.string.database_type_project));
    sqlDB.insert(DATABASE_TABLE_TEMPLATES_TYPES, null, newValue);
    newValue = new ContentValues();
    newValue.put(TEMPLATE_TYPE_TEXT, dbContext.getString(R.string.database_type_order));
    sqlDB.insert(DATABASE_TABLE_TEMPLATES_TYPES, null, newValue);
    newValue = new ContentValues();
    newValue.put(TEMPLATE_TYPE_TEXT, dbContext.getString(R.string.database_type_compilation));
    sqlDB.insert(DATABASE_TABLE_TEMPLATES_TYPES, null, newValue);
    newValue = new ContentValues();
    newValue.put(TEMPLATE_TYPE_TEXT, dbContext.getString(R.string.database_type_estimation));
    sqlDB.insert(DATABASE_TABLE_TEMPLATES_TYPES, null, newValue);

  }

  /**
   * Same count as numberOfNotes, reduced to whether it is positive.
   */
  public boolean isNoteExist(String stockNr, String subStockNr) {
    boolean result = false;
    Cursor cursor = sqlDB.rawQuery("SELECT count(*) FROM " + DATABASE_TABLE_NOTE + " WHERE " + NOTE_STOCK_NUMBER + "=?" +
            " AND " + NOTE_SUBSTOCK_NUMBER + "=?", new String[]{String.valueOf(stockNr), String.valueOf(subStockNr)});
    cursor.moveToFirst();
    int counted = cursor.getInt(0);
    if (counted > 0) {
      result = true;
    }
    cursor.close();
    return result;
  }

  /**
   * Stores the time as epoch milliseconds. While the getter still returns its default Date(1), a
   * new row is inserted; after that every metadata row is updated, since the update has no WHERE
   * clause.
   */
  public void setMyRecommendationsLastSyncTimestamp(Date date) {
    ContentValues value = new ContentValues();
    value.put(NOTE_METADATA_MY_RECOMMENDATIONS_LAST_SYNC_TIMESTAMP, date.getTime());
    if(getMyRecommendationsLastSyncTimestamp().compareTo(new Date(1)) == 0) {
      sqlDB.insert(DATABASE_TABLE_NOTE_METADATA,null,value);
    }
    else{
      sqlDB.update(DATABASE_TABLE_NOTE_METADATA, value, null, null);
    }
  }

  /**
   * Reads the column from the first metadata row; with no row the default Date(1) is returned,
   * which the setter treats as nothing stored yet.
   */
  public Date getMyRecommendationsLastSyncTimestamp() {
    Cursor c = sqlDB.query(DATABASE_TABLE_NOTE_METADATA, new String[]{ NOTE_METADATA_MY_RECOMMENDATIONS_LAST_SYNC_TIMESTAMP }, null, null, null, null, null);
    try {
      if (c.moveToFirst()) {
        int col_index = c.getColumnIndex(NOTE_METADATA_MY_RECOMMENDATIONS_LAST_SYNC_TIMESTAMP);
        Long timestamp = c.getLong(col_index);
        if (timestamp != null)
          return new Date(timestamp);
      }
    } finally {
      c.close();
    }

    return new Date(1); //default value
  }

  /**
   * GUIDs of this owner's recommendations that were saved but not synchronized; rows with a NULL
   * GUID are skipped.
   */
  public Collection<String> getMyWaitingRecommendationsUUIDS(long ownerId) {
    String sql = "SELECT " + NOTE_GUID +
            " FROM " + NotesDatabase.DATABASE_TABLE_NOTE +
            " WHERE " + NotesDatabase.NOTE_SAVE_DATE + " IS NOT NULL " +
            " AND " + NotesDatabase.NOTE_SYNCHRO_DATE + " IS NULL " +
            " AND " + NotesDatabase.NOTE_TYPE + " > " + NotesDatabase.NUMBER_OF_NOTES_TYPES +
            " AND " + NotesDatabase.NOTE_OWNER_ID + " =?";
    ArrayList<String> guids = new ArrayList<>();
    Cursor cursor = sqlDB.rawQuery(sql, new String[] {
            String.valueOf(ownerId)
    });
    int col_index = cursor.getColumnIndex(NOTE_GUID);
    for(cursor.moveToFirst() ; !cursor.isAfterLast() ; cursor.moveToNext()) {
      if(cursor.getString(col_index) != null)
        guids.add(cursor.getString(col_index));
    }
    cursor.close();
    return guids;
  }

  /**
   * The same waiting recommendations for every owner, with no owner condition.
   */
  public Collection<String> getWaitingRecommendationsUUIDS() {
    String sql = "SELECT " + NOTE_GUID +
            " FROM " + NotesDatabase.DATABASE_TABLE_NOTE +
            " WHERE " + NotesDatabase.NOTE_SAVE_DATE + " IS NOT NULL " +
            " AND " + NotesDatabase.NOTE_SYNCHRO_DATE + " IS NULL " +
            " AND " + NotesDatabase.NOTE_TYPE + " > " + NotesDatabase.NUMBER_OF_NOTES_TYPES +
            " ;";
    ArrayList<String> guids = new ArrayList<>();
    Cursor cursor = sqlDB.rawQuery(sql, new String[] {});
    int col_index = cursor.getColumnIndex(NOTE_GUID);
    for(cursor.moveToFirst() ; !cursor.isAfterLast() ; cursor.moveToNext()) {
      if(cursor.getString(col_index) != null)
        guids.add(cursor.getString(col_index));
    }
    cursor.close();
    return guids;
  }

  /**
   * Counterpart of setMyRecommendationsLastSyncTimestamp for the other column, with the same
   * insert-then-update rule on the shared table.
   */
  public void setRecommendationsForMeLastSyncTimestamp(Date date){
    ContentValues value = new ContentValues();
    value.put(NOTE_METADATA_RECOMMENDATIONS_FOR_ME_LAST_SYNC_TIMESTAMP, date.getTime());
    if(getRecommendationsForMeLastSyncTimestamp().compareTo(new Date(1)) == 0) {
      sqlDB.insert(DATABASE_TABLE_NOTE_METADATA,null,value);
    }
    else{
      sqlDB.update(DATABASE_TABLE_NOTE_METADATA, value, null, null);
    }
  }

  /**
   * Counterpart getter; Date(1) again signals that no row exists.
   */
  public Date getRecommendationsForMeLastSyncTimestamp(){
    Cursor c = sqlDB.query(DATABASE_TABLE_NOTE_METADATA, new String[]{ NOTE_METADATA_RECOMMENDATIONS_FOR_ME_LAST_SYNC_TIMESTAMP }, null, null, null, null, null);
    try {
      if (c.moveToFirst()) {
        int col_index = c.getColumnIndex(NOTE_METADATA_RECOMMENDATIONS_FOR_ME_LAST_SYNC_TIMESTAMP);
        Long timestamp = c.getLong(col_index);
        if (timestamp != null)
          return new Date(timestamp);
      }
    } finally {
      c.close();
    }

    return new Date(1); //default value
  }
  
  /**
   * True if any note has the stock number of the first element and one of the given sub-stock
   * numbers. The stock number is taken from element 0 only, so all elements are expected to share
   * it, and the list must not be empty. Two elements give stock_nr=? AND sub_stock_nr IN(?,?) with
   * the stock number and both sub-stock numbers bound in that order.
   */
  public boolean isNotesExists(ArrayList<SubStock> subStocks){
    boolean result = false;
    ArrayList<String> args = new ArrayList<String>();
    args.add(String.valueOf(subStocks.get(0).stockNr));
    String where = " IN(";
    for(int i=0 ; i<subStocks.size() ; i++){
      if(i == subStocks.size()-1){
        where += "?)";
      }
      else{
        where += "?,";
      }
      args.add(String.valueOf(subStocks.get(i).subStockNr));
    }
    Cursor cursor = sqlDB.rawQuery("SELECT count(*) FROM " + DATABASE_TABLE_NOTE + " WHERE " + NOTE_STOCK_NUMBER + "=?" +
            " AND " + NOTE_SUBSTOCK_NUMBER + where, args.toArray(new String[args.size()]));
    cursor.moveToFirst();
    int counted = cursor.getInt(0);
    if (counted > 0) {
      result = true;
    }
    cursor.close();
    return result;
  }

  /**
   * Passes a tag and either a message or an exception to the shared XlogInitialisator instance;
   * each caller checks its useLog flag before calling.
   */
  private void logIfRequired(final String className, final Object exception) {
    XlogInitialisator.getInstance().log(className, exception);
  }


}
