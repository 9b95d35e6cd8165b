-- the regeneration layer's style offered as its default
INSERT INTO default_style (name, description, required_attribute, layer_name, sld_xml) SELECT name, 'Odnowienia', NULL, 'odnowienia', sld_xml FROM style WHERE name = 'pom_odnowienia' AND NOT EXISTS (SELECT 1 FROM default_style WHERE layer_name = 'odnowienia');
