// Stand-in for com.esri.core.map.FeatureSet of the ArcGIS Runtime for Android (own code, members the app calls).
package com.esri.core.map;

import java.util.List;

/** The answer of a map-service query: its fields and its features as graphics. */
public class FeatureSet {

	private final List<Field> fields;
	private final Graphic[] graphics;

	public FeatureSet(List<Field> fields, Graphic[] graphics) {
		this.fields = fields;
		this.graphics = graphics;
	}

	public List<Field> getFields() {
		return fields;
	}

	public Graphic[] getGraphics() {
		return graphics;
	}
}
