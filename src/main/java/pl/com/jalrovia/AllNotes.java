/*
 * Shows the user's stored field notes as a list that can be filtered, sorted, expanded, edited,
 * deleted, exported and synchronized, and returns a chosen note's address to the calling screen
 * for display on a map. Notes come from NotesDatabase, either unfiltered through prepareAllNotes
 * or through the filter fields via getFilteredNotes, and fill AllNotesArrayAdapter. Other methods
 * edit that adapter's backing list in place and then call notifyDataSetChanged. Child screens
 * report back through onActivityResult, which picks its branch by result code. The filter fields,
 * the sort option and the multi-delete selection are shared state, saved in onSaveInstanceState,
 * restored in onCreate and used to rebuild the summary header above the list.
 */
package pl.com.jalrovia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import pl.com.jalrovia.activities.CompilationNoteActivity;
import pl.com.jalrovia.activities.EstimationNoteActivity;
import pl.com.jalrovia.activities.ExecutionNoteActivity;
import pl.com.jalrovia.activities.OrderNoteActivity;
import pl.com.jalrovia.activities.PlanNoteActivity;
import pl.com.jalrovia.activities.ProjectNoteActivity;
import pl.com.jalrovia.activities.StorageNoteActivity;
import pl.com.jalrovia.activities.TaksacjaNoteActivity;
import pl.com.jalrovia.sync.NotesSyncActivity;
import pl.com.jalrovia.sync.commons.NoteSettingsPersister;
import pl.com.jalrovia.sync.dialogs.SaveEncryptionKeyDialog;
import pl.com.zalneren.NotesForStorage;
import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.commons.filepicker.FileToUploadPersistence;
import pl.com.norveno.android.libs.commons.filepicker.UploadFileToUriActivity;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.util.NotificationChannels;
import pl.com.norveno.android.libs.commons.util.NotificationHelper;
import pl.com.norveno.android.libs.forestinfo.data.access.DatabaseOpenHelper;
import pl.com.norveno.android.libs.forestinfo.data.models.FObjectMeasures;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity.AppType;

/**
 * Implements FileToUploadPersistence so a picked file is held until the upload destination is
 * chosen. Implements DispatchConfirmationDialog's listener so that dialog can start
 * synchronization by calling onLunchSynchronization on this activity.
 */
public class AllNotes extends ListActivity implements FileToUploadPersistence, DispatchConfirmationDialog.OnLunchComfirmListener {

    private static final String TAG = "AllNotes";
    /**
     * Name of the SharedPreferences file that holds the header on/off mode. The key inside it
     * comes from getListHeaderName, so a subclass can keep its own header setting in the same
     * file.
     */
    public static final String PREFERENCES_KEY = "key_allnoteslist_stock_preferences";
    /**
     * Separate preferences file for the WOD/ROD display mode. onCreate reads it and
     * getModeSettings writes it.
     */
    private static final String WOOD_STOCK_PREFERENCES_KEY = "key_forestinfo_woodstock_preferences";
    /**
     * startSynchronization reads ENCRYPTION_KEY_QUESTION from this file with a default of true. A
     * missing entry therefore counts as "ask", and the save-key dialog is shown before
     * synchronizing.
     */
    private static final String ENCRYPTION_KEY_PREFERENCES = "encryption_preferences_key";
    private static final String ENCRYPTION_KEY_QUESTION = "encryption_key_question";
    private static final String ALLNOTES_LIST_HEADER_MODE = "storage_list_header_mode";
    private static final String WOOD_STOCK_MODE = "forestinfo_woodstock_mode";
    private static final String IS_RECOMMENDATION_MODE = "is_recommendation_mode";
    /**
     * Keys under which the multi-delete mode flag and the selected note IDs are saved, so a
     * rotation keeps the user's checkbox choices.
     */
    private static final String SELECTED_NOTES_TO_DELETE_FLAG = "selected_item_to_delete_flag";
    private static final String SELECTED_NOTES_TO_DELETE = "selected_item_to_delete";
    /**
     * Key for fileToSave's absolute path in the saved state, restored at the top of onCreate.
     */
    private static final String FILE_TO_SAVE_NAME = "file_to_save_name";
    /**
     * Extra key for the note address returned with result NOTE_SHOW_MAP_POSITION. It is used both
     * when the user picks "show" here and when a child screen returns the same result and this
     * screen forwards it.
     */
    public static final String ADDRESS_FORREST = "address_forest";
    /**
     * Gap between icon and label in the action dialog, in density-independent pixels.
     * ActionItemAdapter converts it to pixels.
     */
    private static final float COMPOUND_DRAWABLE_PADDING_DIP = 6f;
    /**
     * DATE_FORMAT always gives ten-character dates, which the fixed span offsets in refreshHeader
     * rely on. DATE_FORMAT_NOW adds the time and is used only to build export file names.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss";
    /**
     * Key of the extra holding the application type
     */
    protected static final String KEY_APP_TYPE = "key_app_type";
    /**
     * Number of note types
     */
    public static final int NUMBER_OF_NOTES_TYPES = 8;
    /**
     * PL: Adapter z notatkami wyświetlanymi na liście
     * EN: Adapter holding the notes shown on the list
     */
    AllNotesArrayAdapter adapter;
    /**
     * Extra key for the list of note IDs handed to the Export screen.
     */
    private static final String NOTE_LIST = "note_list";
    /**
     * Extras sent to the edit and details screens. EDITED_NOTE_POSITION is sent back in their
     * result so onActivityResult can replace or remove the row at that index without reloading the
     * list.
     */
    private static final String EDITED_NOTE_ID = "noteId";
    protected static final String EDITED_NOTE_POSITION = "notePosition";
    private static final String EDITED_NOTE_TYPE = "noteType";
    // Nazwy pól dla ustawień filtrowania
    // Names of fields for filter settings
    private static final String DATE_FROM = "DateFrom";
    /**
     * These keys are shared by the Filtr intent, the Filtr result, the saved instance state and
     * the NotesForStorage intent. Using one name per field in all four places lets each of them
     * read the values the others wrote.
     */
    private static final String DATE_TO = "DateTo";
    private static final String DEPARTMENT = "Department";
    private static final String SECTION = "Section";
    private static final String WYDZIELENIA = "Wydzielenia";
    private static final String STATUS = "Status";
    private static final String NOTE_TYPE = "NoteType";
    private static final String RECOMMENDATION = "Recommendation";
    private static final String RECOMMENDATION_DATE = "RecommendationDate";
    private static final String PLAN_YEAR = "PlanYear";
    private static final String PLAN_TYPE = "PlanType";
    private static final String PLAN = "Plan";
    private static final String ROD = "ROD";
    private static final String WOD = "WOD";
    private static final String DIAETER = "Diaeter";
    private static final String NUMBER = "Number";
    private static final String REALIZATION_DATE = "RealizationDate";
    private static final String REALIZATION_RESPONDER = "RealizationResponder";
    private static final String REALIZATION_OWNER = "RealizationOwner";
    private static final String REALIZATION_STATUS = "RealizationStatus";
    /**
     * Pozycja rozwiniętej notatki na liście, -1 gdy żadna nie jest rozwinięta
     */
    public int selectedItem = -1;
    /**
     * Set through setFileToUpload before the destination picker runs, and kept across recreation
     * under FILE_TO_SAVE_NAME. It is consumed and reset to null when the picker returns with
     * UploadFileToUriActivity.REQUEST_CODE.
     */
    private File fileToSave = null;

    /**
     * Enum zawierajacy flagi odpowiedzialne za wyświetlanie nagłówka na liście notatek
     * Enum containing flags responsible for displaying header on the notes' list
     */
    public enum AllNotesListHeader {
        /**
         * Stored in preferences by name and read back with valueOf. Renaming a constant would make
         * onCreate throw on a previously saved value.
         */
        YES, NO;
    }

    /**
     * Kolor tła ostatnio klikniętego wiersza oraz wybrany sposób sortowania
     */
    static int color, orderOption = 1;
    /**
     * EDIT_NOTE and FILTERMODE are request codes. DETAILS_NOTE, DELETE_NOTE and
     * NOTE_SHOW_MAP_POSITION are compared with result codes, and onActivityResult branches on the
     * result code whatever the request was. The static color and orderOption above belong to the
     * class, not to one instance, so a recreated activity keeps the last sort choice and row
     * background.
     */
    static final int EDIT_NOTE = 1;
    static final int FILTERMODE = 2;
    static final int DETAILS_NOTE = 1001;
    static final int ORDER_NOTES = 3;
    static final int DELETE_NOTE = 4;
    public static final int NOTE_SHOW_MAP_POSITION = 102;
    /**
     * Starts as NO but is overwritten in onCreate from preferences, where a missing value defaults
     * to YES.
     */
    private AllNotesListHeader mAllNotesListHeader = AllNotesListHeader.NO;
    /**
     * Decides which features appear. LITE hides synchronization on the non-recommendation list and
     * exports directly instead of opening Export.
     */
    protected AppType mAppType = AppType.FULL;
    /**
     * tvHeader shows the filter summary. textHeader shows the selected-notes count while in delete
     * mode, and onCreateOptionsMenu switches between the two.
     */
    TextView tvHeader, textHeader;
    /**
     * Detail and header layouts of the single currently expanded row. They are replaced whenever
     * another row is expanded, so at most one row shows its details.
     */
    RelativeLayout visableLayout, visableLayoutHeader;
    AllNotes context;
    /**
     * Kept so exportNotes can see whether an earlier export is still running and skip starting
     * another.
     */
    ExportAsyncTask exportAsyncTask;
    /**
     * Licence string received in the starting intent and passed on to NotesSyncActivity.
     */
    protected String licence;
    /**
     * Current WOD/ROD choice. Changing it triggers notifyDataSetChanged so rows are redrawn.
     */
    private WoodStockMode mWoodStockMode = WoodStockMode.WOD;

    /**
     * The order of these entries must match the case numbers in onOptionsItemSelected: 0 filter, 1
     * sort, 2 save/export, 3 WOD/ROD mode, 4 header.
     */
    private static final ActionItem[] actionItemsAllNotes = new ActionItem[]{new ActionItem(R.drawable.filter,
            R.string.action_filter), new ActionItem(R.drawable.sort, R.string.action_sort), new ActionItem(
            R.drawable.save, R.string.action_save), new ActionItem(R.drawable.mode_settings, R.string.action_rodOrWod),
            new ActionItem(R.drawable.ic_header, R.string.action_header)};

    // Deklaracja zmiennych dla filtrów / fields for filters
    String filtrNadlesnictwo = "";
    /**
     * An empty string means the filter is not set. Only non-empty values are saved, sent to Filtr
     * and shown in the header. filtrNadlesnictwo, declared just above, is not a user filter: it is
     * the comma-joined list of forest district prefixes built in onCreate and shown when no
     * department, section or subdivision is chosen.
     */
    String filterDateFrom = "";
    String filterDateTo = "";
    String filterDepartment = "";
    String filterSection = "";
    String filterWydzielenia = "";
    String filterStatus = "";
    String filterNoteType = "";
    String filterRecommendation = "";
    String filterPlanYear = "", filterPlanType = "", filterPlan = "";
    String filterROD = "";
    String filterWOD = "";
    String filterDiaeter = "";
    String filterNumber = "";
    String recommendationDate = "";
    String realizationDate = "";
    String realizationStatus = "";
    String realizationOwner = "";
    String realizationResponder = "";

    /**
     * Holds note IDs, not list positions, so a selection still points at the same notes after
     * sorting or removal. Saved and restored with the instance state.
     */
    ArrayList<Integer> selectedItems = new ArrayList<>();
    /**
     * True while the list is in multi-select delete mode. Rows then show checkboxes instead of the
     * info icon, and the menu and header change.
     */
    boolean selectedToDelete = false;

    /**
     * Exports the given note IDs on a background task to a file named after the current timestamp
     * in DATE_FORMAT_NOW followed by ".xls".
     */
    @SuppressLint("NewApi")
    private void exportNotes(ArrayList<Integer> notes) {
        final int noteId = 0;
        final boolean exportAll = false;

        Calendar today = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT_NOW);

        String dateNow = df.format(today.getTime()) + ".xls";
        Log.d(TAG, "Exporting notes");
        // A new task starts only when none exists or the previous one has FINISHED. Pressing
        // export while an export is running does nothing.
        if (exportAsyncTask == null || exportAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
            exportAsyncTask = new ExportAsyncTask(this, dateNow, notes, noteId, true, exportAll, 2, getString(R.string.export_actual_list),
                    false);
            // From HONEYCOMB on, plain execute runs tasks one at a time on a shared serial
            // executor. The thread pool executor lets this export run without waiting behind other
            // AsyncTasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                exportAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                exportAsyncTask.execute();
            }
        }
    }

    /**
     * Asks the database for notes matching every filter field. The current orderOption is passed
     * along, so sorting happens in the query, not in memory.
     */
    @SuppressWarnings("unchecked")
    protected ArrayList<NoteItem> getFilteredNotes() {
        final boolean isRecommendationMode = isRecommendationList();
        // Notes are limited to those saved by the owner ID stored in NoteSettingsPersister. The
        // recommendation flag lets a subclass switch the query to its own mode.
        final long savedByUserName = NoteSettingsPersister.getNotesOwnerID(this);
        NotesDatabase notesDatabase = new NotesDatabase(getApplicationContext());
        notesDatabase.open();
        ArrayList<NoteItem> lista = notesDatabase.getFilteredNotes(filterDateFrom, filterDateTo, filterDepartment,
                filterSection, filterWydzielenia, filterNoteType, filterStatus, filterRecommendation, filterPlanYear,
                filterPlanType, filterPlan, filterROD, filterWOD, filterDiaeter, filterNumber, recommendationDate,
                realizationDate, realizationStatus, realizationOwner, realizationResponder, orderOption,
                isRecommendationMode, savedByUserName);
        notesDatabase.close();

        return lista;
    }

    /**
     * Start and end offsets of one coloured part of the header text. End is exclusive, as used
     * with SPAN_EXCLUSIVE_EXCLUSIVE.
     */
    class SpanColorPositions {
        int begin;
        int end;

        public SpanColorPositions(int begin, int end) {
            super();
            this.begin = begin;
            this.end = end;
        }

        public int getBegin() {
            return begin;
        }

        public int getEnd() {
            return end;
        }
    }

    /**
     * Handles results from the sync, edit, details, filter and upload-destination screens. The
     * sync and upload branches check the request code. The middle chain checks only the result
     * code, so any child screen returning one of those codes triggers that branch.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // 432 is the request code used by onLunchSynchronization. A cancelled sync with a message
        // shows it in an error dialog. A successful sync that created a new key pair prompts the
        // user to save the key. Either way the filters are reset and the full list reloaded.
        if (requestCode == 432) {
            if (resultCode == Activity.RESULT_CANCELED && data != null) {
                if (data.hasExtra("actionFinishResultMessageKey")) {
                    showErrorDialog(data.getStringExtra("actionFinishResultMessageKey"));
                }
                // Rebuilds the menu so the sync icon and title reflect the current need-to-sync
                // state.
                invalidateOptionsMenu();
            } else if (resultCode == Activity.RESULT_OK && data != null
                    && data.getBooleanExtra("newKeypairGenerated", false)) {
                showSaveEncriptionKeyDialog();
            }

            restartFilterValues();
            refreshList();
        }

        // Edit result: the screen sends back the note's fields and its list position. A new
        // NoteItem replaces the row at that position without a database reload.
        if (resultCode == RESULT_FIRST_USER) {
            //EDIT MODE
            int notePostion = data.getExtras().getInt(EDITED_NOTE_POSITION);
            int noteId = data.getExtras().getInt(EDITED_NOTE_ID);
            String noteCoordinate = data.getExtras().getString("noteAddress");
            String noteText = data.getExtras().getString("noteText");
            String controlDate = data.getExtras().getString("noteDate");
            int noteType = data.getExtras().getInt("noteType");
            String status = data.getExtras().getString("noteStatus");
            String saveDate = data.getStringExtra("noteSaveDate");
            String syncDate = data.getStringExtra("noteSynchroDate");
            // Count zero marks the rebuilt item as a single note, not a group. The long-click menu
            // and the info button test getNotesCount() > 1.
            final int NOTES_COUNT = 0;
            NoteItem newItem = new NoteItem(noteId, noteCoordinate, noteText, "", controlDate, status, noteType,
                    NOTES_COUNT, saveDate, syncDate);
            // The recommendation date from the editor is stored as the realization date text.
            // getView uses that text to pick the opened or answered envelope icon.
            if (data.getExtras().containsKey("noteRecommendationDate")) {
                newItem.setRealizationDateText(data.getExtras().getString("noteRecommendationDate"));
            }
            adapter.notes.set(notePostion, newItem);
            adapter.notifyDataSetChanged();

        } else if (resultCode == RESULT_FIRST_USER + 1 || resultCode == DETAILS_NOTE) {
            //FILTR MODE
            adapter.clear();
            // Filter result, from Filtr or from a screen that returns DETAILS_NOTE. Every filter
            // field is overwritten from the extras, the list is requeried, and the header is
            // rebuilt from the new values.
            filterDateFrom = data.getExtras().getString(DATE_FROM);
            filterDateTo = data.getExtras().getString(DATE_TO);
            filterDepartment = data.getExtras().getString(DEPARTMENT);
            filterSection = data.getExtras().getString(SECTION);
            filterWydzielenia = data.getExtras().getString(WYDZIELENIA);
            filterStatus = data.getExtras().getString(STATUS);
            filterNoteType = data.getExtras().getString(NOTE_TYPE);
            filterRecommendation = data.getExtras().getString(RECOMMENDATION);
            filterPlanYear = data.getExtras().getString(PLAN_YEAR);
            filterPlanType = data.getExtras().getString(PLAN_TYPE);
            filterPlan = data.getExtras().getString(PLAN);
            filterROD = data.getExtras().getString(ROD);
            filterWOD = data.getExtras().getString(WOD);
            filterDiaeter = data.getExtras().getString(DIAETER);
            filterNumber = data.getExtras().getString(NUMBER);
            recommendationDate = data.getExtras().getString(RECOMMENDATION_DATE);
            realizationDate = data.getExtras().getString(REALIZATION_DATE);
            realizationStatus = data.getExtras().getString(REALIZATION_STATUS);
            realizationOwner = data.getExtras().getString(REALIZATION_OWNER);
            realizationResponder = data.getExtras().getString(REALIZATION_RESPONDER);

            // The header is rebuilt before the rows are added, so both show the same filter state.
            ArrayList<NoteItem> filteredNotes = getFilteredNotes();
            setHeaderColors();
            adapter.addAll(filteredNotes);

            // Only a result from Filtr reports the match count. A DETAILS_NOTE result reloads
            // silently. Zero and one match have their own messages; any other count appends the
            // number, for example "… 12".
            if (resultCode == RESULT_FIRST_USER + 1) {
                int listLength = filteredNotes.size();
                if (listLength == 0) {
                    Toast.makeText(this, getResources().getString(R.string.list_lenght_zero), Toast.LENGTH_LONG).show();
                } else if (listLength == 1) {
                    Toast.makeText(this, getResources().getString(R.string.list_lenght_one), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, getResources().getString(R.string.list_lenght) + " " + filteredNotes.size(),
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (resultCode == DELETE_NOTE) {
            // Delete result: the child screen has already deleted the note and returns its
            // position, so only the adapter row is removed here.
            adapter.remove(adapter.notes.get(data.getExtras().getInt(EDITED_NOTE_POSITION)));
            adapter.notifyDataSetChanged();
        } else if (resultCode == AllNotes.NOTE_SHOW_MAP_POSITION) {
            // A child screen asked to show a note on the map. Its address is forwarded with the
            // same result code and this screen closes, so the request reaches this screen's own
            // caller.
            Intent intent = new Intent();
            intent.putExtra(ADDRESS_FORREST, data.getStringExtra(ADDRESS_FORREST));
            setResult(AllNotes.NOTE_SHOW_MAP_POSITION, intent);
            finish();
        }

        // The user picked a destination URI for fileToSave. The copy runs in
        // UploadFileToUriActivity from the stored source path to the returned URI. The field is
        // then reset so a later result does not reuse the file.
        if (requestCode == UploadFileToUriActivity.REQUEST_CODE && resultCode == RESULT_OK && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final Intent uploadIntent = new Intent(this, UploadFileToUriActivity.class);
            uploadIntent.putExtra("source_key", fileToSave.getAbsolutePath());
            uploadIntent.putExtra("destination_key", data.getData());
            startActivity(uploadIntent);
            fileToSave = null;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Pokazka dialog błędu
     *
     * @param message - tresc bledu
     */
    private void showErrorDialog(final String message) {

        // Uses the sync failure title, since the only caller is the cancelled-sync branch of
        // onActivityResult.
        new AlertDialog.Builder(this).setNeutralButton(R.string.ok, null).setMessage(message)
                .setTitle(R.string.notes_sync_failure).show();
    }

    /**
     * Saves the pending upload file, the delete-mode state and every non-empty filter. onCreate
     * restores exactly these keys and leaves the other fields at their empty defaults.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        if (fileToSave != null) {
            outState.putString(FILE_TO_SAVE_NAME, fileToSave.getAbsolutePath());
        }
        outState.putBoolean(SELECTED_NOTES_TO_DELETE_FLAG, selectedToDelete);
        outState.putIntegerArrayList(SELECTED_NOTES_TO_DELETE, selectedItems);

        if (!filterDateFrom.isEmpty()) {
            outState.putString(DATE_FROM, filterDateFrom);
        }
        if (!filterDateTo.isEmpty()) {
            outState.putString(DATE_TO, filterDateTo);
        }

        // Saved even when empty, since the district list is built only on a fresh start and a
        // restored instance skips that database query.
        outState.putString("Nadlesnictwo", filtrNadlesnictwo);

        if (!filterDepartment.isEmpty()) {
            outState.putString(DEPARTMENT, filterDepartment);
        }
        if (!filterSection.isEmpty()) {
            outState.putString(SECTION, filterSection);
        }
        if (!filterWydzielenia.isEmpty()) {
            outState.putString(WYDZIELENIA, filterWydzielenia);
        }

        if (!filterStatus.isEmpty()) {
            outState.putString(STATUS, filterStatus);
        }
        if (!filterNoteType.isEmpty()) {
            outState.putString(NOTE_TYPE, filterNoteType);
        }
        if (!filterRecommendation.isEmpty()) {
            outState.putString(RECOMMENDATION, filterRecommendation);
        }
        // Zmienne dla rozszerzonego filtru w Plan
        if (!filterPlanYear.isEmpty()) {
            outState.putString(PLAN_YEAR, filterPlanYear);
        }
        if (!filterPlanType.isEmpty()) {
            outState.putString(PLAN_TYPE, filterPlanType);
        }
        if (!filterPlan.isEmpty()) {
            outState.putString(PLAN, filterPlan);
        }

        if (!filterROD.isEmpty()) {
            outState.putString(ROD, filterROD);
        }
        if (!filterWOD.isEmpty()) {
            outState.putString(WOD, filterWOD);
        }
        if (!filterDiaeter.isEmpty()) {
            outState.putString(DIAETER, filterDiaeter);
        }
        if (!filterNumber.isEmpty()) {
            outState.putString(NUMBER, filterNumber);
        }
        if (!recommendationDate.isEmpty()) {
            outState.putString(RECOMMENDATION_DATE, recommendationDate);
        }
        if (!realizationDate.isEmpty()) {
            outState.putString(REALIZATION_DATE, realizationDate);
        }
        if (!realizationStatus.isEmpty()) {
            outState.putString(REALIZATION_STATUS, realizationStatus);
        }
        if (!realizationOwner.isEmpty()) {
            outState.putString(REALIZATION_OWNER, realizationOwner);
        }
        if (!realizationResponder.isEmpty()) {
            outState.putString(REALIZATION_RESPONDER, realizationResponder);
        }

        // orderOption is also stored here so a restored instance passes the same sort to
        // getFilteredNotes.
        if (orderOption > -1) {
            outState.putInt("orderOption", orderOption);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * In delete mode, Back leaves the mode and clears the selection instead of closing the screen.
     * A second Back then closes it.
     */
    @Override
    public void onBackPressed() {
        if (selectedToDelete) {
            selectedToDelete = false;
            selectedItems.clear();
            invalidateOptionsMenu();
            adapter.notifyDataSetChanged();
        } else {
            super.onBackPressed();
        }
    }

    // Metoda pobierająca wszystkie notatki z bazy bez filtru
    @SuppressWarnings("unchecked")
    protected ArrayList<NoteItem> prepareAllNotes() {
        // Loads all notes of the current owner with no filter. The copy into a new ArrayList gives
        // the adapter a list it can modify. The finally block closes the database even if the
        // query throws.
        NotesDatabase notesDatabase = new NotesDatabase(this);
        notesDatabase.open();
        try {
            ArrayList<NoteItem> lista = new ArrayList<NoteItem>(notesDatabase.getAllNotes(NoteSettingsPersister
                            .getNotesOwnerID(this)));

            return lista;
        } finally {
            notesDatabase.close();
        }
    }

    /**
     * Resets the date range to the last 90 days and shows it, with the district list, in tvHeader.
     * The dates are written into the filter fields only, so the list itself is not filtered here.
     */
    private void refreshHeader() {
        Calendar calendar;
        SimpleDateFormat sdf;
        sdf = new SimpleDateFormat(DATE_FORMAT);
        calendar = Calendar.getInstance();
        // Ninety days are subtracted from today for the default start date; the end date is today.
        calendar.add(Calendar.DAY_OF_MONTH, -90);
        filterDateFrom = sdf.format(calendar.getTime());
        filterDateTo = sdf.format(Calendar.getInstance().getTime());

        String tvText = getString(R.string.filtrDateFrom) + " " + filterDateFrom + " " + getString(R.string.filtrTo)
                + " " + filterDateTo + "\n" + getString(R.string.filtrNadlesnictwo) + filtrNadlesnictwo;
        Spannable span = new SpannableString(tvText);
        // Offsets rely on both dates being ten characters long. With a five-character "from"
        // label, the first span runs from 6 to 16, covering the start date after the label and a
        // space. With a two-character "to" label, the second runs from 5+10+2+3 = 20 to 30,
        // covering the end date. The third runs from its computed start to the end of the text,
        // over the district list.
        span.setSpan(
                new ForegroundColorSpan(Color.rgb(7, 112, 58)),
                getString(R.string.filtrDateFrom).length() + 1,
                getString(R.string.filtrDateFrom).length() + filterDateTo.length() + 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(
                new ForegroundColorSpan(Color.rgb(7, 112, 58)),
                getString(R.string.filtrDateFrom).length() + filterDateTo.length()
                        + getString(R.string.filtrTo).length() + 3,
                getString(R.string.filtrDateFrom).length() + filterDateTo.length()
                        + getString(R.string.filtrTo).length() + filterDateTo.length() + 3,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(
                new ForegroundColorSpan(Color.rgb(7, 112, 58)),
                getString(R.string.filtrDateFrom).length() + filterDateTo.length()
                        + getString(R.string.filtrTo).length() + filterDateTo.length()
                        + getString(R.string.filtrNadlesnictwo).length() + 3, tvText.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The header is shown only when the user has it enabled. When hidden, its text is also
        // cleared.
        if (mAllNotesListHeader != AllNotesListHeader.NO && !tvText.isEmpty()) {
            tvHeader.setVisibility(View.VISIBLE);
            tvHeader.setText(span);
        } else {
            tvHeader.setVisibility(View.GONE);
            tvHeader.setText("");
        }
    }

    /**
     * Reloads all notes, resets the header and removes pending recommendation notifications. The
     * menu is rebuilt so the sync icon matches the new state.
     */
    protected void refreshList() {
        adapter.clear();
        adapter.addAll(prepareAllNotes());
        refreshHeader();
        adapter.notifyDataSetChanged();
        clearNotification();
        invalidateOptionsMenu();
    }

    /**
     * Called whenever the list is refreshed. Once the user has the current notes in front of them,
     * pending notifications on both recommendation channels are dismissed.
     */
    protected void clearNotification() {
        NotificationHelper.deleteNotification(this, NotificationChannels.RECOMMENDATIONS);
        NotificationHelper.deleteNotification(this, NotificationChannels.RECOMMENDATIONS_ANSWER);
    }

    /**
     * Returns every user filter to empty and the date range to the default last 90 days.
     * filtrNadlesnictwo is left as is because it is not a user choice.
     */
    void restartFilterValues() {
        Calendar calendar;
        SimpleDateFormat sdf;
        sdf = new SimpleDateFormat(DATE_FORMAT);
        calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -90);
        filterDateFrom = sdf.format(calendar.getTime());
        filterDateTo = sdf.format(Calendar.getInstance().getTime());
        filterDepartment = "";
        filterSection = "";
        filterWydzielenia = "";
        filterStatus = "";
        filterNoteType = "";
        filterRecommendation = "";
        filterPlanYear = "";
        filterPlanType = "";
        filterPlan = "";
        filterROD = "";
        filterWOD = "";
        filterDiaeter = "";
        filterNumber = "";
        recommendationDate = "";
        realizationDate = "";
        realizationStatus = "";
        realizationOwner = "";
        realizationResponder = "";
    }

    /**
     * Sets up the list in one of two ways. After recreation, it restores the filters and queries
     * with them. On a fresh start, it loads all notes, builds the district list, sorts in memory
     * and shows the default header. Both paths then install the row click and long-click handlers.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restored first, before any other setup, so a destination picker result arriving right
        // after recreation still finds the source file.
        if (savedInstanceState != null && savedInstanceState.containsKey(FILE_TO_SAVE_NAME)) {
            fileToSave = new File(savedInstanceState.getString(FILE_TO_SAVE_NAME));
        }

        // Licence - variable transferred thru intent
        if (getIntent().hasExtra("licence")) {
            licence = getIntent().getStringExtra("licence");
        }

        setContentView(R.layout.notes_listview);
        context = AllNotes.this;

        Bundle bundle = getIntent().getExtras();
        // The app type arrives as an enum name string. Without the extra, the FULL default stays.
        if (bundle.containsKey(KEY_APP_TYPE)) {
            mAppType = AppType.valueOf(bundle.getString(KEY_APP_TYPE));
        }

        SharedPreferences settings = getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        // Reads the header mode under the key from getListHeaderName, defaulting to YES, so the
        // header shows until the user turns it off.
        mAllNotesListHeader = AllNotesListHeader.valueOf(settings.getString(getListHeaderName(), "YES"));

        // The default passed is the WOD constant, whose text "WOD" matches the enum name, so a
        // missing preference yields WoodStockMode.WOD.
        mWoodStockMode = WoodStockMode.valueOf(getSharedPreferences(WOOD_STOCK_PREFERENCES_KEY, Context.MODE_PRIVATE).getString(WOOD_STOCK_MODE, WOD));

        tvHeader = (TextView) findViewById(R.id.tvAllNotesListHeader);

        textHeader = (TextView) findViewById(R.id.tvNotesTableHeader);

        // Icons are ordered so that index type-1 gives the icon for note types 1 to 8; see
        // getIconForNote.
        Integer[] imageId = prepareIcons();

        // Recreated instance: selection and every saved filter are read back, and missing keys
        // keep their empty defaults. The list is then requeried with those filters.
        if (savedInstanceState != null) {

            selectedItems = savedInstanceState.getIntegerArrayList(SELECTED_NOTES_TO_DELETE);
            selectedToDelete = savedInstanceState.getBoolean(SELECTED_NOTES_TO_DELETE_FLAG);

            if (savedInstanceState.containsKey(DATE_FROM)) {
                filterDateFrom = savedInstanceState.getString(DATE_FROM);
            }
            if (savedInstanceState.containsKey(DATE_TO)) {
                filterDateTo = savedInstanceState.getString(DATE_TO);
            }

            if (savedInstanceState.containsKey("Nadlesnictwo")) {
                filtrNadlesnictwo = savedInstanceState.getString("Nadlesnictwo");
            }

            if (savedInstanceState.containsKey(DEPARTMENT)) {
                filterDepartment = savedInstanceState.getString(DEPARTMENT);
            }
            if (savedInstanceState.containsKey(SECTION)) {
                filterSection = savedInstanceState.getString(SECTION);
            }
            if (savedInstanceState.containsKey(WYDZIELENIA)) {
                filterWydzielenia = savedInstanceState.getString(WYDZIELENIA);
            }
            if (savedInstanceState.containsKey(NOTE_TYPE)) {
                filterNoteType = savedInstanceState.getString(NOTE_TYPE);
            }

            if (savedInstanceState.containsKey(STATUS)) {
                filterStatus = savedInstanceState.getString(STATUS);
            }
            if (savedInstanceState.containsKey(RECOMMENDATION)) {
                filterRecommendation = savedInstanceState.getString(RECOMMENDATION);
            }
            // Zmienne dla rozszerzonego filtru w Plan
            if (savedInstanceState.containsKey(PLAN_YEAR)) {
                filterPlanYear = savedInstanceState.getString(PLAN_YEAR);
            }
            if (savedInstanceState.containsKey(PLAN_TYPE)) {
                filterPlanType = savedInstanceState.getString(PLAN_TYPE);
            }
            if (savedInstanceState.containsKey(PLAN)) {
                filterPlan = savedInstanceState.getString(PLAN);
            }
            if (savedInstanceState.containsKey(ROD)) {
                filterROD = savedInstanceState.getString(ROD);
            }
            if (savedInstanceState.containsKey(WOD)) {
                filterWOD = savedInstanceState.getString(WOD);
            }
            if (savedInstanceState.containsKey(DIAETER)) {
                filterDiaeter = savedInstanceState.getString(DIAETER);
            }
            if (savedInstanceState.containsKey(NUMBER)) {
                filterNumber = savedInstanceState.getString(NUMBER);
            }
            if (savedInstanceState.containsKey(RECOMMENDATION_DATE)) {
                recommendationDate = savedInstanceState.getString(RECOMMENDATION_DATE);
            }
            if (savedInstanceState.containsKey(REALIZATION_DATE)) {
                realizationDate = savedInstanceState.getString(REALIZATION_DATE);
            }
            if (savedInstanceState.containsKey(REALIZATION_STATUS)) {
                realizationStatus = savedInstanceState.getString(REALIZATION_STATUS);
            }
            if (savedInstanceState.containsKey(REALIZATION_OWNER)) {
                realizationOwner = savedInstanceState.getString(REALIZATION_OWNER);
            }
            if (savedInstanceState.containsKey(REALIZATION_RESPONDER)) {
                realizationResponder = savedInstanceState.getString(REALIZATION_RESPONDER);
            }

            if (savedInstanceState.containsKey("orderOption")) {
                orderOption = savedInstanceState.getInt("orderOption");
            }
            // No in-memory sort is needed on this path because getFilteredNotes passes orderOption
            // to the query.
            ArrayList<NoteItem> lista = getFilteredNotes();
            adapter = new AllNotesArrayAdapter(this, lista, imageId);
            setListAdapter(adapter);

            setHeaderColors();

        } else {
            // Fresh start: all notes of the owner are loaded without a filter and sorted below by
            // the static orderOption.
            ArrayList<NoteItem> lista = prepareAllNotes();

            // Opens the forest database at the path given in the starting intent's "dbPath" extra
            // and reads the distinct first five characters of each range address.
            DatabaseOpenHelper daoHelp = new DatabaseOpenHelper(bundle.getString("dbPath"), 17);

            try {
                // A query failure is only printed. The district list then stays empty and the
                // header shows just its label.
                List<String[]> pobrane = daoHelp.getDao(FObjectMeasures.class).queryRaw(
                        "SELECT DISTINCT substr(f_range_adress,1,5) FROM f_forest_range ").getResults();
                int size = pobrane.size();
                // Joins the prefixes with commas and no trailing comma. With three rows A, B, C:
                // size drops to 2 and 1 for A and B, which get a comma, then to 0 for C. The
                // result is "A,B,C".
                for (String[] wydzielenia1 : pobrane) {
                    if (--size > 0) {
                        filtrNadlesnictwo += wydzielenia1[0] + ",";
                    } else {
                        filtrNadlesnictwo += wydzielenia1[0];
                    }
                }
            } catch (SQLException e) {

                e.printStackTrace();
            } finally {
                daoHelp.close();
            }

            // Values 0 to 3 match the four sort choices offered in the sort dialog: date
            // ascending, date descending, NotesComparator, and its descending form. Any other
            // value leaves the list in database order.
            if (orderOption == 0) {
                NotesDateComparator notesDateComparator = new NotesDateComparator();
                Collections.sort(lista, notesDateComparator);
            } else if (orderOption == 1) {
                NotesDescDateComparator notesDescDateComparator = new NotesDescDateComparator();
                Collections.sort(lista, notesDescDateComparator);
            } else if (orderOption == 2) {
                NotesComparator notesComparator = new NotesComparator();
                Collections.sort(lista, notesComparator);
            } else if (orderOption == 3) {
                NotesDescComparator notesDescComparator = new NotesDescComparator();
                Collections.sort(lista, notesDescComparator);
            }
            adapter = new AllNotesArrayAdapter(this, lista, imageId);
            setListAdapter(adapter);

            // Same default range and header as refreshHeader. As there, the 90-day range is only
            // stored in the filter fields and shown; the list loaded above is not limited by it.
            Calendar calendar;
            SimpleDateFormat sdf;
            sdf = new SimpleDateFormat(DATE_FORMAT);
            calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_MONTH, -90);
            filterDateFrom = sdf.format(calendar.getTime());
            filterDateTo = sdf.format(Calendar.getInstance().getTime());

            String tvText = getString(R.string.filtrDateFrom) + " " + filterDateFrom + " " + getString(R.string.filtrTo) + " "
                    + filterDateTo + "\n" + getString(R.string.filtrNadlesnictwo) + filtrNadlesnictwo;
            Spannable span = new SpannableString(tvText);
            span.setSpan(new ForegroundColorSpan(Color.rgb(7, 112, 58)),
                    getString(R.string.filtrDateFrom).length() + 1,
                    getString(R.string.filtrDateFrom).length() + filterDateTo.length() + 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(
                    new ForegroundColorSpan(Color.rgb(7, 112, 58)),
                    getString(R.string.filtrDateFrom).length() + filterDateTo.length()
                            + getString(R.string.filtrTo).length() + 3,
                    getString(R.string.filtrDateFrom).length() + filterDateTo.length()
                            + getString(R.string.filtrTo).length() + filterDateTo.length() + 3,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(
                    new ForegroundColorSpan(Color.rgb(7, 112, 58)),
                    getString(R.string.filtrDateFrom).length() + filterDateTo.length()
                            + getString(R.string.filtrTo).length() + filterDateTo.length()
                            + getString(R.string.filtrNadlesnictwo).length() + 3, tvText.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            if (mAllNotesListHeader != AllNotesListHeader.NO && !tvText.isEmpty()) {
                tvHeader.setVisibility(View.VISIBLE);
                tvHeader.setText(span);
            } else {
                tvHeader.setVisibility(View.GONE);
                tvHeader.setText("");
            }
        }
        // Tapping a row expands its details. Tapping the expanded row again collapses it. Tapping
        // another row collapses the old one and expands the new one. selectedItem holds the
        // expanded position, or -1 when none is expanded.
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // The row's current background colour is stored in the static color so a collapsed
                // row, and every row drawn by getView, goes back to it.
                Drawable cd = view.getBackground();

                if (cd instanceof ColorDrawable) {
                    color = ((ColorDrawable) cd).getColor();
                }

                // Nothing expanded yet: the tapped row's detail area is shown and both areas get
                // the highlight background.
                if (selectedItem < 0) {
                    visableLayout = (RelativeLayout) view.findViewById(R.id.rlOnNoteListViewClickDetails);
                    visableLayoutHeader = (RelativeLayout) view.findViewById(R.id.rlOnNoteListViewClick);
                    visableLayout.setVisibility(View.VISIBLE);
                    visableLayout.setBackgroundColor(Color.parseColor("#DBDBDB"));
                    visableLayoutHeader.setBackgroundColor(Color.parseColor("#DBDBDB"));
                    selectedItem = position;
                    // Scrolling is posted so it runs after the list has laid out the newly shown
                    // detail area, and the full expanded row comes into view.
                    getListView().post(new Runnable() {
                        @Override
                        public void run() {
                            getListView().smoothScrollToPosition(position);
                        }
                    });
                } else if (selectedItem == position && visableLayout.getVisibility() == View.VISIBLE) {
                    // Second tap on the expanded row: the details are hidden, the saved colour is
                    // restored and nothing is marked as expanded.
                    visableLayout.setVisibility(View.GONE);
                    visableLayout.setBackgroundColor(color);
                    visableLayoutHeader.setBackgroundColor(color);
                    selectedItem = -1;
                    getListView().post(new Runnable() {
                        @Override
                        public void run() {
                            getListView().smoothScrollToPosition(position);
                        }
                    });
                } else {
                    // Another row was tapped. The stored views of the old row are collapsed first,
                    // then replaced with the new row's views, keeping a single expanded row.
                    visableLayout.setVisibility(View.GONE);
                    visableLayout.setBackgroundColor(color);
                    visableLayoutHeader.setBackgroundColor(color);

                    visableLayout = (RelativeLayout) view.findViewById(R.id.rlOnNoteListViewClickDetails);
                    visableLayoutHeader = (RelativeLayout) view.findViewById(R.id.rlOnNoteListViewClick);
                    visableLayout.setVisibility(View.VISIBLE);
                    visableLayout.setBackgroundColor(Color.parseColor("#DBDBDB"));
                    visableLayoutHeader.setBackgroundColor(Color.parseColor("#DBDBDB"));
                    selectedItem = position;
                    getListView().post(new Runnable() {
                        @Override
                        public void run() {
                            getListView().smoothScrollToPosition(position);
                        }
                    });
                }
            }
        });
        getListView().setSmoothScrollbarEnabled(true);
        // A long press opens a popup with edit, delete and show-on-map actions, reduced by the
        // note's state. It returns true so the press is not also handled as a click.
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(final AdapterView<?> arg0, View view, final int position, long arg3) {

                PopupMenu popup = new PopupMenu(arg0.getContext(), view);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.popup_alllist, popup.getMenu());
                // Force the popup menu to show item icons
                try {
                    // PopupMenu does not show icons by itself. Reflection finds its private
                    // "mPopup" helper and calls setForceShowIcon(true). If any step fails the
                    // exception is printed and the popup opens without icons.
                    Field[] fields = popup.getClass().getDeclaredFields();
                    for (Field field : fields) {
                        if ("mPopup".equals(field.getName())) {
                            field.setAccessible(true);
                            Object menuPopupHelper = field.get(popup);
                            Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                            Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                            setForceIcons.invoke(menuPopupHelper, true);
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Grouped items, with more than one note behind a row, lose the first popup entry.
                if (adapter.notes.get(position).getNotesCount() > 1) {
                    popup.getMenu().getItem(0).setVisible(false);
                }

                // Notes that were saved or synchronized, with either date set, lose both of the
                // first two popup entries. The same notes cannot be checked in delete mode.
                if (adapter.notes.get(position).getSaveDate() != null || adapter.notes.get(position).getSyncDate() != null) {
                    popup.getMenu().getItem(0).setVisible(false);
                    popup.getMenu().getItem(1).setVisible(false);
                }

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        int itemId = item.getItemId();
                        if (itemId == R.id.menuItemEditNote) {
                            Intent myIntent = null;

                            // The note type modulo NUMBER_OF_NOTES_TYPES picks the editor. For
                            // example type 9 gives 9 % 8 = 1 (TaksacjaNoteActivity), and type 8
                            // gives 0, which falls to the default EstimationNoteActivity. Only the
                            // Taksacja editor receives the app type.
                            switch (adapter.notes.get(position).type % NUMBER_OF_NOTES_TYPES) {
                                case 1:
                                    myIntent = new Intent(getApplicationContext(), TaksacjaNoteActivity.class);
                                    myIntent.putExtra(KEY_APP_TYPE, mAppType.toString());
                                    break;
                                case 2:
                                    myIntent = new Intent(getApplicationContext(), PlanNoteActivity.class);
                                    break;
                                case 3:
                                    myIntent = new Intent(getApplicationContext(), StorageNoteActivity.class);
                                    break;
                                case 4:
                                    myIntent = new Intent(getApplicationContext(), ExecutionNoteActivity.class);
                                    break;
                                case 5:
                                    myIntent = new Intent(getApplicationContext(), ProjectNoteActivity.class);
                                    break;
                                case 6:
                                    myIntent = new Intent(getApplicationContext(), OrderNoteActivity.class);
                                    break;
                                case 7:
                                    myIntent = new Intent(getApplicationContext(),
                                            CompilationNoteActivity.class);
                                    break;
                                default:
                                    myIntent = new Intent(getApplicationContext(),
                                            EstimationNoteActivity.class);
                                    break;
                            }
                            // ID, position and type go to the editor. The position comes back in
                            // the RESULT_FIRST_USER result so onActivityResult can replace that
                            // row.
                            myIntent.putExtra(EDITED_NOTE_ID, adapter.notes.get(position).noteID);
                            myIntent.putExtra(EDITED_NOTE_POSITION, position);
                            myIntent.putExtra(EDITED_NOTE_TYPE, adapter.notes.get(position).type);
                            startActivityForResult(myIntent, EDIT_NOTE);

                        } else if (itemId == R.id.menuItemDeleteNote) {
                            // The confirmation text depends on whether the row is a group. It then
                            // quotes the note text.
                            AlertDialog.Builder alert = new AlertDialog.Builder(arg0.getContext());
                            String deletText2;

                            if (adapter.notes.get(position).getNotesCount() > 1) {
                                deletText2 = getResources().getString(R.string.delete_notes_confirmation);
                            } else {
                                deletText2 = getResources().getString(R.string.delete_note_confirmation);
                            }

                            String noteInfo = adapter.notes.get(position).getNoteText();

                            Spannable span3 = new SpannableString(deletText2 + " \"" + noteInfo + "\" ?");
                            // With a ten-character prompt and a four-character note, the message
                            // is prompt + ' "' + note + '" ?'. The colour span covers 11 to 17,
                            // both quotes and the note. The italic span covers 12 to 16, the note
                            // text only.
                            span3.setSpan(
                                    new ForegroundColorSpan(Color.rgb(7, 112, 58)), deletText2.length() + 1,
                                    deletText2.length() + 3 + noteInfo.length(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            span3.setSpan(
                                    new StyleSpan(android.graphics.Typeface.ITALIC),
                                    deletText2.length() + 2, deletText2.length() + 2 + noteInfo.length(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            alert.setTitle(getResources().getString(R.string.delete_note));
                            alert.setMessage(span3);

                            alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    // The item is looked up by the position captured when the
                                    // popup opened. deleteNote later removes that same index from
                                    // the adapter.
                                    deleteNote(position, adapter.getItem(position));
                                }
                            });

                            alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            });

                            alert.create().show();

                        } else if (itemId == R.id.menuItemShowNote) {
                            // Returns the note's address to the caller with NOTE_SHOW_MAP_POSITION
                            // and closes this list.
                            Intent intent = new Intent();
                            intent.putExtra(ADDRESS_FORREST, adapter.notes.get(position).noteAddress);
                            setResult(AllNotes.NOTE_SHOW_MAP_POSITION, intent);
                            finish();
                        }

                        // Returning false leaves the click unconsumed; the selected action has
                        // already run above.
                        return false;
                    }
                });

                popup.show();
                return true;
            }
        });
    }

    /**
     * Pairs with registerReceiver in onResume, so sync-needed broadcasts update the menu only
     * while this screen is in the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(syncNeededReceiver);
    }

    /**
     * Deletes one row's notes on a background thread while a progress dialog shows, then removes
     * the row at the given position on the main thread.
     */
    private void deleteNote(final int position, final NoteItem element) {
        new AsyncTask<NoteItem, Void, Void>() {

            @Override
            protected void onPreExecute() {

                ProgressInfoDialogFragment.showDialog(context, getString(R.string.delete_note));
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(NoteItem... params) {

                NotesDatabase notesDatabase = new NotesDatabase(getApplicationContext());
                notesDatabase.open();
                // A count of exactly one deletes by ID. Any other count deletes every note sharing
                // the row's address, text, type, dates and status, which is how grouped rows are
                // stored.
                if (element.count == 1) {
                    notesDatabase.deleteNote(element.getNoteID());
                } else {
                    notesDatabase.deleteNotes(element.getNoteAddress(), element.getNoteText(), element.getNoteType(),
                            element.getNoteDate(), element.getControlDate(), element.getNoteStatus());
                }

                // The row is dropped from the adapter's list and the adapter is notified in
                // onPostExecute, which runs on the main thread.
                notesDatabase.close();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

                ProgressInfoDialogFragment.hideDialog(context);
                // Runs on the main thread after the database work. The captured position is
                // removed from the adapter's list, so the list must not have been reordered while
                // the task ran.
                context.adapter.notes.remove(position);
                context.adapter.notifyDataSetChanged();
                Toast.makeText(context, getResources().getString(R.string.note_deleted), Toast.LENGTH_LONG).show();
                super.onPostExecute(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, element);
    }

    /**
     * Builds the menu for the current mode. In delete mode it shows the selection count with
     * delete and select-all actions. Otherwise it shows the filter header with delete, settings
     * and sync. invalidateOptionsMenu is called wherever these inputs change.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.allnotes_menu, menu);
        MenuItem deleteItem = menu.findItem(R.id.forestinfo_delete_notes_btn);
        MenuItem deleteAllItem = menu.findItem(R.id.forestinfo_delete_notes_btn_select_all);
        MenuItem settingsItem = menu.findItem(R.id.forestinfo_notes_list_settings);
        MenuItem syncItem = menu.findItem(R.id.forestinfo_sync_notes_btn);

        // LITE builds drop sync on the normal list. Otherwise the sync icon and title show whether
        // NoteSettingsPersister reports notes waiting to be synchronized.
        if (mAppType.equals(AppType.LITE) && !isRecommendationList()) {
            menu.removeItem(R.id.forestinfo_sync_notes_btn);
        } else {
            MenuItem syncMenuItem = menu.findItem(R.id.forestinfo_sync_notes_btn);
            if (NoteSettingsPersister.isNotesSyncNeeded(this)) {
                syncMenuItem.setIcon(R.drawable.ic_sync_needed_white);
                syncMenuItem.setTitle(R.string.notes_sync_recommendation_notification_content);
            } else {
                syncMenuItem.setIcon(R.drawable.ic_sync_white);
                syncMenuItem.setTitle(R.string.action_sync);
            }
        }

        // In delete mode the selection count replaces the filter header. Delete appears only once
        // at least one note is checked.
        if (selectedToDelete) {
            textHeader.setVisibility(View.VISIBLE);
            tvHeader.setVisibility(View.GONE);
            textHeader.setText(String.format(Locale.ENGLISH,
                    getString(R.string.number_of_notes_selected), selectedItems.size()));

            if (selectedItems.size() > 0) {
                deleteItem.setVisible(true);
            } else {
                deleteItem.setVisible(false);
            }

            deleteAllItem.setVisible(true);
            settingsItem.setVisible(false);
            syncItem.setVisible(false);
        } else {
            textHeader.setVisibility(View.GONE);
            setHeaderColors();

            deleteItem.setVisible(true);
            deleteAllItem.setVisible(false);
            settingsItem.setVisible(true);
            syncItem.setVisible(true);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Handles sync, the two-step delete, select-all, and the settings entry, which opens the
     * action list. The adapter is notified at the end so rows pick up any change in delete mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.forestinfo_sync_notes_btn) {
            startSynchronization();
        } else if (item.getItemId() == R.id.forestinfo_delete_notes_btn) {
            // The first press only enters delete mode, since nothing is selected yet and rows then
            // show checkboxes. A later press with checked notes asks for confirmation.
            selectedToDelete = true;

            // The dialog wording differs for one note and for several; the plural message includes
            // the count.
            if (selectedItems.size() > 0) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                if (selectedItems.size() == 1) {
                    alert.setTitle(getResources().getString(R.string.delete_note));
                    alert.setMessage(R.string.delete_note_confirmation_with_question_mark);
                } else {
                    alert.setTitle(getResources().getString(R.string.remove_notes));
                    alert.setMessage(String.format(Locale.ENGLISH,
                            getString(R.string.remove_number_of_notes), selectedItems.size()));
                }
                alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                        selectedToDelete = false;
                        NotesDatabase notesDatabase = new NotesDatabase(AllNotes.this);
                        notesDatabase.open();

                        // Confirmed: each selected ID is looked up in the adapter, deleted from
                        // the database and removed from the adapter's list, all on the main thread
                        // with one open database. The selection is then cleared and the menu
                        // rebuilt.
                        for (Integer id : selectedItems) {
                            NoteItem itemToDelette = adapter.getItemById(id);
                            // A positive count sends the item through the grouped deleteNotes
                            // call, keyed by address, text, type, dates and status. Otherwise only
                            // the note with this ID is deleted.
                            if (adapter.getItemById(id).count > 0) {
                                notesDatabase.deleteNotes(itemToDelette.getNoteAddress(), itemToDelette.getNoteText(),
                                        itemToDelette.getNoteType(), itemToDelette.getNoteDate(),
                                        itemToDelette.getControlDate(), itemToDelette.getNoteStatus());
                            } else {
                                notesDatabase.deleteNote(id);
                            }
                            adapter.remove(adapter.getItemById(id));
                        }
                        notesDatabase.close();
                        selectedItems.clear();
                        adapter.notifyDataSetChanged();
                        invalidateOptionsMenu();
                        dialog.dismiss();
                    }
                });
                alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                alert.create().show();
            }
            invalidateOptionsMenu();
        } else if (item.getItemId() == R.id.forestinfo_delete_notes_btn_select_all) {
            // Acts as a toggle. With anything selected it clears the selection. With nothing
            // selected it selects every shown note.
            if (selectedItems.size() > 0) {
                selectedItems.clear();
            } else {
                selectedItems.clear();
                for (NoteItem noteItem : adapter.getAllItems()) {
                    // Saved or synced notes are skipped, matching the disabled checkboxes that
                    // getView shows for them.
                    if (noteItem.getSaveDate() == null && noteItem.getSyncDate() == null) {
                        selectedItems.add(noteItem.getNoteID());
                    }
                }
            }
            textHeader.setVisibility(View.VISIBLE);
            textHeader.setText(String.format(Locale.ENGLISH,
                    getString(R.string.number_of_notes_selected), selectedItems.size()));
            invalidateOptionsMenu();
        } else {
            // Any other menu item opens the action list. Each entry's position in
            // actionItemsAllNotes is the case number handled below.
            ActionItemAdapter adapterAct = new ActionItemAdapter(this, actionItemsAllNotes);
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setAdapter(adapterAct, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    switch (which) {
                        case 0:
                            // Opens Filtr with only the filters that are set. Its answer comes
                            // back as RESULT_FIRST_USER + 1 and is read in onActivityResult.
                            Intent filtrIntent = new Intent(getApplicationContext(), Filtr.class);
                            filtrIntent.putExtra(IS_RECOMMENDATION_MODE, isRecommendationList());

                            if (mAppType.equals(AppType.LITE)) {
                                filtrIntent.putExtra(KEY_APP_TYPE, mAppType.toString());
                            }

                            if (!filterDateFrom.isEmpty()) {
                                filtrIntent.putExtra(DATE_FROM, filterDateFrom);
                            }
                            if (!filterDateTo.isEmpty()) {
                                filtrIntent.putExtra(DATE_TO, filterDateTo);
                            }
                            if (!filterDepartment.isEmpty()) {
                                filtrIntent.putExtra(DEPARTMENT, filterDepartment);
                            }
                            if (!filterSection.isEmpty()) {
                                filtrIntent.putExtra(SECTION, filterSection);
                            }
                            if (!filterWydzielenia.isEmpty()) {
                                filtrIntent.putExtra(WYDZIELENIA, filterWydzielenia);
                            }
                            if (!filterStatus.isEmpty()) {
                                filtrIntent.putExtra(STATUS, filterStatus);
                            }
                            if (!filterNoteType.isEmpty()) {
                                filtrIntent.putExtra(NOTE_TYPE, filterNoteType);
                            }
                            if (!filterRecommendation.isEmpty()) {
                                filtrIntent.putExtra(RECOMMENDATION, filterRecommendation);
                            }
                            // Zmienne dla rozszerzonego filtru w Plan
                            if (!filterPlanYear.isEmpty()) {
                                filtrIntent.putExtra(PLAN_YEAR, filterPlanYear);
                            }
                            if (!filterPlanType.isEmpty()) {
                                filtrIntent.putExtra(PLAN_TYPE, filterPlanType);
                            }
                            if (!filterPlan.isEmpty()) {
                                filtrIntent.putExtra(PLAN, filterPlan);
                            }

                            if (!filterROD.isEmpty()) {
                                filtrIntent.putExtra(ROD, filterROD);
                            }
                            if (!filterWOD.isEmpty()) {
                                filtrIntent.putExtra(WOD, filterWOD);
                            }
                            if (!filterDiaeter.isEmpty()) {
                                filtrIntent.putExtra(DIAETER, filterDiaeter);
                            }
                            if (!filterNumber.isEmpty()) {
                                filtrIntent.putExtra(NUMBER, filterNumber);
                            }

                            if (!recommendationDate.isEmpty()) {
                                filtrIntent.putExtra(RECOMMENDATION_DATE, recommendationDate);
                            }
                            if (!realizationDate.isEmpty()) {
                                filtrIntent.putExtra(REALIZATION_DATE, realizationDate);
                            }
                            if (!realizationStatus.isEmpty()) {
                                filtrIntent.putExtra(REALIZATION_STATUS, realizationStatus);
                            }
                            if (!realizationOwner.isEmpty()) {
                                filtrIntent.putExtra(REALIZATION_OWNER, realizationOwner);
                            }
                            if (!realizationResponder.isEmpty()) {
                                filtrIntent.putExtra(REALIZATION_RESPONDER, realizationResponder);
                            }

                            startActivityForResult(filtrIntent, FILTERMODE);
                            break;
                        case 1:
                            // The four labels are listed in the same order as the orderOption
                            // values 0 to 3 used by the sort code below. The current option is
                            // shown as checked.
                            ArrayList<String> values = new ArrayList<>();
                            values.add(getResources().getString(R.string.OrderByOption1));
                            values.add(getResources().getString(R.string.OrderByOption2));
                            values.add(getResources().getString(R.string.OrderByOption3));
                            values.add(getResources().getString(R.string.OrderByOption4));
                            ArrayAdapter<String> orderResultAdapter = new ArrayAdapter<String>(AllNotes.this,
                                    android.R.layout.simple_list_item_single_choice, values);
                            final AlertDialog orderBy = new AlertDialog.Builder(AllNotes.this)
                                    .setTitle(getResources().getString(R.string.tvOrderBy))
                                    .setSingleChoiceItems(orderResultAdapter, orderOption, null)
                                    .setNegativeButton(getResources().getString(android.R.string.cancel), null).create();

                            // wybraną pozycję listy pobieramy tak jak ListView
                            orderBy.getListView().getCheckedItemIds();
                            orderBy.getListView().setItemsCanFocus(true);

                            // The dialog's own choice listener is null, and this list listener
                            // does the work instead. Picking the current option does nothing and
                            // leaves the dialog open.
                            orderBy.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(final AdapterView<?> parent, final View view,
                                                        final int position, final long id) {
                                    // wybór nowy?
                                    if (orderOption == position) {
                                        return;
                                    }
                                    orderOption = position;
                                    // zamykamy
                                    orderBy.dismiss();
                                    // A copy is taken before clear(), because ArrayAdapter keeps
                                    // the list given to its constructor, so clearing it also
                                    // empties notes. The copy is sorted in memory and put back.
                                    ArrayList<NoteItem> sortedList = new ArrayList<>(adapter.notes);
                                    adapter.clear();
                                    if (orderOption == 0) {
                                        NotesDateComparator notesDateComparator = new NotesDateComparator();
                                        Collections.sort(sortedList, notesDateComparator);
                                    } else if (orderOption == 1) {
                                        NotesDescDateComparator notesDescDateComparator = new NotesDescDateComparator();
                                        Collections.sort(sortedList, notesDescDateComparator);
                                    } else if (orderOption == 2) {
                                        NotesComparator notesComparator = new NotesComparator();
                                        Collections.sort(sortedList, notesComparator);
                                    } else if (orderOption == 3) {
                                        NotesDescComparator notesDescComparator = new NotesDescComparator();
                                        Collections.sort(sortedList, notesDescComparator);
                                    }
                                    adapter.addAll(sortedList);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                            orderBy.show();
                            break;
                        case 2:
                            // Export works on the IDs of the rows now shown, so the current filter
                            // and sort decide what is exported.
                            ArrayList<Integer> list = new ArrayList<>();
                            for (NoteItem noteItem : adapter.notes) {
                                list.add(noteItem.noteID);
                            }

                            // LITE exports directly through exportNotes. The full app opens the
                            // Export screen with the ID list and the recommendation flag.
                            if (mAppType.equals(AppType.LITE)) {
                                exportNotes(list);
                            } else {
                                Intent myInt = new Intent(getApplicationContext(), Export.class);
                                myInt.putIntegerArrayListExtra(NOTE_LIST, list);
                                myInt.putExtra(IS_RECOMMENDATION_MODE, isRecommendationList());
                                startActivity(myInt);
                            }
                            break;
                        case 3:
                            getModeSettings();
                            break;
                        case 4:
                            getHeaderSettings();
                            break;

                        default:
                            break;
                    }
                }
            });
            alert.setNegativeButton(R.string.close, null);
            alert.create().show();
        }
        // Runs for every handled item so rows redraw with or without checkboxes after a change of
        // delete mode.
        adapter.notifyDataSetChanged();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the menu when another screen broadcasts that synchronization is needed, so the sync
     * icon changes without reopening the list.
     */
    private final BroadcastReceiver syncNeededReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent.getAction().equals(RecommendationsActivity.SYNC_NEEDED_BROADCAST_REQUEST)) {
                invalidateOptionsMenu();
            }
        }
    };

    /**
     * Registered here and unregistered in onPause, so the receiver is active only while this
     * screen is in the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(syncNeededReceiver, new IntentFilter(RecommendationsActivity.SYNC_NEEDED_BROADCAST_REQUEST));
    }

    /**
     * Decides whether to offer saving the encryption key before syncing. With no private key, sync
     * starts directly. With a key, the save-key dialog appears while the ENCRYPTION_KEY_QUESTION
     * preference is true or missing. Otherwise sync starts.
     */
    protected void startSynchronization() {
        SharedPreferences settings = getSharedPreferences(ENCRYPTION_KEY_PREFERENCES, Context.MODE_PRIVATE);

        if (NoteSettingsPersister.getPrivateKey(this) == null) {
            lunchSynchronizationActivity();
        } else if (settings.getBoolean(ENCRYPTION_KEY_QUESTION, true)) {
            showSaveEncriptionKeyDialog();
        } else {
            lunchSynchronizationActivity();
        }
    }

    /**
     * When the database has notes waiting to be sent, the user confirms dispatch first. Otherwise
     * synchronization starts at once. The database is closed in finally either way.
     */
    protected void lunchSynchronizationActivity() {
        NotesDatabase notesDatabase = new NotesDatabase(this);
        notesDatabase.open();
        try {
            if (notesDatabase.hasNotesToSync()) {
                showDispatchConfirmation();
            } else {
                onLunchSynchronization();
            }
        } finally {
            notesDatabase.close();
        }
    }

    /**
     * The dialog calls back through DispatchConfirmationDialog.OnLunchComfirmListener, which this
     * activity implements, to reach onLunchSynchronization.
     */
    protected void showDispatchConfirmation() {
        DispatchConfirmationDialog dialog = new DispatchConfirmationDialog();
        dialog.show(getFragmentManager(), DispatchConfirmationDialog.TAG);
    }

    /**
     * Shown before a sync when a key exists, and after a sync that produced a new key pair.
     */
    private void showSaveEncriptionKeyDialog() {
        SaveEncryptionKeyDialog dialog = new SaveEncryptionKeyDialog();
        dialog.show(getFragmentManager(), SaveEncryptionKeyDialog.TAG);
    }

    /**
     * Starts the sync screen with the licence for request 432, whose result onActivityResult
     * handles by showing errors or the save-key prompt and then reloading.
     */
    @Override
    public void onLunchSynchronization() {
        Intent synchronizeIntent = new Intent(this, NotesSyncActivity.class);
        synchronizeIntent.putExtra("licence", licence);
        startActivityForResult(synchronizeIntent, 432);
    }

    /**
     * Lets the user switch between WOD and ROD. The choice is saved in its own preferences file
     * and the rows are redrawn.
     */
    private void getModeSettings() {
        String[] modes = {WoodStockMode.WOD.toString(), WoodStockMode.ROD.toString()};
        // The checked index is 0 when the current mode matches "WOD" and 1 otherwise, matching the
        // order of the modes array.
        new AlertDialog.Builder(this).setTitle(R.string.action_rodOrWod)
                .setSingleChoiceItems(modes, !modes[0].equalsIgnoreCase(mWoodStockMode.toString()) ? 1 : 0, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WoodStockMode woodStockMode = WoodStockMode.WOD;
                        if (which == 1) {
                            woodStockMode = WoodStockMode.ROD;
                        }

                        // Writes only when the mode really changed. commit saves synchronously
                        // before the rows are redrawn.
                        if (mWoodStockMode != woodStockMode) {
                            mWoodStockMode = woodStockMode;
                            final SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(WOOD_STOCK_PREFERENCES_KEY, Context.MODE_PRIVATE).edit();
                            editor.putString(WOOD_STOCK_MODE, mWoodStockMode.toString());
                            editor.commit();
                            adapter.notifyDataSetChanged();
                        }
                        dialog.dismiss();
                    }
                }).setNeutralButton(R.string.close, null).show();
    }

    /**
     * Prepare icons used on listview
     *
     * @return integers array
     */
    protected Integer[] prepareIcons() {

        // Index 0 holds the icon for note type 1 and index 7 the icon for type 8. getIconForNote
        // subtracts one from the type.
        return new Integer[]{R.drawable.notes_inventory_note, R.drawable.notes_plan_system_note,
                R.drawable.notes_woodstock_note, R.drawable.notes_work_note, R.drawable.notes_plan_project_note,
                R.drawable.notes_zalec_note, R.drawable.notes_zest_note, R.drawable.notes_szac_note};
    }

    /**
     * Custom List Adapter for all notes that shows note items in list.
     */
    class AllNotesArrayAdapter extends ArrayAdapter<NoteItem> {

        /**
         * The context is used to inflate rows and, cast to Activity, to rebuild the menu when
         * checkboxes change.
         */
        private final Context context;
        /**
         * The same list object the base ArrayAdapter holds, so add, remove and clear on the
         * adapter and direct edits of notes change one shared list.
         */
        ArrayList<NoteItem> notes;
        private final Integer[] imageId;

        /**
         * The values list is kept both by the superclass and in notes, without a copy.
         */
        public AllNotesArrayAdapter(Context context, ArrayList<NoteItem> values, Integer[] imageId) {
            super(context, R.layout.list_row, values);
            this.context = context;
            this.notes = values;
            this.imageId = imageId;
        }

        @Override
        public int getCount() {
            return notes.size();
        }

        @Override
        public NoteItem getItem(int position) {
            return notes.get(position);
        };

        /**
         * Linear search by note ID. Returns null when no row has that ID.
         */
        public NoteItem getItemById(int id) {
            for (NoteItem noteItem : notes) {
                if (noteItem.getNoteID() == id) {
                    return noteItem;
                }
            }

            return null;
        }

        /**
         * Returns the live list, not a copy.
         */
        public ArrayList<NoteItem> getAllItems() {
            return notes;
        }

        /**
         * Row IDs are positions. Note IDs are read through getItem or getItemById instead.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Fills a row with the note text, date and address, a state icon, and either a delete
         * checkbox or an info button. Every row is drawn collapsed in the shared background
         * colour.
         */
        @SuppressWarnings("deprecation")
        @Override
        public View getView(final int position, View view, final ViewGroup parent) {
            ViewHolder2 holder;
            // Row views are looked up once and cached in a ViewHolder2 tag. Recycled rows reuse
            // it.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.list_row, null);
                holder = new ViewHolder2();
                holder.layout = (RelativeLayout) view.findViewById(R.id.rlOnNoteListViewClickDetails);
                holder.layoutHeader = (RelativeLayout) view.findViewById(R.id.rlOnNoteListViewClick);
                holder.text = (TextView) view.findViewById(R.id.tvNoteBody);
                holder.date = (TextView) view.findViewById(R.id.tvNoteDate);
                holder.image = (ImageView) view.findViewById(R.id.ivlistIcon);
                holder.wholeText = (TextView) view.findViewById(R.id.tvNoteWholeText);
                holder.imageInfo = (ImageView) view.findViewById(R.id.ivListInfo);
                holder.checkBox = (CheckBox) view.findViewById(R.id.deleteCheckBox);
                view.setTag(holder);
            } else {
                // no need find views and cheche on careate new view (only recycle) - work fast!
                holder = (ViewHolder2) view.getTag();
            }

            holder.text.setText(String.valueOf(notes.get(position).getNoteText()));

            // substring(8) drops the first eight characters of the address, so each address must
            // have at least eight. The colour span starts at 10, just after the ten-character
            // control date.
            Spannable text = new SpannableString(notes.get(position).getControlDate() + "      "
                    + notes.get(position).getNoteAddress().substring(8));
            text.setSpan(new ForegroundColorSpan(Color.rgb(7, 112, 58)), 10, text.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            holder.date.setText(text);
            holder.wholeText.setText(String.valueOf(notes.get(position).getNoteText()));

            holder.wholeText.setText(String.valueOf(notes.get(position).getNoteText()));

            // Icon priority: a sync date gives the locked envelope. Realization text gives opened
            // on a recommendation list or answered otherwise. A save date gives answered on the
            // normal list or a plain envelope on a recommendation list. A type above 8 gives a
            // plain envelope. Otherwise the type icon is used.
            if (!StringUtils.isNullOrEmpty(notes.get(position).getSyncDate())) {
                holder.image.setImageResource(R.drawable.note_envelope_locked);
            } else if (!StringUtils.isNullOrEmpty(notes.get(position).getRealizationDateText())) {
                if (isRecommendationList()) {
                    holder.image.setImageResource(R.drawable.note_envelope_opened);
                } else {
                    holder.image.setImageResource(R.drawable.note_envelope_answered);
                }
            } else if (!StringUtils.isNullOrEmpty(notes.get(position).getSaveDate())) {
                if (!isRecommendationList()) {
                    holder.image.setImageResource(R.drawable.note_envelope_answered);
                } else {
                    holder.image.setImageResource(R.drawable.note_envelope);
                }
            } else if (notes.get(position).getNoteType() > 8) {
                holder.image.setImageResource(R.drawable.note_envelope);
            } else {
                holder.image.setImageResource(getIconForNote(imageId, notes.get(position)));
            }

            // Recycled rows are reset to collapsed with the shared colour, so an expanded look
            // does not carry over to another note while scrolling.
            holder.layout.setVisibility(android.view.View.GONE);
            holder.layoutHeader.setBackgroundColor(color);

            // Adds or removes the row's note ID in selectedItems when the box is toggled by the
            // user, then rebuilds the menu so the count and the delete button update.
            CompoundButton.OnCheckedChangeListener checkedChanged = new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        selectedItems.add(notes.get(position).getNoteID());
                    } else {
                        for (int i = 0; i < selectedItems.size(); i++) {
                            if (selectedItems.get(i) == notes.get(position).getNoteID()) {
                                selectedItems.remove(i);
                            }
                        }
                    }
                    ((Activity) context).invalidateOptionsMenu();
                }
            };

            // Delete mode swaps the info icon for the checkbox. Outside it, the info icon opens a
            // note's details.
            if (selectedToDelete) {
                holder.imageInfo.setVisibility(View.GONE);
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setOnCheckedChangeListener(checkedChanged);
            } else {

                holder.checkBox.setVisibility(View.GONE);
                holder.imageInfo.setVisibility(View.VISIBLE);
                holder.imageInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Grouped rows open NotesForStorage with every filter value, so it can
                        // list the notes in the group under the same filters. Single notes open
                        // Details through noteDetails.
                        if (notes.get(position).getNotesCount() > 1) {
                            Intent notesDetailIntent = new Intent(AllNotes.this, NotesForStorage.class);
                            notesDetailIntent.putExtra("noteID", notes.get(position).getNoteID());
                            notesDetailIntent.putExtra(KEY_APP_TYPE, mAppType.toString());
                            notesDetailIntent.putExtra(DATE_FROM, filterDateFrom);
                            notesDetailIntent.putExtra(DATE_TO, filterDateTo);
                            notesDetailIntent.putExtra(DEPARTMENT, filterDepartment);
                            notesDetailIntent.putExtra(SECTION, filterSection);
                            notesDetailIntent.putExtra(WYDZIELENIA, filterWydzielenia);
                            notesDetailIntent.putExtra(STATUS, filterStatus);
                            notesDetailIntent.putExtra(NOTE_TYPE, filterNoteType);
                            notesDetailIntent.putExtra(RECOMMENDATION, filterRecommendation);
                            notesDetailIntent.putExtra(PLAN_YEAR, filterPlanYear);
                            notesDetailIntent.putExtra(PLAN_TYPE, filterPlanType);
                            notesDetailIntent.putExtra(PLAN, filterPlan);
                            notesDetailIntent.putExtra(ROD, filterROD);
                            notesDetailIntent.putExtra(WOD, filterWOD);
                            notesDetailIntent.putExtra(DIAETER, filterDiaeter);
                            notesDetailIntent.putExtra(NUMBER, filterNumber);
                            notesDetailIntent.putExtra(RECOMMENDATION_DATE, recommendationDate);
                            notesDetailIntent.putExtra(REALIZATION_DATE, realizationDate);
                            notesDetailIntent.putExtra(REALIZATION_STATUS, realizationStatus);
                            notesDetailIntent.putExtra(REALIZATION_OWNER, realizationOwner);
                            notesDetailIntent.putExtra(REALIZATION_RESPONDER, realizationResponder);
                            startActivityForResult(notesDetailIntent, AllNotes.EDIT_NOTE);
                        } else {
                            noteDetails(notes.get(position).getNoteID(), position);
                        }
                    }
                });
            }

            // Only notes never saved or synced can be checked. Their box state is set from
            // selectedItems.
            if ((notes.get(position).getSaveDate() == null && notes.get(position).getSyncDate() == null)) {

                holder.checkBox.setEnabled(true);

                if (selectedItems.contains(notes.get(position).getNoteID())) {
                    // The listener is detached while the box is set in code, so a recycled row's
                    // old listener does not add or remove IDs as a side effect. It is attached
                    // again afterwards.
                    holder.checkBox.setOnCheckedChangeListener(null);
                    holder.checkBox.setChecked(true);
                    holder.checkBox.setOnCheckedChangeListener(checkedChanged);
                } else {
                    holder.checkBox.setOnCheckedChangeListener(null);
                    holder.checkBox.setChecked(false);
                    holder.checkBox.setOnCheckedChangeListener(checkedChanged);
                }
            } else {
                // Saved or synced notes get an unchecked, disabled box.
                holder.checkBox.setChecked(false);
                holder.checkBox.setEnabled(false);
            }

            return view;
        }
    }

    /**
     * Holds a row's child views so getView does not look them up again for recycled rows.
     */
    class ViewHolder2 {
        public RelativeLayout layout;
        public RelativeLayout layoutHeader;
        public TextView text;
        public TextView date;
        public ImageView image;
        public TextView wholeText;
        public ImageView imageInfo;
        public CheckBox checkBox;
    }

    /**
     * Opens the details screen for one note. The position is passed along so a later edit or
     * delete result can update that row in place.
     */
    protected void noteDetails(int noteId, int position) {
        Intent notesDetailIntent = new Intent(this, Details.class);
        notesDetailIntent.putExtra("noteID", noteId);
        notesDetailIntent.putExtra(KEY_APP_TYPE, mAppType.toString());
        notesDetailIntent.putExtra(EDITED_NOTE_POSITION, position);
        startActivityForResult(notesDetailIntent, AllNotes.EDIT_NOTE);
    }

    /**
     * Lets the user turn the header on or off. Turning it on rebuilds the text from the current
     * filters. The new choice is saved under getListHeaderName in PREFERENCES_KEY.
     */
    private void getHeaderSettings() {
        String[] headers = {getResources().getString(R.string.no), getResources().getString(R.string.yes)};
        new AlertDialog.Builder(this).setTitle(R.string.action_header)
                .setSingleChoiceItems(headers, (mAllNotesListHeader != AllNotesListHeader.NO) ? 1 : 0,
                        new android.content.DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The view is looked up again here before the header is shown or
                                // hidden.
                                tvHeader = (TextView) findViewById(R.id.tvAllNotesListHeader);
                                AllNotesListHeader allNotesListHeaderNew = AllNotesListHeader.NO;

                                if (which == 1) {
                                    allNotesListHeaderNew = AllNotesListHeader.YES;
                                    tvHeader.setVisibility(View.VISIBLE);
                                    String tvText = "";
                                    int begin;
                                    int end;
                                    List<SpanColorPositions> listPositions = new ArrayList<>();

                                    // Each part is appended with the offsets of its value
                                    // recorded, so only the values are coloured and the labels are
                                    // not. The "to" label changes when there is no start date.
                                    if (!filterDateFrom.isEmpty()) {
                                        tvText = getString(R.string.filtrDateFrom) + " " + filterDateFrom;
                                        begin = getString(R.string.filtrDateFrom).length() + 1;
                                        end = tvText.length();
                                        listPositions.add(new SpanColorPositions(begin, end));
                                    }

                                    if (!filterDateTo.isEmpty()) {
                                        tvText += filterDateFrom.isEmpty() ? getString(R.string.filtrDateTo) : " "
                                                + getString(R.string.filtrTo);
                                        tvText += " " + filterDateTo;
                                        begin = tvText.length() - filterDateTo.length();
                                        end = tvText.length();
                                        listPositions.add(new SpanColorPositions(begin, end));

                                    }

                                    // Exactly one of the next four branches adds a location.
                                    // Department alone uses the department label, a section
                                    // without a subdivision uses "department-section", a
                                    // subdivision uses all three, and with none of the three the
                                    // district list is shown. A newline comes first only when a
                                    // date is shown.
                                    if (!filterDepartment.isEmpty() && filterSection.isEmpty()
                                            && filterWydzielenia.isEmpty()) {
                                        tvText += (filterDateFrom.isEmpty() && filterDateTo.isEmpty()) ? "" : "\n";
                                        tvText += getString(R.string.filtrLesnictwo) + filterDepartment;
                                        begin = tvText.length() - filterDepartment.length();
                                        end = tvText.length();
                                        listPositions.add(new SpanColorPositions(begin, end));
                                    }

                                    // With department "12" and section "a", the appended value is
                                    // "12-a". The span starts at length minus (2 + 1 + 1) = length
                                    // - 4 and covers that value.
                                    if (!filterSection.isEmpty() && filterWydzielenia.isEmpty()) {
                                        tvText += (filterDateFrom.isEmpty() && filterDateTo.isEmpty()) ? "" : "\n";
                                        tvText += getString(R.string.filtrOddzial) + filterDepartment + "-"
                                                + filterSection;
                                        begin = tvText.length()
                                                - (filterDepartment.length() + 1 + filterSection.length());
                                        end = tvText.length();
                                        listPositions.add(new SpanColorPositions(begin, end));
                                    }

                                    // With department "12", section "a" and subdivision "b", the
                                    // value is "12-a-b". The span covers the last 2 + 1 + 1 + 1 +
                                    // 1 = 6 characters.
                                    if (!filterWydzielenia.isEmpty()) {
                                        tvText += (filterDateFrom.isEmpty() && filterDateTo.isEmpty()) ? "" : "\n";
                                        tvText += getString(R.string.filtrWydzielenie) + filterDepartment + "-"
                                                + filterSection + "-" + filterWydzielenia;
                                        begin = tvText.length()
                                                - (filterDepartment.length() + 1 + filterSection.length() + 1 + filterWydzielenia
                                                .length());
                                        end = tvText.length();
                                        listPositions.add(new SpanColorPositions(begin, end));
                                    }

                                    // No location filter is set, so the district list built in
                                    // onCreate is shown with its label, and only the list is
                                    // coloured.
                                    if (filterDepartment.isEmpty() && filterSection.isEmpty()
                                            && filterWydzielenia.isEmpty()) {
                                        tvText += (filterDateFrom.isEmpty() && filterDateTo.isEmpty()) ? "" : "\n";
                                        tvText += getString(R.string.filtrNadlesnictwo) + filtrNadlesnictwo;
                                        begin = tvText.length() - filtrNadlesnictwo.length();
                                        end = tvText.length();
                                        listPositions.add(new SpanColorPositions(begin, end));
                                    }

                                    if (!tvText.isEmpty()) {
                                        tvHeader.setVisibility(View.VISIBLE);
                                        Spannable span = new SpannableString(tvText);

                                        for (SpanColorPositions position : listPositions) {
                                            begin = position.getBegin();
                                            end = position.getEnd();

                                            span.setSpan(new ForegroundColorSpan(Color.rgb(7, 112, 58)), begin, end,
                                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        }
                                        tvHeader.setText(span);
                                    }
                                } else {
                                    allNotesListHeaderNew = AllNotesListHeader.NO;
                                    tvHeader.setVisibility(View.GONE);
                                    tvHeader.setText("");
                                }

                                // Writes only when the mode changed. It is stored by enum name,
                                // which onCreate reads back with valueOf.
                                if (mAllNotesListHeader != allNotesListHeaderNew) {
                                    mAllNotesListHeader = allNotesListHeaderNew;
                                    final SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE).edit();
                                    editor.putString(getListHeaderName(), mAllNotesListHeader.toString());
                                    editor.commit();
                                }
                                dialog.dismiss();
                            }
                        }).setNeutralButton(R.string.close, null).show();
    }

    /**
     * Returns false here. Being protected, it can be overridden; the result changes the query, the
     * filter screen, the export, the row icons and whether LITE shows sync.
     */
    protected boolean isRecommendationList() {
        return false;
    }

    /**
     * Maps note types 1 to 8 to icons by index type-1. getView calls it only for types not above
     * 8.
     */
    protected Integer getIconForNote(Integer[] imageId, NoteItem noteItem) {
        return imageId[noteItem.getNoteType() - 1];
    }

    /**
     * Called through FileToUploadPersistence before the destination picker opens. onActivityResult
     * later reads this file as the upload source.
     */
    @Override
    public void setFileToUpload(File file) {
        fileToSave = file;
    }

    /**
     * Rebuilds tvHeader from the current filters, in the same way as getHeaderSettings, but hides
     * it when the header mode is NO. It is called after filtering, on restore and whenever the
     * menu is rebuilt outside delete mode.
     */
    private void setHeaderColors() {
        List<SpanColorPositions> listPositions = new ArrayList<SpanColorPositions>();
        String tvText = "";
        int begin;
        int end;

        if (!filterDateFrom.isEmpty()) {
            tvText = getString(R.string.filtrDateFrom) + " " + filterDateFrom;
            begin = getString(R.string.filtrDateFrom).length() + 1;
            end = tvText.length();

            listPositions.add(new SpanColorPositions(begin, end));
        }
        // Without a start date the text begins with the filtrDateTo label. Otherwise " " plus
        // filtrTo joins it to the start date. The end date's span is the last
        // filterDateTo.length() characters.
        if (!filterDateTo.isEmpty()) {
            tvText += filterDateFrom.isEmpty() ? getString(R.string.filtrDateTo) : " "
                    + getString(R.string.filtrTo);
            tvText += " " + filterDateTo;
            begin = tvText.length() - filterDateTo.length();
            end = tvText.length();
            listPositions.add(new SpanColorPositions(begin, end));

        }
        if (!filterDepartment.isEmpty() && filterSection.isEmpty() && filterWydzielenia.isEmpty()) {
            tvText += (filterDateFrom.isEmpty() && filterDateTo.isEmpty()) ? "" : "\n";
            tvText += getString(R.string.filtrLesnictwo) + filterDepartment;
            begin = tvText.length() - filterDepartment.length();
            end = tvText.length();
            listPositions.add(new SpanColorPositions(begin, end));
        }
        if (!filterSection.isEmpty() && filterWydzielenia.isEmpty()) {
            tvText += (filterDateFrom.isEmpty() && filterDateTo.isEmpty()) ? "" : "\n";
            tvText += getString(R.string.filtrOddzial) + filterDepartment + "-"
                    + filterSection;
            begin = tvText.length()
                    - (filterDepartment.length() + 1 + filterSection.length());
            end = tvText.length();
            listPositions.add(new SpanColorPositions(begin, end));
        }
        if (!filterWydzielenia.isEmpty()) {
            tvText += (filterDateFrom.isEmpty() && filterDateTo.isEmpty()) ? "" : "\n";
            tvText += getString(R.string.filtrWydzielenie) + filterDepartment + "-"
                    + filterSection + "-" + filterWydzielenia;
            begin = tvText.length()
                    - (filterDepartment.length() + 1 + filterSection.length() + 1 + filterWydzielenia
                    .length());
            end = tvText.length();
            listPositions.add(new SpanColorPositions(begin, end));
        }

        // Same location rules as getHeaderSettings: only one location part is added, and the
        // district list appears only when department, section and subdivision are all empty.
        if (filterDepartment.isEmpty() && filterSection.isEmpty() && filterWydzielenia.isEmpty()) {
            tvText += (filterDateFrom.isEmpty() && filterDateTo.isEmpty()) ? "" : "\n";
            tvText += getString(R.string.filtrNadlesnictwo) + filtrNadlesnictwo;
            begin = tvText.length() - filtrNadlesnictwo.length();
            end = tvText.length();
            listPositions.add(new SpanColorPositions(begin, end));
        }

        // Spans are applied only when the header is enabled and some text was built. Otherwise the
        // view is hidden and its text cleared.
        if (mAllNotesListHeader != AllNotesListHeader.NO && !tvText.isEmpty()) {
            tvHeader.setVisibility(View.VISIBLE);

            Spannable span = new SpannableString(tvText);

            for (SpanColorPositions spanColorPositions : listPositions) {
                begin = spanColorPositions.getBegin();
                end = spanColorPositions.getEnd();

                span.setSpan(new ForegroundColorSpan(Color.rgb(7, 112, 58)), begin, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            tvHeader.setText(span);
        } else {
            tvHeader.setVisibility(View.GONE);
            tvHeader.setText("");
        }
    }

    /**
     * Shows each ActionItem with its icon to the left of its title in the action list dialog.
     */
    private class ActionItemAdapter extends ArrayAdapter<ActionItem> {
        public ActionItemAdapter(Context context, ActionItem[] items) {
            super(context, android.R.layout.select_dialog_item, android.R.id.text1, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            TextView textView = (TextView) view.findViewById(android.R.id.text1);
            ActionItem item = getItem(position);
            // The superclass fills text1 with the item's toString. Icon and title are then set
            // from the item's resource IDs.
            textView.setCompoundDrawablesWithIntrinsicBounds(item.imageResource, 0, 0, 0);
            textView.setText(item.titleResource);

            // Padding between the icon and the text, converted from dip to pixels
            final float scale = getResources().getDisplayMetrics().density;
            // Converts the padding from dip to pixels, rounded to nearest. At density 2.0, 6 × 2 +
            // 0.5 = 12.5 gives 12 px; at 1.5, 9.5 gives 9 px.
            textView.setCompoundDrawablePadding((int) (COMPOUND_DRAWABLE_PADDING_DIP * scale + 0.5f));

            return view;
        }
    }

    /**
     * Icon and title resource IDs for one action list entry.
     */
    public static class ActionItem {
        public final int imageResource;
        public final int titleResource;

        public ActionItem(final int imageResource, final int titleResource) {
            this.imageResource = imageResource;
            this.titleResource = titleResource;
        }
    }

    /**
     * Key under which the header mode is stored in PREFERENCES_KEY. It is public and overridable,
     * so a subclass can keep its own header setting.
     */
    public String getListHeaderName() {
        return ALLNOTES_LIST_HEADER_MODE;
    }
}
