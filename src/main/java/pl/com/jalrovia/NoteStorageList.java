/*
 * Builds a multiple-choice list of sub-stocks from the intent and filters it by the option: ALL
 * shows every sub-stock, STOCK shows only those with a positive stock quantity. The map ticked
 * carries checkmarks, keyed by sub-stock number, across filter switches. This lets a tick survive
 * while its row is hidden and then reappear. The OK button returns the checked rows of the current
 * list together with the option's name, then closes the screen.
 */
package pl.com.jalrovia;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Lets the user tick the sub-stocks a storage note is written for. Extras: "storageList" (the
 * sub-stocks), "stockOption" (ALL or STOCK: only piles still on stock) and
 * "storageListSelectedItems" (sub-stock number to number). Returns 102 with the same two keys.
 */
public class NoteStorageList extends ListActivity {
    private static final int ACTION_SELECT_LIST = 102;
    private static final String STORAGE_LIST = "storageList";
    private static final String STOCK_OPTION = "stockOption";
    private static final String SELECTED_POSITIONS = "storageListSelectedItems";

    private ArrayList<SubStock> all;
    private final ArrayList<SubStock> shown = new ArrayList<>();
    private WoodStockOption option = WoodStockOption.ALL;
    /**
     * Sub-stock number to number of every tick known so far, including ticks on rows the current
     * filter hides.
     */
    private final HashMap<String, Integer> ticked = new HashMap<>();

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_storage_list);
        all = getIntent().getParcelableArrayListExtra(STORAGE_LIST);
        String optionText = getIntent().getStringExtra(STOCK_OPTION);
        // A missing extra or the literal text "null" keeps ALL. Any other text must be an exact
        // constant name, or valueOf throws IllegalArgumentException.
        if (optionText != null && !"null".equals(optionText)) {
            option = WoodStockOption.valueOf(optionText);
        }
        Map<String, Integer> selected = (Map<String, Integer>) getIntent().getSerializableExtra(SELECTED_POSITIONS);
        if (selected != null) {
            ticked.putAll(selected);
        }
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        CheckBox onlyStock = (CheckBox) findViewById(R.id.cbStorageListOnlyStock);
        onlyStock.setChecked(option == WoodStockOption.STOCK);
        // The first fill takes its checkmarks straight from the intent map, which may be null;
        // fill treats null as nothing ticked.
        fill(selected);
        onlyStock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The checkmarks are read before option changes, because selection indexes into
                // shown, which fill is about to rebuild. Removing every shown row from ticked and
                // then adding back the checked ones makes unticks take effect. Ticks on hidden
                // rows are left as they were.
                Map<String, Integer> current = selection();
                for (SubStock subStock : shown) {
                    ticked.remove(subStock.getSubStockNr());
                }
                ticked.putAll(current);
                option = isChecked ? WoodStockOption.STOCK : WoodStockOption.ALL;
                fill(ticked);
            }
        });
        findViewById(R.id.bStorageListOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                // Only rows shown and checked at this moment are returned. A sub-stock hidden by
                // the STOCK filter is not in the result, even if it is in ticked.
                result.putExtra(SELECTED_POSITIONS, selection());
                result.putExtra(STOCK_OPTION, String.valueOf(option));
                setResult(ACTION_SELECT_LIST, result);
                finish();
            }
        });
    }

    private void fill(Map<String, Integer> selected) {
        shown.clear();
        for (SubStock subStock : all) {
            // Under STOCK, a quantity of exactly 0 or below leaves the row out.
            if (option == WoodStockOption.ALL || subStock.getStockQuantity() > 0) {
                shown.add(subStock);
            }
        }
        // A new adapter starts with nothing checked. The loop then re-checks rows by sub-stock
        // number, not by position, because positions shift when the filter changes.
        setListAdapter(new ArrayAdapter<SubStock>(this, android.R.layout.simple_list_item_multiple_choice, shown));
        for (int i = 0; i < shown.size(); i++) {
            getListView().setItemChecked(i, selected != null && selected.containsKey(shown.get(i).getSubStockNr()));
        }
    }

    private HashMap<String, Integer> selection() {
        HashMap<String, Integer> result = new HashMap<>();
        SparseBooleanArray checked = getListView().getCheckedItemPositions();
        for (int i = 0; i < shown.size(); i++) {
            if (checked.get(i)) {
                String number = shown.get(i).getSubStockNr();
                // The key is the number as text and the value is its parsed integer, so "0012"
                // maps to 12. A non-numeric sub-stock number makes Integer.valueOf throw
                // NumberFormatException.
                result.put(number, Integer.valueOf(number));
            }
        }
        return result;
    }
}
