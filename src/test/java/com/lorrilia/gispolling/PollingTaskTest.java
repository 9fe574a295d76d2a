/*
 * Covers the task and plan screens in two forms: the side-menu popup (PollingTaskListPopView,
 * which shows its detail views in lineLayout_root) and the standalone activities. The helpers open
 * the popup, download plans from the test back end and wait for the progress dialog to close, pick
 * a plan row by server id, and return the view the popup currently shows. The tests cover
 * downloading plans without duplicates, names made up for unnamed plans, creating a task from a
 * plan or over the whole map, starting, pausing, editing and deleting a task, the attachment
 * download through DownloadManager, and listing tasks by state. chinaTime and localTime set the
 * default time zone around each test and then restore it.
 */
package com.lorrilia.gispolling;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorrilia.gispolling.core.PollingStates;
import com.syvatec.dao.PollingDao;

import org.dalnono.leas.entity.LeasTask;
import org.dalnono.leas.entity.PollingPlan;
import org.dalnono.leas.entity.PollingPoint;
import org.dalnono.leas.entity.PollingTask;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J13-J15 and J17: task lists, task detail, task creation, plan detail. */
public class PollingTaskTest extends AppTestBase {

    /** The side menu's "巡查任务" entry. */
    static PollingTaskListPopView openTaskPopup(MainActivity main) {
        openMenuEntry(main, "巡查任务");
        // The popup lives in CoverView.pwin; its content view is the task list popup itself.
        return (PollingTaskListPopView) CoverView.pwin.getContentView();
    }

    static void clickRow(ListView list, int position) {
        // A freshly built row is passed as the clicked view, which fires the list's item click
        // listener for that position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position,
                list.getAdapter().getItemId(position));
    }

    static void downloadPlans(PollingTaskListPopView pop) {
        pop.findViewById(R.id.download_task).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The download ends when its progress dialog closes. Idling the main looper then runs the
        // list updates posted to it.
        waitUntil(() -> !progress.isShowing());
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Opens the plan with this server id from the popup's plan tab. */
    static PollingPlanViewPop openPlan(PollingTaskListPopView pop, String olId) {
        List<PollingPlan> plans = PollingDao.findPollingPlans();
        // This relies on the plan list showing plans in the same order as findPollingPlans. If no
        // plan matches, nothing is clicked and the cast below gets whatever view is shown.
        for (int i = 0; i < plans.size(); i++) {
            if (olId.equals(plans.get(i).getmOlId())) {
                clickRow((ListView) pop.findViewById(R.id.lvPollingPlan), i);
            }
        }
        return (PollingPlanViewPop) shown(pop);
    }

    /** The detail view the popup shows in place of its lists. */
    static View shown(PollingTaskListPopView pop) {
        LinearLayout root = pop.findViewById(R.id.lineLayout_root);
        // Null means the popup is showing its lists and no detail view.
        return root.getChildCount() == 0 ? null : root.getChildAt(0);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static PollingTask onlyTask() {
        // Exactly one task must exist across all states.
        List<PollingTask> tasks = PollingDao.findPollings(allStates());
        assertEquals(1, tasks.size());
        return tasks.get(0);
    }

    @Test
    public void popupDownloadsThePlansKeepsEachOnceAndOpensOne() throws Exception {
        MainActivity main = firstStartToMainScreen().get();
        PollingTaskListPopView pop = openTaskPopup(main);
        ListView plans = pop.findViewById(R.id.lvPollingPlan);
        assertEquals(0, plans.getAdapter().getCount());

        downloadPlans(pop);
        // The back end serves three plans. Downloading a second time must still leave three
        // stored.
        assertEquals(3, plans.getAdapter().getCount());
        downloadPlans(pop);
        assertEquals(3, PollingDao.findAllPollingPlans().size());

        PollingPlan plan = new com.activeandroid.query.Select().from(PollingPlan.class).where("olId = ?", "PL001").executeSingle();
        assertEquals("吴中区地块月度巡查", plan.getmName());
        assertEquals("1", plan.getmInspectType());
        // Plan PL001 carries two inspection points (xcd entries).
        assertEquals(2, plan.getXcdArrays().length);
        assertEquals("巡查要求.txt", plan.getLeasTask().getFileName());

        PollingPlanViewPop view = openPlan(pop, "PL001");
        assertEquals("吴中区地块月度巡查", text(view, R.id.tvPlanName));
        // The popup's title shows the opened plan's name as well.
        assertEquals("吴中区地块月度巡查", text(pop, R.id.txt_propertyTitile));
    }

    @Test
    public void onlinePlansKeptWithoutANameGetOneMadeUp() throws Exception {
        MainActivity main = firstStartToMainScreen().get();
        List<com.lorrilia.gispolling.core.PollingPlan> plans = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            com.lorrilia.gispolling.core.PollingPlan plan = new com.lorrilia.gispolling.core.PollingPlan();
            plan.setOlId("PL10" + i);
            // Of the seven plans (PL100 to PL106), only the last has an empty name, and saving
            // must fill one in starting with "巡查计划".
            plan.setName(i < 6 ? "计划" + i : "");
            plans.add(plan);
        }
        assertTrue(new com.lorrilia.gispolling.logic.PollingManager(main).saveOnlinePlans(plans));
        assertTrue(plans.get(6).getName().startsWith("巡查计划"));
    }

    @Test
    public void taskMadeFromAPlanGetsThePlansPointsFromTheMapServices() throws Exception {
        MainActivity main = firstStartToMainScreen().get();
        PollingTaskListPopView pop = openTaskPopup(main);
        downloadPlans(pop);
        openPlan(pop, "PL003").findViewById(R.id.createTask).performClick();
        View create = shown(pop);
        assertEquals("市局综合巡查", text(create, R.id.editPollingName));
        // Inspection type 3 of plan PL003 preselects the "综合巡查" entry.
        assertEquals("综合巡查", ((Map) ((Spinner) create.findViewById(R.id.spiner_polling_type)).getSelectedItem()).get("label"));

        create.findViewById(R.id.btn_polling_save).performClick();
        waitUntil(() -> shown(pop) instanceof PollingTaskViewPop);

        PollingTask task = onlyTask();
        assertEquals("PL003", task.getOlId());
        assertEquals(3, task.getInspectType());
        assertEquals(PollingStates.NotExecute.getValue(), task.getStatus());
        List<PollingPoint> points = PollingDao.findPollingPoint(task.getId());
        assertEquals(2, points.size());
        for (PollingPoint p : points) {
            Map props = p.getProperties();
            // Points whose olId starts with DK take their id from DKBH and have data source 1; all
            // the others use XMBH and data source 2.
            String idField = p.getmOlId().startsWith("DK") ? "DKBH" : "XMBH";
            assertEquals(p.getmOlId(), props.get(idField));
            assertEquals(p.getmOlId().startsWith("DK") ? 1 : 2, p.getmDataSource());
            assertNotNull(p.getmPoint());
            // At least four sketch points, which is enough for a closed ring.
            assertTrue(p.getSketchArray().length >= 4);
        }
        assertEquals(2, ((ListView) shown(pop).findViewById(R.id.lv_identify)).getAdapter().getCount());
        // the plan is used up: it leaves the plan list
        assertEquals(2, PollingDao.findPollingPlans().size());
    }

    @Test
    public void taskOverTheWholeMapIsKeptAtOnceWithoutPoints() throws Exception {
        MainActivity main = firstStartToMainScreen().get();
        PollingTaskListPopView pop = openTaskPopup(main);
        pop.findViewById(R.id.create_task).performClick();
        View create = shown(pop);
        ((TextView) create.findViewById(R.id.editPollingName)).setText("全图巡查");
        create.findViewById(R.id.btn_polling_save).performClick();
        waitUntil(() -> shown(pop) instanceof PollingTaskViewPop);

        PollingTask task = onlyTask();
        assertEquals("全图巡查", task.getName());
        assertEquals(1, task.getInspectType());
        // A task made without a plan gets a generated olId of 36 characters, the length of a
        // UUID's text form.
        assertEquals(36, task.getOlId().length());
        assertTrue(PollingDao.findPollingPoint(task.getId()).isEmpty());
        // Saving must leave no progress dialog showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anInspectionTypeWithoutDataSourcesLeavesNoDialogOpen() throws Exception {
        MainActivity main = firstStartToMainScreen().get();
        // Every inspection type loses its data sources, so no map service can be asked for points.
        for (Object type : main.getInspectTypes()) {
            ((Map) type).put("ds", new ArrayList<>());
        }
        PollingTaskListPopView pop = openTaskPopup(main);
        downloadPlans(pop);
        openPlan(pop, "PL001").findViewById(R.id.createTask).performClick();
        shown(pop).findViewById(R.id.btn_polling_save).performClick();
        // Even then, saving from the popup must not leave its dialog open.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // the task screen, as the plan screen starts it
        PollingPlan plan = new com.activeandroid.query.Select().from(PollingPlan.class).where("olId = ?", "PL002").executeSingle();
        PollingTaskCreateActivity screen = start(PollingTaskCreateActivity.class,
                new Intent(application, PollingTaskCreateActivity.class).putExtra("tb_polling_plan", plan)).get();
        click(screen, R.id.btn_polling_save);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Neither path may store a task when there are no data sources.
        assertTrue(PollingDao.findPollings(allStates()).isEmpty());
    }

    @Test
    public void taskDetailStartsPausesEditsOpensAPointAndDeletes() throws Exception {
        MainActivity main = firstStartToMainScreen().get();
        PollingTaskListPopView pop = openTaskPopup(main);
        downloadPlans(pop);
        openPlan(pop, "PL001").findViewById(R.id.createTask).performClick();
        shown(pop).findViewById(R.id.btn_polling_save).performClick();
        waitUntil(() -> shown(pop) instanceof PollingTaskViewPop);
        // Back to the popup's lists, so the task is reopened from its row next.
        pop.findViewById(R.id.btn_back).performClick();

        // reopened from the task list
        clickRow((ListView) pop.findViewById(R.id.lvPollingTask), 0);
        View detail = shown(pop);
        PollingTask task = onlyTask();
        assertEquals("吴中区地块月度巡查", text(detail, R.id.edit_PollingName));
        assertEquals(PollingStates.NotExecute.toDisString(), text(detail, R.id.txv_polling_state));

        detail.findViewById(R.id.task_start).performClick();
        // Starting the task makes it the main screen's current task and sets it Executing.
        assertEquals(task, main.getCurrentTask());
        assertEquals(PollingStates.Executing.getValue(), task.getStatus());
        assertEquals("暂停", text(detail, R.id.task_start));
        // opened again while it runs, it still offers to pause it
        pop.findViewById(R.id.btn_back).performClick();
        clickRow((ListView) pop.findViewById(R.id.lvPollingTask), 0);
        detail = shown(pop);
        assertEquals(PollingStates.Executing.getValue(), task.getStatus());
        assertEquals("暂停", text(detail, R.id.task_start));
        detail.findViewById(R.id.task_start).performClick();
        assertEquals(PollingStates.Paused.getValue(), PollingDao.findPolling(task.getId()).getStatus());
        assertEquals("开始", text(detail, R.id.task_start));

        ListView points = detail.findViewById(R.id.lv_identify);
        assertEquals(2, points.getAdapter().getCount());
        // In view mode, a point row opens PollingPointActivity with that point's id and "View".
        // After task_edit is pressed, the same rows open with "Edit".
        clickRow(points, 1);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(PollingPointActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(PollingDao.findPollingPoint(task.getId()).get(1).getId(),
                (Long) open.getLongExtra("PollingPoint", -1));
        assertEquals("View", open.getStringExtra("actionType"));

        detail.findViewById(R.id.task_edit).performClick();
        clickRow(points, 0);
        assertEquals("Edit", shadowOf(main).getNextStartedActivity().getStringExtra("actionType"));
        ((TextView) detail.findViewById(R.id.edit_PollingName)).setText("吴中区四月巡查");
        ((Spinner) detail.findViewById(R.id.spiner_polling_type)).setSelection(1); // 项目巡查
        // The second press of task_edit saves the edits.
        detail.findViewById(R.id.task_edit).performClick();
        assertEquals("吴中区四月巡查", onlyTask().getName());
        // The spinner position plus one gives the inspect type: position 1 gives 2 here, and
        // position 2 gives 3 in the list-screen test.
        assertEquals(2, onlyTask().getInspectType());

        // after the save its buttons still read 保存/取消: 取消 brings back 删除
        detail.findViewById(R.id.task_delete).performClick();
        // The second press deletes the task, after the confirm dialog's positive button is
        // clicked.
        detail.findViewById(R.id.task_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The deletion's list update is posted to the main looper and runs only when it idles.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(PollingDao.findPollings(allStates()).isEmpty());
        assertTrue(PollingDao.findPollingPoint(task.getId()).isEmpty());
        assertEquals(0, ((ListView) pop.findViewById(R.id.lvPollingTask)).getAdapter().getCount());
    }

    /**
     * The zone in force before the test, kept here so localTime can restore it. JUnit builds a new
     * instance for every test, so this is read again each time.
     */
    private final java.util.TimeZone zone = java.util.TimeZone.getDefault();

    /** The device is in China, where the back end gives its dates. */
    @org.junit.Before
    public void chinaTime() {
        // Plan dates such as 2024-04-01 are then shown as the back end sends them.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Shanghai"));
    }

    @org.junit.After
    public void localTime() {
        java.util.TimeZone.setDefault(zone);
    }

    /** The attachment download the plan views wait for (-1 for none). */
    long downloadId() {
        // The download id lives in the "downLoadId" preferences under the same key.
        return application.getSharedPreferences("downLoadId", 0).getLong("downLoadId", -1);
    }

    /** DownloadManager ends the download with that status and tells the app. */
    void downloadEnded(org.robolectric.shadows.ShadowDownloadManager sdm, long id, int status) {
        // The status is set on the request's shadow first, then the completion broadcast is sent
        // for that id, and the looper is idled so the receivers run.
        shadowOf(sdm.getRequest(id)).setStatus(status);
        application.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void planDetailShowsThePlanAndDownloadsThenOpensItsAttachment() throws Exception {
        MainActivity main = firstStartToMainScreen().get();
        PollingTaskListPopView pop = openTaskPopup(main);
        downloadPlans(pop);
        PollingPlanViewPop view = openPlan(pop, "PL001");
        assertEquals("2024-04-01", text(view, R.id.tvStartTime));
        assertEquals("2030-12-31", text(view, R.id.tvEndTime));
        assertEquals("地块巡查", text(view, R.id.tvInspecttype));
        assertEquals("吴中分局", text(view, R.id.tvPlanZddw));
        assertEquals("2024-03-28", text(view, R.id.tvPlanQfrq));
        assertEquals("重点检查未批先建、批而未用情况", text(view, R.id.tvDesc));
        assertEquals("巡查要求.txt", text(view, R.id.tvFj));

        view.findViewById(R.id.tvFj).performClick();
        DownloadManager dm = (DownloadManager) application.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        org.robolectric.shadows.ShadowDownloadManager sdm = shadowOf(dm);
        // Tapping the attachment queues exactly one DownloadManager request.
        assertEquals(1, sdm.getRequestCount());
        long id = downloadId();
        LeasTask attachment = PollingDao.findPollingPlanById(
                new com.activeandroid.query.Select().from(PollingPlan.class).where("olId = ?", "PL001").executeSingle().getId()).getLeasTask();
        // The request downloads from the attachment's stored file path.
        assertEquals(attachment.getFilePath(), shadowOf(sdm.getRequest(id)).getUri().toString());
        // a second tap while it downloads starts nothing
        view.findViewById(R.id.tvFj).performClick();
        assertEquals(1, sdm.getRequestCount());

        // it ends while another plan, with no attachment, is shown: that plan's view leaves it alone
        openPlan(pop, "PL002");
        downloadEnded(sdm, id, DownloadManager.STATUS_SUCCESSFUL);
        // The plan shown now has no attachment, so the finished download is not recorded on
        // PL001's attachment.
        assertEquals(0, attachment.getIsDownload());
        // back on the plan a tap downloads it again; a failed download is not kept, and the next tap tries again
        view = openPlan(pop, "PL001");
        view.findViewById(R.id.tvFj).performClick();
        assertEquals(2, sdm.getRequestCount());
        // A failed download is not recorded, so the next tap queues a third request.
        downloadEnded(sdm, downloadId(), DownloadManager.STATUS_FAILED);
        assertEquals(0, attachment.getIsDownload());
        view.findViewById(R.id.tvFj).performClick();
        assertEquals(3, sdm.getRequestCount());

        downloadEnded(sdm, downloadId(), DownloadManager.STATUS_SUCCESSFUL);
        assertEquals(1, attachment.getIsDownload());
        // A successful download is recorded along with its local path under Download/gispolling
        // and the file name.
        assertTrue(attachment.getLocalPath().endsWith("/Download/gispolling/巡查要求.txt"));

        view.findViewById(R.id.tvFj).performClick();
        // Once downloaded, a tap opens the local file with ACTION_VIEW instead of downloading
        // again.
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(attachment.getLocalPath(), viewer.getData().getPath());
    }

    @Test
    public void taskScreenListsOpenTasksByStateAndStartsOneOnTheMap() throws Exception {
        ActivityController<MainActivity> controller = firstStartToMainScreen();
        // One task per state, each named after its state, so the list can be checked by name.
        for (PollingStates state : PollingStates.values()) {
            PollingTask task = PollingDao.generatePolling();
            task.setName(state.name());
            task.setStatus(state.getValue());
            PollingDao.savePolling(task);
        }
        // The main screen is paused, as it is when a notification opens the list.
        controller.pause();
        // as PlanService's notification opens it
        PollingTaskListActivity list = start(PollingTaskListActivity.class,
                new Intent(application, PollingTaskListActivity.class)).get();
        ListView tasks = list.findViewById(R.id.lvPollingTask);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tasks.getAdapter().getCount(); i++) {
            names.add(String.valueOf(((Map) tasks.getAdapter().getItem(i)).get("name")));
        }
        // Only these four states are listed, in this order. The Reporting and Reported tasks are
        // left out.
        assertEquals(List.of("NotExecute", "Executing", "Paused", "CompleteUnReport"), names);

        // Row 2 is the "Paused" task.
        clickRow(tasks, 2);
        Intent open = shadowOf(list).getNextStartedActivity();
        PollingTaskViewActivity screen = start(PollingTaskViewActivity.class, open).get();
        assertEquals("Paused", text(screen, R.id.edit_PollingName));
        menu(screen, "编辑");
        ((Spinner) screen.findViewById(R.id.spiner_polling_type)).setSelection(2); // 综合巡查
        menu(screen, "保存");
        // Spinner position 2 is stored as inspect type 3.
        assertEquals(3, PollingDao.findPolling(open.getLongExtra("tb_polling", -1)).getInspectType());
        menu(screen, "启动");
        // The intent started by "启动" is delivered to the paused main screen. It then makes that
        // task current and sets it Executing.
        controller.newIntent(shadowOf(screen).getNextStartedActivity()).resume();
        PollingTask task = controller.get().getCurrentTask();
        assertEquals("Paused", task.getName());
        assertEquals(PollingStates.Executing.getValue(), PollingDao.findPolling(task.getId()).getStatus());
    }

    @Test
    public void taskScreenOpensATaskWhileNoMainScreenExists() throws Exception {
        login("inspector", "123456"); // the main screen it leads to is not started
        PollingTask task = PollingDao.generatePolling();
        PollingDao.savePolling(task);
        PollingTaskListActivity list = start(PollingTaskListActivity.class,
                new Intent(application, PollingTaskListActivity.class)).get();
        clickRow((ListView) list.findViewById(R.id.lvPollingTask), 0);
        // Without a main screen, the row still opens the task with its id in "tb_polling".
        assertEquals((long) task.getId(), shadowOf(list).getNextStartedActivity().getLongExtra("tb_polling", -1));
    }

    @Test
    public void planScreenMakesATaskWithThePlansPointsOnTheTaskScreen() throws Exception {
        firstStartToMainScreen().pause();
        PollingTaskListActivity list = start(PollingTaskListActivity.class,
                new Intent(application, PollingTaskListActivity.class)).get();
        // Refreshing fetches the plans from the back end; the list fills after a delay, hence the
        // wait for three rows.
        menu(list, "刷新");
        ListView plans = list.findViewById(R.id.lvPollingPlan);
        waitUntil(() -> plans.getAdapter().getCount() == 3);

        // On this screen, row 2 is plan PL001.
        clickRow(plans, 2);
        PollingPlanViewActivity planScreen = start(PollingPlanViewActivity.class, shadowOf(list).getNextStartedActivity()).get();
        assertEquals("吴中区地块月度巡查", text(planScreen, R.id.tvPlanName));
        click(planScreen, R.id.createTask);
        PollingTaskCreateActivity create = start(PollingTaskCreateActivity.class, shadowOf(planScreen).getNextStartedActivity()).get();
        assertEquals("吴中区地块月度巡查", text(create, R.id.editPollingName));
        click(create, R.id.btn_polling_save);
        // Saving starts the task view screen with the new task's id.
        Intent view = waitForStarted(create);

        PollingTask task = onlyTask();
        assertEquals((long) task.getId(), view.getLongExtra("tb_polling", -1));
        assertEquals("PL001", task.getOlId());
        PollingTaskViewActivity screen = start(PollingTaskViewActivity.class, view).get();
        assertEquals(2, ((ListView) screen.findViewById(R.id.lv_identify)).getAdapter().getCount());
        for (PollingPoint p : PollingDao.findPollingPoint(task.getId())) {
            // Each point's DKBH property equals its olId.
            assertEquals(p.getmOlId(), p.getProperties().get("DKBH"));
        }
    }
}
