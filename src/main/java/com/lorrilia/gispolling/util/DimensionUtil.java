package com.lorrilia.gispolling.util;

import android.util.TypedValue;
import android.view.View;

public class DimensionUtil {
	/**
	 * Returns pixels for a dp value. For example, 10 at density 2.0 gives 20.
	 */
	public static float toDip(float value, View view) {

		float toDipValue = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, value,
				view.getResources().getDisplayMetrics());

		return toDipValue;
	}

	/**
	 * Same, in sp, so the user's font scale also applies.
	 */
	public static float toSP(float value, View view) {

		float toSPValue = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, value,
				view.getResources().getDisplayMetrics());

		return toSPValue;
	}
}
