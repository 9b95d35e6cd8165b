/*
 * Builds the project and point survey layer the activity tests share, and reads single values from
 * its data for assertions. openProject sets up properties, the meta converter chain and seed
 * files, opens project "main" and the data database, and rebinds multimedia storage.
 * createPointLayer then creates the geometry table and records the layer and its attributes in the
 * meta database from one attribute list. createPointLayer, string and count use
 * AMLDatabase.getInstance(), which openProject initialises.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dorvoza.Stmt;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.apps.mlaspro7.db.MLasProFiveToSevenMetaDbConverter;
import pl.com.norveno.android.apps.mlaspro7.db.MLasProFourteenToFifteenMetaDbConverter;
import pl.com.norveno.android.apps.mlaspro7.db.MLasProTenToTwelveMetaDbConverter;
import pl.com.norveno.android.apps.mlaspro7.db.MLasProThirteenToFourteenMetaDbConverter;
import pl.com.norveno.android.apps.mlaspro7.db.MLasProTwelveToThirteenMetaDbConverter;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.amldata.LayerAttributeValue;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.converters.*;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeValue;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.mlas.dialogs.AttributeEditorDialog.AttributeData;
import pl.com.norveno.android.libs.mlas.dialogs.AttributeEditorDialog.LayerVectorAttributeTypeData;
import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaStorage;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * A project "main" in PL-1992 with one point survey layer "pomiary_pkt": a required text attribute
 * "nazwa" and a photo attribute "zdjecia", made the way the layer editor makes it.
 */
public final class SurveyLayerFixture {

    /**
     * Data table name of the survey layer, used by tests in SQL and as a table-name argument.
     */
    public static final String TABLE = "pomiary_pkt";

    private SurveyLayerFixture() {
    }

    public static void openProject(Context context) {
        // Properties are kept under a name of their own for this test project.
        AppProperties.initInstance(context, "mlasext_multimedia_test");
        AppProperties.getInstance().initProperties(context);
        // The pool supplies meta converters and seed SQL files; its data converter list is empty.
        DbConverterPoolHelper.initInstance(new DbConverterPoolHelper.DbConverterPool() {
            @Override
            public List<MetaDbConverter> includedMetaDbConverters() {
                // the chain of this edition, as its application lists it
                return new ArrayList<>(Arrays.asList(new OneToTwoMetaDbConverter(), new TwoToThreeMetaDbConverter(),
                        new ThreeToFourMetaDbConverter(), new FourToFiveMetaDbConverter(),
                        new FiveToSixMetaDbConverter(), new SixToSevenMetaDbConverter(),
                        new MLasProFiveToSevenMetaDbConverter(), new SevenToEightMetaDbConverter(),
                        new TenToElevenMetaDbConverter(), new MLasProTenToTwelveMetaDbConverter(),
                        new MLasProTwelveToThirteenMetaDbConverter(), new MLasProThirteenToFourteenMetaDbConverter(),
                        new MLasProFourteenToFifteenMetaDbConverter(), new FifteenToSixteenMetaDbConverter(false),
                        new SixteenToSeventeenMetaDbConverter()));
            }

            @Override
            public List<DataDbConverter> includedDataDbConverters() {
                return new ArrayList<>();
            }

            @Override
            public String[] getDbSeedFiles() {
                // Schema first, then the EPSG definitions.
                return new String[]{"sql/database_schema.sql", "sql/nad_epsgs.sql"};
            }
        });
        AppFeatures.initInstance(context);
        // Opens project "main" in SRID 2180 with no listener.
        MapProjectManager.openProject("main", 2180, context, MapProjectManager.NO_LISTENER);
        AMLDatabase.initInstance(context);
        MultimediaStorage.registerInstance(context);
        // the storage is a singleton: it follows the project of this test
        MultimediaStorage.getInstance().reinitMultimediaStorage();
    }

    public static void createPointLayer(Context context) throws Exception {
        List<AttributeData> attributes = new ArrayList<>();
        attributes.add(attribute("nazwa", LayerVectorAttributeType.STRING, 20));
        attributes.add(attribute("zdjecia", LayerVectorAttributeType.PHOTO, 254));
        // After the two layer attributes come the general attributes at their default lengths,
        // then the point geometry with length 0.
        for (LayerVectorAttributeType type : LayerVectorAttributeType.getGeneralAttributes()) {
            attributes.add(attribute(type.defaultName, type, LayerVectorAttributeValue.getAttributeDefaultLength(type)));
        }
        attributes.add(attribute(LayerVectorAttributeType.POINT.defaultName, LayerVectorAttributeType.POINT, 0));
        // The table is made in SRID 2180 from the same list later written to the meta database, so
        // columns and meta rows match.
        AMLDatabase.getInstance().createGeometryTable(TABLE, 2180, attributes);

        MetaDatabaseHelper meta = new MetaDatabaseHelper(context);
        try {
            // The layer is created first so each attribute row can refer to it.
            LayerVector layer = new LayerVector();
            layer.setDataTableName(TABLE);
            layer.setCrs(2180);
            layer.setType("POINT");
            layer.setEditable(true);
            meta.<LayerVector, Integer>getDaoFor(LayerVector.class).create(layer);
            // Order keys run 1, 2, 3 in list order, so nazwa gets 1 and zdjecia 2.
            int order = 1;
            for (AttributeData data : attributes) {
                LayerVectorAttribute attr = new LayerVectorAttribute();
                attr.setLayerVector(layer);
                attr.setName(data.name.toString());
                // The alias becomes the column name; attribute() makes it equal to the name.
                attr.setColumnName(data.alias.toString());
                attr.setType(data.type.layerVectorAttributeType.toString());
                attr.setLength(data.length);
                attr.setOrderKey(order++);
                attr.setRequired(data.required);
                // Visibility comes from the attribute type, not from the editor data.
                attr.setVisible(data.type.layerVectorAttributeType.visible);
                meta.<LayerVectorAttribute, Integer>getDaoFor(LayerVectorAttribute.class).create(attr);
            }
        } finally {
            meta.close();
        }
    }

    private static AttributeData attribute(String name, LayerVectorAttributeType type, int length) {
        // The name serves as name, alias and the type data's name.
        return new AttributeData(name, name, new LayerVectorAttributeTypeData(type, name), length, null, true);
    }

    /** The attribute values the survey tool hands to the form for this layer. */
    public static ArrayList<LayerAttributeValue> formAttributes(String name, String photos) {
        // Lengths 20 and 254 match the columns createPointLayer makes; mod_date is passed as not
        // visible, so the form gives it no row.
        ArrayList<LayerAttributeValue> values = new ArrayList<>();
        values.add(new LayerAttributeValue("Nazwa", "nazwa", name, 20, LayerVectorAttributeType.STRING, true, true, null));
        values.add(new LayerAttributeValue("Zdjęcia", "zdjecia", photos, 254, LayerVectorAttributeType.PHOTO, false, true, null));
        values.add(new LayerAttributeValue("mod_date", "mod_date", "", 20, LayerVectorAttributeType.MOD_DATE, false, false, null));
        return values;
    }

    public static String string(String sql, String arg) throws Exception {
        Stmt stmt = AMLDatabase.getInstance().prepare(sql);
        try {
            // Binds the one argument to parameter 1; SQLite numbers parameters from 1.
            stmt.bind(1, arg);
            // Fails the test, with the SQL as message, when the query yields no row.
            assertTrue(sql, stmt.step());
            return stmt.column_string(0);
        } finally {
            stmt.close();
        }
    }

    public static long count(String sql) throws Exception {
        Stmt stmt = AMLDatabase.getInstance().prepare(sql);
        try {
            // A COUNT query without GROUP BY yields one row; its value is read as a long.
            assertTrue(stmt.step());
            return stmt.column_long(0);
        } finally {
            stmt.close();
        }
    }
}
