// Stand-in for com.esri.core.symbol.Symbol of the ArcGIS Runtime for Android (own code, members the app calls).
package com.esri.core.symbol;

/** The base of the symbols: plain holders of how a graphic would be drawn. */
public abstract class Symbol implements Cloneable {

	/** A copy of this symbol, so a graphics layer keeps the symbol as it was when the graphic was added. */
	public Symbol copy() {
		try {
			return (Symbol) clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
