-- three enlarged levels above the last level a tile server gives
UPDATE layer_tms SET virtual_zoom_max = zoom_max + 3 WHERE virtual_zoom_max IS NULL OR virtual_zoom_max < zoom_max;
UPDATE layer_wmts SET virtual_zoom_max = zoom_max + 3 WHERE virtual_zoom_max IS NULL OR virtual_zoom_max < zoom_max;
