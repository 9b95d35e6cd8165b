package pl.com.norveno.android.libs.commons.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import pl.com.norveno.android.libs.commons.R;
import pl.com.norveno.android.libs.commons.lang.StringUtils;

/*************
 * kontrolka NumberPicker
 *************/
public class NumberPicker extends LinearLayout {
	/**
	 * Only +/- and typed text pass through getProperValue. setInitValue and the constructor store
	 * the value without range checks.
	 */
	private int pickerValue; // biezaca wartosc
	private int minValue; // minimalna wartosc
	private int maxValue; // maksymalna wartosc
	private int initValue; // poczatkowa wartosc
	private EditText pickerEditValue; // biezaca wartosc, ktorą widac w kontrolce
	private Button plusButton;
	private Button minusButton;
	private boolean wrapSelector; // czy mozna wyjechac poza min/max (wtedy skonczony na min przechodzi na max, a nachodzony na max przechodzi na min)
	private boolean manualEdit; // czy mozna manualnie edytowac wartosc

	public boolean isWrapSelector() {
		return wrapSelector;
	}

	public void setWrapSelector(boolean wrapSelector) {
		this.wrapSelector = wrapSelector;
		refreshView();
	}

	public boolean isManualEditEnabled() {
		return manualEdit;
	}

	public void setManualEditEnabled(boolean manualEdit) {
		this.manualEdit = manualEdit;
		pickerEditValue.setEnabled(this.manualEdit);
		refreshView();
	}

	/**
	 * Typed text is read first, so an unconfirmed entry is returned. Empty or non-numeric text
	 * keeps the previous value.
	 */
	public int getPickedValue() {
		getEditedValue();
		return this.pickerValue;
	}

	public void setInitValue(int value) {
		this.initValue = value;
		this.pickerValue = this.initValue;
		this.pickerEditValue.setText(String.valueOf(this.pickerValue));
		refreshView();
	}

	public int getMinValue() {
		return minValue;
	}

	/**
	 * The current value is not rechecked against the new minimum. The same holds for setMaxValue.
	 */
	public void setMinValue(int minValue) {
		this.minValue = minValue;
		refreshView();
	}

	public int getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
		refreshView();
	}

	/********
	 * ustawia biezaca wartosc 
	 * @param value - na jaka ustawic
	 ********/
	private void setCurrentPickerValue(int value) {
		this.pickerValue = value;
		this.pickerEditValue.setText(String.valueOf(this.pickerValue));
		refreshView();
	}

	/****
	 * odswieza view (odpala sie po kazdorazowej modyfikacji danych)
	 ****/
	private void refreshView() {
		this.invalidate();
		this.requestLayout();
	}

	/**
	 * Tworzy contrlolkę
	 * 
	 * @param context
	 * @param attrs
	 */
	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		// rozpakuj widok
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot true makes the inflated views children of this layout, so findViewById
		// works right after.
		layoutInflater.inflate(R.layout.number_picker, // widok ktory chcemy spakowac 
				this, // rodzic widoku
				true); // dolacz do rodzica
		// podpiecie przyciskow
		OnAnyClickListener listener = new OnAnyClickListener(); // OnAnyClickListener to rodzaj onClickListenera, ktory odpowiada za oba przyciski
		plusButton = (Button) findViewById(R.id.numberPicker_plus);
		plusButton.setOnClickListener(listener);
		minusButton = (Button) findViewById(R.id.numberPicker_minus);
		minusButton.setOnClickListener(listener);
		pickerEditValue = (EditText) findViewById(R.id.numberPicker_picked_number);
		this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		/* pobierz ustawienia z xml'a */
		TypedArray defaultAttributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.NumberPicker, 0, 0);
		try {  // pobierze sobie poszczegolne od atrybuty
			this.initValue = defaultAttributes.getInteger(R.styleable.NumberPicker_initValue, 0);
			this.minValue = defaultAttributes.getInteger(R.styleable.NumberPicker_minValue, 0);
			// Defaults are init 0, min 0, max 100, no wrapping and manual edit on.
			this.maxValue = defaultAttributes.getInteger(R.styleable.NumberPicker_maxValue, 100);
			this.wrapSelector = defaultAttributes.getBoolean(R.styleable.NumberPicker_wrapSelector, false);
			this.manualEdit = defaultAttributes.getBoolean(R.styleable.NumberPicker_manualEdit, true);
		} finally {
			defaultAttributes.recycle();
		}
		pickerEditValue.setEnabled(this.manualEdit);
		// Runs after the attributes are read, so the edit box shows the configured start value.
		setCurrentPickerValue(this.initValue); // ustaw domyslna wartosc 
	}

	/* przenies na wlasciwa wartosc; poza zakresem przy wrapSelector przechodzi na drugi koniec, bez niego zostaje biezaca */
	private int getProperValue(int pickerValue) {
		// With min 0 and max 100, 101 gives 0 with wrapping and the unchanged current value
		// without it. Wrapping ignores the overshoot, so a typed 150 also gives 0, not 49.
		if (pickerValue > maxValue) { 
			if (wrapSelector) {
				pickerValue = minValue; // gdy wrapSelector to przechodzimy przez nastepna wartosc, czyli z max idziemy na min'a
			} else {
				pickerValue = this.pickerValue;
			}
		} else if (pickerValue < minValue) {
			if (wrapSelector) {
				pickerValue = maxValue; // gdy wrapSelector to z min idziemy na max'a
			} else {
				pickerValue = this.pickerValue;
			}
		}
		return pickerValue;
	}

	private class OnAnyClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			// Typed text is applied first, so +/- works on it. For example, typing 7 then pressing
			// plus gives 8.
			getEditedValue();
			if (v == plusButton) {  // po kliknieciu -> pobierz wpisana wartosc i zmien ja o jeden
				incrementValue();
			} else if (v == minusButton) {
				decrementValue();
			}
		}

		private void incrementValue(){
			// At Integer.MAX_VALUE the sum overflows to Integer.MIN_VALUE and is handled as below
			// minimum.
			int newValue = pickerValue+1;
			setCurrentPickerValue(getProperValue(newValue));
		}
		private void decrementValue() {
			int newValue = pickerValue-1;
			setCurrentPickerValue(getProperValue(newValue));
		}
	}
	
	/**********
	 * pobiera edytowana wartosc 
	 **********/
	private void getEditedValue() {
		String enteredValue = this.pickerEditValue.getText().toString();
		if (StringUtils.isNullOrEmpty(enteredValue)) {  // pusta wartosc - nic nie zmieniaj
			return;
		}
		try {
			this.setCurrentPickerValue(getProperValue(Integer.valueOf(enteredValue))); // ustwa biezaca
		} catch (NumberFormatException e) { // e.g. "-", "1.5" or a number beyond int: keep the value
		}
	}
}
