package pl.com.norveno.android.mapview.maptools;

import android.os.Bundle;

/**
 * Extent picker whose corners move one by one, so any quadrangle can be picked.
 */
public class FreeshapeExtentPickerTool extends ExtentPickerTool {

	public FreeshapeExtentPickerTool() {
		super(false);
	}

	public FreeshapeExtentPickerTool(boolean fixedRectangleShape) {
		super(fixedRectangleShape);
	}

	public FreeshapeExtentPickerTool(Bundle savedInstanceState) {
		super(savedInstanceState);
	}
}
