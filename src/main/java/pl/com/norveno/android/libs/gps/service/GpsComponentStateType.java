/*
 * Categories that a GpsComponentState pairs with its display text.
 */
package pl.com.norveno.android.libs.gps.service;

public enum GpsComponentStateType {
	NONE, NOT_SEARCHING, SEARCHING, FIX, NMEA_ERROR
}
