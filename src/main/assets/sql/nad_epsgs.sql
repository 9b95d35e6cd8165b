-- Reference systems of Polish forest data, added when the database lacks them: PL-1992, the four
-- PL-2000 zones, PL-1965 zones and WGS 84 / Pseudo-Mercator.
SELECT InsertEpsgSrid(2180) WHERE NOT EXISTS (SELECT 1 FROM spatial_ref_sys WHERE srid = 2180);
SELECT InsertEpsgSrid(2176) WHERE NOT EXISTS (SELECT 1 FROM spatial_ref_sys WHERE srid = 2176);
SELECT InsertEpsgSrid(2177) WHERE NOT EXISTS (SELECT 1 FROM spatial_ref_sys WHERE srid = 2177);
SELECT InsertEpsgSrid(2178) WHERE NOT EXISTS (SELECT 1 FROM spatial_ref_sys WHERE srid = 2178);
SELECT InsertEpsgSrid(2179) WHERE NOT EXISTS (SELECT 1 FROM spatial_ref_sys WHERE srid = 2179);
SELECT InsertEpsgSrid(3120) WHERE NOT EXISTS (SELECT 1 FROM spatial_ref_sys WHERE srid = 3120);
SELECT InsertEpsgSrid(2172) WHERE NOT EXISTS (SELECT 1 FROM spatial_ref_sys WHERE srid = 2172);
SELECT InsertEpsgSrid(2173) WHERE NOT EXISTS (SELECT 1 FROM spatial_ref_sys WHERE srid = 2173);
SELECT InsertEpsgSrid(2174) WHERE NOT EXISTS (SELECT 1 FROM spatial_ref_sys WHERE srid = 2174);
SELECT InsertEpsgSrid(2175) WHERE NOT EXISTS (SELECT 1 FROM spatial_ref_sys WHERE srid = 2175);
SELECT InsertEpsgSrid(3857) WHERE NOT EXISTS (SELECT 1 FROM spatial_ref_sys WHERE srid = 3857);
SELECT InsertEpsgSrid(4326) WHERE NOT EXISTS (SELECT 1 FROM spatial_ref_sys WHERE srid = 4326);
-- Datum shift of GPS positions (DatumShifter): Helmert parameters in proj's towgs84 units (metres,
-- arc seconds, ppm) from the GPS datum to a project datum; t0 is their reference epoch. ITRF2008
-- (1061) to ETRS89 (6258) as realised in Poland by ETRF2000: EPSG transformation 7951
-- (EUREF, position vector) at epoch 2000.0.
CREATE TABLE IF NOT EXISTS transf_params (from_epsg INTEGER, to_epsg INTEGER, t0 DOUBLE, tx DOUBLE, ty DOUBLE, tz DOUBLE, rx DOUBLE, ry DOUBLE, rz DOUBLE, ds DOUBLE);
INSERT INTO transf_params (from_epsg, to_epsg, t0, tx, ty, tz, rx, ry, rz, ds) SELECT 1061, 6258, 2000.0, 0.0521, 0.0493, -0.0585, 0.000891, 0.00539, -0.008712, 0.00134 WHERE NOT EXISTS (SELECT 1 FROM transf_params WHERE from_epsg = 1061 AND to_epsg = 6258);
