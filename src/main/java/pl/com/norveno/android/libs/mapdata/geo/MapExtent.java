package pl.com.norveno.android.libs.mapdata.geo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * Prostokątny zasięg w układzie współrzędnych mapy.
 */
public class MapExtent implements Parcelable {

    private static final String SEPARATOR = ";";

    private double minX;
    private double minY;
    private double maxX;
    private double maxY;

    public MapExtent() {
    }

    public MapExtent(double minX, double minY, double maxX, double maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }

    public MapExtent(MapExtent other) {
        this(other.minX, other.minY, other.maxX, other.maxY);
    }

    public double getMinX() {
        return minX;
    }

    public void setMinX(double minX) {
        this.minX = minX;
    }

    public double getMinY() {
        return minY;
    }

    public void setMinY(double minY) {
        this.minY = minY;
    }

    public double getMaxX() {
        return maxX;
    }

    public void setMaxX(double maxX) {
        this.maxX = maxX;
    }

    public double getMaxY() {
        return maxY;
    }

    public void setMaxY(double maxY) {
        this.maxY = maxY;
    }

    public double getWidth() {
        return maxX - minX;
    }

    public double getHeight() {
        return maxY - minY;
    }

    public MapPoint getCenter() {
        return new MapPoint((minX + maxX) / 2, (minY + maxY) / 2);
    }

    /**
     * Grows this extent so that it also covers the other one.
     */
    public void incrementBy(MapExtent other) {
        if (other == null) {
            return;
        }
        if (isEqualZero()) {
            minX = other.minX;
            minY = other.minY;
            maxX = other.maxX;
            maxY = other.maxY;
            return;
        }
        minX = Math.min(minX, other.minX);
        minY = Math.min(minY, other.minY);
        maxX = Math.max(maxX, other.maxX);
        maxY = Math.max(maxY, other.maxY);
    }

    /**
     * Sets this extent to the one covering both a and b.
     *
     * @return this extent
     */
    public MapExtent union(MapExtent a, MapExtent b) {
        minX = Math.min(a.minX, b.minX);
        minY = Math.min(a.minY, b.minY);
        maxX = Math.max(a.maxX, b.maxX);
        maxY = Math.max(a.maxY, b.maxY);
        return this;
    }

    /**
     * True when all four bounds are 0, that is an extent never set.
     */
    public boolean isEqualZero() {
        return minX == 0 && minY == 0 && maxX == 0 && maxY == 0;
    }

    /**
     * True when a bound is not a number or min is above max.
     */
    public boolean isInvalid() {
        return Double.isNaN(minX) || Double.isNaN(minY) || Double.isNaN(maxX) || Double.isNaN(maxY)
                || Double.isInfinite(minX) || Double.isInfinite(minY) || Double.isInfinite(maxX)
                || Double.isInfinite(maxY) || minX > maxX || minY > maxY;
    }

    /**
     * @return a new extent with the same center, at least size wide and high
     */
    public MapExtent expandToIfSmaller(double size) {
        MapPoint center = getCenter();
        double halfWidth = Math.max(getWidth(), size) / 2;
        double halfHeight = Math.max(getHeight(), size) / 2;
        return new MapExtent(center.x - halfWidth, center.y - halfHeight, center.x + halfWidth, center.y + halfHeight);
    }

    /**
     * @return a new extent with the same center, its width and height multiplied by factor
     */
    public MapExtent expand(double factor) {
        return multiplyBy(factor);
    }

    /**
     * @return a new extent with the same center, its width and height multiplied by factor
     */
    public MapExtent multiplyBy(double factor) {
        MapPoint center = getCenter();
        double halfWidth = getWidth() * factor / 2;
        double halfHeight = getHeight() * factor / 2;
        return new MapExtent(center.x - halfWidth, center.y - halfHeight, center.x + halfWidth, center.y + halfHeight);
    }

    /**
     * @return a new extent of the same size centered on the point
     */
    public MapExtent moveTo(MapPoint center) {
        double halfWidth = getWidth() / 2;
        double halfHeight = getHeight() / 2;
        return new MapExtent(center.x - halfWidth, center.y - halfHeight, center.x + halfWidth, center.y + halfHeight);
    }

    public boolean contains(MapPoint point) {
        return contains(this, point);
    }

    /**
     * Edges count as inside.
     */
    public static boolean contains(MapExtent extent, MapPoint point) {
        return extent != null && point != null && point.x >= extent.minX && point.x <= extent.maxX
                && point.y >= extent.minY && point.y <= extent.maxY;
    }

    /**
     * True when inner lies wholly inside outer; shared edges count as inside.
     */
    public static boolean contains(MapExtent outer, MapExtent inner) {
        return outer != null && inner != null && inner.minX >= outer.minX && inner.maxX <= outer.maxX
                && inner.minY >= outer.minY && inner.maxY <= outer.maxY;
    }

    public boolean intersects(MapExtent other) {
        return intersects(this, other);
    }

    /**
     * Extents that only touch at an edge intersect.
     */
    public static boolean intersects(MapExtent a, MapExtent b) {
        return a != null && b != null && a.minX <= b.maxX && b.minX <= a.maxX && a.minY <= b.maxY
                && b.minY <= a.maxY;
    }

    /**
     * @return "minX;minY;maxX;maxY", read back by {@link #fromString(String)}
     */
    public String serialize() {
        return String.format(Locale.ENGLISH, "%s;%s;%s;%s", Double.toString(minX), Double.toString(minY),
                Double.toString(maxX), Double.toString(maxY));
    }

    /**
     * @return the extent, or null for null or malformed text
     */
    public static MapExtent fromString(String text) {
        if (text == null) {
            return null;
        }
        String[] parts = text.trim().split(SEPARATOR);
        if (parts.length != 4) {
            return null;
        }
        try {
            return new MapExtent(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]),
                    Double.parseDouble(parts[2]), Double.parseDouble(parts[3]));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MapExtent)) {
            return false;
        }
        MapExtent other = (MapExtent) o;
        return Double.compare(minX, other.minX) == 0 && Double.compare(minY, other.minY) == 0
                && Double.compare(maxX, other.maxX) == 0 && Double.compare(maxY, other.maxY) == 0;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new double[]{minX, minY, maxX, maxY});
    }

    @Override
    public String toString() {
        return "MapExtent(" + serialize() + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(minX);
        dest.writeDouble(minY);
        dest.writeDouble(maxX);
        dest.writeDouble(maxY);
    }

    public static final Parcelable.Creator<MapExtent> CREATOR = new Parcelable.Creator<MapExtent>() {
        @Override
        public MapExtent createFromParcel(Parcel source) {
            return new MapExtent(source.readDouble(), source.readDouble(), source.readDouble(), source.readDouble());
        }

        @Override
        public MapExtent[] newArray(int size) {
            return new MapExtent[size];
        }
    };
}
