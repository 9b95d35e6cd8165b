DROP TABLE IF EXISTS shp_oddz_pol;
CREATE VIRTUAL TABLE shp_oddz_pol USING VirtualShape('${path}/oddz_pol', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS oddz_pol (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, adr_les TEXT, id_adres INTEGER);
SELECT AddGeometryColumn('oddz_pol', 'Geometry', 2180, 'MULTIPOLYGON', 'XY') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'oddz_pol');
SELECT CreateSpatialIndex('oddz_pol', 'Geometry') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'oddz_pol' AND spatial_index_enabled = 1);
INSERT INTO oddz_pol (adr_les, id_adres, Geometry) SELECT adr_les, id_adres, CastToMulti(Geometry) FROM shp_oddz_pol;
DROP TABLE shp_oddz_pol;
