/*
 * Shows the distinct values of one table column from AMLDatabase as a checkable list, or two fixed
 * checksum labels for the hash column, below a search box. The box re-queries the values one
 * second after typing stops. Toggling a row edits the selected list directly; Cancel copies back
 * the snapshot taken when the dialog opened, and OK joins the selection with ", " and hands it,
 * with the column name, to AttributesFilter. Table, column, both lists and the search text are
 * saved and restored across recreation.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.AttributesFilter;

public class AttributeDialog extends DialogFragment {

    final static String TAG = "AttributeDialog";
    Bundle extras;
    public final static String ATTRIBUTE_LIST_SELECTED_ITEMS = "attr_list_selected_items";
    public final static String ATTRIBUTE_LIST_TEMPORARILY_SELECTED_ITEMS = "attr_list_temporarily_selected_items";
    public final static String ATTRIBUTE_ET_ENTERED_VALUE = "attr_edit_text_entered_value";
    public final static String ATTRIBUTE_TABLE_NAME = "attr_table_name";
    public final static String ATTRIBUTE_COLUMN_NAME = "attr_column_name";
    EditText editText;
    String tableName = "";
    String columnName = "";
    /**
     * Milliseconds without a further text change before the list is queried again.
     */
    private final static int CHECK_FILTER_CHANGE_DELAY =1000;
    /**
     * Also becomes the adapter's values list, so a refresh edits it in place.
     */
    ArrayList<String> column;
    ArrayList<String> selected = new ArrayList<String>();
    /**
     * Copy of selected made when the dialog first opens; Cancel copies it back to undo the
     * toggles.
     */
    ArrayList<String> tmpSelected;





    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final AttributesFilterDialogAdapter columnAdapter;
        editText = new EditText(getActivity());
        ListView listView = new ListView(getActivity());
        editText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search,0,0,0);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(editText);
        layout.addView(listView);
        builder.setView(layout);

        if(savedInstanceState!=null)
        {
            tableName = savedInstanceState.getString(ATTRIBUTE_TABLE_NAME);
            columnName = savedInstanceState.getString(ATTRIBUTE_COLUMN_NAME);
            selected = savedInstanceState.getStringArrayList(ATTRIBUTE_LIST_SELECTED_ITEMS);
            tmpSelected = savedInstanceState.getStringArrayList(ATTRIBUTE_LIST_TEMPORARILY_SELECTED_ITEMS);
            // The restored text is reused below as the query filter, so the list matches the box
            // after recreation.
            editText.setText(savedInstanceState.getString(ATTRIBUTE_ET_ENTERED_VALUE));
            // The hash column shows fixed valid/invalid checksum labels instead of database
            // values, and the filter refresh skips it.
            if(columnName.equalsIgnoreCase(LayerVectorAttributeType.HASH.defaultName))
            {
                column = new ArrayList<String>(Arrays.asList(
                        getString(R.string.attribute_table_checksum_valid),
                        getString(R.string.attribute_table_checksum_invalid)));
            }

            else {
                column = AMLDatabase.getInstance().getAttributesForColumn(columnName, tableName, savedInstanceState.getString(ATTRIBUTE_ET_ENTERED_VALUE));
            }
            // Removes every empty string and every null, not just the first of each.
            column.removeAll(Arrays.asList("",null));
        }else {
            extras = getArguments();
            tableName = extras.getString(ATTRIBUTE_TABLE_NAME);
            columnName = extras.getString(ATTRIBUTE_COLUMN_NAME);
            tmpSelected = new ArrayList<String>();
            if(extras.containsKey(ATTRIBUTE_LIST_SELECTED_ITEMS))
            {
                // Without this key, selected stays the empty list from the field initializer.
                selected = extras.getStringArrayList(ATTRIBUTE_LIST_SELECTED_ITEMS);
                if(selected !=null)
                {
                    tmpSelected = new ArrayList<String>(selected);
                }
            }

            if(columnName.equalsIgnoreCase(LayerVectorAttributeType.HASH.defaultName))
            {
                column = new ArrayList<String>(Arrays.asList(
                        getString(R.string.attribute_table_checksum_valid),
                        getString(R.string.attribute_table_checksum_invalid)));
            }

            else {
                column = AMLDatabase.getInstance().getAttributesForColumn(columnName, tableName);
            }
            column.removeAll(Arrays.asList("",null));
        }
        // selected is passed as the adapter's list, so the adapter's tmpSelected field is this
        // dialog's selected list, not its tmpSelected snapshot.
        columnAdapter = new AttributesFilterDialogAdapter(getActivity(), column,selected);
        listView.setAdapter(columnAdapter);

        editText.addTextChangedListener(new TextWatcher() {
            Timer filterChangeTimer;
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Debounce: each change cancels the pending timer and schedules a new one. Typing
                // "ab" quickly cancels the query for "a" and runs only the one for "ab", one
                // second after the last key.
                if(filterChangeTimer != null) {
                    filterChangeTimer.cancel();
                }
                final Timer timer = new Timer();
                filterChangeTimer = timer;
                // Created in onTextChanged on the main thread, so the posted refresh runs there
                // rather than on the timer's thread.
                final Handler handler = new Handler();
                filterChangeTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Cancelling the fired timer ends its background thread.
                        timer.cancel();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(columnName.equalsIgnoreCase(LayerVectorAttributeType.HASH.defaultName))
                                {
                                    return;
                                }
                                // Values are replaced in place to keep the adapter's list.
                                // selectedUpdate must then run because boolTab is sized to the old
                                // count.
                                columnAdapter.values.clear();
                                columnAdapter.values.addAll(AMLDatabase.getInstance().getAttributesForColumn(columnName,tableName,editText.getText().toString()));
                                columnAdapter.values.removeAll(Arrays.asList("",null));
                                columnAdapter.selectedUpdate();
                                columnAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }, CHECK_FILTER_CHANGE_DELAY);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        builder.setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Restores the selection to the snapshot, undoing every toggle made since the
                // dialog opened.
                selected.clear();
                selected.addAll(tmpSelected);
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog,
                                int which) {
                String string = "";
                // i counts the items still to append, so the last one gets no separator: [a, b, c]
                // gives "a, b, c", and an empty selection gives "".
                int i = selected.size();
                for (String value : selected) {
                    i--;
                    if (i == 0) {
                        string += value;
                    } else {
                        string += value + ", ";
                    }
                }
                Intent intent = new Intent(getActivity(), AttributesFilter.class);
                intent.putStringArrayListExtra(ATTRIBUTE_LIST_SELECTED_ITEMS, selected);
                // The intent is not started here; it carries the selected list and goes to
                // AttributesFilter with the column name and the joined text.
                AttributesFilter.setEditTextValueFromList(columnName, string, intent);
            }
        }).create();

        AlertDialog dialog = builder.create();
        // Taps outside the dialog do not close it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(ATTRIBUTE_TABLE_NAME,tableName);
        outState.putString(ATTRIBUTE_COLUMN_NAME,columnName);
        outState.putStringArrayList(ATTRIBUTE_LIST_SELECTED_ITEMS,selected);
        outState.putStringArrayList(ATTRIBUTE_LIST_TEMPORARILY_SELECTED_ITEMS,tmpSelected);
        // Saved so the restore path can rerun the query with the same filter.
        outState.putString(ATTRIBUTE_ET_ENTERED_VALUE,editText.getText().toString());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /**
     * Adapter over values whose check marks come from boolTab and whose clicks edit the list it
     * received as tmpSelected.
     */
    public class AttributesFilterDialogAdapter extends BaseAdapter {
        Context context = null;
        ArrayList<String> values = null;
        ArrayList<String> tmpSelected = null;
        /**
         * Check state per position, parallel to values; its length must equal values.size() or
         * getView indexes past its end.
         */
        boolean [] boolTab= null;

        public AttributesFilterDialogAdapter(Context context, ArrayList<String> values,ArrayList<String> tmpSelected) {
            this.context = context;
            this.values = values;
            boolTab = new boolean[this.values.size()];
            for(int i =0; i < this.values.size(); i++)
            {
                // A value starts checked when it is already in the passed-in list.
                if(tmpSelected.contains(this.values.get(i)))
                {
                    boolTab[i] = true;
                }
                else boolTab[i] = false;
            }
            this.tmpSelected = tmpSelected;
        }
        /**
         * Rebuilds boolTab for the current values from the shared list, so a value keeps its check
         * after the list is filtered.
         */
        public void selectedUpdate()
        {
            boolTab = new boolean[values.size()];
            for (int i = 0; i < values.size(); i++) {
                if (tmpSelected.contains(values.get(i))) {
                    boolTab[i] = true;
                } else boolTab[i] = false;
            }
        }

        @Override
        public int getCount() {
            return values.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public  View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is ignored, so each row's state
            // comes only from boolTab.
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(
                    android.R.layout.simple_list_item_multiple_choice, null);
            final CheckedTextView checkText = (CheckedTextView) rowView
                    .findViewById(android.R.id.text1);
            checkText.setText(values.get(position));
            checkText.setChecked(boolTab[position]);
            checkText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the check by hand, records the state by position, and adds or
                    // removes the value in the shared list; remove drops only the first equal
                    // entry.
                    checkText.setChecked(!checkText.isChecked());
                    boolTab[position] = checkText.isChecked();
                    if (checkText.isChecked()) {
                        tmpSelected.add(checkText.getText()
                                .toString());
                    } else tmpSelected.remove(checkText.getText().toString());
                }
            });

            return rowView;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }
    }
}
