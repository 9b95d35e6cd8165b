/*
 * States a map tool reports through getStatus: ready, executing, finished.
 */
package pl.com.norveno.android.mapview.maptools;

public enum MapToolStatus {
	READY, EXECUTING, FINISHED
}
