DROP TABLE IF EXISTS shp_les_pol;
CREATE VIRTUAL TABLE shp_les_pol USING VirtualShape('${path}/les_pol', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS les_pol (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, adr_les TEXT, nzw_les TEXT);
SELECT AddGeometryColumn('les_pol', 'Geometry', 2180, 'MULTIPOLYGON', 'XY') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'les_pol');
SELECT CreateSpatialIndex('les_pol', 'Geometry') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'les_pol' AND spatial_index_enabled = 1);
INSERT INTO les_pol (adr_les, nzw_les, Geometry) SELECT adr_les, nzw_les, CastToMulti(Geometry) FROM shp_les_pol;
DROP TABLE shp_les_pol;
