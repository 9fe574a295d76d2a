/*
 * Builds the main map as an ArcGIS MapView subclass that adds its own layers and two overlay
 * buttons in the constructor. The static initializeMapLayers reads the app Config and stacks the
 * base, configured and highlight layers in a fixed order, and the constructor then puts a private
 * GraphicsLayer for the location marker on top. Location fixes come in through setLocation from
 * any thread and are kept in a volatile field, while drawing and zooming are posted to the main
 * looper. Long presses and the analysis toggle act on state kept by MainActivity, not by this
 * view.
 */
package com.lorrilia.gispolling;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.Layer;
import com.esri.android.map.MapView;
import com.esri.android.map.ags.ArcGISDynamicMapServiceLayer;
import com.esri.android.map.ags.ArcGISLocalTiledLayer;
import com.esri.android.map.ags.ArcGISTiledMapServiceLayer;
import com.esri.android.map.event.OnLongPressListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.lorrilia.gispolling.core.Config;
import com.lorrilia.gispolling.core.LayerConfig;

/**
 * The main screen's map (R.id.gisMap in main_page). It shows the configured layers and the device's location, hands
 * a long press to MainActivity.LongPressMapEnvent (identify) and has the analysis button, which switches
 * MainActivity.isanlyse: on, an identified feature opens its analysis page instead of its attributes, and the layers
 * button, which opens the layer panel (GisLayerController).
 */
public class GisMapView extends MapView implements OnLongPressListener {

	/** Told when the map's window gains focus. */
	public interface OnWindowFocusChanged {
		void onWindowFocusChanged(MapView map);
	}

	private static final String TAG = "GisMapView";

	/**
	 * Root shared by the base-map and label services; initializeMapLayers appends each service
	 * path to it.
	 */
	private static final String TIANDITU = "http://t0.tianditu.com/";

	/** The buttons' distance (dp) from the bottom of the map while no popup covers it. */
	public int offsetY = 10;

	public Button btnAnalysis;

	/**
	 * Bound to the main looper so that setLocation and setScale can be called from a location
	 * thread while the graphics and the zoom still run on the UI thread.
	 */
	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	/**
	 * Holds only the current location marker. It is added after initializeMapLayers, so it sits
	 * above every configured layer and above gclayer.
	 */
	private final GraphicsLayer locationLayer = new GraphicsLayer();
	private final SimpleMarkerSymbol locationSymbol = new SimpleMarkerSymbol(Color.BLUE, 12,
			SimpleMarkerSymbol.STYLE.CIRCLE);
	private OnWindowFocusChanged onWindowFocusChanged;
	/**
	 * Volatile because whichever thread calls setLocation writes it, while the UI thread reads it
	 * inside setScale's posted task and in getCurLocation.
	 */
	private volatile Point curLocation;

	public GisMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeMapLayers(GisApplication.getCurrent(), this, true);
		addLayer(locationLayer);
		setOnLongPressListener(this);

		btnAnalysis = new Button(context);
		btnAnalysis.setBackgroundResource(R.drawable.ico_menu_pollingfenxi);
		btnAnalysis.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity main = GisApplication.getCurrent().getMainActivity();
				main.isanlyse = !main.isanlyse;
				if (main.isanlyse) {
					// mutate gives this button its own drawable state, so the yellow tint does not
					// spread to other views that use the same resource.
					v.getBackground().mutate().setColorFilter(Color.YELLOW, PorterDuff.Mode.MULTIPLY);
				} else {
					v.setBackgroundResource(R.drawable.ico_menu_pollingfenxi);
				}
			}
		});
		addView(btnAnalysis, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.RIGHT));
		// Must come after addView, because resetUIPosition casts btnAnalysis's layout params, and
		// the button only has them once it has been added with them.
		resetUIPosition(offsetY);

		// the layers button, as btnLayers_c on the other map screens: the layer panel opens under it
		Button btnLayers = new Button(context);
		btnLayers.setId(R.id.btnLayers_c);
		btnLayers.setBackgroundResource(R.drawable.w_layers);
		btnLayers.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button is the anchor the panel opens under, and this map is handed over
				// together with the context.
				GisLayerController.showPopupWindow(v, GisMapView.this, getContext());
			}
		});
		addView(btnLayers, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.TOP | Gravity.RIGHT));
	}

	/**
	 * Puts the configured layers on a map: the Tianditu base map and its labels when configured, the layers of the
	 * app's Config by type (an offline layer is a tile cache at its path), then the GraphicsLayer "gclayer" where
	 * MapOprations highlights features. The map takes the configured projection and, with setExtent, the configured
	 * extent.
	 */
	public static void initializeMapLayers(GisApplication app, MapView mapView, boolean setExtent) {
		Config config = app.getConfig();
		if (config == null) {
			return;
		}
		// The projection is set before any layer is added. Layers then go in draw order: Tianditu,
		// when configured, at the bottom, the configured layers next in list order, and gclayer
		// above them.
		mapView.setSpatialReference(SpatialReference.create(config.getProjection()));
		if (config.getIsloadTianditu()) {
			addNamedLayer(mapView, new ArcGISTiledMapServiceLayer(TIANDITU + "vec_c/wmts"), "天地图");
			addNamedLayer(mapView, new ArcGISTiledMapServiceLayer(TIANDITU + "cva_c/wmts"), "天地图注记");
		}
		for (LayerConfig lc : config.getLayers()) {
			// Types come from LayerConfig.getLayerType, which reads the stored text. Dynamic,
			// Export and CustomWebMap all become dynamic map services, and any other type is
			// skipped without adding a layer.
			switch (lc.getLayerType()) {
			case Tiled:
				addNamedLayer(mapView, new ArcGISTiledMapServiceLayer(lc.getUrl()), lc.getName());
				break;
			case Dynamic:
			case Export:
			case CustomWebMap:
				addNamedLayer(mapView, new ArcGISDynamicMapServiceLayer(lc.getUrl()), lc.getName());
				break;
			case Offline:
				addNamedLayer(mapView, new ArcGISLocalTiledLayer("file:///" + lc.getUrl()), lc.getName());
				break;
			default:
				break;
			}
		}
		// Added whenever a Config exists, even one with no layers, so the name gclayer can be
		// found on any map built here.
		addNamedLayer(mapView, new GraphicsLayer(), "gclayer");
		if (setExtent) {
			// Config's bounds are passed as xmin, ymin, xmax, ymax. With setExtent false, the view
			// stays wherever the caller puts it.
			mapView.setExtent(new Envelope(config.getXMin(), config.getYMin(), config.getXMax(), config.getYMax()));
		}
	}

	private static void addNamedLayer(MapView mapView, Layer layer, String name) {
		layer.setName(name);
		mapView.addLayer(layer);
	}

	@Override
	public boolean onLongPress(float x, float y) {
		GisApplication.getCurrent().getMainActivity().LongPressMapEnvent(x, y);
		return true;
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		// Only a gained focus is passed on, and only when a listener was set through
		// setOnWindowFocusChanged.
		if (hasWindowFocus && onWindowFocusChanged != null) {
			onWindowFocusChanged.onWindowFocusChanged(this);
		}
	}

	public void setOnWindowFocusChanged(OnWindowFocusChanged onWindowFocusChanged) {
		this.onWindowFocusChanged = onWindowFocusChanged;
	}

	/** Moves the buttons offsetY dp above the bottom of the map, e.g. above a popup shown there. */
	public void resetUIPosition(int offsetY) {
		float density = getResources().getDisplayMetrics().density;
		LayoutParams lp = (LayoutParams) btnAnalysis.getLayoutParams();
		// Margins convert dp to pixels by display density. With density 2 and offsetY 10, the
		// button sits 20 px from the right and 20 px from the bottom. Only btnAnalysis moves; the
		// layers button stays at the top.
		lp.setMargins(0, 0, (int) (10 * density), (int) (offsetY * density));
		btnAnalysis.setLayoutParams(lp);
	}

	/** Starts locating: GisLocationManager passes each fix to setLocation. */
	public void startLocation() {
		try {
			GisApplication.getCurrent().startLocation(this);
		} catch (Exception e) {
			// A failure to start is logged and swallowed, so the map keeps working without a
			// location.
			Log.e(TAG, "startLocation", e);
		}
	}

	/** Stops locating while the screen is not in front. */
	public void pause() {
		GisApplication.getCurrent().stopLocation();
	}

	/** Shows the device's location (map coordinates); any thread may call it. The marker shows no bearing. */
	public void setLocation(Point point, float bearing) {
		setLocation(point);
	}

	public void setLocation(final Point point) {
		// Stored before posting, so getCurLocation and setScale see the newest fix even before the
		// marker has been redrawn.
		curLocation = point;
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				// Clearing first keeps at most one marker on the layer.
				locationLayer.removeAll();
				locationLayer.addGraphic(new Graphic(point, locationSymbol));
			}
		});
	}

	/** The last location given to setLocation, or null. */
	public Point getCurLocation() {
		return curLocation;
	}

	/** Zooms to the scale about the device's location, when there is one; any thread may call it. */
	public void setScale(final double scale) {
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				// Checked when the task runs, not when it is posted, so a location set in between
				// is used. With no location the call does nothing.
				if (curLocation != null) {
					zoomToScale(curLocation, scale);
				}
			}
		});
	}

	public MapView getMap() {
		return this;
	}

	/** The part of the map shown now, or null before the map has an extent. */
	public Polygon getLastView() {
		return getExtent();
	}
}
