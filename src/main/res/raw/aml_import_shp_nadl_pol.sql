DROP TABLE IF EXISTS shp_nadl_pol;
CREATE VIRTUAL TABLE shp_nadl_pol USING VirtualShape('${path}/nadl_pol', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS nadl_pol (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, adr_les TEXT, nzw_nadl TEXT);
SELECT AddGeometryColumn('nadl_pol', 'Geometry', 2180, 'MULTIPOLYGON', 'XY') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'nadl_pol');
SELECT CreateSpatialIndex('nadl_pol', 'Geometry') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'nadl_pol' AND spatial_index_enabled = 1);
INSERT INTO nadl_pol (adr_les, nzw_nadl, Geometry) SELECT adr_les, nzw_nadl, CastToMulti(Geometry) FROM shp_nadl_pol;
DROP TABLE shp_nadl_pol;
