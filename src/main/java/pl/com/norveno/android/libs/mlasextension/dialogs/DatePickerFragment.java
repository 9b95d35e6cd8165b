/*
 * Shows a date picker dialog preset to the current date and, once the user confirms, formats the
 * chosen date as a zero-padded year-month-day string and passes it to a callback. The callback
 * comes from the constructor or, if none was given, from the hosting activity when it implements
 * the nested interface.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener
{
	/**
	 * Stays null when the no-argument constructor was used; onDateSet then falls back to the
	 * activity.
	 */
	private DateSetupCallback feedback;
	public DatePickerFragment (){
		super ();
	}
	
	public DatePickerFragment(DateSetupCallback feedback) 
	{
		super();
		this.feedback = feedback;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Use the current date as the default date in the picker
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		// Create a new instance of DatePickerDialog and return it
		return new DatePickerDialog(getActivity(), this, year, month, day);
	}    
	
	@Override
	public void onCancel(DialogInterface dialog) 
	{
		super.onCancel(dialog);
	}
	
	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) 
	{
	  String dateString;
	  
	  // DatePicker reports months zero-based (January is 0), so the month is shifted to one-based
	  // before formatting; for example 0 becomes 1 and is padded to "01".
	  month++;
	  
	  String monthS = month > 9 ? Integer.toString(month) : "0" + Integer.toString(month);
	  String dayS = day > 9 ? Integer.toString(day) : "0" + Integer.toString(day);
	  
	  // For example year Y, month 3 and day 7 give "Y-03-07"; values above 9 are used as they are.
	  dateString = Integer.toString(year) + "-" + monthS + "-" + dayS;
	  
	  if (feedback == null && getActivity() instanceof DateSetupCallback)
		  feedback = (DateSetupCallback) getActivity();
	  // When neither a constructor callback nor a matching activity exists, the picked date is
	  // dropped silently.
	  if (feedback != null)
		  feedback.onDatePicked(dateString);
	}


	public interface DateSetupCallback
	{
		public void onDatePicked(String date);
	}
	
	
}
