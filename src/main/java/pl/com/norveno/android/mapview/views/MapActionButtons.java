/*
 * Adds and removes a GPS info button in a container, placing it just before the existing GPS
 * button. Clicks are passed to the activity when it implements GpsInfoDelegate. Both methods lock
 * the instance and guard gpsInfoButton, so repeated show calls add at most one button.
 */
package pl.com.norveno.android.mapview.views;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.GpsInfoDelegate;

public class MapActionButtons {

    private final LayoutInflater inflater;
    private final Activity activity;
    private final ViewGroup buttonsContainer;

    /**
     * Null while hidden.
     */
    private View gpsInfoButton;

    public MapActionButtons(Activity activity, ViewGroup buttonsContainer) {
        inflater = LayoutInflater.from(activity);
        this.activity = activity;
        this.buttonsContainer = buttonsContainer;
    }

    public synchronized void showGpsInfoButton() {
        if (gpsInfoButton == null) {
            View gpsButton = buttonsContainer.findViewById(R.id.map_view_gpsButton);
            // Without a GPS button in the container nothing is added, and a later show call tries
            // again.
            if (gpsButton != null) {
                gpsInfoButton = inflater.inflate(
                        R.layout.view_gps_info_button, buttonsContainer, false);
                // Inserting at the GPS button's index shifts it right: at index 2, the info button
                // takes 2 and the GPS button moves to 3.
                int index = buttonsContainer.indexOfChild(gpsButton);
                buttonsContainer.addView(gpsInfoButton, index);
                gpsInfoButton.setOnClickListener(mActionButtonListener);
            }
        }
    }

    public synchronized void hideGpsInfoButton() {
        if (gpsInfoButton != null) {
            gpsInfoButton.setOnClickListener(null);
            buttonsContainer.removeView(gpsInfoButton);
            gpsInfoButton = null;
        }
    }

    private View.OnClickListener mActionButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Clicks from other views, or from an activity that lacks the delegate, are ignored.
            if (v.getId() == R.id.gps_info_btn && activity instanceof GpsInfoDelegate) {
                ((GpsInfoDelegate) activity).showGpsInfo();
            }
        }
    };
}
