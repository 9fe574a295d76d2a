/*
 * Tests the app upgrade screen, which checks the back end for a version and lists it. Choosing the
 * entry queues a DownloadManager request; the test then fetches the package and broadcasts
 * completion itself. The upgrade must answer with an install intent for the downloaded file.
 * Choosing it again must install the existing file without a second request. The other test shows
 * the messages for an up-to-date version and for a failed check.
 */
package com.lorrilia.gispolling;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J23: the app upgrade, from the side menu's "系统更新". */
public class UpgradeTest extends AppTestBase {

    /**
     * The version check finishes later, so the test waits until the result view has been added to
     * the root.
     */
    private static View shown(UpgradeActivity upgrade) {
        LinearLayout root = upgrade.findViewById(R.id.upgradeRoot);
        waitUntil(() -> root.getChildCount() > 0);
        return root.getChildAt(0);
    }

    @Test
    public void systemUpdateDownloadsAndInstallsTheNewVersion() throws Exception {
        UpgradeActivity upgrade = openFromSideMenu(loginToMain("inspector", "123456"), "系统更新", UpgradeActivity.class).get();
        ListView list = (ListView) shown(upgrade);
        assertEquals("发现新版本：2.0.0，点击下载安装", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        list.performItemClick(null, 0, 0);

        // the device's DownloadManager fetches the package to the destination asked for, then announces it
        long id = application.getSharedPreferences("downLoadId", 0).getLong("downLoadId", -1);
        DownloadManager dm = (DownloadManager) upgrade.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(dm).getRequest(id);
        assertEquals("application/vnd.android.package-archive", shadowOf(request).getMimeType());
        File apk = new File(shadowOf(request).getDestination().getPath());
        // Robolectric's DownloadManager only records requests, so the test copies the package from
        // the request's URI to the requested destination before sending the completion broadcast.
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            Files.copy(in, apk.toPath());
        }
        upgrade.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();

        Intent install = shadowOf(upgrade).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installed file must be the whole package, checked by comparing its length with the
        // source file.
        assertEquals(new File("stubs/server/data/update/gispolling-2.0.0.apk").length(), apk.length());

        // chosen again, the package already there is installed without a new download
        list.performItemClick(null, 0, 0);
        assertEquals(Uri.fromFile(apk), shadowOf(upgrade).getNextStartedActivity().getData());
        // The count is still one, so the second choice reused the file already present.
        assertEquals(1, shadowOf(dm).getRequestCount());
    }

    @Test
    public void theSameVersionOrNoAnswerShowsItsMessage() throws Exception {
        // Setting the installed version name to the listed version makes the check report that no
        // update was found.
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName()).versionName = "2.0.0";
        UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        assertEquals("未检测到更新", ((TextView) shown(upgrade)).getText().toString());

        // A closed port makes the check itself fail, which shows a different message.
        writeConfig("http://127.0.0.1:" + closedPort());
        upgrade = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        assertEquals("检测更新失败", ((TextView) shown(upgrade)).getText().toString());
    }
}
