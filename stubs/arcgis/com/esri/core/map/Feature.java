// Stand-in for com.esri.core.map.Feature of the ArcGIS Runtime for Android (own code, members the app calls).
package com.esri.core.map;

import java.util.Map;

import com.esri.core.geometry.Geometry;

public interface Feature {

	Geometry getGeometry();

	/** A java.util.HashMap (a LinkedHashMap keeping field order): callers cast it. */
	Map<String, Object> getAttributes();
}
