/*
 * Runs the main map screen: it holds one patrol task and one plan being drawn, and routes each map
 * tap by the mapSingleTaps mode to point insertion, length or area measuring, or
 * PollingMapManager. A task or plan moves through start, pause and complete calls that save its
 * status through PollingDao or PollingManager, add or remove its map graphics and set menusEnum;
 * invalidateOptionsMenu then makes onPrepareOptionsMenu rebuild the action menu for that state.
 * LongPressMapEnvent runs a layer-by-layer identify search whose callbacks fill identifylist or
 * identifyOfflineList, and a bottom popup then pages through the results of one chosen layer.
 * onPause pauses any running task and plan, and a return from a point page sets activityResume so
 * that onResume starts the task again.
 */
package com.lorrilia.gispolling;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lorrilia.gispolling.core.MakePlanPoint;
import com.lorrilia.gispolling.core.MakePollingPlans;
import com.lorrilia.gispolling.core.MessageHandler;
import com.lorrilia.gispolling.core.PollingStates;
import com.lorrilia.gispolling.core.Statable;
import com.lorrilia.gispolling.logic.PollingManager;
import com.lorrilia.gispolling.logic.PollingMapManager;
import com.lorrilia.gispolling.logic.PollingPointManager;
import com.lorrilia.gispolling.util.DateUtil;
import com.lorrilia.gispolling.util.ProjectHelper;
import com.lorrilia.gispolling.util.ReadOrWriteFile;
import com.lorrilia.gispolling.util.StringUtil;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.Layer;
import com.esri.android.map.MapView;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureResult;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.esri.core.tasks.identify.IdentifyParameters;
import com.esri.core.tasks.identify.IdentifyResult;
import com.esri.core.tasks.identify.IdentifyTask;
import com.syvatec.dao.PollingDao;
import com.syvatec.report.task.service.PlanService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.dalnono.leas.entity.PollingPoint;
import org.dalnono.leas.entity.PollingTask;

/**
 * Acts as its own listener for clicks, map taps, menu items, network state (Statable), map window
 * focus and the measure radio buttons, so each handler works out what to do by comparing the
 * calling view or item with its fields.
 */
public class MainActivity extends SlideActivity implements
        View.OnClickListener, OnSingleTapListener,
        MenuItem.OnMenuItemClickListener, Statable, GisMapView.OnWindowFocusChanged,
        CompoundButton.OnCheckedChangeListener {

    private static final long serialVersionUID = 2554529846689330805L;

    public static enum MeasureType {
        MeasureLength,
        MeasureArea;
    }

    /**
     * Selects which action menu onPrepareOptionsMenu builds; insertPoint has no case there and
     * falls to the default branch, which only logs and leaves the menu as it is.
     */
    public static enum MenusEnum {
        hideAll, showPause, showResume, insertPoint, showMakePlanPoint,
        showStartMakePlan;
    }

    /**
     * A deferred action, set before leaving the screen or by setActivityResume, then consumed once
     * by onResume (StartCurrentTask, startMakePlan) or onWindowFocusChanged (ShowMapGraph), each
     * of which sets it back to None before acting.
     */
    public static enum ActivityResume {
        None, ShowMapGraph, StartCurrentTask, startMakePlan;
    }

    /**
     * Mode that singleTap reads to decide what a map tap does; None sends the tap on to
     * PollingMapManager.
     */
    protected enum MapSingleTaps {
        None, Measure, InsertPoint, Sketch, InsertMakePlanPoint;
    }

    public final int Version = 1;

    /**
     * Request code used by both point pages; onActivityResult reacts only to this code.
     */
    private static final int ACTIVITY_RESULT = 4;

    private static final String TAG = "MainActivity";

    public static final int ACTIVITY_RESULT_POINT = 4;

    public RelativeLayout layout;

    private GisMapView map;

    private GisApplication app = GisApplication.getCurrent();

    /**
     * Starts as hideAll, so the first menu build leaves the action bar empty until a task or plan
     * is started.
     */
    private MenusEnum menusEnum = MenusEnum.hideAll;

    private Menu menu;

    /**
     * Each show...ActionMenu method clears the menu and reassigns the fields of the items it adds;
     * fields for items of an earlier build keep their old objects, which are no longer in the
     * menu.
     */
    private MenuItem mi_polling_insertPoint;
    private MenuItem mi_polling_start;
    private MenuItem mi_polling_pause;
    private MenuItem mi_polling_Finsh;
    private MenuItem mi_polling_pointList;
    private MenuItem mi_polling_insertGPSPoint;

    private MenuItem mi_make_insertPlanPoint;
    private MenuItem mi_make_pausePlanPoint;
    private MenuItem mi_make_startPlanPoint;
    private MenuItem mi_make_finishPlan;

    private PollingTask currentTask;
    private MakePollingPlans currentMakePlan;

    private PollingManager pollingManager = null;

    private LayoutInflater inflater;

    private ActivityResume activityResume = ActivityResume.None;

    private ImageButton btnMapPop;
    private PollingMapManager pmm;
    private PollingPointManager ppManager;
    private InsertPointHandler insertPointHandler;

    private MessageHandler messageHandler = null;

    protected MapSingleTaps mapSingleTaps = MapSingleTaps.None;

    public MeasureType measurType = MeasureType.MeasureArea;
    private PopupWindow popupMeasure;
    private PopupWindow popupMeasureFunction;
    private GraphicsLayer measureGraphicLayer;
    private Polyline measurePolyline;
    private Polygon measurePolygon;
    private MenuItem mi_measure_start;

    public SimpleLineSymbol lineSymbol = new SimpleLineSymbol(Color.RED, 1);
    public SimpleMarkerSymbol markerSymbol = new SimpleMarkerSymbol(Color.RED,
            15,
            SimpleMarkerSymbol.STYLE.CIRCLE);
    public SimpleFillSymbol fillSymbol;

    private TextView textViewMeasureInfo;
    private TextView textViewMeasureValue;
    private TextView textViewMeasureUnit;

    protected Graphic gc;

    private RadioButton radioArea;
    private RadioButton radioLength;
    /**
     * identifylist collects online results and identifyOfflineList offline features from every
     * layer of one search; selectedlist holds only those of the layer picked in the spinner, as
     * IdentifyResult or Feature objects depending on the mode, and identifyIndex points into it.
     */
    private ArrayList<IdentifyResult> identifylist = new ArrayList<IdentifyResult>();
    private ArrayList<Feature> identifyOfflineList = new ArrayList<Feature>();
    private PopupWindow popup_identify;
    private Spinner mSpinner;
    private ArrayAdapter<String> identiadapter;
    private ArrayList<Object> selectedlist = new ArrayList<Object>();
    private IdentifyResult identifyinfo;
    private Feature idenfityOfflineInfo;
    private ImageButton ibtn_preresult;
    private ImageButton ibtn_nextresult;
    /**
     * Public flag cleared by every singleTap; while it is set, the result popup's info row and
     * button open the analysis page instead of the detail page.
     */
    public boolean isanlyse;
    String offlineModel;

    /**
     * Unit and area configuration, loaded once by getUnitsAndAreasConfig and read by getUnits and
     * getAreas; it stays an empty array until something fills it.
     */
    public JSONArray UnitsAndAreasResult = new JSONArray();

    /**
     * Graphic id of the area-measure polygon in measureGraphicLayer, kept so the next tap can
     * replace that graphic; -1 before the first area tap.
     */
    private int polygonIndex = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app.registerActivity(this);

        inflater = this.getLayoutInflater();
        pollingManager = new PollingManager(this);
        pmm = new PollingMapManager(this);
        isanlyse = false;
        // FLAG_KEEP_SCREEN_ON keeps the display on while this window is visible.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // setContentView must run before every findViewById below, which finds nothing without a
        // content view.
        setContentView(R.layout.main_page);
        offlineModel = this.getString(R.string.offline_model);

        layout = (RelativeLayout) findViewById(R.id.layout);

        map = (GisMapView) findViewById(R.id.gisMap);
        // The map view reports its window focus and single taps back to this activity.
        map.setOnWindowFocusChanged(this);
        map.setOnSingleTapListener(this);
        messageHandler = new MessageHandler(this);


        Log.v(TAG, "onCreate " + this.toString());

        // myLouteLayer is static, so each new activity replaces whatever layer an earlier instance
        // left there before adding the new one to this map.
        myLoutePoly = new Polyline();
        myLouteLayer = new GraphicsLayer();

        map.addLayer(myLouteLayer);

        app.setMainActivity(this);
        // GPS recording starts with the activity; pauseCurrentTask and completeCurrentTask later
        // store it into the task through app.saveGPSRecord.
        app.startGPSRecord();

        startService();
        // InsertPointHandler must exist before getUnitsAndAreasConfig, whose fallback path calls
        // it; if the constructor throws JSONException, the config call is skipped as well.
        try {
            insertPointHandler = new InsertPointHandler(this);
            getUnitsAndAreasConfig("320500"); // the make-plan screens read the unit and area list
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the one that brought the
        // existing activity forward.
        this.setIntent(intent);
        Log.v(TAG, "onNewIntent " + this.toString());

    }

    private void startService() {
        startService(new Intent(this, PlanService.class));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.v(TAG, "onCreateOptionsMenu " + this.toString());
        super.onCreateOptionsMenu(menu);
        // Only keeps the menu; its items are built later by onPrepareOptionsMenu according to
        // menusEnum.
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Log.v(TAG, "onPrepareOptionsMenu " + this.toString());
        // Runs after each invalidateOptionsMenu call; every builder clears the menu first, so the
        // items shown depend on menusEnum alone and not on earlier builds.
        switch (menusEnum) {
            case hideAll:
                Log.v(TAG, "onPrepareOptionsMenu: hideAll....");
                hideAllActionMenu();
                break;
            case showPause:
                Log.v(TAG, "onPrepareOptionsMenu: showPause....");
                showPauseActionMenu();
                break;
            case showResume:
                Log.v(TAG, "onPrepareOptionsMenu: showResume....");
                showResumeActionMenu();
                break;
            case showMakePlanPoint:
                Log.v(TAG, "onPrepareOptionsMenu: showMakePlanPoint....");
                showMakePlanActionMenu();
                break;
            case showStartMakePlan:
                Log.v(TAG, "onPrepareOptionsMenu: showStartMakePlan....");
                showPausePlanActionMenu();
                break;
            default:
                Log.v(TAG, "onPrepareOptionsMenu: default!....");
                break;
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity, which runs onPause and so pauses any running task or plan;
        // returning false for every key reports the event as not consumed here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return false;
    }

    public void logout() {
        Intent intent = new Intent(this, LoginActivity.class);
        // With FLAG_ACTIVITY_CLEAR_TOP, a login screen already in the task is brought forward and
        // the activities above it are closed instead of a new one being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "onActivityResult");
        // Any return from either point page, whatever resultCode, queues a task restart; onResume
        // runs after this callback and performs it, undoing the pause made by onPause when the
        // page opened.
        if (ACTIVITY_RESULT == requestCode) {
            activityResume = ActivityResume.StartCurrentTask;
        }
    }

    @Override
    protected void onPause() {
        Log.v(TAG, "onPause " + this.toString());
        super.onPause();
        // Leaving the screen pauses both the task and the plan, which saves their status and
        // removes their graphics from the map.
        this.pauseCurrentTask();
        this.pauseMakePlanTask();
        map.pause();
        save();
    }

    @Override
    protected void onResume() {
        Log.v(TAG, "onResume " + this.toString());
        // Each flag is set back to None before the start call, so a later resume does not start
        // the task or plan a second time.
        if (activityResume == ActivityResume.StartCurrentTask) {
            activityResume = ActivityResume.None;
            this.startCurrentTask();
        }
        if (activityResume == ActivityResume.startMakePlan) {
            activityResume = ActivityResume.None;
            this.startMakePlanTask();
        }
        // Location display starts again on every resume, after map.pause in onPause stopped the
        // map.
        map.startLocation();
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(MapView map) {
        // gc is highlighted once per ShowMapGraph request, only when the window focus callback
        // arrives and a graphic has been set.
        if (activityResume == ActivityResume.ShowMapGraph && gc != null) {
            activityResume = ActivityResume.None;
            MapOprations.HightShowGraphic(gc, map, getBaseContext());
        }

    }

    /**
     * Action menu while a task runs: insert point, pause, finish, point list and GPS insert. All
     * items share the id Menu.FIRST, so onMenuItemClick tells them apart by object identity
     * against these fields.
     */
    private void showResumeActionMenu() {
        menu.clear();
        mi_polling_insertPoint = menu.add(Menu.NONE, Menu.FIRST, 0, "插入巡查点");
        mi_polling_insertPoint.setIcon(R.drawable.ico_insert_point);
        mi_polling_insertPoint.setOnMenuItemClickListener(this);

        mi_polling_pause = menu.add(Menu.NONE, Menu.FIRST, 1, "暂停");
        mi_polling_pause.setIcon(R.drawable.ico_polling_pause);
        mi_polling_pause.setOnMenuItemClickListener(this);

        mi_polling_Finsh = menu.add(Menu.NONE, Menu.FIRST, 2, "完成");
        mi_polling_Finsh.setIcon(R.drawable.ico_polling_complate);
        mi_polling_Finsh.setOnMenuItemClickListener(this);

        mi_polling_pointList = menu.add(Menu.NONE, Menu.FIRST, 3, "巡查点列表");
        mi_polling_pointList.setIcon(R.drawable.ico_polling_list);
        mi_polling_pointList.setOnMenuItemClickListener(this);

        mi_polling_insertGPSPoint = menu.add(Menu.NONE, Menu.FIRST, 4, "gps点插入巡查点");
        mi_polling_insertGPSPoint.setIcon(R.drawable.ic_menu_myplaces);
        mi_polling_insertGPSPoint.setOnMenuItemClickListener(this);

        mi_polling_insertPoint.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mi_polling_pause.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mi_polling_Finsh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mi_polling_pointList.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mi_polling_insertGPSPoint.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    /**
     * Action menu while a plan is drawn; it reuses mi_polling_insertGPSPoint, and onMenuItemClick
     * chooses the plan's insert mode for that item by checking menusEnum.
     */
    private void showMakePlanActionMenu() {
        menu.clear();
        mi_make_insertPlanPoint = menu.add(Menu.NONE, Menu.FIRST, 0, "添加巡查点");
        mi_make_insertPlanPoint.setIcon(R.drawable.ico_insert_point);
        mi_make_insertPlanPoint.setOnMenuItemClickListener(this);

        mi_make_pausePlanPoint = menu.add(Menu.NONE, Menu.FIRST, 0, "暂停");
        mi_make_pausePlanPoint.setIcon(R.drawable.ico_polling_pause);
        mi_make_pausePlanPoint.setOnMenuItemClickListener(this);

        mi_make_finishPlan = menu.add(Menu.NONE, Menu.FIRST, 2, "完成");
        mi_make_finishPlan.setIcon(R.drawable.ico_polling_complate);
        mi_make_finishPlan.setOnMenuItemClickListener(this);

        mi_polling_insertGPSPoint = menu.add(Menu.NONE, Menu.FIRST, 4, "gps点插入巡查点");
        mi_polling_insertGPSPoint.setIcon(R.drawable.ic_menu_myplaces);
        mi_polling_insertGPSPoint.setOnMenuItemClickListener(this);

        mi_make_insertPlanPoint.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mi_make_finishPlan.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mi_make_pausePlanPoint.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mi_polling_insertGPSPoint.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    /**
     * Only a start item, shown while a plan is paused.
     */
    private void showPausePlanActionMenu() {
        menu.clear();
        mi_make_startPlanPoint = menu.add(Menu.NONE, Menu.FIRST, 0, "开始");
        mi_make_startPlanPoint.setIcon(R.drawable.ico_makeplan_start);
        mi_make_startPlanPoint.setOnMenuItemClickListener(this);
        mi_make_startPlanPoint.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    /**
     * Only a start item, shown while a task is paused.
     */
    private void showPauseActionMenu() {
        menu.clear();
        mi_polling_start = menu.add(Menu.NONE, Menu.FIRST, 1, "启动");
        mi_polling_start.setIcon(R.drawable.ico_polling_start);
        mi_polling_start.setOnMenuItemClickListener(this);
        mi_polling_start.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    public void hideAllActionMenu() {
        menu.clear();
    }

    // OnClickListener
    @Override
    public void onClick(View v) {
        Log.v(TAG, v.toString());
        // Every click first puts the map controls back at map.offsetY, the position closePopWin
        // also restores after the identify popup moved them.
        map.resetUIPosition(map.offsetY);
        if (v == btnMapPop) {
            toMapPropertySearch();
        }
    }

    /**
     * Returns true for each item matched here and false otherwise, so unknown items are reported
     * as not handled.
     */
    public boolean onMenuItemClick(MenuItem item) {
        boolean flag = true;
        if (item == mi_polling_insertPoint) {
            // The mode is set before the item hides so the next tap goes to insertPointHandler;
            // showInsertPointMI makes the item visible again.
            mapSingleTaps = MapSingleTaps.InsertPoint;
            hideInsertPointMI();
            doInsertPoint();
        } else if (item == mi_polling_start) {
            this.startCurrentTask();
        } else if (item == mi_polling_pause) {
            this.pauseCurrentTask();
        } else if (item == mi_polling_Finsh) {
            // The dialog asks for confirmation; completeCurrentTask runs only from the positive
            // button, and cancel just dismisses.
            new AlertDialog.Builder(MainActivity.this).setTitle("提示")
                    .setMessage("确认完成当前任务?完成后将不可修改!")
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MainActivity.this.completeCurrentTask();
                            dialog.dismiss();
                        }
                    }).show();
        } else if (item == mi_polling_pointList) {
            this.showTaskPointList();
        } else if (item == mi_measure_start) {
            // the measure item is handled but triggers nothing
        } else if (item == mi_polling_insertGPSPoint) {
            // Turns the GPS fix into screen pixels and feeds it through singleTap, which turns it
            // back into a map point, in the insert mode of the menu shown (the task's or, while a
            // plan is made, the plan's). The casts to int drop the sub-pixel part.
            Point currentPoint = this.map.getCurLocation();
            if (currentPoint == null) {
                Toast.makeText(this, "未能正常获取到当前gps点，请定位成功后再试!", Toast.LENGTH_LONG)
                        .show();
            } else {
                mapSingleTaps = menusEnum == MenusEnum.showMakePlanPoint ? MapSingleTaps.InsertMakePlanPoint : MapSingleTaps.InsertPoint;
                this.doInsertPoint();
                currentPoint = this.map.toScreenPoint(currentPoint);
                singleTap((int) currentPoint.getX(), (int) currentPoint.getY());
            }
        } else if (item == mi_make_insertPlanPoint) {
            // Hides the plan insert item until showInsertPointMI shows it again; the plan's GPS
            // insert item stays visible.
            mapSingleTaps = MapSingleTaps.InsertMakePlanPoint;
            this.doInsertPoint();
            mi_make_insertPlanPoint.setVisible(false);
        } else if (item == mi_make_pausePlanPoint) {
            this.pauseMakePlanTask();
        } else if (item == mi_make_finishPlan) {
            new AlertDialog.Builder(this).setTitle("提示")
                    .setMessage("确认计划制定完成?完成后将不可修改!")
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MainActivity.this.completeMakePlanTask();
                            dialog.dismiss();
                        }
                    }).show();
        } else if (item == mi_make_startPlanPoint) {
            this.startMakePlanTask();
        } else {
            flag = false;
        }
        return flag;
    }

    public final void measure(View view) {
        // A second press of the button ends measuring.
        if (mapSingleTaps == MapSingleTaps.Measure) {
            closeMeasure();
            mapSingleTaps = MapSingleTaps.None;
            return;
        }
        // The mode is set before pauseCurrentTask runs, so taps from now on build a shape instead
        // of reaching the task.
        mapSingleTaps = MapSingleTaps.Measure;
        pauseCurrentTask();
        // A new switch popup is made on every start, while the result popup is made once and
        // reused across measure sessions.
        popupMeasureFunction = this.createPopupWindow3(
                R.layout.measure_switch_pop, true, true, false
        );
        int[] location = new int[2];
        view.getLocationInWindow(location);

        // Gravity 0 places the popup by its top-left corner: 20 px left of the button and its own
        // height plus 20 px above it, so a button at (300, 1000) with height 80 puts the corner at
        // (280, 900).
        popupMeasureFunction.showAtLocation(layout, 0, location[0] - 20,
                location[1] - view.getHeight() - 20);

        if (popupMeasure == null) {
            popupMeasure = this.createPopupWindow2(
                    R.layout.popup_map_measure, false, true, false
            );
        }
        popupMeasure.showAtLocation(layout, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Builds the area/length switch popup and binds radioArea and radioLength, which
     * onCheckedChanged compares against by identity.
     */
    public PopupWindow createPopupWindow3(int resource, boolean focusable,
                                          boolean touchable,
                                          boolean outsideTouchable) {
        View v = inflater.inflate(resource, null);
        final PopupWindow win = new PopupWindow(v,
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        win.setFocusable(focusable);
        win.setTouchable(touchable);
        win.setOutsideTouchable(outsideTouchable);
        win.setBackgroundDrawable(new BitmapDrawable());
        radioArea = (RadioButton) v.findViewById(R.id.radioArea);
        radioLength = (RadioButton) v.findViewById(R.id.radioLength);
        // Listeners are attached before the checks are set, so a setChecked that changes a
        // button's state already calls onCheckedChanged here, which clears the shape and resets
        // the result popup text.
        radioArea.setOnCheckedChangeListener(this);
        radioLength.setOnCheckedChangeListener(this);
        if (this.measurType == MeasureType.MeasureArea) {
            radioArea.setChecked(true);
            radioLength.setChecked(false);
        } else {
            radioArea.setChecked(false);
            radioLength.setChecked(true);
        }
        return win;
    }

    /**
     * Lazily builds one semi-transparent blue fill (alpha 100 of 255) with a 4 px red outline and
     * reuses it for every later area redraw.
     */
    public SimpleFillSymbol sketchFillSymbol() {
        if (fillSymbol == null) {
            SimpleLineSymbol lineSymbol = new SimpleLineSymbol(Color.RED, 4);
            fillSymbol = new SimpleFillSymbol(Color.BLUE);
            fillSymbol.setAlpha(100);
            fillSymbol.setOutline(lineSymbol);
        }
        return fillSymbol;
    }

    /**
     * Wraps the layout at its content size; the overload below takes an explicit width and height,
     * which the identify popups use to span the full width.
     */
    public PopupWindow createPopupWindow(int resource, boolean focusable,
                                         boolean touchable,
                                         boolean outsideTouchable) {
        View v = inflater.inflate(resource, null);
        final PopupWindow win = new PopupWindow(v,
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        win.setFocusable(focusable);
        win.setTouchable(touchable);
        win.setOutsideTouchable(outsideTouchable);
        win.setBackgroundDrawable(new BitmapDrawable());

        return win;
    }

    public PopupWindow createPopupWindow(int resource, boolean focusable,
                                         boolean touchable,
                                         boolean outsideTouchable, int width, int height) {
        View v = inflater.inflate(resource, null);
        final PopupWindow win = new PopupWindow(v, width, height);
        win.setFocusable(focusable);
        win.setTouchable(touchable);
        win.setOutsideTouchable(outsideTouchable);
        win.setBackgroundDrawable(new BitmapDrawable());
        return win;
    }

    /**
     * Removes the measured shape and hides the result popup; popupMeasure is kept so the next
     * measure call shows the same popup again.
     */
    public final void closeMeasure() {
        if (measureGraphicLayer != null) {
            map.removeLayer(measureGraphicLayer);
            measureGraphicLayer = null;
        }
        popupMeasure.dismiss();
    }

    /**
     * Removes only the drawn shape; because measureGraphicLayer is null again, the next measure
     * tap starts a new path.
     */
    public final void clearMeasure() {
        if (measureGraphicLayer != null) {
            map.removeLayer(measureGraphicLayer);
            measureGraphicLayer = null;
        }
    }

    private void singleTap(float x, float y) {
        // Any tap clears the analysis flag, so a pending analysis request does not carry over past
        // a tap.
        isanlyse = false;
        Point mapPoint = map.toMapPoint(x, y);
        // Both insert modes hand the converted map point to insertPointHandler unchanged.
        if (mapSingleTaps == MapSingleTaps.InsertPoint) {
            insertPointHandler.singleTap(mapPoint);
        } else if (mapSingleTaps == MapSingleTaps.InsertMakePlanPoint) {
            insertPointHandler.singleTap(mapPoint);
        } else if (mapSingleTaps == MapSingleTaps.Measure) {
            if (measurType == MeasureType.MeasureLength) {
                // The first length tap starts the path and adds the layer; later taps extend the
                // same Polyline and add one more graphic of it, so the layer gains one line
                // graphic per tap.
                if (measureGraphicLayer == null) {
                    measureGraphicLayer = new GraphicsLayer();
                    measurePolyline = new Polyline();
                    measurePolyline.startPath(mapPoint);
                    measureGraphicLayer.addGraphic(new Graphic(
                            measurePolyline,
                            lineSymbol));
                    map.addLayer(measureGraphicLayer);
                } else {
                    measurePolyline.lineTo(mapPoint);
                    measureGraphicLayer.addGraphic(new Graphic(
                            measurePolyline,
                            lineSymbol));
                }
                // Each tap also leaves a red circle marker at the tapped point.
                measureGraphicLayer.addGraphic(new Graphic(mapPoint,
                        markerSymbol));
            } else if (measurType == MeasureType.MeasureArea) {
                // The first area tap draws the one-point polygon with the line symbol; each later
                // tap removes the previous polygon graphic by polygonIndex and adds the grown
                // polygon with the fill symbol, so only one polygon graphic remains.
                if (measureGraphicLayer == null) {
                    measureGraphicLayer = new GraphicsLayer();
                    measurePolygon = new Polygon();
                    measurePolygon.startPath(mapPoint);
                    polygonIndex = measureGraphicLayer.addGraphic(new Graphic(
                            measurePolygon,
                            lineSymbol));
                    map.addLayer(measureGraphicLayer);
                } else {
                    measurePolygon.lineTo(mapPoint);
                    measureGraphicLayer.removeGraphic(polygonIndex);
                    polygonIndex = measureGraphicLayer.addGraphic(new Graphic(
                            measurePolygon,
                            sketchFillSymbol()));
                }
                measureGraphicLayer.addGraphic(new Graphic(mapPoint,
                        markerSymbol));
            }
            // The readout is recalculated from the whole shape after every tap.
            showMeasureResult();
        } else {
            // Outside any mode the tap goes to PollingMapManager with the raw screen coordinates,
            // not the map point.
            pmm.onSingleTap(x, y);
        }
    }

    private void showMeasureResult() {
        if (measurType == MeasureType.MeasureLength) {
            clacLength();
        } else if (measurType == MeasureType.MeasureArea) {
            calcArea();
        }
    }

    /**
     * Length comes from calculateLength2D in map units and is shown with two decimals beside the
     * metre label, or as an empty value when it is 0; without the result popup it goes to a toast.
     * Example: taps at (0,0), (3,4), (3,10) give 5 + 6 = 11, shown as 11.00.
     */
    private void clacLength() {
        double totalLen = 0.00;
        String totalLenStr = "";
        if (measurePolyline != null) {
            totalLen = measurePolyline.calculateLength2D();
        }
        if (popupMeasure != null) {
            if (textViewMeasureInfo != null) {
                textViewMeasureInfo.setText(R.string.text_view_map_measure);
                if (totalLen > 0) {
                    totalLenStr = String.format("%.2f", totalLen);
                } else {
                    totalLenStr = "";
                }
            }
            if (textViewMeasureValue != null) {
                textViewMeasureValue.setText(totalLenStr);
            }
            if (textViewMeasureUnit != null) {
                textViewMeasureUnit.setText(R.string.text_view_map_measure_m);
            }
        } else {
            app.showMessage(this, "测量长度为:" + totalLen + "米", Toast.LENGTH_LONG);
        }

    }

    /**
     * Math.abs is taken because calculateArea2D can return a negative value depending on the
     * direction the points were tapped. 0.0015 and 0.0001 turn square metres into mu and hectares,
     * the units named in the text: 10000 m² reads 10000.00, 15.00 and 1.00.
     */
    private void calcArea() {
        double area = 0.00;
        String areaStr = "";
        String muStr = "";
        String gqStr = "";
        if (measurePolygon != null) {
            area = Math.abs(measurePolygon.calculateArea2D());
            if (area > 0) {
                areaStr = String.format("%.2f", area);
            } else {
                areaStr = "";
            }
            if (0.0015 * area > 0) {
                muStr = String.format("%.2f", 0.0015 * area);
            } else {
                muStr = "";
            }
            if (0.0001 * area > 0) {
                gqStr = String.format("%.2f", 0.0001 * area);
            } else {
                gqStr = "";
            }
        }
        // With the popup the whole sentence goes into the unit view and the other two views are
        // blanked; without it a toast shows square metres only.
        if (popupMeasure != null) {
            if (textViewMeasureInfo != null) {
                textViewMeasureInfo.setText("");
            }
            if (textViewMeasureValue != null) {
                textViewMeasureValue.setText("");
            }
            if (textViewMeasureUnit != null) {
                String result = "测量面积为" + areaStr + "平方米," + muStr + "亩," + gqStr + "公顷";
                textViewMeasureUnit.setText(result);
            }
        } else {
            app.showMessage(this, "测量面积为:" + area + "平方米", Toast.LENGTH_LONG);
        }
    }

    /**
     * Builds the measure result popup and keeps its three text views, which clacLength, calcArea
     * and switchMeasureContent write to; they stay null until this has run once.
     */
    public PopupWindow createPopupWindow2(int resource, boolean focusable,
                                          boolean touchable,
                                          boolean outsideTouchable) {
        View v = inflater.inflate(resource, null);
        final PopupWindow win = new PopupWindow(v,
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        win.setFocusable(focusable);
        win.setTouchable(touchable);
        win.setOutsideTouchable(outsideTouchable);
        win.setBackgroundDrawable(new BitmapDrawable());
        textViewMeasureInfo = (TextView) v.findViewById(R.id.textViewMeasureInfo);
        textViewMeasureValue = (TextView) v.findViewById(R.id.textViewMeasureValue);
        textViewMeasureUnit = (TextView) v.findViewById(R.id.textViewMeasureUnit);
        return win;
    }

    public PollingTask getCurrentTask() {
        return currentTask;
    }

    public MakePollingPlans getCurrentMakePlan() {
        return currentMakePlan;
    }

    /**
     * null clears the task and hides the menu through reset. A different task is refused only
     * while the current one has Executing status; passing the same object again, or replacing a
     * task that is not executing, just stores it.
     */
    public void setCurrentTask(PollingTask currentTask) throws Exception {
        if (currentTask == null) {
            this.reset();
        } else if (this.currentTask != null
                && this.currentTask != currentTask
                && this.currentTask.getStatus() == PollingStates.Executing
                .getValue()) {
            throw new Exception("currentTask is stilling running!");
        } else {
            this.currentTask = currentTask;
            Log.v(TAG, "setCurrentTask " + currentTask.getName());
        }

    }

    /**
     * null clears the plan and hides the menu. Passing the plan that is already current throws,
     * whatever its status; any other plan replaces the current one.
     */
    public void setCurrentMakePlanTask(MakePollingPlans currentMakePlan) throws Exception {
        if (currentMakePlan == null) {
            this.currentMakePlan = null;
            menusEnum = MenusEnum.hideAll;
            this.invalidateOptionsMenu();
        } else if (this.currentMakePlan == currentMakePlan) {
            throw new Exception("currentTask is stilling running!");
        } else {
            this.currentMakePlan = currentMakePlan;
            Log.v(TAG, "setCurrentMakePlanTask " + currentMakePlan.getName());
        }

    }

    /**
     * Static, so the route layer and its visibility flag are shared by every instance of this
     * activity; onCreate replaces the layer each time.
     */
    public static GraphicsLayer myLouteLayer;

    public static boolean myLouteLayerVisible = false;

    public Polyline myLoutePoly;

    /**
     * Recreates the route polyline and layer if endLouteRecord has nulled them, then adds the
     * layer to the map and marks it visible.
     */
    public void startLouteRecord() {
        if (myLoutePoly == null) {
            myLoutePoly = new Polyline();
        }
        if (myLouteLayer == null) {
            myLouteLayer = new GraphicsLayer();
        }
        this.map.addLayer(myLouteLayer);
        myLouteLayerVisible = true;
    }

    /**
     * Empties and removes the route layer and nulls both fields, so the next startLouteRecord
     * builds new ones; both fields are used without a null check, so a startLouteRecord must come
     * first.
     */
    public void endLouteRecord() {
        myLoutePoly.reverseAllPaths();
        myLoutePoly = null;
        myLouteLayer.removeAll();
        this.map.removeLayer(myLouteLayer);
        myLouteLayer = null;
        myLouteLayerVisible = false;
    }

    /**
     * Does nothing without a current task. Otherwise it shows the task graphics, starts the route,
     * marks and saves the task as Executing, reloads its points from PollingDao, fits the map to
     * them and rebuilds the menu in showResume form.
     */
    public void startCurrentTask() {
        if (currentTask != null) {
                pmm.addGraphicsLayer();
            this.startLouteRecord();
            Log.v(TAG, "resumeCurrentTask " + currentTask.getName());
            menusEnum = MenusEnum.showResume;
            currentTask.setStatus(PollingStates.Executing.getValue());
            PollingDao.savePolling(currentTask);
            if (ppManager == null) {
                ppManager = new PollingPointManager(this);
            }
            List<PollingPoint> items = PollingDao.findPollingPoint(currentTask.getId());
            currentTask.setItems(items);

            // grow the extent so that it covers every point of the task
            Envelope env = null;
            for (PollingPoint pt : items) {
                if (pt != null && pt.getPtGeo() != null) {
                    if (env == null) {
                        // The first point's envelope is copied so that widening env leaves that
                        // point's own geometry unchanged.
                        env = (Envelope) pt.getPtGeo().copy();
                    } else {
                        // Each side only grows: point extents x 0..2, y 0..1 and x 1..5, y -1..0
                        // give x 0..5, y -1..1. Without any point geometry env stays null and the
                        // extent is left alone.
                        if (pt.getPtGeo().getXMax() > env.getXMax()) {
                            env.setXMax(pt.getPtGeo().getXMax());
                        }
                        if (pt.getPtGeo().getYMax() > env.getYMax()) {
                            env.setYMax(pt.getPtGeo().getYMax());
                        }
                        if (pt.getPtGeo().getXMin() < env.getXMin()) {
                            env.setXMin(pt.getPtGeo().getXMin());
                        }
                        if (pt.getPtGeo().getYMin() < env.getYMin()) {
                            env.setYMin(pt.getPtGeo().getYMin());
                        }
                    }
                }
            }
            if (env != null) {
                map.getMap().setExtent(env);
            }
            // Tracks are shown only for tasks with a non-empty OlId; pause and complete remove
            // them under the same test.
            if (currentTask.getOlId() != null && !"".equals(currentTask.getOlId())) {
                this.showTracks();
            }
            this.showXcds();
            // Rebuilds the menu, which onPrepareOptionsMenu now draws as showResume.
            this.invalidateOptionsMenu();
            Log.v(TAG, "startCurrentTask " + currentTask.getName());
        }
    }

    /**
     * Does nothing once the status is Paused, so the calls from onPause, measure and long press do
     * not save a paused task again.
     */
    public void pauseCurrentTask() {
        if (currentTask != null && currentTask.getStatus() != PollingStates.Paused.getValue()) {
            menusEnum = MenusEnum.showPause;
            // The GPS track is stored into the task before the task itself is saved.
            app.saveGPSRecord(currentTask);
            if (mapSingleTaps == MapSingleTaps.InsertPoint) {
                this.insertPointHandler.doInsertPointCancel();
            }
            // savePausedTask sets the status to Paused before saving; graphics, tracks and route
            // are removed and the menu rebuilt only when the save succeeds, otherwise a message is
            // shown.
            boolean flag = this.savePausedTask(currentTask);
            if (flag) {
                if (currentTask.getOlId() != null && !"".equals(currentTask.getOlId())) {
                    this.removeTracks();
                }
                this.removeXcds();
                pmm.removeGraphicsLayer();
                this.endLouteRecord();
                this.invalidateOptionsMenu();
            } else {
                app.showMessage(this, "暂停任务失败！");
            }
            Log.v(TAG, "pauseCurrentTask  " + flag);
        }
    }

    /**
     * Refuses a task without points. Otherwise it marks it CompleteUnReport, saves the GPS track
     * and the task with an end time, and on success clears the map, drops the task and opens the
     * report page; on failure the status goes back to Executing.
     */
    public void completeCurrentTask() {
        if (currentTask != null) {
            List<PollingPoint> xcds = currentTask.getItems();
            if (xcds == null || xcds.size() == 0) {
                app.showMessage(this, "当前任务没有插入巡查点,无法保存！");
            } else {
                currentTask.setStatus(PollingStates.CompleteUnReport.getValue());
                app.saveGPSRecord(currentTask);
                boolean flag = this.saveCompleteTask(currentTask);
                if (flag) {
                    try {
                        if (currentTask.getOlId() != null
                                && !"".equals(currentTask.getOlId())) {
                            this.removeTracks();
                        }
                        this.removeXcds();
                        pmm.removeGraphicsLayer();
                        this.endLouteRecord();
                        // setCurrentTask(null) resets the task and menu; its declared Exception
                        // cannot come from the null path but still requires the catch.
                        this.setCurrentTask(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    this.toPollingTaskReportPage();
                } else {
                    app.showMessage(this, "保存完成任务至本地失败！请检查日志文件！");
                    currentTask.setStatus(PollingStates.Executing.getValue());
                }
            }
        }
    }

    /**
     * Follows startCurrentTask for the plan, but without route recording or a status save; points
     * come from PollingPointManager and the menu switches to showMakePlanPoint.
     */
    public void startMakePlanTask() {
        if (currentMakePlan != null) {
            pmm.addGraphicsLayer();
            Log.v(TAG, "resumeCurrentMakePlan" + currentMakePlan.getName());
            menusEnum = MenusEnum.showMakePlanPoint;
            currentMakePlan.setStatus(PollingStates.Executing.getValue());
            if (ppManager == null) {
                ppManager = new PollingPointManager(this);
            }
            List<MakePlanPoint> items = ppManager.findMakePlanPoint(currentMakePlan.getId());
            currentMakePlan.setInspectPoints(items);

            Envelope env = null;
            for (MakePlanPoint pt : items) {
                if (pt != null) {
                    if (env == null) {
                        env = pt.getPtGeo();
                    } else {
                        if (pt.getPtGeo().getXMax() > env.getXMax()) {
                            env.setXMax(pt.getPtGeo().getXMax());
                        }
                        if (pt.getPtGeo().getYMax() > env.getYMax()) {
                            env.setYMax(pt.getPtGeo().getYMax());
                        }
                        if (pt.getPtGeo().getXMin() < env.getXMin()) {
                            env.setXMin(pt.getPtGeo().getXMin());
                        }
                        if (pt.getPtGeo().getYMin() < env.getYMin()) {
                            env.setYMin(pt.getPtGeo().getYMin());
                        }
                    }
                }
            }
            if (env != null) {
                map.getMap().setExtent(env);
            }
            this.showMakePlanPoint();
            this.invalidateOptionsMenu();
            Log.v(TAG, "startCurrentMakePlan " + currentMakePlan.getName());
        }
    }

    /**
     * Same pattern as pauseCurrentTask: skip when already Paused, cancel an open plan insert,
     * save, and remove the plan graphics and rebuild the menu only on success.
     */
    public void pauseMakePlanTask() {
        if (currentMakePlan != null && currentMakePlan.getStatus() != PollingStates.Paused.getValue()) {
            menusEnum = MenusEnum.showStartMakePlan;
            if (mapSingleTaps == MapSingleTaps.InsertMakePlanPoint) {
                this.insertPointHandler.doInsertPointCancel();
            }
            boolean flag = this.savePausedMakePlan(currentMakePlan);
            if (flag) {
                this.removeMakePlanPoint();
                pmm.removeGraphicsLayer();
                this.invalidateOptionsMenu();
            } else {
                app.showMessage(this, "暂停任务失败！");
            }
            Log.v(TAG, "pauseCurrentMakePlan " + flag);
        }
    }

    /**
     * Needs at least one plan point; on a successful save it clears the map and the current plan
     * and opens the plan page, otherwise it restores Executing status.
     */
    public void completeMakePlanTask() {
        if (currentMakePlan != null) {
            List<MakePlanPoint> xcds = currentMakePlan.getInspectPoints();
            if (xcds == null || xcds.size() == 0) {
                app.showMessage(this, "当前任务没有插入巡查计划点,无法保存！");
            } else {
                currentMakePlan.setStatus(PollingStates.CompleteUnReport.getValue());
                boolean flag = this.saveCompleteMakePlan(currentMakePlan);
                if (flag) {
                    try {
                        this.removeMakePlanPoint();
                        pmm.removeGraphicsLayer();
                        this.setCurrentMakePlanTask(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Intent intent = new Intent(this, PollingTaskPlanActivity.class);
                    startActivity(intent);
                } else {
                    app.showMessage(this, "保存制定计划任务至本地失败！请检查日志文件！");
                    currentMakePlan.setStatus(PollingStates.Executing.getValue());
                }
            }
        }
    }

    /**
     * Used by setCurrentTask(null); currentMakePlan is left untouched.
     */
    private void reset() {
        currentTask = null;
        menusEnum = MenusEnum.hideAll;
        this.invalidateOptionsMenu();
    }

    /**
     * On an emulator only a message is shown; on a device PollingMapManager draws the tracks.
     * removeTracks below follows the same split.
     */
    private void showTracks() {
        if (app.isEmulator()) {
            app.showMessage(this, "显示巡查路线！");
        } else {
            pmm.showTracks();
        }
    }

    private void removeTracks() {
        if (app.isEmulator()) {
            app.showMessage(this, "移除巡查路线！");
        } else {
            pmm.removeTracks();
        }
    }

    private void showXcds() {
        pmm.showXcds();
    }

    private void removeXcds() {
        pmm.removeXcds();
    }

    private void showMakePlanPoint() {
        pmm.showMakePlanPoint();
    }

    private void removeMakePlanPoint() {
        pmm.removeMakePlanPoint();
    }

    public PollingMapManager getPMM() {
        return this.pmm;
    }

    /**
     * Stamps the end time before PollingDao.completeTask saves the task; the caller has already
     * set the status.
     */
    private boolean saveCompleteTask(PollingTask currentTask) {
        currentTask.setEndTime(DateUtil.getDateNow());
        return PollingDao.completeTask(currentTask);
    }

    /**
     * Sets Paused before saving so the saved record carries the new status.
     */
    private boolean savePausedTask(PollingTask currentTask) {
        currentTask.setStatus(PollingStates.Paused.getValue());
        return PollingDao.pausePolling(currentTask);

    }
    private boolean saveCompleteMakePlan(MakePollingPlans currentMakePlan) {
        return pollingManager.completeMakePlan(currentMakePlan);
    }

    private boolean savePausedMakePlan(MakePollingPlans currentMakePlan) {
        currentMakePlan.setStatus(PollingStates.Paused.getValue());
        return pollingManager.pauseMakePlan(currentMakePlan);

    }

    public void save() {
    }

    private void toPollingTaskReportPage() {
        Intent intent = new Intent(this, PollingTaskReportActivity.class);
        startActivity(intent);
    }

    /**
     * Called through Statable on network changes; it only warns when the state is not CONNECTED
     * and turns nothing off itself.
     */
    @Override
    public void onStateChange() {
        if (app.getState() != NetworkInfo.State.CONNECTED) {
            app.showMessage(this, "网络出现异常！部分功能无法使用！");
        }
    }

    /**
     * Builds the handler on demand when onCreate could not, then starts the insert flow.
     */
    public void doInsertPoint() {
        if (insertPointHandler == null) {
            try {
                insertPointHandler = new InsertPointHandler(this);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        insertPointHandler.doInsertPoint();
    }

    private void hideInsertPointMI() {
        mi_polling_insertPoint.setVisible(false);
    }

    /**
     * Picks the plan insert item once the plan menu has been built (mi_make_finishPlan set),
     * otherwise the task insert item.
     */
    public void showInsertPointMI() {
        if (mi_make_finishPlan != null) {
            mi_make_insertPlanPoint.setVisible(true);
        } else {
            mi_polling_insertPoint.setVisible(true);
        }
    }

    /**
     * The three overloads pass online identify results, feature sets or feature results to
     * insertPointHandler with taskIndex, detail and dataSource unchanged.
     */
    public void onSearchInsertResult(IdentifyResult[] result) {
        insertPointHandler.onSearchInsertResult(result);
    }

    public void onSearchInsertResult(FeatureSet result, int taskIndex, Map detail, int dataSource) {
        insertPointHandler.onSearchInsertResult(result, taskIndex, detail, dataSource);
    }

    public void onSearchInsertResult(FeatureResult result, int taskIndex, Map detail, int dataSource) {
        insertPointHandler.onSearchInsertResult(result, taskIndex, detail, dataSource);
    }

    public void hideActionBar() {
        this.getActionBar().hide();
    }

    public void showActionBar() {
        this.getActionBar().show();
    }

    /**
     * Sends the point both by id and as an object, plus the action type as its enum name; the
     * return comes back to onActivityResult under ACTIVITY_RESULT.
     */
    public void toPollingPointPage(PollingPoint ppoint, PollingPointActivity.PointPageActionType actionType) {
        Intent intent = new Intent(this, PollingPointActivity.class);
        intent.putExtra("actionType", actionType.toString());
        Log.v(TAG, "toPollingPointPage actionType:" + actionType.toString());
        intent.putExtra("PollingPoint", ppoint.getId());
        intent.putExtra("PollingPointOb", ppoint);
        startActivityForResult(intent, ACTIVITY_RESULT);
    }

    /**
     * Uses the same request code as the task point page, so returning from here also queues
     * StartCurrentTask in onActivityResult.
     */
    public void toMakePlanPointPage(MakePlanPoint mppoint, PollingPointActivity.PointPageActionType actionType) {
        Intent intent = new Intent(this, MakePlanPointActivity.class);
        intent.putExtra("actionType", actionType.toString());
        Log.v(TAG, "toMakePlanPointPage actionType:" + actionType.toString());
        intent.putExtra("MakePlanPoint", mppoint);
        startActivityForResult(intent, ACTIVITY_RESULT);
    }

    private void toMapPropertySearch() {

    }


    public void showTaskPointList() {
        this.pmm.showTaskPointList();
    }

    /**
     * Builds the result popup and its handlers only when none is open; later calls only add layer
     * names not yet in the spinner. The map controls move by 80 first, and closePopWin moves them
     * back.
     */
    public void showIdentifyresults() {
        int offsetY = 80;
        map.resetUIPosition(offsetY);
        if (this.popup_identify == null) {
            popup_identify = this.createPopupWindow(R.layout.popup_identify_result, false, true, false, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            popup_identify.showAtLocation(layout, Gravity.BOTTOM, 0, 0);
            ImageButton ibtn_closepopup = (ImageButton) popup_identify.getContentView().findViewById(R.id.ibtn_closepopup);
            ibtn_closepopup.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    closePopWin();
                }
            });
            mSpinner = (Spinner) popup_identify.getContentView().findViewById(R.id.spn_identifylayername);
            identiadapter = new ArrayAdapter<String>(this, R.layout.item_spinner);
            identiadapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

            mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView,
                        View view, int position, long id) {
                    selectedItemClick(parentView, view, position, id);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            ibtn_preresult = (ImageButton) popup_identify.getContentView().findViewById(R.id.ibtn_preresult);
            ibtn_preresult.setOnClickListener(new View.OnClickListener() {

                // Stepping before the first result clamps back to 0 and redraws nothing; otherwise
                // the old highlight is cleared and the previous result shown.
                @Override
                public void onClick(View v) {
                    identifyIndex--;
                    if (identifyIndex < 0) {
                        identifyIndex = 0;
                    } else {
                        MapOprations.CleanGcsfromGclayer(map.getMap());
                        showIdentifyItemInfo((IdentifyResult) selectedlist.get(identifyIndex));
                    }
                }
            });
            ibtn_nextresult = (ImageButton) popup_identify.getContentView().findViewById(R.id.ibtn_nextresult);
            ibtn_nextresult.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Example with 3 results: from index 2 a press makes it 3, which clamps back
                    // to 2 with no redraw.
                    identifyIndex++;
                    if (identifyIndex > selectedlist.size() - 1) {
                        identifyIndex = selectedlist.size() - 1;
                    } else {
                        MapOprations.CleanGcsfromGclayer(map.getMap());
                        showIdentifyItemInfo((IdentifyResult) selectedlist.get(identifyIndex));
                    }
                }
            });
            TableRow tr_inforow = (TableRow) popup_identify.getContentView().findViewById(R.id.tr_inforow);
            tr_inforow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With isanlyse set the row opens the analysis page for the current result
                    // once and clears the flag; otherwise it opens the detail page.
                    if (isanlyse) {
                        isanlyse = false;
                        if (selectedlist.size() > 0) {
                            identifyinfo = (IdentifyResult) (selectedlist.get(identifyIndex));
                            if (identifyinfo != null) {
                                Intent intent = new Intent(GisApplication.getCurrent().getMainActivity(), AnalyseActivity.class);
                                intent.putExtra("analyse", identifyinfo);
                                startActivity(intent);
                            }
                        }
                    } else {
                        detailInfo();
                    }
                }
            });
            Button btn_info = (Button) popup_identify.getContentView().findViewById(R.id.btn_resultinfo);
            // Same action as the info row above.
            btn_info.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (isanlyse) {
                        isanlyse = false;
                        if (selectedlist.size() > 0) {
                            identifyinfo = (IdentifyResult) (selectedlist.get(identifyIndex));
                            if (identifyinfo != null) {
                                Intent intent = new Intent(GisApplication.getCurrent().getMainActivity(), AnalyseActivity.class);
                                intent.putExtra("analyse", identifyinfo);
                                startActivity(intent);
                            }
                        }
                    } else {
                        detailInfo();
                    }
                }
            });

        }
        for (IdentifyResult identi : identifylist) {
            if (identi != null) {
                String layername = identi.getLayerName();
                // getPosition returns -1 for a name not listed yet, so each layer name appears
                // once however many results it has; the test is case-sensitive.
                if (identiadapter.getPosition(layername) == -1) {
                    identiadapter.add(layername);
                }
            }
        }
        // The adapter is attached only once it holds names; choosing an entry then fills
        // selectedlist through selectedItemClick.
        if (mSpinner != null && !identiadapter.isEmpty()) {
            mSpinner.setAdapter(identiadapter);
        }

    }

    /**
     * Same popup as showIdentifyresults but for offline Feature results, keyed by their layerName
     * attribute; analysis is refused with a toast in this mode.
     */
    public void showIdentifyOfflineResults() {
        int offsetY = 80;
        map.resetUIPosition(offsetY);
        if (this.popup_identify == null) {
            popup_identify = this.createPopupWindow(R.layout.popup_identify_result, false, true, false, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            popup_identify.showAtLocation(layout, Gravity.BOTTOM, 0, 0);
            ImageButton ibtn_closepopup = (ImageButton) popup_identify.getContentView().findViewById(R.id.ibtn_closepopup);
            ibtn_closepopup.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    closePopWin();
                }
            });
            mSpinner = (Spinner) popup_identify.getContentView().findViewById(R.id.spn_identifylayername);
            identiadapter = new ArrayAdapter<String>(this, R.layout.item_spinner);
            identiadapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

            mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView,
                        View view, int position, long id) {
                    selectedOfflineItemClick(parentView, view, position, id);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            ibtn_preresult = (ImageButton) popup_identify.getContentView().findViewById(R.id.ibtn_preresult);
            ibtn_preresult.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    identifyIndex--;
                    if (identifyIndex < 0) {
                        identifyIndex = 0;
                    } else {
                        MapOprations.CleanGcsfromGclayer(map.getMap());
                        showIdentifyOfflineItemInfo((Feature) selectedlist.get(identifyIndex));
                    }
                }
            });
            ibtn_nextresult = (ImageButton) popup_identify.getContentView().findViewById(R.id.ibtn_nextresult);
            ibtn_nextresult.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    identifyIndex++;
                    if (identifyIndex > selectedlist.size() - 1) {
                        identifyIndex = selectedlist.size() - 1;
                    } else {
                        MapOprations.CleanGcsfromGclayer(map.getMap());
                        showIdentifyOfflineItemInfo((Feature) selectedlist.get(identifyIndex));
                    }
                }
            });
            TableRow tr_inforow = (TableRow) popup_identify.getContentView().findViewById(R.id.tr_inforow);
            tr_inforow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isanlyse) {
                        Toast.makeText(MainActivity.this, "离线模式无法分析", Toast.LENGTH_SHORT).show();

                    } else {
                        OfflineDetailInfo();
                    }
                }
            });
            Button btn_info = (Button) popup_identify.getContentView().findViewById(R.id.btn_resultinfo);
            btn_info.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (isanlyse) {
                        Toast.makeText(MainActivity.this, "离线模式无法分析", Toast.LENGTH_SHORT).show();
                    } else {
                        OfflineDetailInfo();
                    }
                }
            });

        }
        for (Feature identi : identifyOfflineList) {
            if (identi != null) {
                // layerName is the attribute onOfflineIdentifyPostExecute added to each feature.
                String layername = (String) identi.getAttributes().get("layerName");
                if (identiadapter.getPosition(layername) == -1) {
                    identiadapter.add(layername);
                }
            }
        }
        if (mSpinner != null && !identiadapter.isEmpty()) {
            mSpinner.setAdapter(identiadapter);

        }

    }

    int identifyIndex = 0;

    /**
     * Clears every piece of identify state regardless of what was selected, unlike ResetIdentify,
     * and puts the map controls back at map.offsetY.
     */
    private void closePopWin() {
        map.resetUIPosition(map.offsetY);
        popup_identify.dismiss();
        popup_identify = null;
        identifyinfo = null;
        identifylist.clear();
        idenfityOfflineInfo = null;
        identifyOfflineList.clear();
        identiadapter = null;
        mSpinner = null;
        selectedlist.clear();
        identifyIndex = 0;
        MapOprations.CleanGcsfromGclayer(map.getMap());
    }

    /**
     * Opens the detail page for the result at identifyIndex, passing its attributes and the result
     * itself; does nothing while selectedlist is empty.
     */
    private void detailInfo() {
        if (selectedlist.size() > 0) {
            identifyinfo = (IdentifyResult) (selectedlist.get(identifyIndex));
            if (identifyinfo != null) {
                Intent intent = new Intent(this, IdentifyViewActivity.class);
                intent.putExtra("attribute", (HashMap) identifyinfo.getAttributes());
                intent.putExtra("identity", identifyinfo);
                startActivity(intent);
            }
        }
    }

    /**
     * Passes only the attributes, which include the added layerName and displayName keys.
     */
    private void OfflineDetailInfo() {
        if (selectedlist.size() > 0) {
            idenfityOfflineInfo = (Feature) (selectedlist.get(identifyIndex));
            if (idenfityOfflineInfo != null) {
                Intent intent = new Intent(this, IdentifyViewActivity.class);
                intent.putExtra("attribute", (HashMap) idenfityOfflineInfo.getAttributes());
                startActivity(intent);
            }
        }
    }

    /**
     * Filters identifylist to the picked layer, names compared case-insensitively after trimming,
     * resets paging to the first result and shows it. Every spinner name came from a result, so at
     * least one matches and index 0 exists; the paging buttons are enabled only for two or more
     * results.
     */
    private void selectedItemClick(AdapterView<?> parentView, View view,
            int position, long id) {
        if (parentView != null) {
            identifyIndex = 0;
            String layerName = parentView.getItemAtPosition(position).toString();
            if (layerName != null && selectedlist != null) {
                selectedlist.clear();
                for (IdentifyResult identi : identifylist) {
                    if (identi != null
                            && identi.getLayerName().equalsIgnoreCase(
                            layerName.trim().toString())) {
                        selectedlist.add(identi);
                    }
                }
                if (selectedlist.size() <= 1) {
                    ibtn_nextresult.setEnabled(false);
                    ibtn_preresult.setEnabled(false);
                } else {
                    ibtn_nextresult.setEnabled(true);
                    ibtn_preresult.setEnabled(true);
                }
                TextView txv_resultcount = (TextView) popup_identify
                        .getContentView().findViewById(R.id.txv_resultcount);
                txv_resultcount.setText(String.valueOf(selectedlist.size()));
                identifyinfo = (IdentifyResult) (selectedlist
                        .get(identifyIndex));
                MapOprations.CleanGcsfromGclayer(map.getMap());
                showIdentifyItemInfo(identifyinfo);
            }
        }
    }

    /**
     * Same steps as selectedItemClick for offline features, matched on their layerName attribute.
     */
    private void selectedOfflineItemClick(AdapterView<?> parentView, View view,
            int position, long id) {
        if (parentView != null) {
            identifyIndex = 0;
            String layerName = parentView.getItemAtPosition(position).toString();
            if (layerName != null && selectedlist != null) {
                selectedlist.clear();
                for (Feature feature : identifyOfflineList) {
                    if (feature != null
                            && (feature.getAttributes().get("layerName")
                            .toString()).equalsIgnoreCase(
                            layerName.trim().toString())) {
                        selectedlist.add(feature);
                    }
                }
                if (selectedlist.size() <= 1) {
                    ibtn_nextresult.setEnabled(false);
                    ibtn_preresult.setEnabled(false);
                } else {
                    ibtn_nextresult.setEnabled(true);
                    ibtn_preresult.setEnabled(true);
                }
                TextView txv_resultcount = (TextView) popup_identify
                        .getContentView().findViewById(R.id.txv_resultcount);
                txv_resultcount.setText(String.valueOf(selectedlist.size()));
                idenfityOfflineInfo = (Feature) (selectedlist
                        .get(identifyIndex));
                MapOprations.CleanGcsfromGclayer(map.getMap());
                showIdentifyOfflineItemInfo(idenfityOfflineInfo);
            }
        }
    }

    /**
     * The displayName attribute names the field to show. If that field is missing or empty,
     * OBJECTID is shown, then layerName.
     */
    private void showIdentifyOfflineItemInfo(Feature feature) {
        if (feature != null) {
            TextView txt_identifyitemname = (TextView) popup_identify
                    .getContentView().findViewById(R.id.txt_identifyitemname);
            txt_identifyitemname.setText(feature.getAttributes().get("displayName").toString());
            TextView txt_identifyiteminfo = (TextView) popup_identify
                    .getContentView().findViewById(R.id.txt_identifyiteminfo);
            String fieldvalue;
            if (feature.getAttributes().get(feature.getAttributes().get("displayName").toString()) != null) {
                fieldvalue = feature.getAttributes().get(feature.getAttributes().get("displayName").toString()).toString();
            } else if (feature.getAttributes().get("OBJECTID") != null) {
                fieldvalue = feature.getAttributes().get("OBJECTID").toString();
            } else {
                fieldvalue = feature.getAttributes().get("layerName").toString();
            }
            txt_identifyiteminfo.setText(fieldvalue);
            MapOprations.HightShowGraphic(feature, map.getMap(), getBaseContext());
        }

    }

    /**
     * The title is the display field name; the body shows that field's value, else OBJECTID, else
     * the layer name, and the result is then highlighted on the map.
     */
    private void showIdentifyItemInfo(IdentifyResult identifyinfo) {
        if (identifyinfo != null) {
            TextView txt_identifyitemname = (TextView) popup_identify
                    .getContentView().findViewById(R.id.txt_identifyitemname);
            txt_identifyitemname.setText(identifyinfo.getDisplayFieldName());
            TextView txt_identifyiteminfo = (TextView) popup_identify
                    .getContentView().findViewById(R.id.txt_identifyiteminfo);
            String fieldvalue;
            if (identifyinfo.getAttributes().get(
                    identifyinfo.getDisplayFieldName()) != null) {
                fieldvalue = identifyinfo.getAttributes()
                        .get(identifyinfo.getDisplayFieldName()).toString();
            } else if (identifyinfo.getAttributes().get("OBJECTID") != null) {
                fieldvalue = identifyinfo.getAttributes().get("OBJECTID")
                        .toString();
            } else {
                fieldvalue = identifyinfo.getLayerName();
            }
            txt_identifyiteminfo.setText(fieldvalue);
            MapOprations.HightShowGraphic(identifyinfo, map.getMap(),
                    getBaseContext());
        }

    }

    /**
     * Checks run in order: during a point insert only a hint appears, measuring ignores the press,
     * and with no network while offline_model is "false" the query is refused.
     */
    public void LongPressMapEnvent(float x, float y) {
        String offlineModel = getResources().getString(R.string.offline_model);
        if (this.mapSingleTaps == MapSingleTaps.InsertPoint) {
            app.showMessage(getBaseContext(), "当时正在插入巡查点，只需单击巡查点即可。");
        } else if (this.mapSingleTaps == MapSingleTaps.Measure) {
            // no query while measuring
        } else if (app.getState() != NetworkInfo.State.CONNECTED
                && "false".equals(offlineModel)) {
            app.showMessage(getBaseContext(), "离线状态无法查询！");
        } else if (map == null) {
            // nothing to query on
        } else {
            Point mapPoint = map.toMapPoint(x, y);
            map.btnAnalysis.setBackgroundResource(R.drawable.ico_menu_pollingfenxi);
            if (mapPoint != null) {
                // The task is paused and earlier results and highlights are cleared before
                // drawing, so nothing from a previous search mixes with the new one.
                pauseCurrentTask();
                ResetIdentify();
                MapOprations.CleanGcsfromGclayer(map.getMap());
                PictureMarkerSymbol pic = new PictureMarkerSymbol(getResources().getDrawable(R.drawable.ico_xcd));
                // The marker picture is offset by half its height along Y relative to the pressed
                // point.
                pic.setOffsetY(pic.getHeight() / 2.0f);
                Graphic gp = new Graphic(mapPoint, pic);
                // Nothing is searched if MapOprations finds no graphic layer on the map.
                if (MapOprations.getGraphicLayer(map.getMap()) != null) {
                    MapOprations.getGraphicLayer(map.getMap()).addGraphic(gp);
                    List<Layer> searchLayers = new ArrayList<Layer>();
                    for (Layer layer : map.getMap().getLayers()) {
                        // Only layers with a URL are searched; the two named layers, the layer
                        // named gclayer and every GraphicsLayer are left out.
                        if (!StringUtil.isEmpey(layer.getUrl())
                                && !"天地图".equals(layer.getName())
                                && !"天地图注记".equals(layer.getName())
                                && !"gclayer".equals(layer.getName())
                                && !(layer instanceof GraphicsLayer)) {
                            searchLayers.add(layer);
                        }
                    }
                    // The progress dialog opens before the search starts; the completion callbacks
                    // below close it.
                    this.showIdentifyDialog();
                    MapOprations.IdentifyTaskSearch(this, map.getMap(),
                            mapPoint, searchLayers.iterator());
                }
            }
        }
    }

    /**
     * Closes the progress dialog, then either reports that nothing was found or shows the online
     * result popup.
     */
    public void onIdentifyTaskSearchComplete() {
        this.hideIdentifyDialog();
        if (identifylist.isEmpty() || identifylist.size() == 0) {
            app.showMessage(getBaseContext(), "查询结果为空！");
        } else {
            showIdentifyresults();
        }
    }

    public void onIdentifyOfflineTaskSearchComplete() {
        this.hideIdentifyDialog();
        if (identifyOfflineList.isEmpty() || identifyOfflineList.size() == 0) {
            app.showMessage(getBaseContext(), "查询结果为空！");
        } else {
            showIdentifyOfflineResults();
        }
    }

    /**
     * Adds the non-null results of one layer, then hands the same iterator back to
     * MapOprations.IdentifyTaskSearch so the search can go on with the layers it has not yet
     * taken.
     */
    public void onIdentifyPostExecute(IdentifyResult[] results,
            Point identifyPoint, Iterator<Layer> searchLayers) {
        if (results != null) {
            for (int index = 0; index < results.length; index++) {
                if (results[index] != null) {
                    identifylist.add(results[index]);
                }
            }
        }
        MapOprations.IdentifyTaskSearch(this, map.getMap(), identifyPoint,
                searchLayers);
    }

    public void onOfflineIdentifyPostExecute(FeatureResult featureResult,
            String layerName, Point identifyPoint, Iterator<Layer> searchLayers) {
        if (featureResult != null && featureResult.featureCount() > 0) {
            Iterator<Object> featureIterator = featureResult.iterator();
            while (featureIterator.hasNext()) {
                // i counts attributes within this feature only, so each feature without a display
                // field picks its own first key in the map's iteration order.
                int i = 0;
                String displayName = featureResult.getDisplayFieldName();
                Feature feature = (Feature) featureIterator.next();
                Map newAttrs = new HashMap<String, Object>();
                Map<String, Object> oldAttrs = feature.getAttributes();
                for (Object object : oldAttrs.entrySet()) {
                    Map.Entry<String, Object> entry = (Map.Entry<String, Object>) object;
                    newAttrs.put(entry.getKey(), entry.getValue());
                    // without a display field the first attribute is used
                    if ("".equals(displayName) && i == 0) {
                        displayName = entry.getKey();
                    }
                    i++;
                }
                // Added after the copy, so these two keys replace any attributes of the same
                // names.
                newAttrs.put("layerName", layerName);
                newAttrs.put("displayName", displayName);
                // Kept as a Graphic with no symbol, carrying the feature's geometry and the
                // extended attributes.
                Graphic graphic = new Graphic(feature.getGeometry(),
                        null, newAttrs);
                identifyOfflineList.add(graphic);
            }
        }

        MapOprations.IdentifyTaskSearch(this, map.getMap(), identifyPoint,
                searchLayers);
    }

    private ProgressDialog pDialog;

    public void showIdentifyDialog() {

        // Indeterminate and not cancelable; the field is replaced on every call.
        pDialog = ProgressDialog.show(this, "提示", "正在查询，请稍等...", true, false);
    }

    /**
     * Does nothing when no dialog was ever shown or the last one is already closed.
     */
    public void hideIdentifyDialog() {
        if (pDialog != null) {
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }
        }
    }

    /**
     * Runs one IdentifyTask against a single service URL off the UI thread; the task object is
     * created in onPreExecute on the UI thread, together with the progress dialog.
     */
    public class AnalyseIdentifyTask extends
            AsyncTask<IdentifyParameters, Void, IdentifyResult[]> {
        private String searchUrl;
        private IdentifyTask mIdentifyTask;
        private Point identifyPoint;

        public AnalyseIdentifyTask(String url, Point identifypoint) {
            this.searchUrl = url;
            this.identifyPoint = identifypoint;
        }

        @Override
        protected IdentifyResult[] doInBackground(IdentifyParameters... params) {
            IdentifyResult[] results = null;
            if (params != null && params.length > 0) {
                try {
                    // A network or service error is logged with the URL and null is returned.
                    results = mIdentifyTask.execute(params[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.v(TAG, "IdentifyResult:图层[" + this.searchUrl + "]网络访问异常");
                }
            }
            return results;

        }

        @Override
        protected void onPostExecute(IdentifyResult[] results) {
            hideIdentifyDialog();
            // A null array from a failure shows no message; only an empty array reports that
            // nothing was found.
            if (results != null && results.length <= 0) {
                app.showMessage(getBaseContext(), "没有找到相应项目！");
            }

        }

        @Override
        protected void onPreExecute() {
            showIdentifyDialog();
            mIdentifyTask = new IdentifyTask(searchUrl);

        }
    }

    /**
     * Both post through messageHandler, the error variant with code 0 and the plain one with code
     * 1.
     */
    public void showErrorMessage(String errormsg) {
        messageHandler.sendMessage(ProjectHelper.getMessage(0, errormsg));
    }

    public void showMessage(String errormsg) {
        messageHandler.sendMessage(ProjectHelper.getMessage(1, errormsg));
    }

    /**
     * Dismisses the popup only if it is showing. identifylist and identifyOfflineList are emptied
     * only when a current online or offline item is set, while the adapter, spinner, selection and
     * index are always reset.
     */
    public void ResetIdentify() {
        if ((popup_identify != null) && popup_identify.isShowing()) {
            popup_identify.dismiss();
            popup_identify = null;
        }
        if (identifyinfo != null) {

            identifylist.clear();

        }
        identifyinfo = null;
        if (idenfityOfflineInfo != null) {
            identifyOfflineList.clear();
        }
        idenfityOfflineInfo = null;
        identiadapter = null;
        mSpinner = null;
        if (selectedlist != null) {
            selectedlist.clear();
        }
        identifyIndex = 0;
    }

    /**
     * Callers set startMakePlan or ShowMapGraph here; onResume or onWindowFocusChanged then acts
     * on it.
     */
    public void setActivityResume(ActivityResume activityResume) {
        this.activityResume = activityResume;
    }

    /**
     * OnSingleTapListener entry point from the map view.
     */
    public void onSingleTap(float x, float y) {
        this.singleTap(x, y);
    }

    public GisMapView getMap() {
        return map;
    }

    public List getInspectTypes() {
        return this.pmm.getInspectTypes();
    }

    /**
     * Loads only while the array is empty: from the cached JSON file on the SD card if it exists,
     * otherwise by asking insertPointHandler to query with the given code. A parse error is
     * printed and the array stays empty.
     */
    public void getUnitsAndAreasConfig(String code) {
        if (UnitsAndAreasResult.length() <= 0) {
            try {
                if (ReadOrWriteFile.fileIsExists("/sdcard/gispolling/unitsAndArea.json")) {
                    UnitsAndAreasResult = new JSONArray(ReadOrWriteFile.readSdcardFile("/sdcard/gispolling/unitsAndArea.json"));
                } else {
                    insertPointHandler.hasQueryUnitsAndAreas(code);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Both read whatever UnitsAndAreasResult holds at call time.
     */
    public List getUnits(String unitCode) {
        return this.pmm.getUnits(UnitsAndAreasResult, unitCode);
    }

    public List getAreas(String unitCode) {
        return this.pmm.getAreas(UnitsAndAreasResult, unitCode);
    }

    /**
     * Keeps the two radios exclusive by hand; unchecking the other button calls back here with
     * isChecked false, which is ignored. Each switch of type clears the current shape through
     * switchMeasureContent.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == this.radioArea) {
            if (isChecked) {
                radioLength.setChecked(false);
                this.measurType = MeasureType.MeasureArea;
                switchMeasureContent();
            }
        } else if (buttonView == this.radioLength) {
            if (isChecked) {
                radioArea.setChecked(false);
                this.measurType = MeasureType.MeasureLength;
                switchMeasureContent();
            }
        }
    }

    /**
     * Creates and shows the result popup if it is missing, clears the shape drawn so far, then
     * sets the displayed value back to "0".
     */
    private void switchMeasureContent() {
        clearMeasure();
        if (popupMeasure == null) {
            popupMeasure = this.createPopupWindow2(
                    R.layout.popup_map_measure, false, true, false);
            popupMeasure.showAtLocation(layout, Gravity.BOTTOM, 0, 0);
        }
        if (this.measurType == MeasureType.MeasureArea) {

            textViewMeasureInfo.setText(R.string.text_view_map_measure_area);
            textViewMeasureValue.setText("0");
            textViewMeasureUnit.setText(R.string.text_view_map_measure_mj);
        } else {

            textViewMeasureInfo.setText(R.string.text_view_map_measure);
            textViewMeasureValue.setText("0");
            textViewMeasureUnit.setText(R.string.text_view_map_measure_m);
        }
    }
}
