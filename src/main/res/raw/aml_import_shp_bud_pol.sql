DROP TABLE IF EXISTS shp_bud_pol;
CREATE VIRTUAL TABLE shp_bud_pol USING VirtualShape('${path}/bud_pol', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS bud_pol (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT);
SELECT AddGeometryColumn('bud_pol', 'Geometry', 2180, 'MULTIPOLYGON', 'XY') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'bud_pol');
SELECT CreateSpatialIndex('bud_pol', 'Geometry') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'bud_pol' AND spatial_index_enabled = 1);
INSERT INTO bud_pol ( Geometry) SELECT  CastToMulti(Geometry) FROM shp_bud_pol;
DROP TABLE shp_bud_pol;
