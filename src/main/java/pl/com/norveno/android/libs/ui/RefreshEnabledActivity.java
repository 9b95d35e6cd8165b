package pl.com.norveno.android.libs.ui;

/**
 * An activity whose views can be refreshed after a fragment changed its settings.
 */
public interface RefreshEnabledActivity {
	void refreshComponents();
}
