/*
 * Jackson target for the fire position carried by a push message; payload fields beyond these
 * three are ignored. FireSettingsPersister copies longitude, latitude and address into a
 * FireNotificationCoordinatesWithTime stamped with the time it was received.
 */
package pl.com.jaldetra.android.libs.fireprotectionsupport.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Position of a fire reported by push message (WGS84) with its forest address, if known.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FireNotificationCoordinates {
    private float longitude;
    private float latitude;
    private String address;

    public float getLongitude() {
        return longitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public float getLatitude() {
        return latitude;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
