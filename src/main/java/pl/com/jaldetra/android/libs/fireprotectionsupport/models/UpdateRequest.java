/*
 * Plain bean for one position report, with getters and setters only: login, token, coordinates and
 * three motion values. The coordinates are doubles here, while fire coordinates are floats, so a
 * position sent this way keeps more digits than a stored fire.
 */
package pl.com.jaldetra.android.libs.fireprotectionsupport.models;

/**
 * One position update; userpasswd carries the session token.
 */
public class UpdateRequest {
    private String userlogin;
    private String userpasswd;
    private double latitude;
    private double longitude;
    /**
     * Speed, azimuth and bearing are held as given; this class enforces no unit or range, so any
     * float, NaN included, passes through.
     */
    private float speed;
    private float azimuth;
    private float bearing;

    public String getUserlogin() {
        return userlogin;
    }

    public void setUserlogin(String userlogin) {
        this.userlogin = userlogin;
    }

    public String getUserpasswd() {
        return userpasswd;
    }

    public void setUserpasswd(String userpasswd) {
        this.userpasswd = userpasswd;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getAzimuth() {
        return azimuth;
    }

    public void setAzimuth(float azimuth) {
        this.azimuth = azimuth;
    }

    public float getBearing() {
        return bearing;
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }
}
