SELECT DISTINCT f_arodes.arodes_int_num FROM f_arodes, c_wood_head, c_wood_pos
WHERE c_wood_head.arodes_int_num = f_arodes.arodes_int_num
AND c_wood_pos.stock_nr = c_wood_head.stock_nr
AND c_wood_pos.stock_qty > 0
AND c_wood_head.wood_dat < '${date}'
ORDER BY f_arodes.order_key
