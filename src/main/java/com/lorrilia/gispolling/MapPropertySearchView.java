/*
 * A popup panel for attribute queries: the user picks a configured map layer, fills in one input
 * control per configured query field, and the code builds a LIKE-style where clause from those
 * inputs. It runs the clause through an offline service or an ArcGIS online QueryTask, then shows
 * the matching graphics as a list and one record's details. Layer settings are read once at
 * construction into four maps that share the same layer key, and selectedLayerStrkey picks the
 * entry for each lookup. curType records which of three screens is shown. setCurrentPopupWindow
 * must be called before any button is used, because the screen changes all touch popupWindow.
 */
package com.lorrilia.gispolling;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.lorrilia.controls.EditTextLayerQuery;
import com.lorrilia.controls.SelectTextLayerQuery;
import com.lorrilia.gispolling.core.WWCLQFField;
import com.lorrilia.gispolling.core.WWCLQueryField;
import com.lorrilia.gispolling.core.WWCLReturnField;
import com.esri.android.map.MapView;
import com.esri.core.geodatabase.ShapefileFeatureTable;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureResult;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.Graphic;
import com.esri.core.table.FeatureTable;
import com.esri.core.tasks.ags.query.Query;
import com.esri.core.tasks.ags.query.QueryTask;
import com.esri.core.tasks.query.QueryParameters;
import com.syvatec.report.task.service.OfflineQueryService;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dalnono.leas.entity.Configuration;

/**
 * 属性查询窗口
 *
 */
public class MapPropertySearchView extends RelativeLayout implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	
	Button btn_closeWindow;
	Button btn_back;
	private Button btnSearch;
	LinearLayout llayout_opration;
	
	LinearLayout lineLayout_root;
	
	/**
	 * Starts at Search; the back button reads it to decide which screen to step back to.
	 */
	private ViewType curType=ViewType.Search;
	
 
	private Spinner mSpinner;
	private MapView mapView;
	private ArrayAdapter<String> arryAdapt;
	//查询选择的图层的 Key(图层名替代)
	private String selectedLayerStrkey;
	
	/**
	 * Created in doSearch after the query has started, and dismissed by each query callback.
	 */
	private ProgressDialog progress;
	private GisApplication app;
	/**
	 * String resource compared with "true"; it chooses which config keys name and address a layer,
	 * and whether the query runs offline or online.
	 */
	private String offlineModel;
	
	/**
	 * Reused between searches: getData clears it and refills it with the non-null graphics, and
	 * setDataList renders it again when the back button returns from a detail view.
	 */
	private List<Graphic> data = new ArrayList<Graphic>();

	// 图层名 -> 图层地址
	private HashMap<String, String> hashLayerUrl = new HashMap<String, String>();
	/**
	 * Keyed by the same layer key as hashLayerUrl: the query field definitions, the fields shown
	 * in result details, and the title field settings passed to the result views.
	 */
	private HashMap<String, WWCLQueryField> hashLayerQueryField=new HashMap<String, WWCLQueryField>();
	private HashMap<String, List<WWCLReturnField>> hashLayerReturnField=new HashMap<String, List<WWCLReturnField>>();
	private HashMap<String, Map> hashLayerTitleField=new HashMap<String, Map>();

	public static final String PAR_KEY = "www.dragonscale.org";
	public MapPropertySearchView(Context context) {
		super(context);
		onCreate();
	}

	public MapPropertySearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		onCreate();
	}


	TextView txt_propertyTitile;
	TableRow tr_action;
	private PopupWindow popupWindow;
	private static final String QUERY_URL = "MultiLayerQuery";// 配置文件中的名称

	/**
	 * Makes the popup focusable and input-method capable so the edit controls can receive keyboard
	 * input, then keeps it for the later screen changes.
	 */
	public void setCurrentPopupWindow(PopupWindow pop)
	{
		pop.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		pop.getContentView().setFocusableInTouchMode(true);
		pop.setFocusable(true); // 这个很重要
		pop.setTouchable(true);
		pop.setOutsideTouchable(false);
	    pop.update();
	    popupWindow=pop;
	}


	/**
	 * InitialWidgetConfig must run before the adapter loop, because the spinner items are the keys
	 * of hashLayerUrl. The item order follows HashMap iteration, not config order.
	 */
	protected void onCreate() {
		(MapPropertySearchView.this).inflate(getContext(),R.layout.activity_map_property_search, MapPropertySearchView.this);
		offlineModel=getResources().getString(R.string.offline_model);
		app = GisApplication.getCurrent();
		InitialWidgetConfig();
		btnSearch = (Button) findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(this);

		llayout_opration = (LinearLayout) findViewById(R.id.llayout_opration);

		mSpinner = (Spinner) findViewById(R.id.spn_prop_layers);
		txt_propertyTitile = (TextView) findViewById(R.id.txt_propertyTitile);

		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		
		btn_closeWindow = (Button) findViewById(R.id.btn_closeWindow);
		btn_closeWindow.setOnClickListener(this);
		
		tr_action = (TableRow) findViewById(R.id.tr_action);

		lineLayout_root = (LinearLayout) findViewById(R.id.lineLayout_root);
		// Used only by AsyncQueryTask to set the output spatial reference.
		mapView = GisApplication.getCurrent().getMainActivity().getMap().getMap();

		// 适配器
		arryAdapt = new ArrayAdapter<String>(getContext(), R.layout.item_spinner);
		Iterator<Map.Entry<String, String>> entries = hashLayerUrl.entrySet().iterator();
		while (entries.hasNext()) {

			Map.Entry entry = entries.next();

			arryAdapt.add(entry.getKey().toString());
		}
		arryAdapt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner.setAdapter(arryAdapt);
		/**
		 * 图层下拉框的选择监听事件
		 */
		mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parentView,View view, int position, long id) {

				// 根据选中的图层生成查询条件控件
				String strKey = parentView.getItemAtPosition(position).toString();
				selectedLayerStrkey = strKey;// 当前查询的图层key
				buildControls(strKey);
			}

			public void onNothingSelected(AdapterView<?> parentView) {}
		});
	}

	/**
	 * Uses the first widget whose url equals QUERY_URL; if none matches, every map stays empty and
	 * the spinner has no items. Offline, each layer is keyed by layerAlias with layerName as its
	 * address; online, it is keyed by layerName with layerUrl. A repeated key overwrites the
	 * earlier entry in all four maps.
	 */
	private void InitialWidgetConfig(){

		List<Configuration.Widget> widgets = app.getConfig().getConfiguration().getWidgetContainer().getWidgets();
		Configuration.Widget queryWidget=null;
		for (Configuration.Widget widget : widgets) {
			if (QUERY_URL.equals(widget.getUrl())){
				queryWidget=widget;
				break;
			}
		}

		if (queryWidget!=null){
			List<Map> layers= (List<Map>) queryWidget.getConfig().get("layers");
			for (Map map:layers ) {
				String tempLayer="";
				String tempLayerUrl="";
				if ("true".equals(offlineModel)){
					tempLayer= map.get("layerAlias").toString();
					tempLayerUrl=map.get("layerName").toString();
				}else{
					tempLayer= map.get("layerName").toString();
					tempLayerUrl=map.get("layerUrl").toString();
				}

				//插入图层名称和地址
				hashLayerUrl.put(tempLayer,tempLayerUrl);

				//查询信息组件
				WWCLQueryField queryField= JSON.parseObject(map.get("queryFields").toString(),WWCLQueryField.class);
				//插入查询信息组件
				hashLayerQueryField.put(tempLayer,queryField);

				//插入属性展示字段组件
				hashLayerTitleField.put(tempLayer,JSON.parseObject(map.get("titleField").toString(),Map.class));

				//插入属性内容展示字段信息
				List<WWCLReturnField> list_returnField=new ArrayList<WWCLReturnField>();
				// Each returnFields element is turned back into text with toString and parsed
				// again as WWCLReturnField. This depends on the element's toString producing JSON,
				// as fastjson's JSONObject does.
				List<Map> returnFieldObj=JSON.parseObject(map.get("returnFields").toString(),List.class);
				for (Map mapTemp:returnFieldObj
						) {
					list_returnField.add(JSON.parseObject(mapTemp.toString(),WWCLReturnField.class));
				}
				hashLayerReturnField.put(tempLayer,list_returnField);
			}
		}

	}


	/**
	 * Adds one control per field, in field order, so child i of llayout_opration always matches
	 * field i; doSearch casts children by that index. A "select" field with labels gets a selector
	 * and any other field gets a text box. When the field list is null or empty, the previous
	 * layer's controls are left in place.
	 */
	private void buildControls(String key){

		WWCLQueryField queryField =hashLayerQueryField.get(key);
		List<WWCLQFField> list_fields= queryField.getFields();
		if (list_fields != null && list_fields.size() > 0) {
			llayout_opration.removeAllViews();
			for (WWCLQFField field : list_fields) {
				if ("select".equals(field.getType()) && field.getLabels() != null) {
					SelectTextLayerQuery selectLayerQuery = new SelectTextLayerQuery(getContext(),field.getLabels());
					selectLayerQuery.setTitleText(field.getAlias());
					llayout_opration.addView(selectLayerQuery);
				} else {

					EditTextLayerQuery edit_layerQuery = new EditTextLayerQuery(getContext());
					edit_layerQuery.setTitleText(field.getAlias());
					llayout_opration.addView(edit_layerQuery);
				}

			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	public void onClick(View v) {
		getParent();
		// The three checks are independent ifs, but a click matches at most one button.
		if (v == btnSearch) {
			doSearch();// 搜索图层
		}
		// From DataInfo the list is rebuilt from data; from DataList the search inputs come back;
		// on Search the button does nothing.
		if (v == btn_back) {// 返回上一级界面
			if (curType==ViewType.DataInfo)
			{
				setDataList();//返回至列表
			}
			else if(curType==ViewType.DataList)
			{
				showSearchContent();
			}
		}
		if (v == btn_closeWindow) {// 关闭查询窗口
			closeWindow();
		}
	}



	/**
	 * 显示查询条件内容
	 */
	public void showSearchContent()
	{
		// Restores focusability that setDataList turned off, so the query inputs can take typing
		// again.
		curType=ViewType.Search;
		tr_action.setVisibility(View.GONE);
		lineLayout_root.removeAllViews();
		lineLayout_root.setVisibility(View.GONE);
		popupWindow.getContentView().setFocusableInTouchMode(true);
		popupWindow.setFocusable(true); // 这个很重要
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(false);
	    popupWindow.update();
	}
	
	/**
	 * 关闭查询窗口
	 */
	private void closeWindow()
	{
		// Resets to the Search state before dismissing, so the next opening shows the query inputs
		// rather than old results.
		this.tr_action.setVisibility(View.GONE);
		this.lineLayout_root.setVisibility(View.GONE);
		lineLayout_root.removeAllViews();
		curType=ViewType.Search;

		popupWindow.dismiss();
		popupWindow.setFocusable(true); // 这个很重要		
		popupWindow.update();
		
	}
	
	
	/**
	 * Does nothing when data is empty. Otherwise it builds a fresh list view; clicking a row swaps
	 * in a detail view built from that row's attributes and the layer's return fields.
	 */
	private void setDataList() {

		if (data != null && data.size() > 0) {
			MapPropertySearchResultView resultview=new MapPropertySearchResultView(getContext(),hashLayerTitleField.get(selectedLayerStrkey));
			resultview.SetViewContent(data);
			resultview.SetOnItemClickListener(new MapPropertySearchResultView.OnResultClickListener() {

				@Override
				public void OnItemClick(Map<String, Object> res) {
					MapPropertySearchResultView resultview=new MapPropertySearchResultView(getContext(),hashLayerTitleField.get(selectedLayerStrkey));
					resultview.SetViewContent(res, hashLayerReturnField.get(selectedLayerStrkey));
					lineLayout_root.removeAllViews();
					lineLayout_root.addView(resultview);
					curType = ViewType.DataInfo;
					txt_propertyTitile.setText("属性列表");
				}
			});

			tr_action.setVisibility(View.VISIBLE);
	        lineLayout_root.setVisibility(View.VISIBLE);
	        
	        lineLayout_root.removeAllViews();
	        lineLayout_root.addView(resultview);

	        // While results are shown, the popup is made non-focusable; showSearchContent turns
	        // focusability back on.
	        popupWindow.setFocusable(false); // 这个很重要
		    popupWindow.update();
			curType = ViewType.DataList;
			txt_propertyTitile.setText("查询结果");
		}
	}

	// 转义查询条件中的单引号
	private static String escapeSqlLiteral(Object value) {
		// Doubles each single quote so the value stays inside its quoted literal, e.g. O'Neil
		// becomes O''Neil; String.valueOf turns null into "null".
		return String.valueOf(value).replace("'", "''");
	}

	private void doSearch() {
		try {
			String targeturl="";
			if ("true".equals(offlineModel)){
				targeturl=hashLayerUrl.get(selectedLayerStrkey);
			}else {
				 // Online, the configured address is appended to the system URL; offline, it is
				 // used as it stands.
				 targeturl = app.getConfig().getSystemURL()+hashLayerUrl.get(selectedLayerStrkey);
			}

			List<WWCLQFField> fields=hashLayerQueryField.get(selectedLayerStrkey).getFields();

		    String querySqlStr="";
			// Every value is wrapped in '%…%' whatever the configured operator is. For example,
			// field NAME with operator like and input ab gives "NAME like '%ab%' and "; two fields
			// give "A like '%x%' and B like '%y%' and ".
			for (int i = 0; i <fields.size() ; i++) {

				WWCLQFField field=fields.get(i);
				if ("select".equals(field.getType()) && field.getLabels() != null) {

					SelectTextLayerQuery selectText=(SelectTextLayerQuery)llayout_opration.getChildAt(i);
					querySqlStr+=field.getName()+" "+field.getOperator()+" '%"+escapeSqlLiteral(selectText.getInputText())+"%' and ";

				} else {
					EditTextLayerQuery editText=(EditTextLayerQuery)llayout_opration.getChildAt(i);
			    	querySqlStr+=field.getName()+" "+field.getOperator()+" '%"+escapeSqlLiteral(editText.getInputText())+"%' and ";
				}
			}
			//移除最后一个and符号
			querySqlStr = querySqlStr.substring(0, querySqlStr.lastIndexOf("and"));

			// AsyncQueryTask reads only the first two elements: the url and the where clause.
			String[] queryParams = { targeturl, querySqlStr,"*"};
			if ("true".equals(offlineModel)){
				// Converts each returned Feature into a Graphic that has geometry and attributes
				// but no symbol. It hands the list to getData and dismisses the progress dialog on
				// both the result and the no-result path.
				OfflineQueryService offlineQueryService=new OfflineQueryService(null, targeturl, querySqlStr, new OfflineQueryService.OnOfflineQeuryCallBack() {
					@Override
					public void onCallBack(FeatureResult featureResult, boolean isSuccess, String msg) {
						if (featureResult != null && featureResult.featureCount()>0) {
							int count= (int) featureResult.featureCount();
							ArrayList<Graphic> graphics = new ArrayList<>(count);
							Iterator<Object> features=featureResult.iterator();
							while (features.hasNext()){
								Feature feature = (Feature) features.next();
								Graphic graphic = new Graphic(feature.getGeometry(), null, feature.getAttributes());
								graphics.add(graphic);
							}
							getData(graphics);
						}else {
							GisApplication.getCurrent().showMessage(getContext(), "没有结果返回");
						}
						progress.dismiss();
					}
				});
				offlineQueryService.doQuery();
			}else {
				AsyncQueryTask ayncQuery = new AsyncQueryTask();
				ayncQuery.execute(queryParams);
			}

			// Shown after either query has been started; the callbacks dismiss it.
			progress = ProgressDialog.show(getContext(), "", "正在查询,请稍后....");

		} catch (Exception e) {
			GisApplication.getCurrent().showMessage(getContext(), "查询条件为空.");
		}
	}

	/**
	 * An empty array leaves the current data and screen unchanged. If every element is null, data
	 * ends up empty, setDataList shows nothing, but curType still becomes DataList.
	 */
	public void getData( Graphic[] grs) {
		if (grs.length > 0) { 
			data.clear();
			 for (Graphic gc:grs)
			 {
			if(gc!=null)
			{
			  data.add(gc);
			}			 
			 }
			setDataList();

			curType = ViewType.DataList;
			txt_propertyTitile.setText("查询结果");
		}
	}


	/**
	 * Same handling as the array overload, used by the offline paths.
	 */
	public void getData(List<Graphic> list) {
		if (list.size() > 0) {
			data.clear();
			for (Graphic gc : list) {
				if (gc != null) {
					data.add(gc);
				}
			}
			setDataList();

			curType = ViewType.DataList;
			txt_propertyTitile.setText("查询结果");
		}
	}

	/*
	 * arcGIS 查询*/
	private class AsyncQueryTask extends AsyncTask<String, Void, FeatureSet> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected FeatureSet doInBackground(String... queryParams) {

			FeatureSet fs = null;

			if (queryParams != null && queryParams.length > 1) {

				String url = queryParams[0];
				Query query = new Query();

				String whereClause = queryParams[1];

				query.setWhere(whereClause);

				// Geometries are returned in the map's spatial reference, so they line up with the
				// displayed map.
				SpatialReference sr = mapView.getSpatialReference();
				query.setReturnGeometry(true);
				query.setOutSpatialReference(sr);
				query.setOutFields(new String[] { "*" });

				QueryTask qTask = new QueryTask(url);
				try {
					fs = qTask.execute(query);
				} catch (Exception e) {
				    e.printStackTrace();
				}
			}

			return fs;
		}

		@Override
		protected void onPostExecute(FeatureSet result){
			progress.dismiss();			
		// A non-null but empty graphics array shows neither results nor a message.
		if (result != null && result.getGraphics() != null) {
			Graphic[] grs = result.getGraphics();
			if (grs.length > 0) {			
					getData(grs);
				}
			} else {
				GisApplication.getCurrent().showMessage(getContext(), "没有结果返回");
			}
		 }
		}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

 

	public ViewType getCurType() {
		return curType;
	}

/**
 * The three screens the panel moves between; the back button steps DataInfo to DataList to Search.
 */
public enum	 ViewType
	  {
	   Search,//查询初始界面
	   DataList,//数据列表界面
	   DataInfo//数据详细界面
	   }

/**
 * 离线图层查询
 * */
@Deprecated
	private class AsyncOfflineQueryTask extends AsyncTask<String, Void, FeatureResult> {
		private FeatureResult featureResult;
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected FeatureResult doInBackground(String... queryParams) {

			if (queryParams != null && queryParams.length > 1) {

				String layerName = queryParams[0];
				String where = queryParams[1];
				FeatureTable featureTable = null;
				try {
					// For example, layer roads resolves to
					// BASE_FOLDER/offlinedata/data/roads/roads.shp.
					String shapeFilePath = MainApplication.BASE_FOLDER+File.separator+"offlinedata"+ File.separator+"data"+File.separator+
											layerName+File.separator+layerName+".shp";
					featureTable = new ShapefileFeatureTable(shapeFilePath);

					QueryParameters queryParameters = new QueryParameters();
					queryParameters.setReturnGeometry(true);
					queryParameters.setWhere(where);
 					featureTable.queryFeatures(queryParameters, new CallbackListener<FeatureResult>() {
						@Override
						public void onCallback(FeatureResult result) {
							AsyncOfflineQueryTask.this.featureResult=result;
						}

						@Override
						public void onError(Throwable throwable) {
							throwable.printStackTrace();
						}
					});
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				return featureResult;
			}

			return null;
		}

		@Override
		protected void onPostExecute(FeatureResult result){
			progress.dismiss();
			if (result != null && result.featureCount()>0) {
				int count= (int) result.featureCount();
				ArrayList<Graphic> graphics = new ArrayList<>(count);
				Iterator<Object> features=result.iterator();
                while (features.hasNext()){
                    Feature feature = (Feature) features.next();
                    Graphic graphic = new Graphic(feature.getGeometry(), null, feature.getAttributes());
                    graphics.add(graphic);
                }
                getData(graphics);
			} else {
				GisApplication.getCurrent().showMessage(getContext(), "没有结果返回");
			}
		}
	}
}
