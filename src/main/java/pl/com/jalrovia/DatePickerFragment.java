/*
 * Shows a date picker dialog for a TextView and writes the chosen date back into it as yyyy-MM-dd.
 * onCreateDialog seeds the picker from the view's current text, or from today if that text is
 * empty, and onDateSet formats the result. Both rely on the view passed to the constructor;
 * without it no dialog is created.
 */
package pl.com.jalrovia;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    View view;

    public DatePickerFragment(){

    }

    public DatePickerFragment(View view) {
        this.view = view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar c = Calendar.getInstance();
        int year=0;
        int month=0;
        int day_of_month=0;
        // With no target view (as when created through the empty constructor) the fragment
        // dismisses itself and builds no dialog.
        if (view == null){
            dismiss();
            setShowsDialog(false);
            return null;
        }
        // If the view has no parent, or its text does not parse as yyyy-MM-dd, year, month and day
        // stay 0 when the dialog is created.
        if (((View) view.getParent()) != null) {
            TextView tvDate = (TextView) view;
            Calendar cDate = Calendar.getInstance();
            try {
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
        return new DatePickerDialog(getActivity(),this,  year,  month,  day_of_month);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        String month;
        String dayOfM;
        // monthOfYear is zero-based, so 1 is added before padding; for example monthOfYear 2 and
        // dayOfMonth 7 give "03" and "07".
        month = monthOfYear + 1 > 9 ? Integer.toString(monthOfYear + 1) : "0" + Integer.toString(monthOfYear + 1);
        dayOfM = dayOfMonth > 9 ? Integer.toString(dayOfMonth) : "0" + Integer.toString(dayOfMonth);
        ((TextView) this.view).setText(String.valueOf(year) + "-" + month + "-" + dayOfM);
    }
}
