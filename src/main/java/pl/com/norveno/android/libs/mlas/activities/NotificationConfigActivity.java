/*
 * Lets the user choose how GPS notices are delivered and when they fire, keeping every choice in
 * the private preferences file "pl.com.norveno.android.gps_validator". onCreate reads the stored
 * values to preset three switches and three drop-down inputs, then attaches listeners so later
 * changes are written back. The switches share one int key, noticeMode, as bit flags that
 * onCheckedChanged flips one at a time. Each drop-down is backed by a PredefinedValuesAdapter
 * whose selection is set from its own key, and its item clicks go to an OnAlertValueSelected given
 * the same file, input and key.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Arrays;

import pl.com.norveno.android.gps.GpsQualityProperties;
import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.commons.views.DropDownInstantAutoComplete;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.utils.GpsAlertValue;
import pl.com.norveno.android.libs.mlas.activities.utils.OnAlertValueSelected;
import pl.com.norveno.android.libs.mlas.activities.utils.PredefinedValuesAdapter;

/**
 * Screen for GPS notification settings; every value is read from and written to the private
 * preferences file "pl.com.norveno.android.gps_validator".
 */
public class NotificationConfigActivity extends Activity implements CompoundButton.OnCheckedChangeListener {

	/**
	 * Wraps the base context with LocaleManager.updateResources before the activity uses it, so
	 * the getString and setTitle calls in onCreate resolve through the context it returns.
	 */
	@Override
	protected void attachBaseContext(Context newBase) {
	    super.attachBaseContext(LocaleManager.updateResources(newBase));
	}
	
	@Override
	protected void onCreate( final Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setTitle(R.string.activity_notifications);
		setContentView(R.layout.activity_notification_config);
        // One shared label for the first entry of all three adapters, the one holding the NO_VALUE
        // constant.
        final String gpsOffText = getString(R.string.gps_notice_off_value);        
        getActionBar().setDisplayHomeAsUpEnabled(true);       
        // Each switch is preset from the stored mask before the listener is attached, so these
        // setChecked calls do not reach onCheckedChanged and write back. With nothing stored, the
        // default 3 turns vibrate (1) and beep (2) on and toast (4) off.
        int noticeModes = getDefaultNotficationModes();        
        // notice mode bit flags: 1 = vibrate, 2 = beep, 4 = toast
    	((Switch) findViewById( R.id.checkbox_vibrate )).setChecked(isSet(noticeModes, 1));
    	((Switch) findViewById( R.id.checkbox_vibrate )).setOnCheckedChangeListener(this);
    	((Switch) findViewById( R.id.checkbox_beep )).setChecked(isSet(noticeModes, 2));
    	((Switch) findViewById( R.id.checkbox_beep )).setOnCheckedChangeListener(this);
    	((Switch) findViewById( R.id.checkbox_toast )).setChecked(isSet(noticeModes, 4));
    	((Switch) findViewById( R.id.checkbox_toast )).setOnCheckedChangeListener(this);
    	        
		// The survey and quality inputs offer only two entries: off as NO_VALUE_INT, or on as 1.
		PredefinedValuesAdapter<Integer> surveyAdapter = new PredefinedValuesAdapter<Integer>( this,
				Arrays.asList(
					new GpsAlertValue<Integer>(GpsQualityProperties.NO_VALUE_INT,gpsOffText),
					new GpsAlertValue<Integer>(1,getString(R.string.gps_notice_on_value))
				) );

		PredefinedValuesAdapter<Integer> qualityAdapter = new PredefinedValuesAdapter<Integer>( this,
				Arrays.asList(
					new GpsAlertValue<Integer>(GpsQualityProperties.NO_VALUE_INT,gpsOffText),
					new GpsAlertValue<Integer>(1,getString(R.string.gps_notice_on_value))
				) );
		
		// Values are in metres, matching their labels; for example 0.025 is shown as "2,5 cm" and
		// 5000 as "5 km". The off entry comes first.
		PredefinedValuesAdapter<Float> gotoAdapter = new PredefinedValuesAdapter<Float>( this,
				Arrays.asList(
					new GpsAlertValue<Float>(GpsQualityProperties.NO_VALUE_FLOAT,gpsOffText),
					new GpsAlertValue<Float>(0.025f,"2,5 cm"),
					new GpsAlertValue<Float>(0.05f,"5 cm"),
					new GpsAlertValue<Float>(0.1f,"10 cm"),
					new GpsAlertValue<Float>(0.2f,"20 cm"),
					new GpsAlertValue<Float>(0.5f,"50 cm"),
					new GpsAlertValue<Float>(1f,"1 m"),
					new GpsAlertValue<Float>(2f,"2 m"),
					new GpsAlertValue<Float>(5f,"5 m"),
					new GpsAlertValue<Float>(10f,"10 m"),
					new GpsAlertValue<Float>(20f,"20 m"),
					new GpsAlertValue<Float>(50f,"50 m"),
					new GpsAlertValue<Float>(5000f,"5 km")
				) );
		
		final DropDownInstantAutoComplete gotoInput = (DropDownInstantAutoComplete)findViewById(R.id.input_max_goto);
		gotoInput.setAdapter(gotoAdapter);
		// The adapter is attached first so the stored value is looked up in it and its display
		// text is shown. With no stored value, NO_VALUE_FLOAT matches the off entry's value.
		setFloatValue( "maxGotoDist", gotoInput, gotoAdapter );
		gotoInput.setOnItemClickListener(new OnAlertValueSelected<Float>("pl.com.norveno.android.gps_validator",gotoInput,"maxGotoDist"));
		
		final DropDownInstantAutoComplete surveyInput = (DropDownInstantAutoComplete)findViewById(R.id.input_survey_point);
		surveyInput.setAdapter(surveyAdapter);
		// Survey defaults to 1 (on), while quality below defaults to NO_VALUE_INT (off).
		setIntValue( "newSurveyPoint", surveyInput, surveyAdapter, 1 );
		surveyInput.setOnItemClickListener(new OnAlertValueSelected<Integer>("pl.com.norveno.android.gps_validator",surveyInput,"newSurveyPoint"));
		
		final DropDownInstantAutoComplete qualityInput = (DropDownInstantAutoComplete)findViewById(R.id.input_gps_quality);
		qualityInput.setAdapter(qualityAdapter);
		setIntValue( "gpsQuality",qualityInput , qualityAdapter, GpsQualityProperties.NO_VALUE_INT );
		qualityInput.setOnItemClickListener(new OnAlertValueSelected<Integer>("pl.com.norveno.android.gps_validator",qualityInput,"gpsQuality"));
		
		((TextView)findViewById(R.id.survey_group ).findViewById(R.id.settings_separator_item_title)).setText(getString(R.string.gps_notice_header_survey));
		((TextView)findViewById(R.id.goto_group ).findViewById(R.id.settings_separator_item_title)).setText(getString(R.string.gps_notice_header_goto));			
	}
        

	/**
	 * Returns the stored bit mask, or 3 when unset. onCheckedChanged also uses it as the base
	 * value it flips.
	 */
	private int getDefaultNotficationModes() {
    	SharedPreferences prefs = getSharedPreferences("pl.com.norveno.android.gps_validator", MODE_PRIVATE);
		return prefs.getInt( "noticeMode", 3 );
    }
    
	
	/**
	 * Shared by both int inputs: reads prop with defVal as fallback, selects that value in the
	 * adapter, and shows the adapter's display text for it in tv.
	 */
	private void setIntValue( String prop, TextView tv, PredefinedValuesAdapter<Integer> adapter, int defVal ) {
		SharedPreferences prefs = getSharedPreferences("pl.com.norveno.android.gps_validator", MODE_PRIVATE);
        int gpsQualitySettings = prefs.getInt( prop, defVal );
		adapter.setSelectedValue(gpsQualitySettings);
        tv.setText(adapter.getDisplayValueForSelectedValue());
	}
	
	
	private void setFloatValue( String prop, TextView tv, PredefinedValuesAdapter<Float> adapter ) {
		SharedPreferences prefs = getSharedPreferences("pl.com.norveno.android.gps_validator", MODE_PRIVATE);        
		adapter.setSelectedValue(prefs.getFloat( prop, GpsQualityProperties.NO_VALUE_FLOAT ));
        tv.setText(adapter.getDisplayValueForSelectedValue());
	}
	
	
	/**
	 * isChecked is not read. The new mask is the stored mask XOR the changed switch's bit. For
	 * example, stored 3 with toast switched gives 3 ^ 4 = 7; switching beep next gives 7 ^ 2 = 5.
	 * A button with another id leaves the key unchanged.
	 */
	@Override
	public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
		SharedPreferences.Editor editor = getSharedPreferences("pl.com.norveno.android.gps_validator", MODE_PRIVATE).edit();
		int noticeModes = getDefaultNotficationModes();
		
		if(buttonView.getId() == R.id.checkbox_vibrate) {
			editor.putInt("noticeMode", (noticeModes ^ 1));
		}
		else if(buttonView.getId() == R.id.checkbox_beep) {
			editor.putInt("noticeMode", (noticeModes ^ 2));
		}
		else if(buttonView.getId() == R.id.checkbox_toast) {
			editor.putInt("noticeMode", (noticeModes ^ 4));
		}
		// apply updates the in-memory preferences at once and writes to disk in the background, so
		// the next getDefaultNotficationModes call already sees the new mask.
		editor.apply();
	}
	
	
	/**
	 * True only when every bit of flag is present; with modes 3 and flag 4, 3 & 4 is 0, so false.
	 */
	private boolean isSet(int modes, int flag) {
		return ((modes & flag) == flag);
	}
	

	private boolean hasVibrator() {
		final Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		return vibrator.hasVibrator();
	}
	
	
	/**
	 * The home (up) arrow enabled in onCreate acts as a back press. Other items go to the
	 * superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		switch (id) {
			case android.R.id.home:
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
