DROP TABLE IF EXISTS shp_syt_pol;
CREATE VIRTUAL TABLE shp_syt_pol USING VirtualShape('${path}/syt_pol', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS syt_pol (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT);
SELECT AddGeometryColumn('syt_pol', 'Geometry', 2180, 'MULTIPOLYGON', 'XY') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'syt_pol');
SELECT CreateSpatialIndex('syt_pol', 'Geometry') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'syt_pol' AND spatial_index_enabled = 1);
INSERT INTO syt_pol ( Geometry) SELECT  CastToMulti(Geometry) FROM shp_syt_pol;
DROP TABLE shp_syt_pol;
