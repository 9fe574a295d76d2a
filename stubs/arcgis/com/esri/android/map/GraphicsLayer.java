// Stand-in for com.esri.android.map.GraphicsLayer of the ArcGIS Runtime for Android (own code, members the app calls).
package com.esri.android.map;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;
import com.esri.core.renderer.SimpleRenderer;

/**
 * A layer of graphics, each under an id (unique among all layers). A graphic is kept as it was when added: its
 * geometry and symbol are copied, so changing them later changes nothing on the layer.
 */
public class GraphicsLayer extends Layer {

	private static final AtomicInteger NEXT_ID = new AtomicInteger();

	private final Map<Integer, Graphic> graphics = new LinkedHashMap<Integer, Graphic>();
	private SimpleRenderer renderer;

	public GraphicsLayer() {
		super("");
	}

	public synchronized int addGraphic(Graphic graphic) {
		int id = NEXT_ID.incrementAndGet();
		graphics.put(id, snapshot(graphic));
		return id;
	}

	/** Replaces the graphic under id; an unknown id changes nothing. */
	public synchronized void updateGraphic(int id, Graphic graphic) {
		if (graphics.containsKey(id))
			graphics.put(id, snapshot(graphic));
	}

	/** Removes the graphic under id; an unknown id changes nothing. */
	public synchronized void removeGraphic(int id) {
		graphics.remove(id);
	}

	public synchronized void removeAll() {
		graphics.clear();
	}

	/**
	 * The renderer is only stored here and nothing reads it, while in the ArcGIS Runtime it draws
	 * the layer's graphics that carry no symbol of their own.
	 */
	public void setRenderer(SimpleRenderer renderer) {
		this.renderer = renderer;
	}

	/**
	 * The ids of the graphics whose geometry lies within tolerance pixels of the screen point (x, y) of the map the
	 * layer is on, in the order they were added; none when the layer is on no map or the map has no extent yet.
	 */
	public synchronized int[] getGraphicIDs(float x, float y, int tolerance) {
		Point p = map == null ? null : map.toMapPoint(x, y);
		if (p == null)
			return new int[0];
		double d = Math.max(tolerance, 1) * map.getResolution();
		Envelope near = new Envelope(p.getX() - d, p.getY() - d, p.getX() + d, p.getY() + d);
		List<Integer> hits = new ArrayList<Integer>();
		for (Map.Entry<Integer, Graphic> e : graphics.entrySet()) {
			if (e.getValue().getGeometry() != null && !GeometryEngine.disjoint(e.getValue().getGeometry(), near, null))
				hits.add(e.getKey());
		}
		int[] ids = new int[hits.size()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = hits.get(i);
		return ids;
	}

	private static Graphic snapshot(Graphic g) {
		return new Graphic(g.getGeometry() == null ? null : g.getGeometry().copy(),
				g.getSymbol() == null ? null : g.getSymbol().copy(), g.getAttributes());
	}
}
