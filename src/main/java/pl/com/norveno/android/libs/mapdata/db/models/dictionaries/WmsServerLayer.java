/*
 * Maps one row of wms_server_layer: one layer a WMS server offers, with the name used in requests
 * and a title for display. Each row belongs to one server through the wms_server_id foreign key.
 */
package pl.com.norveno.android.libs.mapdata.db.models.dictionaries;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pl.com.norveno.android.libs.mapdata.db.models.IdentifiableDbObject;

/**
 * Warstwa udostępniana przez serwer WMS.
 */
@DatabaseTable(tableName = "wms_server_layer")
public class WmsServerLayer implements IdentifiableDbObject<Integer> {

    @DatabaseField(columnName = "id", generatedId = true)
    private Integer id;

    /**
     * Only the server's id is stored. On a query this object has just its id filled in, because
     * foreignAutoRefresh is not set.
     */
    @DatabaseField(columnName = "wms_server_id", foreign = true)
    private WmsServer wmsServer;

    @DatabaseField(columnName = "name")
    private String name;

    @DatabaseField(columnName = "title")
    private String title;

    public WmsServerLayer() {
    }

    /**
     * The id stays null until the row is created through a DAO.
     */
    public WmsServerLayer(WmsServer wmsServer, String name, String title) {
        this.wmsServer = wmsServer;
        this.name = name;
        this.title = title;
    }

    @Override
    public Integer getId() {
        return id;
    }

    public WmsServer getWmsServer() {
        return wmsServer;
    }

    public void setWmsServer(WmsServer wmsServer) {
        this.wmsServer = wmsServer;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        // Falls back to the name only when the title is null. Title null with name "roads" gives
        // "roads", while an empty title is returned as it is.
        return title == null ? name : title;
    }
}
