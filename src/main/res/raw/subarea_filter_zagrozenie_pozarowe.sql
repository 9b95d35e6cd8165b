SELECT DISTINCT f_arodes.arodes_int_num FROM f_arodes, f_storey_species
WHERE f_storey_species.arodes_int_num = f_arodes.arodes_int_num
AND f_storey_species.storey_cd = 'DRZEW'
AND f_storey_species.species_rank_order = 1
AND f_storey_species.species_cd = 'SO'
AND f_storey_species.species_age <= 40
ORDER BY f_arodes.order_key
