// Stand-in for com.esri.core.symbol.PictureMarkerSymbol of the ArcGIS Runtime for Android (own code, members the app
// calls).
package com.esri.core.symbol;

import android.graphics.drawable.Drawable;

/** A point drawn as a picture, of the picture's size, shifted by an offset in pixels. */
public class PictureMarkerSymbol extends Symbol {

	private final Drawable drawable;
	private float offsetX;
	private float offsetY;

	public PictureMarkerSymbol(Drawable drawable) {
		this.drawable = drawable;
	}

	public float getWidth() {
		return drawable.getIntrinsicWidth();
	}

	public float getHeight() {
		return drawable.getIntrinsicHeight();
	}

	public void setOffsetX(float offsetX) {
		this.offsetX = offsetX;
	}

	public void setOffsetY(float offsetY) {
		this.offsetY = offsetY;
	}
}
