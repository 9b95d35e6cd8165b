DROP TABLE IF EXISTS shp_low_pkt;
CREATE VIRTUAL TABLE shp_low_pkt USING VirtualShape('${path}/low_pkt', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS low_pkt (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT);
SELECT AddGeometryColumn('low_pkt', 'Geometry', 2180, 'POINT', 'XY') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'low_pkt');
SELECT CreateSpatialIndex('low_pkt', 'Geometry') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'low_pkt' AND spatial_index_enabled = 1);
INSERT INTO low_pkt ( Geometry) SELECT  CastToSingle(Geometry) FROM shp_low_pkt;
DROP TABLE shp_low_pkt;
