DROP TABLE IF EXISTS shp_wydz_pol;
DROP TABLE IF EXISTS wydz_pol_t;
CREATE VIRTUAL TABLE shp_wydz_pol USING VirtualShape('${path}/wydz_pol', 'CP1250', 2180);
CREATE TABLE wydz_pol_t AS SELECT * FROM shp_wydz_pol;
DROP TABLE shp_wydz_pol;
CREATE TABLE IF NOT EXISTS wydz_pol (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, adr_les TEXT, id_adres INTEGER, map_tsl TEXT, map_spec TEXT);
SELECT AddGeometryColumn('wydz_pol', 'Geometry', 2180, 'MULTIPOLYGON', 'XY') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'wydz_pol');
SELECT CreateSpatialIndex('wydz_pol', 'Geometry') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'wydz_pol' AND spatial_index_enabled = 1);
