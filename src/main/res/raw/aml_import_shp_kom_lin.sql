DROP TABLE IF EXISTS shp_kom_lin;
CREATE VIRTUAL TABLE shp_kom_lin USING VirtualShape('${path}/kom_lin', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS kom_lin (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT);
SELECT AddGeometryColumn('kom_lin', 'Geometry', 2180, 'MULTILINESTRING', 'XY') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'kom_lin');
SELECT CreateSpatialIndex('kom_lin', 'Geometry') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'kom_lin' AND spatial_index_enabled = 1);
INSERT INTO kom_lin ( Geometry) SELECT  CastToMulti(Geometry) FROM shp_kom_lin;
DROP TABLE shp_kom_lin;
