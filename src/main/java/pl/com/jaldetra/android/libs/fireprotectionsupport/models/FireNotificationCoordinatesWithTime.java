package pl.com.jaldetra.android.libs.fireprotectionsupport.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A stored fire: its position and when it was received (ms).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FireNotificationCoordinatesWithTime extends FireNotificationCoordinates {
    private long time;

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
