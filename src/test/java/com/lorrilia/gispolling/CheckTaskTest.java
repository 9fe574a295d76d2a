package com.lorrilia.gispolling;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.ListFragment;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvatec.camera.GcCamera;

import org.dalnono.leas.entity.CheckTask;
import org.dalnono.leas.entity.CheckTaskExecution;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J18: check tasks from the side menu's 调查任务, their executions and the report. */
public class CheckTaskTest extends AppTestBase {

    @Test
    public void checkTaskIsDownloadedExecutedAndReportedFromTheSideMenu() throws Exception {
        MainActivity main = loginToMain("inspector", "123456");
        CheckTaskListPop pop = openCheckTasks(main);
        pop.refush_check_task.performClick();
        waitUntil(() -> pop.lvPollingPlan.getAdapter().getCount() == 3);

        pop.lvPollingPlan.performItemClick(null, 0, 0);
        CheckTaskViewPop detail = (CheckTaskViewPop) pop.lineLayout_root.getChildAt(0);
        detail.findViewById(R.id.btn_execution_create).performClick();
        CheckTaskExecutionPoint exec = start(CheckTaskExecutionPoint.class, shadowOf(main).getNextStartedActivity()).get();

        takePhoto(exec);
        report(exec);
        waitUntil(() -> "上报成功!".equals(ShadowToast.getTextOfLatestToast()));

        JSONObject sent = lastExecution();
        assertEquals("DK3205060002", sent.getString("proId"));
        String fileId = sent.getJSONObject("fjdesces").getJSONArray("tzs").getJSONObject(0).getString("id");
        assertTrue(new File(files().getJSONObject(fileId).getString("path")).length() > 0);
    }

    @Test
    public void downloadKeepsEachTaskOnceWithItsProjectAndListsEnabledExecutions() throws Exception {
        MainActivity main = loginToMain("lisi", "654321");
        CheckTaskListPop pop = openCheckTasks(main);
        download(pop);
        download(pop);
        List<CheckTask> kept = new Select().from(CheckTask.class).execute();
        assertEquals(1, kept.size());
        CheckTask task = kept.get(0);
        assertEquals("CT001", task.getTaskId());
        assertEquals("东港村二组地块整改核查", task.getName());
        assertEquals("DK3205060002", task.getProId());
        assertEquals("东港村二组地块", task.getProName());
        assertEquals(1, task.getDataSource());
        JSONObject props = JSON.parseObject(task.getProProperties());
        assertEquals("东港村二组地块", props.getJSONObject("project").getString("xmmc"));
        assertTrue(props.getJSONObject("project").getJSONArray("sketchs").size() >= 3);
        assertEquals(1, pop.lvPollingPlan.getAdapter().getCount());

        CheckTaskExecution first = executionOf(createExecution(main, pop, 0));
        CheckTaskExecution second = executionOf(createExecution(main, pop, 0));
        assertEquals("东港村二组地块第1次调查任务", first.getName());
        assertEquals("东港村二组地块第2次调查任务", second.getName());
        assertEquals("lisi", second.getOperator());
        assertEquals(1, second.getDataSource());
        assertEquals(task.getProProperties(), second.getProperties());
        pop.refush_task.performClick();
        assertEquals(2, pop.lvPollingTask.getAdapter().getCount());
        // a reported execution leaves the list
        first.setEnable(false);
        first.save();
        pop.refush_task.performClick();
        assertEquals(1, pop.lvPollingTask.getAdapter().getCount());
        assertEquals(second.getName(), ((Map) pop.lvPollingTask.getAdapter().getItem(0)).get("name"));

        // a refused download shows the server's message
        GisApplication.getCurrent().getCurrentPassport().setmRegionCode("999999");
        download(pop);
        assertEquals("下载任务：行政区划不存在", messageOf(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void reportSendsTheFilesThenTheExecutionWithSketchAndFileIds() throws Exception {
        MainActivity main = loginToMain("inspector", "123456");
        CheckTaskListPop pop = openCheckTasks(main);
        download(pop);
        Intent screen = createExecution(main, pop, 1);
        CheckTaskExecutionPoint exec = start(CheckTaskExecutionPoint.class, screen).get();

        menu(exec, "草图");
        exec.onSingleTap(10f, 10f);
        exec.onSingleTap(60f, 10f);
        exec.onSingleTap(60f, 60f);
        menu(exec, "确认");
        File picked = pickFromGallery(exec, "plan.jpg");
        GridView grid = exec.findViewById(R.id.gridview_image);
        grid.performItemClick(null, 0, 0);
        Intent view = shadowOf(exec).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(picked.getPath(), view.getStringExtra("FILEPATH"));
        int sent = executionCount();
        report(exec);
        waitUntil(() -> "上报成功!".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(sent + 1, executionCount());
        JSONObject e = lastExecution();
        assertEquals("XM2023003", e.getString("proId"));
        assertEquals(2, e.getIntValue("dataSource"));
        assertEquals("inspector", e.getString("operator"));
        JSONArray sketchs = JSON.parseObject(e.getString("properties")).getJSONObject("project").getJSONArray("sketchs");
        assertEquals(3, sketchs.size());
        JSONObject file = files().getJSONObject(e.getJSONObject("fjdesces").getJSONArray("tzs").getJSONObject(0).getString("id"));
        assertEquals("plan.jpg", file.getString("name"));
        assertEquals(picked.length(), new File(file.getString("path")).length());
        assertFalse(executionOf(screen).isEnable());

        // a file that cannot be sent stops the report: nothing reaches the server, the execution stays open
        Intent open = createExecution(main, pop, 1);
        CheckTaskExecutionPoint again = start(CheckTaskExecutionPoint.class, open).get();
        pickFromGallery(again, "gone.jpg").delete();
        report(again);
        Dialog progress = ShadowDialog.getLatestDialog();
        waitUntil(() -> !progress.isShowing());
        assertEquals(sent + 1, executionCount());
        assertTrue(executionOf(open).isEnable());
    }

    @Test
    public void formSaveAsksTheChangeReasonAndTheNoticeIsExported() throws Exception {
        MainActivity main = loginToMain("inspector", "123456");
        CheckTaskListPop pop = openCheckTasks(main);
        download(pop);
        Intent screen = createExecution(main, pop, 0);
        CheckTaskExecutionPoint exec = start(CheckTaskExecutionPoint.class, screen).get();
        exec.onTabChanged("表单");
        WebView web = exec.findViewById(R.id.webview);
        assertEquals("file:///android_asset/web/views/huaiform.html", shadowOf(web).getLastLoadedUrl());
        CheckTaskExecutionPoint.SyvatecJavaScriptInterface page =
                (CheckTaskExecutionPoint.SyvatecJavaScriptInterface) shadowOf(web).getJavascriptInterface("syvatecJs");
        JSONObject project = JSON.parseObject(page.getprojectDataStr()).getJSONObject("project");

        // unchanged values save at once
        fromPage(() -> page.formDataCallBack("{\"xmmc\":\"" + project.getString("xmmc") + "\"}"));
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertNull(executionOf(screen).getChangeReason());
        // a changed value asks why, then saves it with the reason
        fromPage(() -> page.formDataCallBack("{\"xmmc\":\"东港村二组地块(整改)\"}"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        CheckTaskExecution saved = executionOf(screen);
        assertEquals("规划调整", saved.getChangeReason());
        assertEquals("inspector", saved.getChanger());
        assertEquals("东港村二组地块(整改)", JSON.parseObject(saved.getProperties()).getJSONObject("project").getString("xmmc"));

        String form = "{\"xmmc\":\"东港村二组地块\",\"dz\":\"东港村3#楼\"}";
        fromPage(() -> page.exportTgtzs(form));
        DownloadManager dm = (DownloadManager) exec.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = shadowOf(shadowOf(dm).getRequest(shadowOf(dm).getRequestCount() - 1)).getUri();
        assertEquals(form, uri.getQueryParameter("data"));
        HttpURLConnection c = (HttpURLConnection) new URL(uri.toString()).openConnection();
        assertEquals("application/msword", c.getContentType());
        assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.US_ASCII).startsWith("{\\rtf1"));
    }

    // ---------------------------------------------------------------- helpers

    static CheckTaskListPop openCheckTasks(MainActivity main) {
        ListFragment menu = (ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        menu.getListView().performItemClick(null, 2, 2);
        return (CheckTaskListPop) CoverView.pwin.getContentView();
    }

    static void download(CheckTaskListPop pop) {
        pop.refush_check_task.performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        waitUntil(() -> !progress.isShowing());
    }

    /** Opens the task row's detail and presses 新建, returning the intent of the execution screen. */
    static Intent createExecution(MainActivity main, CheckTaskListPop pop, int row) {
        pop.lvPollingPlan.performItemClick(null, row, row);
        pop.lineLayout_root.getChildAt(0).findViewById(R.id.btn_execution_create).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(CheckTaskExecutionPoint.class.getName(), next.getComponent().getClassName());
        pop.findViewById(R.id.btn_back).performClick();
        return next;
    }

    static CheckTaskExecution executionOf(Intent screen) {
        return CheckTaskExecution.load(CheckTaskExecution.class, screen.getLongExtra("taskExe", -1));
    }

    static String messageOf(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static File pickFromGallery(CheckTaskExecutionPoint exec, String name) throws Exception {
        exec.onTabChanged("附件");
        menu(exec, "相机");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(exec).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File f = new File(MainApplication.BASE_FOLDER, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(exec).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        return f;
    }

    static void report(CheckTaskExecutionPoint exec) {
        menu(exec, "上报");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    static int executionCount() throws Exception {
        return kept().getJSONArray("executions").size();
    }

    static void menu(Activity a, String title) {
        MenuItem item = null;
        Menu m = shadowOf(a).getOptionsMenu();
        for (int i = 0; i < m.size(); i++) {
            if (title.contentEquals(m.getItem(i).getTitle())) {
                item = m.getItem(i);
            }
        }
        assertNotNull(title, item);
        ((MenuItem.OnMenuItemClickListener) a).onMenuItemClick(item);
    }

    /** 相机 → 拍照 → GcCamera → the device's capture writes the photo → back to the screen. */
    static void takePhoto(CheckTaskExecutionPoint exec) throws Exception {
        exec.onTabChanged("附件");
        menu(exec, "相机");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent toCamera = shadowOf(exec).getNextStartedActivityForResult().intent;
        ActivityController<GcCamera> camera = Robolectric.buildActivity(GcCamera.class, toCamera).setup();
        Intent capture = shadowOf(camera.get()).getNextStartedActivityForResult().intent;
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream f = new FileOutputStream(out.getPath())) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, f);
        }
        shadowOf(camera.get()).receiveResult(capture, Activity.RESULT_OK, new Intent());
        shadowOf(exec).receiveResult(toCamera, shadowOf(camera.get()).getResultCode(), shadowOf(camera.get()).getResultIntent());
    }

    /** What the back-end replacement kept of the uploads (Backend.kept). */
    static JSONObject kept() throws Exception {
        Field b = server.getClass().getDeclaredField("backend");
        b.setAccessible(true);
        Object backend = b.get(server);
        Field k = backend.getClass().getDeclaredField("kept");
        k.setAccessible(true);
        return (JSONObject) k.get(backend);
    }

    static JSONObject lastExecution() throws Exception {
        JSONArray all = kept().getJSONArray("executions");
        return all.getJSONObject(all.size() - 1);
    }

    static JSONObject files() throws Exception {
        return kept().getJSONObject("files");
    }
}
