/*
 * Holds a single process-wide callback that fires after the meta database is copied from assets,
 * and maps meta model classes to the name of their id column. The callback is set through
 * initInstance and fired through onMetaDbCreatedFromAssets. Both methods are synchronized on the
 * class, so replacing and firing never interleave.
 */
package pl.com.norveno.android.libs.mapdata.db;

import android.content.Context;

import pl.com.norveno.android.libs.mapdata.db.models.IdentifiableDbObject;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.StyleResource;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerCrs;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerData;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRaster;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerTms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeDict;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;

public class MetaDbUtils {

    /**
     * Null until initInstance is called; each call replaces the previous listener, and passing
     * null clears it.
     */
    private static OnMetaDbCreatedFromAssetsListener listener = null;


    public interface OnMetaDbCreatedFromAssetsListener{
        void createFromAssets(Context context);
    }

    public static synchronized void initInstance(OnMetaDbCreatedFromAssetsListener listener) {
        MetaDbUtils.listener = listener;
    }

    public static synchronized void onMetaDbCreatedFromAssets(Context context) {
        // With no listener registered, the event is dropped silently.
        if (listener != null) {
            listener.createFromAssets(context);
        }
    }

    /**
     * Compares exact classes with equals, so any unlisted class, including a subclass of a listed
     * class that is not itself listed, gets null. Every listed class maps to "id" except
     * StyleResource.
     */
    public static String getIdFieldNameFor(Class<? extends IdentifiableDbObject<?>> clazz) {
        if (Map.class.equals(clazz)) {
            return "id";
        } else if (MapLayer.class.equals(clazz)) {
            return "id";
        } else if (Style.class.equals(clazz)) {
            return "id";
        } else if (StyleResource.class.equals(clazz)) {
            // StyleResource rows are keyed by their name column rather than by an id.
            return "name";
        } else if (WmsServer.class.equals(clazz)) {
            return "id";
        } else if (WmsServerCrs.class.equals(clazz)) {
            return "id";
        } else if (WmsServerLayer.class.equals(clazz)) {
            return "id";
        } else if (LayerData.class.equals(clazz)) {
            return "id";
        } else if (LayerVectorAttribute.class.equals(clazz)) {
            return "id";
        } else if (LayerVectorAttributeDict.class.equals(clazz)) {
            return "id";
        } else if (Layer.class.equals(clazz)) {
            return "id";
        } else if (LayerVector.class.equals(clazz)) {
            return "id";
        } else if (LayerWms.class.equals(clazz)) {
            return "id";
        } else if (LayerTms.class.equals(clazz)) {
            return "id";
        } else if (LayerRaster.class.equals(clazz)) {
            return "id";
        }
        return null;
    }
}
