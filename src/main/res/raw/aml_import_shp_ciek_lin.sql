DROP TABLE IF EXISTS shp_ciek_lin;
CREATE VIRTUAL TABLE shp_ciek_lin USING VirtualShape('${path}/ciek_lin', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS ciek_lin (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT);
SELECT AddGeometryColumn('ciek_lin', 'Geometry', 2180, 'MULTILINESTRING', 'XY') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'ciek_lin');
SELECT CreateSpatialIndex('ciek_lin', 'Geometry') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'ciek_lin' AND spatial_index_enabled = 1);
INSERT INTO ciek_lin ( Geometry) SELECT  CastToMulti(Geometry) FROM shp_ciek_lin;
DROP TABLE shp_ciek_lin;
