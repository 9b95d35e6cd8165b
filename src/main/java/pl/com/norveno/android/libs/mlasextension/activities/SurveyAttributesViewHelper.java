/*
 * Builds, fills, reads back and checks one editable row per survey attribute. inflateAttribute
 * picks a row layout and widget from the attribute's type and sets the row title. On enabled
 * fields it registers the host activity as a TextWatcher, and photo, movie and record rows also
 * call the activity back as a SurveyAttributesListener. The caller keeps the returned rows in a
 * map keyed by attribute name. refreshValuesInViews copies each attribute's text value into its
 * row, readAttributeFields copies the row contents back, and validateFields marks empty or invalid
 * rows through their error label. All values travel as text, and multimedia items sit on the
 * attribute as one ';'-separated string.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import pl.com.norveno.android.amldata.LayerAttributeValue;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.views.DatePicker;
import pl.com.norveno.android.libs.commons.views.SearchableDropDownAutoComplete;
import pl.com.norveno.android.libs.commons.views.TimePickerField;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;

/**
 * Holds no state; every method is static and works only on the activity, views and values passed
 * in.
 */
public class SurveyAttributesViewHelper {

	/**
	 * Returns a row inflated without a parent, so the caller must add it to a container. disable
	 * makes the field read-only and skips listener registration. The activity must implement
	 * TextWatcher, and also SurveyAttributesListener for photo, movie and record attributes.
	 */
	public static View inflateAttribute(final Activity activity,
			final LayerAttributeValue attributeValue, boolean disable) {
		// Checked up front because every enabled field later registers the activity as its
		// TextWatcher through a cast.
		if (activity instanceof TextWatcher) {
			// assigned later
		} else {
			throw new IllegalArgumentException(
					"Activity must implement TextWatcher");
		}

		View view = null;

		// A type with no case here leaves view null and ends in the exception below, so each new
		// attribute type needs its own branch.
		switch (attributeValue.getAttrType()) {
		case PDOP:
		case HRMS:
		case VRMS:
		case LATITUDE:
		case LONGITUDE:
		case X_PROJECT:
		case Y_PROJECT:
		case DOUBLE:
		case HEIGHT_ABOVE_SEA_LEVEL:
		case HEIGHT_OF_GEOID:
			// All these types share the decimal row, which is read and checked through
			// survey_attribute_edit_double_value.
			view = prepareDoubleView(activity, attributeValue, disable);
			break;
		case FIXED_SATS:
		case INTEGER:
		case AUTONUMBER:
			view = prepareIntegerView(activity, attributeValue, disable);
			break;
		case STRING:
			view = prepareStringView(activity, attributeValue, disable);
			break;
		case DATE:
			view = prepareDateView(activity, attributeValue, disable);
			break;
		case PHOTO:
		case MOVIE:
		case RECORD:
			view = prepareMultimediaView(activity, attributeValue, disable);
			break;
		case DICTIONARY:
			view = prepareDictionaryView(activity, attributeValue, disable);
			break;
		case TIME:
			view = prepareTimeView(activity, attributeValue, disable);
			break;
		}

		if (view == null) {
			throw new IllegalArgumentException("Unknown view type");
		}

		// Every row layout must contain survey_attribute_edit_title, or this lookup fails.
		TextView titleTextView = ((TextView) view
				.findViewById(R.id.survey_attribute_edit_title));
		titleTextView.setText(attributeValue.getAttrDescription());

		return view;
	}

	/**
	 * Returns true when no checked row has an error. It does not stop at the first failure, so
	 * every failing row shows its label in one pass. Only attributes whose type and instance are
	 * both visible are checked, and only when they are required or of DICTIONARY type. Each of
	 * them must have a row in attributeViews under its attribute name.
	 */
	public static boolean validateFields(
			final HashMap<String, View> attributeViews,
			final ArrayList<LayerAttributeValue> attributeValues) {
		boolean hasErrors = false;
		View current;
		for (LayerAttributeValue attributeValue : attributeValues) {
			if (attributeValue.getAttrType().visible
					&& attributeValue.isVisible()
					&& (attributeValue.isRequired() || LayerVectorAttributeType.DICTIONARY
							.equals(attributeValue.getAttrType()))) {
				current = attributeViews.get(attributeValue.getAttrName());

				// cases are ordinals of the attribute type
				switch (attributeValue.getAttrType().ordinal()) {
				// Text row: reads the dropdown when the attribute has a non-empty word list,
				// matching the layout prepareStringView chose, and otherwise reads the plain text
				// field.
				case 1: {
					String stringValue;
					if (attributeValue.getAttrDictionary() != null
							&& attributeValue.getAttrDictionary().size() > 0) {
						stringValue = ((SearchableDropDownAutoComplete) current
								.findViewById(R.id.survey_attribute_choice_value))
								.getText().toString();
					} else {
						stringValue = ((EditText) current
								.findViewById(R.id.survey_attribute_edit_string_value))
								.getText().toString();
					}
					// An error label left visible by an earlier call is hidden again once the
					// field is filled.
					if (StringUtils.isNullOrEmpty(stringValue)) {
						current.findViewById(R.id.survey_attribute_required_error)
								.setVisibility(View.VISIBLE);
						hasErrors = true;
					} else {
						current.findViewById(R.id.survey_attribute_required_error)
								.setVisibility(View.INVISIBLE);
					}
					break;
				}
				case 2:
					if (StringUtils
							.isNullOrEmpty(((EditText) current
									.findViewById(R.id.survey_attribute_edit_int_value))
									.getText().toString())) {
						current.findViewById(R.id.survey_attribute_required_error)
								.setVisibility(View.VISIBLE);
						hasErrors = true;
					} else {
						current.findViewById(R.id.survey_attribute_required_error)
								.setVisibility(View.INVISIBLE);
					}
					break;
				// Like the integer check, this only tests for emptiness; the text is not parsed as
				// a number here.
				case 3:
					if (StringUtils
							.isNullOrEmpty(((EditText) current
									.findViewById(R.id.survey_attribute_edit_double_value))
									.getText().toString())) {
						 current.findViewById(R.id.survey_attribute_required_error)
								.setVisibility(View.VISIBLE);
						hasErrors = true;
					} else {
						 current.findViewById(R.id.survey_attribute_required_error)
								.setVisibility(View.INVISIBLE);
					}
					break;
				// Date rows are judged by the picker's text, which setDateToDatePicker clears when
				// the stored value fails to parse.
				case 15:
					if (StringUtils
							.isNullOrEmpty(((DatePicker) current
									.findViewById(R.id.survey_attribute_date_value))
									.getText().toString())) {
						current.findViewById(R.id.survey_attribute_required_error)
								.setVisibility(View.VISIBLE);
						hasErrors = true;
					} else {
						current.findViewById(R.id.survey_attribute_required_error)
								.setVisibility(View.INVISIBLE);
					}
					break;
				case 16:
					// The time field is read through getTimeIn24 rather than through its raw text.
					if (StringUtils
							.isNullOrEmpty(((TimePickerField) current
									.findViewById(R.id.survey_attribute_time_value))
									.getTimeIn24())) {
						current.findViewById(R.id.survey_attribute_required_error)
								.setVisibility(View.VISIBLE);
						hasErrors = true;
					} else {
						current.findViewById(R.id.survey_attribute_required_error)
								.setVisibility(View.INVISIBLE);
					}
					break;
				case 4:
				case 5:
				case 6:
					// Multimedia rows are judged from the stored value, not from the row. For
					// example, a value with two ';' separators counts 3 items and passes, while a
					// null or empty value counts 0 and shows the error.
					if (Integer.valueOf(prepareNumerOfElements(attributeValue.getAttrTextValue())) > 0) {
						current.findViewById(R.id.survey_attribute_required_error)
								.setVisibility(View.INVISIBLE);
					} else {
						current.findViewById(R.id.survey_attribute_required_error)
								.setVisibility(View.VISIBLE);
						hasErrors = true;
					}
					break;
				// Dictionary rows run two checks that share one label. The required check runs
				// only when isRequired is set. isValueValid runs only if the first check found
				// nothing missing, so an empty required field shows the required text rather than
				// the not-in-dictionary text.
				case 17: {
					SearchableDropDownAutoComplete dropdown = ((SearchableDropDownAutoComplete) current
							.findViewById(R.id.survey_attribute_choice_value));
					String selectedValue = dropdown.getText().toString();
					boolean requiredMissing = false;
					if (attributeValue.isRequired()) {
						if (StringUtils.isNullOrEmpty(selectedValue)) {
							((TextView)current.findViewById(R.id.survey_attribute_required_error)).setText(R.string.attribute_item_required);
							current.findViewById(R.id.survey_attribute_required_error)
									.setVisibility(View.VISIBLE);
							hasErrors = true;
							requiredMissing = true;
						} else {
							current.findViewById(R.id.survey_attribute_required_error)
									.setVisibility(View.INVISIBLE);
						}
					}
					// Also reached for dictionaries that are not required, so a value that
					// isValueValid rejects fails even when the field is optional.
					if (!requiredMissing) {
						if (dropdown.isValueValid()) {
							current.findViewById(R.id.survey_attribute_required_error).setVisibility(View.INVISIBLE);
						} else {
							((TextView)current.findViewById(R.id.survey_attribute_required_error)).setText(R.string.attribute_item_not_dictionary);
							current.findViewById(R.id.survey_attribute_required_error).setVisibility(View.VISIBLE);
							hasErrors = true;
						}
					}
					break;
				}
				}
			}
		}
		return !hasErrors;
	}

	/**
	 * Pushes each attribute's stored text into its row, the reverse of readAttributeFields.
	 * Multimedia rows are skipped; their counter is set only when the row is inflated. A row must
	 * exist under the attribute name for every visible non-multimedia attribute.
	 */
	public static void refreshValuesInViews(final Activity activity,
			final HashMap<String, View> attributeViews,
			final ArrayList<LayerAttributeValue> attributeValues) {
		for (LayerAttributeValue attributeValue : attributeValues) {
			if (attributeValue.getAttrType().visible
					&& attributeValue.isVisible()
					&& !LayerVectorAttributeType
							.isMultimediaAttribute(attributeValue.getAttrType())) {
				View current = attributeViews.get(attributeValue.getAttrName());

				// cases are ordinals of the attribute type
				switch (attributeValue.getAttrType().ordinal()) {
				// setText on these fields also fires the activity's TextWatcher wherever one was
				// registered.
				case 3:
					((EditText) current
							.findViewById(R.id.survey_attribute_edit_double_value))
							.setText(attributeValue.getAttrTextValue());
					break;
				case 2:
					((EditText) current
							.findViewById(R.id.survey_attribute_edit_int_value))
							.setText(attributeValue.getAttrTextValue());
					break;
				case 1:
					// Must pick the same widget prepareStringView used; both choices depend on
					// whether the word list is non-empty.
					if (attributeValue.getAttrDictionary() != null
							&& attributeValue.getAttrDictionary().size() > 0) {
						((SearchableDropDownAutoComplete) current
								.findViewById(R.id.survey_attribute_choice_value))
								.setText(attributeValue.getAttrTextValue());
					} else {
						((EditText) current
								.findViewById(R.id.survey_attribute_edit_string_value))
								.setText(attributeValue.getAttrTextValue());
					}
					break;
				// An empty value leaves the picker as it is, and an unparsable one clears it.
				case 15:
					setDateToDatePicker(
							activity,
							((DatePicker) current
									.findViewById(R.id.survey_attribute_date_value)),
							attributeValue.getAttrTextValue());
					break;
				case 16:
					TimePickerField timePickerField = (TimePickerField) current
							.findViewById(R.id.survey_attribute_time_value);
					// An empty stored time keeps whatever the field already shows instead of
					// clearing it.
					if (!StringUtils.isNullOrEmpty(attributeValue
							.getAttrTextValue())) {
						timePickerField.setTime(attributeValue
								.getAttrTextValue());
					}
					break;
				case 17:
					((SearchableDropDownAutoComplete) current
							.findViewById(R.id.survey_attribute_choice_value))
							.setText(attributeValue.getAttrTextValue());
					break;
				}
			}
		}
	}

	/**
	 * Copies each row's current text into its attribute, overwriting the stored value. Multimedia
	 * attributes are left alone because their item list lives on the attribute itself. Nothing is
	 * validated here, so call validateFields first if empty or invalid input must be rejected.
	 */
	public static void readAttributeFields(
			final HashMap<String, View> attributeViews,
			final ArrayList<LayerAttributeValue> attributeValues) {
		for (LayerAttributeValue attributeValue : attributeValues) {
			if (attributeValue.getAttrType().visible
					&& attributeValue.isVisible()
					&& !LayerVectorAttributeType
							.isMultimediaAttribute(attributeValue.getAttrType())) {
				View current = attributeViews.get(attributeValue.getAttrName());

				// cases are ordinals of the attribute type
				switch (attributeValue.getAttrType().ordinal()) {
				case 3:
					// Number fields are stored untrimmed, unlike the text, date and dictionary
					// values below.
					attributeValue.setAttrTextValue(((EditText) current
							.findViewById(R.id.survey_attribute_edit_double_value))
							.getText().toString());
					break;
				// Two ordinals read the integer field here, while refreshValuesInViews writes back
				// only ordinal 2.
				case 2:
				case 18:
					attributeValue.setAttrTextValue(((EditText) current
							.findViewById(R.id.survey_attribute_edit_int_value))
							.getText().toString());
					break;
				case 1:
					if (attributeValue.getAttrDictionary() != null
							&& attributeValue.getAttrDictionary().size() > 0) {
						attributeValue
								.setAttrTextValue(((SearchableDropDownAutoComplete) current
										.findViewById(R.id.survey_attribute_choice_value))
										.getText().toString().trim());
					} else {
						attributeValue
								.setAttrTextValue(((EditText) current
										.findViewById(R.id.survey_attribute_edit_string_value))
										.getText().toString().trim());
					}
					break;
				case 15:
					attributeValue
							.setAttrTextValue(((DatePicker) current
									.findViewById(R.id.survey_attribute_date_value))
									.getText().toString().trim());
					break;
				case 16:
					attributeValue
							.setAttrTextValue(((TimePickerField) current
									.findViewById(R.id.survey_attribute_time_value))
									.getTimeIn24());
					break;
				case 17:
					attributeValue
							.setAttrTextValue(((SearchableDropDownAutoComplete) current
									.findViewById(R.id.survey_attribute_choice_value))
									.getText().toString().trim());
					break;
				}
			}
		}
	}

	/**
	 * Offers the attribute's dictionary entries and restricts input through setFromListOnly. The
	 * stored value is set before the listener is attached, so filling it in does not notify the
	 * activity.
	 */
	private static View prepareDictionaryView(final Activity activity,
			final LayerAttributeValue attributeValue, final boolean disable) {
		View result = activity.getLayoutInflater().inflate(
				R.layout.save_survey_choice_row, null);
		SearchableDropDownAutoComplete dictionaryViewAutoComplete = ((SearchableDropDownAutoComplete) result
				.findViewById(R.id.survey_attribute_choice_value));
		dictionaryViewAutoComplete.setFromListOnly(true);
		dictionaryViewAutoComplete.setAdapter(new ArrayAdapter<String>(
				activity, R.layout.autocomplete_dropdown_item, attributeValue
						.getAttrDictionary()));
		dictionaryViewAutoComplete
				.setText(attributeValue.getAttrTextValue());
		// A disabled field gets no listener, so the activity hears only about edits to enabled
		// fields.
		if (disable) {
			dictionaryViewAutoComplete
					.setEnabled(false);
		} else {
			dictionaryViewAutoComplete
					.addTextChangedListener((TextWatcher) activity);
		}
		dictionaryViewAutoComplete
				.setFocusableInTouchMode(true);
		return result;
	}

	/**
	 * A text attribute with a non-empty word list gets the same dropdown row as a dictionary, but
	 * without setFromListOnly. Otherwise it gets a plain text row, with a length limit when
	 * getAttrMaxLength is positive. Point attributes are always read-only here, whatever disable
	 * says.
	 */
	private static View prepareStringView(final Activity activity,
			final LayerAttributeValue attributeValue, final boolean disable) {
		View currentView = null;
		LayoutInflater mInflater = activity.getLayoutInflater();
		if (attributeValue.getAttrDictionary() != null
				&& attributeValue.getAttrDictionary().size() > 0) {
			currentView = mInflater.inflate(R.layout.save_survey_choice_row,
					null);
			View dictionaryViewAutoComplete = currentView
					.findViewById(R.id.survey_attribute_choice_value);

			((SearchableDropDownAutoComplete) dictionaryViewAutoComplete)
					.setAdapter(new ArrayAdapter<String>(activity,
							R.layout.autocomplete_dropdown_item,
							attributeValue.getAttrDictionary()));
			((SearchableDropDownAutoComplete) dictionaryViewAutoComplete)
					.setText(attributeValue.getAttrTextValue());
			if (disable
					|| LayerVectorAttributeType
							.isPointAttribute(attributeValue.getAttrType())) {
				((SearchableDropDownAutoComplete) dictionaryViewAutoComplete)
						.setEnabled(false);
			} else {
				((SearchableDropDownAutoComplete) dictionaryViewAutoComplete)
						.addTextChangedListener((TextWatcher) activity);
			}
			((SearchableDropDownAutoComplete) dictionaryViewAutoComplete)
					.setFocusableInTouchMode(true);
		} else {
			currentView = mInflater.inflate(R.layout.save_survey_text_row,
					null);
			EditText txtStringAutoComplete = ((EditText) currentView
					.findViewById(R.id.survey_attribute_edit_string_value));
			if (disable
					|| LayerVectorAttributeType
							.isPointAttribute(attributeValue.getAttrType())) {
				txtStringAutoComplete.setEnabled(false);
			} else {
				// The listener is attached before setText, so the activity's TextWatcher also
				// receives the initial value.
				txtStringAutoComplete.addTextChangedListener((TextWatcher) activity);
			}
			txtStringAutoComplete.setText(attributeValue.getAttrTextValue());
			// A limit of zero or less installs no filter.
			if (attributeValue.getAttrMaxLength() > 0) {
				setLengthFilter(activity, txtStringAutoComplete,
						attributeValue.getAttrMaxLength());
			}
		}
		return currentView;
	}

	/**
	 * Point attributes are always read-only here, whatever disable says. As in the plain text row,
	 * the listener is attached before the stored value is set, so that first fill reaches the
	 * activity.
	 */
	private static View prepareIntegerView(final Activity activity,
			final LayerAttributeValue attributeValue, final boolean disable) {
		View currentView = activity.getLayoutInflater().inflate(
				R.layout.save_survey_int_row, null);
		EditText txtIntIntValue = ((EditText) currentView
				.findViewById(R.id.survey_attribute_edit_int_value));
		if (disable
				|| LayerVectorAttributeType.isPointAttribute(attributeValue
						.getAttrType())) {
			txtIntIntValue.setEnabled(false);
		} else {
			txtIntIntValue.addTextChangedListener((TextWatcher) activity);
		}
		txtIntIntValue.setText(attributeValue.getAttrTextValue());
		return currentView;
	}

	/**
	 * Follows the same pattern as prepareIntegerView, using the decimal row layout.
	 */
	private static View prepareDoubleView(final Activity activity,
			final LayerAttributeValue attributeValue, final boolean disable) {
		View currentView = activity.getLayoutInflater().inflate(
				R.layout.save_survey_double_row, null);
		EditText txtDoubleValue = ((EditText) currentView
				.findViewById(R.id.survey_attribute_edit_double_value));
		if (disable
				|| LayerVectorAttributeType.isPointAttribute(attributeValue
						.getAttrType())) {
			txtDoubleValue.setEnabled(false);
		} else {
			txtDoubleValue.addTextChangedListener((TextWatcher) activity);
		}
		txtDoubleValue.setText(attributeValue.getAttrTextValue());
		return currentView;
	}

	/**
	 * The stored date is parsed into the picker before the listener is attached, so that fill does
	 * not notify the activity. Only disable decides whether the picker is read-only.
	 */
	private static View prepareDateView(final Activity activity,
			final LayerAttributeValue attributeValue, final boolean disable) {
		View currentView = activity.getLayoutInflater().inflate(
				R.layout.save_survey_date_row, null);
		DatePicker datePicker = (DatePicker) currentView
				.findViewById(R.id.survey_attribute_date_value);
		setDateToDatePicker(activity, datePicker,
				attributeValue.getAttrTextValue());
		if (disable) {
			datePicker.setEnabled(false);
		} else {
			datePicker.addTextChangedListener((TextWatcher) activity);
		}
		return currentView;
	}

	/**
	 * setTime receives the stored value even when it is null or empty, whereas
	 * refreshValuesInViews skips empty times.
	 */
	private static View prepareTimeView(final Activity activity,
			final LayerAttributeValue attributeValue, final boolean disable) {
		View currentView = activity.getLayoutInflater().inflate(
				R.layout.save_survey_time_row, null);
		TimePickerField timePicker = (TimePickerField) currentView
				.findViewById(R.id.survey_attribute_time_value);
		timePicker.setTime(attributeValue.getAttrTextValue());
		if (disable) {
			timePicker.setEnabled(false);
		} else {
			timePicker.addTextChangedListener((TextWatcher) activity);
		}
		return currentView;
	}

	/**
	 * The row shows a type icon and an item count. Tapping the row opens the attribute, even when
	 * disabled, and the add button asks for a new item. Both callbacks reach the activity as a
	 * SurveyAttributesListener, which is checked before anything is inflated.
	 */
	private static View prepareMultimediaView(final Activity activity,
			final LayerAttributeValue attributeValue, final boolean disable) {
		View currentView = null;
		if (activity instanceof SurveyAttributesListener == false) {
			throw new IllegalArgumentException(
					"Activity must implement SurveyAttributesListener");
		}
		currentView = activity.getLayoutInflater().inflate(
				R.layout.save_survey_multimedia_row, null);
		currentView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((SurveyAttributesListener) activity)
						.openMultimediaAttribute(attributeValue);
			}
		});

		ImageButton btn = (ImageButton) currentView
				.findViewById(R.id.survey_multimedia_add);
		// When disabled, the add button is removed from the layout entirely rather than greyed
		// out.
		btn.setVisibility(disable ? View.GONE : View.VISIBLE);
		btn.setFocusable(false);

		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((SurveyAttributesListener) activity)
						.addNewMultimediaItem(attributeValue);
			}
		});

		ImageView imageView = (ImageView) currentView
				.findViewById(R.id.survey_multimedia_icon);
		// Any other type keeps the layout's default icon.
		if (LayerVectorAttributeType.PHOTO
				.equals(attributeValue.getAttrType())) {
			imageView.setImageResource(R.drawable.ic_action_picture);
		} else if (LayerVectorAttributeType.MOVIE.equals(attributeValue
				.getAttrType())) {
			imageView.setImageResource(R.drawable.ic_action_video);
		} else if (LayerVectorAttributeType.RECORD.equals(attributeValue
				.getAttrType())) {
			imageView.setImageResource(R.drawable.ic_action_mic);
		}

		TextView txtView = (TextView) currentView
				.findViewById(R.id.survey_multimedia_items_counter);
		txtView.setText(prepareNumerOfElements(attributeValue
				.getAttrTextValue()));
		return currentView;
	}

	/**
	 * Counts the items of a ';'-separated list as separators plus one. For example, "x;y" gives
	 * "2", and null or empty gives "0".
	 */
	private static String prepareNumerOfElements(final String itemsCsv) {
		int result = 0;
		if (StringUtils.isNullOrEmpty(itemsCsv)) {
			// nothing
		} else {
			result = StringUtils.countOccurrences(itemsCsv, ';') + 1;
		}
		return String.valueOf(result);
	}

	/**
	 * Replaces any existing filters on the field with a single LengthFilter. LengthFilter returns
	 * null when the edit fits and a shortened replacement when it does not, so the toast and
	 * vibration run only when input is cut.
	 */
	private static void setLengthFilter(final Activity activity,
			EditText editView, final int maxLength) {
		editView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				maxLength) {
			@Override
			public CharSequence filter(CharSequence src, int start, int end,
					Spanned dst, int dstart, int dend) {
				CharSequence ret = super.filter(src, start, end, dst, dstart,
						dend);
				if (ret != null) {
					// The limit is formatted with Locale.ENGLISH, so its digits stay ASCII
					// whatever the device locale.
					Toast.makeText(
							activity,
							String.format(
									Locale.ENGLISH,
									activity.getString(
											R.string.gps_measurment_save_layer_fieldLimit),
									maxLength), Toast.LENGTH_SHORT)
							.show();
					lengthExceeded(activity);
				}
				return ret;
			}
		} });
	}

	/**
	 * The pattern alternates off and on times in milliseconds: no delay, then three 20 ms pulses,
	 * each followed by a 120 ms pause. A repeat index of -1 plays it once. This call needs the
	 * VIBRATE permission.
	 */
	private static void lengthExceeded(final Activity activity) {
		Vibrator mVibrator;
		mVibrator = (Vibrator) activity
				.getSystemService(Context.VIBRATOR_SERVICE);
		mVibrator.vibrate(new long[] { 0, 20, 120, 20, 120, 20, 120 }, -1);
	}
	
	/**
	 * Parses dateTextValue with the pattern from R.string.date_format in the default locale. It
	 * copies year, zero-based month and day into the picker, then updateText refreshes the shown
	 * text. Empty input leaves the picker untouched. A parse failure clears the text and is only
	 * logged, so callers never see the exception.
	 */
	private static void setDateToDatePicker(Activity activity, DatePicker datePicker, String dateTextValue) {
		if (StringUtils.isNullOrEmpty(dateTextValue)) {
			//nothing to do
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat(activity.getString(R.string.date_format));
			Date date;
			try {
				date = sdf.parse(dateTextValue);
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);
				datePicker.setDate(cal.get(Calendar.YEAR),
						cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
				datePicker.updateText();
			} catch (ParseException e) {
				datePicker.setText("");
				e.printStackTrace();
			}
		}
	}


}
