/*
 * Base for navigation tools. It keeps the tool type given at construction and supplies defaults
 * that subclasses may override: the background map is drawn from the memory cache, and tasks are
 * paused before execution.
 */
package pl.com.norveno.android.mapview.maptools;

public abstract class NavigationMapToolBase extends MapToolBase implements NavigationMapTool {

	private final MapToolType toolType;

	protected NavigationMapToolBase(MapToolType toolType) {
		super();
		this.toolType = toolType;
	}

	@Override
	public MapToolType getToolType() {
		return toolType;
	}

	@Override
	public DrawMapInBackgroundMode getDrawMapInBackgroundMode() {
		return DrawMapInBackgroundMode.DRAW_FROM_MEM_CACHE;
	}

	@Override
	public boolean shouldPauseTasksBeforeExecution() {
		return true;
	}
}
