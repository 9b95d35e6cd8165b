DROP TABLE IF EXISTS shp_od_pkt;
CREATE VIRTUAL TABLE shp_od_pkt USING VirtualShape('${path}/od_pkt', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS od_pkt (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT);
SELECT AddGeometryColumn('od_pkt', 'Geometry', 2180, 'POINT', 'XY') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'od_pkt');
SELECT CreateSpatialIndex('od_pkt', 'Geometry') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'od_pkt' AND spatial_index_enabled = 1);
INSERT INTO od_pkt ( Geometry) SELECT  CastToSingle(Geometry) FROM shp_od_pkt;
DROP TABLE shp_od_pkt;
