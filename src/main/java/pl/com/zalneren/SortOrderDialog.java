/*
 * Shows a dialog for choosing which field to sort a list by and whether the order is ascending or
 * descending, then reports the choice to the host activity. The host passes the field options, the
 * current field and the current direction in the arguments bundle. onCreateDialog binds two
 * dropdown views, fills them from those arguments and builds an OK/Cancel dialog. Tapping either
 * dropdown opens a nested single-choice dialog whose pick updates both the stored value and the
 * dropdown text. The host must implement OnSortSelectedListener, which receives the result only
 * when OK is pressed.
 */
package pl.com.zalneren;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import pl.com.jalrovia.R;
import pl.com.norveno.android.libs.commons.views.DropDownInstantAutoComplete;

public class SortOrderDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Argument bundle keys: an ArrayList of field labels, the preselected field label, and a
     * boolean where true means descending.
     */
    private static final String SORT_FIELD_OPTIONS = "sort_field_options";
    private static final String SORT_FIELD_SELECTED_OPTION = "sort_field_selected_option";
    private static final String SORT_ORDER_SELECTED_OPTION = "sort_order_selected_option";

    /**
     * True means descending; the dropdown shows the matching OrderDesc or OrderAcs label.
     */
    private boolean selectedOrder;
    private String selectedField;
    private OnSortSelectedListener mListener;
    private DropDownInstantAutoComplete cetSelectField;
    private DropDownInstantAutoComplete cetSelectOrder;
    private ArrayList<String> sortFieldValues;
    private ArrayList<String> orderValues;

    public Boolean getSelectedOrder() {
        return selectedOrder;
    }
    /**
     * Writes into cetSelectOrder, so it works only after onCreateDialog has bound the views;
     * before that the view field is null.
     */
    public void setSelectedOrder(boolean isDesc) {
        selectedOrder = isDesc;
        cetSelectOrder.setText(getString(isDesc ? R.string.OrderDesc: R.string.OrderAcs));
    }

    public String getSelectedField() {
        return selectedField;
    }

    /**
     * Same precondition as setSelectedOrder. The label stored here is what onClick later looks up
     * in sortFieldValues to preselect a row.
     */
    public void setSelectedField(String selectedField) {
        this.selectedField = selectedField;
        cetSelectField.setText(selectedField);
    }

    public interface OnSortSelectedListener {
        void onSortOptionSelected(String sortBy, boolean sortOrder);
    }

    /**
     * Throws ClassCastException when the activity does not implement OnSortSelectedListener, so a
     * wrong host fails at attach time rather than when OK is pressed.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnSortSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnCompleteListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.sort_order_dialog, null);
        // Arguments must be set before the dialog is shown. The field options list has no
        // fallback, while the field defaults to storage_list_order_option1 and the order to
        // ascending.
        final Bundle args = getArguments();
        cetSelectField = (DropDownInstantAutoComplete) view.findViewById(R.id.iac_select_field);
        cetSelectField.setOnClickListener(this);
        cetSelectOrder = (DropDownInstantAutoComplete) view.findViewById(R.id.iac_select_order);
        cetSelectOrder.setOnClickListener(this);
        sortFieldValues = args.getStringArrayList(this.SORT_FIELD_OPTIONS);
        setSelectedField(args.getString(this.SORT_FIELD_SELECTED_OPTION, getString(R.string.storage_list_order_option1)));
        setSelectedOrder(args.getBoolean(this.SORT_ORDER_SELECTED_OPTION, false));
        // The index order matters: ascending at 0 and descending at 1 is what the order picker's
        // position != 0 test relies on.
        orderValues = new ArrayList<String>();
        orderValues.add(getString(R.string.OrderAcs));
        orderValues.add(getString(R.string.OrderDesc));

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(getString(R.string.orderByField));
        dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Reports the values held in the fields, which come from the last nested-dialog
                // picks or else from the initial arguments.
                mListener.onSortOptionSelected(getSelectedField(), getSelectedOrder());
            }
        });
        dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SortOrderDialog.this.dismiss();
            }
        });
        AlertDialog dialog = dialogBuilder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setView(view);
        return dialog;
    }

    @Override
    public void onClick(View v) {
        // Both cases open a second dialog that preselects the current value by indexOf. When the
        // current text is not in the list the index is -1 and no row is checked.
        switch(v.getId()) {
            case R.id.iac_select_field:
                final ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, sortFieldValues);
                final AlertDialog sortField = new AlertDialog.Builder(getActivity())
                        .setTitle(getResources().getString(R.string.orderByField))
                        .setSingleChoiceItems(adapter, sortFieldValues.indexOf(getSelectedField()), null)
                        .setNegativeButton(getResources().getString(android.R.string.cancel),
                                null)
                        .create();
                sortField.getListView().getCheckedItemIds();
                sortField.getListView().setItemsCanFocus(true);
                // This list click listener takes the place of the null single-choice listener, so
                // tapping a row stores the label and closes the picker without a button press.
                sortField.getListView().setOnItemClickListener(
                        new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view,
                                                    int position, long id) {
                                setSelectedField(sortFieldValues.get(position));
                                sortField.dismiss();
                            }
                        });
                sortField.show();
                break;
            case R.id.iac_select_order:
                final ArrayAdapter<String> adapterOrder = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, orderValues);
                // Maps the boolean back to its label so indexOf can find its row; for example,
                // false gives OrderAcs at index 0.
                String currentValue = getString(getSelectedOrder() ? R.string.OrderDesc : R.string.OrderAcs);
                final AlertDialog sortOrder = new AlertDialog.Builder(getActivity())
                        .setTitle(getResources().getString(R.string.orderBy))
                        .setSingleChoiceItems(adapterOrder, orderValues.indexOf(currentValue), null)
                        .setNegativeButton(getResources().getString(android.R.string.cancel),
                                null)
                        .create();
                sortOrder.getListView().getCheckedItemIds();
                sortOrder.getListView().setItemsCanFocus(true);
                sortOrder.getListView().setOnItemClickListener(
                        new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view,
                                                    int position, long id) {
                                // Row 0 is ascending, so the only other row, row 1, sets
                                // descending (true).
                                setSelectedOrder(position != 0);
                                sortOrder.dismiss();
                            }
                        });
                sortOrder.show();
                break;
        }
    }
}
