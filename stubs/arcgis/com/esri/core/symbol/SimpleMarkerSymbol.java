// Stand-in for com.esri.core.symbol.SimpleMarkerSymbol of the ArcGIS Runtime for Android (own code, members the app
// calls).
package com.esri.core.symbol;

/** A point drawn as a simple shape of a color and a size. */
public class SimpleMarkerSymbol extends Symbol {

	/**
	 * The Runtime's STYLE has more shapes.
	 */
	public enum STYLE {
		CIRCLE
	}

	private final int color;
	private final int size;
	private final STYLE style;

	public SimpleMarkerSymbol(int color, int size, STYLE style) {
		this.color = color;
		this.size = size;
		this.style = style;
	}
}
