package pl.com.norveno.android.libs.mapdata.db.converters;

/**
 * Adds attributions of maps and TMS layers, default styles and style resources.
 */
public class ThreeToFourMetaDbConverter extends SqlMetaDbConverter {
    public ThreeToFourMetaDbConverter() {
        super(3,
                "ALTER TABLE map ADD COLUMN attribution VARCHAR",
                "ALTER TABLE layer_tms ADD COLUMN attribution VARCHAR",
                "CREATE TABLE IF NOT EXISTS default_style (id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR, "
                        + "description VARCHAR, required_attribute VARCHAR, layer_name VARCHAR, sld_xml VARCHAR)",
                "CREATE TABLE IF NOT EXISTS style_resource (name VARCHAR PRIMARY KEY, data BLOB)");
    }
}
