DROP TABLE IF EXISTS shp_zreb_pol;
CREATE VIRTUAL TABLE shp_zreb_pol USING VirtualShape('${path}/zreb_pol', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS zreb_pol (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT);
SELECT AddGeometryColumn('zreb_pol', 'Geometry', 2180, 'MULTIPOLYGON', 'XY') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'zreb_pol');
SELECT CreateSpatialIndex('zreb_pol', 'Geometry') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'zreb_pol' AND spatial_index_enabled = 1);
INSERT INTO zreb_pol ( Geometry) SELECT  CastToMulti(Geometry) FROM shp_zreb_pol;
DROP TABLE shp_zreb_pol;
