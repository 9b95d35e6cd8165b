package pl.com.norveno.android.libs.commons.views;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.GregorianCalendar;

import pl.com.norveno.android.libs.commons.R;

/**
 * Read-only date field: it is not focusable and opens a date dialog on touch. It stores year,
 * month and day, with month 0-11 as in Calendar.
 */
public class DatePicker extends TextView implements DatePickerDialog.OnDateSetListener {
	public static final String YEAR_ONLY_KEY = "yearOnlyKey";
	
	protected Drawable x; // drawable bedacy krzyzykiem
	protected int year, month, day; // przechowuje wybrana date
	protected OnDateSetListener onDateSetListener = null; // listener kontrolki
	private boolean yearOnly = false; // jesli true w datapickerze bedzie mozna wybrac tylko rok
	private boolean withOutClearControl = false;
	private boolean setNow = false; // jesli w xml bedzie ustawione na true zostana ustawione biezace czas
	FixedDatePickerDialog datePickerDialog; // specjalnie "naprawiony" DatePickeDialog
	
	public void setYearOnly(boolean yearOnly) {
		// Read in the dialog's onStart, so it takes effect the next time the dialog is shown.
		this.yearOnly = yearOnly;
	}
	
	public OnDateSetListener getOnDateSetListener() {
		return onDateSetListener;
	}

	public void setOnDateSetListener(OnDateSetListener dateSetListener) {
		onDateSetListener = dateSetListener;
	}

	/**
	 * Interface definition for a callback to be invoked when a date is set.
	 */
	public interface OnDateSetListener {

		/**
		 * Called when the user is done setting a new date.
		 * 
		 * @param view
		 *            The view associated with this listener.
		 * @param year
		 *            The year that was set.
		 * @param monthOfYear
		 *            The month that was set (0-11) for compatibility
		 *            with {@link Calendar}.
		 * @param dayOfMonth
		 *            The day of the month that was set.
		 */
		void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth);
	}

	/**********
	 * Tworzy kontrolkę
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public DatePicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
		this.setFocusable(false);
		this.setToday();
		datePickerDialog = new FixedDatePickerDialog(this.getContext(), this, year, month, day);
		this.createDrawable();
		this.readAttributes(context, attrs);
	}

	/**********
	 * Tworzy kontrolkę
	 * @param context
	 * @param attrs
	 */
	public DatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
		this.setFocusable(false);
		// setToday must run before the dialog is built, because the dialog takes year, month and
		// day as its starting date.
		this.setToday();
		datePickerDialog = new FixedDatePickerDialog(this.getContext(), this, year, month, day);
		// The drawable must exist before readAttributes. With setDateNow, readAttributes calls
		// updateText, and the resulting onTextChanged sets x as the icon.
		this.createDrawable();
		this.readAttributes(context, attrs);
	}

	/**********
	 * Tworzy kontrolkę
	 * @param context
	 */
	public DatePicker(Context context) {
		super(context);
		this.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
		this.setFocusable(false);
		this.setToday();
		datePickerDialog = new FixedDatePickerDialog(this.getContext(), this, year, month, day);
		this.createDrawable();
	}

	/*************
	 * Tworzy kontrolkę bez obslugi funkcji usuwania dla nullable pól do wyboru daty 
	 * @param context
	 * @param attrs
	 * @param withoutClearControl
	 */
	public DatePicker(Context context, AttributeSet attrs, boolean withoutClearControl) {
		super(context, attrs);
		// Stored before anything sets text, so onTextChanged already knows whether to manage the
		// icon.
		this.withOutClearControl = withoutClearControl;
		this.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
		this.setFocusable(false);
		this.setToday();
		datePickerDialog = new FixedDatePickerDialog(this.getContext(), this, year, month, day);
		this.createDrawable();
		this.readAttributes(context, attrs);
	}
	
	
	
	private void createDrawable() {
		x = getResources().getDrawable(R.drawable.ic_clear);
		x.setAlpha(getResources().getInteger(R.integer.default_icon_opacity));
		int size = (int) getResources().getDimension(R.dimen.button_size_drop_down);
		x.setBounds(0, 0, size, size);
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		 TypedArray a = context.getTheme().obtainStyledAttributes(
			        attrs,
			        R.styleable.DatePicker,
			        0, 0);

			    // recycle in finally returns the TypedArray even if reading the attribute throws.
			    try {
			    	setNow = a.getBoolean(R.styleable.DatePicker_setDateNow, false);
			    } finally {
			        a.recycle();
			    }
			    if (setNow) {
			    	Calendar today = Calendar.getInstance();
			    	this.setDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
			    	updateText();
			    }
	}
	
	/**
	 * ustawia wybrana date w kontrolce
	 * @param year rok
	 * @param month miesiac
	 * @param day dzien
	 */
	public void setDate(int year, int month, int day) {
		this.year = year;
		this.month = month;
		this.day = day;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// There is no action check here, so any event in the zone (DOWN, MOVE or UP) clears the
		// text. year, month and day are kept, so the dialog reopens on the last date.
		if (! withOutClearControl && event.getX() > getWidth() - getPaddingRight() - x.getIntrinsicWidth()) {
			this.setText("");
			setCompoundDrawables(null, null, null, null);
			return super.onTouchEvent(event);
			
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			showDatePicker();
		} 
		return super.onTouchEvent(event);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore,
			int lengthAfter) {
		// With withOutClearControl the compound drawables are never changed here.
		if (! withOutClearControl) {
			if (this.getText().toString().equals("")) {
				setCompoundDrawables(null, null, null, null);
			} else {
				setCompoundDrawables(null, null, x, null);
			}
		}
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
	}
	
	/**
	 * ustawia date na dzisiejsza
	 */
	public void setToday() {
		Calendar today = Calendar.getInstance();
		this.setDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * otwiera okno wyboru daty skoro jestem w kontrolce DatePicker bierze czas jaki w tej kontrolce byl ustawiony
	 * jesli juz okno jest otwarte nie robi nic
	 */
	protected void showDatePicker() {
		// Repeated DOWN events do nothing while the dialog is open. updateDate resyncs the dialog
		// with fields that setDate may have changed.
		if (!datePickerDialog.isShowing()) {
			datePickerDialog.updateDate(this.year, this.month, this.day);
			datePickerDialog.show();
		}
	}

	/************************
	 * do datepickerDialoga podpina sie tu i wpisuje sobie wybrana wartosc ktora onoy tez uzywa jak juz raz bedzie otwierany
	 ***********************/
	@Override
	public void onDateSet(android.widget.DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// Date is stored and text rendered before the listener runs, so the listener already sees
		// the new text.
		setDate(year, monthOfYear, dayOfMonth);
		updateText();
		this.clearFocus();
		// wykonaj koljene callbacki
		if (onDateSetListener != null) {
			onDateSetListener.onDateSet(this, year, monthOfYear, dayOfMonth);
		}
	}
	/************************
	 * uaktualnia tekst w textboksie na podstawie danych w polach year month i day
	 ***********************/
	public void updateText() {
		// Month is 0-based. For example (2020, 0, 31) is 31 January. The pattern comes from the
		// date_format string resource.
		GregorianCalendar calendar = new GregorianCalendar(year, month, day);
		this.setText(DateFormat.format(getResources().getString(R.string.date_format), calendar.getTime()));
	}
	
	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(text, type);
	}
	/**
	 * klasa identyczna jak DatePickerDialog, ale onStop zostal wyciety; w trybie yearOnly
	 * ukrywa pola dnia i miesiaca
	 */
	public class FixedDatePickerDialog extends DatePickerDialog {
		final private String TAG = FixedDatePickerDialog.class.getSimpleName();

		public FixedDatePickerDialog(Context context,
				DatePickerDialog.OnDateSetListener callBack, int year, int monthOfYear,
				int dayOfMonth) {
			super(context, callBack, year, monthOfYear, dayOfMonth);
		}
		
		// w trybie yearOnly ukrywa przez refleksje pola dnia i miesiaca
		@Override
		protected void onStart() {
			// Runs on every show. The day and month views are looked up by field name. If no name
			// matches, nothing is hidden and only the year-only flag's calendar view is turned
			// off.
			if (yearOnly) {
				this.getDatePicker().setCalendarViewShown(false);
				try {
					Field[] fields = this.getDatePicker().getClass().getDeclaredFields();
					for (Field field : fields) {
						if (field.getName().equals("mDayPicker") || 
							field.getName().equals("mDaySpinner") ||
							field.getName().equals("mMonthPicker") ||
							field.getName().equals("mMonthSpinner")){
							field.setAccessible(true);
							Object dayPicker = new Object();
							dayPicker = field.get(this.getDatePicker());
							((View) dayPicker).setVisibility(View.GONE);
						}
					}
				} catch (SecurityException e) {
					Log.e(TAG , e.getMessage());
				} catch (IllegalArgumentException e) {
					Log.e(TAG , e.getMessage());
				} catch (IllegalAccessException e) {
					Log.e(TAG , e.getMessage());
				}
			}
			// super.onStart runs after the views are hidden, so it applies to the changed layout.
			super.onStart();
		}

		// celowo puste
		@Override
		protected void onStop() {
		}
	}
}
