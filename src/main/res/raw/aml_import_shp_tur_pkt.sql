DROP TABLE IF EXISTS shp_tur_pkt;
CREATE VIRTUAL TABLE shp_tur_pkt USING VirtualShape('${path}/tur_pkt', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS tur_pkt (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT);
SELECT AddGeometryColumn('tur_pkt', 'Geometry', 2180, 'POINT', 'XY') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'tur_pkt');
SELECT CreateSpatialIndex('tur_pkt', 'Geometry') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'tur_pkt' AND spatial_index_enabled = 1);
INSERT INTO tur_pkt ( Geometry) SELECT  CastToSingle(Geometry) FROM shp_tur_pkt;
DROP TABLE shp_tur_pkt;
