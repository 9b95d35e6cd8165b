package pl.com.norveno.android.mapview;

import android.content.Context;
import android.util.AttributeSet;

import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlas.R;

/**
 * Map view of the preview screens (offline map, tCloud) where the user picks an extent with the
 * extent picker tools; the screen decides what a picked extent starts.
 */
public class PreviewMapView extends MapViewBaseWithToolbar {

	private ExtentPickerDelegate extentPickerDelegate = null;

	public PreviewMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.map_view_preview;
	}

	public void setExtentPickerDelegate(ExtentPickerDelegate delegate) {
		this.extentPickerDelegate = delegate;
	}

	public ExtentPickerDelegate getExtentPickerDelegate() {
		return extentPickerDelegate;
	}

	/**
	 * What the preview screen does with the extent picker tools.
	 */
	public static abstract class ExtentPickerDelegate {

		/** starts the rectangle picker over the visible map */
		public abstract void startExtentPickerTool();

		/** starts the rectangle picker centred on the point */
		public abstract void startExtentPickerToolFor(MapPoint initialPoint);

		/** takes the picked extent (WKT polygon in srid) */
		public abstract void handleExtentPicked(String wkt, int srid);
	}
}
