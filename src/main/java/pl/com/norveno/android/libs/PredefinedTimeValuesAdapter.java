package pl.com.norveno.android.libs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter of a drop-down field with a fixed list of values. Typing does not narrow the list: every
 * value is always offered. The selected value is shown checked.
 */
public class PredefinedTimeValuesAdapter<T> extends ArrayAdapter<TimeValue<T>> {
    private final List<TimeValue<T>> values;
    private T selectedValue;

    public PredefinedTimeValuesAdapter(Context context, List<TimeValue<T>> values) {
        super(context, android.R.layout.simple_list_item_single_choice, new ArrayList<TimeValue<T>>(values));
        this.values = new ArrayList<TimeValue<T>>(values);
    }

    public void setSelectedValue(T value) {
        selectedValue = value;
        notifyDataSetChanged();
    }

    public T getSelectedValue() {
        return selectedValue;
    }

    /**
     * Text of the selected value, or the value itself when it is not on the list (a typed value),
     * or "" when nothing is selected.
     */
    public String getDisplayValueForSelectedValue() {
        if (selectedValue == null)
            return "";
        for (TimeValue<T> v : values) {
            if (selectedValue.equals(v.getValue()))
                return v.getDisplayValue();
        }
        return String.valueOf(selectedValue);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TimeValue<T> item = getItem(position);
        if (view instanceof TextView)
            ((TextView) view).setText(item.getDisplayValue());
        if (view instanceof android.widget.Checkable)
            ((android.widget.Checkable) view).setChecked(item.getValue() != null && item.getValue().equals(selectedValue));
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                results.values = values;
                results.count = values.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                return resultValue instanceof TimeValue ? ((TimeValue<?>) resultValue).getDisplayValue() : super.convertResultToString(resultValue);
            }
        };
    }
}
