/*
 * Shared steps for the point and identify tests. They cover a first start to the main screen, a
 * task saved through PollingDao and made current, and ways to drive the main map and the point
 * page as a user would. Map actions work in map coordinates turned into screen pixels: tap calls
 * the activity's single-tap listener, identifyAt sends a real long press. Both then wait for the
 * latest dialog to close before reading the latest popup. mainScreen() and runningTask() set the
 * fields mainScreen and task that later helpers and subclasses use, so one of them must run first.
 */
package com.lorrilia.gispolling;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TabHost;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.Layer;
import com.esri.android.map.MapView;
import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.TextSymbol;
import com.syvatec.dao.PollingDao;

import org.dalnono.leas.entity.PollingPoint;
import org.dalnono.leas.entity.PollingTask;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Helpers of the point and identify tests (J7, J8, J10): a running task on the main screen, its map and pages. */
public abstract class PointTestBase extends AppTestBase {

    /** The main screen, kept to pause and resume it as Android does around the pages it opens. */
    protected ActivityController<MainActivity> mainScreen;
    protected PollingTask task;


    /** The first start: the login screen sets up the database; then logs in as the inspector, on to the main screen. */
    protected MainActivity mainScreen() throws Exception {
        mainScreen = firstStartToMainScreen();
        return mainScreen.get();
    }

    /** The main screen with a new task of that inspection type started on it, as the task screens start one. */
    protected MainActivity runningTask(int inspectType) throws Exception {
        MainActivity main = mainScreen();
        // The inspect type is set before the task is saved and made current, so the stored row and
        // the running task agree on it.
        task = PollingDao.generatePolling();
        task.setInspectType(inspectType);
        PollingDao.savePolling(task);
        main.setCurrentTask(task);
        // startCurrentTask acts on the task just set, so the two calls keep this order.
        main.startCurrentTask();
        return main;
    }

    /** The point page of a new point, inserted on the map where (x, y) is (a new point where nothing is). */
    protected ActivityController<PollingPointActivity> newPoint(MainActivity main, double x, double y) throws Exception {
        menu(main, "插入巡查点");
        View popup = insertAt(main, x, y);
        // If the insert raised a showing alert dialog it is confirmed; otherwise the popup's OK
        // button goes on. Either way the main screen then starts the point page in Create mode.
        if (ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()) {
            confirm();
        } else {
            popup.findViewById(R.id.btnOk).performClick();
        }
        Intent page = pointPage(main, "Create");
        // The main screen is paused before the point page is set up, as Android would do; tests
        // resume it after handing it the page's result.
        mainScreen.pause();
        return Robolectric.buildActivity(PollingPointActivity.class, page).setup();
    }

    /** Taps the map at a map point (the map's tap listener is its screen). */
    /**
     * Inspect type 4 listed without data sources, then with layer 1; type 5 listed with layer 1, then with layer 2.
     * A tap on the parcel as type 4, then as type 5: only the first entry of each counts, and each search ends.
     */
    protected void insertWithTypesListedTwice(MainActivity main) throws Exception {
        // The list is changed in place, so the four added entries stay in force for the rest of
        // the test.
        List<Map> types = main.getPMM().getInspectTypes();
        types.add(JSON.parseObject("{\"type\": 4, \"ds\": []}"));
        types.add(JSON.parseObject("{\"type\": 4, \"ds\": [1]}"));
        types.add(JSON.parseObject("{\"type\": 5, \"ds\": [1]}"));
        types.add(JSON.parseObject("{\"type\": 5, \"ds\": [2]}"));
        menu(main, "插入巡查点");
        task.setInspectType(4);
        insertAt(main, 68300, 57400);
        task.setInspectType(5);
        View popup = insertAt(main, 68300, 57400);
        // A count of 1 naming the parcel on layer 地块 shows the type-5 tap searched only its first
        // listed entry.
        assertEquals("1", text(popup, R.id.txv_resultcount));
        assertEquals("1、 图层:地块----地块名称:东港村一组地块", text(popup, R.id.tvInsertPoint));
    }

    protected static void tap(MapView map, double x, double y) {
        // toScreenPoint converts through the current extent, so the tap lands on the same map spot
        // whatever the zoom.
        Point s = map.toScreenPoint(new Point(x, y));
        ((com.esri.android.map.event.OnSingleTapListener) map.getContext()).onSingleTap((float) s.getX(), (float) s.getY());
    }

    /** In insert mode, taps the map there and waits for the query's answer; the insert popup's view. */
    protected View insertAt(MainActivity main, double x, double y) {
        tap(main.getMap(), x, y);
        return insertAt(main);
    }

    /** Waits for the answer of the query the insert started; the insert popup's view. */
    protected View insertAt(MainActivity main) {
        // The dialog is read right after the tap, when the query's progress dialog is the latest;
        // the wait ends once it is dismissed.
        Dialog searching = ShadowDialog.getLatestDialog();
        waitUntil(() -> !searching.isShowing());
        // The application's latest popup window is taken, so a popup opened later by other code
        // would be returned instead.
        return shadowOf(application).getLatestPopupWindow().getContentView();
    }

    /**
     * Presses the main map there (the device's touch, held past the long-press time) and waits for the identify
     * dialog to close; the results popup's view.
     */
    protected View identifyAt(MainActivity main, double x, double y) {
        Point s = main.getMap().toScreenPoint(new Point(x, y));
        // Both events share the down time t, so they form one gesture.
        long t = SystemClock.uptimeMillis();
        main.getMap().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, (float) s.getX(),
                (float) s.getY(), 0));
        // Idling the main looper for one second lets the long-press timeout pass before the finger
        // lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.getMap().dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                (float) s.getX(), (float) s.getY(), 0));
        Dialog searching = ShadowDialog.getLatestDialog();
        waitUntil(() -> !searching.isShowing());
        return shadowOf(application).getLatestPopupWindow().getContentView();
    }

    protected static String text(View v, int id) {
        return String.valueOf(((TextView) v.findViewById(id)).getText());
    }

    /** The point page the main screen opened: its intent, after checking the page's mode. */
    protected static Intent pointPage(MainActivity main, String actionType) {
        Intent page = waitForStarted(main);
        assertEquals(PollingPointActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(actionType, page.getStringExtra("actionType"));
        return page;
    }

    protected static PollingPoint pointOf(Intent page) {
        return (PollingPoint) page.getSerializableExtra("PollingPointOb");
    }

    /** The page's map (the one view in its map container). */
    protected static MapView mapOf(PollingPointActivity page) {
        return (MapView) ((android.view.ViewGroup) page.findViewById(R.id.mapContainer)).getChildAt(0);
    }

    /** The texts of the labels shown on the map's visible graphics layers. */
    protected static List<String> labels(MapView map) throws Exception {
        // The graphics map and the symbol text are read by reflection; if either field is renamed
        // in the library, getDeclaredField throws NoSuchFieldException.
        Field graphics = GraphicsLayer.class.getDeclaredField("graphics");
        graphics.setAccessible(true);
        Field text = TextSymbol.class.getDeclaredField("text");
        text.setAccessible(true);
        List<String> out = new ArrayList<>();
        for (Layer layer : map.getLayers()) {
            // Hidden layers are skipped, so only labels a user could see count.
            if (layer instanceof GraphicsLayer && layer.isVisible()) {
                // The field maps graphic id to Graphic and is walked in that map's order, so the
                // list's order carries no meaning; the tests use contains and frequency.
                for (Graphic g : ((Map<Integer, Graphic>) graphics.get(layer)).values()) {
                    if (g.getSymbol() instanceof TextSymbol) {
                        out.add((String) text.get(g.getSymbol()));
                    }
                }
            }
        }
        return out;
    }

    /**
     * Opens the form tab and waits for the form page (huaiform.html) the WebView then loads (after the analysis of
     * a new point), telling the page's
     * client that it started, as the WebView does; the page's bridge object (syvatecJs).
     */
    protected static PollingPointActivity.SyvatecJavaScriptInterface formTab(PollingPointActivity page) {
        WebView web = page.findViewById(R.id.webview);
        ((TabHost) page.findViewById(android.R.id.tabhost)).setCurrentTab(3);
        Dialog analysing = ShadowDialog.getLatestDialog();
        // A null latest dialog means no analysis dialog was shown, so the wait checks for null
        // before isShowing.
        waitUntil(() -> analysing == null || !analysing.isShowing());
        assertEquals("file:///android_asset/web/views/huaiform.html", shadowOf(web).getLastLoadedUrl());
        // The client is given the URL it loaded, so it reacts as if the form page had started.
        shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
        return (PollingPointActivity.SyvatecJavaScriptInterface) shadowOf(web).getJavascriptInterface("syvatecJs");
    }

    protected static void assertShown(View v) {
        // assertNotNull comes first so that a missing view fails as an assertion rather than a
        // NullPointerException.
        assertNotNull(v);
        assertEquals(View.VISIBLE, v.getVisibility());
    }
}
