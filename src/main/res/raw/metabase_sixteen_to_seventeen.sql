-- attributes of monitoring layers
CREATE TABLE IF NOT EXISTS layer_vector_attribute_m (id INTEGER PRIMARY KEY AUTOINCREMENT, layer_vector_id INTEGER, name VARCHAR, column_name VARCHAR, type VARCHAR, length INTEGER, order_key INTEGER, visible BOOLEAN, required BOOLEAN, searchable BOOLEAN);
CREATE TABLE IF NOT EXISTS layer_vector_attribute_dict_m (id INTEGER PRIMARY KEY AUTOINCREMENT, layer_vector_attribute_id INTEGER, value VARCHAR, order_key INTEGER);
CREATE TABLE IF NOT EXISTS layer_vector_group (id INTEGER PRIMARY KEY AUTOINCREMENT, layer_vector_id INTEGER, name VARCHAR);
CREATE TABLE IF NOT EXISTS layer_vector_sync (id INTEGER PRIMARY KEY AUTOINCREMENT, layer_vector_id INTEGER, sync_time VARCHAR);
