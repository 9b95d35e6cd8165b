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
