// Stand-in for com.esri.android.map.MapOnTouchListener of the ArcGIS Runtime for Android (own code, members the app
// calls).
package com.esri.android.map;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * A touch listener for a map (set with setOnTouchListener) that turns touches into single and double taps; a
 * subclass overrides what a tap does. A touch it does not take goes on to the map itself.
 */
public class MapOnTouchListener implements View.OnTouchListener {

	private final GestureDetector gestures;

	public MapOnTouchListener(Context context, MapView view) {
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return onSingleTap(e);
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				return MapOnTouchListener.this.onDoubleTap(e);
			}
		});
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return gestures.onTouchEvent(event);
	}

	public boolean onSingleTap(MotionEvent point) {
		return false;
	}

	public boolean onDoubleTap(MotionEvent point) {
		return false;
	}
}
