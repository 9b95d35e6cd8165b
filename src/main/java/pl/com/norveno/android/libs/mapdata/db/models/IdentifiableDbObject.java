package pl.com.norveno.android.libs.mapdata.db.models;

import java.io.Serializable;

/**
 * Encja bazy meta z identyfikatorem. Entities are Serializable so that screens can hand them on in
 * intents and saved state; their lazy collections are not carried.
 */
public interface IdentifiableDbObject<ID> extends Serializable {
    ID getId();
}
