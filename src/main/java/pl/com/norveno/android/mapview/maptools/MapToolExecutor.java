/*
 * Coordinates map tools on a map view: one slot holds the running custom tool, one holds the
 * running navigation tool, and further navigation tools wait in a queue. Before anything changes,
 * a start request is checked against the running tools through isNavigationToolAllowed or
 * canBeReplacedByCustomTool. A navigation request replaces the whole queue and finishes the
 * current navigation tool. Each started tool gets a status listener that clears its slot on
 * FINISHED; for navigation tools it then starts the next queued one, so a batch runs in order. The
 * shared fields are guarded by toolsLock, with tool execute calls made outside it.
 */
package pl.com.norveno.android.mapview.maptools;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import pl.com.norveno.android.libs.commons.Recyclable;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.maptools.MapTool.OnStatusChangeListener;

public class MapToolExecutor implements OnTouchListener, Recyclable {

	static final boolean DEBUG = false;
	static final String TAG = "MapToolExecutor";

	/**
	 * Stored under bundlePrefix plus this key, so executors with different prefixes can share one
	 * Bundle without clashing.
	 */
	private static final String EXECUTING_CUSTOM_TOOL_PARAM = "executingCustomTool";

	private boolean recycled = false;

	private final ReentrantLock toolsLock = new ReentrantLock();

	private CustomMapTool executingCustomTool = null;

	private NavigationMapTool executingNavigationTool = null;

	/**
	 * Pending navigation tools in run order; index 0 runs next once the executing navigation tool
	 * finishes.
	 */
	private ArrayList<NavigationMapTool> toolsToExecute;

	private final MapViewBase mapView;

	private final MapComponent mapComponent;

	private final String bundlePrefix;

	public MapToolExecutor(final MapViewBase mapView, final MapComponent mapComponent, final String bundlePrefix) {
		if (mapComponent == null) {
			throw new IllegalArgumentException("Map component cannot be null value!");
		}

		this.mapView = mapView;
		this.bundlePrefix = bundlePrefix;
		this.mapComponent = mapComponent;
		toolsToExecute = new ArrayList<NavigationMapTool>();
	}

	/**
	 * A slot whose tool already reports FINISHED is cleared here, so callers never get a finished
	 * tool back.
	 */
	public CustomMapTool getExecutingCustomTool() {
		if (executingCustomTool != null && executingCustomTool.getStatus() == MapToolStatus.FINISHED) {
			executingCustomTool = null;
		}
		return executingCustomTool;
	}

	public NavigationMapTool getExecutingNavigationTool() {
		if (executingNavigationTool != null
				&& executingNavigationTool.getStatus() == MapToolStatus.FINISHED) {
			executingNavigationTool = null;
		}
		return executingNavigationTool;
	}

	@Override
	public boolean isRecycled() {
		return recycled;
	}

	@Override
	public void recycle() {
		// The custom tool is finished first, and the queue is emptied before the navigation tool
		// is finished. If that finish fires the navigation listener while recycled is still false,
		// executeFirstTool then finds nothing to start.
		final CustomMapTool customTool = getExecutingCustomTool();
		final NavigationMapTool navigationTool = getExecutingNavigationTool();
		if (customTool != null) {
			customTool.finish();
		}
		removeAllToolsToExecute();
		if (navigationTool != null) {
			navigationTool.finish();
		}

		recycled = true;
	}

	public void onParentActivityResult(final int requestCode, final int resultCode, final Intent data) {
		toolsLock.lock();
		try {
			if (executingCustomTool != null) {
				executingCustomTool.onParentActivityResult(requestCode, resultCode, data);
			}
		} finally {
			toolsLock.unlock();
		}
	}

	/**
	 * Returns true when customTool takes the slot, including when nothing was running. Returns
	 * false only when the running custom tool refuses to be replaced. Passing null when nothing
	 * runs just leaves the slot empty.
	 */
	public boolean executeCustomTool(final CustomMapTool customTool) {
		if (customTool != null) {
			customTool.attachMapView(mapView);
		}

		boolean newCustomToolExecuted = false;
		toolsLock.lock();

		boolean replaceCustomTool = false;
		try {
			if (executingCustomTool != null) {
				replaceCustomTool = executingCustomTool.canBeReplacedByCustomTool(customTool);
				if (!replaceCustomTool) {
					Log.w(TAG, String.format("Custom tool (%s) execution is not allowed"
							+ " while custom tool (%s) is executing.", customTool.getClass().getSimpleName(),
							executingCustomTool.getClass().getSimpleName()));
					return false;
				}
			}
			newCustomToolExecuted = replaceCustomTool;

			if (newCustomToolExecuted) {
				// The old tool's listener is detached before finish, so its FINISHED callback
				// cannot clear the slot that now holds the new tool.
				executingCustomTool.setOnStatusChangeListener(null);
				executingCustomTool.finish();
			}
			executingCustomTool = customTool;
		} finally {
			toolsLock.unlock();
		}

		if (customTool != null) {
			// The listener is attached before execute, so status changes raised during execute
			// already reach the executor.
			customTool.setOnStatusChangeListener(customToolStatusChangeListener);
			customTool.execute(mapComponent);
		}

		return true;
	}

	public boolean executeNavigationTool(final NavigationMapTool tool) {
		if (tool == null) {
			throw new IllegalArgumentException("Tool cannot be a null value!");
		}
		tool.attachMapView(mapView);
		return executeNavigationToolsArray(new NavigationMapTool[] { tool });
	}

	/**
	 * Only a custom tool is saved; navigation tools and the queue are not kept across state loss.
	 */
	public void onSaveInstanceState(Bundle outState) {
		if (executingCustomTool != null && !executingCustomTool.isRecycled()) {
			Bundle toolBundle = new Bundle();
			executingCustomTool.onSaveInstanceState(toolBundle);
			outState.putBundle(bundlePrefix + EXECUTING_CUSTOM_TOOL_PARAM, toolBundle);
		}
	}

	/**
	 * Expects the saved tool bundle to hold a "toolClass" entry naming a class with a constructor
	 * taking a Bundle. The restored instance is then started through executeCustomTool.
	 */
	public void onRestoreInstanceState(Bundle savedState) {
		if (savedState.containsKey(bundlePrefix + EXECUTING_CUSTOM_TOOL_PARAM)) {
			final Bundle customToolBundle = savedState.getBundle(bundlePrefix
					+ EXECUTING_CUSTOM_TOOL_PARAM);
			if (!customToolBundle.containsKey("toolClass"))
				throw new IllegalStateException("Retained tool has no class info");
			try {
				@SuppressWarnings("unchecked")
				Class<? extends CustomMapTool> customToolClass = (Class<? extends CustomMapTool>) Class
						.forName(customToolBundle.getString("toolClass"));
				CustomMapTool customTool = customToolClass.getConstructor(Bundle.class).newInstance(
						customToolBundle);
				executeCustomTool(customTool);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException("No such class: "
						+ customToolBundle.getString("toolClass"));
			} catch (ClassCastException e) {
				// A named class that is not a CustomMapTool fails when the built instance is
				// assigned, and is only logged, not thrown.
				Log.e(TAG, "Saved tool is not a custom tool");
			} catch (InvocationTargetException e) {
				throw new IllegalStateException("Cannot call tool constructor: " + e.getMessage());
			} catch (NoSuchMethodException e) {
				throw new IllegalStateException("Tool "
						+ customToolBundle.getString("toolClass")
						+ " has no Bundle constructor: " + e.getMessage());
			} catch (InstantiationException e) {
				throw new IllegalStateException("Cannot instantiate tool "
						+ customToolBundle.getString("toolClass") + ": "
						+ e.getMessage());
			} catch (IllegalAccessException e) {
				throw new IllegalStateException("Cannot access tool constructor for "
						+ customToolBundle.getString("toolClass") + ": "
						+ e.getMessage());
			}
		}
	}

	public boolean executeNavigationTools(final NavigationMapTool[] tools) {
		if (tools == null) {
			throw new IllegalArgumentException("Tools cannot be a null value!");
		}
		// An empty array starts nothing and leaves the current queue and tools untouched.
		if (tools.length == 0) {
			return false;
		}
		return executeNavigationToolsArray(tools);
	}

	/**
	 * A running custom tool can veto first. After that the type is allowed when no navigation tool
	 * runs or the running one permits it.
	 */
	public boolean isToolTypeEnabled(final MapToolType toolType) {
		toolsLock.lock();
		try {
			if (executingCustomTool != null && !executingCustomTool.isNavigationToolAllowed(toolType)) {
				return false;
			}
			if (executingNavigationTool == null
					|| executingNavigationTool.isNavigationToolAllowed(toolType)) {
				return true;
			}
		} finally {
			toolsLock.unlock();
		}
		return false;
	}

	/**
	 * Every tool in the array must pass both checks before anything changes, so one refused tool
	 * rejects the whole batch.
	 */
	private boolean executeNavigationToolsArray(final NavigationMapTool[] tools) {
		if (recycled) {
			return false;
		}
		toolsLock.lock();
		try {
			for (int i = 0; i < tools.length; i++) {
				final NavigationMapTool tool = tools[i];

				if (executingCustomTool != null
						&& !executingCustomTool.isNavigationToolAllowed(tool.getToolType())) {
					Log.w(TAG, String.format("Navigation tool (%s) execution is not allowed"
							+ " while custom tool (%s) is executing.", tool.getClass().getSimpleName(),
							executingCustomTool.getClass().getSimpleName()));
					return false;
				}

				if (executingNavigationTool != null
						&& !executingNavigationTool.isNavigationToolAllowed(tool.getToolType())) {
					Log.w(TAG, String.format("Navigation tool (%s) execution is not allowed"
							+ " while navigation tool (%s) is executing.", tool.getClass().getSimpleName(),
							executingNavigationTool.getClass().getSimpleName()));
					return false;
				}
			}
			// Pending tools from an earlier request are recycled, not kept.
			removeAllToolsToExecute();

			// Inserting at index 0 while walking backwards keeps array order. For [A, B, C] the
			// queue goes [C], then [B, C], then [A, B, C].
			for (int i = tools.length - 1; i >= 0; i--) {
				if (recycled) {
					return false;
				}
				final NavigationMapTool tool = tools[i];
				toolsToExecute.add(0, tool);
			}

			if (executingNavigationTool != null) {
				final NavigationMapTool tool = executingNavigationTool;
				executingNavigationTool = null;
				// The listener is detached before finish, so this tool's FINISHED status does not
				// start a queued tool while the lock is held; executeFirstTool below starts it
				// instead.
				tool.setOnStatusChangeListener(null);
				tool.finish();
				releaseExecutingNavigationTool(tool);
			}
		} finally {
			toolsLock.unlock();
		}
		return executeFirstTool();
	}

	/**
	 * Returns false when the queue is empty. Callers must have cleared executingNavigationTool
	 * first, otherwise this throws.
	 */
	private boolean executeFirstTool() {
		final NavigationMapTool tool;
		toolsLock.lock();
		try {
			if (executingNavigationTool != null) {
				throw new IllegalStateException(String.format("Navigation tool is still executing: %s",
						executingNavigationTool.getClass().getSimpleName()));
			}

			tool = popFirstTool();
			if (tool == null) {
				return false;
			}

			executingNavigationTool = tool;
		} finally {
			toolsLock.unlock();
		}

		if (tool.shouldPauseTasksBeforeExecution()) {
			mapComponent.pauseTasksFromQueue();
		}

		// Tools of PAN or SCROLL_TOUCH type turn off GPS tracking, but only while localization is
		// enabled.
		if (tool.getToolType().isFlagInMask(MapToolType.PAN.flag | MapToolType.SCROLL_TOUCH.flag)) {
			if (mapComponent.getGpsComponent().isLocalizationEnabled()) {
				mapComponent.getGpsComponent().setTrackingEnabled(false);
			}
		}

		tool.setOnStatusChangeListener(navigationToolStatusChangeListener);
		tool.execute(mapComponent);
		return true;
	}

	private NavigationMapTool popFirstTool() {
		toolsLock.lock();
		try {
			if (toolsToExecute.size() == 0) {
				return null;
			}
			return toolsToExecute.remove(0);
		} finally {
			toolsLock.unlock();
		}
	}

	/**
	 * Removes from the end so indices stay valid, and recycles each removed tool.
	 */
	private void removeAllToolsToExecute() {
		toolsLock.lock();
		try {
			for (int i = toolsToExecute.size() - 1; i >= 0; i--) {
				final MapTool tool = toolsToExecute.remove(i);
				tool.recycle();
			}
		} finally {
			toolsLock.unlock();
		}
	}

	/**
	 * Returns true if either tool consumed the event; the navigation tool is called even when the
	 * custom tool already handled it.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (recycled) {
			return false;
		}

		boolean dispatched = false;

		// as custom tool can provide touch listener which will start
		// executing on first touch, it won't be executing at the moment of
		// touch, so we dispatch in all cases from both tools as well
		toolsLock.lock();
		try {
			if (executingCustomTool != null && executingCustomTool instanceof OnTouchListener) {
				dispatched = ((OnTouchListener) executingCustomTool).onTouch(v, event);
			}
			if (executingNavigationTool != null && executingNavigationTool instanceof OnTouchListener) {
				dispatched |= ((OnTouchListener) executingNavigationTool).onTouch(v, event);
			}
		} finally {
			toolsLock.unlock();
		}
		return dispatched;
	}

	/**
	 * Undoes the pause from executeFirstTool and redraws. The tool argument itself is not read.
	 */
	private void releaseExecutingNavigationTool(final NavigationMapTool tool) {
		mapComponent.resumeTasksFromQueue();
		mapComponent.invalidateMapView();
	}

	private final OnStatusChangeListener customToolStatusChangeListener = new OnStatusChangeListener() {

		@Override
		public void onStatusChange(MapTool tool) {
			if (recycled)
				return;
			if (tool.getStatus() == MapToolStatus.FINISHED) {
				removeMapToolHandling(tool);
				// A tool that is no longer the slot's tool is only detached and leaves the current
				// slot alone.
				if (tool != executingCustomTool) {
					return;
				}

				toolsLock.lock();
				try {
					executingCustomTool = null;
				} finally {
					toolsLock.unlock();
				}
				mapComponent.invalidateMapView();
				return;
			}
		}
	};

	private final OnStatusChangeListener navigationToolStatusChangeListener = new OnStatusChangeListener() {

		@Override
		public void onStatusChange(MapTool tool) {
			if (recycled)
				return;
			if (tool.getStatus() == MapToolStatus.FINISHED) {
				removeMapToolHandling(tool);

				toolsLock.lock();
				try {
					// Returning inside try still releases the lock through finally.
					if (executingNavigationTool != tool) {
						return;
					}
					executingNavigationTool = null;
					releaseExecutingNavigationTool((NavigationMapTool) tool);
				} finally {
					toolsLock.unlock();
				}
				// Runs after the lock is released and starts the next queued tool, so a batch
				// chains until the queue is empty.
				executeFirstTool();
				return;
			}
		}
	};

	private void removeMapToolHandling(final MapTool tool) {
		tool.setOnStatusChangeListener(null);
	}
}
