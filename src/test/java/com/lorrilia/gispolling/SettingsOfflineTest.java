/*
 * Exercises the settings screen of the offline build, where the load-default button reads a
 * configuration file from external storage instead of asking the server. The first test copies the
 * shipped asset to that file, loads it, saves, and uses SettingsTest.restart to check that the
 * extent and layer list come back on a new start. The second checks the toasts for an absent file
 * and for an unparseable one. The third checks that export only points the user elsewhere. Every
 * test opens the screen through SettingsTest.openSettings before touching it.
 */
package com.lorrilia.gispolling;

import android.os.Environment;
import android.widget.Button;

import com.lorrilia.gispolling.core.Config;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** J3 in the offline build: the configuration comes from config.json on the device. */
public class SettingsOfflineTest extends AppTestBase {

    /**
     * The file the offline build looks for under the external storage root; tests write it
     * directly before pressing the load button.
     */
    private static File localConfig() {
        return new File(Environment.getExternalStorageDirectory(), "gispolling/config.json");
    }

    @Test
    public void theLocalConfigIsLoadedShownAndSaved() throws Exception {
        // the offline /config, as the app ships it, put on the device
        Files.copy(new File("src/main/assets/config.json").toPath(), localConfig().toPath());
        SystemSettingActivity settings = SettingsTest.openSettings();
        Button load = settings.findViewById(R.id.btnDownDefault);
        assertEquals("加载默认配置", load.getText().toString());
        load.performClick();
        // Loading runs behind a dialog, and waiting until it closes ensures the extent field has
        // been filled before it is read.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("34139.2536,-4785.4768,104233.3208,120962.1183", SettingsTest.text(settings, R.id.edt_defualt_mapscale));
        click(settings, R.id.btnReturn);

        Config c = SettingsTest.restart();
        assertEquals(34139.2536, c.getXMin(), 0);
        // The two Offline layers keep their local paths, while the expected Dynamic URLs carry the
        // test server's base URL in front of the service paths.
        assertEquals(List.of("行政区块 Offline mnt/ext_sdcard/localcache/jbnt", "基础地理 Offline mnt/sdcard/localcache/jsyd",
                "地块 Dynamic " + server.getBaseUrl() + "/arcgis/rest/services/DKXX/MapServer",
                "项目红线 Dynamic " + server.getBaseUrl() + "/arcgis/rest/services/XMHX/MapServer"), SettingsTest.names(c.getLayers()));
    }

    @Test
    public void aMissingOrBrokenLocalConfigIsReported() throws Exception {
        SystemSettingActivity settings = SettingsTest.openSettings();
        click(settings, R.id.btnDownDefault);
        waitUntil(() -> "未发现本地配置文件".equals(ShadowToast.getTextOfLatestToast()));

        // JSON cut off after its first key cannot parse, so the error toast must appear and the
        // configuration must stay unset.
        Files.write(localConfig().toPath(), "{\"map\":".getBytes());
        click(settings, R.id.btnDownDefault);
        waitUntil(() -> "本地配置文件加载出错".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(settings.getConfig().getConfiguration());
    }

    @Test
    public void exportSendsTheUserToTheListOfTasksToReport() {
        SystemSettingActivity settings = SettingsTest.openSettings();
        click(settings, R.id.exportDb);
        assertEquals("当前处于离线模式,请转到待上报任务列表中导出任务!", ShadowToast.getTextOfLatestToast());
    }
}
