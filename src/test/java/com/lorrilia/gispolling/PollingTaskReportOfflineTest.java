/*
 * Checks the offline "导出" export on the report screen. setUpReport binds the upload service the
 * way the screen expects and fixes exportDir. Each test seeds a finished task, ticks it, exports
 * it and waits for the end toast. onlyZip then requires exactly one zip in exportDir and reads it
 * into a map from entry name to bytes, and exported() parses the task JSON at the zip's root.
 * Together they check where the media are placed, how the media are named in the JSON, the task's
 * move to Reported, and the proId fallback when a point lacks its id property.
 */
package com.lorrilia.gispolling;

import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorrilia.gispolling.core.PollingStates;
import com.syvatec.dao.PollingDao;

import org.dalnono.leas.entity.PollingPoint;
import org.dalnono.leas.entity.PollingTask;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static com.lorrilia.gispolling.PollingTaskReportTest.media;
import static com.lorrilia.gispolling.PollingTaskReportTest.point;
import static com.lorrilia.gispolling.PollingTaskReportTest.seedTask;
import static com.lorrilia.gispolling.PollingTaskReportTest.tick;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J19 in the offline build: "导出" writes the ticked tasks and their media to a zip. */
public class PollingTaskReportOfflineTest extends AppTestBase {

    /**
     * The export target under BASE_FOLDER; every test expects to find only the finished zip here.
     */
    private File exportDir;

    @Before
    public void setUpReport() throws Exception {
        // The report screen binds TaskUploadService, so the same binding as the online tests is
        // installed first.
        PollingTaskReportTest.bindUploadService(application);
        exportDir = new File(MainApplication.BASE_FOLDER, "offlinedata/export");
    }

    @Test
    public void exportWritesTheTaskAndItsMediaToAZip() throws Exception {
        MainActivity main = loginToMain("inspector", "123456");
        PollingTask task = seedTask("离线任务", point("DK020", "是", media("e1.jpg", "e1-bytes")));
        PollingTaskReportActivity report = openFromSideMenu(main, "等待上报", PollingTaskReportActivity.class).get();
        tick(report, 0);
        menu(report, "导出");
        // The export finishes later, so the test polls for the end toast instead of checking right
        // after the menu tap.
        waitUntil(() -> "导出任务结束".equals(ShadowToast.getTextOfLatestToast()));

        Map<String, byte[]> zip = onlyZip();
        assertArrayEquals("e1-bytes".getBytes(), zip.get("media/DK020/pictures/e1.jpg"));
        JSONObject xcd = exported(zip).getJSONObject(0).getJSONArray("xcds").getJSONObject(0);
        // The JSON names the picture by its bare file name, which matches the entry's name inside
        // the media folder.
        assertEquals("e1.jpg", xcd.getJSONObject("media").getJSONArray("pictures").getString(0));
        assertEquals(PollingStates.Reported.getValue(), PollingDao.findPolling(task.getId()).getStatus());
        // Only the zip is left behind in the export folder.
        assertEquals(1, exportDir.list().length); // the JSON and the media folder are packed and gone
    }

    @Test
    public void aTaskWithoutMediaIsExportedWithItsOwnIdsAsProId() throws Exception {
        loginToMain("inspector", "123456");
        PollingPoint noIdField = point("DK021", "是");
        // The detail now names XMBH as the id field, a property point() never sets (it sets only
        // DKBH and xmmc).
        noIdField.setmDetail("{\"idField\":\"XMBH\"}");
        PollingTask task = seedTask("无附件任务", noIdField, point("DK022", "否"));
        // The screen is started directly this time, without the side menu.
        PollingTaskReportActivity report = start(PollingTaskReportActivity.class,
                new Intent(application, PollingTaskReportActivity.class)).get();
        tick(report, 0);
        menu(report, "导出");
        waitUntil(() -> "导出任务结束".equals(ShadowToast.getTextOfLatestToast()));

        JSONObject exported = exported(onlyZip()).getJSONObject(0);
        assertEquals(task.getUuid(), exported.getString("uuid"));
        JSONArray xcds = exported.getJSONArray("xcds");
        assertEquals(1, xcds.size()); // the point not inspected stays out
        assertEquals("OL-DK021", xcds.getJSONObject(0).getString("proId")); // no XMBH property: the point's olId
        assertEquals(PollingStates.Reported.getValue(), PollingDao.findPolling(task.getId()).getStatus());
    }

    private Map<String, byte[]> onlyZip() throws Exception {
        // If the export never created the folder, listFiles returns null and the test fails with a
        // NullPointerException before the count check.
        File[] files = exportDir.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".zip"));
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(files[0]))) {
            // readAllBytes reads only up to the end of the current entry. A directory entry maps
            // to an empty array, and a repeated name keeps the last entry's bytes.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                entries.put(e.getName(), in.readAllBytes());
            }
        }
        return entries;
    }

    /** The task JSON at the zip's root. */
    private static JSONArray exported(Map<String, byte[]> zip) {
        for (Map.Entry<String, byte[]> e : zip.entrySet()) {
            // A root entry is one whose name has no "/" and ends in .json. HashMap order is
            // unspecified, so the lookup relies on the zip holding just one such entry.
            if (!e.getKey().contains("/") && e.getKey().endsWith(".json")) {
                return JSON.parseArray(new String(e.getValue(), java.nio.charset.StandardCharsets.UTF_8));
            }
        }
        // When no root JSON is found, the failure message lists every entry name so the zip's
        // layout can be seen.
        throw new AssertionError("no task JSON in " + zip.keySet());
    }
}
