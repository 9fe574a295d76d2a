/*
 * Runs inspection tasks on the map screen and checks the status and track that the database holds
 * after each step. A task is saved with its points, chosen from the side menu's task popup,
 * started, then paused, resumed and completed with GPS fixes in between. After that the report
 * screen must open. One test walks PollingDao through every state directly and checks which state
 * lists hold the task. Another checks the map's zoom to the points' extent and that tapping a
 * point or picking it from the point list opens it.
 */
package com.lorrilia.gispolling;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.alibaba.fastjson.JSON;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.lorrilia.gispolling.core.PollingStates;
import com.syvatec.dao.PollingDao;

import org.dalnono.leas.entity.PollingPoint;
import org.dalnono.leas.entity.PollingTask;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J6: a task chosen in the task popup runs on the map: start, pause, complete with its track, its points opened. */
public class TaskRunTest extends AppTestBase {

    /**
     * A point is stored as the text x,y in map coordinates.
     */
    static PollingPoint point(String name, double x, double y) {
        PollingPoint p = new PollingPoint();
        p.setmName(name);
        p.setmPoint(x + "," + y);
        return p;
    }

    static PollingTask savedTask(PollingPoint... points) {
        PollingTask task = new PollingTask();
        task.setName("东港地块巡查");
        task.setStartTime("2024-05-06 08:30:00");
        task.setItems(new ArrayList<>(Arrays.asList(points)));
        // Saved through PollingDao so the task and its points have ids before the screen loads
        // them.
        PollingDao.savePolling(task);
        return task;
    }

    /** The task's status and track as the database holds them. */
    private String[] stored(PollingTask task) {
        // Reads the raw columns rather than the entity, so the test sees exactly what each
        // transition wrote.
        SQLiteDatabase db = application.openOrCreateDatabase("polling.db", Context.MODE_PRIVATE, null);
        try (Cursor c = db.rawQuery("SELECT status, tracks FROM gispolling_polling_task WHERE Id = ?",
                new String[] {task.getId().toString()})) {
            c.moveToFirst();
            return new String[] {c.getString(0), c.getString(1)};
        } finally {
            db.close();
        }
    }

    private static List<String> track(String[] stored) {
        // The tracks column is a JSON array of strings, each one an x,y point.
        return JSON.parseArray(stored[1], String.class);
    }

    /** Chooses the task in the side menu's task popup and presses 开始. */
    static void startFromTaskPopup(MainActivity main) {
        openMenuEntry(main, "巡查任务");
        PollingTaskListPopView tasks = (PollingTaskListPopView) CoverView.pwin.getContentView();
        ((ListView) tasks.findViewById(R.id.lvPollingTask)).performItemClick(null, 0, 0);
        tasks.findViewById(R.id.task_start).performClick();
    }

    @Test
    public void aTaskRunsPausesAndCompletesWithItsTrackThenGoesToTheReport() {
        // The map layers must come from the server configuration before the map screen opens.
        downloadServerConfiguration();
        PollingTask task = savedTask(point("东港1号地块", 60000, 50000));
        MainActivity main = loginToMain("inspector", "123456");
        startFromTaskPopup(main);
        assertEquals(String.valueOf(PollingStates.Executing.getValue()), stored(task)[0]);

        GpsTest.fix(120.0, 30.0);
        GpsTest.fix(120.001, 30.0);
        MainScreenTest.clickAction(main, "暂停");
        assertEquals(String.valueOf(PollingStates.Paused.getValue()), stored(task)[0]);
        // Two fixes taken while executing give two track entries, and pausing writes them.
        assertEquals(2, track(stored(task)).size());

        MainScreenTest.clickAction(main, "启动");
        assertEquals(String.valueOf(PollingStates.Executing.getValue()), stored(task)[0]);
        GpsTest.fix(120.002, 30.0);
        MainScreenTest.clickAction(main, "完成");
        confirm();
        String[] completed = stored(task);
        assertEquals(String.valueOf(PollingStates.CompleteUnReport.getValue()), completed[0]);
        assertEquals(3, track(completed).size());
        Point last = GpsTest.projected(120.002, 30.0);
        // The third entry is the last fix projected into map coordinates and written as x,y.
        assertEquals(last.getX() + "," + last.getY(), track(completed).get(2));
        assertEquals(PollingTaskReportActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachPollingDaoTransitionStoresItsStateAndTheStateListsFollow() {
        // A generated task starts among the uncompleted ones; once paused it leaves that list, and
        // resetReportPollings moves a reporting task back to complete but unreported.
        PollingTask task = PollingDao.generatePolling();
        PollingDao.savePolling(task);
        assertEquals(Arrays.asList(task), PollingDao.findUnCompletedPollings());
        PollingDao.resumePolling(task);
        assertEquals(String.valueOf(PollingStates.Executing.getValue()), stored(task)[0]);
        assertEquals(Arrays.asList(task), PollingDao.findUnCompletedPollings());
        PollingDao.pausePolling(task);
        assertEquals(String.valueOf(PollingStates.Paused.getValue()), stored(task)[0]);
        assertTrue(PollingDao.findUnCompletedPollings().isEmpty());
        PollingDao.completeTask(task);
        assertEquals(Arrays.asList(task), PollingDao.findCompleteUnReportPollings());
        PollingDao.reportingPolling(task);
        assertEquals(Arrays.asList(task), PollingDao.findInReportingPollings());
        PollingDao.resetReportPollings();
        assertEquals(Arrays.asList(task), PollingDao.findCompleteUnReportPollings());
        PollingDao.reportPolling(task);
        assertTrue(PollingDao.findCompleteUnReportPollings().isEmpty());
        assertEquals(Arrays.asList(task), PollingDao.findReportedPollings());
    }

    @Test
    public void theMapShowsThePointsExtentAndTheDrawnPointsAndThePointListOpenThem() {
        downloadServerConfiguration();
        PollingPoint older = point("旧点", 61000, 51000);
        PollingPoint a = point("东港1号地块", 60000, 50000);
        a.setPtGeo(new Envelope(59000, 49000, 60500, 50500));
        PollingPoint b = point("东港2号地块", 64000, 53000);
        b.setPtGeo(new Envelope(63000, 52000, 65000, 54000));
        PollingTask task = savedTask(a, older, b);
        MainActivity main = loginToMain("inspector", "123456");
        startFromTaskPopup(main);

        // the scale shows the points' extent (59000,49000 - 65000,54000); showXcds then centres the last point
        GisMapView map = main.getMap();
        // The points' extent is 6000 by 5000 map units; the larger ratio of extent to map pixels
        // is the resolution at which both dimensions fit.
        assertEquals(Math.max(6000.0 / map.getWidth(), 5000.0 / map.getHeight()), map.getResolution(), 1e-9);
        // Fitting the extent must not change a point's own envelope.
        assertEquals(new Envelope(59000, 49000, 60500, 50500), a.getPtGeo());

        Point onScreen = main.getMap().toScreenPoint(new Point(64000, 53000));
        // A tap at the screen position of 64000,53000 hits point b and opens it by its id.
        MeasureTest.tap(main.getMap(), (float) onScreen.getX(), (float) onScreen.getY());
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(PollingPointActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(b.getId(), opened.getSerializableExtra("PollingPoint"));

        MainScreenTest.clickAction(main, "巡查点列表");
        PopupWindow list = shadowOf(application).getLatestPopupWindow();
        ((ListView) list.getContentView()).performItemClick(null, 1, 1);
        opened = shadowOf(main).getNextStartedActivity();
        assertEquals(older.getId(), opened.getSerializableExtra("PollingPoint"));
        assertEquals("Edit", opened.getStringExtra("actionType"));
        assertEquals(task.getId(), main.getCurrentTask().getId());
    }
}
