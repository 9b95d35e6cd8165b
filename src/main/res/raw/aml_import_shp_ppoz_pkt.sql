DROP TABLE IF EXISTS shp_ppoz_pkt;
CREATE VIRTUAL TABLE shp_ppoz_pkt USING VirtualShape('${path}/ppoz_pkt', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS ppoz_pkt (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT);
SELECT AddGeometryColumn('ppoz_pkt', 'Geometry', 2180, 'POINT', 'XY') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'ppoz_pkt');
SELECT CreateSpatialIndex('ppoz_pkt', 'Geometry') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'ppoz_pkt' AND spatial_index_enabled = 1);
INSERT INTO ppoz_pkt ( Geometry) SELECT  CastToSingle(Geometry) FROM shp_ppoz_pkt;
DROP TABLE shp_ppoz_pkt;
