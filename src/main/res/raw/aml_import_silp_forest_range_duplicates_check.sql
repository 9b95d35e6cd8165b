SELECT s.f_range_adress FROM ${dbAlias}.f_forest_range s JOIN main.f_forest_range m ON m.f_range_adress = s.f_range_adress LIMIT 1;
