// Stand-in for com.esri.core.map.FeatureResult of the ArcGIS Runtime for Android (own code, members the app calls).
package com.esri.core.map;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The features a feature table query found; elements are Feature objects. */
public class FeatureResult implements Iterable<Object> {

	private final String displayFieldName;
	private final List<Object> features;

	public FeatureResult(String displayFieldName, List<? extends Feature> features) {
		this.displayFieldName = displayFieldName;
		this.features = new ArrayList<Object>(features);
	}

	/** "" for a shapefile table, which has no display field. */
	public String getDisplayFieldName() {
		return displayFieldName;
	}

	public long featureCount() {
		return features.size();
	}

	public Iterator<Object> iterator() {
		return features.iterator();
	}
}
