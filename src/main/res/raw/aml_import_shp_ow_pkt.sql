DROP TABLE IF EXISTS shp_ow_pkt;
CREATE VIRTUAL TABLE shp_ow_pkt USING VirtualShape('${path}/ow_pkt', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS ow_pkt (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT);
SELECT AddGeometryColumn('ow_pkt', 'Geometry', 2180, 'POINT', 'XY') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'ow_pkt');
SELECT CreateSpatialIndex('ow_pkt', 'Geometry') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'ow_pkt' AND spatial_index_enabled = 1);
INSERT INTO ow_pkt ( Geometry) SELECT  CastToSingle(Geometry) FROM shp_ow_pkt;
DROP TABLE shp_ow_pkt;
