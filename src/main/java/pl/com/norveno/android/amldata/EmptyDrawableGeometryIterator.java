package pl.com.norveno.android.amldata;

/**
 * An iterator with no rows, for layers that have nothing to draw.
 */
public class EmptyDrawableGeometryIterator extends DrawableGeometryIterator {

	public EmptyDrawableGeometryIterator() {
		super(null, null, null, false);
	}

	@Override
	public boolean hasNext() {
		return false;
	}

	@Override
	public GeometryWithLabelRow next() {
		return null;
	}
}
