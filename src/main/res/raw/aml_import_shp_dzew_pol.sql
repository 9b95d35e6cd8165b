DROP TABLE IF EXISTS shp_dzew_pol;
CREATE VIRTUAL TABLE shp_dzew_pol USING VirtualShape('${path}/dzew_pol', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS dzew_pol (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT);
SELECT AddGeometryColumn('dzew_pol', 'Geometry', 2180, 'MULTIPOLYGON', 'XY') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'dzew_pol');
SELECT CreateSpatialIndex('dzew_pol', 'Geometry') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'dzew_pol' AND spatial_index_enabled = 1);
INSERT INTO dzew_pol ( Geometry) SELECT  CastToMulti(Geometry) FROM shp_dzew_pol;
DROP TABLE shp_dzew_pol;
