/*
 * Builds a screen of filter rows, one for each shown attribute of a vector layer table, and hands
 * the user's filter choices back to the calling activity. onCreate loads the table's attributes
 * through QueryHelper and puts non-multimedia ones before multimedia ones. It then adds a row
 * whose kind depends on the attribute type: a text field with a list picker, a number or date
 * field with an operator button, a dictionary field filled only by a picker, or a checkbox. All
 * rows share the static filterValues map, keyed by column name (date columns as "date(column)").
 * Pickers, clear icons, checkboxes and setEditTextValueFromList change that map directly, while
 * saving state or pressing save copies each row's typed text and operator into it. The save button
 * returns the map with result code FILTER_ATTRIBUTES; because the map and row container are
 * static, setEditTextValueFromList works only after onCreate has set attributeLayout.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.commons.views.DatePicker;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.AttributeDialog;

/**
 * Activity that gets its database access from OrmLite's MetaDatabaseHelper through getHelper(),
 * and acts as its own click listener, where only the save button is handled.
 */
@SuppressLint("NewApi")
public class AttributesFilter extends OrmLiteBaseActivity<MetaDatabaseHelper>
        implements OnClickListener {

    /**
     * Key for the serialized filter map; the same key is used in the launching intent's extras, in
     * the saved instance state and in the result intent returned on save.
     */
    public static final String ATTRIBUTE_FILTER_VALUES = "attributes_filter_values";
    /**
     * Key for a list of selected values; it carries the current selection into AttributeDialog's
     * arguments and is read back from the Intent passed to setEditTextValueFromList.
     */
    public static final String ATTRIBUTE_LIST_SELECTED_ITEMS = "attr_list_selected_items";
    /**
     * Key for the vector layer table name, read from the launching intent and forwarded unchanged
     * to every AttributeDialog opened from this screen.
     */
    public static final String ATTRIBUTE_TABLE_NAME = "attr_table_name";
    /**
     * Key telling AttributeDialog which column's values to offer; the plain column name is passed,
     * never the "date(...)" form.
     */
    public static final String ATTRIBUTE_COLUMN_NAME = "attr_column_name";
    /**
     * Key for the flag that also shows hash-type attributes; it is read from the launching intent
     * and kept across recreation through the saved state.
     */
    public static final String ATTRIBUTE_HASH_VISIBLE = "attribute_hash_visible";
    /**
     * Result code given to setResult when the filter is saved; it is 1, not RESULT_OK (-1), so the
     * caller must compare the result code against this constant.
     */
    public static final int FILTER_ATTRIBUTES = 1;

    private static final String TAG = "AttributesFilter";

    Button bSave;
    /**
     * Static so that setEditTextValueFromList can reach the rows without an activity instance; it
     * is null until onCreate has run and holds one RelativeLayout per shown attribute.
     */
    static LinearLayout attributeLayout;
    /**
     * Filter state shared by every row listener and by setEditTextValueFromList. Keys are plain
     * column names, except date rows, which use "date(column)". An entry holds either a typed
     * value with an operator sign, a list of picked values, or a plain flag for checkbox rows.
     */
    static HashMap<String, AttributesFilterValues> filterValues = new HashMap<>();
    /**
     * Read once in onCreate from the launching intent and reused whenever a row opens
     * AttributeDialog.
     */
    private String tableName; // for openning dialog
    /**
     * When true, hash-type attributes get a row even if they are not marked visible; the saved
     * state value takes precedence over the intent extra.
     */
    private boolean attributeHashVisible;

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is passed through LocaleManager.updateResources before attaching, so
        // strings and layouts loaded by this activity come from the returned context.
        super.attachBaseContext(LocaleManager.updateResources(base));
    }

    @Override
    protected void onSaveInstanceState(Bundle outstate) {
        // Before the activity state is saved, the typed text and operator of every text, number
        // and date row are copied into filterValues, so edits not yet saved survive recreation.
        View col;
        String textValue, columnName, sign;
        // Each child of the container is one attribute row built in onCreate; the loop reads each
        // row's widgets by type rather than by id.
        for (int i = 0; i < attributeLayout.getChildCount(); i++) {
            col = attributeLayout.getChildAt(i);
            if (col instanceof RelativeLayout) {
                // The three values are reset for each row so a row without a matching widget
                // cannot inherit the previous row's column or text.
                textValue = columnName = sign = "";
                for (int j = 0; j < ((ViewGroup) col).getChildCount(); j++) {
                    View child = ((RelativeLayout) col).getChildAt(j);
                    // CheckBox is a Button subclass, so on media rows the checkbox label lands in
                    // sign, while ImageButton is not a Button, so text rows leave sign empty.
                    if (child instanceof Button) {
                        sign = ((Button) child).getText().toString();
                    } else if (child instanceof EditText) {
                        textValue = ((TextView) child).getText().toString();
                        columnName = (String) child.getTag();
                    } else if (child instanceof DatePicker) {
                        textValue = ((TextView) child).getText().toString();
                        columnName = "date(" + child.getTag() + ")";
                    }
                }
                // Rows with no EditText or DatePicker, such as dictionary and checkbox rows, leave
                // columnName empty and are skipped, so their map entries are kept as the listeners
                // left them.
                if (!columnName.isEmpty()) {
                    // An entry that already holds a picked list is kept; only missing entries or
                    // value-and-sign entries are rewritten from the field, so list picks are not
                    // replaced by their joined display text.
                    if (filterValues.get(columnName) == null || filterValues.get(columnName).values == null) {
                        filterValues.put(columnName, new AttributesFilterValues(textValue, sign));
                    }
                }
            }
        }
        // The bundle holds the whole map under ATTRIBUTE_FILTER_VALUES; for the bundle to be
        // written, every AttributesFilterValues stored in it must be serializable.
        outstate.putSerializable(ATTRIBUTE_FILTER_VALUES, filterValues);
        outstate.putBoolean(ATTRIBUTE_HASH_VISIBLE, attributeHashVisible);
        super.onSaveInstanceState(outstate);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The result is set before onBackPressed finishes the activity, so the caller sees
            // RESULT_CANCELED and no filter map.
            setResult(RESULT_CANCELED);
            onBackPressed();
        }
        // The super call still runs for every item, including home.
        return super.onMenuItemSelected(featureId, item);
    }

    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_attributes_filter);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.attribute_filter);

        // Five density-independent pixels converted to pixels; on a screen with density 2.0 this
        // gives 10, so operator buttons become 100 pixels square, clear icons 60 and field top
        // padding 50.
        int spaces = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                getResources().getDisplayMetrics());
        Bundle b = getIntent().getExtras();

        if (b != null) {
            // The intent extra is read first, and a saved state read below overrides it.
            attributeHashVisible = b.getBoolean(ATTRIBUTE_HASH_VISIBLE, false);

        }

        // Restore order: saved instance state first, then a map passed in the launching intent,
        // otherwise an empty map. The static map is replaced in each case, so rows built below
        // read the fresh state.
        if (savedInstanceState != null) {
            filterValues = (HashMap<String, AttributesFilterValues>) savedInstanceState
                    .getSerializable(ATTRIBUTE_FILTER_VALUES);
            attributeHashVisible = savedInstanceState.getBoolean(ATTRIBUTE_HASH_VISIBLE, false);
        } else if (b.containsKey(ATTRIBUTE_FILTER_VALUES)) {
            // On first launch a caller can pre-fill the screen by passing a previously returned
            // map under ATTRIBUTE_FILTER_VALUES.
            filterValues = (HashMap<String, AttributesFilterValues>) b
                    .getSerializable(ATTRIBUTE_FILTER_VALUES);
        } else {
            filterValues = new HashMap<>();
        }

        // The static container is reassigned to this activity's inflated layout before any rows
        // are built or listeners run.
        attributeLayout = (LinearLayout) findViewById(R.id.attribute_filter_layout);
        bSave = (Button) findViewById(R.id.bSaveAttributesFilter);
        bSave.setOnClickListener(this);
        // The table name comes from the launching intent and drives both the attribute query and
        // every dialog opened later.
        tableName = b.getString(ATTRIBUTE_TABLE_NAME);
        try {
            // The query result is copied into a new ArrayList so it can be sorted in place.
            ArrayList<LayerVectorAttribute> attributes = new ArrayList<>(
                    QueryHelper.getAttributesForVectorLayer(getHelper(), tableName));

            // Non-multimedia attributes sort before multimedia ones and equal groups compare as 0;
            // Collections.sort is stable, so the query order is kept within each group.
            Collections.sort(attributes, new Comparator<LayerVectorAttribute>() {
                @Override
                public int compare(LayerVectorAttribute lhs, LayerVectorAttribute rhs) {
                    if (!LayerVectorAttributeType.isMultimediaAttribute(lhs.getTypeEnum()) &&
                            LayerVectorAttributeType.isMultimediaAttribute(rhs.getTypeEnum())) {
                        return -1;
                    } else if (LayerVectorAttributeType.isMultimediaAttribute(lhs.getTypeEnum()) &&
                            !LayerVectorAttributeType.isMultimediaAttribute(rhs.getTypeEnum())) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });

            // The container is emptied so it holds only the rows built below, which the save and
            // restore loops rely on.
            attributeLayout.removeAllViews();

            // View ids are taken from this counter, so the first generated id is 2; each row's
            // RelativeLayout rules such as LEFT_OF and ALIGN_TOP need the unique ids assigned
            // here.
            int id = 1;
            CheckBox checkBox;
            RelativeLayout myLayout;

            for (final LayerVectorAttribute attr : attributes) {
                // add only visible attributes
                if (attr.isVisible() || (attributeHashVisible && LayerVectorAttributeType.HASH
                        .equals(attr.getTypeEnum()))) {
                    // The attribute type picks the row kind; each case builds myLayout, and the
                    // default case leaves it null so no row is added.
                    switch (attr.getTypeEnum()) {
                        case TIME:
                        case HASH:
                        case STRING:
                            // Text, time and hash rows share one layout: a bold EditText, a label
                            // drawn over its top, a picker button on the right and a clear icon in
                            // the field's top-right corner.
                            myLayout = new RelativeLayout(this);

                            final EditText name = new EditText(this);
                            name.setSingleLine(true);
                            name.setId(++id);
                            // The column-name tag is how the save loop, the state saver and
                            // setEditTextValueFromList find this field.
                            name.setTag(attr.getColumnName());
                            name.setTextSize(16);
                            name.setTypeface(Typeface.DEFAULT_BOLD);
                            name.setBackgroundResource(R.drawable.attribute_button_background);
                            final TextView label = new TextView(this);
                            label.setId(++id);
                            // Hash columns get a fixed checksum label in place of the attribute
                            // name.
                            if (LayerVectorAttributeType.HASH.equals(attr.getTypeEnum())) {
                                label.setText(R.string.attribute_table_checksum);
                            } else {
                                label.setText(attr.getName());
                            }
                            // An ImageButton, not a Button, so these rows always save an empty
                            // operator sign.
                            final ImageButton stringOper = new ImageButton(this);
                            stringOper.setId(++id);
                            stringOper.setImageResource(R.drawable.ic_menu_moreoverflow_normal_holo_light);
                            stringOper.setBackgroundResource(R.drawable.attribute_button_background);
                            final ImageView clearString = new ImageView(this);
                            clearString.setBackgroundResource(R.drawable.clear_drawable);
                            // Hidden at first; the text watcher and the restore step below show it
                            // once the field has text.
                            clearString.setVisibility(View.GONE);
                            clearString.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Clearing restores focusability, which
                                    // setEditTextValueFromList turns off after a picker fills the
                                    // field, and drops the map entry so the next save rebuilds it
                                    // from the empty field.
                                    name.setText("");
                                    name.setFocusableInTouchMode(true);
                                    name.setFocusable(true);
                                    filterValues.remove(attr.getColumnName());
                                }
                            });
                            // Only afterTextChanged is used; it ties the clear icon's visibility
                            // to whether the field is empty, and the GONE check avoids setting
                            // VISIBLE again on every keystroke.
                            name.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void onTextChanged(CharSequence s, int start,
                                        int before, int count) {
                                }

                                @Override
                                public void beforeTextChanged(CharSequence s, int start,
                                        int count, int after) {
                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    if (name.getText().toString().isEmpty()) {
                                        clearString.setVisibility(View.GONE);
                                    } else if (clearString.getVisibility() == View.GONE) {
                                        clearString.setVisibility(View.VISIBLE);
                                    }
                                }
                            });

                            // The field fills the row width up to the picker button on its right,
                            // with no bottom margin.
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                            params.addRule(RelativeLayout.LEFT_OF, stringOper.getId());
                            params.setMargins(spaces, spaces, spaces, 0);
                            // The large top padding (five spaces) leaves room for the label, which
                            // is aligned to the field's top-left and drawn over it.
                            name.setPadding(spaces, spaces * 5, 0, spaces);
                            name.setTag(attr.getColumnName());

                            RelativeLayout.LayoutParams paramsText = new RelativeLayout.LayoutParams(
                                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                            paramsText.addRule(RelativeLayout.ALIGN_TOP, name.getId());
                            paramsText.addRule(RelativeLayout.ALIGN_LEFT, name.getId());
                            label.setPadding(spaces, spaces, spaces, spaces);

                            // The picker button is a square ten spaces wide, pinned to the right
                            // edge and stretched to the field's top and bottom.
                            RelativeLayout.LayoutParams operParams = new RelativeLayout.LayoutParams(
                                    spaces * 10, spaces * 10);
                            // setMarginEnd exists only from API 17; older versions get the same
                            // gap as a right margin.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                operParams.setMarginEnd(spaces);
                            } else {
                                operParams.setMargins(0, 0, spaces, 0);
                            }
                            operParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            operParams.addRule(RelativeLayout.ALIGN_TOP, name.getId());
                            operParams.addRule(RelativeLayout.ALIGN_BOTTOM, name.getId());
                            // The clear icon is a six-space square overlaid on the field's
                            // top-right corner.
                            RelativeLayout.LayoutParams clearParams =
                                    new RelativeLayout.LayoutParams(spaces * 6, spaces * 6);
                            clearParams.addRule(RelativeLayout.ALIGN_TOP, name.getId());
                            clearParams.addRule(RelativeLayout.ALIGN_RIGHT, name.getId());

                            // Children are drawn in the order added, so the label and clear icon
                            // added after the field appear on top of it.
                            myLayout.addView(name, params);
                            myLayout.addView(label, paramsText);
                            myLayout.addView(stringOper, operParams);
                            myLayout.addView(clearString, clearParams);

                            name.setTag(attr.getColumnName());
                            // A stored entry refills the field: a non-empty picked list is shown
                            // as joined text, otherwise the stored typed value is shown.
                            if (filterValues.get(attr.getColumnName()) != null) {
                                if (filterValues.get(attr.getColumnName()).values != null
                                        && !filterValues.get(attr.getColumnName()).values.isEmpty()) {
                                    // ArrayList.toString wraps items in brackets, so stripping the
                                    // first and last characters turns "[oak, pine]" into "oak,
                                    // pine".
                                    name.setText(filterValues.get(attr.getColumnName()).values.toString()
                                            .substring(1, filterValues.get(attr.getColumnName()).
                                                    values.toString().length() - 1));
                                    if (!name.getText().toString().isEmpty()) {
                                        clearString.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    name.setText((filterValues.get(attr.getColumnName())).value);
                                    if (!name.getText().toString().isEmpty()) {
                                        clearString.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                            // Opens AttributeDialog for this column with the current selection,
                            // just as showDictionaryPicker does for dictionary rows.
                            stringOper.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ArrayList<String> selected = new ArrayList<>();
                                    try {
                                        // With no list entry yet, a new entry holding the empty
                                        // selection list replaces any typed-value entry for this
                                        // column.
                                        if (filterValues.get(attr.getColumnName()) != null &&
                                                filterValues.get(attr.getColumnName()).values !=
                                                        null) {
                                            selected = filterValues.get(attr.getColumnName()).values;
                                        } else {
                                            filterValues.put(attr.getColumnName(),
                                                    new AttributesFilterValues(selected));
                                        }

                                        // The dialog gets the table, the column and the current
                                        // selection through its arguments bundle.
                                        FragmentManager ft = getFragmentManager();
                                        AttributeDialog attrDialog = new AttributeDialog();
                                        Bundle bundle = new Bundle();
                                        bundle.putString(ATTRIBUTE_TABLE_NAME, tableName);
                                        bundle.putString(ATTRIBUTE_COLUMN_NAME,
                                                attr.getColumnName());
                                        bundle.putStringArrayList(ATTRIBUTE_LIST_SELECTED_ITEMS,
                                                selected);
                                        attrDialog.setArguments(bundle);
                                        attrDialog.show(ft, "Attributes");
                                    } catch (Exception e) {
                                        // Any failure while preparing or showing the dialog is
                                        // only logged; the map change made above stays.
                                        Log.e("ERR", e.toString());
                                    }
                                }
                            });
                            break;
                        // Number rows: an EditText limited to numeric input, a label over it, an
                        // operator Button on the right and a clear icon.
                        case DOUBLE:
                        case INTEGER:
                            myLayout = new RelativeLayout(this);

                            final EditText editText = new EditText(this);
                            editText.setSingleLine(true);
                            // Doubles accept a decimal point and a sign; integers accept only a
                            // sign and digits.
                            editText.setInputType(LayerVectorAttributeType.DOUBLE.equals(attr.getTypeEnum())
                                    ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                                            | InputType.TYPE_NUMBER_FLAG_SIGNED
                                    : InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                            editText.setId(++id);
                            TextView tvAttributeName = new TextView(this);
                            tvAttributeName.setId(++id);
                            // A real Button, so its text is what the save loop stores as this
                            // row's operator sign.
                            final Button bOperator = new Button(this);
                            bOperator.setId(++id);
                            bOperator.setBackgroundResource(R.drawable.attribute_button_background);

                            editText.setTextSize(16);
                            editText.setTypeface(Typeface.DEFAULT_BOLD);
                            editText.setBackgroundResource(R.drawable.attribute_button_background);
                            final ImageView clearNumber = new ImageView(this);
                            clearNumber.setBackgroundResource(R.drawable.clear_drawable);
                            clearNumber.setVisibility(View.GONE);
                            clearNumber.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Clearing empties the field and removes the entry; the next
                                    // save stores an empty value with the operator still shown.
                                    editText.setText("");
                                    filterValues.remove(attr.getColumnName());
                                }
                            });
                            editText.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void onTextChanged(CharSequence s, int start,
                                        int before, int count) {
                                }

                                @Override
                                public void beforeTextChanged(CharSequence s, int start,
                                        int count, int after) {
                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    if (editText.getText().toString().isEmpty()) {
                                        clearNumber.setVisibility(View.GONE);
                                    } else if (clearNumber.getVisibility() == View.GONE) {
                                        clearNumber.setVisibility(View.VISIBLE);
                                    }
                                }
                            });

                            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                            params2.addRule(RelativeLayout.LEFT_OF, bOperator.getId());
                            params2.setMargins(spaces, spaces, spaces, 0);
                            editText.setPadding(spaces, spaces * 5, 0, spaces);
                            editText.setTag(attr.getColumnName());

                            RelativeLayout.LayoutParams paramsText2 = new RelativeLayout.LayoutParams(
                                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                            paramsText2.addRule(RelativeLayout.ALIGN_TOP, editText.getId());
                            paramsText2.addRule(RelativeLayout.ALIGN_LEFT, editText.getId());
                            tvAttributeName.setPadding(spaces, spaces, spaces, spaces);

                            operParams = new RelativeLayout.LayoutParams(
                                    spaces * 10, spaces * 10);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                operParams.setMarginEnd(spaces);
                            } else {
                                operParams.setMargins(0, 0, spaces, 0);
                            }
                            operParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            operParams.addRule(RelativeLayout.ALIGN_TOP, editText.getId());
                            operParams.addRule(RelativeLayout.ALIGN_BOTTOM, editText.getId());
                            RelativeLayout.LayoutParams clearDoubleParams =
                                    new RelativeLayout.LayoutParams(spaces * 6, spaces * 6);
                            clearDoubleParams.addRule(RelativeLayout.ALIGN_TOP, editText.getId());
                            clearDoubleParams.addRule(RelativeLayout.ALIGN_RIGHT, editText.getId());

                            myLayout.addView(editText, params2);
                            myLayout.addView(tvAttributeName, paramsText2);
                            myLayout.addView(bOperator, operParams);
                            myLayout.addView(clearNumber, clearDoubleParams);

                            tvAttributeName.setText(attr.getName());
                            // A stored entry refills both the number and its operator; with no
                            // entry the operator defaults to "=".
                            if (filterValues.get(attr.getColumnName()) != null) {
                                editText.setText((filterValues.get(attr.getColumnName())).value);
                                bOperator.setText((filterValues.get(attr.getColumnName())).sign);
                                if (!editText.getText().toString().isEmpty()) {
                                    clearNumber.setVisibility(View.VISIBLE);
                                }
                            } else {
                                bOperator.setText("=");
                            }

                            bOperator.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The operator choices come from the
                                    // forestinfo_search_operators string array resource.
                                    final ArrayAdapter<String> adapter = new ArrayAdapter<>(
                                            AttributesFilter.this,
                                            android.R.layout.simple_list_item_1,
                                            getResources()
                                                    .getStringArray(R.array.forestinfo_search_operators));

                                    // The list opens with index 1 marked as chosen, whichever
                                    // operator the button currently shows; the button's text
                                    // changes only when an item is tapped.
                                    final AlertDialog dialog = new AlertDialog.Builder(
                                            AttributesFilter.this)
                                            .setSingleChoiceItems(adapter, 1, null)
                                            .setNegativeButton(R.string.close, null).create();

                                    dialog.getListView().getCheckedItemIds();
                                    dialog.getListView().setItemsCanFocus(true);
                                    // Tapping an item puts that operator on the button and closes
                                    // the dialog; nothing is written to the map until a save or
                                    // state save.
                                    dialog.getListView().setOnItemClickListener(
                                            new OnItemClickListener() {
                                                @Override
                                                public void onItemClick(
                                                        AdapterView<?> parent,
                                                        View view, int position,
                                                        long id) {
                                                    bOperator.setText(adapter.getItem(position));
                                                    dialog.dismiss();
                                                }
                                            });
                                    dialog.show();
                                }
                            });
                            break;
                        // Date rows: a DatePicker field, a label, an operator Button and a clear
                        // icon, stored under a "date(column)" key.
                        case DATE:
                            myLayout = new RelativeLayout(this);

                            // create date picker filed
                            final DatePicker datePicker = new DatePicker(this, null, true);
                            // The DatePicker is set up like the other fields, with single-line,
                            // numeric input, bold 16 size text and the shared background.
                            datePicker.setSingleLine(true);
                            datePicker.setInputType(InputType.TYPE_CLASS_NUMBER);
                            datePicker.setId(++id);
                            tvAttributeName = new TextView(this);
                            tvAttributeName.setId(++id);
                            // As on number rows, this Button's text becomes the saved operator
                            // sign.
                            final Button retTimeOper = new Button(this);
                            retTimeOper.setId(++id);
                            retTimeOper.setBackgroundResource(R.drawable.attribute_button_background);
                            datePicker.setTextSize(16);
                            datePicker.setTypeface(Typeface.DEFAULT_BOLD);
                            datePicker.setBackgroundResource(R.drawable.attribute_button_background);
                            final ImageView clearDate = new ImageView(this);
                            clearDate.setBackgroundResource(R.drawable.clear_drawable);
                            clearDate.setVisibility(View.GONE);
                            clearDate.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    datePicker.setText("");
                                    filterValues.remove(attr.getColumnName());
                                }
                            });
                            datePicker.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void onTextChanged(CharSequence s, int start,
                                        int before, int count) {
                                }

                                @Override
                                public void beforeTextChanged(CharSequence s, int start,
                                        int count, int after) {
                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    if (datePicker.getText().toString().isEmpty()) {
                                        clearDate.setVisibility(View.GONE);
                                    } else if (clearDate.getVisibility() == View.GONE) {
                                        clearDate.setVisibility(View.VISIBLE);
                                    }
                                }
                            });

                            RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
                                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                            params3.addRule(RelativeLayout.LEFT_OF, retTimeOper.getId());
                            params3.setMargins(spaces, spaces, spaces, 0);
                            datePicker.setPadding(spaces, spaces * 5, 0, spaces);
                            // The tag holds the plain column name; the save loops wrap it as
                            // "date(column)" to build the map key.
                            datePicker.setTag(attr.getColumnName());

                            RelativeLayout.LayoutParams paramsText3 = new RelativeLayout.LayoutParams(
                                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                            paramsText3
                                    .addRule(RelativeLayout.ALIGN_TOP, datePicker.getId());
                            paramsText3.addRule(RelativeLayout.ALIGN_LEFT, datePicker
                                    .getId());
                            tvAttributeName.setPadding(spaces, spaces, spaces, spaces);

                            operParams = new RelativeLayout.LayoutParams(
                                    spaces * 10, spaces * 10);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                operParams.setMarginEnd(spaces);
                            } else {
                                operParams.setMargins(0, 0, spaces, 0);
                            }
                            operParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            operParams.addRule(RelativeLayout.ALIGN_TOP, datePicker.getId());
                            operParams.addRule(RelativeLayout.ALIGN_BOTTOM, datePicker.getId());
                            RelativeLayout.LayoutParams clearDateParams =
                                    new RelativeLayout.LayoutParams(spaces * 6, spaces * 6);
                            clearDateParams.addRule(RelativeLayout.ALIGN_TOP, datePicker.getId());
                            clearDateParams.addRule(RelativeLayout.ALIGN_RIGHT, datePicker.getId());

                            myLayout.addView(datePicker, params3);
                            myLayout.addView(tvAttributeName, paramsText3);
                            myLayout.addView(retTimeOper, operParams);
                            myLayout.addView(clearDate, clearDateParams);

                            tvAttributeName.setText(attr.getName());
                            // Built the same way the save loops build date keys, so a saved date
                            // entry is found again here.
                            String key = "date(" + attr.getColumnName() + ")";
                            // A stored date entry refills both the field and the operator; with no
                            // entry the operator defaults to "=".
                            if (filterValues.get(key) != null) {
                                datePicker.setText((filterValues.get(key)).value);
                                retTimeOper.setText((filterValues.get(key)).sign);
                                if (!datePicker.getText().toString().isEmpty()) {
                                    clearDate.setVisibility(View.VISIBLE);
                                }
                            } else {
                                retTimeOper.setText("=");
                            }

                            // Same operator chooser as on number rows, writing the chosen item to
                            // this row's Button.
                            retTimeOper.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    final ArrayAdapter<String> adapter = new ArrayAdapter<>(
                                            AttributesFilter.this,
                                            android.R.layout.simple_list_item_1,
                                            getResources().getStringArray(
                                                    R.array.forestinfo_search_operators));

                                    final AlertDialog dialog = new AlertDialog.Builder(AttributesFilter.this)
                                            .setSingleChoiceItems(adapter, 1, null)
                                            .setNegativeButton(R.string.close, null).create();

                                    dialog.getListView().getCheckedItemIds();
                                    dialog.getListView().setItemsCanFocus(true);
                                    dialog.getListView().setOnItemClickListener(
                                            new OnItemClickListener() {
                                                @Override
                                                public void onItemClick(
                                                        AdapterView<?> parent,
                                                        View view, int position,
                                                        long id) {
                                                    retTimeOper.setText(adapter.getItem(position));
                                                    dialog.dismiss();
                                                }
                                            });
                                    dialog.show();
                                }
                            });
                            break;
                        // Dictionary rows: a non-editable TextView whose value is set only through
                        // the picker, plus a label, a picker button and a clear icon.
                        case DICTIONARY:
                            myLayout = new RelativeLayout(this);

                            // A plain TextView, not an EditText, so the save loops skip this row
                            // and its filter exists only as the map entry the picker fills.
                            final TextView choiceTv = new TextView(this);
                            choiceTv.setFocusableInTouchMode(false);
                            choiceTv.setFocusable(false);
                            choiceTv.setSingleLine(true);
                            choiceTv.setId(++id);
                            choiceTv.setTag(attr.getColumnName());
                            choiceTv.setTextSize(16);
                            choiceTv.setTypeface(Typeface.DEFAULT_BOLD);
                            choiceTv.setBackgroundResource(R.drawable.attribute_button_background);
                            // Tapping the field, long-pressing it, or tapping the picker button
                            // all open the same picker.
                            choiceTv.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showDictionaryPicker(attr);
                                }
                            });
                            choiceTv.setOnLongClickListener(new OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    showDictionaryPicker(attr);
                                    // Returning true consumes the long press so no further
                                    // handling follows it.
                                    return true;
                                }
                            });
                            final TextView choiceLabelTv = new TextView(this);
                            choiceLabelTv.setId(++id);
                            choiceLabelTv.setText(attr.getName());
                            final ImageButton choiceButton = new ImageButton(this);
                            choiceButton.setId(++id);
                            choiceButton.setImageResource(R.drawable.ic_menu_moreoverflow_normal_holo_light);
                            choiceButton.setBackgroundResource(R.drawable.attribute_button_background);
                            final ImageView clearValue = new ImageView(this);
                            clearValue.setBackgroundResource(R.drawable.clear_drawable);
                            clearValue.setVisibility(View.GONE);
                            clearValue.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Clearing restores focusability and removes the entry, so the
                                    // column is no longer filtered.
                                    choiceTv.setText("");
                                    choiceTv.setFocusableInTouchMode(true);
                                    choiceTv.setFocusable(true);
                                    filterValues.remove(attr.getColumnName());
                                }
                            });
                            // Same empty-or-not rule as the other rows for showing the clear icon.
                            choiceTv.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void onTextChanged(CharSequence s, int start,
                                        int before, int count) {
                                }

                                @Override
                                public void beforeTextChanged(CharSequence s, int start,
                                        int count, int after) {
                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    if (choiceTv.getText().toString().isEmpty()) {
                                        clearValue.setVisibility(View.GONE);
                                    } else if (clearValue.getVisibility() == View.GONE) {
                                        clearValue.setVisibility(View.VISIBLE);
                                    }
                                }
                            });

                            params = new RelativeLayout.LayoutParams(
                                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                            params.addRule(RelativeLayout.LEFT_OF, choiceButton.getId());
                            params.setMargins(spaces, spaces, spaces, 0);
                            choiceTv.setPadding(spaces, spaces * 5, 0, spaces);
                            choiceTv.setTag(attr.getColumnName());

                            paramsText = new RelativeLayout.LayoutParams(
                                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                            paramsText.addRule(RelativeLayout.ALIGN_TOP, choiceTv.getId());
                            paramsText.addRule(RelativeLayout.ALIGN_LEFT, choiceTv.getId());
                            choiceLabelTv.setPadding(spaces, spaces, spaces, spaces);

                            operParams = new RelativeLayout.LayoutParams(
                                    spaces * 10, spaces * 10);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                operParams.setMarginEnd(spaces);
                            } else {
                                operParams.setMargins(0, 0, spaces, 0);
                            }
                            operParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            operParams.addRule(RelativeLayout.ALIGN_TOP, choiceTv.getId());
                            operParams.addRule(RelativeLayout.ALIGN_BOTTOM, choiceTv.getId());
                            RelativeLayout.LayoutParams clearDoubleParams2 =
                                    new RelativeLayout.LayoutParams(spaces * 6, spaces * 6);
                            clearDoubleParams2.addRule(RelativeLayout.ALIGN_TOP, choiceTv.getId());
                            clearDoubleParams2.addRule(RelativeLayout.ALIGN_RIGHT, choiceTv.getId());

                            myLayout.addView(choiceTv, params);
                            myLayout.addView(choiceLabelTv, paramsText);
                            myLayout.addView(choiceButton, operParams);
                            myLayout.addView(clearValue, clearDoubleParams2);

                            choiceTv.setTag(attr.getColumnName());
                            // Refilled like text rows: joined picked list when present, otherwise
                            // the stored typed value.
                            if (filterValues.get(attr.getColumnName()) != null) {
                                if (filterValues.get(attr.getColumnName()).values != null
                                        && !filterValues.get(attr.getColumnName()).values.isEmpty()) {
                                    choiceTv.setText(filterValues.get(attr.getColumnName()).values.toString()
                                            .substring(1, filterValues.get(attr.getColumnName()).
                                                    values.toString().length() - 1));
                                    if (!choiceTv.getText().toString().isEmpty()) {
                                        clearValue.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    choiceTv.setText((filterValues.get(attr.getColumnName())).value);
                                    if (!choiceTv.getText().toString().isEmpty()) {
                                        clearValue.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                            choiceButton.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showDictionaryPicker(attr);
                                }
                            });
                            break;
                        // Photo, movie and record attributes get a single checkbox meaning "filter
                        // on this column"; they sort after all other rows.
                        case PHOTO:
                        case MOVIE:
                        case RECORD:
                            // create checkbox filed
                            myLayout = new RelativeLayout(this);

                            checkBox = new CheckBox(this);

                            params = new RelativeLayout.LayoutParams(
                                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

                            checkBox.setText(attr.getName());
                            // Any stored entry for the column, whatever it holds, restores the box
                            // as checked.
                            if (filterValues.get(attr.getColumnName()) != null) {
                                checkBox.setChecked(true);
                            }
                            final String attributeName = attr.getColumnName();
                            // The listener is attached after the restore step, so restoring the
                            // checked state does not rewrite the map.
                            checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    if (isChecked) {
                                        // Checking stores a flag entry; unchecking removes the
                                        // entry so the column no longer appears in the result.
                                        filterValues.put(attributeName, new AttributesFilterValues(true));
                                    } else {
                                        filterValues.remove(attributeName);
                                    }
                                }
                            });
                            myLayout.addView(checkBox, params);
                            break;
                        default:
                            // Other attribute types get no row.
                            myLayout = null;
                    } // end of switch

                    // create widget layout for attribute
                    if (myLayout != null) {
                        // Rows are added in sorted order, which is the order the save loops later
                        // walk.
                        attributeLayout.addView(myLayout);
                    }
                } // end if visible
            }
        } catch (SQLException e) {
            // A failed attribute query is only printed; no attribute rows are added, and onCreate
            // returns normally.
            e.printStackTrace();
        }
    }

    /**
     * Opens AttributeDialog for a dictionary column, passing the table, the column and the values
     * already picked for it.
     */
    private void showDictionaryPicker(LayerVectorAttribute layerVectorAttribute) {
        ArrayList<String> selected = new ArrayList<>();
        try {
            // An entry with a picked list supplies the current selection; otherwise a new entry
            // with an empty list replaces whatever entry the column had.
            if (filterValues.get(layerVectorAttribute.getColumnName()) != null &&
                    filterValues.get(layerVectorAttribute.getColumnName()).values !=
                            null) {
                selected = filterValues.get(layerVectorAttribute.getColumnName()).values;
            } else {
                filterValues.put(layerVectorAttribute.getColumnName(),
                        new AttributesFilterValues(selected));
            }

            // The dialog is shown through the platform FragmentManager with the tag "Attributes".
            FragmentManager ft = getFragmentManager();
            AttributeDialog attrDialog = new AttributeDialog();
            Bundle bundle = new Bundle();
            bundle.putString(ATTRIBUTE_TABLE_NAME, tableName);
            bundle.putString(ATTRIBUTE_COLUMN_NAME,
                    layerVectorAttribute.getColumnName());
            bundle.putStringArrayList(ATTRIBUTE_LIST_SELECTED_ITEMS,
                    selected);
            attrDialog.setArguments(bundle);
            attrDialog.show(ft, "Attributes");
        } catch (Exception e) {
            // Failures are logged only; the map entry made above is left in place.
            Log.e("ERR", e.toString());
        }
    }

    @Override
    protected void onDestroy() {
        attributeLayout.removeAllViewsInLayout();
        super.onDestroy();
    }

    /**
     * Records a picked list for a column and shows its display text in that column's row; values
     * is the display string and the list itself comes from data's extras.
     */
    public static void setEditTextValueFromList(String attributeName, String values, Intent data) {
        Bundle bundle = data.getExtras();
        // The list is read from the Intent extras under ATTRIBUTE_LIST_SELECTED_ITEMS, not parsed
        // from values.
        AttributesFilterValues columnFilterValues = new AttributesFilterValues(bundle
                .getStringArrayList(ATTRIBUTE_LIST_SELECTED_ITEMS));

        // The new list entry replaces any earlier entry for the column, including a typed value
        // and sign.
        filterValues.put(attributeName, columnFilterValues);
        // Each row is searched for a TextView tagged with the column name; labels and operator
        // buttons carry no tag, so only the value field matches.
        for (int i = 0; i < attributeLayout.getChildCount(); i++) {
            View container = attributeLayout.getChildAt(i);
            if (container instanceof RelativeLayout) {

                for (int z = 0; z < ((ViewGroup) container).getChildCount(); z++) {
                    final View widget = ((RelativeLayout) container).getChildAt(z);

                    if (widget instanceof TextView && widget.getTag() != null
                            && widget.getTag().equals(attributeName)) {
                        ((TextView) widget).setText(values);
                        // An empty selection makes the field editable and focusable again so the
                        // user can type; a non-empty one turns focus off so the shown list is not
                        // edited by hand.
                        if (values.isEmpty()) {
                            widget.setFocusableInTouchMode(true);
                            widget.setFocusable(true);
                            widget.setEnabled(true);
                        } else {
                            widget.setFocusable(false);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bSaveAttributesFilter) {
            View col;
            View child;
            String textValue, columnName, sign;
            // Same row walk as onSaveInstanceState, except that disabled fields are skipped so
            // they add no entry.
            for (int i = 0; i < attributeLayout.getChildCount(); i++) {
                col = attributeLayout.getChildAt(i);
                if (col instanceof RelativeLayout) {
                    textValue = columnName = sign = "";
                    for (int j = 0; j < ((ViewGroup) col).getChildCount(); j++) {
                        child = ((RelativeLayout) col).getChildAt(j);
                        if (child instanceof Button) {
                            sign = ((Button) child).getText().toString();
                        } else if (child instanceof EditText && child.isEnabled()) {
                            textValue = ((TextView) child).getText().toString();
                            columnName = (String) child.getTag();
                        } else if (child instanceof DatePicker && child.isEnabled()) {
                            textValue = ((TextView) child).getText().toString();
                            // Date rows are stored under "date(column)".
                            columnName = "date(" + child.getTag() + ")";
                        }
                    }
                    // Dictionary and checkbox rows have no EditText or DatePicker, leave
                    // columnName empty, and keep their entries as set by their listeners.
                    if (!columnName.isEmpty()) {
                        if (filterValues.get(columnName) != null) {
                            // A non-empty picked list wins over the field's text; an entry with a
                            // null or empty list is rewritten from the field, so clearing every
                            // pick lets typed text take over.
                            if (filterValues.get(columnName).values == null || filterValues.get(columnName).values.isEmpty()) {
                                filterValues.put(columnName, new AttributesFilterValues(textValue, sign));
                            }
                        } else {
                            // A column with no entry always gets one, even when the field is
                            // empty, so the returned map holds an entry for every enabled text,
                            // number and date row.
                            filterValues.put(columnName, new AttributesFilterValues(textValue, sign));
                        }
                    }
                }
            }
            Bundle bundle = new Bundle();
            // The result carries the whole map under ATTRIBUTE_FILTER_VALUES, the same key a
            // caller can use to pre-fill this screen next time.
            bundle.putSerializable(ATTRIBUTE_FILTER_VALUES, filterValues);
            Intent i = new Intent();
            i.putExtras(bundle);
            // FILTER_ATTRIBUTES (1) is the result code, so the caller must compare against that
            // constant rather than RESULT_OK.
            setResult(FILTER_ATTRIBUTES, i);
            finish();
        }
    }
}
