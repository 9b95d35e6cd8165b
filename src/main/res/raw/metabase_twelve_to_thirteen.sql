-- WMS servers giving coordinates in y,x order
ALTER TABLE wms_server ADD COLUMN axis_revert BOOLEAN DEFAULT 0;
