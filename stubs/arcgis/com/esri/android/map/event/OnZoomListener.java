// Stand-in for com.esri.android.map.event.OnZoomListener of the ArcGIS Runtime for Android (own code, members the app
// calls).
package com.esri.android.map.event;

/** Told before and after a map zooms about the screen pixel (pivotX, pivotY) by factor (2 = twice as large). */
public interface OnZoomListener {

	void preAction(float pivotX, float pivotY, double factor);

	void postAction(float pivotX, float pivotY, double factor);
}
