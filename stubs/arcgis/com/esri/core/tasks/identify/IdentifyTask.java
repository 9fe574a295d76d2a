// Stand-in for com.esri.core.tasks.identify.IdentifyTask of the ArcGIS Runtime for Android (own code, members the app
// calls).
package com.esri.core.tasks.identify;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.esri.core.geometry.Envelope;
import com.esri.core.tasks.RestRequest;

/** Identifies features of a map service (its URL ends in /MapServer) through the REST "identify" operation. */
public class IdentifyTask {

	private final String url;

	public IdentifyTask(String url) {
		this.url = url;
	}

	public IdentifyResult[] execute(IdentifyParameters p) throws Exception {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("geometry", RestRequest.toJson(p.geometry));
		params.put("geometryType", RestRequest.geometryType(p.geometry));
		params.put("sr", RestRequest.toJson(p.spatialReference));
		StringBuilder layers = new StringBuilder(IdentifyParameters.LAYER_MODES[p.layerMode]);
		for (int i = 0; p.layers != null && i < p.layers.length; i++)
			layers.append(i == 0 ? ':' : ',').append(p.layers[i]);
		params.put("layers", layers.toString());
		params.put("tolerance", String.valueOf(p.tolerance));
		Envelope e = p.mapExtent;
		params.put("mapExtent", e.getXMin() + "," + e.getYMin() + "," + e.getXMax() + "," + e.getYMax());
		params.put("imageDisplay", p.mapWidth + "," + p.mapHeight + "," + p.dpi);
		params.put("returnGeometry", "true");
		JSONArray results = RestRequest.get(url, "identify", params).getJSONArray("results");

		IdentifyResult[] identifyResults = new IdentifyResult[results.size()];
		for (int i = 0; i < identifyResults.length; i++) {
			JSONObject r = results.getJSONObject(i);
			identifyResults[i] = new IdentifyResult(r.getString("layerName"), r.getString("displayFieldName"),
					RestRequest.toAttributes(r.getJSONObject("attributes")),
					RestRequest.toGeometry(r.getJSONObject("geometry")));
		}
		return identifyResults;
	}
}
