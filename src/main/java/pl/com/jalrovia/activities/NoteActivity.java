/*
 * Base activity for a form that adds or edits a record that is either a note or a recommendation
 * with an optional realization date, together with forest address, control date, status and free
 * text. Each field lives in a String member, and its setter mirrors it to a view and shows the
 * matching clear icon only when the value is non-empty. onCreate binds the views and fills the
 * form either from saved instance state or from the launching intent, where an edit loads the
 * record from NotesDatabase. Only after that does it attach text watchers that copy user edits
 * back into the fields. onSaveInstanceState writes the same keys that setSavedFields and onCreate
 * read back, and Save runs onSaveNote on a worker thread behind a progress dialog.
 */
package pl.com.jalrovia.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity.AppType;
import pl.com.jalrovia.DatePickerFragmentOld;
import pl.com.jalrovia.NotesDatabase;
import pl.com.jalrovia.R;
import pl.com.jalrovia.StatusItem;
import pl.com.jalrovia.sync.models.NoteModel;
import pl.com.norveno.android.libs.commons.lang.StringUtils;

/**
 * Tapped views all route to onClick, and saving is delegated through SaveNoteListener; layout and
 * field filling can be overridden through getResourcesLayoutID, setFields and setSavedFields.
 */
public abstract class NoteActivity extends Activity implements View.OnClickListener, SaveNoteListener {
    /**
     * Compared with the result code, not the request code, in onActivityResult; any returned
     * result carrying this code appends a template.
     */
    protected static final int USE_TEMPLATE = 4;

    /**
     * Extra key under which the returned intent carries the template text to append.
     */
    private static final String TEMPLATE = "Template";
    protected static final String TEMPLATE_TYPE = "TemplateType";
    protected static final String DATABASE_PATH = "dbPath";
    protected static final String EDITED_NOTE_POSITION = "notePosition";
    protected static final String NOTE_ADDRES_FORREST = "noteAddress";
    protected static final String NOTE_DATE = "noteDate";
    protected static final String NOTE_STATUS = "noteStatus";
    protected static final String NOTE_CONTENT = "noteText";
    protected static final String EDITED_NOTE_ID = "noteId";
    protected static final String SORT_NOTES_LIST = "sortList";
    protected static final String IS_NOTE = "isNote";
    /**
     * Key for the forest address, read both from the launching intent and from saved state.
     */
    private static final String ADDRES_FORREST = "addressForest";
    /**
     * Replaced in onCreate when the extras carry KEY_APP_TYPE; LITE hides the whole status row.
     */
    protected AppType mAppType = AppType.FULL;

    /**
     * Rodzaj dokumentu: notatka lub zalecenie.
     */
    String documentType = "";

    /**
     * Opcjonalne pole - data realizacji zalecenia.
     */
    String realizationDate = "";

    /**
     * Adres leśny.
     */
    String forestAddress = "";

    /**
     * Data kontroli - w domyślnym formacie rrrr-mm-dd.
     */
    String controlDate = "";

    /**
     * Status notatki ewidencyjnej.
     */
    String status = "";

    /**
     * Treść notatki ewidencyjnej.
     */
    String noteContent = "";

    /**
     * Typ notatki ewidencyjnej.
     */
    int noteType = -1;

    /**
     * Jeśli notatka jest edytowana, zawiera jej id.
     */
    int editedNoteId = -1;

    /**
     * Pozycja edytowanej notatki na liście.
     */
    int editedNotePosition = -1;

    /**
     * Chooses how getNoteType encodes noteType: notes keep 1..8, recommendations are shifted into
     * 9..16.
     */
    private boolean isNote = true;

    Button bSave;
    Button bCancel;
    ImageView bClearRealizationDate;
    ImageView bClearNoteStatus;
    ImageView bClearNoteText;
    ImageView bTemplate;

    TextView tvDocumentType;
    TextView tvRealizationDate;
    TextView tvForestAddress;
    TextView tvControlDate;
    TextView tvStatus;
    EditText etNoteContent;
    ProgressDialog progress;

    Context context;
    /**
     * Either the saved instance state or the intent extras, whichever onCreate picked; setFields,
     * setSavedFields and the later key checks in onCreate all read from it.
     */
    protected Bundle extras;
    /**
     * Filled only by setFields when an existing record is being edited; stays null for a new one.
     */
    protected NoteModel noteDetails;

    protected static final String EMPTY_STRING = "";
    protected static final String SEPARATOR = "     ";

    private static final String DATA_PICKER_TAG = "DatePicker";

    protected static final String KEY_APP_TYPE = "key_app_type";
    protected static final int EDIT_NOTE = 1;

    private static final String SIMPLE_DATE_FORMAT = "yyyy-MM-dd";
    protected static final String NOTE_RECOMENDATION_DATE = "realizationDate";
    protected static final String NOTE_TYPE = "noteType";
    public static final int NUMBER_OF_NOTES_TYPES = 8;
    protected static final int ACTION_SELECT_TEMPLATE = 1;

    /**
     * Created with no looper argument, so it belongs to the thread that builds the activity.
     * Runnables posted to it run there, which is where the Toast below must be shown.
     */
    final Handler mHandler = new Handler();

    final Runnable mNoteAddedResults = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(context, getResources().getString(R.string.noteAdded), Toast.LENGTH_LONG).show();
        }
    };

    public String getForestAddress() {
        return forestAddress;
    }

    public void setForestAddress(String forestAddress) {
        this.forestAddress = forestAddress;
        tvForestAddress.setText(forestAddress);
    }

    public String getControlDate() {
        return controlDate;
    }

    /**
     * With fillDefault false, only the field changes and the view is left alone. The control-date
     * watcher uses this path, so writing the field never sets the text again and loops.
     */
    public void setControlDate(String controlDate, boolean fillDefault) {
        if (!fillDefault) {
            this.controlDate = controlDate;
            return;
        }
        // Null or empty input is replaced by today's date, built from Calendar in the yyyy-MM-dd
        // shape used elsewhere in the class.
        if (StringUtils.isNullOrEmpty(controlDate)) {
            Calendar c = Calendar.getInstance();
            // Calendar.MONTH is zero-based, hence +1. Values below 10 get a leading zero, so month
            // 3 becomes "03" and day 12 stays "12".
            int monthTmp = c.get(Calendar.MONTH) + 1;
            String month = (monthTmp > 9) ? Integer.toString(monthTmp) : "0" + monthTmp;
            int dayTmp = c.get(Calendar.DAY_OF_MONTH);
            String day = (dayTmp > 9) ? Integer.toString(dayTmp) : "0" + Integer.toString(dayTmp);
            this.controlDate = c.get(Calendar.YEAR) + "-" + month + "-" + day;
        } else {
            this.controlDate = controlDate;
        }
        tvControlDate.setText(getControlDate());
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
        tvStatus.setText(status);
        // The clear icon is shown only while there is a status to clear; setStatus("") from the
        // clear button hides it again.
        if (status.isEmpty()) {
            bClearNoteStatus.setVisibility(View.GONE);
        } else {
            bClearNoteStatus.setVisibility(View.VISIBLE);
        }
    }

    public String getNoteContent() {
        return noteContent;
    }

    /**
     * toView is false when the call comes from the EditText's own watcher, since setting the same
     * text back would restart editing and fire the watcher again.
     */
    public void setNoteContent(String noteContent, boolean toView) {
        this.noteContent = noteContent;
        if (toView) etNoteContent.setText(noteContent);
        if (noteContent.isEmpty()) {
            bClearNoteText.setVisibility(View.GONE);
        } else {
            bClearNoteText.setVisibility(View.VISIBLE);
        }
    }

    public int getEditedNoteId() {
        return editedNoteId;
    }

    public void setEditedNoteId(int editedNoteId) {
        this.editedNoteId = editedNoteId;
    }

    public int getEditedNotePosition() {
        return editedNotePosition;
    }

    public void setEditedNotePosition(int editedNotePosition) {
        this.editedNotePosition = editedNotePosition;
    }

    public int getSimpleNoteType() {
        return noteType;
    }

    /**
     * A recommendation with simple type 3 is reported as 11; notes report the simple type
     * unchanged. onSaveInstanceState stores this combined value.
     */
    public int getNoteType() {
        return (this.isNote ? this.noteType : this.noteType + 8);
    }

    public boolean isNote() {
        return isNote;
    }

    public void setNoteType(int noteType) {
        // Maps any stored type into 1..8: 3 stays 3, 11 becomes 3, 16 becomes 8. A value above
        // 8 clears isNote. Nothing in this method sets isNote back to true.
        int mod = noteType % NUMBER_OF_NOTES_TYPES;
        this.noteType = mod == 0 ? 8 : mod;
        if (noteType > 8) {
            this.isNote = false;
        }
    }

    /**
     * Changes only the note or recommendation flag; the stored simple type in 1..8 is kept as it
     * is.
     */
    public void setNoteType(boolean isNote) {
        this.isNote = isNote;
    }

    public void setDocumentType(String value) {
        this.documentType = value;
        tvDocumentType.setText(value);
        // Matched against the localized label, so any value other than the note label is treated
        // as a recommendation.
        if (value.equals(getString(R.string.notes_document_type_note))) {
            tvRealizationDate.setVisibility(View.GONE);
            findViewById(R.id.tvRealizationDateHeader).setVisibility(View.GONE);
            setNoteType(true);
        } else {
            tvRealizationDate.setVisibility(View.VISIBLE);
            // Once the watchers are attached, clearing this text also clears realizationDate
            // through the watcher. Callers that restore a date must therefore call this first and
            // set the date afterwards, as setFields and setSavedFields do.
            tvRealizationDate.setText("");
            findViewById(R.id.tvRealizationDateHeader).setVisibility(View.VISIBLE);
            setNoteType(false);
        }
    }

    public String getRealizationDateText() {
        return realizationDate;
    }

    /**
     * Returns null instead of an empty string so that a missing realization date can be told
     * apart; getRealizationDateText returns the raw string.
     */
    public String getRealizationDate() {
        return realizationDate.isEmpty() ? null : realizationDate;
    }

    /**
     * Same toView rule as setNoteContent: the realization-date watcher passes false so the view is
     * not written back.
     */
    private void setRealizationDate(String value, boolean toView) {
        this.realizationDate = value;
        if (toView) {
            tvRealizationDate.setText(getRealizationDateText());
        }
        if (value.isEmpty()) {
            bClearRealizationDate.setVisibility(View.GONE);
        } else {
            bClearRealizationDate.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses may supply another layout, but it must still contain every view id looked up
        // below, or findViewById returns null and the next call fails.
        setContentView(getResourcesLayoutID());
        context = this;
        setupControls();
        tvDocumentType = (TextView) findViewById(R.id.tvDocumentType);
        tvDocumentType.setOnClickListener(this);
        tvRealizationDate = (TextView) findViewById(R.id.tvRealizationDate);
        tvRealizationDate.setOnClickListener(this);
        tvForestAddress = (TextView) findViewById(R.id.tvNoteForestAddress);
        tvForestAddress.setEnabled(false);
        tvControlDate = (TextView) findViewById(R.id.tvNoteControlDate);
        tvControlDate.setOnClickListener(this);
        tvStatus = (TextView) findViewById(R.id.tvNoteStatus);
        tvStatus.setOnClickListener(this);
        etNoteContent = (EditText) findViewById(R.id.etNoteContent);
        // While a finger is on the note field, the parent is asked not to intercept touches, so
        // the field scrolls its own text instead of the surrounding scroll view. ACTION_UP hands
        // control back.
        etNoteContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (view.getId() == R.id.etNoteContent) {
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            view.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                }
                // Returning false leaves the event to the EditText's normal handling, so cursor
                // placement and selection still work.
                return false;
            }
        });
        bClearRealizationDate = (ImageView) findViewById(R.id.bClearRealizationDate);
        bClearRealizationDate.setOnClickListener(this);
        bClearNoteStatus = (ImageView) findViewById(R.id.bClearNoteStatus);
        bClearNoteStatus.setOnClickListener(this);
        bClearNoteText = (ImageView) findViewById(R.id.ivNoteClear);
        bClearNoteText.setOnClickListener(this);
        bSave = (Button) findViewById(R.id.bNoteSave);
        bSave.setOnClickListener(this);
        bCancel = (Button) findViewById(R.id.bNoteCancel);
        bCancel.setOnClickListener(this);
        bTemplate = (ImageView) findViewById(R.id.ivAddTemplate);
        bTemplate.setOnClickListener(this);

        // After recreation, the saved state replaces the intent extras entirely, and
        // setSavedFields restores the form from it.
        if (savedInstanceState != null) {
            extras = savedInstanceState;
            setSavedFields();
        } else {
            extras = getIntent().getExtras();
            // "noteId" is the same key as EDITED_NOTE_ID, so its presence in the intent means an
            // existing record is being edited.
            setFields(extras.containsKey("noteId"));
        }

        // The literal keys match NOTE_TYPE and IS_NOTE. The type is decoded first because
        // setNoteType(int) can only clear isNote; the explicit flag applied next then sets the
        // final value.
        if (extras.containsKey("noteType")) {
            setNoteType(extras.getInt("noteType"));
        }
        if (extras.containsKey("isNote")) {
            setNoteType(extras.getBoolean("isNote"));
        }
        // The view is not touched here because setSavedFields or setFields has already shown the
        // date.
        if (extras.containsKey("realizationDate")) {
            setRealizationDate(extras.getString("realizationDate"), false);
        }
        if (extras.containsKey("notePosition")) {
            setEditedNotePosition(extras.getInt("notePosition"));
        }
        // The string is parsed with AppType.valueOf, so it must exactly match a constant name, as
        // onSaveInstanceState writes it.
        if (extras.containsKey(KEY_APP_TYPE)) {
            mAppType = AppType.valueOf(extras.getString(KEY_APP_TYPE));
            if (mAppType.toString().equals(AppType.LITE.toString())) {
                bClearNoteStatus.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                findViewById(R.id.tvNoteStatusHeader).setVisibility(View.GONE);
            }
        }
        // The watchers are attached only after the initial fill, so the setText calls made while
        // loading do not echo back through the setters.
        tvRealizationDate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                setRealizationDate(s.toString(), false);
            }
        });
        tvControlDate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                setControlDate(s.toString(), false);
            }
        });
        etNoteContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                setNoteContent(s.toString(), false);
            }
        });
        // after the first layout, stretch the note field from below the status to the bottom
        etNoteContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // Unregistering on the first callback makes the resize run once; the older
                    // method name is used below API 16, where the newer one is missing.
                    etNoteContent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    etNoteContent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                // The measured height of the first layout is kept, and the rules then anchor the
                // field below the status view and to the parent bottom. Padding is 5dp converted
                // to pixels for the current screen density.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, etNoteContent.getHeight());
                params.addRule(RelativeLayout.BELOW, R.id.tvNoteStatus);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                        getResources().getDisplayMetrics());
                params.setMargins(pad, pad, pad, pad);
                etNoteContent.setSingleLine(false);
                etNoteContent.setLayoutParams(params);
                // Re-applies the current text without touching the view, only to refresh the clear
                // icon's visibility after the layout change.
                setNoteContent(getNoteContent(), false);
            }
        });
    }

    @Override
    public int getResourcesLayoutID() {
        return (R.layout.note_taksacja);
    }

    @Override
    public void setSavedFields() {
        if (extras.containsKey(ADDRES_FORREST))
            setForestAddress(extras.getString(ADDRES_FORREST));
        if (extras.containsKey(NOTE_DATE))
            setControlDate(extras.getString(NOTE_DATE), true);
        if (extras.containsKey(NOTE_STATUS))
            setStatus(extras.getString(NOTE_STATUS));
        if (extras.containsKey(NOTE_CONTENT))
            setNoteContent(extras.getString(NOTE_CONTENT), true);
        if (extras.containsKey(EDITED_NOTE_ID)) {
            setEditedNoteId(extras.getInt(EDITED_NOTE_ID));
            // A positive id means an existing record and gets the edit title; the default -1 saved
            // for a new note gets the add title.
            if (extras.getInt(EDITED_NOTE_ID) > 0) {
                setTitle(getString(R.string.action_edit_note));
            } else {
                setTitle(getString(R.string.action_add_note));
            }
        }
        if (extras.containsKey(IS_NOTE)) {
            if (extras.getBoolean(IS_NOTE)) {
                setDocumentType(getString(R.string.notes_document_type_note));
            } else {
                setDocumentType(getString(R.string.notes_document_type_recomendation));
                tvRealizationDate.setVisibility(View.VISIBLE);
                tvRealizationDate.setText("");
                findViewById(R.id.tvRealizationDateHeader).setVisibility(View.VISIBLE);
                // The date is restored after setDocumentType, because that call blanks the
                // realization-date view.
                if (extras.containsKey(NOTE_RECOMENDATION_DATE)) {
                    setRealizationDate(extras.getString(NOTE_RECOMENDATION_DATE), true);
                }
            }
        }
    }

    @Override
    public void setFields(boolean isEdited) {
        if (isEdited) {
            setTitle(getString(R.string.action_edit_note));
            setEditedNoteId(extras.getInt(EDITED_NOTE_ID));
            NotesDatabase db = new NotesDatabase(this);
            db.open();
            noteDetails = db.getNoteDetails(getEditedNoteId());
            db.close();
            // Stored types up to 8 are notes and higher ones recommendations. The document type is
            // set before setNoteType, because setDocumentType resets isNote, while
            // setNoteType(int) then decodes the stored value to 1..8.
            setDocumentType(getString(noteDetails.getNoteType() <= 8 ? R.string.notes_document_type_note : R.string.notes_document_type_recomendation));
            setNoteType(noteDetails.getNoteType());
            setRealizationDate(noteDetails.getRecommendationDateText(), true);
            setForestAddress(noteDetails.getAddressForest());
            // The stored check date is formatted as yyyy-MM-dd, the same shape setControlDate
            // builds for a default date.
            setControlDate(new SimpleDateFormat(SIMPLE_DATE_FORMAT).format(noteDetails.getCheckDate()), true);
            setStatus(noteDetails.getNoteUserType());
            setNoteContent(noteDetails.getNoteText(), true);
        } else {
            setTitle(R.string.action_add_note);
            setDocumentType(getString(R.string.notes_document_type_note));
            setForestAddress(extras.getString(ADDRES_FORREST));
            setControlDate(null, true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Every key written here is read back by setSavedFields or by the key checks in onCreate,
        // including the app type, so LITE mode survives recreation.
        savedInstanceState.putString(KEY_APP_TYPE, mAppType.toString());
        savedInstanceState.putString(ADDRES_FORREST, getForestAddress());
        savedInstanceState.putString(NOTE_DATE, getControlDate());
        savedInstanceState.putString(NOTE_STATUS, getStatus());
        savedInstanceState.putString(NOTE_CONTENT, getNoteContent());
        savedInstanceState.putInt(EDITED_NOTE_ID, getEditedNoteId());
        savedInstanceState.putInt(EDITED_NOTE_POSITION, getEditedNotePosition());
        savedInstanceState.putBoolean(IS_NOTE, isNote());
        // The combined value is stored here, so a recommendation of type 3 is saved as 11 and
        // decoded again by setNoteType(int) when restored.
        savedInstanceState.putInt(NOTE_TYPE, getNoteType());
        savedInstanceState.putString(NOTE_RECOMENDATION_DATE, getRealizationDateText());
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Keeps the last nine decimal digits of the id, for example 1234567890123 gives "567890123".
     */
    protected String getReducedPlanNumber(long noteId) {
        String tmp = String.valueOf(noteId);
        return tmp.substring(tmp.length() - 9); // return last 9 character
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The template text is appended to whatever is already typed, and the scroll view then
        // jumps to the bottom so the added text is visible.
        if (resultCode == USE_TEMPLATE) {
            String templateText = data.getExtras().getString(TEMPLATE);
            setNoteContent(getNoteContent() + templateText, true);
            ScrollView scroll = (ScrollView) this.findViewById(R.id.scrollView);
            scroll.fullScroll(View.FOCUS_DOWN);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.tvNoteControlDate:
            case R.id.tvRealizationDate:
                // The same picker serves both date views and is given the tapped view.
                DatePickerFragmentOld datePicker = new DatePickerFragmentOld(v);
                datePicker.show(getFragmentManager(), DATA_PICKER_TAG);
                break;
            case R.id.tvNoteStatus:
                // The status list is read from NotesDatabase on each tap, so the dialog always
                // shows the current entries.
                NotesDatabase db = new NotesDatabase(this);
                db.open();
                final ArrayList<StatusItem> items = new ArrayList<>(db.getStatus());
                db.close();
                ArrayAdapter<StatusItem> adapter = new ArrayAdapter<StatusItem>(this, android.R.layout.simple_list_item_single_choice, items);
                int selectedItemIndex = -1;
                for (StatusItem item : items) {
                    if (item.getStatusText().equals(getStatus())) {
                        // The preselected row is the status id minus one, so a status with id 1
                        // checks the first row. When no text matches, -1 leaves every row
                        // unchecked.
                        selectedItemIndex = item.getStatusId() - 1;
                        break;
                    }
                }
                final AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.tvStatus))
                        .setSingleChoiceItems(adapter, selectedItemIndex, null)
                        .setNegativeButton(getResources().getString(android.R.string.cancel), null)
                        .create();
                dialog.getListView().getCheckedItemIds();
                dialog.getListView().setItemsCanFocus(true);
                // With a null choice listener, this item listener does the work: a tap stores the
                // chosen text through setStatus and closes the dialog at once, with no confirm
                // button.
                dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        setStatus(items.get(position).getStatusText());
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;
            case R.id.tvDocumentType:
                final ArrayList<String> values = new ArrayList<>();
                values.add(getString(R.string.notes_document_type_note));
                values.add(getString(R.string.notes_document_type_recomendation));
                ArrayAdapter<String> documentTypeAdapter = new ArrayAdapter<String>(this,
                        android.R.layout.simple_list_item_single_choice, values);
                // Row 0 is the note label and row 1 the recommendation label, and the current
                // isNote value selects which one starts checked.
                final AlertDialog documentTypeDialog = new AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.tvStatus))
                        .setSingleChoiceItems(documentTypeAdapter, (isNote() ? 0 : 1), null)
                        .setNegativeButton(getResources().getString(android.R.string.cancel), null)
                        .create();
                documentTypeDialog.getListView().getCheckedItemIds();
                documentTypeDialog.getListView().setItemsCanFocus(true);
                documentTypeDialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        setDocumentType(values.get(position));
                        documentTypeDialog.dismiss();
                    }
                });
                documentTypeDialog.show();
                break;
            case R.id.bNoteSave:
                showProgress();
                // onSaveNote runs on a new worker thread while the non-cancelable progress dialog
                // blocks the form. The dialog is dismissed when it returns, and the activity
                // closes only on true.
                new Thread() {
                    @Override
                    public void run() {
                        boolean isFinish = onSaveNote();
                        progress.dismiss();
                        if (isFinish)
                            finish();
                    }
                }.start();
                break;
            case R.id.bNoteCancel:
                finish();
                break;
            case R.id.bClearRealizationDate:
                // Passing true blanks the view too; the empty value then hides this clear icon
                // through setRealizationDate.
                setRealizationDate("", true);
                break;
            case R.id.bClearNoteStatus:
                setStatus("");
                break;
            case R.id.ivNoteClear:
                setNoteContent("", true);
                break;
        }
    }

    /**
     * A new dialog is created for each save and stored in progress, which the save thread
     * dismisses when it finishes.
     */
    private void showProgress() {
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.adding_notes));
        progress.setCancelable(false);
        progress.show();
    }
}
