// Stand-in for com.esri.android.map.MapView of the ArcGIS Runtime for Android (own code, members the app calls).
package com.esri.android.map;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.esri.android.map.event.OnLongPressListener;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnZoomListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;

/**
 * A map: a plain view group holding layers, a spatial reference and the part of the map it shows, a center and a
 * resolution (map units per pixel) fitted to the view's size. It draws only a plain background. A tap, a long press,
 * a double tap (zoom in) and a drag (pan) on it are handed to its listeners; the status listener hears when the map is
 * first laid out with an extent (INITIALIZED) and of each layer loaded then or later (LAYER_LOADED).
 */
public class MapView extends FrameLayout {

	/** Screen pixels per inch used for the scale, and meters per inch. */
	private static final double DPI = 96, INCH = 0.0254;

	private final List<Layer> layers = new ArrayList<Layer>();
	private final Callout callout = new Callout();
	private SpatialReference spatialReference;
	private double centerX, centerY;
	/** Map units per pixel; 0 until an extent is set. */
	private double resolution;
	/** An extent set before the view had a size; fitted when it gets one. */
	private Envelope pendingExtent;
	private boolean initialized, recycled;
	private OnSingleTapListener onSingleTapListener;
	private OnLongPressListener onLongPressListener;
	private OnZoomListener onZoomListener;
	private OnStatusChangedListener onStatusChangedListener;
	private final GestureDetector gestures;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.rgb(0xF0, 0xF0, 0xF0));
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (onSingleTapListener != null)
					onSingleTapListener.onSingleTap(e.getX(), e.getY());
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				if (onLongPressListener != null)
					onLongPressListener.onLongPress(e.getX(), e.getY());
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				zoomin();
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				centerX += dx * resolution;
				centerY -= dy * resolution;
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestures.onTouchEvent(event);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (pendingExtent != null && w > 0 && h > 0) {
			Envelope e = pendingExtent;
			pendingExtent = null;
			setExtent(e);
		}
	}

	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	/** The map's spatial reference: that of its layers' data (the app's configured projection). */
	public void setSpatialReference(SpatialReference spatialReference) {
		this.spatialReference = spatialReference;
	}

	public Layer[] getLayers() {
		return layers.toArray(new Layer[0]);
	}

	public Layer getLayer(int index) {
		return layers.get(index);
	}

	public Layer getLayerByID(long id) {
		for (Layer layer : layers) {
			if (layer.id == id)
				return layer;
		}
		return null;
	}

	/** Puts the layer on top of the others (a layer already on this map stays where it is); returns its index. */
	public int addLayer(Layer layer) {
		if (layer.map != this) {
			if (layer.map != null)
				layer.map.removeLayer(layer);
			layer.map = this;
			layers.add(layer);
			if (initialized && onStatusChangedListener != null)
				onStatusChangedListener.onStatusChanged(layer, OnStatusChangedListener.STATUS.LAYER_LOADED);
		}
		return layers.indexOf(layer);
	}

	public void removeLayer(Layer layer) {
		if (layers.remove(layer))
			layer.map = null;
	}

	public void removeAll() {
		for (Layer layer : layers)
			layer.map = null;
		layers.clear();
	}

	/**
	 * Here recycle only takes the layers off and marks the map, and the map still works
	 * afterwards; the ArcGIS Runtime's recycle releases the map view's resources, and it is meant
	 * for the activity's onDestroy.
	 */
	public void recycle() {
		removeAll();
		recycled = true;
	}

	public boolean isRecycled() {
		return recycled;
	}

	public Callout getCallout() {
		return callout;
	}

	/** Shows the envelope of the geometry, whole and centered; one of no size is centered at the present scale. */
	public void setExtent(Geometry geometry) {
		Envelope e = new Envelope();
		geometry.queryEnvelope(e);
		if (e.isEmpty())
			return;
		centerX = e.getCenterX();
		centerY = e.getCenterY();
		if (getWidth() == 0 || getHeight() == 0) {
			pendingExtent = e;
			return;
		}
		double r = Math.max(e.getWidth() / getWidth(), e.getHeight() / getHeight());
		if (r > 0)
			resolution = r;
		else if (resolution == 0)
			resolution = 1;
		// Here the map counts as initialized at its first fitted extent, and every layer counts as
		// loaded at once; in the ArcGIS Runtime the map initializes once its first layer has
		// loaded, taking that layer's spatial reference and extent.
		if (!initialized) {
			initialized = true;
			if (onStatusChangedListener != null) {
				onStatusChangedListener.onStatusChanged(this, OnStatusChangedListener.STATUS.INITIALIZED);
				for (Layer layer : getLayers())
					onStatusChangedListener.onStatusChanged(layer, OnStatusChangedListener.STATUS.LAYER_LOADED);
			}
		}
	}

	/** The part of the map shown (or the extent waiting for the view's size); null before any extent is set. */
	public Polygon getExtent() {
		Envelope e = pendingExtent;
		if (resolution > 0 && getWidth() > 0) {
			double dx = getWidth() / 2.0 * resolution, dy = getHeight() / 2.0 * resolution;
			e = new Envelope(centerX - dx, centerY - dy, centerX + dx, centerY + dy);
		}
		if (e == null)
			return null;
		Polygon polygon = new Polygon();
		polygon.addEnvelope(e, false);
		return polygon;
	}

	/** Map units per pixel, 0 before an extent is set. */
	public double getResolution() {
		return resolution;
	}

	public double getScale() {
		return resolution * DPI / INCH;
	}

	public void zoomToScale(Point center, double scale) {
		centerX = center.getX();
		centerY = center.getY();
		zoomTo(scale * INCH / DPI);
	}

	public void zoomin() {
		zoomTo(resolution / 2);
	}

	public void zoomout() {
		zoomTo(resolution * 2);
	}

	private void zoomTo(double newResolution) {
		if (resolution == 0 || newResolution <= 0) {
			resolution = newResolution;
			return;
		}
		double factor = resolution / newResolution;
		if (onZoomListener != null)
			onZoomListener.preAction(getWidth() / 2f, getHeight() / 2f, factor);
		resolution = newResolution;
		if (onZoomListener != null)
			onZoomListener.postAction(getWidth() / 2f, getHeight() / 2f, factor);
	}

	/**
	 * animated is ignored, so the center jumps at once, while the ArcGIS Runtime pans the map
	 * there smoothly when it is true.
	 */
	public void centerAt(Point center, boolean animated) {
		centerX = center.getX();
		centerY = center.getY();
	}

	/** The map point at screen pixel (x, y); null before an extent is set. */
	public Point toMapPoint(float x, float y) {
		if (resolution == 0)
			return null;
		return new Point(centerX + (x - getWidth() / 2.0) * resolution, centerY - (y - getHeight() / 2.0) * resolution);
	}

	public Point toMapPoint(Point screenPoint) {
		return toMapPoint((float) screenPoint.getX(), (float) screenPoint.getY());
	}

	/** The screen pixel of a map point; null before an extent is set. */
	public Point toScreenPoint(Point mapPoint) {
		if (resolution == 0)
			return null;
		return new Point(getWidth() / 2.0 + (mapPoint.getX() - centerX) / resolution,
				getHeight() / 2.0 - (mapPoint.getY() - centerY) / resolution);
	}

	/** The map's center and resolution, as "x,y,resolution". */
	public String retainState() {
		return centerX + "," + centerY + "," + resolution;
	}

	public void setOnSingleTapListener(OnSingleTapListener listener) {
		this.onSingleTapListener = listener;
	}

	public void setOnLongPressListener(OnLongPressListener listener) {
		this.onLongPressListener = listener;
	}

	public void setOnZoomListener(OnZoomListener listener) {
		this.onZoomListener = listener;
	}

	public void setOnStatusChangedListener(OnStatusChangedListener listener) {
		this.onStatusChangedListener = listener;
	}
}
