/*
 * Shows one plan point passed in the intent as a form built from its detail config, plus a map tab
 * where the user can draw a polygon sketch, and then creates, updates or deletes the point through
 * PollingPointManager. onCreate reads actionType and the point, builds one TableRow per configured
 * field with CreateUiByConfig2, fills the rows with setPropertiesUI and draws the saved sketch.
 * getProperties later reads the same rows back into the point for saving. The layout of each row
 * is the contract: label at child 0 (tagged with the field name), a colon at 1, the editor at 2
 * and, for two-level spinners, a child spinner at 3. Sketching is a mode entered from the menu:
 * map taps then grow sketchList and the polygon, confirm copies the vertices into
 * curMakePlanPoint, and cancel redraws the saved ones.
 */
package com.lorrilia.gispolling;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.lorrilia.gispolling.core.Config;
import com.lorrilia.gispolling.core.MakePlanPoint;
import com.lorrilia.gispolling.logic.LocationCallBack;
import com.lorrilia.gispolling.logic.PollingPointManager;
import com.lorrilia.gispolling.util.SpninerCellItem;
import com.lorrilia.gispolling.util.UUIDUtil;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.Layer;
import com.esri.android.map.MapView;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnZoomListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.esri.core.symbol.TextSymbol;
import com.syvatec.mobile.form.validation.RegExpressionValueValidator;
import com.syvatec.mobile.form.validation.ValidationManager;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the listener for menu items, buttons, tab changes, map taps, map status and
 * zoom, so most behaviour is reached through the overridden callbacks below.
 */
public class MakePlanPointActivity extends BaseActivity implements   MenuItem.OnMenuItemClickListener, View.OnClickListener,
		TabHost.OnTabChangeListener ,OnSingleTapListener, OnStatusChangedListener,
		OnZoomListener {
	private static final int SHOW_START_DATAPICK = 0;
	private static final int SHOW_END_DATAPICK = 1;
	/**
	 * Tracks the selected tab so that onPrepareOptionsMenu can decide whether the sketch menu item
	 * is shown.
	 */
	private enum CheckedTab{ 
		Table, Sketch
	}
	// tab
	private TabHost tabhost;
	/**
	 * Each title is also the tab's tag, and onTabChanged compares against these same strings;
	 * index i pairs with the content id at the same index below.
	 */
	private final String[] tabTitle = {"表单","草图"};
	private final int[] tabResArray = {R.id.tab1,R.id.tab4};
	private LayoutInflater inflater;
	private int showDataPick = -1;
	/**
	 * Holds the name of a PointPageActionType; Create and Edit enable save and delete, while View
	 * keeps tab changes from touching the menu.
	 */
	private String actionType = "";
	/**
	 * getMakePlanPoint writes form values into this same object and returns it, so saving,
	 * publishing and sketch confirmation all share one instance.
	 */
	private MakePlanPoint curMakePlanPoint;
	private CheckedTab checkedTab = CheckedTab.Table;
	private LinearLayout table_container; 
	public RelativeLayout layout;
	//菜单
	private MenuItem make_save ; 
	private MenuItem make_delete; 
	private MenuItem make_Sketch ; 
	private MenuItem make_SketchOk; 
	private MenuItem make_SketchCancel;
	
	
	PollingPointManager ppm;
	
	//地图
	private TextView scaleValue;
	private MapView mapView; 
	private FrameLayout mapContainer;
	private ImageButton btnZoomIn;
	private ImageButton btnZoomOut;
	private ImageButton btnClear;
	private ImageButton btnGps;
	private ImageButton btnLayers;
	private ImageButton btnMeasure;
	/**
	 * Graphic id of the sketch outline in the sketch layer, or -1 when none exists; drawOnMap
	 * removes the old outline by this id before adding the grown one.
	 */
	private int polygonIndex = -1;
	private SimpleLineSymbol lineSymbol = new SimpleLineSymbol(Color.RED, 1);
	private SimpleMarkerSymbol pointSymbol = new SimpleMarkerSymbol(Color.RED, 10, SimpleMarkerSymbol.STYLE.CIRCLE);
	private TextSymbol pointTextSymbol = new TextSymbol(16, "", Color.BLUE);
	private Polygon sketchPolygon;
	private GisApplication app; 
	/**
	 * When true, the next sketch tap starts a new polygon and a new sketchList instead of
	 * extending the current ones.
	 */
	private boolean isStartPoint = true;
	/**
	 * Set while a GPS fix is awaited, so that fixes arriving after stopLocation are ignored.
	 */
	private boolean isLocationing = false;
	private boolean isSketching ;
	/**
	 * Sketch vertices as "x,y" strings in tap order. This is null after doSketchAction until the
	 * first tap.
	 */
	private ArrayList<String> sketchList;
	private ProgressDialog pDialog = null;
	/**
	 * onSingleTap draws only while this is Sketch; the confirm and cancel actions set it back to
	 * None.
	 */
	private MainActivity.MapSingleTaps mapSingleTaps = MainActivity.MapSingleTaps.None;
	/**
	 * Created lazily by getLayer and added on top of the map's other layers.
	 */
	private GraphicsLayer insertSketchLayer;
	private List<MakePlanPoint> curMakePlanPointList = new ArrayList<MakePlanPoint>();
	private ValidationManager validationManager;
	/**
	 * Three decimals for coordinate labels, for example 123.45678 gives "123.457"; dfLength uses
	 * two decimals for lengths and areas.
	 */
	DecimalFormat df = new DecimalFormat("######0.000");
	DecimalFormat dfLength = new DecimalFormat("######0.00");
	private Calendar calendar = null;
	/**
	 * Holds the graphic id of the current first-to-last edge length label, so the label can be
	 * removed when a later vertex replaces it.
	 */
	private List<Integer> graphicIdsCache;
	/**
	 * -1 means no area label exists yet; showArea then adds one, and afterwards it updates the
	 * same graphic in place.
	 */
	private int areaGraphicId = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.validationManager = new ValidationManager(this);
		app = GisApplication.getCurrent();
		ppm = new PollingPointManager(this);
		calendar = Calendar.getInstance();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_make_plan_point);
		initView();
		// Needs intent extras to be present; actionType is compared as a string against
		// PointPageActionType names.
		actionType = getIntent().getExtras().getString("actionType");
		curMakePlanPoint = (MakePlanPoint) getIntent().getExtras().getSerializable("MakePlanPoint");
		try {
			// Rows must exist before setPropertiesUI fills them. A null point makes initUI2 throw,
			// and this catch absorbs that so the null branch below can close the screen.
			initUI2(curMakePlanPoint);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(curMakePlanPoint != null){ 
			setMakePlanPointToUI(curMakePlanPoint);
			// Runs after the rows are filled, because it reads their current values back through
			// getMakePlanPoint.
			setCurrentGpsDetail();
		}else {
			showMessage("巡查点对象参数为空，已被关闭！");
			finish();
		}
	}

	private void initView() {
		// 初始化TabHost容器
		tabhost = (TabHost) findViewById(android.R.id.tabhost);
		tabhost.setup();
		
		// 在TabHost创建标签，然后设置：标题／标签页布局
		for (int i = 0; i < tabTitle.length; i++) {
			LinearLayout view =  (LinearLayout)getLayoutInflater().inflate(R.layout.tabwighet, null);  
			TextView txView = (TextView)view.findViewById(R.id.tv_title);
			txView.setText(tabTitle[i]);
			txView.setTextSize(18);
			tabhost.addTab(tabhost.newTabSpec(tabTitle[i])
					.setIndicator(view).setContent(
							tabResArray[i]));// 将tabspec加到tabhost中
		}
		tabhost.setCurrentTab(0);
		tabhost.setOnTabChangedListener(this);
		// 地图
		mapContainer = (FrameLayout) this.findViewById(R.id.mapContainer);
		// The map view must exist before overallView sets its extent below.
		mapContainer.addView(createMap());
		btnZoomIn = (ImageButton) this.findViewById(R.id.btnZoomIn);
		btnZoomIn.setOnClickListener(this);
		btnZoomOut = (ImageButton) this.findViewById(R.id.btnZoomOut);
		btnZoomOut.setOnClickListener(this);
		btnClear = (ImageButton) findViewById(R.id.btnClear);
		btnClear.setOnClickListener(this);
		btnGps = (ImageButton) findViewById(R.id.btnGps);
		btnGps.setOnClickListener(this);
		btnGps.setVisibility(View.GONE);
		btnLayers = (ImageButton) findViewById(R.id.btnLayers_c);
		btnLayers.setOnClickListener(this);
		btnMeasure = (ImageButton) findViewById(R.id.btnMeasure);
		btnMeasure.setOnClickListener(this);
		btnMeasure.setVisibility(View.GONE);
		layout = (RelativeLayout)findViewById(R.id.layout_r);
		scaleValue = (TextView) findViewById(R.id.scaleValue2);
		inflater = this.getLayoutInflater();    
		// Starts at the configured full extent; showSketchMap may replace this later with the
		// sketch bounds or the main map's last view.
		overallView(); 

		// 表格容器
		table_container = (LinearLayout)findViewById(R.id.tablecontainer);
	}
	
	private void setCurrentGpsDetail(){
		try{
			// Publishes only when the main activity has a current plan. The result has the form
			// {"planId": plan id, "proids": [{proId, dataSource, detail, geo, sketchs}]}, with geo
			// and sketchs serialized by fastjson.
			if(app.getMainActivity().getCurrentMakePlan() !=null){
				// This call also marks the point as checked and sets its data source to 0, as side
				// effects.
				MakePlanPoint mpp = getMakePlanPoint();
				JSONObject task = new JSONObject();
				JSONArray projects = new JSONArray();
				JSONObject project = new JSONObject();
				project.put("proId", mpp.getOlId());
				project.put("dataSource", mpp.getDataSource());
				project.put("detail", mpp.getProperties());
				project.put("geo", JSON.toJSONString(mpp.getPtGeo()));
				project.put("sketchs", JSON.toJSONString(mpp.getSketchList()));
				projects.put(project);
				task.put("planId", app.getMainActivity().getCurrentMakePlan().getOlId());
				task.put("proids", projects);
				app.setCurrentJsObj(task);
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}
	
	private void setMakePlanPointToUI(MakePlanPoint mppoint){
		setPropertiesUI(mppoint); 
		showSketchMap(mppoint.getSketchList());
	}
	
	private void setPropertiesUI(MakePlanPoint mppoint){
		HashMap<String, Object> properties = mppoint.getProperties(); 
		Map detail = mppoint.getDetail();
		if (properties != null) {
			// 循环布局，设置表格中的值
			for (int index = 0; index < table_container.getChildCount(); index++) {
				TableRow tr = (TableRow) table_container.getChildAt(index);
				TextView txv = (TextView) tr.getChildAt(0);
				String aliasName = txv.getText().toString();
				String fieldName = txv.getTag().toString();
				// 处理文本
				if (tr.getChildAt(2) instanceof EditText) {
					EditText editor = (EditText)tr.getChildAt(2);
					// Looks the value up by its alias first and falls back to the field name;
					// getProperties saves only under the field name, so reloaded points usually go
					// through the fallback.
					if (properties.containsKey(aliasName)) {
						String provalue = properties.get(aliasName).toString();
						try {
							// 如果是日期类型的，需要将毫秒的long型，转换过来
							if (aliasName.contains("时间") || aliasName.contains("日期")) {
								Date date = new Date(Long.parseLong(provalue));
								SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
								editor.setText(format.format(date));
							} else {
								editor.setText(provalue);
							}
						} catch (Exception e) {
							editor.setText(provalue);
						}
					} else {
						// 如果没有别名对应，那么用字段名来试一下
						if (properties.containsKey(fieldName)) {
							String provalue = properties.get(fieldName).toString();

							String fieldType = getFieldType(fieldName, detail);
							
							try {
								// 如果是日期类型的，需要将毫秒的long型，转换过来
								if ("date".equals(fieldType)) {
									Date date = new Date(Long.parseLong(provalue));
									SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
									editor.setText(format.format(date));
								} else {
									editor.setText(provalue);
								}
							} catch (Exception e) {
								editor.setText(provalue);
							}
						}
					}
				}
				// 处理下拉框
				if (tr.getChildAt(2) instanceof Spinner) {
					// Only multispinner rows have a fourth child; the stored value is the child
					// item's id.
					if (tr.getChildCount() > 3 && tr.getChildAt(3) instanceof Spinner) {
						Spinner sp = (Spinner) tr.getChildAt(3);
						Spinner father = (Spinner) tr.getChildAt(2);
						try {
							if (properties.containsKey(fieldName)) {
								Object value = properties.get(fieldName);
								if (value != null) {
									// 选中父级下拉项
									Map fatherValue = getFatherValue(detail,fieldName, value);
									if(fatherValue !=null){
										UUIDUtil.setSpinnerCellItemSelectedById(father, fatherValue.get("value"));
									}
									if ((ArrayAdapter)sp.getAdapter() != null) {
										UUIDUtil.setSpinnerCellItemSelectedById(sp, value);
									} else {
										// 子下拉框尚无数据时，按父项的子项填充后再选中
										Map fatherValue2 = getFatherValue(detail,fieldName, value);
										if(fatherValue2 != null){
											List<Map> children = (List<Map>) fatherValue2.get("child");
											List<SpninerCellItem> lst = new ArrayList<SpninerCellItem>();
											for (Map item : children) {
												if (item.containsKey("label") && item.containsKey("value")) {
													SpninerCellItem ct = new SpninerCellItem(item.get("value").toString(), item.get("label").toString());
													lst.add(ct);
												}
											}
											ArrayAdapter adapter = new ArrayAdapter<SpninerCellItem>(MakePlanPointActivity.this, android.R.layout.simple_spinner_item, lst);
											adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
											sp.setAdapter(adapter);
											UUIDUtil.setSpinnerCellItemSelectedById(sp,value);
											// Keeps this row's pending parent selection callback from
											// replacing this adapter and losing the restored child
											// choice.
											father.setTag(-1);
										}
									}
								}
							}
						} catch (Exception e) {

						}
					} else {
						// Single spinner: selects the item whose id matches the stored value.
						Spinner sp = (Spinner) tr.getChildAt(2);
						if (properties.containsKey(fieldName)) {
							Object value = properties.get(fieldName);
							UUIDUtil.setSpinnerCellItemSelectedById(sp, value);
						}
					}
				}
				// 处理开关
				if (tr.getChildAt(2) instanceof Switch) {
					// Boolean.parseBoolean gives true only for "true" in any case, so any other
					// stored text leaves the switch off.
					Switch switcher = (Switch) tr.getChildAt(2);
					if (properties.containsKey(aliasName)) {
						switcher.setChecked(Boolean.parseBoolean(properties.get(aliasName).toString()));
					} else {
						if (properties.containsKey(fieldName)) {
							switcher.setChecked(Boolean.parseBoolean(properties.get(fieldName).toString()));
						}
					}
				}
			}
		}
	}
	
	/**
	 * Searches the named field's "default" list of parent items, each with a "child" list, and
	 * returns the first parent that owns childValue, or null when none does.
	 */
	private Map getFatherValue(Map detail,String fieldName, Object childValue){
		
		List<Map> fields = (List<Map>)detail.get("fields");
		for(Map field : fields){
			String field_name = field.get("name").toString();
			if(field_name.equals(fieldName)){
				List<Map> list = (List<Map>)field.get("default");
				for(Map map : list){
					List<Map> children = (List<Map>)map.get("child");
					for(Map child : children){
						// Both sides are compared as strings, so a stored "3" matches a child
						// whose value is the number 3.
						if(childValue.toString().equals(String.valueOf(child.get("value")))){
							return map;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * This activity receives taps, zoom and status events from the map; the layers come from
	 * GisMapView.initializeMapLayers.
	 */
	private View createMap() {
		mapView = new MapView(this);
		// 初始化图层
		GisMapView.initializeMapLayers(app, this.mapView, true);
		mapView.setOnSingleTapListener(this);
		mapView.setOnZoomListener(this);
		mapView.setOnStatusChangedListener(this);
		return mapView;
	}
	
	/**
	 * Without a config the map keeps whatever extent initializeMapLayers left it with.
	 */
	private void overallView(){
		Config config =	app.getConfig();
		if(app.getConfig() != null){
			Envelope env = new Envelope(config.getXMin(),config.getYMin(),config.getXMax(),config.getYMax());
			mapView.setExtent(env);
		}
	}
	
	private void initUI2(MakePlanPoint mppoint){
		Map detail = mppoint.getDetail();
		try {
			CreateUiByConfig2(detail,mppoint);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Every field map must carry name, default, editable, hidden, mapping, type and alias. A
	 * missing key throws on toString or unboxing, initUI2 catches it, and the rows added before
	 * that point remain.
	 */
	private void CreateUiByConfig2(Map detail,MakePlanPoint mppoint)throws Exception{

		if (detail != null && detail.containsKey("fields")) {
			List<Map> fields = (List<Map>)detail.get("fields");
			String idField = detail.get("idField").toString();
			for(Map field : fields){
				String name = field.get("name").toString();
				Object defaultValue = field.get("default");
				boolean editable = (Boolean)field.get("editable");
				boolean hidden = (Boolean)field.get("hidden");
				String mapping = field.get("mapping").toString();
				String type = field.get("type").toString();
				String alias = field.get("alias").toString();
				boolean required=false;
				if(field.containsKey("required")){
					// required is optional and defaults to false.
					required = (Boolean)field.get("required");
				}
				
				TableRow tr = new TableRow(this);
				// Rows are tagged with the point id; the readers locate the field through the
				// label's tag instead.
				tr.setTag(mppoint.getId());
				tr.setPadding(10, 10, 10, 10);
				
				LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				table_container.addView(tr, layoutparams);
				
				TextView tx = new TextView(this);  
				tx.setTextSize(18);
				tx.setTextColor(Color.rgb(255, 255, 255));  
				tx.setText(alias);
				// The field name stored here is the key that setPropertiesUI and getProperties use
				// for this row.
				tx.setTag(name);
				tx.setLayoutParams(new TableRow.LayoutParams( TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT ));  
				tr.addView(tx);  
				
				TextView txtmp = new TextView(this);  
				txtmp.setTextSize(18);
				txtmp.setTextColor(Color.rgb(255, 255, 255));  
				txtmp.setText("：");
				txtmp.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));  
				tr.addView(txtmp);
				// Hidden rows still exist and keep their editors, so their values are still loaded
				// and saved.
				if(hidden){
					tx.setVisibility(View.GONE);
					txtmp.setVisibility(View.GONE);
				}
                initEditControlByType(tr, defaultValue, editable, type, hidden,required,name);
			} 
		}
	}

	
	/**
	 * Always puts the editor at child index 2 of the row. An unknown type adds nothing, so
	 * getChildAt(2) returns null and both readers skip that row.
	 */
	private void initEditControlByType(TableRow tr,Object defaultValue,boolean editable ,String type,boolean hidden,boolean required,String fieldName){
		if ("string".equals(type)) {
			EditText edittext = new EditText(this);
			edittext.setPadding(20, 10, 0, 10);
			edittext.setLayoutParams(new TableRow.LayoutParams( TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.WRAP_CONTENT ));
			edittext.setEnabled(editable);
			if(!editable)
				edittext.setTextColor(Color.WHITE);
			if(defaultValue != null)
				edittext.setText(defaultValue.toString());
			tr.addView(edittext);
			if(hidden)
				edittext.setVisibility(View.GONE);
			if(required) 
				validationManager.add(fieldName, new RegExpressionValueValidator(edittext, "[^\\s]{1,}"));
		} else if ("boolean".equals(type)) {
			Switch switcher = new Switch(this);
			switcher.setPadding(20, 10, 0, 10);
			switcher.setChecked(false);
			switcher.setLayoutParams(new TableRow.LayoutParams( TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT ));  
			switcher.setEnabled(editable);
			// Only a Boolean default is applied; a string such as "true" leaves the switch off.
			if(defaultValue != null)
				if (defaultValue instanceof Boolean)	
				switcher.setChecked((Boolean)defaultValue);
			tr.addView(switcher);
			if(hidden)
				switcher.setVisibility(View.GONE);
		} 
		else if ("spinner".equals(type)) {
			Spinner spinner = new Spinner(this);
			spinner.setPadding(20, 10, 0, 10);
			spinner.setLayoutParams(new TableRow.LayoutParams( TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT ));
			spinner.setEnabled(editable);
			if(defaultValue != null){
				// The default is a list of {label, value} maps; any item missing either key is
				// skipped.
				List<Map> items = (List<Map>) defaultValue;
				List<SpninerCellItem> lst = new ArrayList<SpninerCellItem>();
				for(Map item : items){
					if (item.containsKey("label") && item.containsKey("value")) {
						SpninerCellItem ct = new SpninerCellItem(item.get("value").toString(), item.get("label").toString());
						lst.add(ct);
					}
				}
			    ArrayAdapter adapter = new ArrayAdapter<SpninerCellItem>(this, android.R.layout.simple_spinner_item, lst);
			    adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(adapter);
			}
			tr.addView(spinner);
			if(hidden)
				spinner.setVisibility(View.GONE);
		}else if ("multispinner".equals(type)) {
			// The child spinner is added to the row even when there is no default, in which case
			// it has no adapter and no listener.
			final Spinner spinner = new Spinner(this);
			final Spinner spinner2 = new Spinner(this);
			spinner.setPadding(20, 10, 0, 10);
			spinner.setLayoutParams(new TableRow.LayoutParams( TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT ));
			spinner.setEnabled(editable);
			if(defaultValue != null){
				List<Map> items = (List<Map>) defaultValue;
				final List<SpninerCellItem> lst = new ArrayList<SpninerCellItem>();
				for(Map item : items){
					if (item.containsKey("label") && item.containsKey("value")) {
						SpninerCellItem ct = new SpninerCellItem(item.get("value").toString(), item.get("label").toString());
						// The child list is kept on the parent item so the selection listener can
						// build the second spinner's items from it.
						if(item.containsKey("child"))
							ct.setChild((List<Map>)item.get("child"));
						lst.add(ct);
					}
				}
			    ArrayAdapter adapter = new ArrayAdapter<SpninerCellItem>(this, android.R.layout.simple_spinner_item, lst);
			    adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(adapter);
				
				spinner2.setPadding(20, 10, 0, 10);
				spinner2.setLayoutParams(new TableRow.LayoutParams( TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT ));
				spinner2.setEnabled(editable);
				
				// Choosing a parent rebuilds the child spinner from that parent's child list. A
				// parent with no child list leaves the child spinner unchanged.
				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {   
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
						// A parent spinner tagged -1 by setPropertiesUI skips this callback once, so
						// the child list and value it restored in that row are kept.
						if(parent.getTag() == null){
							SpninerCellItem ct = lst.get(position);
							List<Map> child = ct.getChild();
							if(child != null){
								List<SpninerCellItem> children = new ArrayList<SpninerCellItem>();
								for (Map item : child) {
									if (item.containsKey("label") && item.containsKey("value")) {
										SpninerCellItem sc = new SpninerCellItem(item.get("value").toString(), item.get("label").toString());
										children.add(sc);
									}
								}
								ArrayAdapter adapter = new ArrayAdapter<SpninerCellItem>(MakePlanPointActivity.this, android.R.layout.simple_spinner_item, children);
								adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item);
								spinner2.setAdapter(adapter);
							}
						}
						// Clears the skip marker so that later user selections rebuild the child
						// list normally.
						parent.setTag(null);
						
					}  
					@Override
					public void onNothingSelected(AdapterView<?> parent) { 
					} 
				}); 
			}
			tr.addView(spinner);
			tr.addView(spinner2);
			if(hidden){
				spinner.setVisibility(View.GONE);
				spinner2.setVisibility(View.GONE);
			}
		} 
		else if ("date".equals(type)) {
			final EditText edittext = new EditText(this);
			edittext.setPadding(20, 10, 0, 10);
			edittext.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT ));
			edittext.setFocusable(false); 
			edittext.setFocusableInTouchMode(false);
			// A view keeps a single click listener, so the date-picker listener set below replaces
			// this one.
			edittext.setOnClickListener(this);
			edittext.setEnabled(editable);
			if(!editable)
				edittext.setTextColor(Color.WHITE);
			if(defaultValue != null)
				if(defaultValue.toString().length() > 0)
					edittext.setText(defaultValue.toString());
			if(required) 
				validationManager.add(fieldName, new RegExpressionValueValidator(edittext, "[^\\s]{1,}"));
			edittext.setOnClickListener(new View.OnClickListener() {  
		        @Override  
		        public void onClick(View v) {  
		            // The picker starts at the date captured when the activity was created, not at
		            // the field's current text.
		            new DatePickerDialog(MakePlanPointActivity.this,  
		                    new DatePickerDialog.OnDateSetListener() { 
								@Override
								public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) { 
									// The month is zero-based, hence the +1, and there is no zero
									// padding, so March 5 is written as year-3-5.
									edittext.setText( year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
								}  
		                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),  
		                            calendar.get(Calendar.DAY_OF_MONTH)).show();  
		        }  
		    });
			tr.addView(edittext);
			if(hidden)
				edittext.setVisibility(View.GONE);
		} 
	}
	
	/**
	 * Clears the sketch layer, then rebuilds the polygon and vertex markers from "x,y" strings; an
	 * entry that fails to parse is skipped by the empty catch.
	 */
	private void showSketchMap(ArrayList<String> sketchList) {
		getLayer().removeAll();
		if (sketchList != null && sketchList.size() > 0) {
			double xMin = 0,yMin = 0,xMax = 0,yMax = 0;
			for (int i = 0; i < sketchList.size(); i++) {
				try {
					String[] pointArr = sketchList.get(i).split(",");
					Point point = new Point(Double.valueOf(pointArr[0])	.doubleValue(), Double	.valueOf(pointArr[1]).doubleValue());
					if (i == 0) {
						sketchPolygon = new Polygon();
						sketchPolygon.startPath(point);
					} else
						sketchPolygon.lineTo(point);
					
					// A bound still at 0 counts as unset, so the first parsed point sets all four
					// bounds.
					if(xMin == 0 || xMin > point.getX())
						xMin = point.getX();
					if(yMin == 0 || yMin > point.getY())
						yMin = point.getY();
					
					if(xMax == 0 || xMax < point.getX())
						xMax = point.getX();
					if(yMax == 0 || yMax < point.getY())
						yMax = point.getY();
					
					getLayer().addGraphic(new Graphic(point, pointSymbol));
				} catch (Exception ex) {

				}
			}
			
			// Zooms the map to the bounding box of the vertices.
			Envelope env = new Envelope(xMin,yMin,xMax,yMax);
			mapView.setExtent(env);
			
			// The outline is drawn over the markers, and its id is kept so that drawOnMap can
			// replace it.
			polygonIndex = getLayer().addGraphic(new Graphic(sketchPolygon, lineSymbol));
		} else {
			// With no saved sketch, the map reuses the main map's last view when there is one.
			Polygon lastView = app.getMainActivity().getMap().getLastView(); 
			if(lastView != null){
				mapView.setExtent(lastView);
			}
		} 
	}
	
	private GraphicsLayer getLayer() {
		if (insertSketchLayer == null) {
			insertSketchLayer = new GraphicsLayer();
			mapView.addLayer(insertSketchLayer);
		}

		return insertSketchLayer;
	}
	
	@Override
	public void postAction(float pivotX, float pivotY, double factor) {
		scaleValue.setText("1:" + getScale());
	}

	@Override
	public void preAction(float pivotX, float pivotY, double factor) {
		scaleValue.setText("1:" + getScale());
	}
	
	public double getScale() {
		// Truncated to an int and widened back to a double, so the label reads like "1:5000.0".
		return ((int) mapView.getScale());
	}
	
	@Override
	public void onStatusChanged(Object source, OnStatusChangedListener.STATUS status) {
		// Refreshes the scale label once the map is initialized and whenever a layer finishes
		// loading.
		switch (status) {
		case LAYER_LOADED:
			scaleValue.setText("1:" + getScale());
			break;
		case INITIALIZED:
			scaleValue.setText("1:" + getScale());
			break;
		default:
		}
	}
	@Override
	public void onSingleTap(float x, float y) {
		// Taps outside the map's spatial reference give a null point and are ignored.
		if(mapSingleTaps == MainActivity.MapSingleTaps.Sketch){
			Point mapPoint = mapView.toMapPoint(x, y);
			if (mapPoint != null)
				drawOnMap(mapPoint);
		}
	}
	
	@Override
	public void onTabChanged(String tabId) {
		// In View mode the menu is never rebuilt on tab changes.
		if(PollingPointActivity.PointPageActionType.View.toString().equals(actionType)){
			return;
		}
		else {
			if (tabId == "草图") {
				checkedTab = CheckedTab.Sketch;
			} else if (tabId == "表单") {
				checkedTab = CheckedTab.Table;
			}
			// Triggers onPrepareOptionsMenu, which reads checkedTab to show or hide the sketch
			// item.
			invalidateOptionsMenu();
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v == btnZoomIn)
			zoomIn();
		else if (v == btnZoomOut)
			zoomOut();
		else if (v == btnClear) {
			// Removes the drawn graphics and resets the state so that the next sketch tap starts a
			// fresh polygon and a fresh sketchList.
			MapOprations.CleanGcsfromGclayer(mapView);
			polygonIndex = -1;
			isStartPoint = true;
		} else if (v == btnGps) {
			startLocation();
		} else if (v == btnLayers) {
			GisLayerController.showPopupWindow(btnLayers, mapView,getApplicationContext());
		} else if (v == btnMeasure) {
		}
	}

	public final void zoomIn() {
		if (mapView != null)
			mapView.zoomin();
	}

	public final void zoomOut() {
		if (mapView != null)
			mapView.zoomout();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onPause() {
		// Leaving the screen mid-sketch drops the new points and redraws the saved sketch, unless
		// deleting the point has already released the map.
		if(isSketching && mapView != null){
			doSketchActionCancel();
		}
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void measure(){
	} 
	private void closeMeasure(){
	}
	/**
	 * The progress dialog is shown before the request, and stopLocation dismisses it when the
	 * first fix arrives.
	 */
	private void startLocation() { 
		isLocationing = true;
		showDialog();
		if (app.isLocationProviderOpen()) {
			try {
				app.startLocation(new LocationCallBackImpl());
			} catch (Exception e) {
				e.printStackTrace();
				app.showMessage(this,"开启GPS或网络定位时，出现异常！" + e.getMessage());
			}
		} else {
			app.showMessage(this,"请开启位置服务，GPS或网络...，设置成功后，再进行重新定位操作！");
			// Sends the user to the location settings; a new location request has to be started
			// from the button afterwards.
			app.openGPSManul();
		} 
	}
	
	private class LocationCallBackImpl implements LocationCallBack{
		@Override
		public void onLocationCompute(Point point) {
			getLocation(point);
		}
	}

	private void getLocation(Point point) {
		// Ignores fixes that arrive after stopLocation has cleared the flag.
		if (isLocationing) {
			showLocationGP(point);
		}
	}
	
	private void showLocationGP(Point curLocation) {
		// Only recentres the map on the fix, then stops after this first fix; no sketch vertex is
		// added.
		drawOnMap(curLocation, true);
		stopLocation();
	}
	private void stopLocation() {
		isLocationing = false;
		dismissDialog();
		app.stopLocation();
	}
	
	private void clearCurrentGpsDetail(){
		// Replaces the application's current JSON object with an empty one, so that the deleted or
		// saved point is no longer published.
		JSONObject task = new JSONObject();
		app.setCurrentJsObj(task);
	}
	
	private void drawOnMap(Point mapPoint, boolean isLocation) {
		if (isLocation) {
			mapView.centerAt(mapPoint, true);
		}
	}
	
	private void drawOnMap(Point mapPoint) {
		// The first tap creates the polygon path and the vertex list. Each later tap appends to
		// both, swaps the outline graphic for the grown one, and updates the length and area
		// labels, which need at least two vertices.
		if (isStartPoint) {
			isStartPoint = false;
			sketchPolygon = new Polygon();
			sketchPolygon.startPath(mapPoint);
			sketchList = new ArrayList<String>();
			sketchList.add(String.valueOf(mapPoint.getX()) + ","
					+ String.valueOf(mapPoint.getY()));
			polygonIndex = getLayer().addGraphic(new Graphic(sketchPolygon,
					lineSymbol));
		} else {
			sketchList.add(String.valueOf(mapPoint.getX()) + ","
					+ String.valueOf(mapPoint.getY()));
			sketchPolygon.lineTo(mapPoint);
			getLayer().removeGraphic(polygonIndex);
			polygonIndex = getLayer().addGraphic(new Graphic(sketchPolygon,
					lineSymbol));
			showLength(mapPoint);
			showArea();
		}
		// Every tap adds a red marker plus a coordinate label; for example, x 10.12345 becomes
		// "X:10.123".
		getLayer().addGraphic(new Graphic(mapPoint, pointSymbol));
		
		pointTextSymbol.setText("X:" + df.format(mapPoint.getX()) + "\n" + 
                "Y:" + df.format(mapPoint.getY()));
		getLayer().addGraphic(new Graphic(mapPoint, pointTextSymbol));
	}
	
	private void showLength(Point mapPoint) {
		// 第一次长度 
		String[] pointStr = this.sketchList.get(this.sketchList.size() - 2).split(",");
		Point point = new Point(Double.parseDouble(pointStr[0]), Double.parseDouble(pointStr[1]));
		String measureLength = this.measureLength(point, mapPoint) + " m";
		Point lineCenter = getCenterPoint(point, mapPoint);
		pointTextSymbol.setText(measureLength);
		getLayer().addGraphic(new Graphic(lineCenter, pointTextSymbol));
		
		// 第一个点和最后一个点长度
		if (this.sketchList.size() >= 3) {
			String[] firstStr = this.sketchList.get(0).split(",");
			Point firstPoint = new Point(Double.parseDouble(firstStr[0]), Double.parseDouble(firstStr[1]));
			String measureLengthn = this.measureLength(firstPoint, mapPoint) + " m";
			Point lineCentern = getCenterPoint(firstPoint, mapPoint);
			pointTextSymbol.setText(measureLengthn);
			int graphicId = getLayer().addGraphic(new Graphic(lineCentern, pointTextSymbol));
			
			
			// The third vertex only caches its label id. From the fourth vertex on, the previous
			// closing-edge label is removed and the cache then holds just the newest id.
			if(this.sketchList.size() > 3 && this.graphicIdsCache != null){
				if(this.graphicIdsCache.size()==1){
					int id =  this.graphicIdsCache.get(0);
					getLayer().removeGraphic(id);
					this.graphicIdsCache.clear();
				}
			}
			this.graphicIdsCache.add(graphicId);
		}
	}
	
	private void showArea(){ 
		if (this.sketchList.size() >= 3 && this.sketchPolygon != null) {
			// The sign of the area depends on the ring's orientation, hence abs. The label sits at
			// the midpoint of the first two edge midpoints; for (0,0), (2,0), (2,2) it shows "2.00
			// m2" at (1.5,0.5).
			double area = Math.abs(this.sketchPolygon.calculateArea2D());
			String firstPntStr = this.sketchList.get(0);
			String secondPntStr = this.sketchList.get(1);
			String thirdPntStr = this.sketchList.get(2);
			
			String[] firstStr = firstPntStr.split(",");
			String[] secondStr = secondPntStr.split(",");
			String[] thirdStr = thirdPntStr.split(",");
			
			Point firstPoint = new Point(Double.parseDouble(firstStr[0]), Double.parseDouble(firstStr[1]));
			Point secondPoint = new Point(Double.parseDouble(secondStr[0]), Double.parseDouble(secondStr[1]));
			Point thirdPoint = new Point(Double.parseDouble(thirdStr[0]), Double.parseDouble(thirdStr[1]));
			
			Point l1 = this.getCenterPoint(firstPoint, secondPoint);
			Point l2 = this.getCenterPoint(secondPoint, thirdPoint);
			Point center = this.getCenterPoint(l1, l2);
			
			String areaStr = dfLength.format(area) + " m2";
			pointTextSymbol.setText(areaStr);
			try {
				if (this.areaGraphicId == -1) {
					this.areaGraphicId = getLayer().addGraphic(new Graphic(center, pointTextSymbol));
				} else {
					getLayer().updateGraphic(this.areaGraphicId, new Graphic(center, pointTextSymbol));
				}
			} catch (Exception e) {
			}

		}
	}
	
	/**
	 * Planar length of the single segment in map units, formatted with two decimals.
	 */
	private String measureLength(Point from, Point to){
		Polyline polyline = new Polyline();
		polyline.startPath(from);
		polyline.lineTo(to);
		
		double measureLength = polyline.calculateLength2D();
		return String.valueOf(dfLength.format(measureLength));
	}
	
	private Point getCenterPoint(Point start, Point end){
		double x = (start.getX() + end.getX()) / 2;
		double y = (start.getY() + end.getY()) / 2;
		return new Point(x, y);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Save and delete are visible only in Create or Edit mode.
		make_save = menu.add(Menu.NONE, Menu.FIRST+0, 0, "保存").setIcon( R.drawable.ico_polling_save );
		make_save.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		make_save.setOnMenuItemClickListener(this);
		if (PollingPointActivity.PointPageActionType.Create.toString().equals(actionType) || PollingPointActivity.PointPageActionType.Edit.toString().equals(actionType)) {
			make_save.setVisible(true);
		} else {
			make_save.setVisible(false);
		}
		
		make_delete = menu.add(Menu.NONE, Menu.FIRST+0, 0, "删除").setIcon( R.drawable.ico_polling_delete );
		make_delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		make_delete.setOnMenuItemClickListener(this);
		if (PollingPointActivity.PointPageActionType.Create.toString().equals(actionType) || PollingPointActivity.PointPageActionType.Edit.toString().equals(actionType)) {
			make_delete.setVisible(true);
		} else {
			make_delete.setVisible(false);
		} 
		

		// The sketch item starts hidden; onPrepareOptionsMenu shows it on the sketch tab, and
		// changeSketchMenuItemState swaps it with confirm and cancel.
		make_Sketch = menu.add(Menu.NONE, Menu.FIRST+1, 1, "草图").setIcon( R.drawable.ico_pollingpoint_sktech );
		make_Sketch.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); 
		make_Sketch.setOnMenuItemClickListener(this);
		make_Sketch.setVisible(false);
		
		make_SketchOk = menu.add(Menu.NONE+1, Menu.FIRST+1, 0, "确认").setIcon( R.drawable.ico_select_confirm );
		make_SketchOk.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); 
		make_SketchOk.setOnMenuItemClickListener(this);
		make_SketchOk.setVisible(false);
		
		make_SketchCancel = menu.add(Menu.NONE+1, Menu.FIRST+1, 0, "取消").setIcon( R.drawable.ico_select_cancel );
		make_SketchCancel.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); 
		make_SketchCancel.setOnMenuItemClickListener(this);
		make_SketchCancel.setVisible(false);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) { 
		// Toggles only the sketch item; the confirm and cancel items are driven by
		// changeSketchMenuItemState.
		switch (checkedTab) {
		case Sketch:
			make_Sketch.setVisible(true); 
			break;
		case Table: 
			make_Sketch.setVisible(false); 
			break;
		default:
			break;
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	private void showDialog() {
		// Back can dismiss the dialog, but a touch outside cannot.
		pDialog = ProgressDialog.show(this, "提示", "正在定位，请稍等...", true, false);
		pDialog.setCancelable(true);
		pDialog.setCanceledOnTouchOutside(false);
	}
	
	private void dismissDialog() {
		if (null != pDialog && pDialog.isShowing()) {
			pDialog.dismiss();
		}
	}
	
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Returns true only when the item was handled.
		boolean flag = false;
		if (item == make_save) {
			// A sketch in progress must be confirmed or cancelled, and the required fields filled,
			// before saving; these cases return false.
			if(isSketching){
				Toast toast = Toast.makeText(this, "当前正在画草图,请先保存草图!", Toast.LENGTH_SHORT); 
				toast.setGravity(Gravity.CENTER, 0, 0); 
				toast.show(); 
			} else if (!validationManager.validate()) {
				showMessage("请先填写必填项!");
			} else {
				new AlertDialog.Builder(this).setTitle("提示").setMessage("是否保存当前巡查点？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						saveAndReturn();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
				flag = true;
			}
		}
		else if (item == make_delete) {
			new AlertDialog.Builder(this).setTitle("提示").setMessage("是否删除巡查点？")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Clears the published point before deleting it.
					clearCurrentGpsDetail();
					doDeleteMakePlanPoint();
				}
			})
			.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
			flag = true;
		} else if (item == make_Sketch) {
			doSketchAction();
			flag = true;
		} else if (item == make_SketchOk) {
			doSketchActionOK();
			flag = true;
		} else if (item == make_SketchCancel) {
			doSketchActionCancel();
			flag = true;
		}
		return flag;
	}
	
	private void saveAndReturn() {
		// Create inserts the point and stores the returned row id on it, with -1 meaning failure.
		// Edit updates it and reports success or failure.
		if (PollingPointActivity.PointPageActionType.Create.toString().equals(actionType)) {
			long ret = ppm.saveMakePlanPoint(getMakePlanPoint());
			if( ret == -1){
				showMessage("巡查点创建失败.");
			} else {
				curMakePlanPoint.setId((int)ret);
				showMessage("巡查点创建成功.");
			}
		} else if (PollingPointActivity.PointPageActionType.Edit.toString().equals(actionType)) {
			if(ppm.updateMakePlanPoint(getMakePlanPoint())){
				showMessage("巡查点编辑成功.");
			} else {
				showMessage("巡查点编辑失败.");
			}
		}
		// The map is released, the result set and the screen closed even when the save failed.
		try {
			destroyMap();
			setResult(MainActivity.ACTIVITY_RESULT_POINT);
			clearCurrentGpsDetail();
			finish(); 
		}catch (Exception e) {
			e.printStackTrace(); 
		}
	}
	
	/**
	 * Removes and recycles each layer, then recycles the map and nulls the field, which makes the
	 * mapView check in onPause skip the sketch cancel.
	 */
	private void destroyMap() {
		if (mapView != null) {
			if (!mapView.isRecycled()) {
				Layer[] layers = mapView.getLayers();
				if (layers.length > 0) {
					for (Layer layer : layers) {
						mapView.removeLayer(layer);
						layer.recycle();
					}
				}
			}
			mapView.removeAll();
			mapView.recycle();
			mapView = null;
		}
	}
	
	/**
	 * Mutates and returns curMakePlanPoint itself, marking it checked with 是 and data source 0. If
	 * reading the form throws, the error is logged and the point keeps its previous properties.
	 */
	private MakePlanPoint getMakePlanPoint(){
		MakePlanPoint mpp = this.curMakePlanPoint;
		try {
			mpp.setProperties(getProperties(mpp.getDetail()));
			mpp.setIsChecked("是");
			mpp.setDataSource(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mpp;
	}
	
	/**
	 * Clears the drawn saved sketch, switches taps to sketch mode and resets the vertex state, so
	 * the first tap starts a new polygon; it also shows the GPS button and starts a fresh label-id
	 * cache.
	 */
	private void doSketchAction(){
		getLayer().removeAll();
		mapSingleTaps = MainActivity.MapSingleTaps.Sketch;
		isSketching = true;
		isStartPoint = true;
		sketchList = null; 
		
		changeSketchMenuItemState();
		btnGps.setVisibility(View.VISIBLE);
		graphicIdsCache = new ArrayList<Integer>();
	}
	/**
	 * Leaves sketch mode and stores the drawn vertices on the point; when no tap was made,
	 * sketchList is null and null is passed.
	 */
	private void doSketchActionOK(){
		areaGraphicId = -1;
		mapSingleTaps = MainActivity.MapSingleTaps.None;
		isSketching = false;
		changeSketchMenuItemState();
		
		String[] sketchArray = null;
		if(sketchList != null){
			sketchArray = new String[sketchList.size()];
			sketchList.toArray(sketchArray);
		}
		try {
			curMakePlanPoint.setSketchArray(sketchArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		closeMeasure();
	}
	/**
	 * Drops the unconfirmed drawing and redraws the sketch last stored on the point.
	 */
	private void doSketchActionCancel(){
		areaGraphicId = -1;
		getLayer().removeAll();
		mapSingleTaps = MainActivity.MapSingleTaps.None;
		isSketching = false;
		changeSketchMenuItemState(); 
		showSketchMap(curMakePlanPoint.getSketchList());
		btnGps.setVisibility(View.GONE);
		closeMeasure();
	}
	
	/**
	 * Shows either the start-sketch item or the confirm and cancel pair, never both.
	 */
	private void changeSketchMenuItemState(){
		if(isSketching){
			make_Sketch.setVisible(false);
			make_SketchOk.setVisible(true);
			make_SketchCancel.setVisible(true);
		} else {
			make_Sketch.setVisible(true);
			make_SketchOk.setVisible(false);
			make_SketchCancel.setVisible(false);
		}
	}
	
	private HashMap<String, Object> getProperties(Map detail){
		HashMap<String, Object> pointProperties = new HashMap<String, Object>(); 
		// Reads every row back, keyed by field name rather than alias.
		for (int index = 0; index < table_container.getChildCount(); index++) {
			TableRow tr = (TableRow) table_container.getChildAt(index);
			TextView txv = (TextView) tr.getChildAt(0);
			String aliasName = txv.getText().toString();
			String fieldName = txv.getTag().toString();
			// 处理文本，key用字段名
			if (tr.getChildAt(2) instanceof EditText) {
				EditText editor = (EditText) tr.getChildAt(2);
				String fieldType = getFieldType(fieldName,detail);
				if ("date".equals(fieldType)) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					try {
						// Picker text goes through the Date(String) parser and is reformatted as
						// yyyy-MM-dd; text it cannot parse throws and is stored as typed.
						Date timedt = new Date(editor.getText().toString());
						pointProperties.put(fieldName, sdf.format(timedt));
					} catch (Exception e) {
						pointProperties.put(fieldName, editor.getText().toString());
					}
				} else {
					pointProperties.put(fieldName, editor.getText().toString());
				}
			}
			// 下拉框
			if (tr.getChildAt(2) instanceof Spinner) {
				// A two-level spinner saves only the child's id; on reload, setPropertiesUI
				// recovers the parent through getFatherValue.
				if (tr.getChildCount() > 3 && tr.getChildAt(3) instanceof Spinner) {
					Spinner sp = (Spinner) tr.getChildAt(3);
					SpninerCellItem sci = (SpninerCellItem) sp.getSelectedItem();
					if (sci != null)
						pointProperties.put(fieldName, sci.GetID());
				} else {
					Spinner sp = (Spinner) tr.getChildAt(2);
					SpninerCellItem sci = (SpninerCellItem) sp.getSelectedItem();
					if (sci != null)
						pointProperties.put(fieldName, sci.GetID());
				}
			}
			if (tr.getChildAt(2) instanceof Switch) {
				Switch switcher = (Switch) tr.getChildAt(2);
				// Switch values are stored as Booleans, not strings.
				pointProperties.put(fieldName, switcher.isChecked());
			}
		}
		return pointProperties;
	}
	
	/**
	 * Returns the type of the first field with this name, or an empty string when none matches.
	 */
	private String getFieldType(String fieldName, Map detail){
		String fieldType = "";
		List<Map> fields = (List<Map>)detail.get("fields");
		for(Map field : fields){
			String field_name = field.get("name").toString();
			if(field_name.equals(fieldName)){
				fieldType = field.get("type").toString();
				break;
			}
		} 
		return fieldType;
	}
	
	private void doDeleteMakePlanPoint(){
		// A point in Create mode is simply discarded without touching storage. In Edit mode it is
		// deleted through the manager, and a failure keeps the screen open with a message.
		if (PollingPointActivity.PointPageActionType.Create.toString().equals(actionType)) {
			destroyMap();
			setResult(MainActivity.ACTIVITY_RESULT_POINT);
			finish(); 
		} else if (PollingPointActivity.PointPageActionType.Edit.toString().equals(actionType)) {
			if(ppm.deleteMakePlanPoint(curMakePlanPoint)){
				destroyMap();
				setResult(MainActivity.ACTIVITY_RESULT_POINT);
				finish(); 
			} else {
				app.showMessage(this,"删除巡查点失败，请检查日志！");
			}
		}
	}
}
