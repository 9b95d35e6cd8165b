SELECT DISTINCT f_arodes.arodes_int_num FROM f_arodes, f_object_measures
WHERE f_object_measures.object_ref = f_arodes.arodes_int_num
AND f_object_measures.plan_year = $
AND (f_object_measures.measure_cd LIKE 'TW%' OR f_object_measures.measure_cd LIKE 'TP%')
ORDER BY f_arodes.order_key
