DROP TABLE IF EXISTS shp_uzbr_lin;
CREATE VIRTUAL TABLE shp_uzbr_lin USING VirtualShape('${path}/uzbr_lin', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS uzbr_lin (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT);
SELECT AddGeometryColumn('uzbr_lin', 'Geometry', 2180, 'MULTILINESTRING', 'XY') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'uzbr_lin');
SELECT CreateSpatialIndex('uzbr_lin', 'Geometry') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'uzbr_lin' AND spatial_index_enabled = 1);
INSERT INTO uzbr_lin ( Geometry) SELECT  CastToMulti(Geometry) FROM shp_uzbr_lin;
DROP TABLE shp_uzbr_lin;
