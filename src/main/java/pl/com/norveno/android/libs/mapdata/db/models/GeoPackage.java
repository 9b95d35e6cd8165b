package pl.com.norveno.android.libs.mapdata.db.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;

import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Plik GeoPackage z warstwami rastrowymi. Nazwa pliku jest względna wobec katalogu projektu, gdy
 * plik leży w projekcie, albo jest pełną ścieżką pliku zewnętrznego.
 */
@DatabaseTable(tableName = "geopackage")
public class GeoPackage implements IdentifiableDbObject<Integer> {

    @DatabaseField(columnName = "id", generatedId = true)
    private Integer id;

    @DatabaseField(columnName = "db_name")
    private String dbName;

    public GeoPackage() {
    }

    @Override
    public Integer getId() {
        return id;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    /**
     * A local GeoPackage is named by its file name alone and lies in the current project's folder.
     */
    public boolean isGpkgLocal() {
        return dbName != null && !new File(dbName).isAbsolute();
    }

    public File getDbFile() {
        if (isGpkgLocal()) {
            AppProperties properties = AppProperties.getInstance();
            return new File(new File(properties.getProjectsPath(), properties.getCurrentProjectName()), dbName);
        }
        return new File(dbName);
    }
}
