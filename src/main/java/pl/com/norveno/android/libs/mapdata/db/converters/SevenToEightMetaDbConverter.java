package pl.com.norveno.android.libs.mapdata.db.converters;

/**
 * Adds the attribution, access rights and version of WMS servers.
 */
public class SevenToEightMetaDbConverter extends SqlMetaDbConverter {
    public SevenToEightMetaDbConverter() {
        super(7,
                "ALTER TABLE wms_server ADD COLUMN attribution VARCHAR",
                "ALTER TABLE wms_server ADD COLUMN read_only BOOLEAN DEFAULT 0",
                "ALTER TABLE wms_server ADD COLUMN version VARCHAR");
    }
}
