DROP TABLE IF EXISTS shp_tur_lin;
CREATE VIRTUAL TABLE shp_tur_lin USING VirtualShape('${path}/tur_lin', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS tur_lin (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT);
SELECT AddGeometryColumn('tur_lin', 'Geometry', 2180, 'MULTILINESTRING', 'XY') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'tur_lin');
SELECT CreateSpatialIndex('tur_lin', 'Geometry') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'tur_lin' AND spatial_index_enabled = 1);
INSERT INTO tur_lin ( Geometry) SELECT  CastToMulti(Geometry) FROM shp_tur_lin;
DROP TABLE shp_tur_lin;
