/*
 * Builds the picker from an empty attribute set, sets it to 5, types a lone minus sign into its
 * text field and presses plus. The picker must ignore the unparsable text and step from the kept 5
 * to 6.
 */
package pl.com.norveno.android.libs.commons.views;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import pl.com.norveno.android.libs.commons.R;

/** The plus/minus number field: typed text that is no whole number keeps the value. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NumberPickerTest {

	@Test
	public void aLoneMinusSignKeepsTheValueAndPlusCountsOnFromIt() {
		NumberPicker picker = new NumberPicker(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
		picker.setInitValue(5);
		((EditText) picker.findViewById(R.id.numberPicker_picked_number)).setText("-");

		picker.findViewById(R.id.numberPicker_plus).performClick();

		assertEquals(6, picker.getPickedValue());
	}
}
