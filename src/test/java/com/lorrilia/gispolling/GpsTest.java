/*
 * Drives the app's GPS handling through Robolectric's location shadow. fix() feeds fixes whose
 * clocks always move forward, and projected() computes the point the app should record from a fix.
 * locationSettings() replaces the location binder service, so the provider check made before each
 * upload can answer yes. The tests check four things: the offset, projected point is drawn and
 * recorded; uploads reach the back end without the offsets; the location listener lives while
 * either locating or track recording runs; and setup survives a phone that refuses its device id.
 * The @After hook turns the setting off again.
 */
package com.lorrilia.gispolling;

import android.content.Context;
import android.location.ILocationManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.Layer;
import com.esri.core.geometry.Point;
import com.lorrilia.gispolling.core.Config;
import com.lorrilia.gispolling.core.GisLocationManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J11: GPS fixes (Robolectric's location shadow) projected, drawn, recorded and uploaded; the GPS state bits. */
public class GpsTest extends AppTestBase {

    /**
     * Static, so the count keeps growing across all tests in this class and no fix is ever older
     * than the one before it.
     */
    private static long fixes;

    /** The device's GPS gives a fix, 10 s after the previous one (the app asks for one every 5 s). */
    static void fix(double lon, double lat) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLongitude(lon);
        l.setLatitude(lat);
        fixes++;
        // Both clocks move by the same 10 s per fix. For example, the third fix has time 30000 ms
        // and elapsed time 30,000,000,000 ns.
        l.setTime(fixes * 10000L);
        l.setElapsedRealtimeNanos(fixes * 10000000000L);
        shadowOf(locationManager()).simulateLocation(l);
        // Runs the queued listener callbacks on the main looper, so the app has handled the fix
        // before this method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The fix as the app records it: in the configured projection, plus the configured GPS offsets. */
    static Point projected(double lon, double lat) {
        Config config = GisApplication.getCurrent().getConfig();
        // Converts from WGS 84 (4326) to the configured projection; the GPS offsets are then added
        // in map units.
        Point p = MapOprations.ConvertPtSpatialRef(new Point(lon, lat), 4326, config.getProjection());
        return new Point(p.getX() + config.getGpsoffsetX(), p.getY() + config.getGpsoffsetY());
    }

    /**
     * Android's answer to Settings.Secure.isLocationProviderEnabled, which the app asks before each upload:
     * Robolectric's stand-in service says no; on, it answers as the location shadow's providers are.
     */
    private static void locationSettings(boolean on) {
        // The dynamic proxy answers only isProviderEnabledForUser. When on, it delegates to the
        // shadow's provider state; every other method returns null.
        ILocationManager service = (ILocationManager) Proxy.newProxyInstance(ILocationManager.class.getClassLoader(),
                new Class<?>[] {ILocationManager.class}, (proxy, method, args) ->
                        "isProviderEnabledForUser".equals(method.getName())
                                ? on && locationManager().isProviderEnabled((String) args[0]) : null);
        // Registers the proxy as the binder behind Context.LOCATION_SERVICE.
        ShadowServiceManager.addBinderService(Context.LOCATION_SERVICE, ILocationManager.class, service);
    }

    @After
    public void locationSettingsBack() {
        locationSettings(false);
    }

    /** What the back end kept of /gps/upload. */
    private static JSONArray uploads() throws Exception {
        return kept().getJSONArray("gps");
    }

    @Test
    public void aFixIsProjectedDrawnRecordedAndUploadedAtTheConfiguredInterval() throws Exception {
        Config config = GisApplication.getCurrent().getConfig();
        // An interval of 1 s makes at least two uploads happen within the wait below. The offset
        // "5,-3" moves the recorded point by +5 in x and -3 in y.
        config.setUpdateIntervalGPS(1);
        config.setGpsoffset("5,-3");
        GisApplication.getCurrent().saveConfig();
        locationSettings(true);
        // The back end keeps uploads from earlier tests, so this test's uploads are counted from
        // this index on.
        int before = uploads().size();
        MainActivity main = loginToMain("inspector", "123456");

        // Xian 1980 3-degree Gauss-Kruger zone 40 (the default projection): on the central meridian 120°E,
        // x is the false easting and y the meridian arc to 30°N on the Xian 1980 ellipsoid
        fix(120.0, 30.0);
        waitUntil(() -> main.getMap().getCurLocation() != null);
        Point shown = main.getMap().getCurLocation();
        // The false easting 40500000 plus the x offset of 5; the y check below subtracts the y
        // offset of 3.
        assertEquals(40500000.0 + 5, shown.getX(), 0.01);
        assertEquals(3320114.945 - 3, shown.getY(), 0.01);
        Point screen = main.getMap().toScreenPoint(shown);
        boolean drawn = false;
        // Any graphics layer with a graphic within one pixel of the fix's screen point counts as
        // drawn.
        for (Layer layer : main.getMap().getLayers()) {
            drawn |= layer instanceof GraphicsLayer
                    && ((GraphicsLayer) layer).getGraphicIDs((float) screen.getX(), (float) screen.getY(), 1).length > 0;
        }
        assertTrue(drawn);
        // The recorded point is the shown one, offsets included.
        assertEquals(shown.getX(), GisLocationManager.getCurrent().getRecords().get(0).getX(), 1e-9);

        // uploaded every second, without the offsets
        waitUntil(() -> uploadCount() >= before + 2);
        // The first upload made by this test.
        JSONObject upload = uploads().getJSONObject(before);
        assertEquals("inspector", upload.getString("userName"));
        // Uploads carry the bare projected point: 40500000.0, not 40500005.0.
        assertEquals(40500000.0, upload.getDoubleValue("x"), 0.01);
        assertEquals(3320114.945, upload.getDoubleValue("y"), 0.01);
    }

    /**
     * Wraps the checked exception from uploads() so this method can be called inside a waitUntil
     * lambda.
     */
    private static int uploadCount() {
        try {
            return uploads().size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void locationUpdatesGoOnWhileTheMapLocatesOrTheTrackRecordsAndStopWhenBothStop() throws Exception {
        GisApplication.getCurrent().getConfig().setUpdateIntervalGPS(1);
        GisApplication.getCurrent().saveConfig();
        MainActivity main = loginToMain("inspector", "123456");
        GisApplication app = GisApplication.getCurrent();
        LocationManager lm = locationManager();
        // The private upload-thread field is read by reflection, so the thread started by the
        // first record can be watched after a restart.
        Field uploading = GisLocationManager.class.getDeclaredField("gpsRecordThread");
        uploading.setAccessible(true);
        Thread first = (Thread) uploading.get(GisLocationManager.getCurrent());
        // After login both map locating and track recording are running. Stopping locating leaves
        // the record's one listener in place, and stopping recording as well leaves none.
        app.stopLocation();
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
        app.stopGPSRecord();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());

        main.getMap().startLocation();
        app.startGPSRecord();
        // the stopped record's upload thread ends, though its sleep outlasted the new start
        waitUntil(() -> !first.isAlive());
        // Only recording is running now, and this single fix becomes the new record's only entry.
        app.stopLocation();
        fix(120.0, 30.0);
        assertEquals(1, GisLocationManager.getCurrent().getRecords().size());
        app.stopGPSRecord();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void gpsIsSetUpOnAPhoneThatRefusesItsDeviceId() {
        // Android 10 and later refuse the phone's ids to apps that are not privileged
        TelephonyManager phone = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
        // The shadow denies READ_PHONE_STATE, so the device id cannot be read.
        shadowOf(phone).setReadPhoneStatePermission(false);
        MainActivity main = loginToMain("inspector", "123456");
        fix(120.0, 30.0);
        waitUntil(() -> main.getMap().getCurLocation() != null);
        // A record still appears, so GPS was set up without the device id.
        assertNotNull(GisLocationManager.getCurrent().getRecords().get(0));
    }
}
