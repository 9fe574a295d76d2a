/*
 * Robolectric tests that drive route plans end to end: making one from a point page's menu,
 * showing, editing and deleting it, starting it on the map, adding and sketching its points, and
 * uploading a completed plan to the test server. Static helpers work the widgets (date pickers,
 * code spinners, form rows) or build fixtures (plan points, raw posts), and storedPlan reads the
 * plan back through PollingManager. Each UI step idles the main looper before asserting, so posted
 * dialogs and listeners have run. Several helpers from PointTestBase (start, menu, confirm,
 * waitUntil, server) carry the activity lifecycle and the network.
 */
package com.lorrilia.gispolling;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.esri.android.map.MapView;
import com.esri.core.geometry.Point;
import com.lorrilia.gispolling.core.MakePlanPoint;
import com.lorrilia.gispolling.core.MakePollingPlans;
import com.lorrilia.gispolling.core.PollingStates;
import com.lorrilia.gispolling.logic.PollingManager;
import com.lorrilia.gispolling.logic.PollingPointManager;
import com.lorrilia.gispolling.util.SpninerCellItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.lorrilia.gispolling.PollingTaskTest.clickRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J16: route plans (巡检路线), their points, make-plan mode on the map, upload to /plan/push. */
public class RoutePlanTest extends PointTestBase {

    /** Touches a date field, then picks the date in the picker it opens. */
    static DatePickerDialog pickDate(View field, int year, int month, int day) {
        // The field is opened by a touch-down event at (1,1) with equal down and event times, not
        // by performClick.
        long t = SystemClock.uptimeMillis();
        field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Idling runs the posted dialog show, so getLatestDialog returns the picker this touch
        // opened.
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        DatePickerDialog shown = picker;
        // A year of 0 or less only opens the picker and returns it still showing, so a caller can
        // read its preset date, as the edit step below does.
        if (year > 0) {
            // The month argument is 1-based and DatePicker's is 0-based: 12 becomes 11, which the
            // form stores as "-12-".
            picker.updateDate(year, month - 1, day);
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shown;
    }

    /**
     * Every item is read as a Map and compared on "code". The last match wins, and an unknown code
     * leaves the selection as it was.
     */
    static void select(Spinner spinner, String code) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (code.equals(((Map) spinner.getItemAtPosition(i)).get("code"))) {
                spinner.setSelection(i);
            }
        }
        // Idling lets the spinner's selection listener run before the next spinner is set or read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Object selectedCode(Activity a, int spinner) {
        // Throws ClassCastException if the selected item is not a Map, and returns null if it has
        // no "code".
        return ((Map) ((Spinner) a.findViewById(spinner)).getSelectedItem()).get("code");
    }

    /** The route-plan list, as the app opens it after a plan is completed, once the units and areas are in. */
    static PollingTaskPlanActivity openPlanList(MainActivity main) {
        PollingTaskPlanActivity list = start(PollingTaskPlanActivity.class, new Intent(main, PollingTaskPlanActivity.class)).get();
        // Waits for the unit and area list and for the latest dialog to close, so the list is
        // built and usable on return.
        waitUntil(() -> main.UnitsAndAreasResult.length() > 0 && !ShadowDialog.getLatestDialog().isShowing());
        return list;
    }

    static MakePollingPlans storedPlan(MainActivity main) {
        List<MakePollingPlans> plans = new PollingManager(main).findMakePollings(allStates());
        // Fails unless exactly one plan exists across all states, so every test that calls this
        // keeps a single plan in the store.
        assertEquals(1, plans.size());
        return plans.get(0);
    }

    @Test
    public void theFirstRoutePlanIsMadeFromAPointThenShownEditedAndDeleted() throws Exception {
        // a new device: no unit and area list kept yet; the point page's 添加到制定 with no plan opens the plan form
        MainActivity main = runningTask(1);
        // Makes a point page at map coordinates 68300, 57400 on a device with no plan yet.
        PollingPointActivity page = newPoint(main, 68300, 57400).get();
        menu(page, "添加到制定");
        Intent form = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(MakePlanViewActivity.class.getName(), form.getComponent().getClassName());
        // The form's unit and area spinners are filled from this list, so it must be present
        // before the form starts.
        waitUntil(() -> main.UnitsAndAreasResult.length() > 0); // asked for when the main screen started
        MakePlanViewActivity make = start(MakePlanViewActivity.class, form).get();
        ((TextView) make.findViewById(R.id.name)).setText("相城路线");
        select(make.findViewById(R.id.spiner_polling_unit), "320507");
        select(make.findViewById(R.id.spiner_polling_area), "320507002");
        // Picker month 11 after the shift, stored as "2030-12-31" (asserted below).
        pickDate(make.findViewById(R.id.end_time), 2030, 12, 31);
        click(make, R.id.save_make_plan);

        MakePollingPlans plan = storedPlan(main);
        assertEquals("相城路线", plan.getName());
        assertEquals("320507", plan.getUnit());
        assertEquals("320507002", plan.getArea());
        assertEquals("2030-12-31", plan.getEndTime());
        // A freshly saved plan starts as NotExecute.
        assertEquals(PollingStates.NotExecute.getValue(), plan.getStatus());

        // its detail: the plan's own unit, area and dates
        MakePlanInfoViewActivity info = start(MakePlanInfoViewActivity.class, shadowOf(make).getNextStartedActivity()).get();
        // Idle so the detail's spinners have selected the plan's unit and area before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("相城路线", ((TextView) info.findViewById(R.id.name)).getText().toString());
        assertEquals("320507", selectedCode(info, R.id.spiner_polling_unit));
        assertEquals("320507002", selectedCode(info, R.id.spiner_polling_area));

        menu(info, "编辑");
        // Opens the end-date picker without changing it, to check that it is preset from the
        // stored end date.
        DatePickerDialog endPicker = pickDate(info.findViewById(R.id.end_time), 0, 0, 0);
        assertEquals(2030, endPicker.getDatePicker().getYear());
        // Dismissed so the next pickDate picks up the start-date picker, not this one.
        endPicker.dismiss();
        // Start date June 1: picker month 5, stored "2030-06-01".
        pickDate(info.findViewById(R.id.start_time), 2030, 6, 1);
        ((TextView) info.findViewById(R.id.name)).setText("相城六月路线");
        menu(info, "保存");
        plan = storedPlan(main);
        assertEquals("相城六月路线", plan.getName());
        assertEquals("2030-06-01", plan.getStartTime());
        // Editing the name and start date must leave the end date and the area as they were.
        assertEquals("2030-12-31", plan.getEndTime());
        assertEquals("320507002", plan.getArea());

        menu(info, "删除");
        // Deleting needs the confirm dialog, then removes the plan and returns to the plan list.
        confirm();
        assertTrue(new PollingManager(main).findMakePollings(allStates()).isEmpty());
        assertEquals(PollingTaskPlanActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void routePlanRunsOnTheMapWhereItsPointsAreAddedAndEdited() throws Exception {
        ActivityController<MainActivity> controller = firstStartToMainScreen();
        MainActivity main = controller.get();
        // The plan is saved straight to the store, skipping the form. Its id, read from this
        // object later, ties the points to it.
        MakePollingPlans plan = new MakePollingPlans();
        plan.setName("吴中路线");
        plan.setUnit("320506");
        plan.setArea("320506001");
        plan.setInspectType(1);
        plan.setStartTime("2030-01-01");
        plan.setEndTime("2030-12-31");
        plan.setStatus(PollingStates.NotExecute.getValue());
        new PollingManager(main).saveMakePolling(plan);

        // The main screen is paused while the detail runs, as it would be behind it.
        controller.pause();
        MakePlanInfoViewActivity info = start(MakePlanInfoViewActivity.class,
                new Intent(main, MakePlanInfoViewActivity.class).putExtra("tb_make_polling_plan", plan)).get();
        menu(info, "启动");
        // The intent the detail's 启动 starts is handed to the running main screen, which then shows
        // the plan as Executing.
        controller.newIntent(shadowOf(info).getNextStartedActivity()).resume();
        assertEquals(PollingStates.Executing.getValue(), main.getCurrentMakePlan().getStatus());

        // add a point on the parcel DK3205060001
        menu(main, "添加巡查点");
        // The tap lands on parcel DK3205060001, whose number is checked on the saved point below.
        tap(main.getMap(), 68200, 57400);
        PopupWindow popup = shadowOf(application).getLatestPopupWindow();
        TextView found = popup.getContentView().findViewById(R.id.tvInsertPoint);
        // The popup's text is filled in asynchronously; pressing OK earlier would act on an empty
        // result.
        waitUntil(() -> found.getText().length() > 0);
        popup.getContentView().findViewById(R.id.btnOk).performClick();
        Intent create = waitForStarted(main);
        assertEquals("Create", create.getStringExtra("actionType"));
        controller.pause();
        MakePlanPointActivity form = start(MakePlanPointActivity.class, create).get();
        // 巡查日期 is required: the point is saved once it is picked
        menu(form, "保存");
        // Saving without 巡查日期 shows the required-fields toast and keeps nothing.
        assertEquals("请先填写必填项!", ShadowToast.getTextOfLatestToast());
        // Cell 2 of the XCRQ row opens the date picker, and its positive button accepts the preset
        // date.
        formRow(form, "XCRQ").getChildAt(2).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        menu(form, "保存");
        confirm();
        PollingPointManager points = new PollingPointManager(main);
        List<MakePlanPoint> kept = points.findMakePlanPoint(plan.getId());
        assertEquals(1, kept.size());
        assertEquals("DK3205060001", kept.get(0).getProperties().get("DKBH"));

        // back on the map the plan is paused; 开始 shows its point, which opens for editing
        shadowOf(main).receiveResult(create, 4, null);
        controller.resume();
        assertEquals(PollingStates.Paused.getValue(), storedPlanStatus(main));
        menu(main, "开始");
        // Converts the point's stored position string to a map Point so that the tap hits the
        // point just saved.
        Point at = com.lorrilia.gispolling.util.StringUtil.getPoint(kept.get(0).getPoint());
        tap(main.getMap(), at.getX(), at.getY());
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals("Edit", edit.getStringExtra("actionType"));
        controller.pause();
        form = start(MakePlanPointActivity.class, edit).get();
        // a new sketch of three corners on the point's own map
        ((android.widget.TabHost) form.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        menu(form, "草图");
        MapView sketchMap = (MapView) ((android.view.ViewGroup) form.findViewById(R.id.mapContainer)).getChildAt(0);
        for (double[] xy : new double[][]{{68000, 57200}, {68000, 57600}, {68400, 57600}}) {
            // onSingleTap takes screen pixels, so each map corner is converted through this map's
            // toScreenPoint.
            Point s = sketchMap.toScreenPoint(new Point(xy[0], xy[1]));
            form.onSingleTap((float) s.getX(), (float) s.getY());
        }
        menu(form, "确认");
        menu(form, "保存");
        confirm();
        kept = points.findMakePlanPoint(plan.getId());
        assertEquals(1, kept.size());
        // Editing replaces the point rather than adding one, and keeps the three corners.
        assertEquals(3, kept.get(0).getSketchArray().length);

        controller.resume();
        menu(main, "开始");
        // 开始 then 暂停 sets Paused. 开始 then 完成, once confirmed, sets CompleteUnReport and opens the
        // plan list.
        menu(main, "暂停");
        assertEquals(PollingStates.Paused.getValue(), storedPlanStatus(main));
        menu(main, "开始");
        menu(main, "完成");
        confirm();
        assertEquals(PollingStates.CompleteUnReport.getValue(), storedPlanStatus(main));
        assertEquals(PollingTaskPlanActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** The plan point form's row of that field. */
    static TableRow formRow(MakePlanPointActivity form, String field) {
        LinearLayout rows = form.findViewById(R.id.tablecontainer);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // A row is found by the tag on its first child. A missing field fails the test with
            // the field name.
            if (field.equals(((TableRow) rows.getChildAt(i)).getChildAt(0).getTag())) {
                return (TableRow) rows.getChildAt(i);
            }
        }
        throw new AssertionError(field);
    }

    static String multispinner(String name) {
        // Builds a multispinner field definition whose name, alias and mapping are all the given
        // name. Its default lists two top-level choices, each with two child choices (11, 12 and
        // 21, 22).
        return "{\"name\":\"" + name + "\",\"alias\":\"" + name + "\",\"mapping\":\"" + name + "\",\"type\":\"multispinner\","
                + "\"editable\":true,\"hidden\":false,\"default\":["
                + "{\"label\":\"农用地\",\"value\":\"1\",\"child\":[{\"label\":\"耕地\",\"value\":\"11\"},{\"label\":\"林地\",\"value\":\"12\"}]},"
                + "{\"label\":\"建设用地\",\"value\":\"2\",\"child\":[{\"label\":\"住宅\",\"value\":\"21\"},{\"label\":\"工业\",\"value\":\"22\"}]}]}";
    }

    @Test
    public void planPointFormKeepsEachTwoLevelChoiceAndIsDeletedMidSketch() throws Exception {
        MainActivity main = loginToMain("inspector", "123456");
        MakePlanPoint p = point(1, "DK3205060001", "是");
        // Two fields with the same option tree, keyed by DKBH.
        p.setDetail(com.alibaba.fastjson.JSON.parseObject("{\"idField\":\"DKBH\",\"fields\":["
                + multispinner("XZYT") + "," + multispinner("GHYT") + "]}"));
        // Child values under different parents ("22" under 2, "12" under 1), so each spinner must
        // show its own stored choice rather than a shared one.
        p.getProperties().put("XZYT", "22");
        p.getProperties().put("GHYT", "12");
        ActivityController<MakePlanPointActivity> screen = start(MakePlanPointActivity.class,
                new Intent(main, MakePlanPointActivity.class).putExtra("MakePlanPoint", p).putExtra("actionType", "Create"));
        MakePlanPointActivity form = screen.get();
        shadowOf(Looper.getMainLooper()).idle();
        // each field shows its own stored choice
        assertEquals("22", ((SpninerCellItem) ((Spinner) formRow(form, "XZYT").getChildAt(3)).getSelectedItem()).GetID());
        assertEquals("12", ((SpninerCellItem) ((Spinner) formRow(form, "GHYT").getChildAt(3)).getSelectedItem()).GetID());

        menu(form, "草图");
        // One sketch tap at (10,10) leaves a sketch half drawn when 删除 is chosen; after
        // confirming, the screen finishes.
        form.onSingleTap(10f, 10f);
        menu(form, "删除");
        confirm();
        assertTrue(form.isFinishing());
        screen.pause();
    }

    @Test
    public void routePlanWithoutANameIsListed() throws Exception {
        MainActivity main = firstStartToMainScreen().get();
        MakePollingPlans plan = new MakePollingPlans();
        plan.setStatus(PollingStates.NotExecute.getValue());
        new PollingManager(main).saveMakePolling(plan);
        ListView rows = openPlanList(main).findViewById(R.id.lvMakePollingPlan);
        // A plan saved with no name shows as an empty string in its list row.
        assertEquals("", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.txt_Name)).getText().toString());
    }

    static int storedPlanStatus(MainActivity main) {
        return storedPlan(main).getStatus();
    }

    /**
     * Builds an unsaved plan point at 68200.0,57400.0 with DKBH and DKMC derived from dkbh. With
     * no sketch arguments, the sketch array is empty; checked is passed through and may be null.
     */
    static MakePlanPoint point(int planId, String dkbh, String checked, String... sketch) throws Exception {
        MakePlanPoint p = new MakePlanPoint();
        p.setPoId(planId);
        p.setName(dkbh);
        p.setPoint("68200.0,57400.0");
        HashMap<String, Object> props = new HashMap<>();
        props.put("DKBH", dkbh);
        props.put("DKMC", "地块" + dkbh);
        p.setProperties(props);
        p.setIsChecked(checked);
        p.setSketchArray(sketch);
        return p;
    }

    static String post(String path, String body) throws Exception {
        // Sends to the test server under /leas/mobile. setDoOutput with a written body makes this
        // a POST.
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "/leas/mobile" + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        // Reads the whole reply as UTF-8. HttpURLConnection throws here on an error status, which
        // fails the test.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void completedRoutePlanIsUploadedWithItsCheckedPointsAsShapes() throws Exception {
        ActivityController<MainActivity> controller = firstStartToMainScreen();
        MainActivity main = controller.get();
        MakePollingPlans plan = new MakePollingPlans();
        plan.setName("东港路线");
        plan.setUnit("320506");
        plan.setArea("320506001");
        plan.setInspectType(1);
        plan.setStartTime("2030-01-01");
        plan.setEndTime("2030-12-31");
        plan.setStatus(PollingStates.CompleteUnReport.getValue());
        new PollingManager(main).saveMakePolling(plan);
        PollingPointManager points = new PollingPointManager(main);
        // Three points: one checked "是" with a three-corner sketch, one "否" without, and one with
        // a null check value.
        points.saveMakePlanPoint(point(plan.getId(), "DK3205060001", "是", "68000,57200", "68000,57600", "68400,57600"));
        points.saveMakePlanPoint(point(plan.getId(), "DK3205060003", "否"));
        MakePlanPoint bad = point(plan.getId(), "DK3205060002", null);
        points.saveMakePlanPoint(bad);

        controller.pause();
        PollingTaskPlanActivity list = openPlanList(main);
        clickRow((ListView) list.findViewById(R.id.lvMakePollingPlan), 0);
        ActivityController<MakePlanInfoViewActivity> infoController = org.robolectric.Robolectric
                .buildActivity(MakePlanInfoViewActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        MakePlanInfoViewActivity info = infoController.get();
        // A CompleteUnReport plan hides 启动 and offers 上传.
        assertFalse(menuItem(info, "启动").isVisible());
        assertTrue(menuItem(info, "上传").isVisible());

        // a point that cannot be reported stops the upload, and the next try goes ahead
        menu(info, "上传");
        assertFalse(info.isFinishing());
        // The failed upload leaves the detail open and shows the upload-failed toast.
        assertEquals("上传文件失败！", ShadowToast.getTextOfLatestToast());
        // Removes the third point found, then cycles the detail through pause and resume before
        // the second try.
        points.deleteMakePlanPoint(points.findMakePlanPoint(plan.getId()).get(2));
        infoController.pause().resume();

        MakePollingPlans stored = storedPlan(main);
        stored.setInspectPoints(points.findMakePlanPoint(plan.getId()));
        // Builds the report JSON straight from the stored plan with its remaining points attached,
        // to check the payload.
        JSONObject sent = new JSONObject(info.convertMakePlanToReportJson(stored));
        assertEquals("东港路线", sent.getString("name"));
        assertEquals(1, sent.getInt("inspectType"));
        JSONArray reported = sent.getJSONArray("inspectPoints");
        // Of the two remaining points, only the one checked "是" is reported.
        assertEquals(1, reported.length());
        assertEquals("DK3205060001", reported.getJSONObject(0).getString("DKBH"));
        // The three sketch corners become one closed ring: the first corner is repeated at the
        // end. Removing ".0" drops the double formatting so the corners compare as integers.
        assertEquals("[[[68000,57200],[68000,57600],[68400,57600],[68000,57200]]]",
                reported.getJSONObject(0).getJSONArray("SHAPE").toString().replace(".0", ""));

        menu(info, "上传");
        // The second upload succeeds and the detail finishes on its own.
        waitUntil(info::isFinishing);
        assertEquals(PollingStates.Reported.getValue(),
                new PollingManager(main).findMakePollings(List.of(PollingStates.Reported.getValue())).get(0).getStatus());
        // the back end now gives it out as a plan with that parcel
        String plans = post("/task/download", "regionCode=320506&userName=inspector");
        assertTrue(plans, plans.contains("东港路线") && plans.contains("DK3205060001"));
    }
}
