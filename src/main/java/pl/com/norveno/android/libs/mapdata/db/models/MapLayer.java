/*
 * ORMLite mapping of a map_layer row, joining a map, a layer and a style with display settings:
 * name, visibility, opacity and order. It is Parcelable through Java serialization, so the whole
 * object, with its referenced map, layer and style, goes into a Parcel in one piece.
 */
package pl.com.norveno.android.libs.mapdata.db.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Warstwa na mapie: kolejność, widoczność, przezroczystość i styl. Bez mapy (map_id NULL) jest to
 * warstwa pomiarowa, wspólna dla wszystkich map.
 */
@DatabaseTable(tableName = "map_layer")
public class MapLayer implements IdentifiableDbObject<Integer>, Parcelable {

    /** Parcelled through its serialized form, with its map, layer and style. */
    public static final Creator<MapLayer> CREATOR = new Creator<MapLayer>() {
        // Reads back the single object that writeToParcel wrote.
        @Override
        public MapLayer createFromParcel(Parcel in) {
            return (MapLayer) in.readSerializable();
        }

        @Override
        public MapLayer[] newArray(int size) {
            // Array for Parcelable arrays; the slots start null.
            return new MapLayer[size];
        }
    };

    /**
     * Null until the database assigns it on insert.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private Integer id;

    /**
     * Stores only the map id in map_id; foreignAutoRefresh makes ORMLite load the whole map when
     * the map layer is read; null means a measuring layer.
     */
    @DatabaseField(columnName = "map_id", foreign = true, foreignAutoRefresh = true)
    private Map map;

    /**
     * Stored as layer_id; the whole layer is loaded on read.
     */
    @DatabaseField(columnName = "layer_id", foreign = true, foreignAutoRefresh = true)
    private Layer layer;

    /**
     * Stored as style_id; the whole style is loaded on read.
     */
    @DatabaseField(columnName = "style_id", foreign = true, foreignAutoRefresh = true)
    private Style style;

    @DatabaseField(columnName = "name")
    private String name;

    /**
     * New map layers start visible, and fully opaque below.
     */
    @DatabaseField(columnName = "visible")
    private boolean visible = true;

    /** 0-100. */
    @DatabaseField(columnName = "opacity")
    private int opacity = 100;

    /**
     * Sort key that sets the drawing and list order of layers on a map.
     */
    @DatabaseField(columnName = "order_key")
    private int orderKey;

    /**
     * New objects are alterable; rows read from the database take the stored value.
     */
    @DatabaseField(columnName = "alterable")
    private boolean alterable = true;

    /**
     * No-argument constructor ORMLite needs to build objects from rows.
     */
    public MapLayer() {
    }

    @Override
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Map getMap() {
        return map;
    }

    public void setMap(Map map) {
        this.map = map;
    }

    public Layer getLayer() {
        return layer;
    }

    public void setLayer(Layer layer) {
        this.layer = layer;
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getOpacity() {
        return opacity;
    }

    public void setOpacity(int opacity) {
        this.opacity = opacity;
    }

    public int getOrderKey() {
        return orderKey;
    }

    public void setOrderKey(int orderKey) {
        this.orderKey = orderKey;
    }

    public boolean isAlterable() {
        return alterable;
    }

    public void setAlterable(boolean alterable) {
        this.alterable = alterable;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int describeContents() {
        // 0, as the Parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes this object with Java serialization, which takes along the map, layer and style
        // it refers to; flags are not used.
        dest.writeSerializable(this);
    }
}
