/*
 * Shows a date picker opened at the current date and writes the chosen date, formatted as
 * yyyy-MM-dd, into the EditText given through setEditText.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class AttributeDatePickerDialog extends DialogFragment implements  DatePickerDialog.OnDateSetListener{


	/**
	 * Target field, set only through setEditText and not kept in saved state; while it is null,
	 * onDateSet does nothing.
	 */
	private EditText editDate;

	public void setEditText(EditText editText) {
		editDate = editText;
	}

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) { 
	   final Calendar calendar = Calendar.getInstance(); 
	   
	   int year = calendar.get(Calendar.YEAR);
	   int month = calendar.get(Calendar.MONTH);
	   int day = calendar.get(Calendar.DAY_OF_MONTH);
	
	   // Create a new instance of DatePickerDialog and return it 
	   return new DatePickerDialog(getActivity(), this, year, month, day); 
   }

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		
		if(editDate != null) {
			final Calendar c = java.util.Calendar.getInstance();
			// monthOfYear uses the same zero-based months as Calendar, so it passes through
			// unchanged. The MM pattern then prints it one higher, e.g. 0 as 01.
			c.set(year, monthOfYear, dayOfMonth);
	
			// Locale.ENGLISH keeps the digits ASCII whatever the device locale is.
			final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
			editDate.setText(dateFormat.format(c.getTime()));
		}
		
	}
}
