/*
 * Shows a date picker dialog built on the platform android.app.DialogFragment and fills the target
 * TextView with the chosen date as yyyy-MM-dd. onCreateDialog seeds the picker from that view's
 * text, falling back to today when the text is empty. onDateSet pads the month and day and writes
 * the date back. The target view comes only from the one-argument constructor.
 */
package pl.com.jalrovia;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * The lint suppression is for the constructor that takes a view.
 */
@SuppressLint("ValidFragment")
public class DatePickerFragmentOld extends DialogFragment
        implements DatePickerDialog.OnDateSetListener {
    View view;

    public DatePickerFragmentOld() {
    }

    @SuppressLint("ValidFragment")
    public DatePickerFragmentOld(View view) {
        this.view = view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        int year = 0;
        int month = 0;
        int day_of_month = 0;
        // A missing target view means there is nowhere to write the date, so the fragment
        // dismisses itself and returns no dialog.
        if (view == null) {
            dismiss();
            setShowsDialog(false);
            return null;
        }

        // The view must have a parent to be read; if it has none, or parsing throws
        // ParseException, the picker opens with year, month and day all 0.
        if (((View) view.getParent()) != null) {
            TextView tvDate = (TextView) view;
            Calendar cDate = Calendar.getInstance();
            try {
                // Existing text must match yyyy-MM-dd to be parsed; Calendar.MONTH is zero-based,
                // matching what DatePickerDialog expects.
                if (!tvDate.getText().toString().isEmpty()) {
                    final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
                    String from = tvDate.getText().toString();
                    cDate.setTime(dateFormatter.parse(from));
                    year = cDate.get(Calendar.YEAR);
                    month = cDate.get(Calendar.MONTH);
                    day_of_month = cDate.get(Calendar.DAY_OF_MONTH);
                } else {
                    year = c.get(Calendar.YEAR);
                    month = c.get(Calendar.MONTH);
                    day_of_month = c.get(Calendar.DAY_OF_MONTH);
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), this, year, month, day_of_month);
    }

    public void onDateSet(DatePicker view, int year, int month, int day) {

        String monthStr;
        String dayStr;

        // The picker reports a zero-based month, so 1 is added before zero-padding to two digits;
        // month 11 with day 5 becomes "12" and "05".
        monthStr = month + 1 > 9 ? Integer.toString(month + 1) : "0" + Integer.toString(month + 1);
        dayStr = day > 9 ? Integer.toString(day) : "0" + Integer.toString(day);
        ((TextView) this.view).setText(String.valueOf(year)
                + "-" + monthStr + "-" + dayStr);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }
}
