/*
 * Drives the "等待上报" report screen and TaskUploadService from end to end against the test back end
 * held by server. bindUploadService clears ReportTaskConfig's static instance and registers a real
 * service binder, so the screen's explicit bindService connects. The helpers build media files,
 * points and stored finished tasks, tick rows, read views and private fields, and read what the
 * back end kept (keptTask, keptFile). The tests cover an upload with files and its notification, a
 * batch with some failures, tasks not marked Reporting being skipped, tapping report before the
 * service connects, a task left Reporting, and tapping report with nothing ticked. Notification
 * 9527 is the upload notification in every test.
 */
package com.lorrilia.gispolling;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorrilia.gispolling.core.PollingPointFile;
import com.lorrilia.gispolling.core.PollingStates;
import com.lorrilia.gispolling.util.DateUtil;
import com.syvatec.dao.PollingDao;
import com.syvatec.report.task.ReportTaskConfig;
import com.syvatec.report.task.service.TaskUploadService;
import com.syvatec.report.task.service.TaskUploadingActivity;

import org.dalnono.leas.entity.PollingPoint;
import org.dalnono.leas.entity.PollingTask;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J19: reporting finished tasks ("等待上报", TaskUploadService, TaskUploadingActivity). */
public class PollingTaskReportTest extends AppTestBase {

    @Before
    public void setUpReport() throws Exception {
        bindUploadService(application);
    }

    /** Android's part of bindService: the report screen binds TaskUploadService explicitly. */
    static void bindUploadService(Application application) throws Exception {
        // Clearing the singleton keeps reporting tasks recorded in one test from leaking into the
        // next; the test at the end of the file adds such a task through getInstance().
        resetStatic(ReportTaskConfig.class, "instance");
        // setupService creates the service and runs its onCreate.
        TaskUploadService service = Robolectric.setupService(TaskUploadService.class);
        Intent bind = new Intent(application, TaskUploadService.class);
        // Robolectric binds nothing by itself. This maps the explicit intent to the service's
        // binder so that bindService hands it to the screen's connection.
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(application, TaskUploadService.class), service.onBind(bind));
    }

    @Test
    public void reportFromTheSideMenuUploadsTheTaskAndItsFiles() throws Exception {
        MainActivity main = loginToMain("inspector", "123456");
        File photo = media("p1.jpg", "photo-bytes");
        PollingTask task = seedTask("巡查任务一", point("DK001", "是", photo, media("v1.mp4", "video-bytes")),
                point("DK003", "否"));
        PollingTaskReportActivity report = openFromSideMenu(main, "等待上报", PollingTaskReportActivity.class).get();
        tick(report, 0);
        // While the test holds this object's monitor, the back end cannot answer, so the upload
        // cannot finish before the checks inside the block are done.
        Object backend = field(server, "backend");
        TaskUploadingActivity progress;
        synchronized (backend) { // the file centre answers only once the progress screen listens
            menu(report, "上报");
            // The "上报" tap must start the progress screen. Its intent is captured here and then
            // built as a real activity.
            Intent next = waitForStarted(report);
            assertEquals(TaskUploadingActivity.class.getName(), next.getComponent().getClassName());
            progress = Robolectric.buildActivity(TaskUploadingActivity.class, next).setup().get();
            // the notification leads there too, with a PendingIntent Android 12+ accepts
            NotificationManager nm = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
            // This is the upload notification's tap target; it must open the same component as the
            // intent started above.
            PendingIntent open = shadowOf(nm).getNotification(9527).contentIntent;
            assertEquals(next.getComponent(), shadowOf(open).getSavedIntent().getComponent());
            assertTrue(shadowOf(open).isImmutable());
        }
        // The status is polled in the database, since the upload finishes after the lock is
        // released.
        waitUntil(() -> PollingDao.findPolling(task.getId()).getStatus() == PollingStates.Reported.getValue());
        ExpandableListView list = progress.findViewById(R.id.taskList);
        // Group row 0 is the task, with status "完成"; child row 0 is its first file, with status
        // "已完成".
        waitUntil(() -> "完成".equals(text(list.getExpandableListAdapter().getGroupView(0, true, null, list), R.id.taskStatus)));
        assertEquals("已完成", text(list.getExpandableListAdapter().getChildView(0, 0, true, null, list), R.id.fileStatus));

        JSONObject kept = keptTask(task.getUuid());
        assertEquals("320500", kept.getString("regionCode"));
        assertEquals("PLAN1", kept.getString("planId"));
        // The track strings from seedTask come back to the server as numeric pairs.
        assertEquals(JSONArray.parseArray("[[100.5,200.5],[101.5,201.5]]"), kept.getJSONArray("tracks"));
        JSONArray xcds = kept.getJSONArray("xcds");
        assertEquals(1, xcds.size()); // the point not inspected ("否") stays out
        JSONObject xcd = xcds.getJSONObject(0);
        assertEquals("DK001", xcd.getString("proId")); // properties[detail.idField]
        assertEquals("地块DK001", xcd.getJSONObject("properties").getString("xmmc"));
        // The three "x,y" strings of point() arrive as one ring, closed by repeating the first
        // point: [1,2],[3,2],[3,4],[1,2].
        assertEquals(JSONArray.parseArray("[[[1,2],[3,2],[3,4],[1,2]]]"), xcd.getJSONArray("sketch"));
        JSONObject mediaIds = xcd.getJSONObject("media");
        // The media ids in the JSON name files the back end kept, and those files must hold the
        // original bytes.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), keptFile(mediaIds.getJSONArray("pictures").getString(0)));
        assertArrayEquals("video-bytes".getBytes(), keptFile(mediaIds.getJSONArray("videos").getString(0)));
        // the reported points go to the app as the GPS detail
        org.json.JSONObject jsObj = GisApplication.getCurrent().getCurrentJsObj();
        // The app's GPS detail uses the point's olId (OL-DK001), whereas the uploaded xcd used the
        // DKBH property (DK001).
        assertEquals("OL-DK001", jsObj.getJSONArray("proids").getJSONObject(0).getString("proId"));
    }

    @Test
    public void failedTasksGoBackToWaitingAndTheBatchGoesOn() throws Exception {
        loginToMain("inspector", "123456");
        // The photo path does not exist, so this task's file upload fails.
        PollingTask missingFile = seedTask("缺少文件", point("DK004", "是", new File("/nonexistent/x.jpg")));
        PollingTask refused = seedTask("", point("DK005", "是")); // the server refuses a task without a name
        PollingPoint bare = point("DK012", "是");
        bare.setDetail(null); // its report cannot be built
        PollingTask unbuilt = seedTask("缺少详情", bare);
        PollingTask good = seedTask("巡查任务三", point("DK006", "是"));
        ActivityController<PollingTaskReportActivity> screen = start(PollingTaskReportActivity.class,
                new Intent(application, PollingTaskReportActivity.class));
        PollingTaskReportActivity report = screen.get();
        // All four seeded tasks are ticked and sent in one batch.
        for (int i = 0; i < 4; i++) {
            tick(report, i);
        }
        menu(report, "上报");
        waitUntil(PollingTaskReportTest::uploadEnded);
        Notification done = shadowOf(nm()).getNotification(9527);
        // Three tasks fail and the good one is still reported, so one failure does not stop the
        // rest of the batch.
        assertTrue(String.valueOf(shadowOf(done).getContentText()).contains("失败3条"));
        assertEquals(PollingStates.CompleteUnReport.getValue(), PollingDao.findPolling(missingFile.getId()).getStatus());
        assertEquals(PollingStates.CompleteUnReport.getValue(), PollingDao.findPolling(refused.getId()).getStatus());
        assertEquals(PollingStates.CompleteUnReport.getValue(), PollingDao.findPolling(unbuilt.getId()).getStatus());
        assertEquals(PollingStates.Reported.getValue(), PollingDao.findPolling(good.getId()).getStatus());
        // The error log is one file per day, named after the first ten characters of the current
        // date string. The refused task's reason "任务名称为空" must appear in it.
        File log = new File(MainApplication.LOG_DIR, "errUpTask-" + DateUtil.getDateNow().substring(0, 10) + ".txt");
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("任务名称为空"));
        screen.pause().stop().restart().start().resume(); // back on the screen: the failed three wait again
        assertEquals(3, ((ListView) report.findViewById(R.id.listViewReport)).getAdapter().getCount());
    }

    @Test
    public void tasksNotMarkedReportingArePassedOver() throws Exception {
        loginToMain("inspector", "123456");
        PollingTask first = seedTask("未选的任务一", point("DK009", "是"));
        PollingTask chosen = seedTask("巡查任务五", point("DK010", "是"));
        PollingTask last = seedTask("未选的任务二", point("DK011", "是"));
        PollingTaskReportActivity report = start(PollingTaskReportActivity.class,
                new Intent(application, PollingTaskReportActivity.class)).get();
        // This is the private field the screen fills once its service connects; the test calls the
        // service directly through it.
        TaskUploadService service = (TaskUploadService) field(report, "taskUploadService");
        // Only this task is marked Reporting. The other two are still handed to the service, and
        // doWork2 has to pass them over.
        PollingDao.reportingPolling(chosen);
        service.setTasks(Arrays.asList(first, chosen, last));
        service.doWork2();
        waitUntil(PollingTaskReportTest::uploadEnded);
        // With no failures, the end text is "上报任务完成" and has no failure count.
        assertEquals("上报任务完成", String.valueOf(shadowOf(shadowOf(nm()).getNotification(9527)).getContentText()));
        assertFalse(service.isRunning());
        assertEquals(PollingStates.Reported.getValue(), PollingDao.findPolling(chosen.getId()).getStatus());
        assertEquals(PollingStates.CompleteUnReport.getValue(), PollingDao.findPolling(first.getId()).getStatus());
        assertEquals(PollingStates.CompleteUnReport.getValue(), PollingDao.findPolling(last.getId()).getStatus());
    }

    @Test
    public void theScreenJudgesAndUsesTheUploadOnlyOnceItsServiceIsConnected() throws Exception {
        MainActivity main = loginToMain("inspector", "123456");
        PollingTask task = seedTask("巡查任务六", point("DK013", "是", media("p2.jpg", "photo-bytes")));
        PollingTaskReportActivity report = start(PollingTaskReportActivity.class,
                new Intent(application, PollingTaskReportActivity.class)).get();
        tick(report, 0);
        synchronized (field(server, "backend")) { // the upload waits for the file centre
            menu(report, "上报");
            // the screen opened again meanwhile still sees the task reporting
            PollingTaskReportActivity again = openFromSideMenu(main, "等待上报", PollingTaskReportActivity.class).get();
            // The reopened screen shows no row, because the task is still Reporting and so is not
            // waiting.
            assertEquals(0, ((ListView) again.findViewById(R.id.listViewReport)).getAdapter().getCount());
            assertEquals(PollingStates.Reporting.getValue(), PollingDao.findPolling(task.getId()).getStatus());
        }
        waitUntil(() -> PollingDao.findPolling(task.getId()).getStatus() == PollingStates.Reported.getValue());

        // report tapped before the service has connected
        PollingTask next = seedTask("巡查任务七", point("DK014", "是"));
        // From now on the service cannot be bound, so the next screen never gets its connection.
        shadowOf(application).declareComponentUnbindable(new ComponentName(application, TaskUploadService.class));
        PollingTaskReportActivity early = start(PollingTaskReportActivity.class,
                new Intent(application, PollingTaskReportActivity.class)).get();
        tick(early, 0);
        menu(early, "上报");
        // Without a connected service the tap is refused with this toast, and the task keeps its
        // waiting state.
        assertEquals("上报服务正在启动，请稍后再试", ShadowToast.getTextOfLatestToast());
        assertEquals(PollingStates.CompleteUnReport.getValue(), PollingDao.findPolling(next.getId()).getStatus());
    }

    @Test
    public void aTaskLeftReportingIsWaitingAgainWhenNoReportRuns() throws Exception {
        loginToMain("inspector", "123456");
        PollingTask task = seedTask("中断的任务", point("DK007", "是"));
        PollingDao.reportingPolling(task); // the app was killed during the upload
        // The config records the task as reporting, but no upload runs, so opening the screen must
        // put the task back to waiting.
        ReportTaskConfig.getInstance().addReportingTask(Arrays.asList(task));
        PollingTaskReportActivity report = start(PollingTaskReportActivity.class,
                new Intent(application, PollingTaskReportActivity.class)).get();
        assertEquals(1, ((ListView) report.findViewById(R.id.listViewReport)).getAdapter().getCount());
        assertEquals(PollingStates.CompleteUnReport.getValue(), PollingDao.findPolling(task.getId()).getStatus());
    }

    @Test
    public void reportWithNothingTickedIsRefused() throws Exception {
        loginToMain("inspector", "123456");
        seedTask("巡查任务四", point("DK008", "是"));
        PollingTaskReportActivity report = start(PollingTaskReportActivity.class,
                new Intent(application, PollingTaskReportActivity.class)).get();
        menu(report, "上报");
        assertEquals("请选择待上报的任务", ShadowToast.getTextOfLatestToast());
        // No screen is started when nothing is ticked.
        assertEquals(null, shadowOf(report).getNextStartedActivity());
    }

    // ---------------------------------------------------------------- helpers

    static NotificationManager nm() {
        // This is static, so it takes the application from RuntimeEnvironment rather than from the
        // test instance.
        return (NotificationManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The upload notification says the batch has ended. */
    static boolean uploadEnded() {
        Notification n = shadowOf(nm()).getNotification(9527);
        // The title, not the text, marks the end of a batch. The check is false while no upload
        // notification exists yet.
        return n != null && "上报任务结束".equals(shadowOf(n).getContentTitle());
    }

    static File media(String name, String content) throws Exception {
        // Files go under external storage in DCIM; writing the same name again overwrites the
        // earlier content.
        File f = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes());
        return f;
    }

    static PollingPoint point(String dkbh, String checked, File... media) throws Exception {
        PollingPoint p = new PollingPoint();
        p.setmName("地块" + dkbh);
        // The "OL-" prefix keeps the olId apart from the DKBH value, so a test can tell which one
        // the code used as proId.
        p.setmOlId("OL-" + dkbh);
        p.setmIsChecked(checked);
        p.setmDataSource(1);
        Map<String, Object> detail = new HashMap<>();
        // idField names the property that holds the point's id; the reported proId is read through
        // it.
        detail.put("idField", "DKBH");
        p.setDetail(detail);
        Map<String, Object> props = new HashMap<>();
        props.put("DKBH", dkbh);
        props.put("xmmc", "地块" + dkbh);
        p.setProperties(props);
        // Three sketch points; the upload closes them into a ring of four.
        p.setSketchArray(new String[] {"1,2", "3,2", "3,4"});
        List<PollingPointFile> pictures = new ArrayList<>();
        List<PollingPointFile> videos = new ArrayList<>();
        for (File f : media) {
            (f.getName().endsWith(".mp4") ? videos : pictures).add(new PollingPointFile(f.getPath()));
        }
        p.setImageUrlList(pictures);
        p.setVideoUrlList(videos);
        return p;
    }

    /** A finished task, stored as MainActivity.completeCurrentTask leaves it. */
    static PollingTask seedTask(String name, PollingPoint... points) throws Exception {
        PollingTask t = new PollingTask();
        t.setName(name);
        // This olId is reported as the task's planId.
        t.setOlId("PLAN1");
        t.setInspectType(1);
        t.setStartTime("2024-05-01 08:00:00");
        t.setEndTime(DateUtil.getDateNow());
        t.setTrackArrays(new String[] {"[100.5,200.5]", "[101.5,201.5]"});
        t.setStatus(PollingStates.CompleteUnReport.getValue());
        t.setItems(new ArrayList<>(Arrays.asList(points)));
        // Any failure to store the task stops the test here, not later in a confusing assertion.
        assertTrue(PollingDao.savePolling(t));
        return t;
    }

    static void tick(Activity report, int position) {
        ListView lv = report.findViewById(R.id.listViewReport);
        // getView with a null convertView builds a fresh row for the position, and clicking its
        // checkbox ticks that task.
        lv.getAdapter().getView(position, null, lv).findViewById(R.id.checkBoxReport).performClick();
    }

    static String text(View row, int id) {
        return String.valueOf(((TextView) row.findViewById(id)).getText());
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField searches only the object's own runtime class, so a field declared in a
        // superclass is not found.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The task the back-end replacement kept, by its uuid. */
    static JSONObject keptTask(String uuid) throws Exception {
        // kept() is the back end's stored state; its "tasks" array is searched by uuid.
        for (Object t : kept().getJSONArray("tasks")) {
            if (uuid.equals(((JSONObject) t).getString("uuid"))) {
                return (JSONObject) t;
            }
        }
        throw new AssertionError("server has no task " + uuid);
    }

    /** The bytes of a file the back-end replacement kept, by its id. */
    static byte[] keptFile(String id) throws Exception {
        // The "files" object is keyed by file id, and each entry gives the path where the back end
        // stored the bytes.
        return Files.readAllBytes(new File(kept().getJSONObject("files").getJSONObject(id).getString("path")).toPath());
    }
}
