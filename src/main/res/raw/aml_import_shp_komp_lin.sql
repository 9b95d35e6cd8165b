DROP TABLE IF EXISTS shp_komp_lin;
CREATE VIRTUAL TABLE shp_komp_lin USING VirtualShape('${path}/komp_lin', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS komp_lin (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT);
SELECT AddGeometryColumn('komp_lin', 'Geometry', 2180, 'MULTILINESTRING', 'XY') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'komp_lin');
SELECT CreateSpatialIndex('komp_lin', 'Geometry') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'komp_lin' AND spatial_index_enabled = 1);
INSERT INTO komp_lin ( Geometry) SELECT  CastToMulti(Geometry) FROM shp_komp_lin;
DROP TABLE shp_komp_lin;
