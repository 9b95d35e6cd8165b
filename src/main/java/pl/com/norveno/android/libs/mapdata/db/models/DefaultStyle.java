/*
 * Read-only ORMLite mapping of a default_style row: a named SLD style for layers called layerName,
 * offered when the layer has requiredAttribute. It has no setters, so ORMLite fills the fields
 * when reading rows.
 */
package pl.com.norveno.android.libs.mapdata.db.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Styl domyślny warstwy o danej nazwie, dostępny, gdy warstwa ma wymagany atrybut.
 */
@DatabaseTable(tableName = "default_style")
public class DefaultStyle implements IdentifiableDbObject<Integer> {

    /**
     * Set by the database on insert.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private Integer id;

    @DatabaseField(columnName = "name")
    private String name;

    @DatabaseField(columnName = "description")
    private String description;

    /**
     * Name of the attribute a layer needs for this style to apply.
     */
    @DatabaseField(columnName = "required_attribute")
    private String requiredAttribute;

    @DatabaseField(columnName = "layer_name")
    private String layerName;

    /**
     * Style definition as SLD XML text.
     */
    @DatabaseField(columnName = "sld_xml")
    private String sldXml;

    /**
     * No-argument constructor ORMLite needs to build objects from rows.
     */
    public DefaultStyle() {
    }

    @Override
    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getRequiredAttribute() {
        return requiredAttribute;
    }

    public String getLayerName() {
        return layerName;
    }

    public String getSldXml() {
        return sldXml;
    }
}
