/*
 * Keeps one RangefinderConnection thread at a time for the address stored in AppProperties and
 * fans its events out to two listener lists. The connection calls back on its own thread. State
 * changes are kept in a volatile field, and both state changes and measurements are posted to the
 * main looper before listeners see them. Each list is guarded by its own monitor and copied before
 * iteration, so a listener may unregister during a callback. Stopping the component cancels the
 * connection.
 */
package pl.com.norveno.android.rangefinder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.content.StartableComponentBase;
import pl.com.norveno.android.libs.gps.nmea.PLTIT;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * The Bluetooth rangefinder chosen in the settings: connects while its listener runs and hands
 * its measurements and state changes to the registered listeners on the main thread.
 */
public class RangefinderComponent extends StartableComponentBase {

	private final Context appContext;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<OnRangefinderNewPoint> pointListeners = new ArrayList<OnRangefinderNewPoint>();
	private final List<RangefinderConnection.OnRangefinderStateChange> stateListeners =
			new ArrayList<RangefinderConnection.OnRangefinderStateChange>();
	private RangefinderConnection connection = null;
	private volatile SurveyToolState state = SurveyToolState.DISCONNECTED;

	public RangefinderComponent(Context context) {
		// The application context outlives any Activity passed in; the given context is used only
		// when it returns none.
		this.appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	@Override
	protected void stopComponentInstance() {
		// The connection is cancelled before the base class stops, so its socket is closed as part
		// of stopping.
		stopRangefinderListener();
		super.stopComponentInstance();
	}

	public SurveyToolState getRangefinderState() {
		return state;
	}

	/**
	 * Connects to the rangefinder set in the settings; without one the state becomes
	 * NOT_CONFIGURED.
	 */
	public synchronized void startRangefinderListener() {
		// A live connection is kept as it is. A finished one is cancelled and dropped, and a new
		// thread is created, because a Java Thread cannot be started twice.
		if (connection != null) {
			if (connection.isAlive())
				return;
			connection.cancel();
			connection = null;
		}
		String address = AppProperties.getInstance().getmeasurementToolLastRangeFinderAddress();
		// A null or empty address reports NOT_CONFIGURED and starts no thread.
		if (address == null || address.isEmpty()) {
			setState(SurveyToolState.NOT_CONFIGURED);
			return;
		}
		connection = new RangefinderConnection(address, appContext.getResources(),
				new RangefinderConnection.Callback() {
					@Override
					public void onState(SurveyToolState newState) {
						// Runs on the connection thread; setState moves listener delivery to the
						// main thread.
						setState(newState);
					}

					@Override
					public void onMeasurement(final PLTIT measurement) {
						// Each measurement becomes its own task on the main looper, so listeners
						// receive them in arrival order on the UI thread.
						handler.post(new Runnable() {
							@Override
							public void run() {
								for (OnRangefinderNewPoint l : copy(pointListeners))
									l.onRangefinderPoint(measurement);
							}
						});
					}
				});
		connection.start();
	}

	public synchronized void stopRangefinderListener() {
		if (connection != null) {
			connection.cancel();
			connection = null;
		}
	}

	public void registerRangefinderListener(OnRangefinderNewPoint listener) {
		synchronized (pointListeners) {
			pointListeners.add(listener);
		}
	}

	public void unregisterRangefinderListener(OnRangefinderNewPoint listener) {
		synchronized (pointListeners) {
			pointListeners.remove(listener);
		}
	}

	public void registerStateChangeListener(RangefinderConnection.OnRangefinderStateChange listener) {
		synchronized (stateListeners) {
			stateListeners.add(listener);
		}
	}

	public void unregisterStateChangeListener(RangefinderConnection.OnRangefinderStateChange listener) {
		synchronized (stateListeners) {
			stateListeners.remove(listener);
		}
	}

	private void setState(final SurveyToolState newState) {
		// Repeated states are dropped, so listeners hear only changes. For example, CONNECTING
		// reported twice produces one callback.
		if (state == newState)
			return;
		state = newState;
		// newState is captured, so each posted task reports the state it was posted for, even if
		// state changes again before the task runs.
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (RangefinderConnection.OnRangefinderStateChange l : copy(stateListeners))
					l.onRangefinderStateChange(newState);
			}
		});
	}

	/**
	 * Takes the snapshot under the list's own monitor, the one register and unregister use, so
	 * listeners are then called without holding it.
	 */
	private static <T> List<T> copy(List<T> list) {
		synchronized (list) {
			return new ArrayList<T>(list);
		}
	}
}
