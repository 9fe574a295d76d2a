// Stand-in for com.esri.core.renderer.SimpleRenderer of the ArcGIS Runtime for Android (own code, members the app
// calls).
package com.esri.core.renderer;

import com.esri.core.symbol.Symbol;

/** Draws every graphic of a layer that has no symbol of its own with one symbol. */
public class SimpleRenderer {

	private final Symbol symbol;

	public SimpleRenderer(Symbol symbol) {
		this.symbol = symbol;
	}
}
