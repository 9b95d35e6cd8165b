SELECT DISTINCT f_arodes.arodes_int_num FROM f_arodes, mli_measures
WHERE mli_measures.arodes_int_num = f_arodes.arodes_int_num
AND mli_measures.plan_year = ${date}
AND mli_measures.area_odn > 0
AND EXISTS (SELECT 1 FROM f_arod_storey WHERE f_arod_storey.arodes_int_num = f_arodes.arodes_int_num AND f_arod_storey.storey_cd = 'DRZEW')
ORDER BY f_arodes.order_key
