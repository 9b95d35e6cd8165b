package pl.com.norveno.android.libs.mapdata.osm.remote;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Treść zapytania o usługi z danymi dla obszaru.
 */
public final class RequestServicesJsonCreator {

    private RequestServicesJsonCreator() {
    }

    /**
     * @return {"geometry": wkt, "srid": srid}
     */
    public static String createRequest(String wkt, int srid) {
        try {
            JSONObject request = new JSONObject();
            request.put("geometry", wkt);
            request.put("srid", srid);
            return request.toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
