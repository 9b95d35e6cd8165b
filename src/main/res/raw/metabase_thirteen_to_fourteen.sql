-- searchable attributes and extra HTTP headers of TMS layers
ALTER TABLE layer_vector_attribute ADD COLUMN searchable BOOLEAN DEFAULT 0;
ALTER TABLE layer_tms ADD COLUMN extra_headers VARCHAR;
