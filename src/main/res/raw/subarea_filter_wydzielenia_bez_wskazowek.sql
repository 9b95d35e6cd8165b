SELECT f_arodes.arodes_int_num FROM f_arodes, f_subarea
WHERE f_subarea.arodes_int_num = f_arodes.arodes_int_num
AND NOT EXISTS (SELECT 1 FROM f_arod_cue WHERE f_arod_cue.arodes_int_num = f_arodes.arodes_int_num)
ORDER BY f_arodes.order_key
