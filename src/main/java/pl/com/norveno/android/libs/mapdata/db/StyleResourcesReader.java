package pl.com.norveno.android.libs.mapdata.db;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;

import pl.com.norveno.android.libs.mapdata.db.models.StyleResource;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Zasoby stylów (czcionki symboli) zapisane w bazie meta.
 */
public final class StyleResourcesReader {

    private static final String RESOURCES_DIR = "_style_resources";

    private StyleResourcesReader() {
    }

    /**
     * Writes the named resource to a file next to the project's caches (once) and gives the file.
     *
     * @return the file, or null when the meta database has no such resource or can't be read
     */
    public static File getFontFile(MetaDatabaseHelper helper, String fileName) {
        File file = new File(AppProperties.getInstance().getCachePath() + RESOURCES_DIR, fileName);
        if (file.exists()) {
            return file;
        }
        StyleResource resource;
        try {
            resource = helper.<StyleResource, String>getDaoFor(StyleResource.class).queryForId(fileName);
        } catch (SQLException e) {
            return null;
        }
        if (resource == null || resource.getData() == null) {
            return null;
        }
        file.getParentFile().mkdirs();
        File tmp = null;
        try {
            tmp = File.createTempFile("res" + fileName, ".tmp", file.getParentFile());
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(resource.getData());
                out.getFD().sync();
            }
        } catch (IOException e) {
            if (tmp != null) {
                tmp.delete();
            }
            return null;
        }
        if (!tmp.renameTo(file)) {
            tmp.delete();
            return file.exists() ? file : null;
        }
        return file;
    }
}
