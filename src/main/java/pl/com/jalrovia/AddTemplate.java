/*
 * Lets the user write a template's text and pick which range (type) it belongs to, then stores it
 * as a new or edited template through NotesDatabase. onCreate fills the map of type ids to labels,
 * either from the database using the launching intent's extras or from the saved state bundle. It
 * also sets the label that marks the current choice. onClick opens a single-choice dialog backed
 * by HashMapAdapter over that map, and it also validates and saves. The chosen label is turned
 * back into a type id only at save time, so the label text in tvTemplatesRange is the shared
 * selection state.
 */
package pl.com.jalrovia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class AddTemplate extends Activity
        implements View.OnClickListener {
    /**
     * Intent extra keys read in onCreate; TEMPLATE_VALUES, TEMPLATE_SELECTED_VALUE and
     * TEMPLATE_CONTENT are only used for the saved state bundle.
     */
    private static final String TEMPLATE_TYPE = "TemplateType";
    private static final String EDITED_TEMPLATE_ID = "template_id";
    private static final String EDITED_TEMPLATE_TYPE = "template_type";
    private static final String EDITED_TEMPLATE_CONTENT = "template_content";
    private static final String TEMPLATE_CONTENT = "TemplateContent";
    private static final String RANGE_VISIBILYTY = "rangeVisibilyty";
    private static final String TEMPLATE_VALUES = "TemplateValues",
            TEMPLATE_SELECTED_VALUE = "TemplateSelectedValue";
    /**
     * Holds the launching intent's extras on a fresh start, or the saved state bundle after
     * recreation, so later checks for EDITED_TEMPLATE_ID and RANGE_VISIBILYTY read whichever one
     * was used.
     */
    Bundle extras;
    /**
     * Opened and closed around each use: in onCreate's fresh path and again in the save branch of
     * onClick.
     */
    NotesDatabase db;
    EditText etTemplateContent;
    TextView tvTemplatesRange;
    /**
     * Maps template type id to the label shown in tvTemplatesRange and in the choice dialog.
     */
    HashMap<Integer, String> templatesValues;
    HashMapAdapter adapter;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addtemplate);
        etTemplateContent = (EditText) findViewById(R.id.etTemplateContent);
        etTemplateContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                // Let the text field scroll itself instead of the parent while touched
                if (v.getId() == R.id.etTemplateContent) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    // ACTION_UP gives touch handling back to the parent so it can scroll again;
                    // returning false lets the EditText still process the event normally.
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                }
                return false;
            }
        });

        tvTemplatesRange = (TextView) findViewById(R.id.tvTemplatesRange);
        tvTemplatesRange.setOnClickListener(this);
        final ImageView bClearTemplate = (ImageView) findViewById(R.id.bClearAddTemplateTemplate);
        bClearTemplate.setOnClickListener(this);
        // After recreation the map and texts come from the bundle, so the database is not opened
        // on this path.
        if (savedInstanceState != null) {
            extras = savedInstanceState;
            templatesValues = (HashMap<Integer, String>) extras.getSerializable(TEMPLATE_VALUES);
            tvTemplatesRange.setText(extras.getString(TEMPLATE_SELECTED_VALUE));
            etTemplateContent.setText(extras.getString(TEMPLATE_CONTENT));
        } else {
            extras = getIntent().getExtras();
            db = new NotesDatabase(this);
            db.open();
            if (extras != null) {
                if (extras.containsKey(TEMPLATE_TYPE)) {
                    // Only the type named by TEMPLATE_TYPE is loaded, and its own label becomes
                    // the selection.
                    templatesValues = new HashMap<Integer, String>(db.getTemplatesTypes(extras.getInt(TEMPLATE_TYPE)));
                    tvTemplatesRange.setText(templatesValues.get(extras.getInt(TEMPLATE_TYPE)));
                } else {
                    // A LinkedHashMap keeps the database's iteration order, which fixes the row
                    // order in the dialog; the entry with key 1 is the default selection.
                    templatesValues = new LinkedHashMap<Integer, String>(db.getAllTemplatesTypes());
                    tvTemplatesRange.setText(templatesValues.get(1));
                }
                // Editing replaces the content and overrides the default label with the edited
                // template's type label.
                if (extras.containsKey(EDITED_TEMPLATE_ID)) {
                    etTemplateContent.setText(extras.getString(EDITED_TEMPLATE_CONTENT));
                    tvTemplatesRange.setText(templatesValues.get(extras.getInt(EDITED_TEMPLATE_TYPE)));
                }
            } else {
                templatesValues = new LinkedHashMap<Integer, String>(db.getAllTemplatesTypes());
                tvTemplatesRange.setText(templatesValues.get(1));
            }
            db.close();
        }
        // With RANGE_VISIBILYTY present the range row, its header and the clear button are hidden;
        // the save branch then uses type 1 without a lookup.
        if (extras != null && extras.containsKey(RANGE_VISIBILYTY)) {
            tvTemplatesRange.setVisibility(View.GONE);
            findViewById(R.id.bClearAddTemplateTemplate).setVisibility(View.GONE);
            findViewById(R.id.tvTemplatesRangeHeader).setVisibility(View.GONE);
        }

        // The adapter snapshots the map's key order once here, so later changes to templatesValues
        // would not reach the dialog.
        adapter = new HashMapAdapter(AddTemplate.this, templatesValues);
        etTemplateContent.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(final Editable s) {
                // Hides the clear button when the field becomes empty while it is visible;
                // otherwise, if the button is gone, it is shown again.
                if (etTemplateContent.getText().toString().isEmpty()
                        && bClearTemplate.getVisibility() == View.VISIBLE) {
                    bClearTemplate.setVisibility(View.GONE);
                } else if (bClearTemplate.getVisibility() == View.GONE)
                    bClearTemplate.setVisibility(View.VISIBLE);
            }

            public void beforeTextChanged(final CharSequence s, final int start,
                                          final int count, final int after) {
            }

            public void onTextChanged(final CharSequence s, final int start,
                                      final int before, final int count) {
            }
        });

        final Button bSave = (Button) findViewById(R.id.bSaveAddTemplate);
        bSave.setOnClickListener(this);
        final Button bCancel = (Button) findViewById(R.id.bCancelAddTemplate);
        bCancel.setOnClickListener(this);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        outState.putSerializable(TEMPLATE_VALUES, templatesValues);
        outState.putSerializable(TEMPLATE_SELECTED_VALUE,
                tvTemplatesRange.getText().toString());
        outState.putString(TEMPLATE_CONTENT, etTemplateContent.getText().toString());
        if (extras != null) {
            if (extras.containsKey(EDITED_TEMPLATE_ID))
                outState.putInt(EDITED_TEMPLATE_ID, extras.getInt(EDITED_TEMPLATE_ID));
            if (extras.containsKey(RANGE_VISIBILYTY))
                outState.putBoolean(RANGE_VISIBILYTY, extras.getBoolean(RANGE_VISIBILYTY));
            super.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED, null);
        super.onBackPressed();
    }

    @Override
    public void onClick(final View v) {
        if (v.getId() == R.id.tvTemplatesRange) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(AddTemplate.this)
                    .setTitle(getResources().getString(R.string.tvTemplatesRange));

            // The checked row is found from the current label text; the null listener is replaced
            // below by an item click listener on the dialog's list.
            final AlertDialog dialog = builder.setSingleChoiceItems(adapter,
                    adapter.getItemPosition(tvTemplatesRange.getText().toString()), null)
                    .setNegativeButton(
                            getResources().getString(android.R.string.cancel),
                            null).create();
            dialog.getListView().getCheckedItemIds();
            dialog.getListView().setItemsCanFocus(true);
            dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View itemView,
                                        int position, long id) {
                    // Copies the picked row's label into tvTemplatesRange, which is what the save
                    // branch later maps back to a type id.
                    tvTemplatesRange.setText(adapter.getItem(position));
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else if (v.getId() == R.id.bSaveAddTemplate) {
            // Both the content and the range label must be non-empty; each failure shows its own
            // toast and leaves the activity open.
            if (!etTemplateContent.getText().toString().isEmpty()) {
                if (!tvTemplatesRange.getText().toString().isEmpty()) {
                    final Intent intent = new Intent();
                    db = new NotesDatabase(this);
                    db.open();
                    // Default type used when the range picker is hidden (RANGE_VISIBILYTY
                    // present).
                    int noteType = 1;
                    if (extras==null || !extras.containsKey(RANGE_VISIBILYTY)){
                        noteType = db.getNoteType(tvTemplatesRange.getText().toString());
                    }

                    // Result code 3 signals an edit of the template id passed in extras and 2
                    // signals a new template; the result intent carries no data.
                    if (extras != null && extras.containsKey(EDITED_TEMPLATE_ID)) {
                        db.editTemplate(extras.getInt(EDITED_TEMPLATE_ID),
                                etTemplateContent.getText().toString(),
                                noteType);
                        setResult(3, intent);
                    } else {
                        db.addTemplate(etTemplateContent.getText().toString(),
                                noteType);
                        setResult(2, intent);
                    }
                    db.close();
                    finish();

                } else
                    Toast.makeText(getApplicationContext(),
                            "Nie wybrano zakresu", Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this,
                        getResources().getString(R.string.unable_to_add_empty_template),
                        Toast.LENGTH_LONG).show();

        } else if (v.getId() == R.id.bClearAddTemplateTemplate) {
            etTemplateContent.setText("");
        } else if (v.getId() == R.id.bCancelAddTemplate) {
            // Cancel goes through onBackPressed so it also reports RESULT_CANCELED.
            onBackPressed();
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Adapter that shows the map's labels as single-choice rows, with row order fixed by the key
     * array built at construction.
     */
    public class HashMapAdapter extends BaseAdapter {

        private final Context context;
        private HashMap<Integer, String> mData = new HashMap<Integer, String>();
        /**
         * Key order at construction; row position i shows the label stored under mKeys[i].
         */
        private Integer[] mKeys;

        public HashMapAdapter(Context context, HashMap<Integer, String> map) {
            this.context = context;
            mData = map;
            mKeys = mData.keySet().toArray(new Integer[map.size()]);
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public String getItem(int position) {
            return mData.get(mKeys[position]);
        }

        /**
         * Case-insensitive reverse lookup from label to type id; returns 0 when no label matches.
         */
        public int getItemId(String item) {
            for (Map.Entry<Integer, String> entry : mData.entrySet()) {
                if (entry.getValue().equalsIgnoreCase(item))
                    return entry.getKey();
            }
            return 0;
        }

        /**
         * Turns a label into its row index, returning 0 (the first row) when not found. Example:
         * keys [1, 2] with labels "A", "B" and item "b" gives id 2, then index 1.
         */
        public int getItemPosition(String item) {
            int itemId = getItemId(item);
            for (int i = 0; i < mKeys.length; i++) {
                if (mKeys[i] == itemId)
                    return i;
            }
            return 0;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(android.R.layout.simple_list_item_single_choice, null);
            CheckedTextView textView = (CheckedTextView) rowView.findViewById(android.R.id.text1);
            textView.setText(getItem(position));
            return rowView;
        }
    }
}
