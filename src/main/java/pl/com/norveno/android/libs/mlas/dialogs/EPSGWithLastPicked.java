package pl.com.norveno.android.libs.mlas.dialogs;

import pl.com.norveno.android.libs.commons.epsg.EPSGDefinition;

/**
 * Used instead of EPSGDefinition on the list screen to mark the recently picked systems.
 */
public class EPSGWithLastPicked {
	private final EPSGDefinition epsg;
	private final boolean lastPicked;

	public EPSGWithLastPicked(EPSGDefinition epsg, boolean lastPicked) {
		this.epsg = epsg;
		this.lastPicked = lastPicked;
	}

	public EPSGDefinition getEpsg() {
		return epsg;
	}

	public boolean isLastPicked() {
		return lastPicked;
	}
}
