/*
 * A value type for one map tile that can be compared, hashed, sorted and sent in a Parcel.
 * Ordering and hashing use the packed long id, while equals compares the three fields directly.
 */
package pl.com.norveno.android.libs.mapdata.tiles;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Adres kafla: poziom powiększenia i numer kolumny oraz wiersza.
 * <p>
 * The id packs the three numbers into one long (zoom above bit 52, x in bits 26-51, y in bits
 * 0-25), so tile numbers up to 2^26 - 1 are kept whole.
 * </p>
 */
public class TileUrl implements Comparable<TileUrl>, Parcelable {

    private static final int BITS = 26;

    private static final long MASK = (1L << BITS) - 1;

    private final int zoom;

    private final int tileX;

    private final int tileY;

    public TileUrl(int zoom, int tileX, int tileY) {
        this.zoom = zoom;
        this.tileX = tileX;
        this.tileY = tileY;
    }

    public int getZoom() {
        return zoom;
    }

    public int getTileX() {
        return tileX;
    }

    public int getTileY() {
        return tileY;
    }

    public long getTileId() {
        // Example: zoom 3, x 5, y 2 gives 3<<52 | 5<<26 | 2 = 13510799217655810. Any bits of x or
        // y above the low 26 are dropped.
        return ((long) zoom << (2 * BITS)) | ((tileX & MASK) << BITS) | (tileY & MASK);
    }

    public static TileUrl getFromId(long id) {
        // Unsigned shifts keep the zoom from picking up the sign. A round trip through getTileId
        // gives back the same tile only for non-negative x and y below 2^26.
        return new TileUrl((int) (id >>> (2 * BITS)), (int) ((id >>> BITS) & MASK), (int) (id & MASK));
    }

    @Override
    public int compareTo(TileUrl other) {
        // With numbers in range, this orders by zoom, then column, then row, because those fill
        // the id from its high bits down.
        return Long.compare(getTileId(), other.getTileId());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TileUrl)) {
            return false;
        }
        TileUrl other = (TileUrl) o;
        return zoom == other.zoom && tileX == other.tileX && tileY == other.tileY;
    }

    @Override
    public int hashCode() {
        return Long.valueOf(getTileId()).hashCode();
    }

    @Override
    public String toString() {
        return zoom + "/" + tileX + "/" + tileY;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in CREATOR, which relies on Java evaluating
        // constructor arguments left to right.
        dest.writeInt(zoom);
        dest.writeInt(tileX);
        dest.writeInt(tileY);
    }

    public static final Parcelable.Creator<TileUrl> CREATOR = new Parcelable.Creator<TileUrl>() {
        @Override
        public TileUrl createFromParcel(Parcel source) {
            return new TileUrl(source.readInt(), source.readInt(), source.readInt());
        }

        @Override
        public TileUrl[] newArray(int size) {
            return new TileUrl[size];
        }
    };
}
