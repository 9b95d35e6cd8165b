INSERT INTO wydz_pol (adr_les, id_adres, map_tsl, map_spec, Geometry) SELECT adr_les, id_adres, map_tsl, map_spec, CastToMulti(SetSRID(Geometry, 2180)) FROM wydz_pol_t;
DROP TABLE wydz_pol_t;
