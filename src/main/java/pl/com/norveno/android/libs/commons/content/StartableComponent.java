package pl.com.norveno.android.libs.commons.content;

import android.content.Context;

/**
 * A component that can be started and stopped. Both calls return the number of users still
 * holding the component.
 */
public interface StartableComponent {
	int startComponent(Context context);

	int stopComponent();

	boolean isStartedComponent();
}
