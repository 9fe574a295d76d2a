/*
 * Screen for viewing, creating or editing one inspection point. The user sketches a polygon on a
 * map, attaches photos and videos, and fills in a form shown in a WebView. onCreate takes the
 * point either from PollingDao by database id or as a serialized object from the intent, then
 * draws its stored sketch and media. Map taps in sketch mode add vertices to sketchList, and
 * confirming the sketch writes them back to the point. Saving runs saveAndReturn, then the page's
 * validateForm(), then the page's call to formDataCallBack, then onDataCallBack, which saves or
 * updates through PollingDao and closes the screen. The form tab opens only once a sketch exists,
 * and a point whose form data is still "{}" first posts its sketch to an analysis service, whose
 * reply seeds the JSON string in properties that the page reads back.
 */
package com.lorrilia.gispolling;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.lorrilia.gispolling.core.Config;
import com.lorrilia.gispolling.core.MakePlanPoint;
import com.lorrilia.gispolling.core.MakePollingPlans;
import com.lorrilia.gispolling.core.PollingPointFile;
import com.lorrilia.gispolling.core.PollingStates;
import com.lorrilia.gispolling.logic.AdapterGridViewImages;
import com.lorrilia.gispolling.logic.LocationCallBack;
import com.lorrilia.gispolling.logic.PhotosLogic;
import com.lorrilia.gispolling.logic.PollingManager;
import com.lorrilia.gispolling.logic.PollingPointManager;
import com.lorrilia.gispolling.util.HttpHelper;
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
import com.syvatec.dao.PollingDao;
import com.syvatec.mobile.form.validation.RegExpressionValueValidator;
import com.syvatec.mobile.form.validation.ValidationManager;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.dalnono.leas.entity.Passport;
import org.dalnono.leas.entity.PollingPoint;

/**
 * 巡查点活动
 * 
 */
public class PollingPointActivity extends BaseActivity implements MenuItem.OnMenuItemClickListener, View.OnClickListener,
		TabHost.OnTabChangeListener, OnSingleTapListener, OnStatusChangedListener, OnZoomListener {
	/**
	 * Request codes that onActivityResult switches on. Photo and video results carry one Uri in
	 * getData(), while the camera result carries a list of Uris in the "results" extra.
	 */
	private static final int CAMERA_WITH_DATA = 3023;
	private static final int PHOTO_PICKED_WITH_DATA = 3021;
	private static final int VIDEO_PICKED_WITH_DATA = 3025;
	private static final long serialVersionUID = 5546629548108164328L;
	public static final int EXCUTE_DRAW_SKETCH = 3022;
	public static final int SKETCH_POINTS = 3024; // 绘制草图点集
	/**
	 * Result code for the plan-creation screen that doAddToMake opens when no plan is available;
	 * on RESULT_OK, doAddToMake runs again so the new plan can be chosen.
	 */
	public static final int CREATE_PLAN = 3029;
	/**
	 * 选项卡标题
	 */
	private final String[] tabTitle = { "草图", "图片", "视频", "表单" };
	/**
	 * 选项卡图标中的Id
	 */
	private final int[] tabResArray = { R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4 };
	/**
	 * 图片、视频选择logic
	 */
	private PhotosLogic photosLogic;
	/**
	 * 图片操作适配器
	 */
	private AdapterGridViewImages adapter_image;
	private GridView imagesGridView;
	/**
	 * 视频操作适配器
	 */
	private AdapterGridViewImages adapter_video;
	private GridView videoGridView;
	/**
	 * Captured once in onCreate, so every date picker opens on the day the screen was created, not
	 * the day it is opened.
	 */
	private Calendar calendar = null;

	private TabHost tabhost;
	/**
	 * 图片集合
	 */
	private List<File> imageFiles = new ArrayList<File>();
	/**
	 * 视频集合
	 */
	private List<File> videoFiles = new ArrayList<File>();
	/**
	 * These menu items stay null until onCreateOptionsMenu runs; changeSketchMenuItemState and
	 * onPrepareOptionsMenu dereference them without checks.
	 */
	private MenuItem mi_save;
	private MenuItem mi_delete;
	private MenuItem mi_camera;
	private MenuItem mi_Sketch;
	private MenuItem mi_video;
	private MenuItem mi_SketchOk;
	private MenuItem mi_SketchCancel;
	private MenuItem mi_sketch_back;
	private MenuItem mi_analysis;
	private MenuItem mi_addToMake;// 添加到制定计划
	/**
	 * 表单容器
	 */
	private LinearLayout table_container;
	/**
	 * Holds the name of a PointPageActionType value from the "actionType" extra and is compared as
	 * a string. Any other value is treated like View when deciding whether save and delete are
	 * shown.
	 */
	private String actionType = "";

	/**
	 * Current tab, written by onTabChanged and read by onPrepareOptionsMenu to choose which
	 * toolbar items are visible.
	 */
	private enum CheckedTab {
		Table, Pic, Sketch, Video
	};

	/**
	 * Starts as Sketch because onCreate shows tab 0, the sketch tab, first.
	 */
	private CheckedTab checkedTab = CheckedTab.Sketch;
	/**
	 * 当前巡查点实体
	 */
	private PollingPoint curPollingPoint;
	/**
	 * Anchor view for the measure popup shown by measure().
	 */
	public RelativeLayout layout;

	/**
	 * 巡查点操作类型
	 */
	public enum PointPageActionType {
		Create, Edit, View
	}

	private GisApplication app;
	/**
	 * 地图视图
	 */
	private MapView mapView;
	private ImageButton btnZoomIn;
	private ImageButton btnZoomOut;
	private ImageButton btnGps;
	private ImageButton btnLayers;
	private ImageButton btnMeasure;
	private ImageButton btnClear;

	/**
	 * Map taps add sketch vertices only while this is Sketch; in None mode onSingleTap(float,
	 * float) ignores them.
	 */
	private MainActivity.MapSingleTaps mapSingleTaps = MainActivity.MapSingleTaps.None;

	/**
	 * True from doSketchAction until doSketchActionOK or doSketchActionCancel. While it is set,
	 * save is refused, the back key is refused, and onPause cancels the sketch.
	 */
	private boolean isSketching;

	/**
	 * Written only by the deprecated CreateUiByConfig.
	 */
	private JSONArray _currentTaskArray;

	/**
	 * Modal dialog shown while the form analysis request is running; the request callback
	 * dismisses it.
	 */
	private ProgressDialog progressDialog;

	private PollingManager pollingManager;
	/**
	 * Created at the end of onCreate and used by doAddToMake to store plan points.
	 */
	PollingPointManager ppm;

	/**
	 * True from startLocation until stopLocation. While it is set, the back key stops locating
	 * instead of leaving, and getLocation accepts fixes.
	 */
	private boolean isLocationing = false; // 判断正在进行定位操作

	private FrameLayout mapContainer;

	/**
	 * Created by measure(). closeMeasure dismisses it when it is showing, and calcArea writes into
	 * it when it exists.
	 */
	private PopupWindow popupMeasure;

	private TextView textViewMeasureInfo;
	private TextView textViewMeasureValue;
	private TextView textViewMeasureUnit;

	private ArrayAdapter buildTypes;
	/**
	 * Holds at most one label id: the length label of the closing edge, from the newest vertex
	 * back to the first. showLength swaps it out each time a vertex is added. It is recreated by
	 * doSketchAction and by the clear button.
	 */
	private List<Integer> graphicIdsCache;
	private boolean showLabel = false;
	/**
	 * Counter shared by every two-level spinner listener. At -1, the next parent selection
	 * callback skips rebuilding the child list, so a child adapter and selection set by
	 * setPropertiesUI survive. The increment then brings the counter back to 0.
	 */
	private int flagSpiner = 0;

	/**
	 * Created with the activity, so messages are handled on the main thread. Any message, whatever
	 * its obj, reloads the packaged form page. The analysis callback uses it to reach the WebView
	 * from the request callback.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			webview.loadUrl("file:///android_asset/web/views/huaiform.html");
		};
	};
	/**
	 * Main form WebView. It is the only view with the syvatecJs bridge attached.
	 */
	private WebView webview;
	/**
	 * Second WebView, with JavaScript enabled and in-view link handling but no bridge and no page
	 * tracking.
	 */
	private WebView webview1;
	private ValidationManager validationManager;
	/**
	 * URLs starting with this prefix are pages packaged in the app. onPageStarted compares against
	 * it to set assetPageShown.
	 */
	private static final String ASSET_PAGE_PREFIX = "file:///android_asset/";
	/**
	 * 当前页面是否为应用内置页面，仅内置页面可调用 syvatecJs
	 */
	private volatile boolean assetPageShown = false;

	/**
	 * Setup order matters here. validationManager exists before any form control registers with
	 * it. setContentView comes before every findViewById. createMap must run before overallView
	 * and before any sketch layer is created. The media adapters are built before setImagesUI and
	 * setVideosUI refresh them.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		validationManager = new ValidationManager(this);
		app = GisApplication.getCurrent();
		super.onCreate(savedInstanceState);
		// Keeps the display on for as long as this window is visible.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_polling_point);

		// 获取图片选择对象
		calendar = Calendar.getInstance();
		photosLogic = new PhotosLogic(this);
		imagesGridView = (GridView) findViewById(R.id.gridview_image);
		videoGridView = (GridView) findViewById(R.id.gridview_video);
		tabhost = (TabHost) findViewById(android.R.id.tabhost);
		tabhost.setup();
		// 初始化选项卡信息
		for (int i = 0; i < tabTitle.length; i++) {
			LinearLayout view = (LinearLayout) this.getLayoutInflater().inflate(R.layout.tabwighet, null);
			TextView txView = (TextView) view.findViewById(R.id.tv_title);
			txView.setText(tabTitle[i]);
			txView.setTextSize(18);
			// Each tab's tag is its title text, and onTabChanged identifies the tab by comparing
			// tabId with those titles.
			tabhost.addTab(tabhost.newTabSpec(tabTitle[i]).setIndicator(view).setContent(tabResArray[i]));
		}
		// Tab 0 is the sketch tab, which matches the initial checkedTab value.
		tabhost.setCurrentTab(0);
		tabhost.setOnTabChangedListener(this);
		mapContainer = (FrameLayout) findViewById(R.id.mapContainer);

		// The map view must exist before overallView, getLayer and the zoom buttons use mapView.
		mapContainer.addView(createMap());
		btnZoomIn = (ImageButton) findViewById(R.id.btnZoomIn);
		btnZoomIn.setOnClickListener(this);
		btnZoomOut = (ImageButton) findViewById(R.id.btnZoomOut);
		btnZoomOut.setOnClickListener(this);
		btnClear = (ImageButton) findViewById(R.id.btnClear);
		btnClear.setOnClickListener(this);
		btnGps = (ImageButton) findViewById(R.id.btnGps);
		btnGps.setOnClickListener(this);
		// The GPS button stays hidden until doSketchAction shows it, so a location fix can only be
		// added while sketching.
		btnGps.setVisibility(View.GONE);
		btnLayers = (ImageButton) findViewById(R.id.btnLayers_c);
		btnLayers.setOnClickListener(this);
		btnMeasure = (ImageButton) findViewById(R.id.btnMeasure);
		btnMeasure.setOnClickListener(this);
		// The measure button is hidden, and its branch in onClick does nothing.
		btnMeasure.setVisibility(View.GONE);

		layout = (RelativeLayout) findViewById(R.id.layout_r);

		// Shows "1:" followed by the map scale. The zoom and status listeners at the end of the
		// class refresh it.
		scaleValue = (TextView) findViewById(R.id.scaleValue2);
		webview = (WebView) findViewById(R.id.webview);
		webview1 = (WebView) findViewById(R.id.webview1);
		// Links followed in the form page load inside the same WebView instead of opening another
		// app. onPageStarted keeps assetPageShown in step with the page now loading.
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Written on the UI thread here and read on the bridge thread by the JavaScript
				// methods, which is why the field is volatile. For example, the packaged
				// huaiform.html page sets it to true, while the service URL loaded by exportTgtzs
				// sets it to false, so bridge calls return early until a packaged page loads
				// again.
				assetPageShown = url != null && url.startsWith(ASSET_PAGE_PREFIX);
				super.onPageStarted(view, url, favicon);
			}
		});
		// Same in-view link handling as the main WebView, without the assetPageShown tracking.
		webview1.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		webview1.getSettings().setJavaScriptEnabled(true);
		webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		// Kept in a field so that saveAndReturn can call validateForm on it.
		syvatecJavaScriptInterface = new SyvatecJavaScriptInterface(this);
		// Exposed under the name "syvatecJs" on the main form WebView only. Only methods annotated
		// with @JavascriptInterface are callable from page script.
		webview.addJavascriptInterface(syvatecJavaScriptInterface, "syvatecJs");
		// Shows page alert() calls as a native dialog that cannot be cancelled. result.confirm()
		// on OK lets the page script continue, and returning true tells the WebView the alert was
		// handled.
		webview.setWebChromeClient(new WebChromeClient() {
			// 处理javascript中的alert
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				AlertDialog.Builder builder = new AlertDialog.Builder(PollingPointActivity.this);
				builder.setTitle("提示对话框");
				builder.setMessage(message);
				builder.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				});
				builder.setCancelable(false);
				builder.create();
				builder.show();
				return true;
			}
		});

		// 初始化视图
		inflater = this.getLayoutInflater();
		// Zooms the map to the configured full extent. showSketchMap, called further down,
		// replaces this extent when the point has a sketch.
		overallView();

		// Row container used by the native form builders and by the property readers and writers,
		// which walk its children as TableRows.
		table_container = (LinearLayout) findViewById(R.id.tablecontainer);
		// getExtras() must be non-null here; the intent is expected to carry "actionType" and one
		// of the point extras below.
		actionType = getIntent().getExtras().getString("actionType");

		// There are two ways in. A database id under "PollingPoint" reloads the point and seeds
		// properties with its stored form JSON. Otherwise the serialized object under
		// "PollingPointOb" is used and properties stays "{}", which makes the first visit to the
		// form tab request an analysis.
		long id = getIntent().getExtras().getLong("PollingPoint", -1L);
		if (id != -1) {
			curPollingPoint = PollingDao.getPollingPoint(id);
			properties = curPollingPoint.getmProperties();
		} else {
			curPollingPoint = (PollingPoint) getIntent().getExtras().getSerializable("PollingPointOb");
		}
		// 数据绑定图片视频
		loadVideosData(videoFiles);
		// Both media adapters wrap imageFiles and videoFiles and must exist before setImagesUI and
		// setVideosUI below call notifyDataSetChanged on them.
		loadPhotosData(imageFiles);
		// With no point, neither the sketch nor the media are shown and the map keeps the
		// configured extent. Most handlers further down dereference curPollingPoint.
		if (curPollingPoint != null) {
			showSketchMap(curPollingPoint.getSketchList());
			setImagesUI(curPollingPoint.getImageUrlList());
			setVideosUI(curPollingPoint.getVideoUrlList());
			// The form page is loaded straight away; once loaded, it pulls its data through
			// getprojectDataStr.
			webview.loadUrl("file:///android_asset/web/views/huaiform.html");
		}
		if (PointPageActionType.Create.toString().equals(actionType) || PointPageActionType.Edit.toString().equals(
				actionType)) {

		} else if (PointPageActionType.View.toString().equals(actionType)) {
		}
		// 初始化巡查点管理类
		ppm = new PollingPointManager(this);
	}

	/**
	 * The map layers come from GisMapView. Single-tap, zoom and status listeners are attached
	 * here, and the mapView field is set before anything can call getLayer.
	 */
	private View createMap() {
		mapView = new MapView(this);
		GisMapView.initializeMapLayers(app, mapView, true);

		mapView.setOnSingleTapListener(this);
		mapView.setOnZoomListener(this);
		mapView.setOnStatusChangedListener(this);
		return mapView;
	}

	/**
	 * 根据巡查点配置初始化表单界面
	 * 
	 * @param pp
	 */
	private void initUI2(PollingPoint pp) {
		// Any exception while building rows is printed and swallowed, and the rows already added
		// to table_container stay.
		Map detail = pp.getDetail();
		try {
			CreateUiByConfig2(detail, pp);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 根据配置文件创建表单界面
	 * 
	 * @param detail
	 * @param pp
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private void CreateUiByConfig2(Map detail, PollingPoint pp) throws Exception {

		// Each entry of detail's "fields" list must contain name, mapping, type and alias, which
		// are read with toString, and editable and hidden, which are unboxed, so a missing key
		// throws. "default" may be absent, and "required" defaults to false. "idField" must also
		// be present.
		if (detail != null && detail.containsKey("fields")) {
			List<Map> fields = (List<Map>) detail.get("fields");
			String idField = detail.get("idField").toString();

			// Each field becomes one TableRow. Child 0 is the label, child 1 the colon, and child
			// 2 the control, plus child 3 for a two-level spinner. setPropertiesUI and
			// getProperties rely on these positions.
			for (Map field : fields) {
				String name = field.get("name").toString();
				Object defaultValue = field.get("default");
				boolean editable = (boolean) field.get("editable");
				boolean hidden = (boolean) field.get("hidden");
				String mapping = field.get("mapping").toString();
				String type = field.get("type").toString();
				String alias = field.get("alias").toString();
				boolean required = false;
				if (field.containsKey("required")) {
					required = (boolean) field.get("required");
				}

				// 创建表格
				TableRow tr = new TableRow(this);
				// The row tag holds the point id, unlike the deprecated builder, which tags rows
				// with their JSON config.
				tr.setTag(pp.getId()); // 存放巡查点id
				tr.setPadding(10, 10, 10, 10);
				LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT);
				table_container.addView(tr, layoutparams);

				// 创建主备注名前缀，text

				TextView tx = new TextView(this);
				tx.setTextSize(18);
				tx.setTextColor(Color.rgb(255, 255, 255));
				tx.setText(alias);
				// The label's text is the alias and its tag is the field name. setPropertiesUI
				// looks values up under both keys.
				tx.setTag(name);
				tx.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				tr.addView(tx);

				// 创建冒号
				TextView txtmp = new TextView(this);
				txtmp.setTextSize(18);
				txtmp.setTextColor(Color.rgb(255, 255, 255));
				txtmp.setText("：");
				txtmp.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				tr.addView(txtmp);

				// 隐藏字段
				if (hidden) {
					// Hidden fields still get a control, only set to GONE, so their values can be
					// filled in and read like the others.
					tx.setVisibility(View.GONE);
					txtmp.setVisibility(View.GONE);
				}

				// 创建表单控件
				initEditControlByType(tr, defaultValue, editable, type, hidden, required, name);
			} // forlen end
		}
	}

	/**
	 * Chooses the control from the type string: "string", "boolean", "spinner", "multispinner" or
	 * "date". Any other type adds no control, so the row holds only the label and the colon. Only
	 * string and date fields register a required validator.
	 */
	@SuppressWarnings("unchecked")
	private void initEditControlByType(TableRow tr, Object defaultValue, boolean editable, String type, boolean hidden,
			boolean required, String fieldName) {
		if ("string".equals(type)) {
			// 创建主备注名内容，editext
			final EditText edittext = new EditText(this);
			edittext.setPadding(20, 10, 0, 10); // EditePadding
			edittext.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			edittext.setEnabled(editable);// 设置是否可编辑
			if (!editable) {
				edittext.setTextColor(Color.WHITE);
			}
			if (defaultValue != null) {
				edittext.setText(defaultValue.toString());
			}
			tr.addView(edittext);
			if (hidden) {
				edittext.setVisibility(View.GONE);
			}
			// Registers a validator under the field name, bound to this EditText, with the pattern
			// "[^\s]{1,}". It is checked through validationManager.
			if (required) {
				validationManager.add(fieldName, new RegExpressionValueValidator(edittext, "[^\\s]{1,}"));
			}
		} else if ("boolean".equals(type)) {
			// 创建开关
			Switch switcher = new Switch(this);
			switcher.setPadding(20, 10, 0, 10); // EditePadding
			// The switch starts unchecked, and only a real Boolean default changes it; a default
			// such as the string "true" leaves it off.
			switcher.setChecked(false);
			switcher.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			switcher.setEnabled(editable);// 设置是否可编辑
			if (defaultValue != null && defaultValue instanceof Boolean) {
				switcher.setChecked((Boolean) defaultValue);
			}
			tr.addView(switcher);// 加入From中
			if (hidden) {
				switcher.setVisibility(View.GONE);
			}
		} else if ("spinner".equals(type)) {
			// 创建下拉单
			Spinner sp = new Spinner(this);
			sp.setPadding(20, 10, 0, 10); // EditePadding
			sp.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			sp.setEnabled(editable);// 设置是否可编辑
			// For spinners, "default" is the option list: maps that each need both "label" and
			// "value", or they are skipped. A null default leaves the spinner with no adapter.
			if (defaultValue != null) {
				List<Map> items = (List<Map>) defaultValue;
				List<SpninerCellItem> lst = new ArrayList();
				for (Map item : items) {
					if (item.containsKey("label") && item.containsKey("value")) {
						// The constructor takes the value first and the label second; UUIDUtil
						// matches stored values against this value.
						SpninerCellItem ct = new SpninerCellItem(item.get("value").toString(), item.get("label")
								.toString());
						lst.add(ct);
					}
				}
				// ArrayAdapter displays each item through its toString().
				ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, lst);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				// 设置适配器
				sp.setAdapter(adapter);
			}
			tr.addView(sp);
			if (hidden) {
				sp.setVisibility(View.GONE);
			}
		} else if ("multispinner".equals(type)) {
			// 创建多级下拉单
			final Spinner spinner = new Spinner(this);
			// A two-level pick: the first spinner lists parent options, and each parent may carry
			// a "child" list that fills the second spinner when the parent is selected.
			final Spinner spinner2 = new Spinner(this);
			spinner.setPadding(20, 10, 0, 10); // EditePadding
			spinner.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			spinner.setEnabled(editable);// 设置是否可编辑
			if (defaultValue != null) {
				List<Map> items = (List<Map>) defaultValue;
				final List<SpninerCellItem> lst = new ArrayList();
				for (Map item : items) {
					if (item.containsKey("label") && item.containsKey("value")) {
						SpninerCellItem ct = new SpninerCellItem(item.get("value").toString(), item.get("label")
								.toString());
						if (item.containsKey("child")) {
							ct.setChild((List<Map>) item.get("child"));
						}
						lst.add(ct);
					}
				}
				ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, lst);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				// 设置适配器
				spinner.setAdapter(adapter);

				spinner2.setPadding(20, 10, 0, 10); // EditePadding
				spinner2.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				spinner2.setEnabled(editable);// 设置是否可编辑
				// Spinners also report their initial selection. With flagSpiner at 0, that first
				// callback fills the child spinner from the first parent and moves the counter to
				// 1. Later callbacks refill the child list from the chosen parent, except when
				// setPropertiesUI has set the counter to -1.
				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						if (PollingPointActivity.this.flagSpiner != -1) {
							SpninerCellItem ct = lst.get(position);
							List<Map> child = ct.getChild();
							// A parent without a "child" list leaves the previous child adapter in
							// place.
							if (child != null) {
								List<SpninerCellItem> children = new ArrayList();
								for (Map item : child) {
									if (item.containsKey("label") && item.containsKey("value")) {
										SpninerCellItem sc = new SpninerCellItem(item.get("value").toString(),
												item.get("label").toString());
										children.add(sc);
									}
								}
								ArrayAdapter adapter2 = new ArrayAdapter(PollingPointActivity.this,
										android.R.layout.simple_spinner_item, children);
								adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
								// 设置适配器
								spinner2.setAdapter(adapter2);
							}
						}
						// Incremented on every callback, whether or not the child list was
						// rebuilt, and shared by all two-level spinner rows on the form.
						PollingPointActivity.this.flagSpiner++;
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
			}
			tr.addView(spinner);
			tr.addView(spinner2);
			if (hidden) {
				spinner.setVisibility(View.GONE);
				spinner2.setVisibility(View.GONE);
			}
		} else if ("date".equals(type)) {
			// 创建日期
			final EditText edittext = new EditText(this);
			// Not focusable, so no keyboard appears; the date can only be set through the picker
			// opened on click.
			edittext.setPadding(20, 10, 0, 10); // EditePadding
			edittext.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			edittext.setFocusable(false);
			edittext.setFocusableInTouchMode(false);
			edittext.setOnClickListener(this);
			edittext.setEnabled(editable);// 设置是否可编辑
			if (!editable) {
				edittext.setTextColor(Color.WHITE);
			}
			if (defaultValue != null && defaultValue.toString().length() > 0) {
				edittext.setText(defaultValue.toString());
			}
			if (required) {
				validationManager.add(fieldName, new RegExpressionValueValidator(edittext, "[^\\s]{1,}"));
			}

			// A view keeps one click listener, so this one replaces the activity listener set a
			// few lines above.
			edittext.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					new DatePickerDialog(PollingPointActivity.this, new DatePickerDialog.OnDateSetListener() {

						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
							// monthOfYear counts from 0, and the parts are not zero-padded:
							// choosing month index 2 and day 5 writes year-3-5.
							edittext.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
						}
					}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
							.show();
				}
			});

			tr.addView(edittext);
			if (hidden) {
				edittext.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 根据配置文件创建表单界面
	 * 
	 * @param UiName
	 * @throws JSONException
	 */
	@Deprecated
	private void CreateUiByConfig(String UiName) throws JSONException {
		// getJSONArray throws JSONException when UiName is missing from the UI config, and the
		// exception propagates to the caller.
		JSONArray objParent = app.getPollingPointUIConfig().getJSONArray(UiName);
		if (objParent != null) {
			this._currentTaskArray = objParent;
			for (int index = 0; index < objParent.length(); index++) {
				JSONObject obj = (JSONObject) objParent.get(index);
				// Entries that carry "proid" are skipped entirely, as are entries with an empty
				// alias (checked below).
				if (obj != null && !obj.has("proid")) {// 配置了proid的项不显示
					String fieldname = obj.getString("name");
					String aliasname = obj.getString("alias");
					String defaultValue = obj.getString("default");
					String datatype = obj.getString("datatype");
					// Only the string "0" disables a control; any other value leaves it editable.
					String editable = obj.getString("editable");
					String mapfield = obj.getString("mapfield");

					if (aliasname.length() > 0) {
						// 创建表格
						TableRow tr = new TableRow(this);
						// The row tag is the entry's JSONObject itself.
						tr.setTag(obj);
						tr.setPadding(10, 10, 10, 10);
						LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
								LayoutParams.WRAP_CONTENT);
						table_container.addView(tr, layoutparams);

						// 创建主备注名前缀，text
						TextView tx = new TextView(this);
						tx.setTextSize(18);
						tx.setTextColor(Color.rgb(255, 255, 255));
						tx.setText(aliasname);
						tx.setTag(fieldname);
						tx.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT));
						tr.addView(tx);
						if (aliasname.equalsIgnoreCase("proid")) {
							tx.setVisibility(View.GONE);
						}
						// 创建冒号
						TextView txtmp = new TextView(this);
						txtmp.setTextSize(18);
						txtmp.setTextColor(Color.rgb(255, 255, 255));
						txtmp.setText("：");
						txtmp.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT));
						tr.addView(txtmp);
						if (aliasname.equalsIgnoreCase("proid")) {
							txtmp.setVisibility(View.GONE);
						}
						// Datatypes are matched case-insensitively by separate ifs: "string",
						// "bool", "spinner" and "time".
						if (datatype.equalsIgnoreCase("string")) {
							// 创建主备注名内容，editext
							EditText edittext = new EditText(this);
							edittext.setPadding(20, 10, 0, 10); // EditePadding
							edittext.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,
									LayoutParams.WRAP_CONTENT));
							if (editable.equalsIgnoreCase("0")) {// 判断是否可编辑
								edittext.setEnabled(false);
							}

							if (defaultValue.length() > 0) {
								edittext.setText(defaultValue);
							}
							tr.addView(edittext);
							if (aliasname.equalsIgnoreCase("proid")) {
								edittext.setVisibility(View.GONE);
							}
						}
						if (datatype.equalsIgnoreCase("bool")) {
							// 创建开关
							Switch switcher = new Switch(this);
							switcher.setPadding(20, 10, 0, 10); // EditePadding
							// 初始化值
							switcher.setChecked(false);
							switcher.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT,
									LayoutParams.WRAP_CONTENT));
							if (editable.equalsIgnoreCase("0")) {// 判断是否可编辑
								switcher.setEnabled(false);
							}

							// Only the string "true", in any case, checks the switch.
							if (defaultValue.equalsIgnoreCase("true")) {
								switcher.setChecked(true);
							}
							tr.addView(switcher);// 加入From中
						}
						if (datatype.equalsIgnoreCase("spinner")) {
							// 创建下拉单
							Spinner sp = new Spinner(this);
							sp.setPadding(20, 10, 0, 10); // EditePadding
							sp.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT,
									LayoutParams.WRAP_CONTENT));
							if (editable.equalsIgnoreCase("0")) {// 判断是否可编辑
								sp.setEnabled(false);
							}

							// "default" is first read as a string to test for emptiness, then read
							// again as an array; a non-empty default that is not a JSON array
							// makes getJSONArray throw.
							if (defaultValue.length() > 0) {
								// 给下拉单加数据
								JSONArray arrayJson = obj.getJSONArray("default");
								int length = arrayJson.length();
								List<SpninerCellItem> lst = new ArrayList<SpninerCellItem>();
								for (int i = 0; i < length; i++) {
									JSONObject oj = arrayJson.getJSONObject(i);
									if (oj != null) {
										SpninerCellItem ct = new SpninerCellItem(oj.getString("value"), oj
												.getString("label"));
										lst.add(ct);
									}
								}
								ArrayAdapter adapter = new ArrayAdapter(this,
										android.R.layout.simple_spinner_item, lst);
								adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
								// 设置适配器
								sp.setAdapter(adapter);
							}
							tr.addView(sp);
						}
						if (datatype.equalsIgnoreCase("time")) {
							// 创建日期
							final EditText edittext = new EditText(this);
							edittext.setPadding(20, 10, 0, 10); // EditePadding
							edittext.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,
									LayoutParams.WRAP_CONTENT));
							edittext.setFocusable(false);
							edittext.setFocusableInTouchMode(false);
							edittext.setOnClickListener(this);
							if (editable.equalsIgnoreCase("0")) {// 判断是否可编辑
								edittext.setEnabled(false);
							}

							if (defaultValue.length() > 0) {
								edittext.setText(defaultValue);
							}

							edittext.setOnClickListener(new android.view.View.OnClickListener() {

								@Override
								public void onClick(View v) {
									new DatePickerDialog(PollingPointActivity.this,
											new DatePickerDialog.OnDateSetListener() {

												@Override
												public void onDateSet(DatePicker view, int year, int monthOfYear,
														int dayOfMonth) {
													// Time fields use slashes, for example year/3/5,
													// unlike the hyphens used by the newer date fields.
													edittext.setText(year + "/" + (monthOfYear + 1) + "/" + dayOfMonth);
												}
											}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar
													.get(Calendar.DAY_OF_MONTH)).show();
								}
							});

							tr.addView(edittext);
						}
					}
				}

			}

		}
	}

	/**
	 * Leaving the screen mid-sketch discards the unconfirmed vertices and redraws the point's
	 * stored sketch.
	 */
	@Override
	protected void onPause() {
		// 如果活动到后台时，正处于绘制状态，则取消绘制
		if (isSketching)
			doSketchActionCancel();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		finish();
	}

	/**
	 * Only RESULT_OK results are handled; a cancelled pick leaves the media lists and the sketch
	 * untouched.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case PHOTO_PICKED_WITH_DATA: {
				// 创建图片文件
				Uri uri_image = data.getData();
				String selectedImagePath = photosLogic.getMediaPath(uri_image); // 本地的SD卡的路径
				File file_image = new File(selectedImagePath);
				imageFiles.add(file_image);
				adapter_image.notifyDataSetChanged();
			}
				break;
			case CAMERA_WITH_DATA: {
				// 生成新的图片文件
				if (resultCode == RESULT_OK) {
					try {
						// The camera result's "results" extra is expected to be a list of Uris.
						// Each one is turned into a file path by PhotosLogic, and any exception
						// ends in a short "Failed to load" toast.
						@SuppressWarnings("unchecked")
						List<Uri> images = (List<Uri>) data.getExtras().get("results");// 获得数据
						for (Uri uri : images) {
							// 创建图片文件
							String imagePath = photosLogic.getMediaPath(uri);
							File file = new File(imagePath);
							imageFiles.add(file);// 图片加入到列表中
						}
						adapter_image.notifyDataSetChanged();// 更新适配器
					} catch (Exception e) {
						Toast.makeText(PollingPointActivity.this, "Failed to load", Toast.LENGTH_SHORT).show();
					}
				} else {
					photosLogic.selectedImageUri = null;
				}
			}
				break;

			case VIDEO_PICKED_WITH_DATA: {
				// 创建视频文件
				Uri uri_video = data.getData();
				String selectedVideoPath = photosLogic.getMediaPath(uri_video); // 本地的SD卡的路径
				File file_video = new File(selectedVideoPath);
				videoFiles.add(file_video);
				adapter_video.notifyDataSetChanged();
			}
				break;
			// The returned vertex strings are stored on the point, but the map is not redrawn
			// here.
			case SKETCH_POINTS:
				String[] sketchArray = data.getStringArrayExtra("SKETCH_POINTS");
				if (sketchArray != null) {
					try {
						curPollingPoint.setSketchArray(sketchArray);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			// Runs the plan choice again once a plan has been created. If the plan list is still
			// empty, the creation screen opens again.
			case CREATE_PLAN:
				doAddToMake();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Every item uses id Menu.FIRST, so onMenuItemClick tells items apart by reference. Items are
	 * created here and most are hidden. onPrepareOptionsMenu then shows them by tab, and
	 * changeSketchMenuItemState by sketch state.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// 保存
		mi_save = menu.add(0, Menu.FIRST, 0, "保存").setIcon(R.drawable.ico_polling_save);
		mi_save.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		mi_save.setOnMenuItemClickListener(this);
		if (PointPageActionType.Create.toString().equals(actionType)
				|| PointPageActionType.Edit.toString().equals(actionType)) {
			mi_save.setVisible(true);
		} else {// PointPageActionType.View
			mi_save.setVisible(false);
		}

		// 添加到制定计划
		Passport currentPassport = app.getCurrentPassport();
		// The add-to-plan item is created only when the passport's region equals the defaultRegion
		// string resource; otherwise mi_addToMake stays null.
		if (currentPassport != null) {
			String currentRegion = currentPassport.getmRegionCode();
			if (getResources().getString(R.string.defaultRegion).equals(currentRegion)) {// 仅默认区域显示添加到制定功能
				mi_addToMake = menu.add(0, Menu.FIRST, 0, "添加到制定").setIcon(R.drawable.ico_makeplan_add);
				mi_addToMake.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				mi_addToMake.setOnMenuItemClickListener(this);
				if (PointPageActionType.Create.toString().equals(actionType)
						|| PointPageActionType.Edit.toString().equals(actionType)) {
					mi_addToMake.setVisible(true);
				} else {// PointPageActionType.View
					mi_addToMake.setVisible(false);
				}
			}
		}
		// 删除
		mi_delete = menu.add(0, Menu.FIRST, 0, "删除").setIcon(R.drawable.ico_polling_delete);
		mi_delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		mi_delete.setOnMenuItemClickListener(this);
		if (PointPageActionType.Create.toString().equals(actionType)
				|| PointPageActionType.Edit.toString().equals(actionType)) {
			mi_delete.setVisible(true);
		} else {// PointPageActionType.View
			mi_delete.setVisible(false);
		}

		// 相机
		mi_camera = menu.add(0, Menu.FIRST, 0, "相机").setIcon(R.drawable.ico_camera);
		mi_camera.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		mi_camera.setOnMenuItemClickListener(this);
		mi_camera.setVisible(false);
		// 草图
		mi_Sketch = menu.add(0, Menu.FIRST, 1, "草图").setIcon(R.drawable.ico_pollingpoint_sktech);
		mi_Sketch.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		mi_Sketch.setOnMenuItemClickListener(this);
		mi_Sketch.setVisible(false);
		// 分析
		mi_analysis = menu.add(0, Menu.FIRST, 3, "分析").setIcon(R.drawable.ico_menu_pollingfenxi);
		mi_analysis.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		mi_analysis.setOnMenuItemClickListener(this);
		mi_analysis.setVisible(false);

		// 草图编辑操作
		// 确认
		mi_SketchOk = menu.add(1, Menu.FIRST, 0, "确认").setIcon(R.drawable.ico_select_confirm);
		// Group 1 holds the sketch editing items (confirm, delete last point, cancel). They are
		// hidden until changeSketchMenuItemState shows them.
		mi_SketchOk.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		mi_SketchOk.setOnMenuItemClickListener(this);
		mi_SketchOk.setVisible(false);
		// 回删
		mi_sketch_back = menu.add(1, Menu.FIRST, 0, "回删").setIcon(R.drawable.sketch_back);
		mi_sketch_back.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		mi_sketch_back.setOnMenuItemClickListener(this);
		mi_sketch_back.setVisible(false);
		// 取消
		mi_SketchCancel = menu.add(1, Menu.FIRST, 0, "取消").setIcon(R.drawable.ico_select_cancel);
		mi_SketchCancel.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		mi_SketchCancel.setOnMenuItemClickListener(this);
		mi_SketchCancel.setVisible(false);

		// 视频
		mi_video = menu.add(0, Menu.FIRST, 2, "视频").setIcon(R.drawable.ico_video);
		mi_video.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		mi_video.setOnMenuItemClickListener(this);
		mi_video.setVisible(false);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Runs before the menu is shown and again after invalidateOptionsMenu from onTabChanged. In
	 * View mode, onTabChanged never changes checkedTab, so the Sketch case applies on every tab
	 * and no media items appear.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		switch (checkedTab) {
		case Pic:
			mi_camera.setVisible(true);
			mi_Sketch.setVisible(false);
			mi_video.setVisible(false);
			mi_analysis.setVisible(false);
			break;
		case Sketch:
			if (PointPageActionType.View.toString().equals(actionType)) {
				mi_Sketch.setVisible(false);
			} else {
				mi_Sketch.setVisible(true);
			}
			mi_camera.setVisible(false);
			mi_video.setVisible(false);
			mi_analysis.setVisible(false);

			break;
		case Video:
			mi_Sketch.setVisible(false);
			mi_camera.setVisible(false);
			mi_video.setVisible(true);
			mi_analysis.setVisible(false);

			break;
		case Table:
			mi_Sketch.setVisible(false);
			mi_camera.setVisible(false);
			mi_video.setVisible(false);
			mi_analysis.setVisible(false);

			break;
		default:
			break;
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only refreshes the image grid, and only when it has images.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (imageFiles.size() > 0) {
			adapter_image.notifyDataSetChanged();
		}
	}

	// 选项事件触发操作
	@SuppressLint("NewApi")
	public boolean onMenuItemClick(MenuItem item) {
		// Returns true for handled items. Save is refused while sketching, because the sketch
		// vertices reach the point only through doSketchActionOK.
		boolean ret = false;
		if (item == mi_save) {
			if (isSketching) {
				Toast toast = Toast.makeText(PollingPointActivity.this, "当前正在画草图,请先保存草图!", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} else {
				new AlertDialog.Builder(this).setTitle("提示").setMessage("是否保存当前巡查点？").setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								// saveAndReturn does not close the screen itself; closing happens
								// in onDataCallBack after the page calls back.
								saveAndReturn();
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
				ret = true;
			}
		} else if (item == mi_delete) {
			new AlertDialog.Builder(this).setTitle("提示").setMessage("是否删除巡查点？").setPositiveButton("确定",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Clears the app's current JavaScript task object before deleting.
							clearCurrentGpsDetail();
							doDeletePoint();
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
			ret = true;
		} else if (item == mi_camera) {
			photosLogic.doPickPhotoAction();// 打开相机
			// Publishes the point's current data to the app through setCurrentGpsDetail as the
			// photo picker opens.
			setCurrentGpsDetail();
			ret = true;
		} else if (item == mi_Sketch) {
			doSketchAction();// 打开草图
			ret = true;
		} else if (item == mi_SketchOk) {
			doSketchActionOK();
			// Publishes again right after the confirmed sketch is written to the point, so the
			// shared task object carries the new vertices.
			setCurrentGpsDetail();
			ret = true;
		} else if (item == mi_SketchCancel) {
			doSketchActionCancel();
			ret = true;
		} else if (item == mi_video) {
			photosLogic.doPickVideoAction();// 打开摄像
			ret = true;
		} else if (item == mi_analysis) {
			ret = doAnalysis();
		} else if (item == mi_addToMake) {
			doAddToMake();
			ret = true;
		} else if (item == mi_sketch_back) {
			deleteLastSketchPoint();
		}

		return ret;
	}

	/**
	 * Removes the newest vertex by clearing both layers, the label cache and the area label id,
	 * then replaying the remaining vertices through onSingleTap(Point) so the polygon and every
	 * label are rebuilt. With 4 vertices, 3 are replayed: the first starts the path, the second
	 * adds an edge label, and the third adds an edge label, a closing label and the area. With a
	 * single vertex the layers are cleared but the list keeps it.
	 */
	private void deleteLastSketchPoint() {
		if (sketchList != null && sketchList.size() > 0) {
			areaGraphicId = -1;
			getLayer().removeAll();
			// the labels are replayed too
			getLabelLayer().removeAll();
			graphicIdsCache.clear();
			if (sketchList.size() != 1) {
				sketchList.remove(sketchList.size() - 1);
				isStartPoint = true;
				// Aliasing is enough here: replaying the first point makes drawOnMap assign a
				// fresh ArrayList to sketchList, so this loop keeps reading the old list while the
				// new one fills.
				ArrayList<String> sketchListTemp = sketchList;
				for (int i = 0; i < sketchListTemp.size(); i++) {
					String[] pointStrarray = sketchListTemp.get(i).split(",");
					Point point = new Point(Double.parseDouble(pointStrarray[0]), Double.parseDouble(pointStrarray[1]));
					onSingleTap(point);
				}
			}
		}

	}

	/**
	 * Builds one closed ring from the stored vertex strings and opens SketchsAnalysisActivity with
	 * extras ds, id and sketchs. For example, "1,2", "3,4" and "5,6" become
	 * [[[1,2],[3,4],[5,6],[1,2]]]. Returns false, opening nothing, when the point has no sketch
	 * string.
	 */
	private boolean doAnalysis() {
		boolean opened = false;
		String sketchs = curPollingPoint.getmSketchs();
		if (sketchs != null && sketchs != "") {
			int dataSource = curPollingPoint.getmDataSource();
			String proId = curPollingPoint.getmOlId();
			String[] sketchList = curPollingPoint.getSketchArray();
			JSONArray sketJAContainer = new JSONArray();
			JSONArray sketJA = new JSONArray();
			if (sketchList != null) {
				for (String sketch : sketchList) {
					JSONArray tmpJA = new JSONArray();
					String[] coor = sketch.replace("[", "").replace("]", "").split(",");
					tmpJA.put(Double.valueOf(coor[0]));
					tmpJA.put(Double.valueOf(coor[1]));
					sketJA.put(tmpJA);
				}
			}
			if (sketJA.length() > 0) {
				try {
					sketJA.put(sketJA.get(0));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			sketJAContainer.put(sketJA);
			Intent intent = new Intent(this, SketchsAnalysisActivity.class);
			intent.putExtra("ds", dataSource);
			intent.putExtra("id", proId);
			intent.putExtra("sketchs", sketJAContainer.toString());
			startActivity(intent);
			opened = true;
		}
		return opened;

	}

	private List<MakePollingPlans> makePlanPoList;
	private MakePlanPoint makePlanPoint;

	/**
	 * Lists plans in the paused, completed-but-unreported, not-executed and executing states and
	 * lets the user tick any number of them. Confirming saves one MakePlanPoint per ticked plan,
	 * built from this point's fields. Cancelling saves nothing, and an empty list opens plan
	 * creation instead.
	 */
	private void doAddToMake() {
		List<Integer> states = new ArrayList<Integer>();
		states.add(PollingStates.Paused.getValue());
		states.add(PollingStates.CompleteUnReport.getValue());
		states.add(PollingStates.NotExecute.getValue());
		states.add(PollingStates.Executing.getValue());
		makePlanPoList = new ArrayList<MakePollingPlans>();
		pollingManager = new PollingManager(this);
		makePlanPoList = pollingManager.findMakePollings(states);

		// Parallel arrays indexed like makePlanPoList; the dialog writes the ticks into
		// arrayPlanSelected.
		final String[] arrayPlan = new String[makePlanPoList.size()];
		final boolean[] arrayPlanSelected = new boolean[makePlanPoList.size()];
		for (int i = 0; i < makePlanPoList.size(); i++) {
			arrayPlan[i] = makePlanPoList.get(i).getName();
			arrayPlanSelected[i] = false; // 默认为未选中状态
		}

		if (arrayPlan.length == 0) {// 当前显示的计划列表为空
			Intent intent = new Intent(this, MakePlanViewActivity.class);
			startActivityForResult(intent, CREATE_PLAN);
		} else {
			new AlertDialog.Builder(this).setTitle("添加到制定计划列表").setMultiChoiceItems(arrayPlan, arrayPlanSelected,
					new DialogInterface.OnMultiChoiceClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which, boolean isChecked) {
							arrayPlanSelected[which] = isChecked;
						}
					}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					for (int i = 0; i < arrayPlanSelected.length; i++) {
						if (arrayPlanSelected[i]) {
							// A new MakePlanPoint is built and saved for each ticked plan, each
							// carrying the plan's id as PoId.
							makePlanPoint = new MakePlanPoint();
							makePlanPoint.setPoId(makePlanPoList.get(i).getId());
							makePlanPoint.setDetail(curPollingPoint.getDetail());
							makePlanPoint.setDataSource(curPollingPoint.getmDataSource());
							makePlanPoint.setName(curPollingPoint.getmName());
							makePlanPoint.setPoint(curPollingPoint.getmPoint());
							makePlanPoint.setProperties((HashMap<String, Object>) curPollingPoint.getProperties());
							makePlanPoint.setSketchs(curPollingPoint.getmSketchs());
							makePlanPoint.setIsChecked(curPollingPoint.getmIsChecked());
							ppm.saveMakePlanPoint(makePlanPoint);
						}
					}
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
		}
	}

	/**
	 * A point in Create mode was never stored, so it is simply closed. Edit deletes the stored
	 * point and closes only on success. View does nothing, and its delete item is hidden anyway.
	 * The result code tells MainActivity that a point changed.
	 */
	private void doDeletePoint() {
		if (PointPageActionType.Create.toString().equals(actionType)) {
			destroyMap();

			setResult(MainActivity.ACTIVITY_RESULT_POINT);
			finish();
		} else if (PointPageActionType.Edit.toString().equals(actionType)) {
			if (PollingDao.deletePollingPoint(curPollingPoint)) {

				destroyMap();

				setResult(MainActivity.ACTIVITY_RESULT_POINT);
				finish();
			} else {
				app.showMessage(this, "删除巡查点失败，请检查日志！");
			}
		}
	}

	/**
	 * Starts a new sketch session: the sketch layer is cleared, taps now add vertices, and the GPS
	 * button appears. The label layer is hidden and shown again only when the config threshold is
	 * set and the current scale is below it. With a threshold of 5000, a scale of 2000 shows
	 * labels and 10000 hides them.
	 */
	private void doSketchAction() {
		getLayer().removeAll(); // 清空当前图层草图
		mapSingleTaps = MainActivity.MapSingleTaps.Sketch;
		isSketching = true;
		isStartPoint = true;
		// A null list plus isStartPoint makes the first tap create both the list and the polygon.
		sketchList = null;
		changeSketchMenuItemState();
		btnGps.setVisibility(View.VISIBLE);
		graphicIdsCache = new ArrayList<Integer>();

		// 隐藏测量标签图层
		getLabelLayer().setVisible(false);

		// 设置测量单位名称显示隐藏
		Config config = app.getConfig();
		if (config != null) {
			defLabelScale = config.getDefLabelScale();
			// Scale values grow as the map zooms out, so labels show only when the map is zoomed
			// in past the threshold.
			if (getScale() < defLabelScale) {
				getLabelLayer().setVisible(true);
			}
		}
	}

	/**
	 * Ends the session and stores the vertices on the point. With no taps, sketchList is null and
	 * a null array is stored, so save and the form tab both treat the point as unsketched. The
	 * drawn graphics stay on the map.
	 */
	private void doSketchActionOK() {
		areaGraphicId = -1;
		mapSingleTaps = MainActivity.MapSingleTaps.None;
		isSketching = false;
		changeSketchMenuItemState();
		String[] sketchArray = null;
		if (sketchList != null) {
			sketchArray = new String[sketchList.size()];
			sketchList.toArray(sketchArray);
		}
		try {
			curPollingPoint.setSketchArray(sketchArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		closeMeasure();
	}

	/**
	 * Drops the session's vertices by clearing the layer and redrawing the sketch stored on the
	 * point.
	 */
	private void doSketchActionCancel() {
		areaGraphicId = -1;
		getLayer().removeAll();

		mapSingleTaps = MainActivity.MapSingleTaps.None;
		isSketching = false;
		changeSketchMenuItemState();
		showSketchMap(curPollingPoint.getSketchList());
		btnGps.setVisibility(View.GONE);
		closeMeasure();
	}

	/**
	 * 修改草图编辑状态菜单项
	 */
	private void changeSketchMenuItemState() {
		// Swaps the single sketch item for the three editing items, or back again. The menu must
		// already have been created.
		if (isSketching) {
			mi_Sketch.setVisible(false);
			mi_SketchOk.setVisible(true);
			mi_SketchCancel.setVisible(true);
			mi_sketch_back.setVisible(true);
		} else {
			mi_Sketch.setVisible(true);
			mi_SketchOk.setVisible(false);
			mi_SketchCancel.setVisible(false);
			mi_sketch_back.setVisible(false);
		}
	}

	/**
	 * Converts screen coordinates to map coordinates only while in Sketch mode.
	 */
	@Override
	public void onSingleTap(float x, float y) {
		if (mapSingleTaps == MainActivity.MapSingleTaps.Sketch) {
			Point mapPoint = mapView.toMapPoint(x, y);
			onSingleTap(mapPoint);
		}
	}

	/**
	 * Also called directly when replaying vertices; it skips the mode check and only ignores a
	 * null point.
	 */
	public void onSingleTap(Point mapPoint) {
		if (mapPoint != null) {
			drawOnMap(mapPoint);
		}
	}

	/**
	 * 在地图上绘制草图
	 * 
	 * @param mapPoint
	 */
	private void drawOnMap(Point mapPoint) {
		// The first vertex starts a new Polygon path and a new vertex list and adds the polygon
		// graphic. Each later vertex extends both, replaces the polygon graphic, and adds the edge
		// length and area labels. Every vertex also gets a red marker and an "X:…\nY:…" coordinate
		// label with two decimals.
		if (isStartPoint) {
			isStartPoint = false;
			sketchPolygon = new Polygon();
			sketchPolygon.startPath(mapPoint);
			sketchList = new ArrayList<String>();
			sketchList.add(mapPoint.getX() + "," + mapPoint.getY());

			polygonIndex = getLayer().addGraphic(new Graphic(sketchPolygon, lineSymbol));

		} else {
			sketchList.add(mapPoint.getX() + "," + mapPoint.getY());
			sketchPolygon.lineTo(mapPoint);
			// The Polygon object is changed in place, so its graphic is removed and re-added, and
			// the new id is kept for the next vertex.
			getLayer().removeGraphic(polygonIndex);
			polygonIndex = getLayer().addGraphic(new Graphic(sketchPolygon, lineSymbol));

			showLength(mapPoint);
			showArea();

		}
		getLayer().addGraphic(new Graphic(mapPoint, pointSymbol));

		// 添加草图点坐标
		pointTextSymbol.setText("X:" + df.format(mapPoint.getX()) + "\n" + "Y:" + df.format(mapPoint.getY()));
		// pointTextSymbol is shared: its text is set right before each label graphic is built from
		// it.
		getLabelLayer().addGraphic(new Graphic(mapPoint, pointTextSymbol));

	}

	/**
	 * Labels the edge from the previous vertex to the new one at the edge's midpoint. From the
	 * third vertex on, it also labels the closing edge from the new vertex back to the first.
	 * Lengths are planar, in map coordinate units, with two decimals and the suffix " m".
	 */
	private void showLength(Point mapPoint) {
		String[] pointStr = sketchList.get(sketchList.size() - 2).split(",");

		Point point = new Point(Double.parseDouble(pointStr[0]), Double.parseDouble(pointStr[1]));

		String measureLength = measureLength(point, mapPoint) + " m";
		Point lineCenter = getCenterPoint(point, mapPoint);

		pointTextSymbol.setText(measureLength);
		getLabelLayer().addGraphic(new Graphic(lineCenter, pointTextSymbol));

		// At the third vertex the closing label is added and its id cached. At the fourth, a new
		// closing label is added, the cached one is removed, and the cache then holds only the
		// newest id.
		if (sketchList.size() >= 3) {// 至少3个点,开始封闭面
			String[] firstStr = sketchList.get(0).split(",");
			Point firstPoint = new Point(Double.parseDouble(firstStr[0]), Double.parseDouble(firstStr[1]));
			String measureLengthn = measureLength(firstPoint, mapPoint) + " m";
			Point lineCentern = getCenterPoint(firstPoint, mapPoint);
			pointTextSymbol.setText(measureLengthn);
			int graphicId = getLabelLayer().addGraphic(new Graphic(lineCentern, pointTextSymbol));

			// 清除上次的封闭边长度标签
			if (sketchList.size() > 3) {
				// Removal happens only when exactly one id is cached, which is the state
				// showLength leaves after each closing label.
				if (graphicIdsCache != null && graphicIdsCache.size() == 1) {
					int id = graphicIdsCache.get(0);
					getLabelLayer().removeGraphic(id);
					graphicIdsCache.clear();
				}
			}

			graphicIdsCache.add(graphicId);
		}
	}

	/**
	 * 注意采用缓存机制
	 */
	private int areaGraphicId = -1;

	/**
	 * 计算面积
	 */
	private void showArea() {
		// Uses the absolute planar area, since its sign depends on vertex order, and places the
		// label at the midpoint between the midpoints of the first two edges. For (0,0), (4,0),
		// (4,4), the midpoints are (2,0) and (4,2), the label goes at (3,1), and it reads "8.00
		// m2".
		if (sketchList.size() >= 3 && sketchPolygon != null) {
			double area = Math.abs(sketchPolygon.calculateArea2D());

			String firstPntStr = sketchList.get(0);
			String secondPntStr = sketchList.get(1);
			String thirdPntStr = sketchList.get(2);

			String[] firstStr = firstPntStr.split(",");
			String[] secondStr = secondPntStr.split(",");
			String[] thirdStr = thirdPntStr.split(",");

			Point firstPoint = new Point(Double.parseDouble(firstStr[0]), Double.parseDouble(firstStr[1]));
			Point secondPoint = new Point(Double.parseDouble(secondStr[0]), Double.parseDouble(secondStr[1]));
			Point thirdPoint = new Point(Double.parseDouble(thirdStr[0]), Double.parseDouble(thirdStr[1]));
			Point centerOne = getCenterPoint(firstPoint, secondPoint);
			Point centerTwo = getCenterPoint(secondPoint, thirdPoint);
			Point center = getCenterPoint(centerOne, centerTwo);

			String areaStr = dfLength.format(area) + " m2";
			pointTextSymbol.setText(areaStr);
			try {
				// The area label is added once, then updated in place on later vertices. Clearing
				// the layers resets the id to -1 so a new label is added. Any exception from the
				// update is swallowed.
				if (areaGraphicId == -1) {
					areaGraphicId = getLabelLayer().addGraphic(new Graphic(center, pointTextSymbol));
				} else {
					getLabelLayer().updateGraphic(areaGraphicId, new Graphic(center, pointTextSymbol));
				}
			} catch (Exception e) {
			}

		}

	}

	/**
	 * Length of the two-point line: (0,0) to (3,4) gives "5.00".
	 */
	private String measureLength(Point first, Point second) {
		Polyline polyline = new Polyline();
		polyline.startPath(first);
		polyline.lineTo(second);
		return String.valueOf(dfLength.format(polyline.calculateLength2D()));
	}

	private Point getCenterPoint(Point start, Point end) {
		double x = (start.getX() + end.getX()) / 2;
		double y = (start.getY() + end.getY()) / 2;
		return new Point(x, y);
	}

	/**
	 * Used for GPS fixes: the fix becomes a sketch vertex and the map recentres on it with
	 * animation.
	 */
	private void drawOnMap(Point mapPoint, boolean isLocation) {
		drawOnMap(mapPoint);
		if (isLocation) {
			mapView.centerAt(mapPoint, true);
		}
	}

	// Overall view
	private void overallView() {
		// Without an app config, the map keeps its default extent.
		Config config = app.getConfig();

		if (app.getConfig() != null) {
			Envelope env = new Envelope(config.getXMin(), config.getYMin(), config.getXMax(), config.getYMax());
			mapView.setExtent(env);
		}
	}

	private void savePointAndReturn() {
		PollingPoint pollingPoint = getPollingPoint();
		if (pollingPoint.getSketchArray() == null || pollingPoint.getSketchArray().length == 0) {
			showMessage("该任务未绘制草图!");
		}
	}

	/**
	 * Asks the page to validate its form. Saving continues only when the page calls
	 * formDataCallBack.
	 */
	private void validateForm() {
		syvatecJavaScriptInterface.validateForm();
	}

	/**
	 * Copies the current media lists onto the point and marks it checked first. Each list becomes
	 * null when it holds no files. A point without a sketch gets a message and is neither
	 * validated nor saved.
	 */
	private void saveAndReturn() {
		try {
			curPollingPoint.setImageUrlList(getImageUrlList());
			curPollingPoint.setVideoUrlList(getVideoUrlList());
			curPollingPoint.setmIsChecked("是");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (curPollingPoint.getSketchArray() == null || curPollingPoint.getSketchArray().length == 0) {
			showMessage("该任务未绘制草图!");
		} else {
			// 表单校验通过后由页面回调 formDataCallBack 保存
			validateForm();
		}
	}

	/**
	 * Removes and recycles each layer and then the map itself, and sets mapView to null. zoomIn
	 * and zoomOut check for that null. It runs before finish on the save and delete paths.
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
	 * The back key is handled in steps. While sketching it is refused with a message. While
	 * locating it only stops the location. If the form WebView has history it goes back a page.
	 * Otherwise it clears the app's task object, removes the temporary point, and passes the key
	 * to super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rst = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Returns before calling super, so the key goes no further while a sketch is open.
			if (isSketching) {
				app.showMessage(this, "正处理编辑草图状态，请先完成编辑草图！");
				return rst;
			}

			// The first back press during locating only stops location and its dialog.
			if (isLocationing) {
				stopLocation();
				return rst;
			}

			if (actionType.equals(PointPageActionType.Create.toString())) {

			} else if (actionType.equals(PointPageActionType.Edit.toString())) {
			}

			// Page history in the form WebView takes precedence over leaving the screen.
			if (webview.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK) {
				webview.goBack(); // goBack()表示返回webView的上一页面
				return true;
			}
			clearCurrentGpsDetail();
			clearTempPoint();
		}
		rst = super.onKeyDown(keyCode, event);
		return rst;
	}

	/**
	 * Removes the first item in MainActivity's current task whose online id matches this point.
	 * Any exception, such as a missing task or a null id, is ignored.
	 */
	private void clearTempPoint() {
		try {
			Iterator<PollingPoint> iterator = app.getMainActivity().getCurrentTask().getItems().iterator();
			while (iterator.hasNext()) {
				PollingPoint point = iterator.next();
				if (curPollingPoint.getmOlId().equals(point.getmOlId())) {
					// The loop breaks right after removing, so the iterator is not advanced over
					// the changed list.
					app.getMainActivity().getCurrentTask().getItems().remove(point);
					break;
				}
			}
		} catch (Exception e) {
		}
	}

	// 加载照片数据
	private void loadPhotosData(final List<File> imageFiles) {
		// The adapter wraps this same list object, so entries added to imageFiles appear after
		// notifyDataSetChanged.
		adapter_image = new AdapterGridViewImages(this, imageFiles);
		adapter_image.setOnDeleteItemClickListener(new AdapterGridViewImages.OnDeleteItemClickListener() {
			@Override
			public void onItemClick(View v, int position) {
				// Removes only the list entry; the file it names is not touched here.
				imageFiles.remove(position);
				adapter_image.notifyDataSetChanged();
			}
		});
		imagesGridView.setAdapter(adapter_image);
		imagesGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				adapter_image.setIsShowDelete(true);
				return false;
			}

		});
		imagesGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Opens the full image in ImageViewActivity, passing its absolute path as
				// "FILEPATH".
				Intent intent = new Intent(PollingPointActivity.this, ImageViewActivity.class);
				String filePath = imageFiles.get(position).getAbsolutePath();
				intent.putExtra("FILEPATH", filePath);
				startActivity(intent);
			}

		});

	}

	/**
	 * Same wiring as loadPhotosData for the video list, except that a tap plays the video.
	 */
	private void loadVideosData(final List<File> videoFiles) {
		adapter_video = new AdapterGridViewImages(this, videoFiles);
		adapter_video.setOnDeleteItemClickListener(new AdapterGridViewImages.OnDeleteItemClickListener() {
			@Override
			public void onItemClick(View v, int position) {
				videoFiles.remove(position);
				adapter_video.notifyDataSetChanged();
			}
		});
		videoGridView.setAdapter(adapter_video);
		videoGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				adapter_video.setIsShowDelete(true);
				return false;
			}

		});
		videoGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String filePath = videoFiles.get(position).getAbsolutePath();
				playVideo(filePath);
			}

		});
	}

	/**
	 * 播放视频
	 */
	private void playVideo(String videoPath) {
		// Picks the MIME type from the file extension, for example "clip.MP4" becomes video/mp4.
		// Any other extension leaves the type as "video/" with no subtype.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		String extension = "";
		if (videoPath.toLowerCase().endsWith(".mp4")) {
			extension = "mp4";
		} else if (videoPath.toLowerCase().endsWith(".3gp")) {
			extension = "3gp";
		} else if (videoPath.toLowerCase().endsWith(".mov")) {
			extension = "mov";
		} else if (videoPath.toLowerCase().endsWith(".wmv")) {
			extension = "wmv";
		}
		intent.setDataAndType(Uri.parse(videoPath), "video/" + extension);
		startActivity(intent);
	}

	/**
	 * 绑定巡查点到前台
	 * 
	 * @param pollingPoint
	 */
	private void setPollingPointToUI(PollingPoint pollingPoint) {
		// 加载属性
		setPropertiesUI(pollingPoint);
		// 加载照片
		setImagesUI(pollingPoint.getImageUrlList());
		// 加载视频
		setVideosUI(pollingPoint.getVideoUrlList());
		// 草图
		showSketchMap(pollingPoint.getSketchList());
	}

	/**
	 * 显示草图
	 * 
	 * @param sketchList
	 */
	private void showSketchMap(ArrayList<String> sketchList) {
		// Redraws a stored sketch: a marker per vertex, one polygon through them all, and a zoom
		// to their bounding box. Entries that fail to parse are skipped. With no vertices, the map
		// takes the main map's last view instead, and failures are logged.
		getLayer().removeAll();
		if (sketchList != null && sketchList.size() > 0) {
			// Each bound starts at 0 and is taken from the first point that sets it. Points
			// (10,20) and (30,5) give an envelope from (10,5) to (30,20).
			double xMin = 0;
			double yMin = 0;
			double xMax = 0;
			double yMax = 0;
			String[] pointArr;
			for (int i = 0; i < sketchList.size(); i++) {
				try {
					pointArr = sketchList.get(i).split(",");
					Point point = new Point(Double.valueOf(pointArr[0]), Double.valueOf(pointArr[1]));
					if (i == 0) {
						sketchPolygon = new Polygon();
						sketchPolygon.startPath(point);
					} else {
						sketchPolygon.lineTo(point);
					}
					if (xMin == 0 || xMin > point.getX()) {
						xMin = point.getX();
					}
					if (yMin == 0 || yMin > point.getY()) {
						yMin = point.getY();
					}
					if (xMax == 0 || xMax < point.getX()) {
						xMax = point.getX();
					}
					if (yMax == 0 || yMax < point.getY()) {
						yMax = point.getY();
					}
					getLayer().addGraphic(new Graphic(point, pointSymbol));
				} catch (Exception e) {
				}
			}
			Envelope env = new Envelope(xMin, yMin, xMax, yMax);
			mapView.setExtent(env);
			// The polygon's graphic id is kept so a later drawOnMap can replace this graphic.
			polygonIndex = getLayer().addGraphic(new Graphic(sketchPolygon, lineSymbol));
		} else {
			try {
				Polygon polygon = app.getMainActivity().getMap().getLastView();
				if (polygon != null) {
					mapView.setExtent(polygon);
				}
			} catch (Exception ex) {
				Log.e("PollingPointActivity", ex.getLocalizedMessage());
			}

		}
	}

	/**
	 * 绑定图片数据到前台
	 * 
	 * @param imageUrlList
	 */
	private void setImagesUI(ArrayList<PollingPointFile> imageUrlList) {
		// Appends to imageFiles without clearing it; loadPhotosData must have created the adapter.
		if (imageUrlList != null) {
			for (PollingPointFile po : imageUrlList) {
				File file = new File(po.getFilePath());
				imageFiles.add(file);
			}
			// 绑定到控件
			adapter_image.notifyDataSetChanged();
		}

	}

	/**
	 * 绑定视频数据到前台
	 * 
	 * @param videosUrlList
	 */
	private void setVideosUI(ArrayList<PollingPointFile> videosUrlList) {
		// Appends to videoFiles without clearing it; loadVideosData must have created the adapter.
		if (videosUrlList != null) {
			for (PollingPointFile po : videosUrlList) {
				File file = new File(po.getFilePath());
				videoFiles.add(file);
			}
			// 绑定到控件
			adapter_video.notifyDataSetChanged();
		}
	}

	/**
	 * Returns the type of the first field whose name matches, or "" when none does; detail must
	 * contain "fields".
	 */
	private String getFieldType(String fieldName, Map detail) {
		String ret = "";
		List<Map> fields = (List<Map>) detail.get("fields");
		for (Map field : fields) {
			String field_name = field.get("name").toString();
			if (field_name.equals(fieldName)) {
				ret = field.get("type").toString();
				break;
			}
		}
		return ret;
	}

	/**
	 * 绑定表单值
	 * 
	 * @param pollingPoint
	 */
	private void setPropertiesUI(PollingPoint pollingPoint) {
		// Fills the native form from the point's properties. Each row is looked up first by its
		// alias (label text) and then by its field name (label tag). EditText values stored as
		// millisecond timestamps are shown as yyyy-MM-dd, and any value that does not parse as a
		// long is shown as is.
		HashMap<String, Object> properties = (HashMap<String, Object>) pollingPoint.getProperties();
		Map detail = pollingPoint.getDetail();
		if (properties != null) {
			for (int index = 0; index < table_container.getChildCount(); index++) {
				TableRow tr = (TableRow) table_container.getChildAt(index);

				TextView txv = (TextView) tr.getChildAt(0);
				String aliasName = txv.getText().toString();
				String fieldName = txv.getTag().toString();
				if (tr.getChildAt(2) instanceof EditText) {
					EditText editor = (EditText) tr.getChildAt(2);
					if (properties.containsKey(aliasName)) {
						String provalue = properties.get(aliasName).toString();
						try {
							// For an alias key, a date is recognised by the alias containing 时间 or
							// 日期. For a field-name key, the field's configured type "date" is used
							// instead.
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
					} else if (properties.containsKey(fieldName)) {
						String provalue = properties.get(fieldName).toString();
						String fieldType = getFieldType(fieldName, detail);
						try {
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

				// Spinner rows are looked up by field name only, never by alias.
				if(tr.getChildAt(2) instanceof Spinner) {
					// 多级下拉单：第二个下拉单位于第4列
					if (tr.getChildCount() > 3 && tr.getChildAt(3) instanceof Spinner) {
						// In a two-level row, the parent is child 2 and the dependent spinner is
						// child 3.
						final Spinner sp = (Spinner) tr.getChildAt(3);
						final Spinner father = (Spinner) tr.getChildAt(2);
						try {
							if (properties.containsKey(fieldName)) {
								Object value = properties.get(fieldName);
								if (value != null) {
									// Finds the parent option whose child list contains the stored
									// value and selects it in the parent spinner.
									Map fatherValue = getFatherValue(detail, fieldName, value);
									if (fatherValue != null) {
										UUIDUtil.setSpinnerCellItemSelectedById(father,
												fatherValue.get("value"));
									}
									// When the child spinner already has options, the stored value
									// is selected in it directly.
									if (((ArrayAdapter) sp.getAdapter()) != null) {
										UUIDUtil.setSpinnerCellItemSelectedById(sp, value);
									} else {
										fatherValue = getFatherValue(detail, fieldName, value);
										if (fatherValue != null) {
											List<Map> children = (List<Map>) fatherValue.get("child");
											List<SpninerCellItem> lst = new ArrayList();
											for (Map item : children) {
												if (item.containsKey("label") && item.containsKey("value")) {
													SpninerCellItem ct = new SpninerCellItem(item.get("value")
															.toString(), item.get("label").toString());
													lst.add(ct);
												}
											}
											ArrayAdapter adapter = new ArrayAdapter(this,
													android.R.layout.simple_spinner_item, lst);
											adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
											// 设置适配器
											sp.setAdapter(adapter);
											UUIDUtil.setSpinnerCellItemSelectedById(sp, value);
											// Set right after building the child list by hand, so
											// the parent selection callback that follows leaves
											// this adapter and its selection alone.
											flagSpiner = -1;
										}
									}
								}
							}
						} catch (Exception e) {
						}
					} else {
						// A single spinner selects the option whose value matches the stored one.
						final Spinner sp = (Spinner) tr.getChildAt(2);
						if (properties.containsKey(fieldName)) {
							Object value = properties.get(fieldName);
							UUIDUtil.setSpinnerCellItemSelectedById(sp, value);
						}
					}
				}

				// Boolean.parseBoolean checks the switch only for the text "true", in any case.
				if (tr.getChildAt(2) instanceof Switch) {
					Switch switcher = (Switch) tr.getChildAt(2);
					if (properties.containsKey(aliasName)) {
						switcher.setChecked(Boolean.parseBoolean(properties.get(aliasName).toString()));
					} else if (properties.containsKey(fieldName)) {
						switcher.setChecked(Boolean.parseBoolean(properties.get(fieldName).toString()));
					}
				}
			}
		}
	}

	/**
	 * 获取父级下拉单中包含该子值的项
	 * 
	 * @param detail
	 * @param fieldName
	 * @param childValue
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private Map getFatherValue(Map detail, String fieldName, Object childValue) {
		// Walks the named field's parent options and returns the first parent whose "child" list
		// holds the value. Values are compared as strings, so a stored number 3 matches a child
		// value "3". Returns null when no parent matches.
		Map item = null;
		List<Map> fields = (List<Map>) detail.get("fields");
		for (Map field : fields) {
			String field_name = field.get("name").toString();
			if (field_name.equals(fieldName)) {
				List<Map> list = (List<Map>) field.get("default");
				for (Map map : list) {
					List<Map> children = (List<Map>) map.get("child");
					for (Map child : children) {
						if (childValue.toString().equals(String.valueOf(child.get("value")))) {
							return map;
						}
					}
				}
			}
		}
		return item;
	}

	/**
	 * 绑定表单值
	 * 
	 * @param properties
	 */
	@Deprecated
	private void setPropertiesUI(HashMap<String, Object> properties) {
		// Same filling as the overload above, except that for field-name keys a date is recognised
		// by the name containing 时间 or 日期 rather than by the configured type.
		if (properties != null) {
			for (int index = 0; index < table_container.getChildCount(); index++) {
				TableRow tr = (TableRow) table_container.getChildAt(index);

				TextView txv = (TextView) tr.getChildAt(0);
				String aliasName = txv.getText().toString();
				String fieldName = txv.getTag().toString();
				if (tr.getChildAt(2) instanceof EditText) {
					EditText editor = (EditText) tr.getChildAt(2);
					if (properties.containsKey(aliasName)) {
						String provalue = properties.get(aliasName).toString();
						try {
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
					} else if (properties.containsKey(fieldName)) {
						String provalue = properties.get(fieldName).toString();
						try {
							if (fieldName.contains("时间") || fieldName.contains("日期")) {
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

				if (tr.getChildAt(2) instanceof Switch) {
					Switch switcher = (Switch) tr.getChildAt(2);
					if (properties.containsKey(aliasName)) {
						Object value = properties.get(aliasName);
						switcher.setChecked(Boolean.parseBoolean(value.toString()));
					} else if (properties.containsKey(fieldName)) {
						Object value = properties.get(fieldName);
						switcher.setChecked(Boolean.parseBoolean(value.toString()));
					}
				}
			}
		}
	}

	/**
	 * 设置下拉框默认选中值
	 * 
	 * @param spinner
	 * @param value
	 */
	public static void setSpinnerItemSelectedByValue(Spinner spinner, String value) {
		// Matches the adapter items' display text (toString), not their value, and selects the
		// first match. With no match the selection is unchanged. The spinner must have an adapter.
		SpinnerAdapter adapter = spinner.getAdapter();
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			if (adapter.getItem(i).toString().equals(value)) {
				spinner.setSelection(i, true);// 默认选中项
				break;
			}
		}
	}

	/**
	 * Returns a new empty map and does not read detail, so getPollingPoint replaces the point's
	 * properties with an empty map. Form values reach the point only through onDataCallBack.
	 */
	private HashMap<String, Object> getProperties(Map detail) {
		HashMap<String, Object> pointProperties = new HashMap<String, Object>();
		return pointProperties;
	}

	/**
	 * 获取表单值
	 * 
	 * @return
	 */
	@Deprecated
	private HashMap<String, Object> getProperties() {
		// Reads each row by its field-name tag: EditText text, the selected spinner item's id, or
		// the switch state.
		HashMap<String, Object> pointProperties = new HashMap<String, Object>();
		SimpleDateFormat sdf = null;
		for (int index = 0; index < table_container.getChildCount(); index++) {
			TableRow tr = (TableRow) table_container.getChildAt(index);

			TextView txv = (TextView) tr.getChildAt(0);
			String fieldName = txv.getTag().toString();
			if (tr.getChildAt(2) instanceof EditText) {
				EditText editor = (EditText) tr.getChildAt(2);
				// 日期、时间字段转化为标准的时间格式
				if (fieldName.contains("日期") || fieldName.contains("时间")) {
					sdf = new SimpleDateFormat("yyyy-MM-dd");
					try {
						// Date(String) parses forms such as the slash text written by time
						// pickers, which is then reformatted as yyyy-MM-dd. Text it cannot parse
						// is stored unchanged.
						Date timedt = new Date(editor.getText().toString());
						pointProperties.put(fieldName, sdf.format(timedt));
					} catch (Exception e) {
						pointProperties.put(fieldName, editor.getText().toString());
					}
				} else {
					pointProperties.put(fieldName, editor.getText().toString());
				}
			}

			if (tr.getChildAt(2) instanceof Spinner) {
				Spinner sp = (Spinner) tr.getChildAt(2);
				pointProperties.put(fieldName, ((SpninerCellItem) sp.getSelectedItem()).GetID());
			}

			if (tr.getChildAt(2) instanceof Switch) {
				Switch switcher = (Switch) tr.getChildAt(2);
				pointProperties.put(fieldName, switcher.isChecked());
			}
		}
		return pointProperties;
	}

	/**
	 * Changes curPollingPoint itself and returns it, so callers and the field share one object. It
	 * also refreshes the media lists and the checked flag.
	 */
	private PollingPoint getPollingPoint() {
		PollingPoint pp = curPollingPoint;
		pp.setProperties(getProperties(curPollingPoint.getDetail()));
		try {
			pp.setImageUrlList(getImageUrlList());
			pp.setVideoUrlList(getVideoUrlList());
			pp.setmIsChecked("是");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return pp;
	}

	/**
	 * Publishes the point to the app as {"planId": …, "proids": [{proId, dataSource, detail, geo,
	 * sketchs}]}, with geo and sketchs serialized to JSON strings by fastjson. This happens only
	 * when MainActivity has a current task.
	 */
	private void setCurrentGpsDetail() {
		JSONObject task;
		try {
			if (app.getMainActivity().getCurrentTask() != null) {
				PollingPoint pp = getPollingPoint();
				task = new JSONObject();
				JSONArray projects = new JSONArray();
				JSONObject project = new JSONObject();
				project.put("proId", pp.getmOlId());
				project.put("dataSource", pp.getmDataSource());
				project.put("detail", pp.getmProperties());
				project.put("geo", JSON.toJSONString(pp.getPtGeo()));
				project.put("sketchs", JSON.toJSONString(pp.getSketchList()));
				projects.put(project);
				task.put("planId", app.getMainActivity().getCurrentTask().getOlId());
				task.put("proids", projects);
				app.setCurrentJsObj(task);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the app's task object with an empty JSON object.
	 */
	private void clearCurrentGpsDetail() {
		JSONObject task = new JSONObject();
		app.setCurrentJsObj(task);
	}

	/**
	 * Returns null rather than an empty list when there are no videos.
	 */
	private ArrayList<PollingPointFile> getVideoUrlList() {
		ArrayList<PollingPointFile> list = null;
		if (videoFiles.size() > 0) {
			list = new ArrayList<PollingPointFile>();
			for (File f : videoFiles) {
				list.add(new PollingPointFile(f.getAbsolutePath()));
			}
		}
		return list;
	}

	/**
	 * Returns null rather than an empty list when there are no images.
	 */
	private ArrayList<PollingPointFile> getImageUrlList() {
		ArrayList<PollingPointFile> list = null;
		if (imageFiles.size() > 0) {
			list = new ArrayList<PollingPointFile>();
			for (File f : imageFiles) {
				list.add(new PollingPointFile(f.getAbsolutePath()));
			}
		}
		return list;
	}

	public void loadPointInfoByMapProperty() {
	}

	public class SyvatecJavaScriptInterface {

		/** Instantiate the interface and set the context */
		private Context mContext;

		/**
		 * The context is used only for the toast in showDatePicker.
		 */
		public SyvatecJavaScriptInterface(Context c) {
			mContext = c;
		}

		/**
		 * id names the page element that receives the chosen date through setDate.
		 */
		@JavascriptInterface
		public void showDatePicker(final String id) {
			if (!assetPageShown) {
				return;
			}
			// called on the WebView's bridge thread: the dialog and toast are made on the UI thread
			PollingPointActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
			new DatePickerDialog(PollingPointActivity.this, new DatePickerDialog.OnDateSetListener() {

				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					// Same unpadded format as the native date fields: month index 2, day 5 gives
					// year-3-5.
					String dateStr = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
					setDate(dateStr, id);
				}
			}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();

			Toast.makeText(mContext, "选择日期", Toast.LENGTH_SHORT).show();
				}
			});
		}

		/**
		 * Not annotated, so page script cannot call it. It posts to the WebView's thread and calls
		 * the page's setDate(date, id), with both values placed inside single quotes in the
		 * script.
		 */
		public void setDate(final String dateStr, final String id) {
			webview.post(new Runnable() {
				@Override
				public void run() {
					webview.loadUrl("javascript:setDate('" + dateStr + "','" + id + "');");
				}
			});
		}

		/**
		 * Gives the page its form data. If the properties JSON has no "project" key, its flat keys
		 * are regrouped under "project" and "wfinfo". fastjson leaves out null map values by
		 * default, so {"xmmc":"A","bgdw":"B"} becomes
		 * {"project":{"xmmc":"A"},"wfinfo":{"bgdw":"B"}}. Returns null while a non-packaged page
		 * is shown.
		 */
		@JavascriptInterface
		public String getprojectDataStr() {
			if (!assetPageShown) {
				return null;
			}
			Map map = JSON.parseObject(properties, Map.class);
			if (!map.containsKey("project")) {
				Map info = new HashMap();
				Map project = new HashMap();
				Map wfinfo = new HashMap();
				project.put("dz", map.get("dz"));
				project.put("gdmj", map.get("gdmj"));
				project.put("gdpwh", map.get("gdpwh"));
				project.put("gytd", map.get("gytd"));
				project.put("jttd", map.get("jttd"));
				project.put("lxdh", map.get("lxdh"));
				project.put("lxr", map.get("lxr"));
				project.put("qzgd", map.get("qzgd"));
				project.put("qzhfyd", map.get("qzhfyd"));
				project.put("qzjbnt", map.get("qzjbnt"));
				project.put("qzjsyd", map.get("qzjsyd"));
				project.put("qznyd", map.get("qznyd"));
				project.put("qzwlyd", map.get("qzwlyd"));
				project.put("sketchs", map.get("sketchs"));
				project.put("tdzl", map.get("tdzl"));
				project.put("xmlx", map.get("xmlx"));
				project.put("xmmc", map.get("xmmc"));
				project.put("yb", map.get("yb"));
				project.put("yddw", map.get("yddw"));
				project.put("ydwz", map.get("ydwz"));
				project.put("ydxz", map.get("ydxz"));
				project.put("zdkssj", map.get("zdkssj"));
				project.put("zdmj", map.get("zdmj"));
				project.put("zdpwh", map.get("zdpwh"));
				info.put("project", project);
				wfinfo.put("bgdw", map.get("bgdw"));
				wfinfo.put("bgjsr", map.get("bgjsr"));
				wfinfo.put("bgnr", map.get("bgnr"));
				wfinfo.put("bgsj", map.get("bgsj"));
				wfinfo.put("ghyt", map.get("ghyt"));
				wfinfo.put("jsbgrzw", map.get("jsbgrzw"));
				wfinfo.put("lxqk", map.get("lxqk"));
				wfinfo.put("qzgdmj", map.get("qzgdmj"));
				wfinfo.put("qzwfghmj", map.get("qzwfghmj"));
				wfinfo.put("sjyt", map.get("sjyt"));
				wfinfo.put("wfgdmj", map.get("wfgdmj"));
				wfinfo.put("wfxianz", map.get("wfxianz"));
				wfinfo.put("wfxs", map.get("wfxs"));
				wfinfo.put("wfxz", map.get("wfxz"));
				wfinfo.put("wfydmj", map.get("wfydmj"));
				wfinfo.put("zyjbnt", map.get("zyjbnt"));
				wfinfo.put("zzcs", map.get("zzcs"));
				wfinfo.put("zzxg", map.get("zzxg"));
				info.put("wfinfo", wfinfo);
				return JSON.toJSONString(info);
			} else {
				// Data already grouped under "project" is returned as the raw stored string.
				return properties;
			}
		}

		/**
		 * Must run on the UI thread; it is called from the save dialog's click handler.
		 */
		public void validateForm() {
			webview.loadUrl("javascript:validateForm()");
		}

		/**
		 * data is the page's form values as JSON. onDataCallBack stores them on the point, saves
		 * it, and closes the screen.
		 */
		@JavascriptInterface
		public void formDataCallBack(final String data) {
			if (!assetPageShown) {
				return;
			}
			// called on the WebView's bridge thread: saving and closing run on the UI thread
			PollingPointActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onDataCallBack(data);
				}
			});
		}

		/**
		 * properties is replaced at once on the calling thread. On the UI thread the WebView then
		 * loads a service URL with the point's id appended as proid. Because that page is not
		 * packaged, bridge calls are ignored until a packaged page loads again.
		 */
		@JavascriptInterface
		public void exportTgtzs(String data) {
			if (!assetPageShown) {
				return;
			}
			PollingPointActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String proId = getPollingPoint().getmOlId();
					String url = app.getServiceUrl(GisApplication.ServiceApi.fanruanNotice) + "&proid=" + proId;
					webview.loadUrl(url);
				}
			});
			properties = data;
		}
	}

	/**
	 * Does nothing in View mode, so checkedTab and the menu stay as they are. The form tab
	 * requires a sketch: an open sketch session is confirmed first, and a point with no vertices
	 * is sent back to tab 0.
	 */
	@Override
	public void onTabChanged(String tabId) {
		if (!PointPageActionType.View.toString().equals(actionType)) {
			if (tabId == "图片") {

				checkedTab = CheckedTab.Pic;
			} else if (tabId == "草图") {
				checkedTab = CheckedTab.Sketch;
			} else if (tabId == "视频") {
				checkedTab = CheckedTab.Video;
			} else {
				// 切换到表单前先结束草图编辑
				if (isSketching) {
					// Confirming here writes the vertices to the point before the check below
					// reads them.
					doSketchActionOK();
				}
				PollingPoint pollingPoint = getPollingPoint();
				// setCurrentTab(0) calls this method again with the sketch tab's tag.
				if (pollingPoint.getSketchArray() == null || pollingPoint.getSketchArray().length == 0) {
					showMessage("该地块未绘制草图，无法填写表单，请先绘制草图!");
					tabhost.setCurrentTab(0);
				} else {
					checkedTab = CheckedTab.Table;
					// The analysis request is made once: only when no request has finished yet and
					// properties still holds the initial "{}". Otherwise the packaged form page is
					// loaded straight away.
					if (hasAnalysised == false && properties=="{}") {
						try {
							// Posts the point's id, its data source and its sketch as a closed
							// ring to the analysis service, like the ring doAnalysis builds.
							String url = app.getServiceUrl(GisApplication.ServiceApi.mobileProjectAnalysis);
							// 1. request a api
							int dataSource = pollingPoint.getmDataSource();
							// An empty or null id is replaced with a fixed placeholder before the
							// request is built.
							String proId = pollingPoint.getmOlId();
							if (proId == null || "".equals(proId)) {
								proId = "fuck";
							}
							String[] sketchList = curPollingPoint.getSketchArray();

							JSONArray sketJAContainer = new JSONArray();
							JSONArray sketJA = new JSONArray();
							if (sketchList != null) {
								for (String sketch : sketchList) {
									JSONArray tmpJA = new JSONArray();
									sketch = sketch.replace("[", "").replace("]", "");
									String[] coor = sketch.split(",");
									tmpJA.put(Double.valueOf(coor[0]));
									tmpJA.put(Double.valueOf(coor[1]));
									sketJA.put(tmpJA);
								}
							}
							// Repeats the first vertex at the end so the ring is closed.
							if (sketJA.length() > 0) {
								sketJA.put(sketJA.get(0));
							}
							sketJAContainer.put(sketJA);
							String sketchs = sketJAContainer.toString();
							// 2. create the http helper
							HttpHelper hh;
							try {
								// If the service address cannot be used, the analysis counts as
								// done, a message is shown, and the form page loads without
								// analysed data.
								hh = new HttpHelper(url);
							} catch (Exception e) {
								hasAnalysised = true;
								app.getMainActivity().showMessage("解析网络地址异常，请检查服务地址格式是否正确！");
								webview.loadUrl("file:///android_asset/web/views/huaiform.html");
								return;
							}
							// Not cancelable; the response callback dismisses it.
							progressDialog = ProgressDialog.show(this, "提示", "正在分析表单，请稍等...", true, false);

							// 3. hook callback
							hh.setHttpResponseListener(new HttpHelper.HttpResponseListener() {
								// On success the response body becomes the properties JSON the
								// page reads back. Either way the handler reloads the form page on
								// the main thread, and hasAnalysised stops any further request.
								@Override
								public void onComplete(boolean success, String message) {
									if (success)
										try {
											properties = message;
											Message msg = new Message();
											PollingPointActivity.this.handler.sendMessage(msg);
										} catch (Exception e) {
											Message msg = new Message();
											msg.obj = "分析项目，返回数据格式不正确！";
											PollingPointActivity.this.handler.sendMessage(msg);
										}
									else {
										Message msg = new Message();
										PollingPointActivity.this.handler.sendMessage(msg);
									}
									if (progressDialog != null && progressDialog.isShowing()) {
										progressDialog.dismiss();
									}
									hasAnalysised = true;
								}
							});
							// Form fields of the POST: id, ds, and geometry holding the ring JSON.
							List<BasicNameValuePair> dataList = new ArrayList<BasicNameValuePair>();
							dataList.add(new BasicNameValuePair("id", proId));
							dataList.add(new BasicNameValuePair("ds", String.valueOf(dataSource)));
							dataList.add(new BasicNameValuePair("geometry", sketchs));
							hh.doPost(dataList);
						} catch (Exception e) {
						}
					} else {
						webview.loadUrl("file:///android_asset/web/views/huaiform.html");
					}
				}
			}
			// Makes onPrepareOptionsMenu run again so the toolbar matches the new tab.
			invalidateOptionsMenu(); // 重新创建菜单
		}
	}

	WebSettings webSettings;
	private SyvatecJavaScriptInterface syvatecJavaScriptInterface;
	/**
	 * Set once an analysis response arrives or the service address fails, so the request is never
	 * repeated.
	 */
	private boolean hasAnalysised = false;
	/**
	 * Form data as one JSON string. It is seeded from the stored point, replaced by the analysis
	 * response or by exportTgtzs, and served to the page by getprojectDataStr.
	 */
	private String properties = "{}";

	// 测量草图
	private GraphicsLayer insertSketchLayer;
	private GraphicsLayer insertSketchLabelLayer;
	/**
	 * Vertices of the current session as "x,y" strings in tap order; null before the first tap of
	 * a session.
	 */
	private ArrayList<String> sketchList;
	private Polygon sketchPolygon;
	// 测量标签显示的比例尺阈值
	private double defLabelScale = 0.0d;

	private TextView scaleValue;

	/**
	 * Layers are added to the map on first use. Their drawing order follows the order in which
	 * getLayer and getLabelLayer are first called.
	 */
	private GraphicsLayer getLayer() {
		// Whichever of the two layers is created first sits below the other. doSketchAction and
		// showSketchMap call getLayer before getLabelLayer.
		if (insertSketchLayer == null) {
			insertSketchLayer = new GraphicsLayer();// 草图图层
			mapView.addLayer(insertSketchLayer);
		}
		return insertSketchLayer;
	}

	private GraphicsLayer getLabelLayer() {
		if (insertSketchLabelLayer == null) {
			insertSketchLabelLayer = new GraphicsLayer();// 测量草图图层
			mapView.addLayer(insertSketchLabelLayer);
		}
		return insertSketchLabelLayer;
	}

	/**
	 * Two decimals with no grouping: 1234.5 becomes "1234.50" and 0.456 becomes "0.46". df formats
	 * coordinate labels and dfLength formats lengths and areas.
	 */
	DecimalFormat df = new DecimalFormat("######0.00");
	DecimalFormat dfLength = new DecimalFormat("######0.00");

	/**
	 * Shared symbols: red vertex markers, a red outline one pixel wide, and blue label text whose
	 * content is reset before each use.
	 */
	private SimpleMarkerSymbol pointSymbol = new SimpleMarkerSymbol(Color.RED, 10, SimpleMarkerSymbol.STYLE.CIRCLE);
	private SimpleLineSymbol lineSymbol = new SimpleLineSymbol(Color.RED, 1);
	private TextSymbol pointTextSymbol = new TextSymbol(16, "", Color.BLUE);
	/**
	 * Id of the polygon graphic in the sketch layer, replaced each time a vertex is added.
	 */
	private int polygonIndex = -1;// 多边形索引号
	/**
	 * When true, the next vertex starts a new polygon and a new vertex list.
	 */
	private boolean isStartPoint = true;// 是否是初始点

	@Override
	public void onClick(View v) {
		if (v == btnZoomIn) {
			zoomIn();
		} else if (v == btnZoomOut) {
			zoomOut();
		} else if (v == btnClear) {
			// 清空草图
			MapOprations.CleanGcsfromGclayer(mapView);
			// Resetting these makes the next tap start a new polygon, with new labels.
			polygonIndex = -1;
			// sketchList is not reset; the next tap replaces it because isStartPoint is true.
			isStartPoint = true;
			areaGraphicId = -1;
			graphicIdsCache = new ArrayList<Integer>();
		} else if (v == btnGps) {
			startLocation();
		} else if (v == btnLayers) {
			GisLayerController.showPopupWindow(btnLayers, mapView, getApplicationContext());
		} else if (v == btnMeasure) {
		}
	}

	/**
	 * The popup's text views are bound by createPopupWindow2 before it is shown at the bottom of
	 * the layout.
	 */
	private void measure() {
		popupMeasure = createPopupWindow2(R.layout.popup_map_measure, false, true, false);
		popupMeasure.showAtLocation(layout, Gravity.BOTTOM, 0, 0);
	}

	/**
	 * Safe to call when no popup was ever created; the sketch confirm and cancel paths both call
	 * it.
	 */
	private void closeMeasure() {
		if (popupMeasure != null && popupMeasure.isShowing()) {
			popupMeasure.dismiss();
		}
	}

	/**
	 * Planar area of the sketch polygon, or 0 when there is none, written into the measure popup
	 * or shown as a long message when there is no popup.
	 */
	private void calcArea() {
		double area = 0d;
		if (sketchPolygon != null) {
			area = Math.abs(sketchPolygon.calculateArea2D());
		}
		if (popupMeasure != null) {
			if (textViewMeasureInfo != null) {
				textViewMeasureInfo.setText("");
			}

			if (textViewMeasureValue != null) {
				textViewMeasureValue.setText("");
			}

			if (textViewMeasureUnit != null) {
				// Converts square metres to mu and hectares: 1000 gives 1.5 and 0.1.
				String result = "测量面积为" + area + "平方米," + 0.0015 * area + "亩," + 0.0001 * area + "公顷";
				textViewMeasureUnit.setText(result);
			}

		} else {
			app.showMessage(this, "测量面积为:" + area + "平方米", Toast.LENGTH_LONG);
		}
	}

	private LayoutInflater inflater;

	/**
	 * Points the three measure text fields at this popup's views, so later writes go to the most
	 * recently created popup.
	 */
	public PopupWindow createPopupWindow2(int resource, boolean focusable, boolean touchable, boolean outsideTouchable) {
		View v = inflater.inflate(resource, null);
		PopupWindow win = new PopupWindow(v, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		win.setFocusable(focusable);
		win.setTouchable(touchable);
		win.setOutsideTouchable(outsideTouchable);
		win.setBackgroundDrawable(new BitmapDrawable());

		textViewMeasureInfo = (TextView) v.findViewById(R.id.textViewMeasureInfo);
		textViewMeasureValue = (TextView) v.findViewById(R.id.textViewMeasureValue);
		textViewMeasureUnit = (TextView) v.findViewById(R.id.textViewMeasureUnit);

		return win;
	}

	/**
	 * Sets the flag and shows the progress dialog before asking the app for a fix. Both stay in
	 * place until stopLocation runs, either on a fix or from the back key. If no provider is
	 * enabled, a message is shown and the app's location settings path is opened.
	 */
	private void startLocation() {
		isLocationing = true;
		// 显示对话框进度
		showDialog();

		if (app.isLocationProviderOpen()) {
			try {
				app.startLocation(new LocationCallBackImpl());
			} catch (Exception e) {
				e.printStackTrace();
				app.showMessage(this, "开启GPS或网络定位时，出现异常！" + e.getMessage());
			}
		} else {
			app.showMessage(this, "请开启位置服务，GPS或网络...，设置成功后，再进行重新定位操作！");
			app.openGPSManul();
		}
	}

	/**
	 * data is parsed into a Map and becomes the point's properties, and the "xmmc" entry becomes
	 * the point's name. Create saves a new point, Edit updates the stored one, and View does
	 * neither. In every mode the map is then torn down, the result is set, the shared state is
	 * cleared, and the screen closes.
	 */
	public void onDataCallBack(String data) {
		Map properties = JSON.parseObject(data, Map.class);
		curPollingPoint.setProperties(properties);
		curPollingPoint.setmName(properties.get("xmmc").toString());
		if (PointPageActionType.Create.toString().equals(actionType)) {
			if (PollingDao.savePollingPoint(curPollingPoint)) {
				showMessage("巡查点创建成功.");
			} else {
				showMessage("巡查点创建失败.");
			}
		} else if (PointPageActionType.Edit.toString().equals(actionType)) {
			if (PollingDao.updatePollingPoint(curPollingPoint)) {
				showMessage("巡查点编辑成功.");
			} else {
				showMessage("巡查点编辑失败.");
			}
		}
		try {
			destroyMap();

			setResult(MainActivity.ACTIVITY_RESULT_POINT);
			clearCurrentGpsDetail();
			clearTempPoint();
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 处理定位计算结果
	private void getLocation(Point point) {
		// Fixes that arrive after location was stopped are ignored.
		if (isLocationing) {
			showLocationGP(point);
		}
	}

	// 停止定位操作
	private void stopLocation() {
		// Clears the flag first so that late fixes are dropped by getLocation.
		isLocationing = false;
		dismissDialog();
		app.stopLocation();
	}

	// 显示当前定位到的信息
	private void showLocationGP(Point curLocation) {
		// Each GPS button press adds at most one vertex, because location stops after the first
		// accepted fix.
		drawOnMap(curLocation, true);
		stopLocation();
	}

	private ProgressDialog pDialog = null;

	/**
	 * Back can cancel the dialog, but a touch outside it cannot.
	 */
	private void showDialog() {
		pDialog = ProgressDialog.show(this, "提示", "正在定位，请稍等...", true, false);
		pDialog.setCancelable(true);
		pDialog.setCanceledOnTouchOutside(false);
	}

	private void dismissDialog() {
		if (pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
		}
	}

	/**
	 * mapView is null after destroyMap, so the zoom buttons then do nothing.
	 */
	public final void zoomIn() {
		if (mapView != null)
			mapView.zoomin();
	}

	public final void zoomOut() {
		if (mapView != null)
			mapView.zoomout();
	}

	public void deletePoint() {
	}

	public void savePoint() {
	}

	/**
	 * Forwards each computed fix to getLocation, which ignores it unless locating is still active.
	 */
	private class LocationCallBackImpl implements LocationCallBack {

		@Override
		public void onLocationCompute(Point point) {
			getLocation(point);
		}
	}

	/**
	 * Truncates to an int and widens back, so 2500.7 becomes 2500.0 and the label reads
	 * "1:2500.0".
	 */
	public double getScale() {
		return (int) mapView.getScale();
	}

	/**
	 * After each zoom the scale label is refreshed. Once a sketch session has set the threshold,
	 * the label layer is shown at or below that scale and hidden above it. While the threshold is
	 * 0, visibility is left unchanged.
	 */
	@Override
	public void postAction(float pivotX, float pivotY, double factor) {
		scaleValue.setText("1:" + getScale());
		if (this.defLabelScale != 0) {
			if (this.defLabelScale >= getScale()) {
				getLabelLayer().setVisible(true);
			} else {
				getLabelLayer().setVisible(false);
			}
		}
	}

	@Override
	public void preAction(float pivotX, float pivotY, double factor) {
		scaleValue.setText("1:" + getScale());
	}

	/**
	 * The scale label gets its first value once the map initializes or a layer finishes loading.
	 */
	@Override
	public void onStatusChanged(Object source, OnStatusChangedListener.STATUS status) {
		switch (status) {
		case LAYER_LOADED:
			scaleValue.setText("1:" + getScale());

			break;
		case INITIALIZED:
			scaleValue.setText("1:" + getScale());

			break;
		default:
			break;
		}
	}
}
