-- Meta database shipped as assets/meta_db.sqlite (version 17): the tables of the
-- pl.com.norveno.android.libs.mapdata.db.models entities and a first map.
-- Built with: python3 -c "import sqlite3,sys; c=sqlite3.connect(sys.argv[2]); c.executescript(open(sys.argv[1]).read()); c.commit()" src/main/sql/meta_db.sql src/main/assets/meta_db.sqlite
-- then the point-symbol font the fire overlay asks for, a copy of a font this machine has:
-- python3 -c "import sqlite3,sys; c=sqlite3.connect(sys.argv[1]); c.execute('INSERT INTO style_resource VALUES (?,?)', ('MapNum.ttf', open(sys.argv[2],'rb').read())); c.commit()" src/main/assets/meta_db.sqlite /usr/share/fonts/truetype/dejavu/DejaVuSansMono-Oblique.ttf
CREATE TABLE map (id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR, description VARCHAR, crs INTEGER, order_key INTEGER, attribution VARCHAR, alterable BOOLEAN DEFAULT 1, private BOOLEAN DEFAULT 0);
CREATE TABLE layer (id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR, type VARCHAR, layer_data_id INTEGER, alterable BOOLEAN DEFAULT 1);
CREATE TABLE map_layer (id INTEGER PRIMARY KEY AUTOINCREMENT, map_id INTEGER, layer_id INTEGER, style_id INTEGER, name VARCHAR, visible BOOLEAN, opacity INTEGER, order_key INTEGER, alterable BOOLEAN DEFAULT 1);
CREATE TABLE style (id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR, sld_xml VARCHAR);
CREATE TABLE default_style (id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR, description VARCHAR, required_attribute VARCHAR, layer_name VARCHAR, sld_xml VARCHAR);
CREATE TABLE style_resource (name VARCHAR PRIMARY KEY, data BLOB);
CREATE TABLE geopackage (id INTEGER PRIMARY KEY AUTOINCREMENT, db_name VARCHAR);
CREATE TABLE layer_raster (id INTEGER PRIMARY KEY AUTOINCREMENT, crs INTEGER, data_table_name VARCHAR, data_extent VARCHAR, db_index INTEGER DEFAULT 0);
CREATE TABLE layer_raster_geopackage (id INTEGER PRIMARY KEY AUTOINCREMENT, crs INTEGER, data_table_name VARCHAR, data_extent VARCHAR, db INTEGER);
CREATE TABLE layer_tms (id INTEGER PRIMARY KEY AUTOINCREMENT, url VARCHAR, crs INTEGER, type INTEGER, zoom_max INTEGER, attribution VARCHAR, virtual_zoom_max INTEGER DEFAULT 0, extra_headers VARCHAR);
CREATE TABLE layer_wms (id INTEGER PRIMARY KEY AUTOINCREMENT, wms_server_id INTEGER, crs INTEGER, layer_list VARCHAR, style_list VARCHAR);
CREATE TABLE layer_wmts (id INTEGER PRIMARY KEY AUTOINCREMENT, crs INTEGER, type INTEGER, base_url VARCHAR, services VARCHAR, wmts_layers VARCHAR, tile_matrix_set VARCHAR, tile_matrix_template VARCHAR, tile_matrix_id_offset INTEGER, zoom_max INTEGER, virtual_zoom_max INTEGER DEFAULT 0, attribution VARCHAR);
CREATE TABLE layer_vector (id INTEGER PRIMARY KEY AUTOINCREMENT, data_table_name VARCHAR, crs INTEGER, type VARCHAR, editable BOOLEAN, measure_group VARCHAR, avg_geometry_points DOUBLE PRECISION DEFAULT 0, avg_geometry_size DOUBLE PRECISION DEFAULT 0, attribution VARCHAR, survey_write_mode VARCHAR);
CREATE TABLE layer_vector_attribute (id INTEGER PRIMARY KEY AUTOINCREMENT, layer_vector_id INTEGER, name VARCHAR, column_name VARCHAR, type VARCHAR, length INTEGER, order_key INTEGER, visible BOOLEAN, required BOOLEAN, searchable BOOLEAN DEFAULT 0);
CREATE TABLE layer_vector_attribute_dict (id INTEGER PRIMARY KEY AUTOINCREMENT, layer_vector_attribute_id INTEGER, value VARCHAR, order_key INTEGER);
CREATE TABLE wms_server (id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR, url VARCHAR, user VARCHAR, password VARCHAR, attribution VARCHAR, read_only BOOLEAN DEFAULT 0, version VARCHAR, rdlp VARCHAR, nadl VARCHAR, axis_revert BOOLEAN DEFAULT 0);
CREATE TABLE wms_server_layer (id INTEGER PRIMARY KEY AUTOINCREMENT, wms_server_id INTEGER, name VARCHAR, title VARCHAR);
CREATE TABLE wms_server_crs (id INTEGER PRIMARY KEY AUTOINCREMENT, wms_server_id INTEGER, crs INTEGER, crs_text VARCHAR);
CREATE TABLE wms_server_layer_bounding_box (id INTEGER PRIMARY KEY AUTOINCREMENT, wms_server_layer_id INTEGER, crs INTEGER, min_x VARCHAR, min_y VARCHAR, max_x VARCHAR, max_y VARCHAR);
CREATE TABLE layer_vector_attribute_m (id INTEGER PRIMARY KEY AUTOINCREMENT, layer_vector_id INTEGER, name VARCHAR, column_name VARCHAR, type VARCHAR, length INTEGER, order_key INTEGER, visible BOOLEAN, required BOOLEAN, searchable BOOLEAN);
CREATE TABLE layer_vector_attribute_dict_m (id INTEGER PRIMARY KEY AUTOINCREMENT, layer_vector_attribute_id INTEGER, value VARCHAR, order_key INTEGER);
CREATE TABLE layer_vector_group (id INTEGER PRIMARY KEY AUTOINCREMENT, layer_vector_id INTEGER, name VARCHAR);
CREATE TABLE layer_vector_sync (id INTEGER PRIMARY KEY AUTOINCREMENT, layer_vector_id INTEGER, sync_time VARCHAR);
INSERT INTO map (name, description, crs, order_key, attribution, alterable, private) VALUES ('Mapa', 'Mapa projektu', 2180, 1, NULL, 1, 0);
-- The read-only forest layers an AML/SILP package fills (tables, CRS and geometry of the
-- aml_import_shp_*.sql scripts; layer names and styles of raw/layer_styles.txt, in its order),
-- on the first map: the import accepts only packages with a shapefile named as one of them.
INSERT INTO style (id, name, sld_xml) VALUES (1, 'nadl_pol', '<?xml version="1.0" encoding="UTF-8"?>
<StyledLayerDescriptor version="1.0.0" xmlns="http://www.opengis.net/sld" xmlns:ogc="http://www.opengis.net/ogc" xmlns:xlink="http://www.w3.org/1999/xlink">
<NamedLayer><Name>nadl_pol</Name><UserStyle><Title>nadl_pol</Title><FeatureTypeStyle>
<Rule><Name>nadl_pol</Name><PolygonSymbolizer><Fill><CssParameter name="fill">#7F0000</CssParameter><CssParameter name="fill-opacity">0</CssParameter></Fill><Stroke><CssParameter name="stroke">#7F0000</CssParameter><CssParameter name="stroke-width">4</CssParameter><CssParameter name="stroke-opacity">1</CssParameter></Stroke></PolygonSymbolizer></Rule>
</FeatureTypeStyle></UserStyle></NamedLayer>
</StyledLayerDescriptor>
');
INSERT INTO layer_vector (id, data_table_name, crs, type, editable) VALUES (1, 'nadl_pol', 2180, 'MULTIPOLYGON', 0);
INSERT INTO layer (id, name, type, layer_data_id, alterable) VALUES (1, 'Nadleśnictwo', 'VECTOR', 1, 0);
INSERT INTO map_layer (map_id, layer_id, style_id, name, visible, opacity, order_key, alterable) VALUES (1, 1, 1, 'Nadleśnictwo', 1, 100, 1, 0);
INSERT INTO style (id, name, sld_xml) VALUES (2, 'les_pol', '<?xml version="1.0" encoding="UTF-8"?>
<StyledLayerDescriptor version="1.0.0" xmlns="http://www.opengis.net/sld" xmlns:ogc="http://www.opengis.net/ogc" xmlns:xlink="http://www.w3.org/1999/xlink">
<NamedLayer><Name>les_pol</Name><UserStyle><Title>les_pol</Title><FeatureTypeStyle>
<Rule><Name>les_pol</Name><PolygonSymbolizer><Fill><CssParameter name="fill">#B00000</CssParameter><CssParameter name="fill-opacity">0</CssParameter></Fill><Stroke><CssParameter name="stroke">#B00000</CssParameter><CssParameter name="stroke-width">3</CssParameter><CssParameter name="stroke-opacity">1</CssParameter></Stroke></PolygonSymbolizer></Rule>
</FeatureTypeStyle></UserStyle></NamedLayer>
</StyledLayerDescriptor>
');
INSERT INTO layer_vector (id, data_table_name, crs, type, editable) VALUES (2, 'les_pol', 2180, 'MULTIPOLYGON', 0);
INSERT INTO layer (id, name, type, layer_data_id, alterable) VALUES (2, 'Leśnictwa', 'VECTOR', 2, 0);
INSERT INTO map_layer (map_id, layer_id, style_id, name, visible, opacity, order_key, alterable) VALUES (1, 2, 2, 'Leśnictwa', 1, 100, 2, 0);
INSERT INTO style (id, name, sld_xml) VALUES (3, 'oddz_pol', '<?xml version="1.0" encoding="UTF-8"?>
<StyledLayerDescriptor version="1.0.0" xmlns="http://www.opengis.net/sld" xmlns:ogc="http://www.opengis.net/ogc" xmlns:xlink="http://www.w3.org/1999/xlink">
<NamedLayer><Name>oddz_pol</Name><UserStyle><Title>oddz_pol</Title><FeatureTypeStyle>
<Rule><Name>oddz_pol</Name><PolygonSymbolizer><Fill><CssParameter name="fill">#000000</CssParameter><CssParameter name="fill-opacity">0</CssParameter></Fill><Stroke><CssParameter name="stroke">#000000</CssParameter><CssParameter name="stroke-width">2</CssParameter><CssParameter name="stroke-opacity">1</CssParameter></Stroke></PolygonSymbolizer></Rule>
</FeatureTypeStyle></UserStyle></NamedLayer>
</StyledLayerDescriptor>
');
INSERT INTO layer_vector (id, data_table_name, crs, type, editable) VALUES (3, 'oddz_pol', 2180, 'MULTIPOLYGON', 0);
INSERT INTO layer (id, name, type, layer_data_id, alterable) VALUES (3, 'Oddziały', 'VECTOR', 3, 0);
INSERT INTO map_layer (map_id, layer_id, style_id, name, visible, opacity, order_key, alterable) VALUES (1, 3, 3, 'Oddziały', 1, 100, 3, 0);
INSERT INTO style (id, name, sld_xml) VALUES (4, 'wydz_pol', '<?xml version="1.0" encoding="UTF-8"?>
<StyledLayerDescriptor version="1.0.0" xmlns="http://www.opengis.net/sld" xmlns:ogc="http://www.opengis.net/ogc" xmlns:xlink="http://www.w3.org/1999/xlink">
<NamedLayer><Name>wydz_pol</Name><UserStyle><Title>wydz_pol</Title><FeatureTypeStyle>
<Rule><Name>wydz_pol</Name><PolygonSymbolizer><Fill><CssParameter name="fill">#006400</CssParameter><CssParameter name="fill-opacity">0</CssParameter></Fill><Stroke><CssParameter name="stroke">#006400</CssParameter><CssParameter name="stroke-width">1</CssParameter><CssParameter name="stroke-opacity">1</CssParameter></Stroke></PolygonSymbolizer></Rule>
</FeatureTypeStyle></UserStyle></NamedLayer>
</StyledLayerDescriptor>
');
INSERT INTO layer_vector (id, data_table_name, crs, type, editable) VALUES (4, 'wydz_pol', 2180, 'MULTIPOLYGON', 0);
INSERT INTO layer_vector_attribute (layer_vector_id, name, column_name, type, order_key, visible, required) VALUES (4, 'Geometry', 'Geometry', 'MULTIPOLYGON', 0, 1, 0);
INSERT INTO layer_vector_attribute (layer_vector_id, name, column_name, type, order_key, visible, required) VALUES (4, 'Adres leśny', 'adr_les', 'STRING', 1, 1, 0);
INSERT INTO layer (id, name, type, layer_data_id, alterable) VALUES (4, 'wydz_pol', 'VECTOR', 4, 0);
INSERT INTO map_layer (map_id, layer_id, style_id, name, visible, opacity, order_key, alterable) VALUES (1, 4, 4, 'wydz_pol', 1, 100, 4, 0);
INSERT INTO style (id, name, sld_xml) VALUES (5, 'dzew_pol', '<?xml version="1.0" encoding="UTF-8"?>
<StyledLayerDescriptor version="1.0.0" xmlns="http://www.opengis.net/sld" xmlns:ogc="http://www.opengis.net/ogc" xmlns:xlink="http://www.w3.org/1999/xlink">
<NamedLayer><Name>dzew_pol</Name><UserStyle><Title>dzew_pol</Title><FeatureTypeStyle>
<Rule><Name>dzew_pol</Name><PolygonSymbolizer><Fill><CssParameter name="fill">#0000B0</CssParameter><CssParameter name="fill-opacity">0</CssParameter></Fill><Stroke><CssParameter name="stroke">#0000B0</CssParameter><CssParameter name="stroke-width">3</CssParameter><CssParameter name="stroke-opacity">1</CssParameter></Stroke></PolygonSymbolizer></Rule>
</FeatureTypeStyle></UserStyle></NamedLayer>
</StyledLayerDescriptor>
');
INSERT INTO layer_vector (id, data_table_name, crs, type, editable) VALUES (5, 'dzew_pol', 2180, 'MULTIPOLYGON', 0);
INSERT INTO layer (id, name, type, layer_data_id, alterable) VALUES (5, 'Obręby', 'VECTOR', 5, 0);
INSERT INTO map_layer (map_id, layer_id, style_id, name, visible, opacity, order_key, alterable) VALUES (1, 5, 5, 'Obręby', 1, 100, 5, 0);
-- The online base layers the layer screen offers (online tab's existing layers, a new map's base
-- map): one TMS base map and one WMTS layer of the tile server at 127.0.0.1:47213 (the start's
-- tile stand-in, stubs/standin/tiles), in PL-1992 with the map's 19 scales.
INSERT INTO layer_tms (id, url, crs, type, zoom_max, attribution) VALUES (1, 'http://127.0.0.1:47213/tms/{z}/{x}/{y}.png', 2180, 0, 18, 'Serwer kafli');
INSERT INTO layer (id, name, type, layer_data_id, alterable) VALUES (6, 'Mapa podkładowa', 'TMS', 1, 1);
INSERT INTO layer_wmts (id, crs, type, base_url, services, wmts_layers, tile_matrix_set, tile_matrix_template, tile_matrix_id_offset, zoom_max, attribution) VALUES (1, 2180, 0, 'http://127.0.0.1:47213', '/wmts', 'orto', 'EPSG:2180', 'EPSG:2180:{z}', 0, 18, 'Serwer kafli');
INSERT INTO layer (id, name, type, layer_data_id, alterable) VALUES (7, 'Ortofotomapa', 'WMTS', 1, 1);
PRAGMA user_version = 17;
