/*
 * Shows GPS state as an image button: updateState picks a static icon for not searching or a fix,
 * or starts a frame animation while searching, and a closed or null state shows the disabled icon.
 */
package pl.com.norveno.android.mapview.views;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import pl.com.norveno.android.libs.gps.service.GpsComponentStateType;
import pl.com.norveno.android.libs.mlas.R;

public class GpsButtonView extends ImageButton {

    /**
     * Set only by startGpsImageAnimation; stopGpsImageAnimation stops it and resets it to null
     * before swapping the image.
     */
    private AnimationDrawable gpsImageAnimation;

    public GpsButtonView(final Context context, final AttributeSet attr) {
        super(context, attr);

    }

    public void updateState(final GpsComponentStateType fixType, final boolean open) {
        // Anything closed or without a state falls to the disabled icon in the else branch.
        if (open && fixType != null) {

            switch (fixType) {
            case NOT_SEARCHING:
                stopGpsImageAnimation(R.drawable.locating_disabled);
                break;
            case FIX:
                stopGpsImageAnimation(R.drawable.locating_enabled);
                break;
            case SEARCHING:
                startGpsImageAnimation();
                break;
            default:
                // Reached only by a state value not handled above.
                throw new IllegalStateException(
                        "Unexpected value of fixType: " + fixType.toString());
            }
        } else {
            setImageResource(R.drawable.locating_disabled);
        }
    }

    private void startGpsImageAnimation() {
        setImageResource(R.drawable.gps_searching);
        // The cast requires gps_searching to be an animation drawable; any other drawable type
        // throws ClassCastException here.
        gpsImageAnimation = (AnimationDrawable) getDrawable();
        gpsImageAnimation.start();
    }

    private void stopGpsImageAnimation(final int onStopDrawable) {
        // A null field means nothing is animating, so only the image is replaced.
        if (gpsImageAnimation != null) {
            if (gpsImageAnimation.isRunning()) {
                gpsImageAnimation.stop();
            }
            gpsImageAnimation = null;
        }
        setImageResource(onStopDrawable);
    }
}
