// Not an ArcGIS Runtime class: the ArcGIS stand-in's own HTTP and JSON code shared by QueryTask and IdentifyTask.
package com.esri.core.tasks;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.OperatorExportToJson;
import com.esri.core.geometry.OperatorImportFromJson;
import com.esri.core.geometry.SpatialReference;

/** Sends an ArcGIS REST request (f=json) to a service URL and reads its JSON answer. */
public final class RestRequest {

	private RestRequest() {
	}

	/** GETs url + "/" + operation with the given parameters; an ArcGIS "error" answer is thrown. */
	public static JSONObject get(String url, String operation, Map<String, String> params) throws Exception {
		StringBuilder sb = new StringBuilder(url).append('/').append(operation).append("?f=json");
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (e.getValue() != null)
				sb.append('&').append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(sb.toString()).openConnection();
		try {
			int code = conn.getResponseCode();
			InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; in != null && (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			String text = out.toString("UTF-8");
			JSONObject answer = text.startsWith("{") ? JSON.parseObject(text, com.alibaba.fastjson.parser.Feature.OrderedField) : null;
			if (answer == null)
				throw new IOException("HTTP " + code + " from " + sb);
			if (answer.containsKey("error"))
				throw new Exception(answer.getJSONObject("error").getString("message"));
			return answer;
		} finally {
			conn.disconnect();
		}
	}

	/** The REST geometry type name: esriGeometryPoint, esriGeometryPolygon, ... */
	public static String geometryType(Geometry geometry) {
		Geometry.Type type = geometry.getType();
		return "esriGeometry" + (type == Geometry.Type.MultiPoint ? "Multipoint" : type.name());
	}

	public static String toJson(Geometry geometry) {
		return geometry == null ? null : OperatorExportToJson.local().execute(null, geometry);
	}

	/** A wkid when the reference has one, else its well-known text. */
	public static String toJson(SpatialReference sr) {
		if (sr == null)
			return null;
		JSONObject json = new JSONObject();
		if (sr.getID() > 0)
			json.put("wkid", sr.getID());
		else
			json.put("wkt", sr.getText());
		return json.toJSONString();
	}

	public static Geometry toGeometry(JSONObject json) {
		return json == null ? null
				: OperatorImportFromJson.local().execute(Geometry.Type.Unknown, json.toJSONString()).getGeometry();
	}

	/** The attributes in their order; JSON decimals as Double. */
	public static LinkedHashMap<String, Object> toAttributes(JSONObject json) {
		LinkedHashMap<String, Object> attributes = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Object> e : json.entrySet()) {
			Object v = e.getValue();
			attributes.put(e.getKey(), v instanceof BigDecimal ? (Object) ((BigDecimal) v).doubleValue() : v);
		}
		return attributes;
	}
}
