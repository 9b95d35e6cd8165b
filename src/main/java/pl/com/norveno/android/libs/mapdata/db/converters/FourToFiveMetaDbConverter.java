package pl.com.norveno.android.libs.mapdata.db.converters;

/**
 * Marks maps, layers and map layers the user may change or remove.
 */
public class FourToFiveMetaDbConverter extends SqlMetaDbConverter {
    public FourToFiveMetaDbConverter() {
        super(4,
                "ALTER TABLE map ADD COLUMN alterable BOOLEAN DEFAULT 1",
                "ALTER TABLE layer ADD COLUMN alterable BOOLEAN DEFAULT 1",
                "ALTER TABLE map_layer ADD COLUMN alterable BOOLEAN DEFAULT 1");
    }
}
