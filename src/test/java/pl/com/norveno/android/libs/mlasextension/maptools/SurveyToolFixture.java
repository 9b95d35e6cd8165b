/*
 * Static setup helpers shared by the map tool tests. openProject must run first: it sets up
 * properties and a converter pool with no converters and two seed SQL files, switches to project
 * "main" with CRS 2180, then initialises the database, features, the meta database, the memory
 * class, the bitmap pool and a fresh MapComponent, and finally stores one map as the selected one.
 * createLayer then builds a geometry table and the meta rows for it. idleUntil, string, count,
 * find and withTag serve the assertions afterwards.
 */
package pl.com.norveno.android.libs.mlasextension.maptools;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.os.Looper;
import android.util.DisplayMetrics;

import java.lang.reflect.Method;

import java.util.ArrayList;
import java.util.List;

import dorvoza.Stmt;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.util.DeviceMemoryClass;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.converters.DataDbConverter;
import pl.com.norveno.android.libs.mapdata.db.converters.DbConverterPoolHelper;
import pl.com.norveno.android.libs.mapdata.db.converters.MetaDbConverter;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeValue;
import pl.com.norveno.android.libs.mlas.dialogs.AttributeEditorDialog.AttributeData;
import pl.com.norveno.android.libs.mlas.dialogs.AttributeEditorDialog.LayerVectorAttributeTypeData;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.sld.SldHelper;
import pl.com.norveno.android.tileproviders.TemporaryBitmapPool;

/**
 * A project "main" in PL-1992 with one map, selected, and survey layers made as the layer editor
 * makes them (data table, layer vector, attributes, layer, styled map layer without a map).
 */
public final class SurveyToolFixture {

    private SurveyToolFixture() {
    }

    public static void openProject(Context context) throws Exception {
        AppProperties.initInstance(context, "surveytool_test");
        AppProperties.getInstance().initProperties(context);
        // The pool supplies only the seed SQL files; both converter lists are empty.
        DbConverterPoolHelper.initInstance(new DbConverterPoolHelper.DbConverterPool() {
            @Override
            public List<MetaDbConverter> includedMetaDbConverters() {
                return new ArrayList<>();
            }

            @Override
            public List<DataDbConverter> includedDataDbConverters() {
                return new ArrayList<>();
            }

            @Override
            public String[] getDbSeedFiles() {
                return new String[]{"sql/database_schema.sql", "sql/nad_epsgs.sql"};
            }
        });
        AppProperties.getInstance().changeProject(context, "main", 2180);
        AMLDatabase.initInstance(context);
        AppFeatures.initInstance(context);
        MetaDatabaseHelper.createFromAssets(context);
        // what the application starts for the map
        DeviceMemoryClass.initInstance(context);
        // The bitmap pool is created once and reused by later openProject calls in the same JVM.
        if (TemporaryBitmapPool.getInstance() == null) {
            TemporaryBitmapPool.initInstance();
        }
        // a fresh map component, as in a new process: another test's component is bound to its view
        java.lang.reflect.Field instance = MapComponent.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        MapComponent.initInstance(context);
        // The view settings and the map buffer that binding a laid-out map view gives the component.
        if (!MapComponent.getInstance().isInitialized()) {
            Method parameters = MapComponent.class.getDeclaredMethod("setMapViewParameters", int.class, int.class,
                    float.class, DisplayMetrics.class);
            parameters.setAccessible(true);
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            parameters.invoke(MapComponent.getInstance(), metrics.widthPixels, metrics.heightPixels, metrics.xdpi, metrics);
            Method buffer = MapComponent.class.getDeclaredMethod("setMapBufferBmp", int.class, int.class);
            buffer.setAccessible(true);
            buffer.invoke(MapComponent.getInstance(), metrics.widthPixels, metrics.heightPixels);
        }
        MetaDatabaseHelper meta = new MetaDatabaseHelper(context);
        try {
            // create() must fill in the generated id, because map.getId() becomes the selected map
            // id below.
            Map map = new Map();
            map.setName("Mapa");
            map.setCrs(2180);
            map.setOrderKey(100);
            meta.getDaoFor(Map.class).create(map);
            AppProperties.getInstance().setSelectedMapId(map.getId());
            // The selected CRS matches the map's CRS and the table SRID used in createLayer.
            AppProperties.getInstance().setSelectedMapCrs(2180);
        } finally {
            meta.close();
        }
    }

    /**
     * A layer of the geometry type with the general attributes and, when given, one visible text
     * attribute "nazwa".
     */
    public static void createLayer(Context context, String table, LayerVectorAttributeType geometry,
            String layerType, boolean withName) throws Exception {
        // Attribute order is nazwa (when withName is set), then the general attributes in the
        // order getGeneralAttributes returns them, then the geometry column; the loop below turns
        // this order into order keys from 1. For example, with three general attributes, nazwa
        // gets 1 and the geometry gets 5.
        List<AttributeData> attributes = new ArrayList<>();
        if (withName) {
            attributes.add(attribute("nazwa", LayerVectorAttributeType.STRING, 20));
        }
        for (LayerVectorAttributeType type : LayerVectorAttributeType.getGeneralAttributes()) {
            attributes.add(attribute(type.defaultName, type, LayerVectorAttributeValue.getAttributeDefaultLength(type)));
        }
        // The geometry column is given length 0.
        attributes.add(attribute(geometry.defaultName, geometry, 0));
        AMLDatabase.getInstance().createGeometryTable(table, 2180, attributes);

        MetaDatabaseHelper meta = new MetaDatabaseHelper(context);
        try {
            LayerVector vector = new LayerVector();
            vector.setDataTableName(table);
            vector.setCrs(2180);
            // The same layerType string is stored on the vector and used below to choose the
            // layer's style.
            vector.setType(layerType);
            vector.setEditable(true);
            // The vector is created first so each attribute row can reference it.
            meta.<LayerVector, Integer>getDaoFor(LayerVector.class).create(vector);
            int order = 1;
            for (AttributeData data : attributes) {
                LayerVectorAttribute attr = new LayerVectorAttribute();
                attr.setLayerVector(vector);
                // attribute() uses the name as the alias too, so the column name equals the
                // attribute name.
                attr.setName(data.name.toString());
                attr.setColumnName(data.alias.toString());
                attr.setType(data.type.layerVectorAttributeType.toString());
                attr.setLength(data.length);
                attr.setOrderKey(order++);
                attr.setRequired(false);
                // Visibility comes from the type's visible flag, not from the caller.
                attr.setVisible(data.type.layerVectorAttributeType.visible);
                meta.<LayerVectorAttribute, Integer>getDaoFor(LayerVectorAttribute.class).create(attr);
            }
            Layer layer = vector.createCorespondingLayer(meta, table);
            MapLayer mapLayer = new MapLayer();
            mapLayer.setName(table);
            mapLayer.setLayer(layer);
            mapLayer.setVisible(true);
            mapLayer.setStyle(SldHelper.createSimpleStyleForLayer(
                    LayerVector.LayerVectorType.fromGeneralLayerType(layerType), meta));
            // The map layer's order key is the next free one for the layer's type.
            mapLayer.setOrderKey(QueryHelper.getNextOrderKey(meta, null, layer.getType()));
            meta.<MapLayer, Integer>getDaoFor(MapLayer.class).create(mapLayer);
        } finally {
            meta.close();
        }
    }

    private static AttributeData attribute(String name, LayerVectorAttributeType type, int length) {
        // The name serves as the name, the alias and the type data's name.
        return new AttributeData(name, name, new LayerVectorAttributeTypeData(type, name), length, null, false);
    }

    /**
     * Runs the main looper (and lets background tasks finish) until the condition holds or 10 s
     * pass.
     */
    public static void idleUntil(Condition condition) throws Exception {
        // The 10 s deadline is wall-clock time; on timeout the method simply returns, so callers
        // must assert the condition themselves.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds() && System.currentTimeMillis() < end) {
            // Runs queued main-looper tasks, then sleeps 10 ms so background threads can post
            // their results.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle after the condition holds runs work posted by the same step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Unlike Supplier, holds() may throw checked exceptions such as those from database reads.
     */
    public interface Condition {
        boolean holds() throws Exception;
    }

    public static String string(String sql) throws Exception {
        Stmt stmt = AMLDatabase.getInstance().prepare(sql);
        try {
            // Fails with the SQL as its message when the query returns no row; only the first
            // column of the first row is read.
            assertTrue(sql, stmt.step());
            return stmt.column_string(0);
        } finally {
            stmt.close();
        }
    }

    /**
     * Returns the first column of the first row as a long; the tests use it for COUNT(*) and for
     * PK_UID alike.
     */
    public static long count(String sql) throws Exception {
        Stmt stmt = AMLDatabase.getInstance().prepare(sql);
        try {
            assertTrue(stmt.step());
            return stmt.column_long(0);
        } finally {
            stmt.close();
        }
    }

    /** the first view of the type in the view's tree */
    public static <T extends View> T find(View view, Class<T> type) {
        // Depth-first, checking the view itself before its children, so the first match in
        // document order is returned.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** the first view with the tag in the view's tree */
    public static View withTag(View view, Object tag) {
        // The tag must be non-null; views with no tag never match.
        if (tag.equals(view.getTag())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withTag(((ViewGroup) view).getChildAt(i), tag);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
