// Stand-in for com.esri.core.symbol.SimpleFillSymbol of the ArcGIS Runtime for Android (own code, members the app
// calls).
package com.esri.core.symbol;

/** An area filled with a color (with an alpha and a style) and an outline. */
public class SimpleFillSymbol extends Symbol {

	/**
	 * The Runtime's STYLE has more fill styles than SOLID.
	 */
	public enum STYLE {
		SOLID
	}

	private final int color;
	private int alpha = 255;
	private STYLE style = STYLE.SOLID;
	private SimpleLineSymbol outline;

	public SimpleFillSymbol(int color) {
		this.color = color;
	}

	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}

	public void setStyle(STYLE style) {
		this.style = style;
	}

	public void setOutline(SimpleLineSymbol outline) {
		this.outline = outline;
	}
}
