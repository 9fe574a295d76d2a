// Stand-in for com.esri.core.symbol.TextSymbol of the ArcGIS Runtime for Android (own code, members the app calls).
package com.esri.core.symbol;

/** A text label of a size and a color. */
public class TextSymbol extends Symbol {

	private final int size;
	private String text;
	private final int color;

	public TextSymbol(int size, String text, int color) {
		this.size = size;
		this.text = text;
		this.color = color;
	}

	public void setText(String text) {
		this.text = text;
	}
}
