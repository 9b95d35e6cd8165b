/*
 * Maps one row of the wms_server table through ORMLite: a WMS server's address, optional login,
 * the unit codes it is limited to, attribution text and flags for building requests. The layers
 * and coordinate systems a server offers are kept in their own tables, and each of those rows
 * points back here through wms_server_id. ORMLite fills the two foreign collections lazily when it
 * reads a server through a DAO. The list getters copy those collections into new lists, and they
 * return an empty list for a server built in code. crsToQuery is held only in memory and is lost
 * when the row is read again.
 */
package pl.com.norveno.android.libs.mapdata.db.models.dictionaries;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.models.IdentifiableDbObject;

/**
 * Serwer WMS ze słownika. Serwer z numerem RDLP (i nadleśnictwa) jest dostępny tylko
 * użytkownikom tej jednostki.
 */
@DatabaseTable(tableName = "wms_server")
public class WmsServer implements IdentifiableDbObject<Integer> {

    /**
     * The database generates the id when the row is created, so it stays null on a server that has
     * not been stored yet.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private Integer id;

    @DatabaseField(columnName = "name")
    private String name;

    @DatabaseField(columnName = "url")
    private String url;

    @DatabaseField(columnName = "user")
    private String user;

    @DatabaseField(columnName = "password")
    private String password;

    @DatabaseField(columnName = "rdlp")
    private String rdlp;

    @DatabaseField(columnName = "nadl")
    private String nadl;

    @DatabaseField(columnName = "attribution")
    private String attribution;

    /** The server gives coordinates in y,x order. */
    @DatabaseField(columnName = "axis_revert")
    private boolean axisRevert;

    @DatabaseField(columnName = "read_only")
    private boolean readOnly;

    @DatabaseField(columnName = "version")
    private String version;

    /** Reference system the layers are asked for in; not stored. */
    private String crsToQuery;

    /**
     * A lazy collection queries wms_server_layer when it is iterated, so it works only on an
     * object read through a DAO. Being transient keeps it out of Java serialization.
     */
    @ForeignCollectionField(eager = false)
    private transient ForeignCollection<WmsServerLayer> wmsLayers;

    @ForeignCollectionField(eager = false)
    private transient ForeignCollection<WmsServerCrs> crsList;

    public WmsServer() {
    }

    @Override
    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Only the user name is checked. A server with a user name and a null or empty password still
     * counts as using basic authorization, and an empty user name counts as no login.
     */
    public boolean hasBasicAutorization() {
        return user != null && !user.isEmpty();
    }

    public String getRdlp() {
        return rdlp;
    }

    public void setRdlp(String rdlp) {
        this.rdlp = rdlp;
    }

    public String getNadl() {
        return nadl;
    }

    public void setNadl(String nadl) {
        this.nadl = nadl;
    }

    public String getAttribution() {
        return attribution;
    }

    public void setAttribution(String attribution) {
        this.attribution = attribution;
    }

    public boolean isAxisRevert() {
        return axisRevert;
    }

    public void setAxisRevert(boolean axisRevert) {
        this.axisRevert = axisRevert;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getCrsToQuery() {
        return crsToQuery;
    }

    public void setCrsToQuery(String crsToQuery) {
        this.crsToQuery = crsToQuery;
    }

    /**
     * Each call iterates the lazy collection, which runs a query, and copies the rows into a fresh
     * list. Changing the returned list does not touch the database.
     */
    public List<WmsServerLayer> getWmsLayers() {
        return wmsLayers == null ? new ArrayList<WmsServerLayer>() : new ArrayList<WmsServerLayer>(wmsLayers);
    }

    /**
     * Works the same way as getWmsLayers, over the wms_server_crs rows of this server.
     */
    public List<WmsServerCrs> getCrsList() {
        return crsList == null ? new ArrayList<WmsServerCrs>() : new ArrayList<WmsServerCrs>(crsList);
    }

    @Override
    public String toString() {
        // Returns the name, which may be null.
        return name;
    }
}
