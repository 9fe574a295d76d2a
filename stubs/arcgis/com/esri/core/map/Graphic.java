// Stand-in for com.esri.core.map.Graphic of the ArcGIS Runtime for Android (own code, members the app calls).
package com.esri.core.map;

import java.util.LinkedHashMap;
import java.util.Map;

import com.esri.core.geometry.Geometry;
import com.esri.core.symbol.Symbol;

/** A geometry with a symbol and attributes; the attributes are copied, in their order. */
public class Graphic implements Feature {

	private final Geometry geometry;
	private final Symbol symbol;
	private final LinkedHashMap<String, Object> attributes = new LinkedHashMap<String, Object>();

	public Graphic(Geometry geometry, Symbol symbol) {
		this(geometry, symbol, null);
	}

	public Graphic(Geometry geometry, Symbol symbol, Map<String, Object> attributes) {
		this.geometry = geometry;
		this.symbol = symbol;
		if (attributes != null)
			this.attributes.putAll(attributes);
	}

	public Geometry getGeometry() {
		return geometry;
	}

	public Symbol getSymbol() {
		return symbol;
	}

	public Map<String, Object> getAttributes() {
		return attributes;
	}

	public String[] getAttributeNames() {
		return attributes.keySet().toArray(new String[0]);
	}

	public Object getAttributeValue(String name) {
		return attributes.get(name);
	}
}
