// Stand-in for com.esri.core.tasks.ags.query.QueryTask of the ArcGIS Runtime for Android (own code, members the app
// calls).
package com.esri.core.tasks.ags.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.Field;
import com.esri.core.map.Graphic;
import com.esri.core.tasks.RestRequest;

/** Queries one map-service layer (its URL ends in /MapServer/<layerId>) through the REST "query" operation. */
public class QueryTask {

	private final String url;

	public QueryTask(String url) {
		this.url = url;
	}

	public FeatureSet execute(Query query) throws Exception {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("where", query.where);
		if (query.geometry != null) {
			params.put("geometry", RestRequest.toJson(query.geometry));
			params.put("geometryType", RestRequest.geometryType(query.geometry));
			params.put("spatialRel", "esriSpatialRelIntersects");
		}
		params.put("outFields", query.outFields == null ? null : String.join(",", query.outFields));
		params.put("returnGeometry", String.valueOf(query.returnGeometry));
		params.put("outSR", RestRequest.toJson(query.outSpatialReference));
		JSONObject answer = RestRequest.get(url, "query", params);

		List<Field> fields = new ArrayList<Field>();
		JSONArray jsonFields = answer.getJSONArray("fields");
		for (int i = 0; jsonFields != null && i < jsonFields.size(); i++) {
			JSONObject f = jsonFields.getJSONObject(i);
			fields.add(new Field(f.getString("name"), f.getString("alias")));
		}
		JSONArray features = answer.getJSONArray("features");
		Graphic[] graphics = new Graphic[features.size()];
		for (int i = 0; i < graphics.length; i++) {
			JSONObject f = features.getJSONObject(i);
			graphics[i] = new Graphic(RestRequest.toGeometry(f.getJSONObject("geometry")), null,
					RestRequest.toAttributes(f.getJSONObject("attributes")));
		}
		// The answer's spatial reference is dropped here, whereas the library's FeatureSet also
		// carries the spatial reference of the returned features.
		return new FeatureSet(fields, graphics);
	}
}
