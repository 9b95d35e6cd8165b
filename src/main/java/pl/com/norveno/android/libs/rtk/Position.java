package pl.com.norveno.android.libs.rtk;

/**
 * A pair of coordinates; which is latitude and which longitude is up to the one who builds it.
 */
public class Position {
	public double x;
	public double y;

	public Position(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
