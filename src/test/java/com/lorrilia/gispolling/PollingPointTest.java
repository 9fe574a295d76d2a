/*
 * Exercises the point page end to end on a running task of inspect type 1. A point inserted on the
 * main map opens PollingPointActivity in Create mode, where the tests draw a sketch, attach photos
 * and a video, and fill the web form through its JavaScript bridge. Saving takes three steps: the
 * 保存 menu and its confirm, the page's validateForm call, then formDataCallBack with the values.
 * After that the point must be stored under the task. The main screen is then handed result code 4
 * and resumed, and a tap on the point reopens it in Edit mode to check what was kept.
 */
package com.lorrilia.gispolling;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TabHost;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.esri.android.map.MapView;
import com.esri.core.geometry.Point;
import com.syvatec.dao.PollingDao;

import org.dalnono.leas.entity.PollingPoint;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J8: the point page (PollingPointActivity): sketch, photos, videos, the web form and saving with the task. */
public class PollingPointTest extends PointTestBase {

    /** The form page's values, as it sends them back: the flat fields of project and wfinfo. */
    private static JSONObject formValues(PollingPointActivity.SyvatecJavaScriptInterface js) {
        JSONObject data = JSON.parseObject(js.getprojectDataStr());
        // The ordered JSONObject (true keeps insertion order) takes project's fields, then
        // wfinfo's, so a key present in both ends up with wfinfo's value.
        JSONObject values = new JSONObject(true);
        values.putAll(data.getJSONObject("project"));
        values.putAll(data.getJSONObject("wfinfo"));
        return values;
    }

    /** 保存, confirmed; the page is asked to validate and answers with the values. */
    private static void save(PollingPointActivity page, PollingPointActivity.SyvatecJavaScriptInterface js,
            JSONObject values) throws Exception {
        menu(page, "保存");
        confirm();
        // The last loaded URL proves the confirm made the page validate its form; only then is the
        // page's answer sent back.
        assertEquals("javascript:validateForm()", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        fromPage(() -> js.formDataCallBack(values.toJSONString()));
    }

    @Test
    public void aNewPointIsFilledInSavedWithItsTaskAndDrawnOnTheMap() throws Exception {
        MainActivity main = runningTask(1);
        ActivityController<PollingPointActivity> screen = newPoint(main, 68300, 57400);
        PollingPointActivity page = screen.get();
        PollingPointActivity.SyvatecJavaScriptInterface js = formTab(page);
        // the form's data is /analysis/xchc's answer for the point's sketch
        JSONObject values = formValues(js);
        // xmmc is already filled with the name of the parcel under (68300, 57400).
        assertEquals("东港村一组地块", values.getString("xmmc"));
        values.put("wfxz", "未批先建");
        save(page, js, values);

        assertTrue(page.isFinishing());
        // The page finishes with result code 4, the same code the main screen is handed below.
        assertEquals(4, shadowOf(page).getResultCode());
        List<PollingPoint> kept = PollingDao.findPollingPoint(task.getId());
        assertEquals(1, kept.size());
        assertEquals("东港村一组地块", kept.get(0).getmName());
        assertEquals("未批先建", kept.get(0).getProperties().get("wfxz"));
        assertEquals("是", kept.get(0).getmIsChecked());

        // back on the map, the point is drawn: a tap on it opens it
        shadowOf(main).receiveResult(page.getIntent(), 4, null);
        mainScreen.resume();
        // The tap at (68200, 57400) is 100 map units from where the point was inserted, yet it
        // must open that point.
        tap(main.getMap(), 68200, 57400);
        Intent edit = pointPage(main, "Edit");
        assertEquals(kept.get(0).getId(), edit.getSerializableExtra("PollingPoint"));
    }

    @Test
    public void theSketchShowsItsEdgeLengthsAndAreaThroughDrawUndoAndClear() throws Exception {
        // The label scale is set and saved before runningTask, so the screens it starts read the
        // new value.
        GisApplication.getCurrent().getConfig().setDefLabelScale(1e9);
        GisApplication.getCurrent().saveConfig();
        MainActivity main = runningTask(1);
        // The point is inserted at (70200, 58600), away from the sketch drawn around (68000,
        // 57200) at the 1:2000 zoom below.
        PollingPointActivity page = newPoint(main, 70200, 58600).get();
        MapView map = mapOf(page);
        map.zoomToScale(new Point(68100, 57300), 2000);
        menu(page, "草图");
        // Three taps make a right triangle with 100 m legs, so the closing edge is √(100²+100²) ≈
        // 141.42 m and the area is 100·100/2 = 5000 m2; the last vertex is labelled with its
        // coordinates.
        tap(map, 68000, 57200);
        tap(map, 68100, 57200);
        tap(map, 68100, 57300);
        List<String> labels = labels(map);
        assertTrue(labels.contains("X:68100.00\nY:57300.00"));
        assertEquals(2, Collections.frequency(labels, "100.00 m"));
        assertTrue(labels.contains("141.42 m"));
        assertTrue(labels.contains("5000.00 m2"));

        // A fourth vertex closes a 100 by 100 square: four 100 m edges and 10000 m2, and the
        // 141.42 m label must go away.
        tap(map, 68000, 57300);
        labels = labels(map);
        assertEquals(4, Collections.frequency(labels, "100.00 m"));
        assertFalse(labels.contains("141.42 m"));
        assertTrue(labels.contains("10000.00 m2"));
        assertFalse(labels.contains("5000.00 m2"));

        // Undo removes the last vertex: three coordinate labels remain and the area returns to the
        // triangle's 5000 m2.
        menu(page, "回删");
        labels = labels(map);
        assertEquals(3, labels.stream().filter(l -> l.startsWith("X:")).count());
        assertTrue(labels.contains("5000.00 m2"));
        assertFalse(labels.contains("10000.00 m2"));
        // Adding the same vertex back makes the square again, and the 141.42 m label must not
        // return.
        tap(map, 68000, 57300);
        assertFalse(labels(map).contains("141.42 m"));

        page.findViewById(R.id.btnClear).performClick();
        assertTrue(labels(map).isEmpty());
        // After clearing, a 200 by 200 square gives 40000 m2, and its diagonal, 200·√2 ≈ 282.84 m,
        // must not be labelled.
        tap(map, 68000, 57200);
        tap(map, 68200, 57200);
        tap(map, 68200, 57200 + 200);
        tap(map, 68000, 57400);
        labels = labels(map);
        assertTrue(labels.contains("40000.00 m2"));
        assertFalse(labels.contains("282.84 m"));
    }

    @Test
    public void aPointKeepsItsFormValuesPhotosAndVideosWhenReopened() throws Exception {
        MainActivity main = runningTask(1);
        ActivityController<PollingPointActivity> screen = newPoint(main, 68300, 57400);
        PollingPointActivity page = screen.get();
        TabHost tabs = page.findViewById(android.R.id.tabhost);
        tabs.setCurrentTab(1);
        // takePhoto adds the first image; item 1 of the camera menu's dialog then asks the device
        // picker, which answer fills with the second.
        takePhoto(page);
        File picked = file("DCIM/picked.jpg");
        menu(page, "相机");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        answer(page, "image/*", picked);
        tabs.setCurrentTab(2);
        File video = file("Movies/walk.mp4");
        menu(page, "视频");
        answer(page, "video/*", video);
        GridView images = page.findViewById(R.id.gridview_image);
        assertEquals(2, images.getAdapter().getCount());

        PollingPointActivity.SyvatecJavaScriptInterface js = formTab(page);
        JSONObject values = formValues(js);
        values.put("wfxz", "未批先建");
        save(page, js, values);
        PollingPoint kept = PollingDao.findPollingPoint(task.getId()).get(0);
        assertEquals(2, kept.getImageUrlList().size());
        // The picked file is kept by its absolute path at index 1, after the photo taken first.
        assertEquals(picked.getAbsolutePath(), kept.getImageUrlList().get(1).getFilePath());
        assertEquals(video.getAbsolutePath(), kept.getVideoUrlList().get(0).getFilePath());

        // opened again from the map: its media and its form values
        shadowOf(main).receiveResult(page.getIntent(), 4, null);
        mainScreen.resume();
        tap(main.getMap(), 68200, 57400);
        page = Robolectric.buildActivity(PollingPointActivity.class, pointPage(main, "Edit")).setup().get();
        images = page.findViewById(R.id.gridview_image);
        assertEquals(2, images.getAdapter().getCount());
        // Clicking image 1 starts a viewer whose FILEPATH extra is the picked file's path.
        images.performItemClick(null, 1, 1);
        assertEquals(picked.getAbsolutePath(), shadowOf(page).getNextStartedActivity().getStringExtra("FILEPATH"));
        GridView videos = page.findViewById(R.id.gridview_video);
        assertEquals(1, videos.getAdapter().getCount());
        videos.performItemClick(null, 0, 0);
        Intent play = shadowOf(page).getNextStartedActivity();
        // The video opens through ACTION_VIEW with type video/mp4.
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/mp4", play.getType());
        JSONObject data = JSON.parseObject(formTab(page).getprojectDataStr());
        assertEquals("东港村一组地块", data.getJSONObject("project").getString("xmmc"));
        assertEquals("未批先建", data.getJSONObject("wfinfo").getString("wfxz"));
    }

    @Test
    public void theFormPagesDatePickerAndNoticeAnswerOnTheScreen() throws Exception {
        MainActivity main = runningTask(1);
        PollingPointActivity page = newPoint(main, 68300, 57400).get();
        PollingPointActivity.SyvatecJavaScriptInterface js = formTab(page);
        WebView web = page.findViewById(R.id.webview);
        fromPage(() -> js.showDatePicker("zdkssj"));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        // DatePicker months count from 0, so month 5 is June and the page gets 2024-6-5, without
        // zero padding.
        picker.updateDate(2024, 5, 5);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the posted script load before the URL is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("javascript:setDate('2024-6-5','zdkssj');", shadowOf(web).getLastLoadedUrl());

        // The report URL is the server's base URL plus an encoded report path (%2F for /) and a
        // proid equal to the form's parcel number, DK3205060001.
        fromPage(() -> js.exportTgtzs(formValues(js).toJSONString()));
        assertEquals(server.getBaseUrl() + "/report/ReportServer?reportlet=leas%2Fhuaian%2FzltzwfxwTzs.cpt&op=write"
                + "&proid=DK3205060001", shadowOf(web).getLastLoadedUrl());
    }

    /** The device's picker asked for that type answers with the file. */
    private static void answer(PollingPointActivity page, String type, File file) {
        // getNextStartedActivityForResult consumes the request, so successive answers handle the
        // pickers in the order they were opened.
        Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals(type, pick.getType());
        // The picker answers RESULT_OK with a file: URI for the given file.
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private static File file(String name) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), name);
        f.getParentFile().mkdirs();
        // The video file is filled by the same jpeg helper as the photos.
        jpeg(f);
        return f;
    }
}
