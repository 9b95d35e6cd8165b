DROP TABLE IF EXISTS shp_oprz_pkt;
CREATE VIRTUAL TABLE shp_oprz_pkt USING VirtualShape('${path}/oprz_pkt', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS oprz_pkt (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT);
SELECT AddGeometryColumn('oprz_pkt', 'Geometry', 2180, 'POINT', 'XY') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'oprz_pkt');
SELECT CreateSpatialIndex('oprz_pkt', 'Geometry') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'oprz_pkt' AND spatial_index_enabled = 1);
INSERT INTO oprz_pkt ( Geometry) SELECT  CastToSingle(Geometry) FROM shp_oprz_pkt;
DROP TABLE shp_oprz_pkt;
