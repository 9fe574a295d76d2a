/*
 * In the offline build, one GPS fix is recorded as one track point. Exiting through the menu
 * returns to login, and once the main screen has paused, no location listener is left registered.
 */
package com.lorrilia.gispolling;

import com.lorrilia.gispolling.core.GisLocationManager;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J11 and J25 in the offline build (no upload thread): the track is recorded, and 退出 stops the recording. */
public class MainScreenOfflineTest extends AppTestBase {

    @Test
    public void theTrackIsRecordedAndExitStopsTheRecording() {
        ActivityController<MainActivity> controller = mainScreen("inspector", "123456");
        MainActivity main = controller.get();
        GpsTest.fix(120.0, 30.0);
        // One fix gives exactly one record.
        assertEquals(1, GisLocationManager.getCurrent().getRecords().size());

        openMenuEntry(main, "退出");
        confirm();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The listeners are checked only after pause, so removing them on exit or in onPause both
        // pass.
        controller.pause();
        assertTrue(shadowOf(GpsTest.locationManager()).getLocationUpdateListeners().isEmpty());
    }
}
