SELECT PK_UID FROM main.${table} WHERE ${attribute_limit} LIMIT 1;
