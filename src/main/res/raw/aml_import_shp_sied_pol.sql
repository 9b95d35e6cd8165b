DROP TABLE IF EXISTS shp_sied_pol;
CREATE VIRTUAL TABLE shp_sied_pol USING VirtualShape('${path}/sied_pol', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS sied_pol (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT);
SELECT AddGeometryColumn('sied_pol', 'Geometry', 2180, 'MULTIPOLYGON', 'XY') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'sied_pol');
SELECT CreateSpatialIndex('sied_pol', 'Geometry') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'sied_pol' AND spatial_index_enabled = 1);
INSERT INTO sied_pol ( Geometry) SELECT  CastToMulti(Geometry) FROM shp_sied_pol;
DROP TABLE shp_sied_pol;
