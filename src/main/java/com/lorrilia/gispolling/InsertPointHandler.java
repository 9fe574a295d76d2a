/*
 * Lets the user pick a map spot and turn it into a new inspection point for the current task or
 * the current plan. doInsertPoint opens the popup and a marker layer. singleTap marks the spot and
 * searchInsertPoint starts one feature search per configured layer. The search answers feed
 * onSearchInsertResult, which collects hits into queryResult and graphicConfig; on the last answer
 * it shows the first hit or asks whether to insert a bare point. The previous and next buttons
 * step through the hits, and OK builds a PollingPoint or MakePlanPoint from the selected hit,
 * optionally merges server project info into it, adds it and opens its page.
 * mainActivity.mapSingleTaps decides task versus plan throughout, and doInsertPoint must run
 * before any tap.
 */
package com.lorrilia.gispolling;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.net.NetworkInfo.State;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.lorrilia.gispolling.GisApplication.ServiceApi;
import com.lorrilia.gispolling.MainActivity.MapSingleTaps;
import com.lorrilia.gispolling.PollingPointActivity.PointPageActionType;
import com.lorrilia.gispolling.core.MakePlanPoint;
import com.lorrilia.gispolling.core.MakePollingPlans;
import com.lorrilia.gispolling.util.HttpHelper;
import com.lorrilia.gispolling.util.HttpHelper.HttpResponseListener;
import com.lorrilia.gispolling.util.JSONHelper;
import com.lorrilia.gispolling.util.ReadOrWriteFile;
import com.lorrilia.gispolling.util.StringUtil;
import com.lorrilia.gispolling.util.UUIDUtil;
import com.esri.android.map.GraphicsLayer;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureResult;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.tasks.identify.IdentifyResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.dalnono.leas.entity.PollingPoint;
import org.dalnono.leas.entity.PollingTask;

/**
 * Serves as the click listener of all four popup buttons, so onClick tells them apart by object
 * identity.
 */
public class InsertPointHandler extends Handler implements View.OnClickListener {
	private MainActivity mainActivity;
	private GisMapView map;
	private GraphicsLayer insertPointLayer;
	private ImageButton btnInsertOK, btnInsertCancel;
	private ImageButton btnPreResult, btnNextResult;
	private PopupWindow popupInsert;
	private TextView tvInsertPoint, tvResultCount;
	/**
	 * Hits of the deprecated identify path; the feature-query path keeps its hits in queryResult
	 * instead.
	 */
	private IdentifyResult[] identifyResult;

	private IdentifyResult currentIdentify;
	/**
	 * Position of the shown hit among resultLength hits; the previous and next buttons move it and
	 * keep it within 0..resultLength-1.
	 */
	private int identifyResultIndex = 0, resultLength = 0;

	private GisApplication app;
	/**
	 * Tapped map spot as "x,y", copied into a new point on insert and then emptied.
	 */
	private String pollingPointPosition;
	/**
	 * Last searched spot, handed to the highlight call; set to null when the search cannot start
	 * for lack of network.
	 */
	private Point mapPoint;
	private ProgressDialog progressDialog;

	/**
	 * Every hit from every layer, in the order the answers arrive; a hit's index plus one is its
	 * key in graphicConfig.
	 */
	private List <Object> queryResult =new ArrayList<Object>();
	/**
	 * Hit shown in the popup; null means the shown entry offers a bare new point built from
	 * currentDetail instead of a feature.
	 */
	private Graphic currentGraphic;
	private Map currentDetail;
	// 每一个键值对为某一图层结果；
	private Map graphicConfig = new HashMap();
	/**
	 * Id of the highlight graphic returned by MapOprations, or -1 while none was added.
	 */
	private int hightShowLayerIndex = -1;

	/**
	 * Marker drawn at the tapped spot, shifted on y by half its height in the constructor.
	 */
	private PictureMarkerSymbol pic = null;
	private ProgressDialog pDialog = null;
	private JSONArray currentParentObj = null;
	/**
	 * Suffix that changeStates2 appends to the title; it starts empty and is filled by
	 * hasQueryNum's answer.
	 */
	private String queryNumString = "";
	
	/**
	 * Number of searches started: the answer that brings answered to it ends the query.
	 */
	private int Task_Count = 0;
	/**
	 * Searches answered so far: each runs on its own thread, so they answer in any order.
	 */
	private int answered = 0;

	/**
	 * Reads the activity's map once and keeps it, so the map must exist before this handler is
	 * built.
	 */
	public InsertPointHandler(MainActivity activity) throws JSONException {
		mainActivity = activity;
		map = mainActivity.getMap();
		app = GisApplication.getCurrent();
		getConfig();
		pic = new PictureMarkerSymbol(mainActivity.getResources().getDrawable(
				R.drawable.ico_xcd));
		pic.setOffsetY(pic.getHeight() / 2f);
	}

	private void getConfig() throws JSONException {
		app.getMainActivity().getBaseContext();
		mainActivity.getCurrentTask();
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
	}

	@Override
	public void onClick(View v) {
		// Every button press first puts the map UI back by the map's own offsetY.
		map.resetUIPosition(map.offsetY);
		// The tap mode decides the target: in task mode the point goes into the current task, in
		// plan mode into the current plan. With no feature selected, a bare point is made from
		// currentDetail; otherwise the selected feature's data is used.
		if (v == btnInsertOK) {
			if(mainActivity.mapSingleTaps==MapSingleTaps.InsertPoint){
				if(currentGraphic==null){
					insertNewPoint(currentDetail);
				}else{
					doInsertPointOK();
				}
			}else if(mainActivity.mapSingleTaps==MapSingleTaps.InsertMakePlanPoint){
				if(currentGraphic==null){
					insertNewPointToMakePlan(currentDetail);
				}else{
					doInsertMakePlanPointOK();
				}
			}
		} else if (v == btnInsertCancel) {
			doInsertPointCancel();
		} else if (v == btnPreResult) {

			// Stepping back from 0 gives -1, which is reset to 0 without redrawing, so the first
			// hit stays shown.
			identifyResultIndex--;
			if (identifyResultIndex < 0) {
				identifyResultIndex = 0;
			} else {
				// The key at position identifyResultIndex of graphicConfig's key set picks the
				// hit, and the title shows the 1-based position.
				Map detail = (Map) graphicConfig.get(graphicConfig
						.keySet()
						.toArray()[identifyResultIndex]);
				int dataSource = (int) detail
						.get("dataSource");
				setContentToUIByIndex2(detail, dataSource, identifyResultIndex + 1);
			}
		} else if (v == btnNextResult) {
			identifyResultIndex++;
			// At the last hit the index is pulled back and nothing is redrawn; e.g. with 3 hits,
			// pressing next at index 2 gives 3, which is reset to 2.
			if (identifyResultIndex > resultLength - 1) {
				identifyResultIndex = resultLength - 1;
			} else {
				Map detail = (Map) graphicConfig.get(graphicConfig
						.keySet()
						.toArray()[identifyResultIndex]);
				if(detail!=null){
					int dataSource = (int) detail
							.get("dataSource");
					setContentToUIByIndex2(detail, dataSource,
							identifyResultIndex + 1);
				}
			}
		}
	}

	/**
	 * Leaves insert mode and removes the popup, the highlight and the marker layer before building
	 * the point, so the map is cleared whatever the server later answers. Errors while removing
	 * layers are printed and do not stop the insert.
	 */
	private void doInsertPointOK() {
		mainActivity.mapSingleTaps = MapSingleTaps.None;
		popupInsert.dismiss();
		mainActivity.showActionBar();
		mainActivity.showInsertPointMI();
		try {
			removeHightShowLayer();
			if (insertPointLayer != null)
				map.removeLayer(insertPointLayer);

		} catch (Exception e) {
			e.printStackTrace();
		}

		resetPointDataAndInsert();
	}

	/**
	 * Leaves insert mode without creating anything; errors while removing the highlight or the
	 * marker layer are swallowed silently.
	 */
	public void doInsertPointCancel() {
		mainActivity.mapSingleTaps = MapSingleTaps.None;
		mainActivity.showInsertPointMI();
		popupInsert.dismiss();
		try {
			removeHightShowLayer();
			if (insertPointLayer != null)
				map.removeLayer(insertPointLayer);
		} catch (Exception e) {
		}
		mainActivity.showActionBar();
	}
	
	/**
	 * Same teardown as doInsertPointOK, followed by building a plan point instead of a task point.
	 */
	private void doInsertMakePlanPointOK(){
		mainActivity.mapSingleTaps = MapSingleTaps.None;
		popupInsert.dismiss();
		mainActivity.showActionBar();
		mainActivity.showInsertPointMI();
		try {
			removeHightShowLayer();
			if (insertPointLayer != null)
				map.removeLayer(insertPointLayer);

		} catch (Exception e) {
			e.printStackTrace();
		}

		resetMakePlanPointDataAndInsert();
	}

	/**
	 * Builds a PollingPoint from the selected hit, adds it to the current task and opens its page
	 * in create mode. In offline mode this happens at once. Online, the server's project info for
	 * the hit is merged in first, and the point is added only from the answer's callback.
	 */
	private void resetPointDataAndInsert() {
		final PollingPoint ppoint = new PollingPoint();
		ppoint.setmPoint(pollingPointPosition);
		// Emptied so the next tap does not reuse the old spot.
		pollingPointPosition = "";
		ppoint.setmPoId(mainActivity.getCurrentTask().getId());
		ppoint.setmPollingTask(mainActivity.getCurrentTask());
		// The hit's key is its queryResult index plus one; e.g. the third hit has index 2 and key
		// 3, whose value is the config of the layer it came from.
		int indexKey = queryResult.indexOf(currentGraphic);
		final Map detail = (Map) graphicConfig
				.get(indexKey + 1);
		
		ppoint.setDetail(detail);
		final HashMap<String,Object> po=new HashMap<String,Object>();
		String proId = "";
		if (currentGraphic != null) {
			// --处理多边形封面数据，更新和计算几何中心点--
			Geometry geo = currentGraphic.getGeometry();
			// For a non-polygon geometry the point keeps the tapped spot as its position.
			if (geo != null) {
				// For a polygon, the point moves to the center of the polygon's envelope and the
				// vertices become the sketch; e.g. an envelope from (0,0) to (10,4) gives
				// "5.0,2.0".
				if (geo instanceof Polygon) {
					Polygon polygon = (Polygon) geo;
					Envelope env = new Envelope();
					polygon.queryEnvelope(env);
					ppoint.setPtGeo(env);
					ppoint.setmPoint(env.getCenterX() + ","
							+ env.getCenterY());
					String[] sketchArray = new String[polygon.getPointCount()];
					for (int j = 0; j < polygon.getPointCount(); j++) {
						Point vertex = polygon.getPoint(j);
						sketchArray[j] = vertex.getX() + "," + vertex.getY();
					}
					try {
						ppoint.setSketchArray(sketchArray);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			// The value of the layer's idField attribute becomes the point's mOlId and name and is
			// sent to the server as proId; if the attribute is absent or null, proId stays empty.
			try {
				String idFieldKey = detail.get("idField")
						.toString();
				if (currentGraphic.getAttributes()
						.containsKey(idFieldKey)) {
					Object value = currentGraphic
							.getAttributeValue(idFieldKey);
					if (value != null) {
						proId = value.toString();
						ppoint.setmOlId(value.toString());
						ppoint.setmName(value.toString());
					}
				}
				Log.i("-----------:","proId:"+proId);
				ppoint.setmDataSource((int) detail.get("dataSource"));
				List <Map> fields = (List <Map>) detail
						.get("fields");
				// 某图层属性值
				for (Map field : fields) {
					String name = field.get("name").toString();

					if (currentGraphic.getAttributes()
							.containsKey(name)) {
						Object value = currentGraphic
								.getAttributeValue(name);
						if (value != null) {
							po.put(name, value.toString());
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		ppoint.setProperties(po);
		String offlineMode=app.getMainActivity().getString(R.string.offline_model);
		// The offline_model string resource switches off the server round trip.
		if("true".equals(offlineMode)){
			mainActivity.getCurrentTask().getItems().add(ppoint);
			mainActivity.toPollingPointPage(ppoint, PointPageActionType.Create);
		}else{
			
			HttpHelper hh=null;
			try {
				// A bad service URL shows a message and returns before the progress dialog opens,
				// so no point is added.
				hh = new HttpHelper(
						app.getServiceUrl(ServiceApi.projectInfo));
			} catch (Exception e) {
				app.showMessage(app.getMainActivity(),
						"解析网络地址异常，请检查服务地址格式是否正确！");
				return;
			}
			// The dialog cannot be cancelled by the user; the end of the callback dismisses it,
			// whatever the answer was.
			progressDialog = ProgressDialog.show(app.getMainActivity(), "提示", "正在获取数据，请稍等...", true,false);
			hh.setHttpResponseListener(new HttpResponseListener() {
				
				@Override
				public void onComplete(boolean success, String message) {
					// When the request fails, the point is neither added nor opened; only the
					// dialog is closed.
					if (success) {
						// If an HTML page comes back instead of JSON, or an answer the merge cannot
						// read (no success, result or shape), the merge is skipped or stops there,
						// but the point is still added with the graphic's own attributes.
						if(message.startsWith("<!DOCTYPE html>")){
						}else{
						try {
						Map result = JSON.parseObject(
								message, Map.class);
						boolean flag = (boolean) result
								.get("success");
						if (flag) {
							Map projectInfo = (Map) result
									.get("result");
							Map detail =ppoint.getDetail();
							Map properties = ppoint.getProperties();
							List <Map> fields = (List <Map>) detail
									.get("fields");
							// Each field whose mapping key appears in projectInfo with a non-empty
							// value overwrites the property named by the field; e.g. a field
							// {name:"title", mapping:"projName"} with projName "Bridge" sets title
							// to "Bridge".
							for (Map field : fields) {
								String mapping = (String) field
										.get("mapping");
								if (projectInfo
										.containsKey(mapping)) {
									
									Log.i("-----------:","--------------------------------------------------------");
									Object value = projectInfo
											.get(mapping);
									if (value != null&&!"".equals(value)) {
										String name = (String) field
												.get("name");
										if(properties.containsKey(name)){
											Object oldValue = properties.get(name);
											if(value.equals(oldValue)){
												continue;
											}else{
												properties.put(name, value);
											}
										}else{
											properties.put(name, value);
										}
										
									}
								}
							}
							
							// After the mapped fields, any projectInfo key that already names a
							// property overwrites that property directly, so a server value under
							// the property's own name wins over the mapped one.
							Iterator<Entry<String, String>> it = projectInfo.entrySet().iterator();
							while (it.hasNext()) {
				                Entry<String, String> entry = it.next();
				                if(properties.containsKey(entry.getKey())){
				                	properties.put(entry.getKey(), entry.getValue());
				                }
							}
							
							ppoint.setProperties((HashMap<String, Object>)properties);

							

							// shape is a JSON array whose first element is the vertex list; e.g.
							// "[[[1,2],[3,4]]]" yields the vertex strings "[1,2]" and "[3,4]",
							// which become "1,2" and "3,4".
							String[] shapeArray = JSONHelper.parseArray(
									JSONHelper
											.parseArray(
													projectInfo
															.get("shape")
															.toString(),
													String.class)[0],
									String.class);
							String[] shapeArray0 = new String[shapeArray.length];

							for (int i = 0; i < shapeArray0.length; i++) {
								String[] pointStr = JSONHelper.parseArray(
										shapeArray[i], String.class);
								// Only the first two numbers of each vertex are kept.
								shapeArray0[i] = pointStr[0] + "," + pointStr[1];
							}
							
							try {
								ppoint.setSketchArray(shapeArray0);
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
						mainActivity.getCurrentTask().getItems().add(ppoint);
						mainActivity.toPollingPointPage(ppoint, PointPageActionType.Create);
				
						}
					
				if (progressDialog != null
						&& progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				}
			});
			List<BasicNameValuePair> dataList = new ArrayList<BasicNameValuePair>();
			dataList.add(new BasicNameValuePair("proId", proId));
			dataList.add(new BasicNameValuePair("dataSource", String.valueOf(detail
					.get("dataSource"))));
			hh.doPost(dataList);
		}
	}

	/**
	 * Plan counterpart of resetPointDataAndInsert, with the same hit lookup, geometry handling,
	 * attribute copying and project-info merge. Here the point is a MakePlanPoint added to the
	 * current plan's inspection points, and there is no offline branch, so a server call is always
	 * made.
	 */
	private void resetMakePlanPointDataAndInsert() {
		final MakePlanPoint mppoint = new MakePlanPoint();
		mppoint.setPoint(pollingPointPosition);
		pollingPointPosition = "";
		mppoint.setPoId(mainActivity.getCurrentMakePlan().getId());
		// Same key rule as the task version: a hit's queryResult index plus one.
		int indexKey = queryResult.indexOf(currentGraphic);
		final Map detail = (Map) graphicConfig
				.get(indexKey + 1);
		
		mppoint.setDetail(detail);
		final HashMap<String,Object> po=new HashMap<String,Object>();
		String proId = "";
		if (currentGraphic != null) {
			// --处理多边形封面数据，更新和计算几何中心点--
			Geometry geo = currentGraphic.getGeometry();
			if (geo != null) {
				if (geo instanceof Polygon) {
					Polygon polygon = (Polygon) geo;
					Envelope env = new Envelope();
					polygon.queryEnvelope(env);
					mppoint.setPtGeo(env);
					mppoint.setPoint(env.getCenterX() + ","
							+ env.getCenterY());
					String[] sketchArray = new String[polygon.getPointCount()];
					for (int j = 0; j < polygon.getPointCount(); j++) {
						Point vertex = polygon.getPoint(j);
						sketchArray[j] = vertex.getX() + "," + vertex.getY();
					}
					try {
						mppoint.setSketchArray(sketchArray);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			// --处理属性--
			try {
				String idFieldKey = detail.get("idField")
						.toString();
				if (currentGraphic.getAttributes()
						.containsKey(idFieldKey)) {
					Object value = currentGraphic
							.getAttributeValue(idFieldKey);
					if (value != null) {
						proId = value.toString();
						mppoint.setOlId(value.toString());
						mppoint.setName(value.toString());
					}
				}
				// dataSource was written into the layer config by onSearchInsertResult when the
				// hit arrived.
				mppoint.setDataSource((int) detail.get("dataSource"));
				List <Map> fields = (List <Map>) detail
						.get("fields");
				// 某图层属性值
				for (Map field : fields) {
					String name = field.get("name").toString();
					if (currentGraphic.getAttributes()
							.containsKey(name)) {
						Object value = currentGraphic
								.getAttributeValue(name);
						if (value != null) {
							po.put(name, value.toString());
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		mppoint.setProperties(po);
		
		HttpHelper hh=null;
		try {
			hh = new HttpHelper(
					app.getServiceUrl(ServiceApi.projectInfo));
		} catch (Exception e) {
			app.showMessage(app.getMainActivity(),
					"解析网络地址异常，请检查服务地址格式是否正确！");
			return;
		}
		progressDialog = ProgressDialog.show(app.getMainActivity(), "提示", "正在获取数据，请稍等...", true,false);
		hh.setHttpResponseListener(new HttpResponseListener() {
			
			@Override
			public void onComplete(boolean success, String message) {
				if (success) {
					// As in the task version, an answer the merge cannot read still adds the point.
					if(message.startsWith("<!DOCTYPE html>")){
						
					}else{
					try {
					Map result = JSON.parseObject(
							message, Map.class);
					boolean flag = (boolean) result
							.get("success");
					if (flag) {
						Map projectInfo = (Map) result
								.get("result");
						Map detail =mppoint.getDetail();
						Map properties = mppoint.getProperties();
						List <Map> fields = (List <Map>) detail
								.get("fields");
						for (Map field : fields) {
							String mapping = (String) field
									.get("mapping");
							if (projectInfo
									.containsKey(mapping)) {
								
								Object value = projectInfo
										.get(mapping);
								if (value != null&&!"".equals(value)) {
									String name = (String) field
											.get("name");
									if(properties.containsKey(name)){
										Object oldValue = properties.get(name);
										if(value.equals(oldValue)){
											continue;
										}else{
											properties.put(name, value);
										}
									}else{
										properties.put(name, value);
									}
									
								}
							}
						}
						
						Iterator<Entry<String, String>> it = projectInfo.entrySet().iterator();
						while (it.hasNext()) {
		                Entry<String, String> entry = it.next();
		                if(properties.containsKey(entry.getKey())){
		                	System.out.println("key= " + entry.getKey() + " and value= "
		                            + entry.getValue());
		                	properties.put(entry.getKey(), entry.getValue());
		                }
		            }
						
						mppoint.setProperties((HashMap<String, Object>)properties);

						

						String[] shapeArray = JSONHelper.parseArray(
								JSONHelper
										.parseArray(
												projectInfo
														.get("shape")
														.toString(),
												String.class)[0],
								String.class);
						// Unlike the task version, the last vertex is left out; e.g. five parsed
						// vertices yield four strings.
						String[] shapeArray0 = new String[shapeArray.length - 1];

						for (int i = 0; i < shapeArray0.length; i++) {
							String[] pointStr = JSONHelper.parseArray(
									shapeArray[i], String.class);
							shapeArray0[i] = pointStr[0] + "," + pointStr[1];
						}
						
						try {
							mppoint.setSketchArray(shapeArray0);
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// As in the task version, nothing is added when the request fails.
				mainActivity.getCurrentMakePlan().getInspectPoints().add(mppoint);
				mainActivity.toMakePlanPointPage(mppoint, PointPageActionType.Create);
			
					}
				
			if (progressDialog != null
					&& progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			}
		});
		List<BasicNameValuePair> dataList = new ArrayList<BasicNameValuePair>();
		dataList.add(new BasicNameValuePair("proId", proId));
		dataList.add(new BasicNameValuePair("dataSource", String.valueOf(detail
				.get("dataSource"))));
		hh.doPost(dataList);
	
	}

	/**
	 * Returns the attribute stored under name, or under aliasName when name is absent, or null
	 * when neither key exists; name wins when both are present.
	 */
	private String getAttributeValue(IdentifyResult currentIdentify,
			String name, String aliasName) {
		Map<String, Object> atts = currentIdentify.getAttributes();
		String value = null;
		if (atts.containsKey(name) || atts.containsKey(aliasName)) {
			if (atts.containsKey(name)) {
				value = atts.get(name).toString();
			} else {
				value = atts.get(aliasName).toString();
			}
		}
		return value;
	}

	/**
	 * Draws into insertPointLayer, so doInsertPoint must run first. Each tap replaces the single
	 * marker, records the spot and starts a new search.
	 */
	public void singleTap(Point mapPoint) {
		if (mapPoint != null) {
			// A tap enables OK at once; the title logic run later may disable it again.
			if (btnInsertOK != null && !btnInsertOK.isEnabled()) {
				enableBtnInsertOK(true);
			}
			insertPointLayer.removeAll();
			insertPointLayer.addGraphic(new Graphic(mapPoint, pic));
			pollingPointPosition = mapPoint.getX() + "," + mapPoint.getY();
			searchInsertPoint(mapPoint);
		}
	}

	/**
	 * Enters insert mode: adds a fresh marker layer and opens the popup, whose content stays
	 * invisible until the last search answer makes it visible. OK stays disabled until a tap, and
	 * both stepping buttons stay disabled until setContentToUIByIndex2 sets them.
	 */
	public void doInsertPoint() {
		map.resetUIPosition(80);

		insertPointLayer = new GraphicsLayer();
		map.addLayer(insertPointLayer);

		popupInsert = mainActivity.createPopupWindow(
				R.layout.popup_insert_point, false, true, false, -1,
				WindowManager.LayoutParams.WRAP_CONTENT);

		popupInsert.showAtLocation(mainActivity.layout,
				android.view.Gravity.CENTER, 0, 0);

		View view = popupInsert.getContentView();
		btnInsertOK = (ImageButton) view.findViewById(R.id.btnOk);
		enableBtnInsertOK(false);
		btnInsertOK.setOnClickListener(this);

		btnInsertCancel = (ImageButton) view.findViewById(R.id.btnCancel);
		btnInsertCancel.setOnClickListener(this);

		tvInsertPoint = (TextView) view.findViewById(R.id.tvInsertPoint);
		tvResultCount = (TextView) view.findViewById(R.id.txv_resultcount);
		btnPreResult = (ImageButton) view.findViewById(R.id.ibtn_preresult);
		btnPreResult.setEnabled(false);
		btnPreResult.setOnClickListener(this);
		btnNextResult = (ImageButton) view.findViewById(R.id.ibtn_nextresult);
		btnNextResult.setEnabled(false);
		btnNextResult.setOnClickListener(this);
		view.setVisibility(View.INVISIBLE);
	}

	/**
	 * Starts one feature search for each pair of data source id and config map that holds that id.
	 * E.g. ids [3,5] and maps [{3:A},{5:B,3:C}] start A as 1, C as 2 and B as 3, so Task_Count
	 * becomes 3.
	 */
	private void searchInsertPoint(final Point mapPoint) {
		String offlineModel = app.getMainActivity().getResources()
				.getString(R.string.offline_model);
		// Offline, layers are searched by layer name. Task mode reads its configs through
		// getDataSourceByTypeForOffline, while plan mode uses getDataSourceByType.
		if ("true".equals(offlineModel)) {
			this.mapPoint = mapPoint;
			showDialog();
			// Clears earlier hits and resets the answer count before any search starts, so answers
			// to a previous tap are not mixed in.
			clearCashQueryResult();
			int counter = 0;
			List<Map> ds = new ArrayList<Map>();
			List<Integer> dataSources = new ArrayList<Integer>();
			if(mainActivity.mapSingleTaps == MapSingleTaps.InsertPoint){
				PollingTask currentTask = mainActivity.getCurrentTask();
				ds = app.getMainActivity().getPMM()
						.getDataSourceByTypeForOffline(currentTask.getInspectType());
				dataSources = app.getMainActivity().getPMM()
						.getDsByType(currentTask.getInspectType());
			}else if(mainActivity.mapSingleTaps == MapSingleTaps.InsertMakePlanPoint){
				MakePollingPlans makePollingPlans=mainActivity.getCurrentMakePlan();
				ds = app.getMainActivity().getPMM()
						.getDataSourceByType(makePollingPlans.getInspectType());
				dataSources = app.getMainActivity().getPMM()
						.getDsByType(makePollingPlans.getInspectType());
			}
			// With no config maps, a message is shown and the dialog closed; with no ids, the
			// offline branch just closes the dialog.
			if(ds==null||ds.size()==0){
				app.showMessage(mainActivity.getBaseContext(), "服务地址问题，请联系管理员!");
				dismissDialog();
			}else{
				if(dataSources==null||dataSources.size()==0){
					dismissDialog();
				}else{
					// counter gives each started search a 1-based index, which comes back as
					// taskindex. Task_Count is set to the number of started searches once the loop
					// is done; their answers are posted to this (the UI) thread, so none comes
					// before.
					Map detail;
					String layerName;
					for (int dataSource : dataSources) {
						for (Map dsMap : ds) {
							if (dsMap.containsKey(dataSource)) {
								detail = (Map) dsMap.get(dataSource);
								layerName = detail.get(
										"layerName").toString();
								counter++;
								try {
									MapOprations
											.InsertPointIdentifyTaskOfflineSearch(
													map.getMap(), layerName,
													mapPoint, counter, detail,
													dataSource);
								} catch (Exception e) {
									e.printStackTrace();
									app.showMessage(mainActivity.getBaseContext(), "访问地图服务出现异常，可能地址配置不正确或服务发生异常!");
								}
								
							}
						}
					}	
					Task_Count = counter;
					
				}
			}
		} else {
			// Online searches run only while the application reports a connected network;
			// otherwise only a message is shown and no dialog opens.
			if (app.getState() == State.CONNECTED) {
				this.mapPoint = mapPoint;
				showDialog();
				clearCashQueryResult();
				int counter = 0;
				List<Map> ds = new ArrayList<Map>();
				List<Integer> dataSources = new ArrayList<Integer>();
				if(mainActivity.mapSingleTaps == MapSingleTaps.InsertPoint){
					PollingTask currentTask = mainActivity.getCurrentTask();
					ds = app.getMainActivity().getPMM()
							.getDataSourceByType(currentTask.getInspectType());
					dataSources = app.getMainActivity().getPMM()
							.getDsByType(currentTask.getInspectType());
				}else if(mainActivity.mapSingleTaps == MapSingleTaps.InsertMakePlanPoint){
					MakePollingPlans makePollingPlans=mainActivity.getCurrentMakePlan();
					ds = app.getMainActivity().getPMM()
							.getDataSourceByType(makePollingPlans.getInspectType());
					dataSources = app.getMainActivity().getPMM()
							.getDsByType(makePollingPlans.getInspectType());
				}
				if(ds==null||ds.size()==0){
					app.showMessage(mainActivity.getBaseContext(), "服务地址问题，请联系管理员!");
					dismissDialog();
				}else{
					// Online, an empty id list also shows a message before closing the dialog.
					if(dataSources==null||dataSources.size()==0){
						app.showMessage(mainActivity.getBaseContext(), "地图服务地址未配置，请先设置服务地址！");
						dismissDialog();
					}else{
						Map detail;
						String url;
						for (int dataSource : dataSources) {
							for (Map dsMap : ds) {
								if (dsMap.containsKey(dataSource)) {
									detail = (Map) dsMap.get(dataSource);
									// Online, each layer is searched through its serviceUrl
									// instead of its layer name.
									url = detail.get(
											"serviceUrl").toString();
									counter++;
									try {
										MapOprations
												.InsertPointIdentifyTaskSearch(
														map.getMap(), url,
														mapPoint, counter, detail,
														dataSource);
									} catch (Exception e) {
										e.printStackTrace();
										app.showMessage(mainActivity.getBaseContext(), "访问地图服务出现异常，可能地址配置不正确或服务发生异常!");
									}
									
								}
							}
						}	
						Task_Count = counter;
						
					}
				}
			
			} else {
				// 无网络连接
				this.mapPoint = null;
				app.showMessage(mainActivity.getBaseContext(), "当前网络已断开，请稍后再试！");
			}
		}
	}

	/**
	 * The user cannot cancel it; dismissDialog closes it once all answers are in or when no search
	 * can start.
	 */
	private void showDialog() {
		pDialog = ProgressDialog.show(mainActivity, "提示", "正在查询，请稍等...",
				true, false);
	}

	public void dismissDialog() {
		if (pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
		}
	}
	
	/**
	 * Older identify path: keeps the whole array and shows its count and first hit; a null or
	 * empty array clears the selection and the highlight.
	 */
	@Deprecated
	public void onSearchInsertResult(IdentifyResult[] result) {
		if (result != null && result.length > 0) {
			identifyResult = result;
			resultLength = result.length;
			identifyResultIndex = 0;
			tvResultCount.setText(String.valueOf(resultLength));
			setContentToUIByIndex();
		} else {
			identifyResult = null;
			changeStates(null);
			clearInsertPopup();
			removeHightShowLayer();
		}
		dismissDialog();
	}
	
	
	/**
	 * Called once per started search. Each hit is appended to queryResult and stored in
	 * graphicConfig under the new list size, pointing to this layer's detail; e.g. a first answer
	 * with two graphics adds keys 1 and 2, and a second with one graphic adds key 3.
	 */
	public void onSearchInsertResult(FeatureSet result,int taskindex,Map detail,int dataSource){

			if (result != null && result.getGraphics()!=null&&result.getGraphics().length>0) {

				List<Graphic> graphics = Arrays.asList(result.getGraphics());
				for (Graphic graphic : graphics) {
					queryResult.add(graphic);
					// dataSource is written into the detail map itself, and later readers
					// (setContentToUIByIndex2 and the insert methods) take it from there.
					detail.put("dataSource", dataSource);
					graphicConfig.put(queryResult.size(), detail);
			    }
				
				resultLength = queryResult.size();
				tvResultCount.setText(String.valueOf(resultLength));
			} else {
				detail.put("dataSource", dataSource);
				// A layer with no hits adds no key, so the keys stay the positions of the hits.
				resultLength = queryResult.size();
				tvResultCount.setText(String.valueOf(resultLength));
			}
			// Work finishes only on the answer that brings the count to Task_Count. Earlier
			// answers just collect hits and update the count.
			if(++answered==Task_Count){
				dismissDialog();
				// The popup content becomes visible only at this point.
				popupInsert.getContentView().setVisibility(View.VISIBLE);
				if(queryResult.size()>0){
					identifyResultIndex = 0;
					tvResultCount.setText(String.valueOf(resultLength));
					if (answered == Task_Count) {
						Map currentDetail = (Map) graphicConfig
								.get(graphicConfig.keySet().toArray()[identifyResultIndex]);
						int currentDataSource = (int) currentDetail.get("dataSource");
						setContentToUIByIndex2(currentDetail, currentDataSource, 1);
					}
				}else{
					removeHightShowLayer();
					tvResultCount.setText("0");
					// With no hit, the title says nothing was found, OK is disabled and the user
					// is asked whether to insert a bare point.
					changeStates2(null, null, 0, 1);
					askForInsertNewPoint();
				}	
			}	

		}
	
		/**
		 * Each feature becomes a Graphic without a symbol.
		 */
		public void onSearchInsertResult(FeatureResult result,int taskindex,Map detail,int dataSource){
			// Works like the FeatureSet version otherwise: the same keys, the same dataSource
			// write and the same final step on the last answer.
			if (result != null && result.featureCount()>0) {
				Iterator<Object> featureIterator = result.iterator();
				while(featureIterator.hasNext()){
					Feature feature = (Feature)featureIterator.next();
					feature.getAttributes();
					Graphic graphic =new Graphic(feature.getGeometry(), null, feature.getAttributes());
					queryResult.add(graphic);
					detail.put("dataSource", dataSource);
					graphicConfig.put(queryResult.size(), detail);
				}
				resultLength = queryResult.size();
				tvResultCount.setText(String.valueOf(resultLength));
			} else {
				detail.put("dataSource", dataSource);
				resultLength = queryResult.size();
				tvResultCount.setText(String.valueOf(resultLength));
			}
			if(++answered==Task_Count){
				dismissDialog();
				popupInsert.getContentView().setVisibility(View.VISIBLE);
				if(queryResult.size()>0){
					identifyResultIndex = 0;
					tvResultCount.setText(String.valueOf(resultLength));
					if (answered == Task_Count) {
						Map currentDetail = (Map) graphicConfig
								.get(graphicConfig.keySet().toArray()[identifyResultIndex]);
						int currentDataSource = (int) currentDetail.get("dataSource");
						setContentToUIByIndex2(currentDetail, currentDataSource, 1);
					}
				} else{
					removeHightShowLayer();	
					tvResultCount.setText("0");
					changeStates2(null, null, 0, 1);
					askForInsertNewPoint();
				}
			}	
		
		
		}
		
	/**
	 * Confirm inserts a new point with the task's (making a plan, the plan's) first data source.
	 * Cancel clears the results and the marker but keeps insert mode and the popup open.
	 */
	private void askForInsertNewPoint() {
		// The question is answered asynchronously; until then the popup stays open with OK
		// disabled.
		new AlertDialog.Builder(mainActivity)
				.setTitle("提示")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								if (mainActivity.mapSingleTaps == MapSingleTaps.InsertMakePlanPoint) {
									// the search has put its dataSource into the layer's config map
									Map first = (Map) app.getMainActivity().getPMM().getDataSourceByType(mainActivity.getCurrentMakePlan().getInspectType()).get(0);
									insertNewPointToMakePlan((Map) first.values().iterator().next());
								} else {
									// Task mode uses the config of the first data source of the
									// task's inspect type, not one taken from the search.
									insertNewPoint();
								}
							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								clearCashQueryResult();
								clearInsertPopup();
								try {
									if (insertPointLayer != null)
										insertPointLayer.removeAll();
								} catch (Exception e) {
								}
								dialog.cancel();

							}
						}).setMessage("是否在此处插入新的巡查点！").show();
	}

	private void clearInsertPopup() {

	}

	/**
	 * Creates a bare task point at the tapped spot with a fresh id and no properties. It uses the
	 * first config map of the task's inspect type, whose first key is the data source id and whose
	 * value under that key is the detail. It then leaves insert mode and opens the point's page.
	 */
	private void insertNewPoint() {
		try {
			removeHightShowLayer();
			if (insertPointLayer != null)
				map.removeLayer(insertPointLayer);
		} catch (Exception e) {
			e.printStackTrace();
		}
		PollingPoint ppoint = new PollingPoint();
		ppoint.setmPoint(pollingPointPosition);
		pollingPointPosition = "";
		ppoint.setmPoId(mainActivity.getCurrentTask().getId());
		ppoint.setmPollingTask(mainActivity.getCurrentTask());

		List<Map> ds = app.getMainActivity().getPMM()
				.getDataSourceByType(mainActivity.getCurrentTask().getInspectType());
		// The list must hold at least one map, since its first entry is read without a check.
		Map detail = ds.get(0);
		int dataSource = (int) detail.keySet().toArray()[0];
		ppoint.setDetail((Map) detail.get(dataSource));

		ppoint.setmOlId(UUIDUtil.NextUUID());
		ppoint.setmDataSource(dataSource);
		HashMap<String,Object> po=new HashMap<String,Object>();
		ppoint.setProperties(po);
		mainActivity.getCurrentTask().getItems().add(ppoint);
		mainActivity.mapSingleTaps = MapSingleTaps.None;
		popupInsert.dismiss();
		mainActivity.showActionBar();
		mainActivity.showInsertPointMI();
		mainActivity.toPollingPointPage(ppoint, PointPageActionType.Create);
	}

	/**
	 * Like insertNewPoint(), but uses the given layer config; a config without a dataSource entry
	 * yields data source 0.
	 */
	private void insertNewPoint(Map detail) {
		try {
			removeHightShowLayer();
			if (insertPointLayer != null)
				map.removeLayer(insertPointLayer);
		} catch (Exception e) {
			e.printStackTrace();
		}
		PollingPoint ppoint = new PollingPoint();
		ppoint.setmPoint(pollingPointPosition);
		pollingPointPosition = "";
		ppoint.setmPoId(mainActivity.getCurrentTask().getId());
		ppoint.setmPollingTask(mainActivity.getCurrentTask());

		Object obDs = detail.get("dataSource");
		int dataSource = 0;
		if (obDs != null) {
			dataSource = (int) obDs;
		}

		ppoint.setDetail(detail);
		
		ppoint.setmOlId(UUIDUtil.NextUUID());
		ppoint.setmDataSource(dataSource);
		HashMap<String,Object> po=new HashMap<String,Object>();
		ppoint.setProperties(po);
		mainActivity.getCurrentTask().getItems().add(ppoint);
		mainActivity.mapSingleTaps = MapSingleTaps.None;
		popupInsert.dismiss();
		mainActivity.showActionBar();
		mainActivity.showInsertPointMI();
		mainActivity.toPollingPointPage(ppoint, PointPageActionType.Create);
	}
	/**
	 * Plan version of insertNewPoint(Map). Here detail must hold dataSource, because it is cast
	 * without a null check, and the id comes from UUID.randomUUID instead of UUIDUtil.
	 */
	private void insertNewPointToMakePlan(Map detail) {
		try {
			removeHightShowLayer();
			if (insertPointLayer != null)
				map.removeLayer(insertPointLayer);
		} catch (Exception e) {
			e.printStackTrace();
		}
		MakePlanPoint mppoint = new MakePlanPoint();
		mppoint.setPoint(pollingPointPosition);
		pollingPointPosition = "";
		mppoint.setPoId(mainActivity.getCurrentMakePlan().getId());
		
		int dataSource = (int) detail.get("dataSource");
		mppoint.setDetail(detail);
		
		mppoint.setOlId(UUID.randomUUID().toString());
		mppoint.setDataSource(dataSource);
		HashMap<String,Object> po=new HashMap<String,Object>();
		mppoint.setProperties(po);
		mainActivity.getCurrentMakePlan().getInspectPoints().add(mppoint);
		mainActivity.mapSingleTaps = MapSingleTaps.None;
		popupInsert.dismiss();
		mainActivity.showActionBar();
		mainActivity.showInsertPointMI();
		mainActivity.toMakePlanPointPage(mppoint, PointPageActionType.Create);
	}
	/**
	 * Task_Count is left unchanged, because searchInsertPoint sets it after starting the searches.
	 */
	private void clearCashQueryResult() {
		queryResult.clear();
		graphicConfig.clear();
		answered = 0;
	}

	/**
	 * Enables previous except at the first hit and next except at the last, then redraws the
	 * highlight for the current identify hit and updates the title.
	 */
	@Deprecated
	private void setContentToUIByIndex() {
		if (identifyResult != null && identifyResult.length > 0) {
			btnPreResult.setEnabled(!(identifyResultIndex == 0));
			btnNextResult
					.setEnabled(!(identifyResultIndex == resultLength - 1));
			IdentifyResult identifyinfo = identifyResult[identifyResultIndex];
			removeHightShowLayer();
			hightShowLayerIndex = MapOprations.HightShowGraphicRet(
					identifyinfo, map.getMap(), mainActivity.getBaseContext(),
					mapPoint);
			changeStates(identifyinfo);
		}
	}
   
	/**
	 * Maps identifyResultIndex to a graphicConfig key and reads queryResult at that key minus one;
	 * e.g. index 1 over keys [1,2,3] takes key 2 and queryResult[1]. A Graphic entry is
	 * highlighted and titled through changeStates2, while an Integer entry is shown through
	 * changeStates3 as a layer without a feature.
	 */
	private void setContentToUIByIndex2(Map detail,int dataSource,int indexCount) {
		if (queryResult.size() > 0) {
			btnPreResult.setEnabled(!(identifyResultIndex == 0));
			btnNextResult
					.setEnabled(!(identifyResultIndex == resultLength - 1));
			int index = (int) graphicConfig.keySet().toArray()[identifyResultIndex];
			Object result = queryResult.get(index - 1);
			if(result instanceof Integer){
				changeStates3(detail, dataSource, indexCount);
			}else{
				Graphic graphic = (Graphic) queryResult.get(index - 1);
				if (graphic != null) {
					removeHightShowLayer();
					hightShowLayerIndex = MapOprations.HightShowGraphicRet(
							graphic, map.getMap(), mainActivity.getBaseContext(),
							mapPoint);
					changeStates2(graphic, detail, dataSource, indexCount);
				}
			}
	
		}
	}

	/**
	 * Removes the graphic with the stored id from MapOprations' graphics layer; failures are
	 * ignored and the stored id is kept.
	 */
	private void removeHightShowLayer() {
		if (hightShowLayerIndex != -1) {
			try {
				MapOprations.getGraphicLayer(map.getMap()).removeGraphic(
						hightShowLayerIndex);
			} catch (Exception e) {
			}

		}
	}

	/**
	 * Deprecated title logic. An identify hit whose PROID (or 地块ID) is already in the task's Xcds
	 * is refused and OK is disabled. Otherwise the title shows the display field's value, or
	 * OBJECTID's value when the display field is absent. A hit with neither id attribute leaves
	 * the title unchanged and OK enabled.
	 */
	@Deprecated
	private void changeStates(IdentifyResult identifyinfo) {
		currentIdentify = identifyinfo;
		enableBtnInsertOK(true);
		if (currentIdentify != null) {
			
			Map<String, Object> atts = currentIdentify.getAttributes();
			String PROID=null;
			if (atts.containsKey("PROID") || atts.containsKey("地块ID")) {
				if (atts.containsKey("PROID")) {
					PROID = atts.get("PROID").toString();
				} else {
					PROID = atts.get("地块ID").toString();
				}
				if (StringUtil.isEmpey(mainActivity.getCurrentTask().getXcds())
						|| !mainActivity.getCurrentTask().getXcds().contains(PROID)) {
					String fieldvalue = "";
					if (identifyinfo.getAttributes().containsKey(
							identifyinfo.getDisplayFieldName())) {
						fieldvalue = identifyinfo.getAttributes()
								.get(identifyinfo.getDisplayFieldName())
								.toString();
					} else {
						fieldvalue = identifyinfo.getAttributes()
								.get("OBJECTID").toString();
					}
					tvInsertPoint.setText(identifyinfo.getDisplayFieldName()
							+ ":" + fieldvalue);
				} else {
					tvInsertPoint.setText("插入的巡查点已经存在于任务中！不能重复插入！");
					enableBtnInsertOK(false);
				}
			}
		}
	}

	// 根据查询返回的图层结果和序号，动态显示
	private void changeStates2(Graphic graphic, Map detail,int dataSource,int indexCount) {
		currentGraphic = graphic;
		currentDetail = detail;
		enableBtnInsertOK(true);
		if (currentGraphic != null) {
			if (detail.containsKey("idField")) {
				String idFieldKey = detail.get("idField").toString();
				Map<String, Object> atts = currentGraphic.getAttributes();
				if (atts.containsKey(idFieldKey)) {
					atts.get(idFieldKey).toString();
					// With titleField and fields, the field named titleField gives e.g. "2、
					// 图层:Roads----Name:A7" plus queryNumString. If no field matches titleField,
					// the title is left unchanged. Without fields or titleField, the first
					// attribute's name and value are shown.
					if (detail.containsKey("titleField")) {
						String titleField = detail.get("titleField").toString();
						List<Map> fields = (List<Map>) detail
								.get("fields");
						if (fields != null && fields.size() > 0) {
							for (Map field : fields) {
								if (field.get("name").toString()
										.equals(titleField)) {
									String name = field.get("name").toString();
									String alias = field.get("alias")
											.toString();
									String value = "";
									Object obValue =currentGraphic
											.getAttributeValue(name);
									if(obValue!=null){
										value = currentGraphic.getAttributeValue(name).toString();
									}
									String layerAliasName = String
											.valueOf(detail
													.get("layerAlias"));

									String titleShowContent = indexCount
											+ "、 图层:" + layerAliasName + "----"
											+ alias + ":" + value;
									tvInsertPoint.setText(titleShowContent
											+ queryNumString);
									break;
								}
							}
						} else {
							String[] attributeNames = currentGraphic
									.getAttributeNames();
							String attributeValue = currentGraphic
									.getAttributeValue(attributeNames[0])
									.toString();
							tvInsertPoint.setText(attributeNames[0] + ":"
									+ attributeValue);
						}
					} else {
						String[] attributeNames = currentGraphic
								.getAttributeNames();
						String attributeValue = currentGraphic
								.getAttributeValue(attributeNames[0])
								.toString();
						tvInsertPoint.setText(attributeNames[0] + ":"
								+ attributeValue);
					}

				} else {
					// --地块添加配置文件 属性不匹配，提示用户主动停止----
					tvInsertPoint.setText("配置文件异常,【idField】字段无法匹配！");
					enableBtnInsertOK(false);
				}
			} else {
				tvInsertPoint
						.setText("配置文件异常,请检查服务端配置文件中的【idField】字段！");
				enableBtnInsertOK(false);
			}
		} else {
			// A null graphic, which occurs when there are no hits at all, also disables OK.
			tvInsertPoint.setText("未查到相关信息,可插入新点");
			enableBtnInsertOK(false);
		}
	}

	// 查询该地块被查询的次数
	private void hasQueryNum(final String proId) {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("proId", proId));
		HttpHelper hh = null;
		try {
			hh = new HttpHelper(app.getServiceUrl(ServiceApi.identifyConfig));
		} catch (Exception e) {
			e.printStackTrace();
			showMessage("解析网络地址异常，请检查服务地址格式是否正确！");
			return;
		}
		hh.setHttpResponseListener(new HttpResponseListener() {

			@Override
			public void onComplete(boolean success, String message) {
				if (success && !StringUtil.isEmpey(message)) {
					try {
						String result = new JSONObject(message).get("result").toString();
						queryNumString = "(该地块被查询了" + result + "次)";
					} catch (Exception e) {

					}
				}
			}

		});
		hh.doPost(params);
	}

	/**
	 * Posts code to the UnitConfig service. On success, the answer's result array is kept on
	 * mainActivity and written to a JSON file on external storage. Parse or write errors are
	 * swallowed, and a failed request is only logged.
	 */
	public void hasQueryUnitsAndAreas(String code) {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("code", code));
		URLEncodedUtils.format(params, "UTF-8");
		HttpHelper hh = null;
		try {
			hh = new HttpHelper(app.getServiceUrl(ServiceApi.UnitConfig));
		} catch (Exception e) {
			e.printStackTrace();
			showMessage("解析网络地址异常，请检查服务地址格式是否正确！");
			return;
		}
		hh.setHttpResponseListener(new HttpResponseListener() {

			@Override
			public void onComplete(boolean success, String message) {
				if (success && !StringUtil.isEmpey(message)) {
					try {
						JSONObject results = new JSONObject(message);
						mainActivity.UnitsAndAreasResult = (JSONArray) results.get("result");
						ReadOrWriteFile.saveFile(mainActivity.UnitsAndAreasResult.toString(),
								"/sdcard/gispolling/unitsAndArea.json");
						Log.i("MakePlanViewActivity","mainActivity.UnitsAndAreasResult:"+mainActivity.UnitsAndAreasResult);
					} catch (Exception e) {

					}
				} else {
					Log.i("hasQueryUnitsAndAreas：","获取数据失败！");
				}
			}

		});
		hh.doPost(params);
	}

	public void showMessage(String msg) {
		Toast.makeText(mainActivity, msg, Toast.LENGTH_SHORT).show();
	}

	// 该图层未查询到数据
	private void changeStates3(Map detail,int dataSource,int indexCount) {
		currentDetail = detail;
		currentGraphic = null;
		enableBtnInsertOK(true);
		
		String layerAliasName = String
				.valueOf(detail
						.get("layerAlias"));

		String titleShowContent = indexCount
				+ "、 图层:" + layerAliasName + "----"+"该图层中未查询到相关信息(可点击右侧√新增)";
		tvInsertPoint.setText(titleShowContent);
	}
	
	/**
	 * Returns true when any point of the current task has an mOlId equal to id; id must not be
	 * null, since equals is called on it.
	 */
	private boolean checkProject(String id) {
		boolean found = false;
		List<PollingPoint> points = mainActivity.getCurrentTask().getItems();
			for (PollingPoint point : points) {
				String pointId = point.getmOlId();
				if (id.equals(pointId)) {
					found = true;
					break;
				}	
		}
		return found;
	}

	/**
	 * Besides setting the enabled state, puts a DST_IN color filter on a disabled button and
	 * clears it on an enabled one, so the button's look follows its state.
	 */
	private void enableBtnInsertOK(boolean enabled) {
		btnInsertOK.setEnabled(enabled);
		if (enabled) {
			btnInsertOK.clearColorFilter();
		} else {
			btnInsertOK.setColorFilter(R.color.blanchedalmond,
					PorterDuff.Mode.DST_IN);
		}
	}
	
}
