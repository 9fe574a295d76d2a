// Part of the back-end replacement (stands in for the ArcGIS Server map services the app queries): answers the
// ArcGIS REST "query" and "identify" operations (f=json) from feature files <SVC>_<layerId>.json.
package stubserver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.OperatorImportFromJson;
import com.esri.core.geometry.OperatorIntersects;
import com.esri.core.table.WhereClause;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Serves .../arcgis/rest/services/<SVC>/MapServer/<layerId>/query (where, geometry, outFields, returnGeometry) and
 * .../arcgis/rest/services/<SVC>/MapServer/identify (geometry, layers, tolerance, mapExtent, imageDisplay). A feature
 * file is a FeatureSet JSON (name, displayFieldName, geometryType, spatialReference, fields, features). Features keep
 * their own spatial reference (the configured map's): nothing is projected. Errors answer {"error":{code,message}}.
 */
public class MapServiceHandler implements HttpHandler {

	private final File featuresDir;

	public MapServiceHandler(File featuresDir) {
		this.featuresDir = featuresDir;
	}

	public void handle(HttpExchange exchange) throws IOException {
		JSONObject answer;
		try {
			Map<String, String> params = params(exchange);
			// "", arcgis, rest, services, <SVC>, MapServer, <layerId>, query | "", ..., MapServer, identify
			String[] path = exchange.getRequestURI().getPath().split("/");
			if (path.length == 8 && path[5].equals("MapServer") && path[7].equals("query"))
				answer = query(layer(path[4], path[6]), params);
			else if (path.length == 7 && path[5].equals("MapServer") && path[6].equals("identify"))
				answer = identify(path[4], params);
			else
				throw new FileNotFoundException(exchange.getRequestURI().getPath());
		} catch (Exception e) {
			JSONObject error = new JSONObject();
			error.put("code", e instanceof FileNotFoundException ? 404 : 400);
			error.put("message", String.valueOf(e.getMessage()));
			answer = new JSONObject();
			answer.put("error", error);
		}
		byte[] body = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private JSONObject query(JSONObject layer, Map<String, String> params) {
		// Only intersection is tested, and any spatialRel or inSR parameter is ignored, unlike
		// ArcGIS Server, which honours spatialRel (for example esriSpatialRelContains).
		Geometry geometry = params.containsKey("geometry") ? geometry(JSON.parseObject(params.get("geometry"))) : null;
		String outFields = params.get("outFields");
		List<String> names = outFields == null || outFields.trim().equals("*") ? null
				: Arrays.asList(outFields.replace(" ", "").split(","));
		// The returnCountOnly, returnIdsOnly, orderByFields and resultRecordCount parameters are
		// never read here, so such a request still gets full features, whereas ArcGIS Server
		// answers with a count, with ids, or with sorted or limited records.
		boolean returnGeometry = !"false".equals(params.get("returnGeometry"));

		JSONArray fields = new JSONArray();
		for (Object f : layer.getJSONArray("fields"))
			if (names == null || names.contains(((JSONObject) f).getString("name")))
				fields.add(f);
		JSONArray features = new JSONArray();
		for (JSONObject feature : found(layer, geometry, params.get("where"))) {
			JSONObject attributes = new JSONObject(true);
			for (Map.Entry<String, Object> e : feature.getJSONObject("attributes").entrySet())
				if (names == null || names.contains(e.getKey()))
					attributes.put(e.getKey(), e.getValue());
			JSONObject f = new JSONObject(true);
			f.put("attributes", attributes);
			if (returnGeometry)
				f.put("geometry", feature.get("geometry"));
			features.add(f);
		}
		JSONObject answer = new JSONObject(true);
		answer.put("displayFieldName", layer.get("displayFieldName"));
		answer.put("geometryType", layer.get("geometryType"));
		answer.put("spatialReference", layer.get("spatialReference"));
		answer.put("fields", fields);
		answer.put("features", features);
		return answer;
	}

	/** The features within tolerance pixels (at the map extent and image size given) of the geometry. */
	private JSONObject identify(String service, Map<String, String> params) throws IOException {
		Geometry geometry = geometry(JSON.parseObject(params.get("geometry")));
		String layers = params.containsKey("layers") ? params.get("layers") : "top";
		double tolerance = Double.parseDouble(params.containsKey("tolerance") ? params.get("tolerance") : "0");
		if (tolerance > 0) {
			String[] extent = params.get("mapExtent").split(",");
			String[] image = params.get("imageDisplay").split(",");
			double d = tolerance * (Double.parseDouble(extent[2]) - Double.parseDouble(extent[0]))
					/ Double.parseDouble(image[0]);
			Envelope box = new Envelope();
			geometry.queryEnvelope(box);
			box.inflate(d, d);
			geometry = box;
		}
		List<String> ids = new ArrayList<String>();
		// A value without ids, such as visible or all, searches every layer file of the service,
		// while ArcGIS Server limits visible to the layers drawn in the map.
		if (layers.contains(":")) {
			ids.addAll(Arrays.asList(layers.substring(layers.indexOf(':') + 1).split(",")));
		} else {
			String[] files = featuresDir.list();
			// Names sort as strings, so with layers=top layer 10 is tried before layer 2, whereas
			// ArcGIS Server picks the top layer by the map's drawing order.
			Arrays.sort(files);
			for (String name : files)
				if (name.startsWith(service + "_") && name.endsWith(".json"))
					ids.add(name.substring(service.length() + 1, name.length() - 5));
		}
		JSONArray results = new JSONArray();
		for (String id : ids) {
			JSONObject layer = layer(service, id);
			String display = layer.getString("displayFieldName");
			for (JSONObject feature : found(layer, geometry, null)) {
				JSONObject attributes = new JSONObject(true);
				for (Map.Entry<String, Object> e : feature.getJSONObject("attributes").entrySet())
					attributes.put(e.getKey(), String.valueOf(e.getValue()));
				JSONObject result = new JSONObject(true);
				result.put("layerId", Integer.valueOf(id));
				result.put("layerName", layer.get("name"));
				result.put("displayFieldName", display);
				result.put("value", attributes.get(display));
				result.put("attributes", attributes);
				result.put("geometryType", layer.get("geometryType"));
				result.put("geometry", feature.get("geometry"));
				results.add(result);
			}
			if (layers.startsWith("top") && !results.isEmpty())
				break;
		}
		JSONObject answer = new JSONObject();
		answer.put("results", results);
		return answer;
	}

	/** The layer's features meeting the geometry (when given) and matching the where clause. */
	private static List<JSONObject> found(JSONObject layer, Geometry geometry, String where) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (Object o : layer.getJSONArray("features")) {
			JSONObject feature = (JSONObject) o;
			if ((geometry == null || OperatorIntersects.local().execute(geometry(feature.getJSONObject("geometry")),
					geometry, null, null)) && WhereClause.matches(where, feature.getJSONObject("attributes")))
				found.add(feature);
		}
		return found;
	}

	private static Geometry geometry(JSONObject json) {
		return OperatorImportFromJson.local().execute(Geometry.Type.Unknown, json.toJSONString()).getGeometry();
	}

	private JSONObject layer(String service, String layerId) throws IOException {
		File file = new File(featuresDir, service + "_" + layerId + ".json");
		if (!file.isFile())
			throw new FileNotFoundException("Layer not found: " + service + "/" + layerId);
		return JSON.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), Feature.OrderedField);
	}

	/** The query string's parameters. */
	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		String text = exchange.getRequestURI().getRawQuery();
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : text == null ? new String[0] : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return params;
	}
}
