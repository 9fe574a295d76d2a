/*
 * Drives the check-task flow end to end: the side menu's 调查任务 window downloads tasks from the
 * local server, a task row opens a new execution screen, and that screen draws a sketch, adds
 * attachments, fills the form page and reports. Results are checked in what the server kept
 * (executions and files) and in the local CheckTask and CheckTaskExecution tables. The helpers at
 * the end keep each step in one place; createExecution closes the detail view afterwards so the
 * window is back at its list for the next call.
 */
package com.lorrilia.gispolling;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.esri.android.map.MapView;
import com.sun.net.httpserver.HttpServer;

import org.dalnono.leas.entity.CheckTask;
import org.dalnono.leas.entity.CheckTaskExecution;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J18: check tasks from the side menu's 调查任务, their executions and the report. */
public class CheckTaskTest extends AppTestBase {

    @Test
    public void checkTaskIsDownloadedExecutedAndReportedFromTheSideMenu() throws Exception {
        MainActivity main = loginToMain("inspector", "123456");
        CheckTaskListPop pop = openCheckTasks(main);
        // The inspector's download lists three tasks; row 1 is the one whose project id is
        // XM2023003, as asserted after the report.
        download(pop);
        assertEquals(3, pop.lvPollingPlan.getAdapter().getCount());
        Intent screen = createExecution(main, pop, 1);
        CheckTaskExecutionPoint exec = start(CheckTaskExecutionPoint.class, screen).get();

        // Three taps in sketch mode, then 确认, give a sketch of three points, which come back as
        // three sketchs in the reported properties.
        menu(exec, "草图");
        exec.onSingleTap(10f, 10f);
        exec.onSingleTap(60f, 10f);
        exec.onSingleTap(60f, 60f);
        menu(exec, "确认");
        exec.onTabChanged("附件");
        takePhoto(exec);
        File picked = pickFromGallery(exec, "plan.jpg");
        GridView grid = exec.findViewById(R.id.gridview_image);
        // One photo from the camera and one file from the gallery, in that order, so position 1 is
        // the gallery file.
        assertEquals(2, grid.getAdapter().getCount());
        grid.performItemClick(null, 1, 1);
        Intent view = shadowOf(exec).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(picked.getPath(), view.getStringExtra("FILEPATH"));
        // Counted before the report so the check below does not depend on executions other tests
        // or data put on the server.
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
        JSONArray tzs = e.getJSONObject("fjdesces").getJSONArray("tzs");
        assertEquals(2, tzs.size());
        // Each attachment in tzs refers by id to an entry in the server's kept files, whose path
        // is the file it received.
        JSONObject photo = files().getJSONObject(tzs.getJSONObject(0).getString("id"));
        assertTrue(new File(photo.getString("path")).length() > 0);
        JSONObject file = files().getJSONObject(tzs.getJSONObject(1).getString("id"));
        assertEquals("plan.jpg", file.getString("name"));
        assertEquals(picked.length(), new File(file.getString("path")).length());
        // A reported execution is disabled in the local database.
        assertFalse(executionOf(screen).isEnable());

        // a file that cannot be sent stops the report: nothing reaches the server, the execution stays open
        Intent open = createExecution(main, pop, 1);
        CheckTaskExecutionPoint again = start(CheckTaskExecutionPoint.class, open).get();
        // The file is deleted after being added, so the report fails while sending it; the count
        // and the enabled flag show nothing was sent.
        pickFromGallery(again, "gone.jpg").delete();
        report(again);
        Dialog progress = ShadowDialog.getLatestDialog();
        waitUntil(() -> !progress.isShowing());
        assertEquals(sent + 1, executionCount());
        assertTrue(executionOf(open).isEnable());
    }

    @Test
    public void downloadKeepsEachTaskOnceWithItsProjectAndANewExecutionTakesIt() throws Exception {
        MainActivity main = loginToMain("lisi", "654321");
        CheckTaskListPop pop = openCheckTasks(main);
        download(pop);
        // A second download must not add the task again: one row is kept.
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

        // Names count the task's executions: the first one is "第1次".
        CheckTaskExecution first = executionOf(createExecution(main, pop, 0));
        assertEquals("东港村二组地块第1次调查任务", first.getName());
        assertEquals("lisi", first.getOperator());
        assertEquals(1, first.getDataSource());
        assertEquals(task.getProProperties(), first.getProperties());

        // a refused download shows the server's message
        GisApplication.getCurrent().getCurrentPassport().setmRegionCode("999999");
        download(pop);
        assertEquals("下载任务：行政区划不存在", messageOf(ShadowAlertDialog.getLatestAlertDialog()));

        // an answer without a list of tasks says so and closes its dialog
        HttpServer odd = answering("{\"success\":true,\"result\":null}");
        // Points the app at a server whose answer has no result list; it is stopped right after
        // the download.
        GisApplication.getCurrent().getConfig().setSystemURL("http://127.0.0.1:" + odd.getAddress().getPort());
        download(pop);
        odd.stop(0);
        assertEquals("下载任务，返回数据格式不正确！", messageOf(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void sketchLabelsGoWithAnUndonePointAndACancelledSketch() throws Exception {
        // Set and saved before login so the map screen reads this scale from the config.
        GisApplication.getCurrent().getConfig().setDefLabelScale(1e9);
        GisApplication.getCurrent().saveConfig();
        MainActivity main = loginToMain("inspector", "123456");
        CheckTaskListPop pop = openCheckTasks(main);
        download(pop);
        CheckTaskExecutionPoint exec = start(CheckTaskExecutionPoint.class, createExecution(main, pop, 0)).get();
        MapView map = (MapView) ((ViewGroup) exec.findViewById(R.id.mapContainer)).getChildAt(0);

        menu(exec, "草图");
        exec.onSingleTap(10f, 10f);
        exec.onSingleTap(60f, 10f);
        exec.onSingleTap(60f, 60f);
        // The label count after three points is the reference for the undo check below.
        int three = PointTestBase.labels(map).size();
        exec.onSingleTap(10f, 60f);
        // 回删 removes the fourth point, and its label with it, so the count returns to that of
        // three points.
        menu(exec, "回删");
        assertEquals(three, PointTestBase.labels(map).size());
        // Cancelling the sketch removes all of its labels.
        menu(exec, "取消");
        assertTrue(PointTestBase.labels(map).isEmpty());
    }

    @Test
    public void executionsReportedInTurnAreCountedAndKeepTheDatePickedOnTheForm() throws Exception {
        MainActivity main = loginToMain("inspector", "123456");
        CheckTaskListPop pop = openCheckTasks(main);
        download(pop);
        Intent first = createExecution(main, pop, 0);
        CheckTaskExecutionPoint exec = start(CheckTaskExecutionPoint.class, first).get();
        CheckTaskExecutionPoint.SyvatecJavaScriptInterface page = formPage(exec);

        // 报告时间 (empty until now) picked on the form page, then saved: a changed value asks why
        fromPage(() -> page.showDatePicker("bgsj"));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based in updateDate: 2024, 5, 5 is 5 June 2024, which the page receives
        // as '2024-6-5' without leading zeros.
        picker.updateDate(2024, 5, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:setDate('2024-6-5','bgsj')",
                shadowOf((WebView) exec.findViewById(R.id.webview)).getLastLoadedUrl());
        fromPage(() -> page.formDataCallBack("{\"bgsj\":\"2024-6-5\"}"));
        // A changed value asks for a reason; item 1 of that list is the reason asserted next.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        CheckTaskExecution saved = executionOf(first);
        assertEquals("规划调整", saved.getChangeReason());
        assertEquals("inspector", saved.getChanger());
        assertEquals("2024-6-5", JSON.parseObject(saved.getProperties()).getJSONObject("wfinfo").getString("bgsj"));

        // listed, opened from the list and reported: it leaves the list
        pop.refush_task.performClick();
        pop.lvPollingTask.performItemClick(null, 0, 0);
        report(start(CheckTaskExecutionPoint.class, shadowOf(main).getNextStartedActivity()).get());
        waitUntil(() -> "上报成功!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("2024-6-5", JSON.parseObject(lastExecution().getString("properties"))
                .getJSONObject("wfinfo").getString("bgsj"));
        pop.refush_task.performClick();
        // A reported execution no longer appears after a refresh.
        assertEquals(0, pop.lvPollingTask.getAdapter().getCount());

        // the next one is the task's second
        Intent second = createExecution(main, pop, 0);
        assertEquals("东港村二组地块第2次调查任务", executionOf(second).getName());
        ShadowToast.reset();
        report(start(CheckTaskExecutionPoint.class, second).get());
        waitUntil(() -> "上报成功!".equals(ShadowToast.getTextOfLatestToast()));
        // Opening the task's detail shows how many executions it has, two after both reports.
        pop.lvPollingPlan.performItemClick(null, 0, 0);
        assertEquals("2", ((TextView) pop.lineLayout_root.getChildAt(0).findViewById(R.id.check_times)).getText().toString());
    }

    @Test
    public void anUnchangedFormSavesAtOnceAndTheNoticeIsExported() throws Exception {
        MainActivity main = loginToMain("inspector", "123456");
        CheckTaskListPop pop = openCheckTasks(main);
        download(pop);
        Intent screen = createExecution(main, pop, 0);
        CheckTaskExecutionPoint exec = start(CheckTaskExecutionPoint.class, screen).get();
        CheckTaskExecutionPoint.SyvatecJavaScriptInterface page = formPage(exec);
        JSONObject project = JSON.parseObject(page.getprojectDataStr()).getJSONObject("project");

        // A form with the project's own xmmc is unchanged, so it saves without asking for a reason
        // and leaves changeReason null.
        fromPage(() -> page.formDataCallBack("{\"xmmc\":\"" + project.getString("xmmc") + "\"}"));
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertNull(executionOf(screen).getChangeReason());

        String form = "{\"xmmc\":\"东港村二组地块\",\"dz\":\"东港村3#楼\"}";
        fromPage(() -> page.exportTgtzs(form));
        DownloadManager dm = (DownloadManager) exec.getSystemService(Context.DOWNLOAD_SERVICE);
        // The last DownloadManager request is the export; the form JSON travels in its "data"
        // query parameter.
        Uri uri = shadowOf(shadowOf(dm).getRequest(shadowOf(dm).getRequestCount() - 1)).getUri();
        assertEquals(form, uri.getQueryParameter("data"));
        HttpURLConnection c = (HttpURLConnection) new URL(uri.toString()).openConnection();
        assertEquals("application/msword", c.getContentType());
        // The body is read as ASCII only to check that it starts with the RTF header.
        assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.US_ASCII).startsWith("{\\rtf1"));
    }

    // ---------------------------------------------------------------- helpers

    static CheckTaskListPop openCheckTasks(MainActivity main) {
        // The entry opens a popup window whose content view is the check-task list.
        openMenuEntry(main, "调查任务");
        return (CheckTaskListPop) CoverView.pwin.getContentView();
    }

    static void download(CheckTaskListPop pop) {
        pop.refush_check_task.performClick();
        // The refresh shows a progress dialog; waiting for it to close means the download, whether
        // it succeeded or not, has finished.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitUntil(() -> !progress.isShowing());
    }

    /** Opens the task row's detail and presses 新建, returning the intent of the execution screen. */
    static Intent createExecution(MainActivity main, CheckTaskListPop pop, int row) {
        // The task row opens its detail as the first child of lineLayout_root, where 新建 is found.
        pop.lvPollingPlan.performItemClick(null, row, row);
        pop.lineLayout_root.getChildAt(0).findViewById(R.id.btn_execution_create).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(CheckTaskExecutionPoint.class.getName(), next.getComponent().getClassName());
        // Going back leaves the window on its list, so the next call can tap a row again.
        pop.findViewById(R.id.btn_back).performClick();
        return next;
    }

    static CheckTaskExecution executionOf(Intent screen) {
        // The execution screen receives the execution's database id in "taskExe"; a missing extra
        // gives -1.
        return CheckTaskExecution.load(CheckTaskExecution.class, screen.getLongExtra("taskExe", -1));
    }

    static String messageOf(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The 表单 tab's page (huaiform.html) and its bridge object. */
    static CheckTaskExecutionPoint.SyvatecJavaScriptInterface formPage(CheckTaskExecutionPoint exec) {
        // Switching to the 表单 tab loads the form page; the check ensures it is that page's bridge
        // that is returned.
        exec.onTabChanged("表单");
        WebView web = exec.findViewById(R.id.webview);
        assertEquals("file:///android_asset/web/views/huaiform.html", shadowOf(web).getLastLoadedUrl());
        return (CheckTaskExecutionPoint.SyvatecJavaScriptInterface) shadowOf(web).getJavascriptInterface("syvatecJs");
    }

    static File pickFromGallery(CheckTaskExecutionPoint exec, String name) throws Exception {
        exec.onTabChanged("附件");
        menu(exec, "相机");
        // Item 1 of the camera dialog picks an existing file and sends ACTION_GET_CONTENT.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(exec).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Written in the app's base folder, so the file exists until a test deletes it.
        File f = new File(MainApplication.BASE_FOLDER, name);
        jpeg(f);
        shadowOf(exec).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        return f;
    }

    static void report(CheckTaskExecutionPoint exec) {
        menu(exec, "上报");
        // The report asks for confirmation; the positive button starts it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    static int executionCount() throws Exception {
        return kept().getJSONArray("executions").size();
    }

    static JSONObject lastExecution() throws Exception {
        JSONArray all = kept().getJSONArray("executions");
        return all.getJSONObject(all.size() - 1);
    }

    static JSONObject files() throws Exception {
        return kept().getJSONObject("files");
    }
}
