/*
 * Turns tCloud's JSON answers into model objects. parseResponse builds the list of services with
 * their data and layer-list paths. parseLayers builds the layers of one service and chooses the
 * vector subtype by each layer's type field. A required key missing from the JSON ends the parse
 * with a JSONException.
 */
package pl.com.norveno.android.tcloud;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector.LayerVectorType;

/**
 * Reads tCloud's JSON answers.
 * <p>
 * Services: {"services":[{"name":"...","getDataPath":"/...","getCapabilitiesPath":"/..."}]}.<br>
 * Layers of a service: {"layers":[{"name":"...","title":"...","description":"...","size":123,
 * "type":"vector","geometryType":"POLYGON"}]}.
 * </p>
 */
public class TCloudServiceParser {

	public TCloudServiceResponse parseResponse(JSONObject response) throws JSONException {
		TCloudServiceResponse result = new TCloudServiceResponse();
		// getJSONArray throws JSONException when the key is missing, so an answer without services
		// fails instead of giving an empty list.
		JSONArray services = response.getJSONArray("services");
		for (int i = 0; i < services.length(); i++) {
			JSONObject s = services.getJSONObject(i);
			// The name is required; isNull is true for a missing key as well as for a JSON null,
			// so in either case the path becomes null.
			result.getServiceList().add(new TCloudServiceResponse.TCloudService(s.getString("name"),
					s.isNull("getDataPath") ? null : s.getString("getDataPath"),
					s.isNull("getCapabilitiesPath") ? null : s.getString("getCapabilitiesPath")));
		}
		return result;
	}

	/**
	 * Layers of one service, from the answer to its capabilities (layer list) address.
	 */
	public List<TCloudServiceLayer> parseLayers(JSONObject response) throws JSONException {
		List<TCloudServiceLayer> result = new ArrayList<TCloudServiceLayer>();
		JSONArray layers = response.getJSONArray("layers");
		for (int i = 0; i < layers.length(); i++) {
			JSONObject l = layers.getJSONObject(i);
			String name = l.getString("name");
			// Optional keys fall back: the title to the layer name, the description to empty and
			// the size to 0.
			String title = l.optString("title", name);
			String description = l.optString("description", "");
			long size = l.optLong("size", 0);
			// A missing type gives an empty string here, so the layer becomes a plain one; a
			// vector layer needs geometryType to be an exact LayerVectorType constant name, or
			// valueOf throws IllegalArgumentException rather than JSONException.
			if ("vector".equals(l.optString("type")))
				result.add(new TCloudVectorServiceLayer(name, title, description, size,
						LayerVectorType.valueOf(l.getString("geometryType"))));
			else
				result.add(new TCloudServiceLayer(name, title, description, size));
		}
		return result;
	}
}
