// Stand-in for com.esri.android.map.ags.ArcGISDynamicMapServiceLayer of the ArcGIS Runtime for Android (own code,
// members the app calls).
package com.esri.android.map.ags;

import com.esri.android.map.Layer;

/** A layer of an ArcGIS map service drawn on request (its URL ends in /MapServer). */
public class ArcGISDynamicMapServiceLayer extends Layer {

	/**
	 * The URL is only kept here, with no service contacted and nothing drawn, while the ArcGIS
	 * Runtime's layer fetches the service's metadata and its map images.
	 */
	public ArcGISDynamicMapServiceLayer(String url) {
		super(url);
	}
}
