// Stand-in for com.esri.android.map.event.OnLongPressListener of the ArcGIS Runtime for Android (own code, members the
// app calls).
package com.esri.android.map.event;

/** Told of a long press on a map, at screen pixels (x, y). */
public interface OnLongPressListener {

	boolean onLongPress(float x, float y);
}
