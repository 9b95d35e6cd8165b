DROP TABLE IF EXISTS shp_inz_pkt;
CREATE VIRTUAL TABLE shp_inz_pkt USING VirtualShape('${path}/inz_pkt', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS inz_pkt (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT);
SELECT AddGeometryColumn('inz_pkt', 'Geometry', 2180, 'POINT', 'XY') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'inz_pkt');
SELECT CreateSpatialIndex('inz_pkt', 'Geometry') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'inz_pkt' AND spatial_index_enabled = 1);
INSERT INTO inz_pkt ( Geometry) SELECT  CastToSingle(Geometry) FROM shp_inz_pkt;
DROP TABLE shp_inz_pkt;
