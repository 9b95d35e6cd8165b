package pl.com.norveno.android.mapview;

/**
 * Events sent by the map component (often from worker threads) to the view that shows the map.
 */
public interface MapComponentCallbackEvent {

	void onMapProgressUpdate(boolean busy);

	void onMapInvalidateNeeded();

	void onMessageShow(Object message);
}
