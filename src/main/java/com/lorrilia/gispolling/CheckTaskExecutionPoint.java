/*
 * Displays one stored check-task execution record in three tabs: a map where a polygon sketch can
 * be drawn, a grid of attached images grouped by type, and a local HTML form that talks to Java
 * through a JavaScript bridge. onCreate loads the record by the id in the launching intent, builds
 * the tabs, map, web view and type spinner, then shows the stored images and the saved sketch.
 * Every edit lands in the single checkTaskExecution object: sketch points go into its properties
 * JSON under project.sketchs, image paths go into its fjdesces map keyed by type, and form values
 * go into project and wfinfo, with save() persisting the record. Upload sends the files on a
 * worker thread first, then posts the record as JSON and reports the result through a Handler on
 * the UI thread. The options menu must already be created before any sketch action runs, because
 * the sketch methods change menu item visibility.
 */
package com.lorrilia.gispolling;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.lorrilia.gispolling.MainActivity.MapSingleTaps;
import com.lorrilia.gispolling.core.Config;
import com.lorrilia.gispolling.logic.AdapterGridViewImages;
import com.lorrilia.gispolling.logic.HttpFileUpload2;
import com.lorrilia.gispolling.logic.PhotosLogic;
import com.lorrilia.gispolling.util.HttpHelper;
import com.lorrilia.gispolling.util.SpninerCellItem;
import com.esri.android.map.GraphicsLayer;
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

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.dalnono.leas.entity.CheckTaskExecution;
import org.dalnono.leas.entity.Passport;

/**
 * The activity is its own listener for map taps, zoom, status, tab changes, menu items and button
 * clicks, so all user input arrives at methods of this one instance and shares its fields.
 */
public class CheckTaskExecutionPoint extends BaseActivity implements MenuItem.OnMenuItemClickListener,View.OnClickListener,
        TabHost.OnTabChangeListener,OnSingleTapListener, OnStatusChangedListener ,OnZoomListener{
    /**
     * Request codes matched in onActivityResult: the camera result carries a list of image Uris
     * under the "results" extra, and the picked-photo result carries a single Uri in its data.
     */
    private static final int CAMERA_WITH_DATA = 3023;
    private static final int PHOTO_PICKED_WITH_DATA = 3021;
    private static final long serialVersionUID = -5753104695445578749L;
    private FrameLayout mapContainer;
    private LayoutInflater inflater;
    public RelativeLayout layout;
    private MapView mapView;
    private WebView webview;
    private TabHost tabhost;
    private ImageButton btnZoomIn, btnZoomOut, btnClear;
    private ImageButton btnGps, btnLayers, btnMeasure;
    private TextView scaleValue;
    private Spinner image_types;
    WebSettings webSettings;
    private SyvatecJavaScriptInterface syvatecJavaScriptInterface;
    private GridView imagesGridView;
    private AdapterGridViewImages adapter_image;
    private MenuItem mi_camera, mi_save, mi_Sketch, mi_SketchOk, mi_SketchCancel,mi_sketch_back,mi_upload;
    private boolean isSketching;// 草图状态
    private GraphicsLayer insertSketchLayer;
    private GraphicsLayer insertSketchLabelLayer;
    /**
     * The tab titles double as tab ids, so onTabChanged compares incoming ids against these same
     * strings; index i also pairs with the content view in tabResArray.
     */
    private final String[] tabTitle = new String[]{"草图","附件","表单"};
    private final int[] tabResArray = new int[]{R.id.tab1,R.id.tab2,R.id.tab3};
    /**
     * Index order must match the order of the spinner items built in onCreate, because
     * saveLastImagesChange turns a spinner position into one of these keys.
     */
    private final String[] imagestypekeys = new String[]{"tzs","yxt","xzt","ght"};
    /**
     * A value of 0 means no label scale has been loaded yet, and postAction then leaves label
     * visibility alone; doSketchAction fills it from Config.
     */
    private double defLabelScale = 0;
    /**
     * Graphic id of the sketch outline in the sketch layer, kept so the outline can be removed and
     * redrawn after each new vertex; -1 means none.
     */
    private int polygonIndex = -1;
    private ProgressDialog progressDialog = null;
    private SimpleLineSymbol lineSymbol = new SimpleLineSymbol(Color.RED, 1);
    private SimpleMarkerSymbol pointSymbol = new SimpleMarkerSymbol(Color.RED, 10, SimpleMarkerSymbol.STYLE.CIRCLE);
    private enum CheckedTab {
        Table,
        Pic,
        Sketch
    }
    /**
     * Defaults to Sketch because tab 0 is the sketch tab, and the tab listener is only attached
     * after that tab is selected.
     */
    private CheckedTab checkedTab = CheckedTab.Sketch;
    private PhotosLogic photosLogic;
    /**
     * Shared with the grid adapter: any change to this list must be followed by
     * notifyDataSetChanged, and it is written back to the record only through
     * saveLastImagesChange.
     */
    private List<File> imageFiles = new ArrayList<>();
    /**
     * Position of the image type whose files are currently held in imageFiles; it is read before
     * being updated when the spinner changes.
     */
    private int currentImageType = 0;
    private ArrayList<String> sketchList;//草图对应的点串
    private Polygon sketchPolygon;//草图图形对象
    private MapSingleTaps mapSingleTaps = MapSingleTaps.None;
    /**
     * True when the next map tap must start a new polygon and a new sketchList instead of
     * extending the current one.
     */
    private boolean isStartPoint = true;
    /**
     * One text symbol is reused for every label; its text is set just before each label graphic is
     * added.
     */
    private TextSymbol pointTextSymbol = new TextSymbol(16, "", Color.BLUE);
    DecimalFormat df = new DecimalFormat("######0.00");
    DecimalFormat dfLength = new DecimalFormat("######0.00");
    /**
     * Holds the id of the label showing the length from the first vertex to the latest one, so the
     * previous label can be removed when a newer one is drawn; created in doSketchAction.
     */
    private List<Integer> graphicIdsCache;

    private CheckTaskExecution checkTaskExecution;
    private Passport passport;
    private GisApplication app;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = GisApplication.getCurrent();
        passport = app.getCurrentPassport();
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_check_execution_task_point);

        // The launching intent must carry a long extra named taskExe; Bundle.getLong returns 0
        // when that key is absent.
        long id = getIntent().getExtras().getLong("taskExe");
        checkTaskExecution = CheckTaskExecution.load(CheckTaskExecution.class,id);
        photosLogic = new PhotosLogic(this);
        super.onCreate(savedInstanceState);
        imagesGridView = (GridView) findViewById(R.id.gridview_image);
        tabhost = (TabHost) findViewById(android.R.id.tabhost);
        tabhost.setup();
        // Each tab gets a custom indicator view inflated from tabwighet, and its tag is the title
        // string itself.
        for(int i=0;i<tabTitle.length;i++){
            LinearLayout view = (LinearLayout) getLayoutInflater().inflate(R.layout.tabwighet, null);
            TextView txView = (TextView)view.findViewById(R.id.tv_title);
            txView.setText(tabTitle[i]);
            txView.setTextSize(18);
            tabhost.addTab(tabhost.newTabSpec(tabTitle[i]).setIndicator(view).setContent(tabResArray[i]));
        }
        // The change listener is attached only after tab 0 is selected, so the initial selection
        // does not call onTabChanged.
        tabhost.setCurrentTab(0);
        tabhost.setOnTabChangedListener(this);

        mapContainer = (FrameLayout) this.findViewById(R.id.mapContainer);
        mapContainer.addView(createMap());
        btnZoomIn = (ImageButton) this.findViewById(R.id.btnZoomIn);
        btnZoomIn.setOnClickListener(this);
        btnZoomOut = (ImageButton) this.findViewById(R.id.btnZoomOut);
        btnZoomOut.setOnClickListener(this);

        btnClear = (ImageButton)this.findViewById(R.id.btnClear);
        btnClear.setOnClickListener(this);
        btnClear.setVisibility(View.GONE);

        btnGps = (ImageButton) findViewById(R.id.btnGps);
        btnGps.setOnClickListener(this);
        // The GPS button is shown only while sketching: doSketchAction makes it visible and
        // doSketchActionCancel hides it again.
        btnGps.setVisibility(View.GONE);

        btnLayers = (ImageButton) this.findViewById(R.id.btnLayers_c);
        btnLayers.setOnClickListener(this);

        btnMeasure = (ImageButton) this.findViewById(R.id.btnMeasure);
        btnMeasure.setOnClickListener(this);
        btnMeasure.setVisibility(View.GONE);

        layout = (RelativeLayout) findViewById(R.id.layout_r);

        scaleValue = (TextView) findViewById(R.id.scaleValue2);

        webview = (WebView)findViewById(R.id.webview);
        // URLs under the app's asset folder that contain no ".." stay inside this WebView; any
        // other URL goes to an ACTION_VIEW intent, and a failure to start it is only logged.
        // Returning true means the WebView never loads such a URL on its own.
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null && url.startsWith("file:///android_asset/") && !url.contains("..")) {
                    view.loadUrl(url);
                } else if (url != null) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        Log.e("CheckTaskExecutionPoint", "Unable to open url: " + url);
                    }
                }
                return true;
            }
        });
        webSettings = webview.getSettings();
        // JavaScript is required because the form page calls back into Java through the object
        // registered as syvatecJs.
        webSettings.setJavaScriptEnabled(true);
        syvatecJavaScriptInterface = new SyvatecJavaScriptInterface(this);
        webview.addJavascriptInterface(syvatecJavaScriptInterface, "syvatecJs");

        inflater = getLayoutInflater();

        image_types = (Spinner)findViewById(R.id.image_types);
        // The ID of each item is the key used in fjdesces, and the items are added in the same
        // order as imagestypekeys.
        List<SpninerCellItem> lst = new ArrayList<SpninerCellItem>();
        SpninerCellItem ct = new SpninerCellItem("tzs", "停工通知书");
        lst.add(ct);
        SpninerCellItem yxt = new SpninerCellItem("yxt", "影像图");
        lst.add(yxt);
        SpninerCellItem xzt = new SpninerCellItem("xzt", "现状图");
        lst.add(xzt);
        SpninerCellItem ght = new SpninerCellItem("ght", "规划图");
        lst.add(ght);

        ArrayAdapter<SpninerCellItem> adapter = new ArrayAdapter<SpninerCellItem>(this,
                android.R.layout.simple_spinner_item, lst);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        image_types.setAdapter(adapter);
        image_types.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // The old type's images are saved before currentImageType is updated, so they are
            // stored under the old key; for example, switching from position 0 to 1 stores
            // imageFiles under the first key, then reloads for the second. ArrayAdapter ids equal
            // positions, so id is the new index.
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                saveLastImagesChange(currentImageType);
                refushImages();
                currentImageType = (int) id;

            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Images are loaded and the full extent is set first; the stored sketch then replaces that
        // extent when it has points.
        refushImages();
        overallView();
        setContentView();

    }

    /**
     * The map view is built in code, its layers are set up through GisMapView, and this activity
     * is registered for taps, zoom and status events.
     */
    private View createMap() {
        mapView = new MapView(this);
        GisMapView.initializeMapLayers(app, mapView, true);
        mapView.setOnSingleTapListener(this);
        mapView.setOnZoomListener(this);
        mapView.setOnStatusChangedListener(this);

        return mapView;
    }
    // 调整至整幅视图的范围。
    private void overallView() {
        // When no Config is available the map keeps whatever extent it already has.
        Config config = app.getConfig();
        if (app.getConfig() != null) {
            Envelope env = new Envelope(config.getXMin(),
                    config.getYMin(), config.getXMax(), config.getYMax());
            mapView.setExtent(env);
        }
    }

    /**
     * Reloads the grid for whichever spinner item is currently selected, using that item's ID as
     * the fjdesces key.
     */
    private void refushImages(){
        SpninerCellItem spninerCellItem = (SpninerCellItem)image_types.getSelectedItem();
        spninerCellItem.GetValue();
        String value = spninerCellItem.GetID();
        this.setImagesUI(value);
    }

    /**
     * A private overload, separate from Activity's setContentView: it parses the record's
     * properties JSON, reads the project.sketchs list and draws it; the JSON must contain a
     * "project" object.
     */
    private void setContentView() {
       if(checkTaskExecution != null){
           String properties  = checkTaskExecution.getProperties();
           Map map = JSON.parseObject(properties, Map.class);
           List<String> sketchs = (List<String>) ((Map<String, Object>) map.get("project")).get("sketchs");
           showSketchMap(sketchs);
       }
    }
    // 保存当前附件类型的图片列表
    private void saveLastImagesChange(int currentImageType){
        if(currentImageType >= 0 && currentImageType < imagestypekeys.length){
            String typekey =  imagestypekeys[currentImageType];
            Map map = checkTaskExecution.getFjdesces();
            if(map != null){
                if(map.containsKey(typekey)){
                    List<Map> oldFiles = (List<Map>) map.get(typekey);
                    List<Map> newFiles = new ArrayList<Map>();
                    for(File file:imageFiles){
                        String filePath = file.getAbsolutePath();
                        Map newMap = compareFile(filePath,oldFiles);
                        if(newMap != null){
                            newFiles.add(newMap);
                        }else{
                            newMap = new HashMap<>();
                            newMap.put("path",file.getAbsolutePath());
                            newFiles.add(newMap);
                        }
                    }
                    map.put(typekey,newFiles);
                    checkTaskExecution.setFjdesces(map);
                }else{
                    List<Map> listMap = new ArrayList<Map>();
                    for(File file:imageFiles){
                        String filePath = file.getAbsolutePath();
                        Map m = new HashMap<>();
                        m.put("path",filePath);
                        listMap.add(m);
                    }
                    map.put(typekey,listMap);
                    checkTaskExecution.setFjdesces(map);
                }
            }else{
                Map newMap = new HashMap<>();
                List<Map> listMap = new ArrayList<Map>();
                for(File file:imageFiles){
                    String filePath = file.getAbsolutePath();
                    Map m = new HashMap<>();
                    m.put("path",filePath);
                    listMap.add(m);
                }
                newMap.put(typekey,listMap);
                checkTaskExecution.setFjdesces(newMap);
            }
        }
    }

    /**
     * Linear search by absolute path that returns the first entry whose "path" matches, or null;
     * every entry needs a non-null "path".
     */
    private Map compareFile(String filePath, List<Map> oldFiles) {
        Map map = null;
        for(Map m:oldFiles){
            if(filePath.equals(m.get("path").toString())){
                map = m;
                break;
            }
        }
        return map;
    }

    /**
     * Rebuilds imageFiles from the record for the given key, leaving it empty when the key or the
     * record is missing. A new adapter is created each time, so the delete and click handlers
     * always work on the list that is currently shown.
     */
    private void setImagesUI(String currentImageType){
        imageFiles.clear();
        if(checkTaskExecution != null){
            Map map = checkTaskExecution.getFjdesces();
            if(map != null && map.containsKey(currentImageType)){
                List<Map> list = (List<Map>) map.get(currentImageType);
               for(Map m:list){
                   String filePath = m.get("path").toString();
                   File file = new File(filePath);
                   imageFiles.add(file);
               }
            }
        }
        adapter_image = new AdapterGridViewImages(this, imageFiles);
        adapter_image.setOnDeleteItemClickListener(new AdapterGridViewImages.OnDeleteItemClickListener() {
            public void onItemClick(View v, int position) {
                // Deleting only removes the file from the in-memory list; the record's fjdesces
                // changes the next time saveLastImagesChange runs.
                imageFiles.remove(position);
                adapter_image.notifyDataSetChanged();
            }
        });
        imagesGridView.setAdapter(adapter_image);
        imagesGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press switches the adapter into delete mode; returning false leaves the
                // event unconsumed.
                adapter_image.setIsShowDelete(true);
                return false;
            }
        });
        imagesGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(CheckTaskExecutionPoint.this,ImageViewActivity.class);
                String filePath = imageFiles.get(position).getAbsolutePath(); //Get Selected filepath
                intent.putExtra("FILEPATH",filePath);
                startActivity(intent);
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored. After new files are added, the list is written
        // back under the spinner's current position, which matches currentImageType once a
        // selection has been handled.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PHOTO_PICKED_WITH_DATA:
                    Uri uri_image = data.getData();
                    String selectedImagePath = photosLogic.getMediaPath(uri_image);
                    File file_image = new File(selectedImagePath);
                    imageFiles.add(file_image);
                    adapter_image.notifyDataSetChanged();
                    saveLastImagesChange(image_types.getSelectedItemPosition());
                    break;
                case CAMERA_WITH_DATA:
                    if (resultCode == RESULT_OK) {
                        try {
                            // The camera result must carry a List of Uris under "results"; a
                            // missing or malformed extra is caught and reported with a toast.
                            List<Uri> images = (List<Uri>)data.getExtras().get("results");
                            for (Uri uri :
                                    images) {
                                String imagePath = photosLogic.getMediaPath(uri);
                                File file = new File(imagePath);
                                imageFiles.add(file);
                            }
                            adapter_image.notifyDataSetChanged();
                            saveLastImagesChange(image_types.getSelectedItemPosition());
                        }catch (Exception e) {
                            Toast.makeText(this, "Failed to load", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        photosLogic.selectedImageUri = null;
                    }
                    break;
            }
        }
    }

    /**
     * 显示草图
     * */
    private void showSketchMap(List<String> sketchs) {
        // Clears the sketch layer, then rebuilds the polygon from "x,y" strings, adding a marker
        // for each point and widening a bounding box that uses 0 as its not-yet-set marker.
        // Example: "10,20" and "30,5" give the envelope (10,5,30,20). A point that fails to parse
        // is skipped.
        getLayer().removeAll();
        if (sketchs != null && sketchs.size() > 0) {
            double xMin = 0;
            double yMin = 0;
            double xMax = 0;
            double yMax = 0;
            for (int i = 0; i < sketchs.size(); i++) {
                try {
                    String[] pointArr = sketchs.get(i).split(",");

                    Point point = new Point(Double.valueOf(pointArr[0]),
                            Double.valueOf(pointArr[1]));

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
                    this.getLayer().addGraphic(new Graphic(point, pointSymbol));
                } catch (Exception e) {
                    continue;
                }
            }


            Envelope env = new Envelope(xMin, yMin, xMax, yMax);

            mapView.setExtent(env);

            // The outline is added after all the markers, and its id is kept so a later sketch can
            // replace it.
            polygonIndex = this.getLayer().addGraphic(new Graphic(sketchPolygon, lineSymbol));

        } else {
            // With no stored points, the map takes the main activity map's last view when that
            // view is available.
            try {
                Polygon viewExtent = app.getMainActivity().getMap().getLastView() ;
                if (viewExtent != null) {
                    mapView.setExtent(viewExtent);
                }
            } catch (Exception ex) {
                Log.e("PollingPointActivity", ex.getLocalizedMessage());
            }
        }
    }

    /**
     * The layer is created and added to the map on first use only; later calls return the same
     * instance.
     */
    private GraphicsLayer getLayer() {
        if (insertSketchLayer == null) {
            insertSketchLayer = new GraphicsLayer();
            mapView.addLayer(insertSketchLayer);
        }
        return insertSketchLayer;
    }

    private GraphicsLayer getLabelLayer() {
        if (insertSketchLabelLayer == null) {
            insertSketchLabelLayer = new GraphicsLayer();
            mapView.addLayer(insertSketchLabelLayer);
        }
        return insertSketchLabelLayer;
    }

    @Override
    public void onTabChanged(String tabId) {
        if (tabId == "附件") {
            checkedTab = CheckedTab.Pic;
        } else if (tabId == "草图") {
            checkedTab = CheckedTab.Sketch;
        } else {
            checkedTab = CheckedTab.Table;
            webview.loadUrl("file:///android_asset/web/views/huaiform.html");
        }
        invalidateOptionsMenu();
    }

    @Override
    public void postAction(float pivotX, float pivotY, double factor) {
        if (defLabelScale != 0) {
            if (defLabelScale >= mapView.getScale()) {
                getLabelLayer().setVisible(true);
            } else {
                getLabelLayer().setVisible(false);
            }
        }

    }

    @Override
    public void preAction(float pivotX, float pivotY, double factor) {

    }

    @Override
    public void onStatusChanged(Object source, STATUS status) {

    }

    /**
     * Also used to replay stored vertices in deleteLastSketchPoint, so it adds a point whenever it
     * is called, whatever the current tap mode.
     */
    public void onSingleTap(Point mapPoint) {
        if (mapPoint != null) {
            drawOnMap(mapPoint);
        }
    }
    /**
     * The first tap starts a new polygon and point list. Each later tap extends both, replaces the
     * outline graphic by removing the old id and adding a new one, and then adds length and area
     * labels. Every tap adds a vertex marker and a label with its coordinates.
     */
    private void drawOnMap(Point mapPoint) {
        if (isStartPoint) {
            isStartPoint = false;

            sketchPolygon = new Polygon();
            sketchPolygon.startPath(mapPoint);

            sketchList = new ArrayList<String>();

            sketchList.add(mapPoint.getX() + "," + mapPoint.getY());

            polygonIndex = this.getLayer().addGraphic(new Graphic(sketchPolygon, lineSymbol));

        } else {
            sketchList.add(mapPoint.getX() + "," + mapPoint.getY());

            sketchPolygon.lineTo(mapPoint);
            this.getLayer().removeGraphic(polygonIndex);
            polygonIndex = this.getLayer().addGraphic(new Graphic(sketchPolygon, lineSymbol));
            showLength(mapPoint);
            showArea();
        }

        this.getLayer().addGraphic(new Graphic(mapPoint, pointSymbol));
        // Coordinates are shown with two decimals, X on the first line and Y on the second.
        pointTextSymbol.setText("X:" + df.format(mapPoint.getX()) + "\n" + "Y:" + df.format(mapPoint.getY()));
        this.getLabelLayer().addGraphic(new Graphic(mapPoint,pointTextSymbol));

    }

    // 显示长度
    private void showLength(Point mapPoint) {
        // The current point has already been added to sketchList, so the previous vertex is the
        // second-to-last entry.
        String pointStr = sketchList.get(sketchList.size() - 2);
        String[] pointStr1 = pointStr.split(",");
        Point secondPoint = new Point(Double.parseDouble(pointStr1[0]), Double.parseDouble(pointStr1[1]));
        String length = measureLength(secondPoint, mapPoint) + " m";
        Point lineCenter = getCenterPoint(secondPoint, mapPoint);
        pointTextSymbol.setText(length);

        this.getLabelLayer().addGraphic(new Graphic(lineCenter, pointTextSymbol));

        // From the third vertex on, a second label shows the length from the first vertex to the
        // current one. Example with taps A, B, C, D: at C the A–C label is cached; at D the A–D
        // label is added, the cached A–C label is removed, and the cache then holds only A–D.
        if (sketchList.size() >= 3) {
            String firstPntStr = sketchList.get(0);
            String[] firstStr = firstPntStr.split(",");
            Point firstPoint = new Point(Double.parseDouble(firstStr[0]), Double.parseDouble(firstStr[1]));
            String length1 = measureLength(firstPoint, mapPoint) + " m";
            Point lineCenter1 = getCenterPoint(firstPoint, mapPoint);
            pointTextSymbol.setText(length1);
            int graphicId = this.getLabelLayer().addGraphic(new Graphic(lineCenter1, pointTextSymbol));

            if(sketchList.size() > 3 && graphicIdsCache != null && graphicIdsCache.size() == 1 ){
                int id = graphicIdsCache.get(0);
                this.getLabelLayer().removeGraphic(id);
                graphicIdsCache.clear();
            }
            graphicIdsCache.add(graphicId);
        }
    }
    /**
     * Id of the single area label; -1 means none exists, and the cancel, confirm and delete-last
     * actions reset it so the next area label is added fresh.
     */
    private int areaGraphicId = -1;
    // 显示面积
    private void showArea() {
        if (sketchList.size() >= 3) {
            if(sketchPolygon != null){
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
                Point centerOne = this.getCenterPoint(firstPoint, secondPoint);
                Point centerTwo = this.getCenterPoint(secondPoint, thirdPoint);
                Point center = this.getCenterPoint(centerOne, centerTwo);
                String areaStr = dfLength.format(area) + " m2";
                pointTextSymbol.setText(areaStr);
                try{
                    if(areaGraphicId == -1){
                        areaGraphicId = this.getLabelLayer().addGraphic(new Graphic(center, pointTextSymbol));
                    }else{
                        this.getLabelLayer().updateGraphic(areaGraphicId , new Graphic(center, pointTextSymbol));
                    }
                    }catch (Exception e){}
            }
        }
    }

    // 计算长度
    private String measureLength(Point point1, Point point2) {
        // A two-point planar polyline, so the result is the straight-line distance in map units
        // with two decimals. Example: (0,0) to (3,4) gives "5.00".
        Polyline polyline = new Polyline();
        polyline.startPath(point1);
        polyline.lineTo(point2);
        return String.valueOf(dfLength.format(polyline.calculateLength2D()));
    }

    private Point getCenterPoint(Point pnt1, Point pnt2) {
        double x = (pnt1.getX() + pnt2.getX()) / 2;
        double y = (pnt1.getY() + pnt2.getY()) / 2;
        return new Point(x, y);
    }

    @Override
    public void onSingleTap(float x, float y) {
        if (mapSingleTaps == MapSingleTaps.Sketch) {
            Point mapPoint = mapView.toMapPoint(x, y);
            this.onSingleTap(mapPoint);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == btnZoomIn) {
            this.zoomIn();
        } else if (v == btnZoomOut) {
            this.zoomOut();
        } else if (v == btnClear) {

            // Clearing removes graphics through MapOprations and forgets the outline id, so the
            // outline is no longer tracked.
            MapOprations.CleanGcsfromGclayer(mapView);
            polygonIndex = -1;
        } else if (v != btnGps && v == btnLayers) {

            GisLayerController.showPopupWindow(btnLayers,mapView,getApplicationContext());
        }
    }
    public final void zoomIn() {

        if (mapView != null) {
            mapView.zoomin();
        }

    }

    public final void zoomOut() {

        if (mapView != null) {
            mapView.zoomout();
        }
    }

    // 给MenuItem添加事件

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Items are told apart by object identity because all of them share the id Menu.FIRST;
        // only the camera item reports the click as handled.
        if (item == mi_camera) {
            photosLogic.doPickPhotoAction();
            return true;
        } else if (item == mi_save) {
            this.doSave();
        } else if (item == mi_Sketch) {
            this.doSketchAction();
        } else if (item == mi_SketchOk) {
            this.doSketchActionOK();
        } else if (item == mi_sketch_back) {
            deleteLastSketchPoint();
        } else if (item == mi_SketchCancel) {
            this.doSketchActionCancel();
        } else if(item == mi_upload){
            this.uploadAsk();
        }
        return false ;
    }

    /**
     * Created on the first task upload and reused afterwards; the response listener is replaced on
     * each upload.
     */
    private HttpHelper hhUploadPolling;

    private void uploadAsk() {
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("是否上报调查任务？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        doUpload();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * A modal progress dialog, which the user cannot cancel, stays up through both steps. The file
     * upload runs HttpFileUpload2 on a new thread using the image-upload URL and the passport
     * token; only its final callback is used, and on success it continues with uploadTaskInfo,
     * which closes the dialog through handler.
     */
    private void doUpload() {
        progressDialog = ProgressDialog.show(this, "提示", "正在上报数据，请稍等...", true,
                false);
        HttpFileUpload2 hfu = new HttpFileUpload2(checkTaskExecution, app.getServiceUrl(GisApplication.ServiceApi.UpImg),
                app.getCurrentPassport().getmFcToken());
        hfu.setFileUploadComplete(new HttpFileUpload2.FileUploadComplete() {
            @Override
            public void onStartWriting(CheckTaskExecution checkTaskExecution, String filePath) {

            }

            @Override
            public void onProgress(CheckTaskExecution checkTaskExecution, long bytesWritten, long totalSize, String filePath) {

            }

            @Override
            public void onFinsh(CheckTaskExecution checkTaskExecution, String filePath) {

            }

            @Override
            public void onError(CheckTaskExecution checkTaskExecution, String msg, String filePath) {

            }

            @Override
            public void onConnecting(CheckTaskExecution checkTaskExecution, String filePath) {

            }

            @Override
            public void fileUploadComplete(CheckTaskExecution checkTaskExecution, boolean success, String msg) {
                if(success){
                    uploadTaskInfo();
                }else{
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }
        });
        Thread fileThread = new Thread(hfu);
        fileThread.start();
    }

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs on the
     * UI thread; what 0 means failure and 1 means success, and the progress dialog is closed in
     * both cases.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                Toast.makeText(CheckTaskExecutionPoint.this, "上报失败请重试!", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 1) {
                Toast.makeText(CheckTaskExecutionPoint.this, "上报成功!", Toast.LENGTH_SHORT).show();
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

    };
    private void uploadTaskInfo() {
        // Posts the whole record serialized as JSON in the form field "data". The reply must be
        // JSON with a boolean "success"; only true marks the record disabled, saves it and reports
        // success, and any other reply or a parse error reports failure.
        String url = app.getServiceUrl(GisApplication.ServiceApi.checkTaskUpload);
        try {
            if (hhUploadPolling == null) {
                hhUploadPolling = new HttpHelper(url);
            }
        } catch (Exception e) {
            return ;
        }

        hhUploadPolling.setHttpResponseListener(new HttpHelper.HttpResponseListener() {

            @Override
            public void onComplete(boolean success, String msg) {
                Message message = new Message();
                message.what = 0;
                if (success) {
                    try {
                        JSONObject jso = new JSONObject(msg);
                        if(jso.getBoolean("success")){
                            checkTaskExecution.setEnable(false);
                            checkTaskExecution.save();
                            message.what = 1;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                handler.sendMessage(message);
            }

        });
        List<BasicNameValuePair> dataList = new ArrayList<BasicNameValuePair>();
        try {
            dataList.add(new BasicNameValuePair("data", JSON.toJSONString(checkTaskExecution)));
            hhUploadPolling.doPost(dataList);

        } catch (Exception ex) {}
    }

    /**
     * Only asks the page to validate; the actual saving happens in onDataCallBack, which runs only
     * if the page calls back through formDataCallBack.
     */
    private void doSave() {
       syvatecJavaScriptInterface.validateForm();

    }

    /**
     * Drops the drawing in progress and redraws the sketch stored in the record's properties,
     * leaving sketch mode and hiding the GPS button.
     */
    private void doSketchActionCancel() {
        areaGraphicId = -1;
        this.getLayer().removeAll();
        this.getLabelLayer().removeAll();
        mapSingleTaps = MapSingleTaps.None;

        isSketching = false;
        changeSketchMenuItemState();
        String properties  = checkTaskExecution.getProperties();
        Map map = JSON.parseObject(properties, Map.class);
        List<String> sketchs = (List<String>) ((Map<String, Object>) map.get("project")).get("sketchs");
        showSketchMap(sketchs);
        btnGps.setVisibility(View.GONE);

    }
    /**
     * Removes the newest vertex by clearing both layers and replaying the remaining points through
     * onSingleTap with isStartPoint set, so outline, markers and labels are all rebuilt. The first
     * replayed tap gives sketchList a new list, which is why the loop walks the old list held in
     * sketchListTemp. Example: [A,B,C] becomes a replay of A then B. With one point the layers are
     * cleared but the point stays in the list.
     */
    private void deleteLastSketchPoint(){
        if(sketchList != null && sketchList.size() > 0){
            areaGraphicId = -1;
            this.getLayer().removeAll();
            this.getLabelLayer().removeAll();
            graphicIdsCache.clear();
            if(sketchList.size() != 1){
                sketchList.remove(sketchList.size() - 1);
                isStartPoint = true;
                ArrayList<String> sketchListTemp = sketchList;
                for (int i = 0; i < sketchListTemp.size(); i++) {
                    String[] pointStrarray = sketchListTemp.get(i).split(",");
                    Point point = new Point(Double.parseDouble(pointStrarray[0]), Double.parseDouble(pointStrarray[1]));
                    this.onSingleTap(point);
                }
            }
        }
    }

    /**
     * Enters sketch mode with empty layers and no point list, so the first tap starts a new
     * polygon. Labels start hidden and are shown only if the current scale is already at or below
     * the configured label scale.
     */
    private void doSketchAction() {
        this.getLayer().removeAll();
        this.getLabelLayer().removeAll();
        mapSingleTaps = MapSingleTaps.Sketch;

        isSketching = true;
        isStartPoint = true;
        sketchList = null;
        changeSketchMenuItemState();

        btnGps.setVisibility(View.VISIBLE);

        graphicIdsCache = new ArrayList<Integer>();
        getLabelLayer().setVisible(false);
        Config config = app.getConfig();
        if (config != null) {
            defLabelScale = config.getDefLabelScale();
            if (mapView.getScale() <= defLabelScale) {
                getLabelLayer().setVisible(true);
            }
        }
    }

    /**
     * Stores the drawn points as an array under project.sketchs, or null if nothing was tapped.
     * This changes the record's properties in memory only; nothing is saved to storage here.
     */
    private void doSketchActionOK() {
        areaGraphicId = -1;
        mapSingleTaps = MapSingleTaps.None;

        isSketching = false;
        changeSketchMenuItemState();
        String[] sketchs= null;
        if(sketchList != null){
            sketchs= new String[sketchList.size()];
            sketchList.toArray(sketchs);
        }
        try {
            String properties  = checkTaskExecution.getProperties();
            Map map = JSON.parseObject(properties, Map.class);
            ((Map<String, Object>) map.get("project")).put("sketchs",sketchs);
            checkTaskExecution.setProperties(JSON.toJSONString(map));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sketch mode shows confirm, cancel and delete-last and hides the start item; outside sketch
     * mode it is the reverse.
     */
    private void changeSketchMenuItemState() {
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
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mi_camera = menu.add(0, Menu.FIRST, 0, "相机").setIcon(R.drawable.ico_camera);
        mi_camera.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mi_camera.setOnMenuItemClickListener(this);
        mi_camera.setVisible(false);

        mi_save = menu.add(0, Menu.FIRST, 0, "保存").setIcon(R.drawable.ico_polling_save);
        mi_save.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mi_save.setOnMenuItemClickListener(this);
        mi_save.setVisible(true);

        mi_Sketch = menu.add(0, Menu.FIRST, 1, "草图").setIcon(R.drawable.ico_pollingpoint_sktech);
        mi_Sketch.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mi_Sketch.setOnMenuItemClickListener(this);
        mi_Sketch.setVisible(false);

        mi_SketchOk = menu.add(1, Menu.FIRST, 0, "确认").setIcon(R.drawable.ico_select_confirm);
        mi_SketchOk.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mi_SketchOk.setOnMenuItemClickListener(this);
        mi_SketchOk.setVisible(false);

        mi_sketch_back = menu.add(1, Menu.FIRST, 0, "回删").setIcon(R.drawable.sketch_back);
        mi_sketch_back.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mi_sketch_back.setOnMenuItemClickListener(this);
        mi_sketch_back.setVisible(false);

        mi_SketchCancel = menu.add(1, Menu.FIRST, 0, "取消").setIcon(R.drawable.ico_select_cancel);
        mi_SketchCancel.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mi_SketchCancel.setOnMenuItemClickListener(this);
        mi_SketchCancel.setVisible(false);

        mi_upload = menu.add(0, Menu.FIRST, 0, "上报").setIcon(R.drawable.ico_menu_polling_report);
        mi_upload.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mi_upload.setOnMenuItemClickListener(this);
        mi_upload.setVisible(true);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Only the camera and sketch-start items depend on the tab; the sketch-mode items are left
        // as changeSketchMenuItemState set them.
        switch (checkedTab) {
            case Pic:
                mi_camera.setVisible(true);
                mi_Sketch.setVisible(false);
                break;
            case Sketch:
                mi_camera.setVisible(false);
                mi_Sketch.setVisible(true);
                break;
            case Table:
                mi_camera.setVisible(false);
                mi_Sketch.setVisible(false);
                break;
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Captured once when the activity is created, so the date picker always opens at that day.
     */
    private Calendar calendar = Calendar.getInstance();

    /**
     * Methods marked with the annotation can be called from the page as syvatecJs.name; setDate
     * and validateForm are called only from Java.
     */
    public class SyvatecJavaScriptInterface {

        private Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        public SyvatecJavaScriptInterface(Context c) {
            mContext = c;
        }

        /**
         * 显示日期选择框
         */
        @JavascriptInterface //sdk17版本以上加上注解
        public void showDatePicker(final String id) {
            // called on the WebView's bridge thread: the dialog and toast are made on the UI thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
            DatePickerDialog datepicker = new DatePickerDialog(CheckTaskExecutionPoint.this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                    // DatePicker months start at 0, so 1 is added, and no zero padding is applied;
                    // for example, monthOfYear 2 and day 5 give "-3-5" after the year.
                    String dateStr = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
                    setDate(dateStr, id);
                }
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            datepicker.show();
            Toast.makeText(mContext, "选择日期", Toast.LENGTH_SHORT).show();
                }
            });
        }

        public void setDate(String dateStr, String id) {
            // Hands the chosen date and the field id back to the page's setDate function through a
            // javascript: URL.
            webview.loadUrl("javascript:setDate('" + dateStr + "','" + id + "')");
        }

        @JavascriptInterface //sdk17版本以上加上注解
        public String getprojectDataStr() {
            // Gives the page the raw properties JSON of the record so it can fill in the form.
            return checkTaskExecution.getProperties();
        }

        public void validateForm() {
            webview.loadUrl("javascript:validateForm()");
        }

        @JavascriptInterface //sdk17版本以上加上注解
        public void formDataCallBack(final String data) {
            // called on the WebView's bridge thread: saving and its dialogs run on the UI thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onDataCallBack(data);
                }
            });
        }

        @JavascriptInterface // sdk17版本以上加上注解
        public void exportTgtzs(final String data) {
            // called on the WebView's bridge thread: the request and its toast are made on the UI thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
            Map map = JSON.parseObject(data, Map.class);
            String xmmc = map.get("xmmc").toString();
            DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            String url = app.getServiceUrl(GisApplication.ServiceApi.tzsDownload) + "?data=" + Uri.encode(data);
            Uri uri = Uri.parse(url);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
            request.setAllowedOverRoaming(false);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED); //通知栏条形框
            request.setTitle("停工通知书下载");
            request.setDescription("正在下载(" + xmmc + ")停工通知书");
            request.setMimeType("application/msword");
            request.setVisibleInDownloadsUi(true);
            request.setDestinationInExternalPublicDir("Download", xmmc+".doc"); //down路径
            downloadManager.enqueue(request);
            Toast.makeText(mContext, "请求服务端生成停工通知书!", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public void onDataCallBack(String data) {
        // Merges form values into the stored project and wfinfo maps: only keys already present
        // there are updated, and form keys absent from both are ignored. Example: project {mc:"a",
        // mj:1} with data {mc:"b", x:2} becomes {mc:"b", mj:1} with a change flagged. The rebuilt
        // properties contain only project and wfinfo.
        boolean formChanged = false;
        String propertiesStr = checkTaskExecution.getProperties();
        final Map oldMap = JSON.parseObject(propertiesStr, Map.class);
        Map map = JSON.parseObject(data, Map.class);
        Map newProject = new HashMap<>();
        Map newwfInfo = new HashMap<>();
        Map project = (Map) oldMap.get("project");
        Map wfInfo = (Map) oldMap.get("wfinfo");
        for (Object object : project.entrySet()) {
            final Map.Entry<String, Object> entry = (Map.Entry<String, Object>) object;
            String key =entry.getKey();
            Object value = entry.getValue();
            if(map.containsKey(key)){
                if(!value.equals(map.get(key))){
                    value = map.get(key);
                    formChanged = true;
                }
            }
            newProject.put(key,value);
        }
        for (Object object : wfInfo.entrySet()) {
            final Map.Entry<String, Object> entry = (Map.Entry<String, Object>) object;
            String key =entry.getKey();
            Object value = entry.getValue();
            if(map.containsKey(key)){
                if(!value.equals(map.get(key))){
                    value = map.get(key);
                    formChanged = true;
                }
            }
            newwfInfo.put(key,value);
        }
        final Map newProperties = new HashMap<>();
        newProperties.put("project",newProject);
        newProperties.put("wfinfo",newwfInfo);

        // When any value differs, the user must pick a reason; the name, the time in milliseconds,
        // the reason and the new properties are stored only when an item is chosen, so closing the
        // dialog saves nothing. Without changes the record is saved directly.
        if(formChanged){
            new AlertDialog.Builder(CheckTaskExecutionPoint.this)
                    .setTitle("请选择变更理由")
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setSingleChoiceItems(bgly, 0, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            checkTaskExecution.setChanger(passport.getmName());
                            checkTaskExecution.setChangeDate(new Date().getTime());
                            checkTaskExecution.setChangeReason(bgly[which]);
                            checkTaskExecution.setProperties(JSON.toJSONString(newProperties));
                            checkTaskExecution.save();
                            Toast.makeText(CheckTaskExecutionPoint.this, "保存成功", Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                        }
                    }).show();
        }else {
            checkTaskExecution.setProperties(JSON.toJSONString(newProperties));
            checkTaskExecution.save();
            Toast.makeText(CheckTaskExecutionPoint.this, "保存成功", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Reason choices for the change dialog; item 0 is preselected, but a reason is stored only
     * when the user taps an item.
     */
    private String[] bgly = new String[]{ "现状改变","规划调整", "地类变更","其他"};
}
