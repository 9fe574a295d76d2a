// Stand-in for com.esri.android.map.ags.ArcGISLocalTiledLayer of the ArcGIS Runtime for Android (own code, members the
// app calls).
package com.esri.android.map.ags;

import com.esri.android.map.Layer;

/** A layer of a tile cache on the device; its URL is the cache's path as given (e.g. "file:///mnt/sdcard/..."). */
public class ArcGISLocalTiledLayer extends Layer {

	/**
	 * The path is only kept here, with no cache read and no tile drawn, while the ArcGIS Runtime's
	 * layer draws the tiles of that cache.
	 */
	public ArcGISLocalTiledLayer(String path) {
		super(path);
	}
}
