/*
 * ORMLite mapping of a style row: a name and the style's SLD XML text; map layers point at it
 * through style_id.
 */
package pl.com.norveno.android.libs.mapdata.db.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Styl warstwy zapisany jako SLD.
 */
@DatabaseTable(tableName = "style")
public class Style implements IdentifiableDbObject<Integer> {

    /**
     * Null until the database assigns it on insert.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private Integer id;

    @DatabaseField(columnName = "name")
    private String name;

    @DatabaseField(columnName = "sld_xml")
    private String sldXml;

    /**
     * No-argument constructor ORMLite needs to build objects from rows.
     */
    public Style() {
    }

    /**
     * Id stays null, so the database assigns one when the style is created.
     */
    public Style(String name, String sldXml) {
        this.name = name;
        this.sldXml = sldXml;
    }

    @Override
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSldXml() {
        return sldXml;
    }

    /**
     * Replaces the whole SLD text.
     */
    public void setSldXml(String sldXml) {
        this.sldXml = sldXml;
    }
}
