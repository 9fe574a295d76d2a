/*
 * Checks that logging into the main screen starts PlanService, and that the service, run by hand
 * from the recorded intent, posts two notifications and stops itself. For each notification the
 * test reads its text and the intent saved in its PendingIntent. It then starts the activity that
 * intent names with that same intent, so the target screens must accept what the notices carry.
 */
package com.lorrilia.gispolling;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.syvatec.report.task.service.PlanService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J22: the main screen's background plan count and update check, and the notices they raise. */
public class PlanServiceTest extends AppTestBase {

    @Test
    public void mainScreenStartsThePlanCheckWhoseNoticesOpenTheirScreens() {
        MainActivity main = loginToMain("inspector", "123456");
        Intent started = shadowOf(main).getNextStartedService();
        while (started.getComponent() == null) { // the NetworkService binding is recorded too
            started = shadowOf(main).getNextStartedService();
        }
        assertEquals(PlanService.class.getName(), started.getComponent().getClassName());
        // Robolectric records started services without running them, so the service is built from
        // the recorded intent and given one start command with startId 1.
        PlanService service = Robolectric.buildService(PlanService.class, started).create().startCommand(0, 1).get();

        ShadowNotificationManager nm = shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE));
        // The notices arrive after asynchronous work, so the wait polls until both ids are posted
        // and the service has stopped itself.
        waitUntil(() -> nm.getNotification(95545) != null && nm.getNotification(102750) != null
                && shadowOf(service).isStoppedBySelf());
        Notification plans = nm.getNotification(95545);
        assertEquals("您有3条新的巡查计划,请及时获取!", shadowOf(plans).getContentText().toString());
        assertTrue(shadowOf(plans.contentIntent).isImmutable()); // Android 12+ refuses one without a mutability flag
        // getSavedIntent returns the intent the PendingIntent was made from, which is then used to
        // start the named screen.
        Intent open = shadowOf(plans.contentIntent).getSavedIntent();
        assertEquals(PollingTaskListActivity.class.getName(), open.getComponent().getClassName());
        start(PollingTaskListActivity.class, open);

        Notification update = nm.getNotification(102750);
        assertEquals("有版本更新!", shadowOf(update).getContentText().toString());
        assertTrue(shadowOf(update.contentIntent).isImmutable());
        open = shadowOf(update.contentIntent).getSavedIntent();
        assertEquals(UpgradeActivity.class.getName(), open.getComponent().getClassName());
        start(UpgradeActivity.class, open);
    }
}
