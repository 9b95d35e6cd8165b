-- Reference systems of Polish forest data, added when the database lacks them: PL-1992, the four
-- PL-2000 zones, PL-1965 zones and WGS 84 / Pseudo-Mercator.
SELECT InsertEpsgSrid(2180);
SELECT InsertEpsgSrid(2176);
SELECT InsertEpsgSrid(2177);
SELECT InsertEpsgSrid(2178);
SELECT InsertEpsgSrid(2179);
SELECT InsertEpsgSrid(3120);
SELECT InsertEpsgSrid(2172);
SELECT InsertEpsgSrid(2173);
SELECT InsertEpsgSrid(2174);
SELECT InsertEpsgSrid(2175);
SELECT InsertEpsgSrid(3857);
SELECT InsertEpsgSrid(4326);
