/*
 * Holds a mutable point in map coordinates that can travel in an Android Parcel. A point built
 * without coordinates is NaN, NaN and so counts as invalid; equals and hashCode both work on the
 * exact bit patterns of x and y.
 */
package pl.com.norveno.android.libs.mapdata.geo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Punkt w układzie współrzędnych mapy.
 */
public class MapPoint implements Parcelable {

    public double x;

    public double y;

    public MapPoint() {
        // An unset point is NaN, NaN, so isInvalid returns true for it instead of it reading as
        // (0, 0).
        this(Double.NaN, Double.NaN);
    }

    public MapPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public MapPoint(MapPoint other) {
        this(other.x, other.y);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    /**
     * A point is invalid when either coordinate is NaN or infinite.
     */
    public boolean isInvalid() {
        return Double.isNaN(x) || Double.isNaN(y) || Double.isInfinite(x) || Double.isInfinite(y);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MapPoint)) {
            return false;
        }
        MapPoint other = (MapPoint) o;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
        // the bit-based hashCode.
        return Double.compare(x, other.x) == 0 && Double.compare(y, other.y) == 0;
    }

    /**
     * Null-safe comparison: two nulls are equal.
     */
    public static boolean equals(MapPoint a, MapPoint b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Folds the two 64-bit patterns into an int; the fields are public, so changing a point
        // held in a hash set changes its hash.
        long bits = Double.doubleToLongBits(x) * 31 + Double.doubleToLongBits(y);
        return (int) (bits ^ (bits >>> 32));
    }

    @Override
    public String toString() {
        return "MapPoint(" + x + ", " + y + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // x is written before y and createFromParcel reads them in that order; both must change
        // together.
        dest.writeDouble(x);
        dest.writeDouble(y);
    }

    public static final Parcelable.Creator<MapPoint> CREATOR = new Parcelable.Creator<MapPoint>() {
        @Override
        public MapPoint createFromParcel(Parcel source) {
            return new MapPoint(source.readDouble(), source.readDouble());
        }

        @Override
        public MapPoint[] newArray(int size) {
            return new MapPoint[size];
        }
    };
}
