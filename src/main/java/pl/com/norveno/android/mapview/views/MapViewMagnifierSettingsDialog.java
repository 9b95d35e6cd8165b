/*
 * Builds an AlertDialog from the magnification values and the visibility modes, both read from and
 * saved to AppProperties. The single-choice list shows only the factors and starts on the stored
 * one. OK saves the picked factor with the mode unchanged. The neutral button saves the picked
 * factor with the mode flipped. Cancel saves nothing.
 */
package pl.com.norveno.android.mapview.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Lets the user choose the magnifier's magnification and whether it is shown or minimized; the
 * choice is stored in the application properties.
 */
public class MapViewMagnifierSettingsDialog {

	private final Context context;

	public MapViewMagnifierSettingsDialog(Context context) {
		this.context = context;
	}

	public void showDialog() {
		final AppProperties properties = AppProperties.getInstance();
		final MapViewMagnifier.Magnification[] factors = MapViewMagnifier.Magnification.values();
		final MapViewMagnifier.VisibilityMode[] modes = MapViewMagnifier.VisibilityMode.valuesNotDeprecated();
		// One label array holds the factor labels first, then the mode labels. With, say, three
		// factors and two modes, indices 0 to 2 are factors and 3 to 4 are modes, which is why
		// only the first factors.length entries are put into the list.
		final String[] items = new String[factors.length + modes.length];
		final boolean[] checked = new boolean[items.length];
		for (int i = 0; i < factors.length; i++) {
			items[i] = context.getString(R.string.magnifier_factor_mapengine, factors[i].factor);
		}
		for (int i = 0; i < modes.length; i++) {
			items[factors.length + i] = context.getString(modes[i] == MapViewMagnifier.VisibilityMode.VISIBLE
					? R.string.magnifier_visible_mapengine : R.string.magnifier_minimized_mapengine);
		}
		int currentFactor = properties.getMagnifierMagnification();
		int currentMode = properties.getMagnifierVisibilityMode();
		// If no factor equals the stored magnification, the first factor stays preselected.
		int selected = 0;
		for (int i = 0; i < factors.length; i++) {
			if (factors[i].factor == currentFactor)
				selected = i;
		}
		// An array rather than locals so the click listeners can change it. Slot 0 is an index
		// into factors; slot 1 is a stored mode value, not an index.
		final int[] choice = { selected, currentMode };
		new AlertDialog.Builder(context)
				.setTitle(R.string.magnifier_settings_title_mapengine)
				.setSingleChoiceItems(java.util.Arrays.copyOf(items, factors.length), selected,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								choice[0] = which;
							}
						})
				.setNeutralButton(modes.length > 0 ? items[factors.length + indexOf(modes, currentMode == MapViewMagnifier.VisibilityMode.VISIBLE.mode
						? MapViewMagnifier.VisibilityMode.MINIMIZED : MapViewMagnifier.VisibilityMode.VISIBLE)] : "",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The mode is flipped from the value stored at click time, not
								// from currentMode, and it is saved together with the factor
								// picked so far.
								choice[1] = currentModeToggled(properties.getMagnifierVisibilityMode());
								store(properties, factors[choice[0]].factor, choice[1]);
							}
						})
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the neutral button changes choice[1], so OK saves the mode the
						// dialog opened with.
						store(properties, factors[choice[0]].factor, choice[1]);
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	/**
	 * Any value other than VISIBLE's maps to VISIBLE, so an unrecognised stored mode becomes
	 * visible when toggled.
	 */
	private static int currentModeToggled(int mode) {
		return mode == MapViewMagnifier.VisibilityMode.VISIBLE.mode ? MapViewMagnifier.VisibilityMode.MINIMIZED.mode
				: MapViewMagnifier.VisibilityMode.VISIBLE.mode;
	}

	/**
	 * Used for the neutral label, which names the mode opposite the current one: a stored VISIBLE
	 * gives the MINIMIZED label. A mode not in the array falls back to index 0.
	 */
	private static int indexOf(MapViewMagnifier.VisibilityMode[] modes, MapViewMagnifier.VisibilityMode mode) {
		for (int i = 0; i < modes.length; i++) {
			if (modes[i] == mode)
				return i;
		}
		return 0;
	}

	private static void store(AppProperties properties, int factor, int mode) {
		properties.setMagnifierMagnification(factor);
		properties.setMagnifierVisibilityMode(mode);
	}
}
