// Stand-in for com.esri.android.map.event.OnStatusChangedListener of the ArcGIS Runtime for Android (own code, members
// the app calls).
package com.esri.android.map.event;

/** Told when a map is initialized (source: the map) and when a layer on it is loaded (source: the layer). */
public interface OnStatusChangedListener {

	/**
	 * The STATUS here has only these two values; the ArcGIS Runtime's STATUS also has failure
	 * values such as INITIALIZATION_FAILED and LAYER_LOADING_FAILED.
	 */
	enum STATUS {
		INITIALIZED, LAYER_LOADED
	}

	void onStatusChanged(Object source, STATUS status);
}
