package pl.com.norveno.android.libs.mapdata.db.models;

/**
 * Encja bazy meta z identyfikatorem.
 */
public interface IdentifiableDbObject<ID> {
    ID getId();
}
