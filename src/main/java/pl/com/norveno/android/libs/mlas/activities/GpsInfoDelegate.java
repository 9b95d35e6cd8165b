/*
 * Callbacks to show GPS info and report it hidden, plus a request code.
 */
package pl.com.norveno.android.libs.mlas.activities;

public interface GpsInfoDelegate {

    final int GPS_INFO_REQUEST = 6751770;

    public void showGpsInfo();

    public void onGpsInfoHidden();

}
