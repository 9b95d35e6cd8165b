/*
 * Pairs a state category with its display text. Equality over both fields lets a freshly built
 * state match the shared constants.
 */
package pl.com.norveno.android.libs.gps.service;

/**
 * State of a GPS component: its type and the exact text shown to the user (e.g. "RTK", "3D").
 */
public class GpsComponentState {

	/**
	 * These shared instances use the enum constant's name as their text, for example "SEARCHING".
	 */
	public static final GpsComponentState STATE_NONE = new GpsComponentState(GpsComponentStateType.NONE,
			GpsComponentStateType.NONE.toString());
	public static final GpsComponentState STATE_SEARCHING = new GpsComponentState(GpsComponentStateType.SEARCHING,
			GpsComponentStateType.SEARCHING.toString());
	public static final GpsComponentState STATE_NOT_SEARCHING = new GpsComponentState(
			GpsComponentStateType.NOT_SEARCHING, GpsComponentStateType.NOT_SEARCHING.toString());

	public final GpsComponentStateType type;
	public final String exactState;

	public GpsComponentState(GpsComponentStateType type, String exactState) {
		this.type = type;
		this.exactState = exactState;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof GpsComponentState)) {
			return false;
		}
		GpsComponentState other = (GpsComponentState) o;
		// Both type and text must match, so a FIX state labelled "RTK" differs from one labelled
		// "3D". Two null texts count as equal.
		return type == other.type
				&& (exactState == null ? other.exactState == null : exactState.equals(other.exactState));
	}

	@Override
	public int hashCode() {
		// Mixes the same two fields that equals compares, so equal states get equal hashes.
		return 31 * (type == null ? 0 : type.hashCode()) + (exactState == null ? 0 : exactState.hashCode());
	}

	@Override
	public String toString() {
		return exactState;
	}
}
