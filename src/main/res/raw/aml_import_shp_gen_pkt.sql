DROP TABLE IF EXISTS shp_gen_pkt;
CREATE VIRTUAL TABLE shp_gen_pkt USING VirtualShape('${path}/gen_pkt', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS gen_pkt (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT);
SELECT AddGeometryColumn('gen_pkt', 'Geometry', 2180, 'POINT', 'XY') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'gen_pkt');
SELECT CreateSpatialIndex('gen_pkt', 'Geometry') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'gen_pkt' AND spatial_index_enabled = 1);
INSERT INTO gen_pkt ( Geometry) SELECT  CastToSingle(Geometry) FROM shp_gen_pkt;
DROP TABLE shp_gen_pkt;
