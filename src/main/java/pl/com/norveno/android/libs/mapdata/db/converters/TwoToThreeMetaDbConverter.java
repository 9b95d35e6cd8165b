/*
 * Meta database step from version 2 to 3 that creates the table of allowed values of vector layer
 * attributes.
 */
package pl.com.norveno.android.libs.mapdata.db.converters;

/**
 * Adds dictionaries of attribute values.
 */
public class TwoToThreeMetaDbConverter extends SqlMetaDbConverter {
    public TwoToThreeMetaDbConverter() {
        // order_key holds the order of values within one attribute.
        super(2,
                "CREATE TABLE IF NOT EXISTS layer_vector_attribute_dict (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "layer_vector_attribute_id INTEGER, value VARCHAR, order_key INTEGER)");
    }
}
