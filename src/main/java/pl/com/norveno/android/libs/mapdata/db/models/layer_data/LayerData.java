package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import java.sql.SQLException;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.IdentifiableDbObject;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;

/**
 * Dane warstwy jednego typu; wiersz tabeli layer wskazuje je przez layer_data_id i typ.
 */
public abstract class LayerData implements IdentifiableDbObject<Integer> {

    @Override
    public abstract Integer getId();

    public abstract Layer.LayerType getLayerType();

    /**
     * Stores a new layer row named name that points at these (already stored) data.
     */
    public Layer createCorespondingLayer(MetaDatabaseHelper helper, String name) throws SQLException {
        Layer layer = new Layer(name, getLayerType(), getId());
        helper.getDaoFor(Layer.class).create(layer);
        layer.setData(this);
        return layer;
    }

    /**
     * As {@link #createCorespondingLayer(MetaDatabaseHelper, String)}, for data of the table
     * dataTableName shown under visibleName.
     */
    public Layer createCorespondingLayer(MetaDatabaseHelper helper, String dataTableName, String visibleName)
            throws SQLException {
        return createCorespondingLayer(helper, visibleName == null ? dataTableName : visibleName);
    }
}
