/*
 * Exercises the main screen after login: the configured map layers, the layer panel, the side menu
 * with its badges and popups, recreation from saved state, the network watch, the crash handler
 * and exit. clickAction finds action-bar items by content description through a recursive walk of
 * the window's views, and idles the main looper around the click so posted work runs.
 * networkService and crashHandler come from the base class and act on the app itself. The crash
 * test installs a security manager that refuses System.exit, so the handler ending the process
 * does not stop the test run.
 */
package com.lorrilia.gispolling;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.esri.android.map.Layer;
import com.syvatec.dao.PollingDao;

import org.dalnono.leas.entity.PollingTask;
import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J5 main screen (layers, layer panel, side menu and its badges), J12 network state, J25 crash log and exit. */
public class MainScreenTest extends AppTestBase {

    /** Clicks the action-bar item with that title. */
    static void clickAction(MainActivity main, String title) {
        // Idle first, so the action bar has laid out its items before they are searched.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View item = find(main.getWindow().getDecorView(), title);
        assertNotNull(title, item);
        item.performClick();
        // Idle again, so whatever the click posts has run before the caller checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search returning the first view whose content description equals description; a
     * null description becomes the text null and never matches a real title.
     */
    private static View find(View v, String description) {
        if (description.contentEquals(String.valueOf(v.getContentDescription()))) {
            return v;
        }
        // The instanceof test in the loop condition ends the loop at once for a view that is not a
        // group.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), description);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @After
    public void stopNetworkWatch() {
        // NetworkService's timer keeps running after the test: it must not report to later tests
        networkService.setOnGetConnectState(null);
    }

    @Test
    public void theMapShowsTheConfiguredLayersTheLayerPanelSwitchesThemAndTheMenuOpensEachEntry() {
        // The server configuration is downloaded before login, so the map is built from it.
        downloadServerConfiguration();
        MainActivity main = loginToMain("inspector", "123456");
        Layer parcels = null;
        // Keeps the last layer named 地块; parcels stays null if none is found, and the getUrl call
        // below then fails.
        for (Layer layer : main.getMap().getLayers()) {
            if ("地块".equals(layer.getName())) {
                parcels = layer;
            }
        }
        assertEquals(server.getBaseUrl() + "/arcgis/rest/services/DKXX/MapServer", parcels.getUrl());

        click(main, R.id.btnLayers_c);
        // The panel is the content of the latest popup window, the one the layers button opened.
        ExpandableListView panel = shadowOf(application).getLatestPopupWindow().getContentView().findViewById(R.id.layersView);
        assertEquals("离线地图", panel.getExpandableListAdapter().getGroup(0));
        assertEquals("业务图层", panel.getExpandableListAdapter().getGroup(1));
        assertEquals(2, panel.getExpandableListAdapter().getChildrenCount(1));
        assertEquals(parcels, panel.getExpandableListAdapter().getChild(1, 0));
        // each row's on/off mark shows inside the panel's window
        shadowOf(android.os.Looper.getMainLooper()).idle();
        int width = shadowOf(application).getLatestPopupWindow().getWidth();
        int marks = 0;
        // Only rows the list has laid out as children are checked; group rows have no checkbox and
        // are skipped.
        for (int i = 0; i < panel.getChildCount(); i++) {
            View mark = panel.getChildAt(i).findViewById(R.id.layerItemCheckbox);
            if (mark != null) { // a layer's row, not a group's
                int[] at = new int[2];
                mark.getLocationInWindow(at);
                // The mark must have a width and must end within the popup's width, measured from
                // its x in window coordinates.
                assertTrue(at[0] + " of " + width, mark.getWidth() > 0 && at[0] + mark.getWidth() <= width);
                marks++;
            }
        }
        // At least two layer rows must be checked, so the loop cannot pass by finding none.
        assertTrue(marks >= 2);
        // A child view built by the adapter for the first business layer; clicking its checkbox
        // hides the parcel layer itself.
        panel.getExpandableListAdapter().getChildView(1, 0, false, null, panel)
                .findViewById(R.id.layerItemCheckbox).performClick();
        assertFalse(parcels.isVisible());

        // the menu key shows the side menu behind the map
        assertFalse(sideMenu(main).isShown());
        // The menu key is handled in onKeyUp, so only an up event is sent.
        main.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertTrue(sideMenu(main).isShown());

        // getNextStartedActivity takes started intents one at a time, so each entry's check uses
        // the intent that entry started.
        String[][] screens = {{"等待上报", PollingTaskReportActivity.class.getName()},
                {"已经上报", PollingTaskReportedActivity.class.getName()},
                {"法规库和通知", LawNotificationActivity.class.getName()},
                {"系统更新", UpgradeActivity.class.getName()}};
        for (String[] entry : screens) {
            openMenuEntry(main, entry[0]);
            assertEquals(entry[1], shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        Object[][] popups = {{"地块查询", MapPropertySearchView.class}, {"巡查任务", PollingTaskListPopView.class},
                {"调查任务", CheckTaskListPop.class}};
        // These entries open a popup held in CoverView.pwin instead of starting a screen.
        for (Object[] entry : popups) {
            openMenuEntry(main, (String) entry[0]);
            assertEquals(entry[1], CoverView.pwin.getContentView().getClass());
            // flush with the screen's right edge
            WindowManager.LayoutParams at = (WindowManager.LayoutParams) CoverView.pwin.getContentView().getRootView()
                    .getLayoutParams();
            // x plus width equal to the display width puts the right edge on the screen's edge; a
            // 300-pixel popup on a 1080-pixel display sits at x 780.
            assertEquals(application.getResources().getDisplayMetrics().widthPixels, at.x + CoverView.pwin.getWidth());
            // Dismissed so that the next entry's check reads the popup that entry opened.
            CoverView.pwin.dismiss();
        }
    }

    @Test
    public void theSideMenuOfAMainScreenRecreatedFromItsSavedStateOpensItsScreens() {
        ActivityController<MainActivity> controller = mainScreen("inspector", "123456");
        // recreate saves state, destroys the activity and creates a new one, so the menu is
        // checked on the new instance.
        controller.recreate();
        MainActivity main = controller.get();
        openMenuEntry(main, "法规库和通知");
        assertEquals(LawNotificationActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theBadgesCountTheTasksTheReportListsShow() {
        // Three tasks in three states: completed but not reported, reported, and paused.
        PollingTask done = new PollingTask();
        done.setName("已完成未上报");
        PollingDao.savePolling(done);
        PollingDao.completeTask(done);
        PollingTask reported = new PollingTask();
        reported.setName("本周已上报");
        // The end time is set to now, so the reported task falls in what the reported list shows.
        reported.setEndTime(com.lorrilia.gispolling.util.DateUtil.getDateNow());
        PollingDao.savePolling(reported);
        PollingDao.reportPolling(reported);
        PollingTask paused = new PollingTask();
        paused.setName("暂停中");
        PollingDao.savePolling(paused);
        PollingDao.pausePolling(paused);

        MainActivity main = loginToMain("inspector", "123456");
        // Only the completed task is waiting and only the reported one is reported; the paused one
        // counts in neither, so each badge is 1.
        assertEquals("1", badge(main, "等待上报"));
        assertEquals("1", badge(main, "已经上报"));
    }

    @Test
    public void aLostNetworkIsToldToTheMainScreen() {
        loginToMain("inspector", "123456");
        // The threads alive now, so that timer threads started later can be told apart.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ConnectivityManager cm = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // The broadcast makes the app's receiver read the now empty network state.
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil(() -> GisApplication.getCurrent().getState() == NetworkInfo.State.DISCONNECTED);
        assertEquals("网络出现异常！部分功能无法使用！", ShadowToast.getTextOfLatestToast());

        // the watch's timer (one, whatever the broadcasts) ends with the service
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // onDestroy is called directly; the wait ends only when no Timer- thread started during
        // this test is still alive.
        networkService.onDestroy();
        waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> !before.contains(t) && t.getName().startsWith("Timer-")));
    }

    @Test
    public void anUncaughtExceptionWritesTheCrashLog() throws Exception {
        // checkPermission allows everything, while checkExit throws, which turns the handler's
        // exit into an exception on the crashing thread.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("the crash handler ends the process here");
            }
        });
        try {
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("巡查崩溃");
            });
            // The handler is set on this thread only, so the exception reaches it instead of the
            // default handler.
            crashing.setUncaughtExceptionHandler(crashHandler);
            crashing.start();
            // join returns once the handler has written the log and its exit has thrown.
            crashing.join();
        } finally {
            // Removed in finally, so that no later code has its exit refused.
            System.setSecurityManager(null);
        }
        // Only files whose names start with crash- are taken; the last one in the listing is read.
        File[] logs = new File(MainApplication.FOLDER_LOG).listFiles((dir, name) -> name.startsWith("crash-"));
        String log = new String(Files.readAllBytes(logs[logs.length - 1].toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("IllegalStateException: 巡查崩溃"));
        assertTrue(log, log.contains("设备型号:"));
        // The handler also kills its own process, which the shadow records instead of ending the
        // test.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void exitStopsGpsRecordingAndReturnsToLogin() {
        ActivityController<MainActivity> controller = mainScreen("inspector", "123456");
        MainActivity main = controller.get();
        openMenuEntry(main, "退出");
        confirm();
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // With FLAG_ACTIVITY_CLEAR_TOP, login replaces the screens above it in the task.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        controller.pause();
        LocationManager lm = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        // After pause, no location listener is left registered, so GPS recording has stopped.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }
}
