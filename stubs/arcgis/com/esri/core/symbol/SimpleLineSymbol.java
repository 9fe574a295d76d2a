// Stand-in for com.esri.core.symbol.SimpleLineSymbol of the ArcGIS Runtime for Android (own code, members the app
// calls).
package com.esri.core.symbol;

/** A line of a color, a width and a style. */
public class SimpleLineSymbol extends Symbol {

	/**
	 * The Runtime's STYLE also has DASH, DOT and others.
	 */
	public enum STYLE {
		SOLID, DASHDOT
	}

	private final int color;
	private final float width;
	private final STYLE style;

	public SimpleLineSymbol(int color, float width) {
		this(color, width, STYLE.SOLID);
	}

	public SimpleLineSymbol(int color, float width, STYLE style) {
		this.color = color;
		this.width = width;
		this.style = style;
	}
}
