/*
 * Converts dp and sp values to pixels with the display metrics of the given view; at density 2.0,
 * toDip(8, view) returns 16.
 */
package com.lorrilia.gispolling.util;

import android.util.TypedValue;
import android.view.View;

public class DimensionUtil {
	public static float toDip(float value, View view) {

		return TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, value,
				view.getResources().getDisplayMetrics());
	}

	public static float toSP(float value, View view) {

		return TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, value,
				view.getResources().getDisplayMetrics());
	}
}
