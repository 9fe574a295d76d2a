/*
 * Checks the "已经上报" screen, which lists tasks reported from midnight eight days ago onward.
 * reported() seeds a finished task, sets its end time and stores it as reported through
 * reportPolling. The first test opens the screen from the side menu and taps a row's arrow, which
 * must start PollingTaskViewActivity with the task's id in "tb_polling". The second puts one task
 * a second before the cutoff and one unreported task, expects an empty list and a toast, then adds
 * a task exactly at the cutoff and restarts the screen to see it listed.
 */
package com.lorrilia.gispolling;

import android.content.Intent;
import android.widget.ListView;

import com.lorrilia.gispolling.core.PollingStates;
import com.lorrilia.gispolling.util.DateUtil;
import com.syvatec.dao.PollingDao;

import org.dalnono.leas.entity.PollingTask;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static com.lorrilia.gispolling.PollingTaskReportTest.point;
import static com.lorrilia.gispolling.PollingTaskReportTest.seedTask;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J20: the tasks reported in the last 8 days ("已经上报"). */
public class PollingTaskReportedTest extends AppTestBase {

    @Test
    public void reportedTasksOpenFromTheSideMenu() throws Exception {
        MainActivity main = loginToMain("inspector", "123456");
        PollingTask task = reported("已上报任务", Calendar.getInstance());
        PollingTaskReportedActivity reported = openFromSideMenu(main, "已经上报", PollingTaskReportedActivity.class).get();
        ListView lv = reported.findViewById(R.id.listViewReport);
        assertEquals(1, lv.getAdapter().getCount());
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.imgBtnArrRight).performClick();
        Intent view = shadowOf(reported).getNextStartedActivity();
        assertEquals(PollingTaskViewActivity.class.getName(), view.getComponent().getClassName());
        // -1 is only the default when the extra is missing; the id must equal the stored task's
        // id.
        assertEquals((long) task.getId(), view.getLongExtra("tb_polling", -1));
    }

    @Test
    public void onlyTasksReportedSinceMidnightEightDaysAgoAreListed() throws Exception {
        loginToMain("inspector", "123456");
        Calendar midnight = Calendar.getInstance();
        midnight.add(Calendar.DAY_OF_MONTH, -8);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        Calendar before = (Calendar) midnight.clone();
        // Example: a test run on the 10th puts the cutoff at 00:00:00 on the 2nd, so this task
        // ends at 23:59:59 on the 1st and must not be listed.
        before.add(Calendar.SECOND, -1);
        reported("九天前", before);
        seedTask("未上报", point("DK010", "是")); // finished today, not reported
        ActivityController<PollingTaskReportedActivity> screen = start(PollingTaskReportedActivity.class,
                new Intent(application, PollingTaskReportedActivity.class));
        assertEquals(0, ((ListView) screen.get().findViewById(R.id.listViewReport)).getAdapter().getCount());
        assertEquals("近期没有上报任务!", ShadowToast.getTextOfLatestToast());

        reported("八天前零点", midnight);
        // Restarting the screen makes it load the list again.
        screen.pause().stop().restart().start().resume();
        ListView lv = screen.get().findViewById(R.id.listViewReport);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("八天前零点", ((PollingTask) lv.getAdapter().getItem(0)).getName());
    }

    private static PollingTask reported(String name, Calendar end) throws Exception {
        PollingTask t = seedTask(name, point("DK011", "是"));
        // The end time is changed after seedTask has saved the task; reportPolling stores it, and
        // the screen filters on it.
        t.setEndTime(DateUtil.getDateString(end.getTime()));
        PollingDao.reportPolling(t);
        return t;
    }
}
