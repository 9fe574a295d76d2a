/*
 * Checks online insert mode. A tap, or a GPS fix through fixAt, queries the task's map-service
 * layers, and the hits are paged in the popup. OK posts /projectInfo, whose closed ring becomes
 * the sketch, and opens the point page. A tap that hits nothing offers a new point to the running
 * task, or to a plan being made. The last test checks that units and areas are fetched once,
 * written to a file, and read back from that file when the back end cannot be reached.
 */
package com.lorrilia.gispolling;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.esri.core.geometry.Point;
import com.lorrilia.gispolling.core.MakePlanPoint;
import com.lorrilia.gispolling.core.MakePollingPlans;
import com.lorrilia.gispolling.logic.PollingManager;
import com.lorrilia.gispolling.util.ProjectConst;
import com.sun.net.httpserver.HttpServer;

import org.dalnono.leas.entity.PollingPoint;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J7 online: a tap in insert mode queries the task's map-service layers, pages the hits, posts /projectInfo. */
public class InsertPointTest extends PointTestBase {

    @Test
    public void aTappedParcelBecomesANewPointWithItsProjectInfo() throws Exception {
        MainActivity main = runningTask(1);
        menu(main, "插入巡查点");
        View popup = insertAt(main, 68300, 57400);
        assertShown(popup);
        // One hit: the parcel layer only.
        assertEquals("1", text(popup, R.id.txv_resultcount));
        assertEquals("1、 图层:地块----地块名称:东港村一组地块", text(popup, R.id.tvInsertPoint));

        popup.findViewById(R.id.btnOk).performClick();
        PollingPoint point = pointOf(pointPage(main, "Create"));
        assertEquals("DK3205060001", point.getmOlId());
        // A point from an online layer has data source 1.
        assertEquals(1, point.getmDataSource());
        assertEquals("东港村村民委员会", point.getProperties().get("QSDW"));
        assertEquals("68200.0,57400.0", point.getmPoint());
        // /projectInfo's shape (the closed ring) replaces the parcel's outline as the sketch
        assertEquals(Arrays.asList("68000,57200", "68000,57600", "68400,57600", "68400,57200", "68000,57200"),
                Arrays.asList(point.getSketchArray()));
        // The new point is added to the running task's items.
        assertEquals("DK3205060001", main.getCurrentTask().getItems().get(0).getmOlId());

        // an answer without "success" (which the HTTP helper takes as success) still adds the point
        HttpServer other = answering("{}");
        // Points the app at that server, so /projectInfo gets the empty answer.
        GisApplication.getCurrent().getConfig().setSystemURL("http://127.0.0.1:" + other.getAddress().getPort());
        menu(main, "插入巡查点");
        insertAt(main, 68300, 57400).findViewById(R.id.btnOk).performClick();
        point = pointOf(pointPage(main, "Create"));
        // The server is stopped only after the point page has been read.
        other.stop(0);
        assertEquals("东港村村民委员会", point.getProperties().get("QSDW"));
        // The first point plus this one.
        assertEquals(2, main.getCurrentTask().getItems().size());
    }

    @Test
    public void aGpsFixInsertsAPointWhereTheDeviceIs() throws Exception {
        // the map's projection as the settings' "苏州" sets it (that of the map services' data)
        GisApplication.getCurrent().getConfig().setProjection(SUZHOU);
        GisApplication.getCurrent().saveConfig();
        MainActivity main = runningTask(1);
        // Puts the device at map point (68300, 57400) in the SUZHOU projection set above.
        fixAt(68300, 57400);
        menu(main, "gps点插入巡查点");
        // With no coordinates, the insert uses the device's current fix.
        View popup = insertAt(main);
        assertShown(popup);
        assertEquals("1、 图层:地块----地块名称:东港村一组地块", text(popup, R.id.tvInsertPoint));
        popup.findViewById(R.id.btnOk).performClick();
        assertEquals("DK3205060001", pointOf(pointPage(main, "Create")).getmOlId());
    }

    /**
     * A Gauss-Kruger projection on the Beijing 1954 datum with a false easting of 50805 and a
     * false northing of -3421129. fixAt undoes these two numbers for its first guess.
     */
    static final String SUZHOU = "PROJCS[\"Suzhou_1954_3_Degree_GK_CM_120E\",GEOGCS[\"GCS_Beijing_1954\","
            + "DATUM[\"D_Beijing_1954\",SPHEROID[\"Krasovsky_1940\",6378245.0,298.3]],PRIMEM[\"Greenwich\",0.0],"
            + "UNIT[\"Degree\",0.0174532925199433]],PROJECTION[\"Gauss_Kruger\"],PARAMETER[\"False_Easting\",50805.0],"
            + "PARAMETER[\"False_Northing\",-3421129.0],PARAMETER[\"Central_Meridian\",120.5833333333333],"
            + "PARAMETER[\"Scale_Factor\",1.0],PARAMETER[\"Latitude_Of_Origin\",0.0],UNIT[\"Meter\",1.0]]";

    /** The device's GPS gives a fix that the app projects to (x, y) of the map (found by two corrections). */
    static void fixAt(double x, double y) {
        // First guess: degrees from metres. For (68300, 57400) this gives lon 120.58 + 17495/95000
        // ≈ 120.764 and lat 3478529/110900 ≈ 31.366.
        double lon = 120.58 + (x - 50805) / 95000, lat = (y + 3421129) / 110900;
        // Three rounds of correction: project the guess, then move it by the miss in metres. The
        // divisor is 111320·cos(lat) metres per degree of longitude and 110900 per degree of
        // latitude.
        for (int i = 0; i < 3; i++) {
            Point p = MapOprations.ConvertPtSpatialRef(new Point(lon, lat), 4326,
                    GisApplication.getCurrent().getConfig().getProjection());
            lon += (x - p.getX()) / (111320 * Math.cos(Math.toRadians(lat)));
            lat += (y - p.getY()) / 110900;
        }
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(lon);
        fix.setLatitude(lat);
        // The fix carries the current time.
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachHitIsPagedWithItsOwnLayer() throws Exception {
        MainActivity main = runningTask(3);
        menu(main, "插入巡查点");
        View popup = insertAt(main, 68300, 57400);
        View previous = popup.findViewById(R.id.ibtn_preresult);
        View next = popup.findViewById(R.id.ibtn_nextresult);
        // Two hits, one per layer, and the first page has no previous page.
        assertEquals("2", text(popup, R.id.txv_resultcount));
        assertFalse(previous.isEnabled());
        next.performClick();
        assertEquals("2、 图层:项目红线----项目名称:东港村安置房项目", text(popup, R.id.tvInsertPoint));
        // On the last page next is disabled, and clicking it leaves the second hit shown.
        assertFalse(next.isEnabled());
        next.performClick();
        assertEquals("2、 图层:项目红线----项目名称:东港村安置房项目", text(popup, R.id.tvInsertPoint));
        previous.performClick();
        assertEquals("1、 图层:地块----地块名称:东港村一组地块", text(popup, R.id.tvInsertPoint));

        // the first layer hits nothing here, the second one project
        popup = insertAt(main, 70200, 58600);
        assertEquals("1", text(popup, R.id.txv_resultcount));
        assertEquals("1、 图层:项目红线----项目名称:西塘物流园项目", text(popup, R.id.tvInsertPoint));

        // the first layer hits a parcel here, the second one nothing
        popup = insertAt(main, 68100, 57300);
        assertEquals("1、 图层:地块----地块名称:东港村一组地块", text(popup, R.id.tvInsertPoint));
        // OK is enabled, since a hit is selected.
        assertTrue(popup.findViewById(R.id.btnOk).isEnabled());
        popup.findViewById(R.id.btnOk).performClick();
        PollingPoint point = pointOf(pointPage(main, "Create"));
        assertEquals("DK3205060001", point.getmOlId());
        // The hit from the first layer still gives data source 1.
        assertEquals(1, point.getmDataSource());
    }

    @Test
    public void aTypeListedTwiceSearchesTheLayersOfItsFirstEntryAndTheSearchEnds() throws Exception {
        MainActivity main = runningTask(1);
        insertWithTypesListedTwice(main);
        // the tap as type 4 (no data sources in its first entry) said so
        assertEquals("地图服务地址未配置，请先设置服务地址！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void whereNothingIsHitANewPointIsOfferedToTheTaskOrThePlan() throws Exception {
        MainActivity main = runningTask(1);
        menu(main, "插入巡查点");
        insertAt(main, 70200, 58600);
        // No feature is hit, so the app asks whether to insert a new point here.
        assertEquals("是否在此处插入新的巡查点！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        confirm();
        PollingPoint point = pointOf(pointPage(main, "Create"));
        // The new point gets a generated id of 32 characters once dashes are removed.
        assertEquals(32, point.getmOlId().replace("-", "").length());
        assertEquals(1, point.getmDataSource());
        assertAt(70200, 58600, point.getmPoint());
        // No feature was hit, so there are no attributes to copy.
        assertTrue(point.getProperties().isEmpty());

        // making a plan of the same inspection type
        main.pauseCurrentTask();
        main.setCurrentTask(null);
        MakePollingPlans plan = new MakePollingPlans();
        plan.setName("东港村巡查计划");
        plan.setInspectType(1);
        new PollingManager(main).saveMakePolling(plan);
        main.setCurrentMakePlanTask(plan);
        main.startMakePlanTask();
        // Plan mode offers its own menu item for adding points.
        menu(main, "添加巡查点");
        insertAt(main, 70200, 58600);
        confirm();
        Intent page = waitForStarted(main);
        assertEquals(MakePlanPointActivity.class.getName(), page.getComponent().getClassName());
        // The plan point is handed to MakePlanPointActivity as a serializable extra.
        MakePlanPoint planPoint = (MakePlanPoint) page.getSerializableExtra("MakePlanPoint");
        assertEquals(1, planPoint.getDataSource());
        assertEquals(plan.getId(), planPoint.getPoId());
        assertAt(70200, 58600, planPoint.getPoint());
        // The plan now holds this one point.
        assertEquals(1, main.getCurrentMakePlan().getInspectPoints().size());
    }

    /** The "x,y" point is the tapped one (to a pixel's part). */
    static void assertAt(double x, double y, String point) {
        String[] xy = point.split(",");
        assertEquals(x, Double.parseDouble(xy[0]), 1);
        assertEquals(y, Double.parseDouble(xy[1]), 1);
    }

    @Test
    public void unitsAndAreasAreLoadedOnceAndKept() throws Exception {
        MainActivity main = mainScreen(); // asks for them at its start
        // Loading is asynchronous, so the test waits for the result array to fill.
        waitUntil(() -> main.UnitsAndAreasResult.length() > 0);
        // Three units for "320500", 吴中区 first; two areas for "320506".
        List<Map> units = main.getUnits("320500");
        assertEquals(3, units.size());
        assertEquals("吴中区", units.get(0).get("name"));
        assertEquals(2, main.getAreas("320506").size());
        File kept = new File(ProjectConst.UNIT_AREA_FILEPATH);
        String loaded = main.UnitsAndAreasResult.toString();
        // The file is written in the background; the test waits until its length equals the UTF-8
        // byte length of the loaded JSON.
        waitUntil(() -> kept.length() == loaded.getBytes(StandardCharsets.UTF_8).length);

        // once: asked again, the list in hand stays (the kept file is not read again)
        JSONArray first = main.UnitsAndAreasResult;
        main.getUnitsAndAreasConfig("320500");
        // The same array object is kept, so nothing was fetched or read again.
        assertSame(first, main.UnitsAndAreasResult);
        // kept: the next start reads them from the file, with the back end out of reach
        writeConfig("http://127.0.0.1:" + closedPort());
        // A new main screen is built from the same intent and reads units and areas from the kept
        // file.
        MainActivity next = Robolectric.buildActivity(MainActivity.class, mainScreen.getIntent()).setup().get();
        assertEquals(loaded, next.UnitsAndAreasResult.toString());
    }
}
