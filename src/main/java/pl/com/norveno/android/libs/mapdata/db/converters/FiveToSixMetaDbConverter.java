/*
 * Meta database step from version 5 to 6 that adds four columns to layer_vector; the base class
 * runs the statements in order.
 */
package pl.com.norveno.android.libs.mapdata.db.converters;

/**
 * Adds survey groups, drawing statistics and attributions of vector layers.
 */
public class FiveToSixMetaDbConverter extends SqlMetaDbConverter {
    public FiveToSixMetaDbConverter() {
        // Source version 5: the step matches any upgrade that starts at 5 or below and ends above
        // 5.
        super(5,
                "ALTER TABLE layer_vector ADD COLUMN measure_group VARCHAR",
                "ALTER TABLE layer_vector ADD COLUMN avg_geometry_points DOUBLE PRECISION DEFAULT 0",
                "ALTER TABLE layer_vector ADD COLUMN avg_geometry_size DOUBLE PRECISION DEFAULT 0",
                "ALTER TABLE layer_vector ADD COLUMN attribution VARCHAR");
    }
}
