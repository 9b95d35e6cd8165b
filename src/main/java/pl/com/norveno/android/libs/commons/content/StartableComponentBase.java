/*
 * Reference-counts starts and stops: only the first start runs startComponentInstance, which
 * starts all registered children, and only the stop reaching zero runs stopComponentInstance.
 * Counting and child registration hold this object's lock.
 */
package pl.com.norveno.android.libs.commons.content;

import android.content.Context;

import java.util.ArrayList;

public abstract class StartableComponentBase implements StartableComponent {

	private int startedNumber = 0;
	private final ArrayList<StartableComponent> startableComponents = new ArrayList<StartableComponent>();

	protected StartableComponentBase() {
		super();
	}

	@Override
	public final synchronized boolean isStartedComponent() {
		return startedNumber > 0;
	}

	@Override
	public final synchronized int startComponent(Context context) {
		final boolean startComponent = startedNumber == 0;
		++startedNumber;
		if (startComponent) {
			startComponentInstance(context);
		}
		// Example: two starts return 1 and 2 and start the children once; two stops then return 1
		// and 0, stopping them on the second.
		return startedNumber;
	}

	@Override
	public final synchronized int stopComponent() {
		// -1 signals a stop without a matching start; the count never goes negative.
		if (startedNumber == 0)
			return -1;

		final boolean stopComponent = startedNumber == 1;
		if (stopComponent) {
			// Runs before the decrement, so isStartedComponent still reports true during teardown.
			stopComponentInstance();
		}
		--startedNumber;
		return startedNumber;
	}

	protected final synchronized boolean addStartableComponent(
			StartableComponent startableComponent) {
		if (startableComponent == null) {
			throw new IllegalArgumentException(
					"Component cannot be a null reference.");
		}
		// Duplicates are kept and started twice; a child added while running waits for the next
		// first start.
		return startableComponents.add(startableComponent);
	}

	protected final synchronized boolean removeStartableComponent(
			StartableComponent startableComponent) {
		if (startableComponent == null) {
			throw new IllegalArgumentException(
					"Component cannot be a null reference.");
		}
		return startableComponents.remove(startableComponent);
	}

	protected void startComponentInstance(Context context) {
		this.startAllStartableComponents(context);
	}

	protected void stopComponentInstance() {
		this.stopAllStartableComponents();
	}

	private void startAllStartableComponents(Context context) {
		for (StartableComponent startableComponent : this.startableComponents) {
			startableComponent.startComponent(context);
		}
	}

	private void stopAllStartableComponents() {
		for (StartableComponent startableComponent : this.startableComponents) {
			if (startableComponent.isStartedComponent()) {
				startableComponent.stopComponent();
			}
		}
	}
}
