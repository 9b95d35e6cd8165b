-- images of survey objects
CREATE TABLE IF NOT EXISTS images (image_id INTEGER PRIMARY KEY AUTOINCREMENT, layer TEXT, geometry_guid TEXT, description TEXT, image BLOB, thumbnail BLOB);
