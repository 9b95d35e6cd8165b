/*
 * Builds a project and a populated point layer for the measurement tests, and lets them count rows
 * with plain SQL. openProject must run first. It sets up the app properties and a converter pool
 * with only the two seed SQL files. It then switches to the named project in PL-1992 (2180) and
 * builds the meta database, the data database and multimedia storage for it. createPointLayer then
 * writes the data table and its rows through the data database, followed by the meta records that
 * describe the layer: the vector, its attributes, the layer, then the map layer. count reads a
 * single number back.
 */
package pl.com.norveno.android.libs.mlasextension.measuremanagement;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.List;

import dorvoza.Stmt;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.converters.DataDbConverter;
import pl.com.norveno.android.libs.mapdata.db.converters.DbConverterPoolHelper;
import pl.com.norveno.android.libs.mapdata.db.converters.MetaDbConverter;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeValue;
import pl.com.norveno.android.libs.mlas.dialogs.AttributeEditorDialog.AttributeData;
import pl.com.norveno.android.libs.mlas.dialogs.AttributeEditorDialog.LayerVectorAttributeTypeData;
import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaStorage;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.sld.SldHelper;

/**
 * Projects in PL-1992 for the measurement tests; a point survey layer with a text attribute
 * "nazwa", made as the layer editor makes it (data table, layer vector, attributes, layer, map
 * layer without a map).
 */
public final class MeasureProjectFixture {

    private MeasureProjectFixture() {
    }

    /**
     * Initialises and loads the properties before changeProject is called on that same instance.
     */
    public static void openProject(Context context, String name) {
        AppProperties.initInstance(context, "measure_test");
        AppProperties.getInstance().initProperties(context);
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
        AppProperties.getInstance().changeProject(context, name, 2180);
        // the shared meta helper may still hold an earlier test's project
        OpenHelperManager.setHelper(null);
        MetaDatabaseHelper.createFromAssets(context);
        AMLDatabase.initInstance(context);
        // registered by the application at start; a singleton, so it follows this project
        MultimediaStorage.registerInstance(context);
        MultimediaStorage.getInstance().reinitMultimediaStorage();
    }

    /**
     * One attribute list feeds both the data table and the meta records, so columns and attribute
     * rows match: nazwa as a 20 character string, then every general attribute type with its
     * default name and length, then the point geometry column with length 0. Each name becomes a
     * row; for table pomiary_zip and names a, b, row a sits at (500000, 400000) with guid
     * pomiary_zip-0 and row b at (500001, 400000) with guid pomiary_zip-1.
     */
    public static void createPointLayer(Context context, String table, String... names) throws Exception {
        List<AttributeData> attributes = new ArrayList<>();
        attributes.add(attribute("nazwa", LayerVectorAttributeType.STRING, 20));
        for (LayerVectorAttributeType type : LayerVectorAttributeType.getGeneralAttributes()) {
            attributes.add(attribute(type.defaultName, type, LayerVectorAttributeValue.getAttributeDefaultLength(type)));
        }
        attributes.add(attribute(LayerVectorAttributeType.POINT.defaultName, LayerVectorAttributeType.POINT, 0));
        AMLDatabase.getInstance().createGeometryTable(table, 2180, attributes);
        for (int i = 0; i < names.length; i++) {
            // Only the table name and the computed x go into the SQL text; the name and guid are
            // bound as parameters 1 and 2.
            Stmt stmt = AMLDatabase.getInstance().prepare("INSERT INTO " + table
                    + " (nazwa, guid, Geometry) VALUES (?, ?, MakePoint(" + (500000 + i) + ", 400000, 2180))");
            try {
                stmt.bind(1, names[i]);
                stmt.bind(2, table + "-" + i);
                stmt.step();
            } finally {
                stmt.close();
            }
        }

        // A fresh meta helper, closed in finally whatever the DAO calls throw.
        MetaDatabaseHelper meta = new MetaDatabaseHelper(context);
        try {
            LayerVector vector = new LayerVector();
            vector.setDataTableName(table);
            vector.setCrs(2180);
            vector.setType("POINT");
            vector.setEditable(true);
            // The vector is stored first so each attribute created below can refer to it.
            meta.<LayerVector, Integer>getDaoFor(LayerVector.class).create(vector);
            // Order keys run 1, 2, 3 in list order, so nazwa comes first.
            int order = 1;
            for (AttributeData data : attributes) {
                LayerVectorAttribute attr = new LayerVectorAttribute();
                attr.setLayerVector(vector);
                attr.setName(data.name.toString());
                attr.setColumnName(data.alias.toString());
                attr.setType(data.type.layerVectorAttributeType.toString());
                attr.setLength(data.length);
                attr.setOrderKey(order++);
                attr.setRequired(data.required);
                attr.setVisible(data.type.layerVectorAttributeType.visible);
                meta.<LayerVectorAttribute, Integer>getDaoFor(LayerVectorAttribute.class).create(attr);
            }
            Layer layer = vector.createCorespondingLayer(meta, table);
            MapLayer mapLayer = new MapLayer();
            mapLayer.setName(table);
            mapLayer.setLayer(layer);
            mapLayer.setVisible(true);
            mapLayer.setStyle(SldHelper.createSimpleStyleForLayer(LayerVector.LayerVectorType.POINT, meta));
            // The map layer's order key comes from QueryHelper for this layer's type.
            mapLayer.setOrderKey(QueryHelper.getNextOrderKey(meta, null, layer.getType()));
            meta.<MapLayer, Integer>getDaoFor(MapLayer.class).create(mapLayer);
        } finally {
            meta.close();
        }
    }

    /**
     * The same name serves as the attribute name, its alias and the type data label; every
     * attribute made here is not required.
     */
    private static AttributeData attribute(String name, LayerVectorAttributeType type, int length) {
        return new AttributeData(name, name, new LayerVectorAttributeTypeData(type, name), length, null, false);
    }

    /**
     * Asserts the query yields a row and returns its first column as a long, as SELECT count(*)
     * needs.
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
}
