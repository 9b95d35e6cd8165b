/*
 * Maps one row of wms_server_crs: a coordinate system that a WMS server supports. It is kept both
 * as the number crs and as the text crsText that goes into requests, and the row points at its
 * server through the wms_server_id foreign key.
 */
package pl.com.norveno.android.libs.mapdata.db.models.dictionaries;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pl.com.norveno.android.libs.mapdata.db.models.IdentifiableDbObject;

/**
 * Układ współrzędnych obsługiwany przez serwer WMS, z nazwą, jaką podaje się w zapytaniu (np.
 * "EPSG:2180").
 */
@DatabaseTable(tableName = "wms_server_crs")
public class WmsServerCrs implements IdentifiableDbObject<Integer> {

    @DatabaseField(columnName = "id", generatedId = true)
    private Integer id;

    /**
     * ORMLite stores only the server's id in this column. foreignAutoRefresh is not set, so a
     * queried row holds a server object with only its id filled in.
     */
    @DatabaseField(columnName = "wms_server_id", foreign = true)
    private WmsServer wmsServer;

    @DatabaseField(columnName = "crs")
    private int crs;

    @DatabaseField(columnName = "crs_text")
    private String crsText;

    public WmsServerCrs() {
    }

    /**
     * Builds a row for the given server. The id stays null until the row is created through a DAO.
     */
    public WmsServerCrs(WmsServer wmsServer, int crs, String crsText) {
        this.wmsServer = wmsServer;
        this.crs = crs;
        this.crsText = crsText;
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

    public int getCrs() {
        return crs;
    }

    public void setCrs(int crs) {
        this.crs = crs;
    }

    public String getCrsText() {
        return crsText;
    }

    public void setCrsText(String crsText) {
        this.crsText = crsText;
    }

    @Override
    public String toString() {
        // Returns the request text, for example "EPSG:2180", or null if it is unset.
        return crsText;
    }
}
