UPDATE main.${table} SET ${attribute_limit};
