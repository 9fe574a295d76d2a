// Stand-in for com.esri.android.map.ags.ArcGISTiledMapServiceLayer of the ArcGIS Runtime for Android (own code,
// members the app calls).
package com.esri.android.map.ags;

import com.esri.android.map.Layer;

/** A layer of a cached (tiled) map service at a URL. */
public class ArcGISTiledMapServiceLayer extends Layer {

	/**
	 * The URL is only kept here, with no service contacted, while the ArcGIS Runtime's layer
	 * fetches and draws the service's tiles.
	 */
	public ArcGISTiledMapServiceLayer(String url) {
		super(url);
	}
}
