package pl.com.norveno.android.view;

/**
 * What the back button does on the main screen. The stored setting is the ordinal.
 */
public enum OnBackPressedMode {
	/** back closes the screen */
	STANDARD,
	/** back asks before closing the application */
	CONFIRM_TO_CLOSE;

	/**
	 * @return the mode with the given ordinal, CONFIRM_TO_CLOSE for an unknown one
	 */
	public static OnBackPressedMode valueOf(int ordinal) {
		OnBackPressedMode[] values = values();
		if (ordinal < 0 || ordinal >= values.length)
			return CONFIRM_TO_CLOSE;
		return values[ordinal];
	}
}
