/*
 * Builds a settings screen for GPS quality thresholds. The update interval and number of averaged
 * points are picked from a list or typed. Minimum fix status, maximum DGPS age, PDOP, HRMS and
 * minimum satellite count are picked from lists. Each field gets a PredefinedValuesAdapter of
 * value and label pairs and is filled from the preferences file by a set*Value helper. Its
 * listeners are handed the same file name and key, so reading and saving meet in one place.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;

import pl.com.norveno.android.gps.GpsQualityProperties;
import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.commons.views.DropDownInstantAutoComplete;
import pl.com.norveno.android.libs.commons.views.ValuePickerDropDown;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.utils.GpsAlertValue;
import pl.com.norveno.android.libs.mlas.activities.utils.OnAlertValueSelected;
import pl.com.norveno.android.libs.mlas.activities.utils.OnAlertValueTyped;
import pl.com.norveno.android.libs.mlas.activities.utils.PredefinedValuesAdapter;

/**
 * Edits the GPS quality thresholds kept in the "pl.com.norveno.android.gps_quality" preferences.
 * Each key string here must match the one given to OnAlertValueSelected/OnAlertValueTyped for the
 * same field, or the shown value and the saved value drift apart.
 */
public class GPSQualityActivity extends Activity{

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleManager.updateResources(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.activity_gps_quality);

        setContentView(R.layout.activity_gps_quality);

        // Needs a theme with an action bar, since getActionBar returns null otherwise. The up
        // arrow this enables arrives in onOptionsItemSelected as android.R.id.home.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        ValuePickerDropDown gpsInterval;
        ValuePickerDropDown gpsPointsToAvg;
        DropDownInstantAutoComplete gpsMinStatus;
        DropDownInstantAutoComplete gpsDgpsAge;
        DropDownInstantAutoComplete gpsPdop;
        DropDownInstantAutoComplete gpsHrms;
        DropDownInstantAutoComplete gpsMinSatellites;

        PredefinedValuesAdapter<Integer> gpsIntervalAdapter;
        PredefinedValuesAdapter<Integer> gpsPointsToAvgAdapter;
        PredefinedValuesAdapter<Integer> gpsStatusAdapter;
        PredefinedValuesAdapter<Integer> gpsDgpsAgeAdapter;
        PredefinedValuesAdapter<Integer> gpsSatellitesAdapter;
        PredefinedValuesAdapter<Float> gpsPdopAdapter;
        PredefinedValuesAdapter<Float> gpsHrmsAdapter;

        // Label for the off entry. Every list except the interval and averaging lists starts with
        // a NO_VALUE_* entry carrying this text, and that entry is also what an unset preference
        // selects.
        String noValueString = getString(R.string.gps_notice_off_value);


        // The list offers 1 to 60, but OnAlertValueTyped below is given the wider bounds 1 and
        // 3600 for typed values, and the default read is 1.
        gpsIntervalAdapter = new PredefinedValuesAdapter<>(this, Arrays.asList(
                new GpsAlertValue<>(1, "1"),
                new GpsAlertValue<>(2, "2"),
                new GpsAlertValue<>(3, "3"),
                new GpsAlertValue<>(5, "5"),
                new GpsAlertValue<>(10, "10"),
                new GpsAlertValue<>(20, "20"),
                new GpsAlertValue<>(30, "30"),
                new GpsAlertValue<>(60, "60")
        ));

        // Choices run from 2 to 50. The typed listener is given bounds 2 and 3000, and the default
        // read from preferences is 10.
        gpsPointsToAvgAdapter = new PredefinedValuesAdapter<>(this, Arrays.asList(
                new GpsAlertValue<>(2, "2"),
                new GpsAlertValue<>(3, "3"),
                new GpsAlertValue<>(4, "4"),
                new GpsAlertValue<>(5, "5"),
                new GpsAlertValue<>(10, "10"),
                new GpsAlertValue<>(15, "15"),
                new GpsAlertValue<>(20, "20"),
                new GpsAlertValue<>(30, "30"),
                new GpsAlertValue<>(50, "50")
        ));
        // Values are seconds, and only the label switches unit. For example, 60 is shown as "1
        // min" and 3600 as "60 min".
        gpsDgpsAgeAdapter = new PredefinedValuesAdapter<>(this, Arrays.asList(
                new GpsAlertValue<>(GpsQualityProperties.NO_VALUE_INT, noValueString),
                new GpsAlertValue<>(1, "1 s"),
                new GpsAlertValue<>(2, "2 s"),
                new GpsAlertValue<>(3, "3 s"),
                new GpsAlertValue<>(4, "4 s"),
                new GpsAlertValue<>(5, "5 s"),
                new GpsAlertValue<>(6, "6 s"),
                new GpsAlertValue<>(7, "7 s"),
                new GpsAlertValue<>(8, "8 s"),
                new GpsAlertValue<>(9, "9 s"),
                new GpsAlertValue<>(10, "10 s"),
                new GpsAlertValue<>(15, "15 s"),
                new GpsAlertValue<>(20, "20 s"),
                new GpsAlertValue<>(25, "25 s"),
                new GpsAlertValue<>(30, "30 s"),
                new GpsAlertValue<>(45, "45 s"),
                new GpsAlertValue<>(60, "1 min"),
                new GpsAlertValue<>(120, "2 min"),
                new GpsAlertValue<>(180, "3 min"),
                new GpsAlertValue<>(240, "4 min"),
                new GpsAlertValue<>(300, "5 min"),
                new GpsAlertValue<>(600, "10 min"),
                new GpsAlertValue<>(900, "15 min"),
                new GpsAlertValue<>(1200, "20 min"),
                new GpsAlertValue<>(1500, "25 min"),
                new GpsAlertValue<>(1800, "30 min"),
                new GpsAlertValue<>(2700, "45 min"),
                new GpsAlertValue<>(3600, "60 min")

                ));

        gpsSatellitesAdapter = new PredefinedValuesAdapter<>(this, Arrays.asList(
                new GpsAlertValue<>(GpsQualityProperties.NO_VALUE_INT, noValueString),
                new GpsAlertValue<>(3, "3"),
                new GpsAlertValue<>(4, "4"),
                new GpsAlertValue<>(5, "5"),
                new GpsAlertValue<>(6, "6"),
                new GpsAlertValue<>(7, "7"),
                new GpsAlertValue<>(8, "8"),
                new GpsAlertValue<>(9, "9"),
                new GpsAlertValue<>(10, "10"),
                new GpsAlertValue<>(12, "12"),
                new GpsAlertValue<>(15, "15")

        ));
        // PDOP has no unit. Labels use a decimal comma, so 1.5f is shown as "1,5".
        gpsPdopAdapter = new PredefinedValuesAdapter<>(this, Arrays.asList(
                new GpsAlertValue<>(GpsQualityProperties.NO_VALUE_FLOAT, noValueString),
                new GpsAlertValue<>(1.5f, "1,5"),
                new GpsAlertValue<>(2f, "2"),
                new GpsAlertValue<>(3f, "3"),
                new GpsAlertValue<>(4f, "4"),
                new GpsAlertValue<>(5f, "5"),
                new GpsAlertValue<>(6f, "6"),
                new GpsAlertValue<>(7f, "7"),
                new GpsAlertValue<>(8f, "8"),
                new GpsAlertValue<>(9f, "9"),
                new GpsAlertValue<>(10f, "10")
        ));
        // Values are metres, labelled in centimetres below one metre. For example, 0.025f is "2,5
        // cm" and 1f is "1 m".
        gpsHrmsAdapter = new PredefinedValuesAdapter<>(this, Arrays.asList(
                new GpsAlertValue<>(GpsQualityProperties.NO_VALUE_FLOAT, noValueString),
                new GpsAlertValue<>(0.025f, "2,5 cm"),
                new GpsAlertValue<>(0.03f, "3 cm"),
                new GpsAlertValue<>(0.05f, "5 cm"),
                new GpsAlertValue<>(0.1f, "10 cm"),
                new GpsAlertValue<>(0.15f, "15 cm"),
                new GpsAlertValue<>(0.3f, "30 cm"),
                new GpsAlertValue<>(0.5f, "50 cm"),
                new GpsAlertValue<>(1f, "1 m"),
                new GpsAlertValue<>(1.5f, "1,5 m"),
                new GpsAlertValue<>(2f, "2 m"),
                new GpsAlertValue<>(3f, "3 m"),
                new GpsAlertValue<>(5f, "5 m"),
                new GpsAlertValue<>(10f, "10 m")
        ));

        // Codes 1 to 3 are labelled DGPS, RTK Float and RTK Fix. The stored integer is the code,
        // not the text.
        gpsStatusAdapter = new PredefinedValuesAdapter<>(this, Arrays.asList(
                new GpsAlertValue<>(GpsQualityProperties.NO_VALUE_INT, noValueString),
                new GpsAlertValue<>(1, "DGPS"),
                new GpsAlertValue<>(2, "RTK Float"),
                new GpsAlertValue<>(3, "RTK Fix")
        ));


        // Only this field and the averaging field are made focusable in touch mode and get a text
        // listener besides the item listener.
        gpsInterval= (ValuePickerDropDown)findViewById(R.id.input_gps_interval);
        gpsInterval.setFocusableInTouchMode(true);
        gpsInterval.setAdapter(gpsIntervalAdapter);
        // The stored value is put into the view before addTextChangedListener is attached. Setting
        // the text afterwards would fire OnAlertValueTyped for the value just read.
        setSimpleIntValue("gpsInterval", 1, gpsInterval, gpsIntervalAdapter);
        gpsInterval.setOnItemClickListener(new OnAlertValueSelected<>("pl.com.norveno.android.gps_quality", gpsInterval, "gpsInterval"));
        gpsInterval.addTextChangedListener(new OnAlertValueTyped(gpsInterval, "pl.com.norveno.android.gps_quality", "gpsInterval", 1, 3600, R.string.gps_notice_label_update_interval_wrong_value));

        gpsPointsToAvg = (ValuePickerDropDown)findViewById(R.id.input_gps_points_to_avg);
        gpsPointsToAvg.setFocusableInTouchMode(true);
        gpsPointsToAvg.setAdapter(gpsPointsToAvgAdapter);
        setSimpleIntValue("gpsAvgPoints", 10, gpsPointsToAvg, gpsPointsToAvgAdapter);
        gpsPointsToAvg.setOnItemClickListener(new OnAlertValueSelected<>("pl.com.norveno.android.gps_quality", gpsPointsToAvg, "gpsAvgPoints"));
        gpsPointsToAvg.addTextChangedListener(new OnAlertValueTyped(gpsPointsToAvg, "pl.com.norveno.android.gps_quality", "gpsAvgPoints", 2, 3000, R.string.gps_notice_label_avg_points_wrong_value));

        // The other five fields get only an item click listener, so their values change through
        // list picks.
        gpsMinStatus = (DropDownInstantAutoComplete) findViewById(R.id.input_gps_status);
        gpsMinStatus.setAdapter(gpsStatusAdapter);
        // No default is passed, so an unset key reads as NO_VALUE_INT and selects the off entry.
        setIntValue("gpsStatusKey", gpsMinStatus, gpsStatusAdapter);
        gpsMinStatus.setOnItemClickListener(new OnAlertValueSelected<>("pl.com.norveno.android.gps_quality", gpsMinStatus, "gpsStatusKey"));

        gpsDgpsAge = (DropDownInstantAutoComplete) findViewById(R.id.input_max_dgps_age);
        gpsDgpsAge.setAdapter(gpsDgpsAgeAdapter);
        setIntValue("maxDgpsAge", gpsDgpsAge, gpsDgpsAgeAdapter);
        gpsDgpsAge.setOnItemClickListener(new OnAlertValueSelected<>("pl.com.norveno.android.gps_quality", gpsDgpsAge, "maxDgpsAge"));

        gpsPdop = (DropDownInstantAutoComplete) findViewById(R.id.input_pdop);
        gpsPdop.setAdapter(gpsPdopAdapter);
        // Floats go through setFloatValue, which defaults to NO_VALUE_FLOAT, the first entry of
        // the PDOP and HRMS lists.
        setFloatValue("maxPdop", gpsPdop, gpsPdopAdapter);
        gpsPdop.setOnItemClickListener(new OnAlertValueSelected<>("pl.com.norveno.android.gps_quality", gpsPdop, "maxPdop"));

        gpsHrms = (DropDownInstantAutoComplete) findViewById(R.id.input_hrms);
        gpsHrms.setAdapter(gpsHrmsAdapter);
        setFloatValue("maxHrms", gpsHrms, gpsHrmsAdapter);
        gpsHrms.setOnItemClickListener(new OnAlertValueSelected<>("pl.com.norveno.android.gps_quality", gpsHrms, "maxHrms"));

        gpsMinSatellites = (DropDownInstantAutoComplete) findViewById(R.id.input_min_satellites);
        gpsMinSatellites.setAdapter(gpsSatellitesAdapter);
        setIntValue("minSatelliteCount", gpsMinSatellites, gpsSatellitesAdapter);
        gpsMinSatellites.setOnItemClickListener(new OnAlertValueSelected<>("pl.com.norveno.android.gps_quality", gpsMinSatellites, "minSatelliteCount"));

        ((TextView)findViewById(R.id.gps_group).findViewById(R.id.settings_separator_item_title)).setText(getString(R.string.gps_notice_header_gps));
        ((TextView)findViewById(R.id.avg_group).findViewById(R.id.settings_separator_item_title)).setText(getString(R.string.gps_notice_header_avg));
        ((TextView)findViewById(R.id.interval_group).findViewById(R.id.settings_separator_item_title)).setText(getString(R.string.gps_notice_header_position));
    }

    @Override
    protected void onResume() {
        super.onResume();
        //resetting focus of the currently focused view
        View v = getCurrentFocus();
        // getCurrentFocus returns null when no view holds focus, hence the check.
        if(v != null) {
            v.clearFocus();
        }
    }

    /**
     * Shows the stored number as is instead of a label from the adapter, so a typed value missing
     * from the list, such as 7 for the interval, still appears as typed. The adapter is still told
     * the value, so it can mark a matching entry.
     */
    private void setSimpleIntValue(String setting, int defaultValue, TextView view, PredefinedValuesAdapter<Integer> adapter) {
        // Every helper reads the same file name that the listeners receive. If the names differed,
        // one file would be read and another written.
        SharedPreferences prefs = getSharedPreferences("pl.com.norveno.android.gps_quality", MODE_PRIVATE);
        int val = prefs.getInt(setting, defaultValue);
        adapter.setSelectedValue(val);
        view.setText(String.valueOf(val));
    }

    /**
     * Reads the int under setting, falling back to defaultValue, marks it selected in the adapter,
     * and shows what getDisplayValueForSelectedValue returns instead of the raw number.
     */
    private void setIntValue(String setting, int defaultValue, TextView view, PredefinedValuesAdapter<Integer> adapter) {
        SharedPreferences prefs = getSharedPreferences("pl.com.norveno.android.gps_quality", MODE_PRIVATE);
        int val = prefs.getInt(setting, defaultValue);
        adapter.setSelectedValue(val);
        view.setText(adapter.getDisplayValueForSelectedValue());
    }

    /**
     * Overload used by the three int list fields. NO_VALUE_INT matches the first entry of each of
     * their lists, so an unset key lands on the off entry.
     */
    private void setIntValue(String setting, TextView view, PredefinedValuesAdapter<Integer> adapter) {
        setIntValue(setting, GpsQualityProperties.NO_VALUE_INT, view, adapter);
    }

    /**
     * Float counterpart of setIntValue, always defaulting to NO_VALUE_FLOAT. The key must have
     * been stored as a float, since SharedPreferences.getFloat throws ClassCastException for a
     * value of another type.
     */
    private void setFloatValue(String setting, TextView view, PredefinedValuesAdapter<Float> adapter) {
        SharedPreferences prefs = getSharedPreferences("pl.com.norveno.android.gps_quality", MODE_PRIVATE);
        float val = prefs.getFloat(setting, GpsQualityProperties.NO_VALUE_FLOAT);
        adapter.setSelectedValue(val);
        view.setText(adapter.getDisplayValueForSelectedValue());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow is routed to onBackPressed, so it behaves like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
