/*
 * Checks the offline plan import behind the "导入" menu entry: first with no zip in
 * offlinedata/import, then with three zips imported twice. zip() writes STORED entries whose size
 * and CRC are set before each entry starts, so the sizes sit in the local headers. c.zip is
 * written with ZipOutputStream's defaults instead, so its sizes follow the data, and the import
 * has to read both layouts. plan() builds the JSON text of one plan. The test shows that only
 * plans from the device's month, or with no month at all, are kept, and that each is kept once
 * across zips and across repeated imports.
 */
package com.lorrilia.gispolling;

import android.content.Intent;
import android.widget.ListView;

import com.syvatec.dao.PollingDao;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** J13 in the offline build: plans imported from the zip files in offlinedata/import. */
public class PollingTaskListOfflineTest extends AppTestBase {

    /** A zip as a zip tool writes it: entry sizes in the local headers. */
    static void zip(File file, String... namesAndTexts) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // namesAndTexts alternates entry name and entry text, so it must have an even length;
            // an odd one throws ArrayIndexOutOfBoundsException at i + 1. An empty text gives a
            // zero-length entry, as "empty.json" in a.zip does.
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                byte[] bytes = namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8);
                ZipEntry entry = new ZipEntry(namesAndTexts[i]);
                // ZipOutputStream rejects a STORED entry with a ZipException unless its size and
                // CRC are known before putNextEntry, which is why both are computed from the bytes
                // first.
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(bytes.length);
                CRC32 crc = new CRC32();
                crc.update(bytes);
                entry.setCrc(crc.getValue());
                out.putNextEntry(entry);
                out.write(bytes);
                out.closeEntry();
            }
        }
    }

    static String plan(String id, String month, int createAt) {
        // A null month leaves the "month" key out entirely. xcds is a string that holds JSON,
        // hence the escaped quotes. The createAt values used below (OF1 3, OF3 1, OF4 0) run in
        // the same descending order as the expected list.
        return "{\"id\":\"" + id + "\",\"name\":\"离线计划" + id + "\"," + (month == null ? "" : "\"month\":\"" + month + "\",")
                + "\"inspectType\":\"1\",\"xcds\":\"[{\\\"proId\\\":\\\"DK3205060001\\\",\\\"name\\\":\\\"东港村一组地块\\\"}]\","
                + "\"createAt\":" + createAt + "}";
    }

    @Test
    public void importKeepsThisMonthsPlansFromEveryZipOnce() throws Exception {
        loginToMain("inspector", "123456");
        PollingTaskListActivity list = start(PollingTaskListActivity.class,
                new Intent(application, PollingTaskListActivity.class)).get();
        ListView plans = list.findViewById(R.id.lvPollingPlan);

        menu(list, "导入");
        // Before any import folder exists, the import only raises this toast.
        assertEquals("未发现离线数据文件", ShadowToast.getTextOfLatestToast());

        // the device's month (its clock, in GMT+8)
        android.text.format.Time now = new android.text.format.Time("GMT+8");
        now.setToNow();
        // Time.month is zero-based, so May gives month "5". otherMonth is "1" in every month but
        // January, where it is "2", so it always differs from month.
        String month = String.valueOf(now.month + 1);
        String otherMonth = String.valueOf(now.month == 0 ? 2 : 1);
        File folder = new File(MainApplication.BASE_FOLDER, "offlinedata/import");
        folder.mkdirs();
        // a.zip mixes an empty entry with three plans: one for this month, one for another month
        // and one with no month.
        zip(new File(folder, "a.zip"), "empty.json", "",
                "plans.json", "[" + plan("OF1", month, 3) + "," + plan("OF2", otherMonth, 2) + "," + plan("OF3", null, 1) + "]");
        // b.zip repeats OF1, so the import must keep it only once across zips.
        zip(new File(folder, "b.zip"), "plans.json", "[" + plan("OF1", month, 3) + "]");
        // as ZipOutputStream writes by default: the sizes follow the data
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(folder, "c.zip")))) {
            // No size or CRC is set here, so the entry is deflated and its sizes are written after
            // the data when try-with-resources closes the stream.
            out.putNextEntry(new ZipEntry("plans.json"));
            out.write(("[" + plan("OF4", month, 0) + "]").getBytes(StandardCharsets.UTF_8));
        }
        // The toast is cleared so that the null at the next check means this import raised no
        // toast at all.
        ShadowToast.reset();
        menu(list, "导入");
        assertNull(ShadowToast.getTextOfLatestToast());
        // Three plans are expected: OF1, OF3 and OF4. OF2 is dropped because its month is not the
        // current one.
        assertEquals(3, plans.getAdapter().getCount());
        assertEquals("OF1", PollingDao.findPollingPlans().get(0).getmOlId());
        assertEquals("OF3", PollingDao.findPollingPlans().get(1).getmOlId());
        assertEquals("OF4", PollingDao.findPollingPlans().get(2).getmOlId());

        // Importing the same zips again must add no new plan.
        menu(list, "导入");
        assertEquals(3, PollingDao.findAllPollingPlans().size());
    }
}
