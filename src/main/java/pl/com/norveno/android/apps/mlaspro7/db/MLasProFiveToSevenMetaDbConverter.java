/*
 * Adds the 'odnowienia' polygon layer to the metadata database of any database below version 7,
 * and updates its dictionaries, styles and several attributes. convert first frees the name
 * 'odnowienia' by renaming any existing layer that holds it. It then inserts linked rows into
 * layer_vector, layer, style, map_layer and layer_vector_attribute, with each later row finding
 * the earlier ones through subselects on the table or style name. The map_layer row gets order_key
 * one above the largest among rows with a null map_id. Finally it reloads dictionaries and runs
 * SQL from raw resources, some of it formatted with the new 'kod obiektu' attribute id; any
 * failing execSQL throws and stops the remaining steps.
 */
package pl.com.norveno.android.apps.mlaspro7.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

import pl.com.norveno.android.apps.mlaspro7.R;
import pl.com.norveno.android.libs.commons.content.res.SQLRawResourcesTextReader;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.converters.MetaDbConverter;

public class MLasProFiveToSevenMetaDbConverter extends MetaDbConverter {

    private static final String ODNOWIENIA_TABLE_NAME = "odnowienia";
    private static final String ODNOWIENIA_STYLE_NAME = "pom_odnowienia";
    /**
     * The XML declaration uses doubled single quotes because this text is spliced into
     * single-quoted SQL literals below, where each '' becomes one quote; the double quotes need no
     * escaping inside an SQL string.
     */
    private static final String ODNOWIENIA_STYLE_SLD =
            "<?xml version=''1.0'' encoding=''UTF-8'' standalone=''no'' ?>\n"
            + "<StyledLayerDescriptor xmlns=\"http://www.opengis.net/sld\" xmlns:ogc=\"http://www.opengis.net/ogc\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" version=\"1.0.0\" xsi:schemaLocation=\"http://www.opengis.net/sld StyledLayerDescriptor.xsd\">\n"
            + "  <NamedLayer>\n"
            + "    <Name>pom_odnowienia</Name>\n"
            + "    <UserStyle>\n"
            + "      <Name>pom_odnowienia</Name>\n"
            + "      <FeatureTypeStyle>\n"
            + "        <Rule>\n"
            + "          <Title>pom_odnowienia</Title>\n"
            + "          <PolygonSymbolizer>\n"
            + "            <Fill>\n"
            + "              <GraphicFill>\n"
            + "                <Graphic>\n"
            + "                  <Mark>\n"
            + "                    <WellKnownName>shape://TIMES</WellKnownName>\n"
            + "                    <Stroke>\n"
            + "                      <CssParameter name=\"stroke\">#FF7B00</CssParameter>\n"
            + "                      <CssParameter name=\"stroke-width\">1.0</CssParameter>\n"
            + "                    </Stroke>\n"
            + "                  </Mark>\n"
            + "                  <Size>10.0</Size>\n"
            + "                </Graphic>\n"
            + "              </GraphicFill>\n"
            + "            </Fill>\n"
            + "            <Stroke>\n"
            + "              <CssParameter name=\"stroke\">#C96817</CssParameter>\n"
            + "              <CssParameter name=\"stroke-width\">0.33333334</CssParameter>\n"
            + "              <CssParameter name=\"stroke-dasharray\">10.0 10.0</CssParameter>\n"
            + "            </Stroke>\n"
            + "          </PolygonSymbolizer>\n"
            + "        </Rule>\n"
            + "      </FeatureTypeStyle>\n"
            + "    </UserStyle>\n"
            + "  </NamedLayer>\n"
            + "</StyledLayerDescriptor>";

    @Override
    public boolean matches(int sourceVersion, int destinationVersion) {
        // Only the source version is checked, so any database older than 7 qualifies whatever the
        // destination version is.
        return sourceVersion < 7;
    }

    @Override
    public void convert(MetaDatabaseHelper databaseHelper, SQLiteDatabase db, File dataDir, Context ctx) throws SQLException {
        Log.e(TAG, "Converting from version 5 to version 7");

        //Find new unique name for layer
        String dataTableName = ODNOWIENIA_TABLE_NAME;
        // Probes layer_vector for the first free name in the series odnowienia, odnowienia1,
        // odnowienia2 and so on. Example: if 'odnowienia' and 'odnowienia1' both exist, the first
        // query counts 1 and counter becomes 1, the second also counts 1 and counter becomes 2,
        // and the third counts 0, leaving dataTableName as 'odnowienia2'.
        int counter = 0;
        for (boolean isFound = true; isFound; ) {
            Cursor csrCount = db.rawQuery("SELECT count(*) FROM layer_vector WHERE data_table_name='" + dataTableName + "'", null);
            if (csrCount.moveToFirst()) {
                if (csrCount.getInt(0) > 0) {
                    counter++;
                    dataTableName = ODNOWIENIA_TABLE_NAME + counter;
                } else {
                    isFound = false;
                }
            }
            csrCount.close();
        }

        // When the plain name was taken, the existing layer's data_table_name moves to the free
        // name found above, so the name-based subselects that follow match only the row inserted
        // next. When there is no clash, dataTableName still equals the constant and nothing is
        // renamed.
        if(!ODNOWIENIA_TABLE_NAME.equalsIgnoreCase(dataTableName)) {
            db.execSQL("UPDATE layer_vector " +
                            "SET data_table_name='" + dataTableName + "' " +
                            "WHERE data_table_name='" + ODNOWIENIA_TABLE_NAME + "';"
            );
        }

        //Add layer_vector definition
        db.execSQL("INSERT INTO layer_vector('crs', 'data_table_name', 'type', 'editable', 'measure_group', 'avg_geometry_points', 'avg_geometry_size', 'attribution')" +
                "VALUES (2180, '" + ODNOWIENIA_TABLE_NAME + "', 'POLYGON', '1', 'pomiary', 0.000000, 0.000000, NULL);");

        //Add layer definition
        db.execSQL("INSERT INTO layer('layer_data_id', 'type', 'name', 'alterable')" +
                "VALUES ((SELECT id FROM layer_vector WHERE data_table_name='" + ODNOWIENIA_TABLE_NAME + "'), 'VECTOR', '" + ODNOWIENIA_TABLE_NAME + "', '0');");

        //Add style definition
        db.execSQL("INSERT INTO style('name', 'sld_xml') VALUES ('" + ODNOWIENIA_STYLE_NAME + "', '" + ODNOWIENIA_STYLE_SLD + "')");

        //Add map_layer definition
        db.execSQL("INSERT INTO map_layer(`map_id`, `layer_id`, `style_id`, `name`, `visible`, `opacity`, `order_key`, 'alterable')" +
                "VALUES (" + null + ", (SELECT layer.id FROM layer JOIN layer_vector ON layer.layer_data_id=layer_vector.id " +
                "WHERE layer_vector.data_table_name='" + ODNOWIENIA_TABLE_NAME + "' AND layer.type ='VECTOR') , " +
                "(SELECT id FROM style WHERE name ='" + ODNOWIENIA_STYLE_NAME + "' AND sld_xml ='" + ODNOWIENIA_STYLE_SLD + "'),'Odnowienia',1,100, (SELECT max(order_key)+1 FROM map_layer WHERE map_id is null), 1);");

        //Add layer_vector_attribute definition
        db.execSQL("INSERT INTO layer_vector_attribute ('layer_vector_id', 'name', 'column_name', 'type', 'length', 'order_key', 'visible', 'required') VALUES ((SELECT id FROM layer_vector WHERE data_table_name = '" + ODNOWIENIA_TABLE_NAME + "' ) , 'kod obiektu' , 'kod_ob' , 'DICTIONARY', 255, 1, 1, 1);");

        // The remaining attributes continue order_key from 2 to 10 after 'kod obiektu'. The media
        // and notes columns are visible and optional, while guid, the two dates, user_name and
        // Geometry are hidden (visible 0) but required.
        db.execSQL("INSERT INTO layer_vector_attribute ('layer_vector_id', 'name', 'column_name', 'type', 'length', 'order_key', 'visible', 'required') VALUES ((SELECT id FROM layer_vector WHERE data_table_name = '" + ODNOWIENIA_TABLE_NAME + "' ) , 'uwagi' , 'uwagi' , 'STRING', 255, 2, 1, 0);");
        db.execSQL("INSERT INTO layer_vector_attribute ('layer_vector_id', 'name', 'column_name', 'type', 'length', 'order_key', 'visible', 'required') VALUES ((SELECT id FROM layer_vector WHERE data_table_name = '" + ODNOWIENIA_TABLE_NAME + "' ) , 'zdj\u0119cia' , 'photos' , 'PHOTO', 255, 3, 1, 0);");
        db.execSQL("INSERT INTO layer_vector_attribute ('layer_vector_id', 'name', 'column_name', 'type', 'length', 'order_key', 'visible', 'required') VALUES ((SELECT id FROM layer_vector WHERE data_table_name = '" + ODNOWIENIA_TABLE_NAME + "' ) , 'filmy' , 'movies' , 'MOVIE', 255, 4, 1, 0);");

        db.execSQL("INSERT INTO layer_vector_attribute ('layer_vector_id', 'name', 'column_name', 'type', 'length', 'order_key', 'visible', 'required') VALUES ((SELECT id FROM layer_vector WHERE data_table_name = '" + ODNOWIENIA_TABLE_NAME + "' ) , 'notatki g\u0142osowe' , 'records' , 'RECORD', 255, 5, 1, 0);");
        // Length 36 fits the hyphenated text form of a UUID; the date columns below use length 19.
        db.execSQL("INSERT INTO layer_vector_attribute ('layer_vector_id', 'name', 'column_name', 'type', 'length', 'order_key', 'visible', 'required') VALUES ((SELECT id FROM layer_vector WHERE data_table_name = '" + ODNOWIENIA_TABLE_NAME + "' ) , 'guid' , 'guid' , 'UUID', 36, 6, 0, 1);");
        db.execSQL("INSERT INTO layer_vector_attribute ('layer_vector_id', 'name', 'column_name', 'type', 'length', 'order_key', 'visible', 'required') VALUES ((SELECT id FROM layer_vector WHERE data_table_name = '" + ODNOWIENIA_TABLE_NAME + "' ) , 'add_date' , 'add_date' , 'CREATE_DATE', 19, 7, 0, 1);");
        db.execSQL("INSERT INTO layer_vector_attribute ('layer_vector_id', 'name', 'column_name', 'type', 'length', 'order_key', 'visible', 'required') VALUES ((SELECT id FROM layer_vector WHERE data_table_name = '" + ODNOWIENIA_TABLE_NAME + "' ) , 'mod_date' , 'mod_date' , 'MOD_DATE', 19, 8, 0, 1);");
        db.execSQL("INSERT INTO layer_vector_attribute ('layer_vector_id', 'name', 'column_name', 'type', 'length', 'order_key', 'visible', 'required') VALUES ((SELECT id FROM layer_vector WHERE data_table_name = '" + ODNOWIENIA_TABLE_NAME + "' ) , 'user_name' , 'user_name' , 'USER', 255, 9, 0, 1);");
        db.execSQL("INSERT INTO layer_vector_attribute ('layer_vector_id', 'name', 'column_name', 'type', 'length', 'order_key', 'visible', 'required') VALUES ((SELECT id FROM layer_vector WHERE data_table_name = '" + ODNOWIENIA_TABLE_NAME + "' ) , 'Geometry' , 'Geometry' , 'MULTIPOLYGON', 0, 10, 0, 1);");

        // Clears every dictionary entry in the database, not just those of this layer, so the
        // resource script below repopulates the table from scratch.
        db.execSQL("DELETE FROM layer_vector_attribute_dict;");

        // Each raw resource is read as UTF-8 into a list of SQL statements, which are run one by
        // one with execSQL in file order.
        SQLRawResourcesTextReader rawReader = new SQLRawResourcesTextReader(ctx.getResources(), "UTF-8");
        List<String> sqlStatements = rawReader.readLines(R.raw.metabase_add_dictionaries_if_not_exsist);
        for (String sql : sqlStatements) {
            db.execSQL(sql);
        }

        // -1 marks "not found". The join on the 'odnowienia' name, freed above, returns the 'kod
        // obiektu' row inserted earlier, and only the first row is read.
        int columnIdKodObiektu = -1;
        Cursor csrColumnKodObiektu = db.rawQuery("SELECT layer_vector_attribute.id" +
                " FROM layer_vector_attribute JOIN layer_vector ON " +
                "layer_vector_attribute.layer_vector_id=layer_vector.id" +
                " WHERE layer_vector.data_table_name='" + ODNOWIENIA_TABLE_NAME +
                "' AND layer_vector_attribute.name='kod obiektu'", null);
        if (csrColumnKodObiektu.moveToFirst()) {
            columnIdKodObiektu = csrColumnKodObiektu.getInt(0);
        }
        csrColumnKodObiektu.close();

        sqlStatements.clear();
        // The statements run only when a real id was found, since -1 fails the > 0 test. Each one
        // passes through String.format with the id as its only argument, so any format specifier
        // is replaced by that id; for example, %d becomes 57 when the id is 57, and a literal
        // percent sign must be written as %%.
        if (columnIdKodObiektu > 0) {
            sqlStatements = rawReader.readLines(R.raw.metabase_add_dictionaries_to_odnowienia_if_not_exsist);
            for (String sql : sqlStatements) {
                db.execSQL(String.format(sql, columnIdKodObiektu));
            }
        }

        sqlStatements.clear();
        // Default styles and the tile-service level updates run unconditionally, after the
        // dictionaries are in place.
        sqlStatements = rawReader.readLines(R.raw.metabase_add_default_styles_for_odnowienia);
        for (String sql : sqlStatements) {
            db.execSQL(sql);
        }
        sqlStatements.clear();

        sqlStatements = rawReader.readLines(R.raw.metabase_update_tms_wms_wmts_virtual_levels);
        for (String sql : sqlStatements) {
            db.execSQL(sql);
        }

        // Makes the kod_ob column of the 'zreby' layer a required dictionary attribute, matching
        // both names without regard to case. If no such layer exists, the subselect yields NULL,
        // id = NULL matches no row and the update does nothing; if several rows match, SQLite uses
        // only the first one returned.
        db.execSQL( "UPDATE layer_vector_attribute" +
                " SET type = 'DICTIONARY' ,required = '1' WHERE id = (" +
                "SELECT layer_vector_attribute.id" +
                " FROM layer_vector_attribute JOIN layer_vector ON " +
                "layer_vector_attribute.layer_vector_id=layer_vector.id" +
                " WHERE layer_vector.data_table_name='zreby' COLLATE NOCASE AND layer_vector_attribute.column_name='kod_ob' COLLATE NOCASE)"
        );
        // Makes the same change to the kod_pnsw column of the 'PNSW' layer.
        db.execSQL( "UPDATE layer_vector_attribute" +
                " SET type = 'DICTIONARY' ,required = '1' WHERE id = (" +
                "SELECT layer_vector_attribute.id" +
                " FROM layer_vector_attribute JOIN layer_vector ON " +
                "layer_vector_attribute.layer_vector_id=layer_vector.id" +
                " WHERE layer_vector.data_table_name='PNSW' COLLATE NOCASE AND layer_vector_attribute.column_name='kod_pnsw' COLLATE NOCASE)"
        );

        // Lower-cases the first letter of two attribute names on the 'linie' layer, so they are
        // spelled like the 'odnowienia' attributes above. These comparisons use default
        // case-sensitive equality, so only the exact names 'Filmy' and 'Notatki głosowe' are
        // renamed.
        db.execSQL("UPDATE layer_vector_attribute SET name = 'filmy' WHERE id = (" +
                "SELECT layer_vector_attribute.id" +
                " FROM layer_vector_attribute JOIN layer_vector ON layer_vector.id=layer_vector_attribute.layer_vector_id" +
                " WHERE layer_vector.data_table_name = 'linie' AND layer_vector_attribute.name='Filmy')");

        db.execSQL("UPDATE layer_vector_attribute SET name = 'notatki g\u0142osowe' WHERE id = (" +
                "SELECT layer_vector_attribute.id" +
                " FROM layer_vector_attribute JOIN layer_vector ON layer_vector.id=layer_vector_attribute.layer_vector_id" +
                " WHERE layer_vector.data_table_name = 'linie' AND layer_vector_attribute.name='Notatki g\u0142osowe')");
    }
}
