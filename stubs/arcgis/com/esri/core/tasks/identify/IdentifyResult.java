// Stand-in for com.esri.core.tasks.identify.IdentifyResult of the ArcGIS Runtime for Android (own code, members the
// app calls).
package com.esri.core.tasks.identify;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.esri.core.geometry.Geometry;

/** One feature an identify found: its layer, display field, attributes (in field order) and geometry. */
public class IdentifyResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String layerName;
	private final String displayFieldName;
	private final HashMap<String, Object> attributes;
	private final Geometry geometry;

	public IdentifyResult(String layerName, String displayFieldName, Map<String, Object> attributes, Geometry geometry) {
		this.layerName = layerName;
		this.displayFieldName = displayFieldName;
		this.attributes = new LinkedHashMap<String, Object>(attributes);
		this.geometry = geometry;
	}

	public String getLayerName() {
		return layerName;
	}

	public String getDisplayFieldName() {
		return displayFieldName;
	}

	public Map<String, Object> getAttributes() {
		return attributes;
	}

	public Geometry getGeometry() {
		return geometry;
	}
}
