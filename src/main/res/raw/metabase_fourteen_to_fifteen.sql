-- survey write mode of vector layers and WMS layer extents
ALTER TABLE layer_vector ADD COLUMN survey_write_mode VARCHAR;
UPDATE layer_vector SET survey_write_mode = 'READ_WRITE' WHERE editable = 1;
CREATE TABLE IF NOT EXISTS wms_server_layer_bounding_box (id INTEGER PRIMARY KEY AUTOINCREMENT, wms_server_layer_id INTEGER, crs INTEGER, min_x VARCHAR, min_y VARCHAR, max_x VARCHAR, max_y VARCHAR);
