// Stand-in for com.esri.android.map.event.OnSingleTapListener of the ArcGIS Runtime for Android (own code, members the
// app calls).
package com.esri.android.map.event;

/** Told of a single tap on a map, at screen pixels (x, y). */
public interface OnSingleTapListener {

	void onSingleTap(float x, float y);
}
