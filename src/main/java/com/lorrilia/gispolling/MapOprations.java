/*
 * Static helpers that highlight geometries on the map's graphics layer named "gclayer", chain
 * points into polylines, turn graphic attributes into list views, start identify and query
 * searches online or offline, and reproject points. Each highlight overload finds the layer
 * through getGraphicLayer, swaps the layer's renderer by geometry type and adds a graphic; only
 * the Graphic overload of HightShowGraphic also zooms. IdentifyTaskSearch consumes one layer of a
 * shared Iterator per call and passes that same iterator to the async task or offline callback.
 * Once the iterator is exhausted it calls the main activity's completion method.
 */
package com.lorrilia.gispolling;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;

import com.lorrilia.gispolling.logic.MapIdentifyTask;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.Layer;
import com.esri.android.map.MapView;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.projection.ProjectionEngine;
import com.esri.core.geometry.Line;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureResult;
import com.esri.core.map.Graphic;
import com.esri.core.renderer.SimpleRenderer;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.esri.core.tasks.identify.IdentifyParameters;
import com.esri.core.tasks.identify.IdentifyResult;
import com.syvatec.report.task.service.OfflineQueryService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MapOprations {

	private static final String TAG = "MapOprations";

	/**
	 * Shared static progress dialog slot; being static, one instance is visible to every caller in
	 * the process.
	 */
	public static ProgressDialog dialog = null;

	private static PopupWindow popup_identify;

	/**
	 * Reusable red line symbol, 5 units wide.
	 */
	public static SimpleLineSymbol redLineSymbol = new SimpleLineSymbol(
			Color.RED, 5);

	/**
	 * Highlights a graphic and zooms to it. It does nothing when the graphic, map, layer or
	 * geometry is null, or when the envelope is empty.
	 */
	public static void HightShowGraphic(Graphic gc, MapView map, Context context) {
		if (gc == null || map == null) {
			return;
		}
		GraphicsLayer gclayer = MapOprations.getGraphicLayer(map);

		if (gclayer == null || gc.getGeometry() == null) {
			return;
		}
		Envelope env = new Envelope();
		gc.getGeometry().queryEnvelope(env);
		if (env.isEmpty()) {
			return;
		}
		// setRenderer replaces the renderer for every graphic already in the layer. Envelope,
		// MultiPoint and Unknown geometries keep whatever renderer the layer had before.
		switch (gc.getGeometry().getType()) {
		case Point:
			gclayer.setRenderer(new SimpleRenderer(new SimpleMarkerSymbol(
					Color.RED, 20, SimpleMarkerSymbol.STYLE.CIRCLE)));
			break;
		case Line:
			gclayer.setRenderer(new SimpleRenderer(new SimpleLineSymbol(
					Color.RED, 5)));
			break;
		case Polyline:
			gclayer.setRenderer(new SimpleRenderer(new SimpleLineSymbol(
					Color.RED, 5, SimpleLineSymbol.STYLE.DASHDOT)));
			break;
		case Polygon:
			SimpleFillSymbol fillsymbol = new SimpleFillSymbol(Color.YELLOW);
			fillsymbol.setAlpha(80);
			fillsymbol.setStyle(SimpleFillSymbol.STYLE.SOLID);
			gclayer.setRenderer(new SimpleRenderer(fillsymbol));
			break;
		case Envelope:
			break;
		case MultiPoint:
			break;
		case Unknown:
			break;
		}
		// The caller's Graphic object itself is added, unlike the other overloads, which wrap the
		// geometry in a new Graphic.
		gclayer.addGraphic(gc);

		// Enlarge the extent around the graphic before zooming to it
		double x = env.getXMax() - env.getXMin();
		// x and y are taken before the edges move, so later edits don't feed back. Example: X
		// 10..20 gives x=10 and a new X range of 0..40, four times as wide, with the graphic left
		// of centre. A point has zero width and height, so its extent stays degenerate.
		double y = env.getYMax() - env.getYMin();
		env.setXMin(env.getXMin() - x);
		env.setYMin(env.getYMin() - y);
		env.setXMax(env.getXMax() + 2d * x);
		env.setYMax(env.getYMax() + 2d * y);
		map.setExtent(env);
	}

	/**
	 * Same lookup and renderer choice as the Graphic overload, without zooming. Here polylines are
	 * drawn solid rather than dash-dot, and polygons get a red outline of width 2.
	 */
	public static void HightShowGraphic(Feature fe, MapView map, Context context) {
		if (fe == null || map == null) {
			return;
		}
		GraphicsLayer gclayer = MapOprations.getGraphicLayer(map);

		if (gclayer == null || fe.getGeometry() == null) {
			return;
		}
		Envelope env = new Envelope();
		fe.getGeometry().queryEnvelope(env);
		if (env.isEmpty()) {
			return;
		}

		switch (fe.getGeometry().getType()) {
		case Point:
			gclayer.setRenderer(new SimpleRenderer(new SimpleMarkerSymbol(
					Color.RED, 20, SimpleMarkerSymbol.STYLE.CIRCLE)));
			break;
		case Line:
			gclayer.setRenderer(new SimpleRenderer(new SimpleLineSymbol(
					Color.RED, 5)));
			break;
		case Polyline:
			gclayer.setRenderer(new SimpleRenderer(new SimpleLineSymbol(
					Color.RED, 5)));
			break;
		case Polygon:
			SimpleFillSymbol fillsymbol = new SimpleFillSymbol(Color.YELLOW);
			fillsymbol.setOutline(new SimpleLineSymbol(Color.RED, 2));
			fillsymbol.setAlpha(80);
			fillsymbol.setStyle(SimpleFillSymbol.STYLE.SOLID);
			gclayer.setRenderer(new SimpleRenderer(fillsymbol));
			break;
		case Envelope:
			break;
		case MultiPoint:
			break;
		case Unknown:
			break;
		}
		// The new Graphic has a null symbol, so the layer renderer set above is what draws it.
		gclayer.addGraphic(new Graphic(fe.getGeometry(), null, fe.getAttributes()));
	}

	/**
	 * Identify-result counterpart of the Feature overload: identical renderers, no zoom, and
	 * geometry plus attributes copied into a new Graphic.
	 */
	public static void HightShowGraphic(IdentifyResult gc, MapView map,
			Context context) {
		if (gc == null || map == null) {
			return;
		}

		GraphicsLayer gclayer = MapOprations.getGraphicLayer(map);

		if (gclayer == null || gc.getGeometry() == null) {
			return;
		}
		Envelope env = new Envelope();
		gc.getGeometry().queryEnvelope(env);
		if (env.isEmpty()) {
			return;
		}

		switch (gc.getGeometry().getType()) {
		case Point:
			gclayer.setRenderer(new SimpleRenderer(new SimpleMarkerSymbol(
					Color.RED, 20, SimpleMarkerSymbol.STYLE.CIRCLE)));
			break;
		case Line:
			gclayer.setRenderer(new SimpleRenderer(new SimpleLineSymbol(
					Color.RED, 5)));
			break;
		case Polyline:
			gclayer.setRenderer(new SimpleRenderer(new SimpleLineSymbol(
					Color.RED, 5)));
			break;
		case Polygon:
			SimpleFillSymbol fillsymbol = new SimpleFillSymbol(Color.YELLOW);
			fillsymbol.setOutline(new SimpleLineSymbol(Color.RED, 2));
			fillsymbol.setAlpha(80);
			fillsymbol.setStyle(SimpleFillSymbol.STYLE.SOLID);
			gclayer.setRenderer(new SimpleRenderer(fillsymbol));
			break;
		case Envelope:
			break;
		case MultiPoint:
			break;
		case Unknown:
			break;
		}
		gclayer.addGraphic(new Graphic(gc.getGeometry(), null, gc.getAttributes()));
	}

	/**
	 * Unlike HightShowGraphic, this throws NullPointerException for null input or a missing
	 * "gclayer" layer instead of returning silently. It returns the id from addGraphic, or -1 when
	 * the result has no geometry. There is no empty-envelope check and no zoom. Polygons get a
	 * plain solid red fill.
	 */
	public static int HightShowGraphicRet(IdentifyResult gc, MapView map,
			Context context, Point mapPoint) throws NullPointerException {
		if (gc == null || map == null || mapPoint == null) {
			throw new NullPointerException();
		}

		GraphicsLayer gclayer = MapOprations.getGraphicLayer(map);

		if (gclayer == null) {
			throw new NullPointerException("gclayer");
		}
		int index = -1;
		if (gc.getGeometry() != null) {
			switch (gc.getGeometry().getType()) {
			case Point:
				gclayer.setRenderer(new SimpleRenderer(new SimpleMarkerSymbol(
						Color.RED, 20, SimpleMarkerSymbol.STYLE.CIRCLE)));
				break;
			case Line:
				gclayer.setRenderer(new SimpleRenderer(new SimpleLineSymbol(
						Color.RED, 5)));
				break;
			case Polyline:
				gclayer.setRenderer(new SimpleRenderer(new SimpleLineSymbol(
						Color.RED, 5)));
				break;
			case Polygon:
				gclayer.setRenderer(new SimpleRenderer(new SimpleFillSymbol(
						Color.RED)));
				break;
			case Envelope:
				break;
			case MultiPoint:
				break;
			case Unknown:
				break;
			}
			index = gclayer.addGraphic(new Graphic(gc.getGeometry(), null,
					gc.getAttributes()));
		}

		return index;
	}

	/**
	 * Graphic counterpart of the IdentifyResult overload above, with the same exceptions,
	 * renderers and -1 result for a null geometry.
	 */
	public static int HightShowGraphicRet(Graphic gc, MapView map,
			Context context, Point mapPoint) throws NullPointerException {
		if (gc == null || map == null || mapPoint == null) {
			throw new NullPointerException();
		}

		GraphicsLayer gclayer = MapOprations.getGraphicLayer(map);

		if (gclayer == null) {
			throw new NullPointerException("gclayer");
		}
		int index = -1;
		if (gc.getGeometry() != null) {
			switch (gc.getGeometry().getType()) {
			case Point:
				gclayer.setRenderer(new SimpleRenderer(new SimpleMarkerSymbol(
						Color.RED, 20, SimpleMarkerSymbol.STYLE.CIRCLE)));
				break;
			case Line:
				gclayer.setRenderer(new SimpleRenderer(new SimpleLineSymbol(
						Color.RED, 5)));
				break;
			case Polyline:
				gclayer.setRenderer(new SimpleRenderer(new SimpleLineSymbol(
						Color.RED, 5)));
				break;
			case Polygon:
				gclayer.setRenderer(new SimpleRenderer(new SimpleFillSymbol(
						Color.RED)));
				break;
			case Envelope:
				break;
			case MultiPoint:
				break;
			case Unknown:
				break;
			}
			index = gclayer.addGraphic(new Graphic(gc.getGeometry(), null,
					gc.getAttributes()));
		}

		return index;
	}

	/**
	 * Returns the first GraphicsLayer whose name equals "gclayer" ignoring case. It returns null
	 * for a null map, a map with no layers, or no match.
	 */
	public static GraphicsLayer getGraphicLayer(MapView map) {
		if (map == null) {
			return null;
		}
		int layercount = map.getLayers().length;
		if (layercount == 0) {
			return null;
		}
		for (int i = 0; i < layercount; i++) {
			Layer tmplayer = map.getLayer(i);
			if (tmplayer instanceof GraphicsLayer) {
				GraphicsLayer layer = (GraphicsLayer) tmplayer;
				if (layer.getName().equalsIgnoreCase("gclayer")) {
					return layer;
				}
			}
		}
		return null;
	}

	/**
	 * Clears every GraphicsLayer on the map, not only "gclayer", then hides the map's callout.
	 */
	public static void CleanGcsfromGclayer(MapView map) {
		if (map == null) {
			return;
		}
		int layercount = map.getLayers().length;
		for (int i = 0; i < layercount; i++) {
			Layer tmplayer = map.getLayer(i);
			if (tmplayer instanceof GraphicsLayer) {
				((GraphicsLayer) tmplayer).removeAll();
			}
		}
		map.getCallout().hide();
	}

	/**
	 * Chains consecutive points into Line segments. It returns null for a null array, fewer than
	 * two points, or any exception during building.
	 */
	public static Polyline DrawLineByPoints(Point[] inputpoints) {
		Log.v(TAG, "inputpoints.length:" + (inputpoints == null ? 0 : inputpoints.length));
		if (inputpoints == null) {
			return null;
		}

		if (inputpoints.length < 2) {
			return null;
		}
		Polyline pline = new Polyline();
		try {
			for (int i = 0; i < inputpoints.length - 1; i++) {
				// A pair with a null point is skipped, so [A, null, B] yields an empty polyline
				// and [A, B, null, C, D] yields segments AB and CD only.
				if (inputpoints[i] == null || inputpoints[i + 1] == null) {
					continue;
				}
				Line line = new Line();
				line.setStart(inputpoints[i]);
				line.setEnd(inputpoints[i + 1]);
				// Passing true starts a new path for each segment, so n valid pairs give n
				// single-segment paths rather than one connected path.
				pline.addSegment(line, true);
			}
		} catch (Exception ex) {
			return null;
		}
		return pline;

	}

	/**
	 * Returns a ListView with one calloutview row per attribute, or null when the graphic is null
	 * or has no attribute names.
	 */
	public static View GetAttributesView(Graphic gc, Context context) {
		if (gc == null) {
			return null;
		}
		ListView listview = null;
		String[] fieldnames = gc.getAttributeNames();

		if (fieldnames.length > 0) {

			listview = new ListView(context);
			listview.setVerticalFadingEdgeEnabled(false);
			SimpleAdapter adapter = new SimpleAdapter(context,
					getData(gc), R.layout.calloutview, new String[] {
							"fieldname", "fieldinfo" }, new int[] {
							R.id.fieldname, R.id.fieldinfo });
			listview.setAdapter(adapter);

		}
		return listview;
	}

	/**
	 * Builds one row map per attribute name. The keys "fieldname" and "fieldinfo" must match the
	 * from-array of the SimpleAdapter in GetAttributesView.
	 */
	private static List<Map<String, Object>> getData(Graphic gc) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		String[] fieldnames = gc.getAttributeNames();
		for (String fieldname : fieldnames) {

			Map<String, Object> map = new HashMap<String, Object>();
			map.put("fieldname", fieldname);
			map.put("fieldinfo", gc.getAttributeValue(fieldname));
			list.add(map);

		}
		return list;
	}

	/**
	 * Searches one visible layer per call. The iterator's position is the only progress state, so
	 * the receiver of the iterator decides whether searching continues. A null identifypoint does
	 * nothing at all, including no completion call.
	 */
	public static void IdentifyTaskSearch(MainActivity mainActivity,
			final MapView map, final Point identifypoint, final Iterator<Layer> searchLayers) {
		// Offline mode is on only when the string resource equals exactly "true"; any other value
		// uses the online identify task.
		final String offlineModel=mainActivity.getString(R.string.offline_model);
		if (identifypoint != null) {
			try {
				if (searchLayers.hasNext()) {
					final Layer layer=searchLayers.next();
					// A hidden layer is skipped by recursing at once with the same iterator, which
					// has already advanced past it.
					if(!layer.isVisible()){
						IdentifyTaskSearch(mainActivity,map, identifypoint, searchLayers);
					}else{
						
						if(layer.isVisible()){
							if("true".equals(offlineModel)){
								// The offline callback forwards the result, the layer name, the
								// point and the iterator to the current main activity rather than
								// to the mainActivity argument.
								OfflineQueryService offlineQueryService=new OfflineQueryService(identifypoint, layer.getName(), null, new OfflineQueryService.OnOfflineQeuryCallBack(){
									@Override
									public void onCallBack(FeatureResult featureResult, boolean success,String exception) {
										GisApplication.getCurrent().getMainActivity().onOfflineIdentifyPostExecute(featureResult, layer.getName(), identifypoint, searchLayers);
										
									}});
								offlineQueryService.doQuery();
							}else{
								// Online identify uses a 5-unit tolerance, DPI 98, layer mode 1,
								// and the map's spatial reference, pixel size and current extent,
								// so results depend on the view at call time.
								IdentifyParameters params = new IdentifyParameters();
								params.setTolerance(5);
								params.setDPI(98);
								params.setLayerMode(1);
								params.setGeometry(identifypoint);
								params.setSpatialReference(map.getSpatialReference());
								params.setMapHeight(map.getHeight());
								params.setMapWidth(map.getWidth());
								Envelope env = new Envelope();
								map.getExtent().queryEnvelope(env);
								params.setMapExtent(env);
								
								Log.v(TAG, "IdentifyTaskSearch:" + layer.getUrl());
								// MapIdentifyTask gets the same iterator, so the next layer is
								// read from where this call left it.
								MapIdentifyTask mTask = new MapIdentifyTask(layer.getUrl(), layer.getName(), identifypoint, searchLayers);
								mTask.execute(params);
							}
						}
					}
					} else {
					// Reached when no layers remain; the completion method is chosen by the same
					// offline flag.
					if("true".equals(offlineModel)){
					//离线模式执行
					mainActivity.onIdentifyOfflineTaskSearchComplete();
					}else{
					mainActivity.onIdentifyTaskSearchComplete();
					}
				}
			} catch (Exception ex) {

				// Any exception shows a message and still signals completion, so a failed layer
				// ends the whole search instead of leaving it pending.
				mainActivity.showMessage("访问地图服务出现异常！");
				if("true".equals(offlineModel)){
				mainActivity.onIdentifyOfflineTaskSearchComplete();
				}else{
				mainActivity.onIdentifyTaskSearchComplete();
				}
			}
		}
	}

	/**
	 * Runs one identify request against identiUrl, limited to the given layer ids, with a wider
	 * 15-unit tolerance than IdentifyTaskSearch. It does nothing when the point is null or the id
	 * array is empty.
	 */
	public static void InsertPointIdentifyTaskSearch(final MapView map, String identiUrl, Point identifypoint,int[] layers, Context context) throws Exception {
		if (identifypoint != null && layers.length!=0) {
			IdentifyParameters params = new IdentifyParameters();
			params.setTolerance(15);
			params.setDPI(98);
			params.setLayers(layers);
			params.setLayerMode(1);
			params.setGeometry(identifypoint);
			params.setSpatialReference(map.getSpatialReference());
			params.setMapHeight(map.getHeight());
			params.setMapWidth(map.getWidth());
			Envelope env = new Envelope();
			map.getExtent().queryEnvelope(env);
			params.setMapExtent(env);
			Log.v(TAG, "InsertPointIdentifyTaskSearch:" + identiUrl);
			InsertPointTask mTask = new InsertPointTask(identiUrl);
			try {
				mTask.execute(params);
			} catch (Exception ex) {
				throw ex;
			}
		}
	}

	/**
	 * Online query: packs url and geometry under the keys "url" and "geometry" for AsyncQueryTask,
	 * which also carries taskIndex, detail and dataSource.
	 */
	public static void InsertPointIdentifyTaskSearch(final MapView map, String url, Point geometry,final int taskIndex,final Map detail,final int dataSource)throws Exception {
		AsyncQueryTask ayncQuery=new AsyncQueryTask();
		ayncQuery.setTaskIndex(taskIndex);
		ayncQuery.setDetail(detail);
		ayncQuery.setDataSource(dataSource);
		Map params = new HashMap<>();
		params.put("url", url);
		params.put("geometry", geometry);
		ayncQuery.execute(params);
	}
	/**
	 * Offline counterpart: the callback hands the result to the main activity along with
	 * taskIndex, detail and dataSource, so each result can be matched to its request.
	 */
	public static void InsertPointIdentifyTaskOfflineSearch(final MapView map, String layerName, Point geometry,final int taskIndex,final Map detail,final int dataSource)throws Exception{
		OfflineQueryService offlineQueryService=new OfflineQueryService(geometry, layerName, null, new OfflineQueryService.OnOfflineQeuryCallBack(){
			@Override
			public void onCallBack(FeatureResult result, boolean success,String exception) {
				GisApplication.getCurrent().getMainActivity().onSearchInsertResult(result,taskIndex,detail,dataSource);
			}});
		offlineQueryService.doQuery();
		
	}

	public static void SearchAttributesByWhere(String targetlayerurl,
			String whereclause) {

	}

	// 转换空间参考的方法
	public static Point ConvertPtSpatialRef(Point point, int inputsr,
			String outsr) {
		// Projects from the WKID inputsr to the reference built from outsr, then reads the output
		// point as its envelope's max corner, which for a point equals its coordinates. Any
		// exception, such as a bad WKID, returns null.
		try {
			Point result = new Point();
			SpatialReference outspr = SpatialReference.create(outsr);
			Geometry geo = ProjectionEngine.project(point,
					SpatialReference.create(inputsr), outspr);
			Envelope env = new Envelope();
			geo.queryEnvelope(env);
			result.setXY(env.getXMax(), env.getYMax());
			return result;
		} catch (Exception ex) {
			return null;
		}
	}

	public static Point ConvertPtSpatialRef(Point point, int inputsr,
			SpatialReference spatialReference) {
		// Same projection and max-corner read as the overload above, but it takes the output
		// SpatialReference object directly.
		try {
			Point result = new Point();
			Geometry geo = ProjectionEngine.project(point,
					SpatialReference.create(inputsr), spatialReference);
			Envelope env = new Envelope();
			geo.queryEnvelope(env);
			result.setXY(env.getXMax(), env.getYMax());
			return result;
		} catch (Exception ex) {
			return null;
		}
	}

	// 坐标转化
	
	public static Point[] ConvertPtsSpatialRefs(GisApplication app,Point[] points) {
		// Projects each point from WKID 4326 to the configured projection. A point that fails
		// leaves null at its index, so [p1, p2] with p2 failing gives [q1, null]. Null or empty
		// input, or any exception such as reading the config, returns null.
		try {
			String projection=app.getConfig().getProjection();
			if (points != null && points.length > 0) {

				Point[] result = new Point[points.length];
				int i = 0;
				for (Point point : points) {
					result[i++] = ConvertPtSpatialRef(point, 4326, projection);
				}
				return result;
			} else {
				return null;
			}
		} catch (Exception ex) {
			return null;
		}
	}
}
