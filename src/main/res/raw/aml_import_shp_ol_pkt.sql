DROP TABLE IF EXISTS shp_ol_pkt;
CREATE VIRTUAL TABLE shp_ol_pkt USING VirtualShape('${path}/ol_pkt', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS ol_pkt (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT);
SELECT AddGeometryColumn('ol_pkt', 'Geometry', 2180, 'POINT', 'XY') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'ol_pkt');
SELECT CreateSpatialIndex('ol_pkt', 'Geometry') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'ol_pkt' AND spatial_index_enabled = 1);
INSERT INTO ol_pkt ( Geometry) SELECT  CastToSingle(Geometry) FROM shp_ol_pkt;
DROP TABLE shp_ol_pkt;
