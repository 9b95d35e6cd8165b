/*
 * ORMLite mapping of a map row: name, description, coordinate system code, attribution, list order
 * and two flags, whether the user may change the map and whether it is private. Ids come from the
 * database on insert.
 */
package pl.com.norveno.android.libs.mapdata.db.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Mapa: zestaw warstw w jednym układzie współrzędnych.
 */
@DatabaseTable(tableName = "map")
public class Map implements IdentifiableDbObject<Integer> {

    /**
     * Null until the database assigns it on insert.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private Integer id;

    @DatabaseField(columnName = "name")
    private String name;

    @DatabaseField(columnName = "description")
    private String description;

    /**
     * Coordinate system code as stored in the crs column.
     */
    @DatabaseField(columnName = "crs")
    private int crs;

    @DatabaseField(columnName = "attribution")
    private String attribution;

    /**
     * Sort key that sets the order of maps.
     */
    @DatabaseField(columnName = "order_key")
    private int orderKey;

    /**
     * New objects are alterable; rows read from the database take the stored value.
     */
    @DatabaseField(columnName = "alterable")
    private boolean alterable = true;

    /**
     * A private map is kept for the app's own use (e.g. a preview) and not offered in the map list.
     */
    @DatabaseField(columnName = "private")
    private boolean privateMap;

    /**
     * No-argument constructor ORMLite needs to build objects from rows.
     */
    public Map() {
    }

    @Override
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getCrs() {
        return crs;
    }

    public void setCrs(int crs) {
        this.crs = crs;
    }

    public String getAttribution() {
        return attribution;
    }

    public void setAttribution(String attribution) {
        this.attribution = attribution;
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

    /**
     * Reads privateMap, which holds the private column; the field has another name because private
     * is a Java keyword.
     */
    public boolean isPrivate() {
        return privateMap;
    }

    public void setPrivate(boolean privateMap) {
        this.privateMap = privateMap;
    }

    @Override
    public String toString() {
        // Returns the name, so null for a map with no name.
        return name;
    }
}
