package pl.com.norveno.android.mapview.maptools;

/**
 * A short tool moving or zooming the map (pan, pinch, animated zoom and scroll).
 */
public interface NavigationMapTool extends MapTool {

	MapToolType getToolType();

	DrawMapInBackgroundMode getDrawMapInBackgroundMode();

	boolean shouldPauseTasksBeforeExecution();
}
