/*
 * A TextView that holds a time of day picked from a TimePickerDialog, with a clear icon at its
 * right edge while it has text. A down touch left of the icon opens the dialog, which starts at
 * the time parsed from the text or at the current time. The chosen time returns through onTimeSet
 * and setTime, which writes 24-hour text or converts it with to12 when the device uses 12-hour
 * time. getTimeIn24 reads the text back in 24-hour form.
 */
package pl.com.norveno.android.libs.commons.views;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import pl.com.norveno.android.libs.commons.R;
import pl.com.norveno.android.libs.commons.lang.StringUtils;

public class TimePickerField extends TextView implements TimePickerDialog.OnTimeSetListener {
	protected Drawable x;
	private TimePickerDialog timePickerDialog;
	/**
	 * Accepts one- or two-digit hours 0 to 23 with two-digit minutes, such as 7:05 or 23:59;
	 * matches() requires the whole text to fit.
	 */
	private String PATTERN_24 = "([01]?[0-9]|2[0-3]):[0-5][0-9]";
	/**
	 * Accepts hours 1 to 12 with an optional leading zero, one optional whitespace character and
	 * am or pm in any case, such as 06:30 pm or 12:00AM.
	 */
	private String PATTERN_12 = "(1[012]|0?[1-9]):[0-5][0-9](\\s)?(?i)(am|pm)";
	private boolean setNow = false;

	public TimePickerField(Context context) {
		super(context);
		createDrawable();
	}

	public TimePickerField(Context context, AttributeSet attrs) {
		super(context, attrs);
		// This dialog only feeds the isShowing check in showTimePicker, which builds a fresh
		// dialog with the right start time; the one-argument constructor leaves it null, which
		// that check also accepts.
		timePickerDialog = new TimePickerDialog(getContext(), this, 1, 1,
				DateFormat.is24HourFormat(getContext()));
		setInputType(android.text.InputType.TYPE_DATETIME_VARIATION_TIME);
		setFocusable(false);
		createDrawable();
		readAttributes(context, attrs);
	}

	public TimePickerField(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		createDrawable();
		readAttributes(context, attrs);
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.TimePickerField, 0, 0);
		try {
			setNow = a.getBoolean(R.styleable.TimePickerField_setTimeNow, false);
		} finally {
			a.recycle();
		}
		if (setNow) {
			SimpleDateFormat simpleDateFormat = null;
			if (DateFormat.is24HourFormat(context)) {
				simpleDateFormat = new SimpleDateFormat(
						context.getString(R.string.time_24h_format));
			} else {
				simpleDateFormat = new SimpleDateFormat(
						context.getString(R.string.time_24h_format));
			}
			Date currentTime = Calendar.getInstance().getTime();
			// The current time goes through setTime, which converts it to 12-hour text when the
			// device uses 12-hour time.
			setTime(simpleDateFormat.format(currentTime));
		}
	}

	private void createDrawable() {
		x = getResources().getDrawable(R.drawable.ic_clear);
		x.setAlpha(getResources().getInteger(R.integer.default_icon_opacity));
		x.setBounds(
				0,
				0,
				(int) getResources().getDimension(
						R.dimen.button_size_drop_down),
				(int) getResources().getDimension(
						R.dimen.button_size_drop_down));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The clear zone is the icon's intrinsic width inside the right padding; a touch there
		// clears the text on any action, including move and up.
		if (event.getX() > getWidth() - getPaddingRight()
				- x.getIntrinsicWidth()) {
			this.setText("");
			this.setCompoundDrawables(null, null, null, null);
		}
		else if (event.getAction() == MotionEvent.ACTION_DOWN){
			showTimePicker();
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start,
			int lengthBefore, int lengthAfter) {
		// Runs on every text change, so the clear icon shows exactly while the text is non-empty.
		this.setCompoundDrawables(null, null, this.getText().toString()
				.equals("") ? null : x, null);
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
	}

	protected void showTimePicker() {
		// A dialog already on screen is left alone, so repeated down touches do not stack dialogs.
		if (timePickerDialog == null || !timePickerDialog.isShowing()) {
			Calendar calendar = Calendar.getInstance();
			int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
			int currentMinutes = calendar.get(Calendar.MINUTE);
			String time = getText().toString();
			if (!StringUtils.isNullOrEmpty(time)) {
				try {
					// For 18:45 the 24-hour format resource yields hour 18 and minute 45 as the
					// dialog's start; only those two fields of the parsed date are read.
					if (time.matches(PATTERN_24)) {
						SimpleDateFormat timeFormat = new SimpleDateFormat(
								get24hFormat());
						calendar.setTime(timeFormat.parse(time));
						currentHour = calendar.get(Calendar.HOUR_OF_DAY);
						currentMinutes = calendar.get(Calendar.MINUTE);
					} else if (time.matches(PATTERN_12)) {
						SimpleDateFormat timeFormat = new SimpleDateFormat(
								get12hFormat().replaceAll("\\s+", ""));
						// Whitespace is removed from the text and the pattern before parsing, so
						// "6:30 pm" is parsed as "6:30pm".
						calendar.setTime(timeFormat.parse(time.replaceAll(
								"\\s+", "")));
						currentHour = calendar.get(Calendar.HOUR_OF_DAY);
						currentMinutes = calendar.get(Calendar.MINUTE);
					} else {
						// Text matching neither pattern opens the picker on the current time, as
						// empty text does.
						currentHour = calendar.get(Calendar.HOUR_OF_DAY);
						currentMinutes = calendar.get(Calendar.MINUTE);
					}
				} catch (ParseException e) {
					Calendar cal = Calendar.getInstance();
					currentHour = cal.get(Calendar.HOUR_OF_DAY);
					currentMinutes = cal.get(Calendar.MINUTE);
				}
			}
			timePickerDialog = new TimePickerDialog(getContext(), this,
					currentHour, currentMinutes,
					DateFormat.is24HourFormat(getContext()));
			timePickerDialog.show();
		}
	}

	/**
	 * Set time in 24h format. If 12h is active it automatically will be
	 * converted to 12h format.
	 * 
	 * @param time
	 *            in 24h format e.g. 18:00
	 * 
	 */
	public void setTime(String time) {
		// Null or empty input leaves the current text unchanged.
		if (StringUtils.isNullOrEmpty(time)) {
			return;
		}
		try {
			if (DateFormat.is24HourFormat(getContext())) {
				setText(time);
			} else {
				time = to12(time);
				setText(time);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Always return time in 24 format with pattern: 15:10
	 */
	public String getTimeIn24() {
		String time = getText().toString();
		if (!StringUtils.isNullOrEmpty(time)) {
			try {
				// Text already in 24-hour form is returned as it stands, so 9:05 is not padded to
				// 09:05.
				if (time.matches(PATTERN_24)) {
					return time;
				} else if (time.matches(PATTERN_12)) {
					SimpleDateFormat timeFormat = new SimpleDateFormat(
							get12hFormat().replaceAll("\\s+", ""));
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(timeFormat.parse(time.replaceAll("\\s+",
							"")));
					// This branch pads both fields, so 6:30 PM parsed to hour 18 gives 18:30.
					return String.format(Locale.ENGLISH, "%02d:%02d",
							calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return "";
	}

	private String get12hFormat() {
		return getContext().getString(R.string.time_12h_format);
	}

	private String get24hFormat() {
		return getContext().getString(R.string.time_24h_format);
	}

	private String to12(String time) throws ParseException {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(get24hFormat());
		Date date = simpleDateFormat.parse(time);
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		SimpleDateFormat pmAmSdf = new SimpleDateFormat(get12hFormat());
		// Upper-casing with an English locale turns letters such as an am or pm marker to upper
		// case, whatever the default locale.
		return pmAmSdf.format(date).toUpperCase(Locale.ENGLISH);
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// Hour and minute are zero-padded, so 9 and 5 become 09:05, which setTime may then convert
		// to 12-hour text.
		String hourString = hourOfDay < 10 ? "0" + String.valueOf(hourOfDay)
				: String.valueOf(hourOfDay);
		String minuteString = minute < 10 ? "0" + String.valueOf(minute)
				: String.valueOf(minute);
		setTime(hourString + ":" + minuteString);
	}
}
