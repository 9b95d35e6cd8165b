package pl.com.norveno.android.libs.gps.dialogs;

/**
 * Told when a GPS source's configuration dialog has been closed.
 */
public interface GpsComponentConfigDialogFeedback {
	void onDismissConfigDialog();
}
