// Stand-in for com.esri.android.map.Callout of the ArcGIS Runtime for Android (own code, members the app calls).
package com.esri.android.map;

/** The map's pop-up bubble. The app never shows one, so there is nothing to hide. */
public class Callout {

	public void hide() {
	}
}
