// Stand-in for com.esri.android.map.Layer of the ArcGIS Runtime for Android (own code, members the app calls).
package com.esri.android.map;

import java.util.concurrent.atomic.AtomicLong;

/** A layer of a map: a name, the URL or path of its data ("" for none) and whether it is visible. */
public abstract class Layer {

	private static final AtomicLong NEXT_ID = new AtomicLong();

	final long id = NEXT_ID.incrementAndGet();
	/** The map the layer is on, or null. */
	MapView map;
	private final String url;
	private String name = "";
	private boolean visible = true;

	protected Layer(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/** Releases the layer: it leaves the map it is on. */
	public void recycle() {
		if (map != null)
			map.removeLayer(this);
	}
}
