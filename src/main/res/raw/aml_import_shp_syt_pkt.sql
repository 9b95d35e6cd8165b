DROP TABLE IF EXISTS shp_syt_pkt;
CREATE VIRTUAL TABLE shp_syt_pkt USING VirtualShape('${path}/syt_pkt', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS syt_pkt (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT);
SELECT AddGeometryColumn('syt_pkt', 'Geometry', 2180, 'POINT', 'XY') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'syt_pkt');
SELECT CreateSpatialIndex('syt_pkt', 'Geometry') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'syt_pkt' AND spatial_index_enabled = 1);
INSERT INTO syt_pkt ( Geometry) SELECT  CastToSingle(Geometry) FROM shp_syt_pkt;
DROP TABLE shp_syt_pkt;
