-- WMS servers of one RDLP or forest inspectorate
ALTER TABLE wms_server ADD COLUMN rdlp VARCHAR;
ALTER TABLE wms_server ADD COLUMN nadl VARCHAR;
