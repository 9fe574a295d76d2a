/*
 * Draws a task's data on one shared ArcGIS graphics layer and turns map taps back into the points
 * that were drawn. Track polylines and marker graphics are added to the layer, and each marker's
 * graphic ID is kept in a map to its point, so onSingleTap can open that point's edit page. Taps
 * are only handled between addGraphicsLayer and removeGraphicsLayer. removeGraphicsLayer drops the
 * layer, and the next addGraphicsLayer builds a new one. The same class reads the MobileConfig
 * widget of the application configuration to resolve inspection types, data-source lists and layer
 * URLs, and filters JSON unit and area arrays by parent code.
 */
package com.lorrilia.gispolling.logic;

import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;

import com.lorrilia.gispolling.GisApplication;
import com.lorrilia.gispolling.MainActivity;
import com.lorrilia.gispolling.MapOprations;
import com.lorrilia.gispolling.PollingPointActivity;
import com.lorrilia.gispolling.R;
import com.lorrilia.gispolling.core.LayerConfig;
import com.lorrilia.gispolling.core.MakePlanPoint;
import com.lorrilia.gispolling.util.JSONHelper;
import com.lorrilia.gispolling.util.StringUtil;
import com.esri.android.map.GraphicsLayer;
import com.esri.core.geometry.Line;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polyline;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.dalnono.leas.entity.Configuration;
import org.dalnono.leas.entity.PollingPoint;
import org.dalnono.leas.entity.Service;

public class PollingMapManager {
    private static final String TAG = "PollingMapManager";
    private GisApplication app;
    private MainActivity mainActivity;
    /**
     * Holds every graphic this class draws. removeGraphicsLayer sets it to null, so the show and
     * remove methods must only run while the layer exists.
     */
    private GraphicsLayer taskGraphicsLayer;

    /**
     * One marker symbol shared by polling points and plan points, built by whichever of showXcds
     * or showMakePlanPoint runs first.
     */
    private PictureMarkerSymbol xcdSymbol;

    /**
     * Graphic ID returned for the polyline drawn by showTracks, and -1 when no track is drawn.
     */
    private int trackGraphic = -1;
    /**
     * Maps graphic IDs to task points. It is filled by showXcds and cleared by removeXcds, and
     * whether it is empty decides which map onSingleTap searches.
     */
    private Map<Integer, PollingPoint> xcdGraphicMap = new HashMap<Integer, PollingPoint>();
    /**
     * Maps graphic IDs to plan points, filled by showMakePlanPoint and cleared by
     * removeMakePlanPoint.
     */
    private Map<Integer, MakePlanPoint> xcdMakeGraphicMap = new HashMap<Integer, MakePlanPoint>();
    /**
     * Search tolerance around the tap position, passed to getGraphicIDs.
     */
    private int tolerance = 1;

    private PopupWindow pointListPopupWin;
    private SimpleAdapter adapterPoint;

    public PollingMapManager(MainActivity act) {
        this.mainActivity = act;
        this.app = GisApplication.getCurrent();
        this.taskGraphicsLayer = new GraphicsLayer();

    }

    /**
     * True only between addGraphicsLayer and removeGraphicsLayer; onSingleTap ignores taps while
     * it is false.
     */
    private boolean hasExistLayer;
    public void addGraphicsLayer(){
        hasExistLayer = true;
        if(taskGraphicsLayer == null){
            taskGraphicsLayer = new GraphicsLayer();
        }
        this.mainActivity.getMap().getMap().addLayer(this.taskGraphicsLayer);
    }
    public void removeGraphicsLayer(){
        hasExistLayer = false;
        try {
            // Graphics are removed before the layer leaves the map, and the field is then nulled
            // so the next addGraphicsLayer creates a fresh layer.
            this.taskGraphicsLayer.removeAll();
            this.mainActivity.getMap().getMap().removeLayer(this.taskGraphicsLayer);
            this.taskGraphicsLayer = null;

        } catch (Exception e) {
            // Failures are only logged, and the flag is already false, so taps stay ignored either
            // way.
            Log.e(TAG, e.getMessage());
        }




    }
    /**
     * Looks up the graphics near the screen position and takes the first ID that has an entry in
     * the active map. For example, with ids {7, 3} where only 3 is mapped, the point for 3 is
     * opened. When task points are mapped, plan points are never searched, even if they are drawn
     * too.
     */
    public void onSingleTap(float x, float y) {
        boolean hasLayer = hasExistLayer;
        try {
            if(hasLayer) {
            int[] ids = taskGraphicsLayer.getGraphicIDs(x, y, tolerance);
            if (ids != null && ids.length > 0) {
                if (!xcdGraphicMap.isEmpty()) {
                    PollingPoint po = null;
                    if (ids.length == 1) {
                        po = xcdGraphicMap.get(ids[0]);
                    } else {
                        // The loop stops at the first mapped ID, so IDs with no entry, such as the
                        // track polyline, are skipped.
                        for (int i = 0; i < ids.length && po == null; i++) {
                            po = xcdGraphicMap.get(ids[i]);
                        }
                    }
                    if (po != null) {
                        mainActivity.toPollingPointPage(po, PollingPointActivity.PointPageActionType.Edit);
                    }
                }

             else {
                    MakePlanPoint mpp = null;
                    if (ids.length == 1) {
                        mpp = xcdMakeGraphicMap.get(ids[0]);
                    } else {
                        for (int i = 0; i < ids.length && mpp == null; i++) {
                            mpp = xcdMakeGraphicMap.get(ids[i]);
                        }
                    }
                    if (mpp != null) {
                        mainActivity.toMakePlanPointPage(mpp, PollingPointActivity.PointPageActionType.Edit);
                    }
                }
            }
        }} catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }


    /**
     * 绘制之前的巡线轨迹
     */
    public void showTracks() {
        // Converts the current task's track strings to points and joins them into one red
        // polyline. The graphic ID is kept so removeTracks can take it off again.
        String[] trackArr = mainActivity.getCurrentTask().getTrackArrays();
        if (trackArr != null && trackArr.length > 0) {
            Point[] planPoints = StringUtil.getPointsByStrings(trackArr);
            Polyline polyline = MapOprations.DrawLineByPoints(planPoints);
            if (polyline != null) {
                trackGraphic = taskGraphicsLayer.addGraphic(new Graphic(polyline, MapOprations.redLineSymbol));
            }
        }
    }
    /**
     * 绘制巡线实时跟踪轨迹
     */
    public void showNewTracks(Point start, Point end) {
        // Builds a one-segment line from start to end and appends it to the activity's polyline,
        // creating that polyline and the static layer on first use.
        Line line = new Line();
        line.setStart(start);
        line.setEnd(end);
        if(mainActivity.myLoutePoly==null) {
            mainActivity.myLoutePoly = new Polyline();
        }
        if(MainActivity.myLouteLayer==null) {
            MainActivity.myLouteLayer = new GraphicsLayer();
        }
        // The true argument starts a new path for this segment.
        mainActivity.myLoutePoly.addSegment(line, true);
        if (mainActivity.myLoutePoly != null) {
            // Each call adds another graphic that holds the whole accumulated polyline, not only
            // the new segment.
            MainActivity.myLouteLayer.addGraphic(new Graphic(mainActivity.myLoutePoly, MapOprations.redLineSymbol));
        }
    }

    public void removeTracks() {
        // The stored graphic is removed only when the task has a track array, even an empty one,
        // and the ID is then reset to -1.
        String[] trackArr = mainActivity.getCurrentTask().getTrackArrays();
        if (trackArr != null) {
            taskGraphicsLayer.removeGraphic(trackGraphic);
            trackGraphic = -1;
        }
    }

    public void showXcds() {
        if (xcdSymbol == null) {
            xcdSymbol = new PictureMarkerSymbol(mainActivity.getResources()
                    .getDrawable(R.drawable.ico_xcd));
            // Offsetting by half the picture's height and width moves the image relative to the
            // point's position.
            xcdSymbol.setOffsetY(xcdSymbol.getHeight() / 2);
            xcdSymbol.setOffsetX(xcdSymbol.getWidth() / 2);
        }

        // Only items whose point string parses get a graphic. Each returned graphic ID is mapped
        // to its item so taps can find it.
        List<PollingPoint> items = mainActivity.getCurrentTask().getItems();
        Point extent = null;
        for (int i = 0; i < items.size(); i++) {
            PollingPoint ppoint = items.get(i);
            Point p = StringUtil.getPoint(ppoint.getmPoint());
            if (p != null) {
                extent = p;
                int index = this.taskGraphicsLayer.addGraphic(new Graphic(p, xcdSymbol));
                xcdGraphicMap.put(index, ppoint);
            } else {
                if (!StringUtil.isEmpey(ppoint.getmOlId())) {
                }

            }
        }
        // extent ends as the last drawn point. Zooming to the map's own current scale keeps the
        // zoom level and only recentres the map on that point.
        if (extent != null) {
            mainActivity.getMap().getMap()
                    .zoomToScale(extent, mainActivity.getMap().getMap().getScale());
        }
    }

    public void removeXcds() {
        if (!xcdGraphicMap.isEmpty()) {
            // The keys are the IDs returned by addGraphic, so each marker drawn by showXcds is
            // removed before the map is cleared.
            for (Integer index : xcdGraphicMap.keySet()) {
                this.taskGraphicsLayer.removeGraphic(index);
            }
            xcdGraphicMap.clear();
        }
    }

    /**
     * Draws the current make plan's inspect points the same way showXcds draws task points,
     * recording their IDs in xcdMakeGraphicMap and recentring on the last one.
     */
    public void showMakePlanPoint() {
        if (xcdSymbol == null) {
            xcdSymbol = new PictureMarkerSymbol(mainActivity.getResources()
                    .getDrawable(R.drawable.ico_xcd));
            xcdSymbol.setOffsetY(xcdSymbol.getHeight() / 2);
            xcdSymbol.setOffsetX(xcdSymbol.getWidth() / 2);
        }

        List<MakePlanPoint> items = mainActivity.getCurrentMakePlan().getInspectPoints();
        Point extent = null;
        for (int i = 0; i < items.size(); i++) {
            MakePlanPoint mpoint = items.get(i);
            Point p = StringUtil.getPoint(mpoint.getPoint());
            if (p != null) {
                extent = p;
                int index = this.taskGraphicsLayer.addGraphic(new Graphic(p, xcdSymbol));
                xcdMakeGraphicMap.put(index, mpoint);
            }
        }
        if (extent != null) {
            mainActivity.getMap().getMap()
                    .zoomToScale(extent, mainActivity.getMap().getMap().getScale());
        }
    }

    public void removeMakePlanPoint() {
        // Removes every plan-point marker by its stored ID, then clears the map so onSingleTap no
        // longer resolves them.
        if (!xcdMakeGraphicMap.isEmpty()) {
            for (Integer index : xcdMakeGraphicMap.keySet()) {
                this.taskGraphicsLayer.removeGraphic(index);
            }
            xcdMakeGraphicMap.clear();
        }
    }

    /**
     * Opens a drop-down list of the current task's points. Each row binds the "id" and "name"
     * values to txt_Id and name.
     */
    public void showTaskPointList() {
        pointListPopupWin = mainActivity.createPopupWindow(R.layout.popup_point_list, true, true, true);
        // Converts 200 dp to pixels for the screen density, so a density of 2.0 gives 400 px.
        int width = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 200, mainActivity.getResources().getDisplayMetrics());
        pointListPopupWin.setWidth(width);

        List<Map<String, Object>> itemSource = JSONHelper.convertPointListToMap(mainActivity.getCurrentTask().getItems());

        adapterPoint = new SimpleAdapter(mainActivity,
                itemSource,//需要绑定的数据
                R.layout.item_point_main,//每一行的布局
                //动态数组中的数据源的键对应到定义布局的View中
                new String[]{"id", "name"}, new int[]{R.id.txt_Id, R.id.name});

        // The popup's content view must itself be a ListView for this cast to work.
        ListView listViewPopupPoint = (ListView) pointListPopupWin.getContentView();
        listViewPopupPoint.setBackgroundColor(Color.parseColor("#404141"));
        //为listView绑定适配器
        listViewPopupPoint.setAdapter(adapterPoint);
        listViewPopupPoint.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position indexes getItems() again, so it picks the right point only
                // if convertPointListToMap returns one row per item in the same order.
                mainActivity.toPollingPointPage(mainActivity.getCurrentTask().getItems().get(position), PollingPointActivity.PointPageActionType.Edit);
                pointListPopupWin.dismiss();
            }
        });
        pointListPopupWin.showAsDropDown(mainActivity.findViewById(R.id.mainAnchor));
    }

    private static String MOBILE_CONFIG = "MobileConfig";

    /**
     * 获取巡检类型列表
     */
    public List getInspectTypes() {
        // Returns the "types" list of the first widget with id MobileConfig, or null if that
        // widget has no "types" entry. If no such widget exists, a RuntimeException is thrown.
        for (Configuration.Widget widget : getConfiguration().getWidgetContainer().getWidgets()) {
            if (MOBILE_CONFIG.equals(widget.getId())) {
                Map config = widget.getConfig();
                return (List) config.get("types");
            }
        }
        throw new RuntimeException(" MobileConfig widget not set in mobile tpl ");
    }

    /**
     * Keeps the entries whose pCode equals unitCode and copies four string fields into new maps.
     * An entry that lacks any of these fields throws JSONException, which is printed and skips
     * that entry, and a null unitCode yields an empty list.
     */
    public List getUnits(JSONArray unitsAndAreas, String unitCode) {
        List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        for (int i = 0; i < unitsAndAreas.length(); i++) {
            try {
                JSONObject jsonObject = unitsAndAreas.getJSONObject(i);
                if (jsonObject.getString("pCode").equals(unitCode)) {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("code", jsonObject.getString("code"));
                    map.put("department", jsonObject.getString("department"));
                    map.put("name", jsonObject.getString("name"));
                    map.put("pCode", jsonObject.getString("pCode"));
                    list.add(map);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Uses the same pCode filter and field copy as getUnits.
     */
    public List getAreas(JSONArray unitsAndAreas, String unitCode) {
        List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        for (int i = 0; i < unitsAndAreas.length(); i++) {
            try {
                JSONObject jsonObject = unitsAndAreas.getJSONObject(i);
                if (jsonObject.getString("pCode").equals(unitCode)) {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("code", jsonObject.getString("code"));
                    map.put("department", jsonObject.getString("department"));
                    map.put("name", jsonObject.getString("name"));
                    map.put("pCode", jsonObject.getString("pCode"));
                    list.add(map);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Returns the "ds" list of the first type entry that matches, or null when none does.
     */
    public List<Integer> getDsByType(int type) {
        List<Integer> ds = null;
        List<Map> types = getInspectTypes();
        for (Map item : types) {
            // equals is called on the stored value with a boxed Integer, so a stored Long or
            // String holding the same number does not match.
            if (item.get("type").equals(type)) {
                ds = ((List) item.get("ds"));
                break;
            }
        }
        return ds;
    }

    /**
     * 根据图图层别名查询对应的数据源ID
     */
    public int getDataSourceByLayerName(String layerName) {
        // Searches the MobileConfig "dataSources" map for the first layer whose layerAlias equals
        // layerName and returns that entry's key as an int. For example, {"12": [{layerAlias:
        // "Pipes"}]} with "Pipes" gives 12, and no match gives 0.
        int dataSource = 0;

        Map<Object, Object> dataSources = null;
        for (Configuration.Widget widget : getConfiguration().getWidgetContainer().getWidgets()) {
            if (MOBILE_CONFIG.equals(widget.getId())) {
                Map config = widget.getConfig();
                dataSources = (Map) config.get("dataSources");
                break;
            }
        }
        for (Map.Entry<Object, Object> entry : dataSources.entrySet()) {
            List<Map> data = (List<Map>)entry.getValue();
            for (Map d:data) {
                if(layerName.equals(d.get("layerAlias").toString())){
                    dataSource = Integer.parseInt(entry.getKey().toString());
                    return dataSource;
                }
            }
        }

        return dataSource;
    }

    /**
     * For each matching type, takes every layer map listed under its data-source IDs and adds
     * serviceUrl and layerName from the matching LayerConfig. Each enriched map v is wrapped as a
     * single-entry map {id: v}.
     */
    public List getDataSourceByType(int type) {
        List<Map> types = getInspectTypes();
        List<Map> dataSources = new ArrayList<Map>();
        Map<Object, Object> ds = null;
        for (Configuration.Widget widget : getConfiguration().getWidgetContainer().getWidgets()) {
            if (MOBILE_CONFIG.equals(widget.getId())) {
                Map config = widget.getConfig();
                ds = (Map) config.get("dataSources");
                break;
            }
        }

        for (Map item : types) {
            if (item.get("type").equals(type)) {
                List<Integer> ids = (List) item.get("ds");
                Log.i("item:", item + "------ds:" + ids);
                for (Integer id : ids) {
                    // Keys are looked up as strings, so id 5 is found under "5".
                    if (ds.containsKey(String.valueOf(id))) {

                        List<Map> value = (List<Map>) ds.get(String.valueOf(id));
                        for (Map v : value) {
                            try {
                                LayerConfig layer  = getLayerConfig((String)
                                        v.get("serviceId"));
                                // The layer URL and layerId are joined with a slash, so URL U with
                                // layerId 3 gives "U/3". This modifies v itself.
                                v.put("serviceUrl", layer.getUrl().concat("/").concat(String.valueOf(v.get("layerId"))));
                                v.put("layerName", layer.getName());
                                Map singleSource = new HashMap();
                                singleSource.put(id, v);
                                dataSources.add(singleSource);
                            } catch (Exception e) {

                            }
                        }

                    }
                }
            }
        }
        return dataSources;
    }

    /**
     * Same selection and {id: v} wrapping as getDataSourceByType, but without the LayerConfig
     * lookup, so every listed layer map is kept unchanged.
     */
    public List getDataSourceByTypeForOffline(int type) {
        List<Map> types = getInspectTypes();
        List<Map> dataSources = new ArrayList<Map>();
        Map<Object, Object> ds = null;
        for (Configuration.Widget widget : getConfiguration().getWidgetContainer().getWidgets()) {
            if (MOBILE_CONFIG.equals(widget.getId())) {
                Map config = widget.getConfig();
                ds = (Map) config.get("dataSources");
                break;
            }
        }

        for (Map item : types) {
            if (item.get("type").equals(type)) {
                List<Integer> ids = (List) item.get("ds");
                for (Integer id : ids) {
                    if (ds.containsKey(String.valueOf(id))) {
                        List<Map> value = (List<Map>) ds.get(String.valueOf(id));
                        for (Map v : value) {
                            Map singleSource = new HashMap();
                            singleSource.put(id, v);
                            dataSources.add(singleSource);
                        }
                    }
                }
            }
        }
        return dataSources;
    }

    /**
     * 获得当前配置
     */
    public Configuration getConfiguration() {
        return app.getConfig().getConfiguration();
    }

    private List<Service> getServices() {
        return this.getConfiguration().getMap().getOperationalLayers();
    }

    /**
     * Returns the first operational layer whose id equals serviceId and throws a RuntimeException
     * when none does.
     */
    private Service getServiceById(String serviceId) {
        Service service = null;
        List<Service> services = this.getServices();
        for (Service svc : services) {
            if (svc.getId().equals(serviceId)) {
                service = svc;
                break;
            }
        }
        if (service == null) {
            throw new RuntimeException(" Service " + serviceId + " not found");
        }
        return service;
    }

    /**
     * Returns the first LayerConfig whose id equals the given id, or null when none does.
     */
    private LayerConfig getLayerConfig(String id) {
        List<LayerConfig> layers = app.getConfig().getLayers();
        for (LayerConfig layer : layers) {
            if (id.equals(layer.getId())) {
                return layer;
            }
        }
        return null;
    }
}
