/*
 * A dialog fragment that opens a date picker preset to the current date and, once a date is set,
 * writes it as text into the view passed to its constructor.
 */
package pl.com.jalrovia;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import java.util.Calendar;

public class MyDatePicker extends DialogFragment implements DatePickerDialog.OnDateSetListener{
    View view;

    public MyDatePicker(){
    }

    /**
     * The view must be a TextView, since onDateSet casts it without checking.
     */
    public MyDatePicker(View view){
        this.view = view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With no target view there is nothing to write to.
        if (view == null){
            dismiss();
            setShowsDialog(false);
            return null;
        }
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    // Writes the picked date as d-MM-yyyy into the target view
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day){
        String tempMonth;
        // DatePicker months are zero-based, so one is added and single digits are padded: month 2
        // gives 03 and month 10 gives 11. The day is not padded.
        int m = month + 1;
        if (m > 9)
            tempMonth = Integer.toString(m);
        else tempMonth = "0" + Integer.toString(m);

        ((TextView) this.view).setText(day + "-" + tempMonth + "-" + year);
    }

}
