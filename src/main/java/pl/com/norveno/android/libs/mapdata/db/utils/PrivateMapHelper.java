package pl.com.norveno.android.libs.mapdata.db.utils;

import java.sql.SQLException;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Map;

/**
 * Mapy prywatne: mapy aplikacji (np. podglądy) niewidoczne na liście map.
 */
public final class PrivateMapHelper {

    private PrivateMapHelper() {
    }

    /**
     * @return the private map of the name, or null when there is none
     */
    public static Map getPrivateMapWithName(MetaDatabaseHelper helper, String name) throws SQLException {
        return helper.<Map, Integer>getDaoFor(Map.class).queryBuilder().where().eq("private", true).and()
                .eq("name", name).queryForFirst();
    }
}
