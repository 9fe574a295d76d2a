// Stand-in for com.esri.core.tasks.identify.IdentifyParameters of the ArcGIS Runtime for Android (own code, members
// the app calls).
package com.esri.core.tasks.identify;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;

/** The parameters of a map-service identify; IdentifyTask sends them. */
public class IdentifyParameters {

	/** Layer modes as the REST "layers" parameter names them. */
	static final String[] LAYER_MODES = { "top", "visible", "all" };

	int tolerance;
	int dpi = 96;
	int layerMode;
	int[] layers;
	Geometry geometry;
	SpatialReference spatialReference;
	int mapHeight;
	int mapWidth;
	Envelope mapExtent;

	public void setTolerance(int tolerance) {
		this.tolerance = tolerance;
	}

	public void setDPI(int dpi) {
		this.dpi = dpi;
	}

	/** 0 top, 1 visible, 2 all. */
	public void setLayerMode(int layerMode) {
		this.layerMode = layerMode;
	}

	public void setLayers(int[] layers) {
		this.layers = layers;
	}

	public void setGeometry(Geometry geometry) {
		this.geometry = geometry;
	}

	public void setSpatialReference(SpatialReference spatialReference) {
		this.spatialReference = spatialReference;
	}

	public void setMapHeight(int mapHeight) {
		this.mapHeight = mapHeight;
	}

	public void setMapWidth(int mapWidth) {
		this.mapWidth = mapWidth;
	}

	public void setMapExtent(Envelope mapExtent) {
		this.mapExtent = mapExtent;
	}
}
