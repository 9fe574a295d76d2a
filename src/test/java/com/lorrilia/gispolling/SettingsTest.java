/*
 * Tests the settings screen end to end: opening it through the login screen's settings button,
 * downloading the server configuration, editing and saving fields, and reading the saved file back
 * through a simulated restart. The static helpers openSettings, restart, text and names are shared
 * with the offline test, so changes to them affect both classes. Each test drives the real
 * activities, then checks toasts, whether the screen finished, the saved file and the Config seen
 * at the next start. Other tests cover input validation, a failed write, restoring defaults, a
 * failed download, database reset, task export and the packing of offline map files.
 */
package com.lorrilia.gispolling;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.lorrilia.gispolling.core.Config;
import com.lorrilia.gispolling.core.LayerConfig;
import com.lorrilia.gispolling.core.LayerType;

import org.dalnono.leas.entity.PollingTask;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J3: the settings screen, opened from the login screen's settings button. */
public class SettingsTest extends AppTestBase {

    /**
     * The extent the server's configuration puts in the map extent field, as xmin, ymin, xmax,
     * ymax.
     */
    private static final String SERVER_EXTENT = "34139.2536,-4785.4768,104233.3208,120962.1183";

    /** The login screen's settings button with the user name and password that open settings. */
    private static SystemSettingActivity openSettings(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.edit_user_name, user);
        type(login, R.id.edit_password, password);
        click(login, R.id.btn_setting);
        Intent intent = shadowOf(login).getNextStartedActivity();
        // The latest toast is the assertion message, so a refused login shows why no settings
        // screen was started.
        assertNotNull(ShadowToast.getTextOfLatestToast(), intent);
        assertEquals(SystemSettingActivity.class.getName(), intent.getComponent().getClassName());
        // The intent captured from the login screen is replayed into a new activity so the
        // settings screen receives the same extras.
        return start(SystemSettingActivity.class, intent).get();
    }

    static SystemSettingActivity openSettings() {
        return openSettings("demo_admin", "PASSWORD_PLACEHOLDER");
    }

    /** The next start of the app: a fresh application object and the launcher, which reads the saved file. */
    static Config restart() throws Exception {
        // Clearing the static current before building the launcher makes the returned Config one
        // built at this start, not the one the settings screen edited in memory.
        resetStatic(GisApplication.class, "current");
        Robolectric.buildActivity(LoginActivity.class).setup();
        return GisApplication.getCurrent().getConfig();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Turns each layer into "name type url" so a whole layer list, order included, can be compared
     * in one assertEquals.
     */
    static List<String> names(List<LayerConfig> layers) {
        List<String> names = new ArrayList<String>();
        for (LayerConfig l : layers) {
            names.add(l.getName() + " " + l.getLayerType() + " " + l.getUrl());
        }
        return names;
    }

    /**
     * The saved configuration as UTF-8 text, used to prove that a refused save left the file byte
     * for byte unchanged.
     */
    private String saved() throws Exception {
        return new String(Files.readAllBytes(configFile().toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void settingsAreEditedWithTheServerConfigurationSavedAndReadAtTheNextStart() throws Exception {
        SystemSettingActivity settings = openSettings();
        assertEquals(server.getBaseUrl().replace("http://", ""), text(settings, R.id.settingUrl));

        click(settings, R.id.btnDownDefault);
        // Both conditions are needed: the extent filled from the server and the progress dialog
        // closed, so the download has finished before fields are edited.
        waitUntil(() -> SERVER_EXTENT.equals(text(settings, R.id.edt_defualt_mapscale))
                && !ShadowDialog.getLatestDialog().isShowing());
        // The server download also writes identifyfields.json in the same folder; only its parse
        // and its fields key are checked.
        File identify = new File(Environment.getExternalStorageDirectory(), "gispolling/identifyfields.json");
        assertTrue(JSON.parseObject(new String(Files.readAllBytes(identify.toPath()), StandardCharsets.UTF_8))
                .containsKey("fields"));

        type(settings, R.id.settingUrl, server.getBaseUrl().replace("http://", ""));
        type(settings, R.id.settingGPSAutoReport, "30");
        type(settings, R.id.settingTaskAutoReport, "45");
        type(settings, R.id.edt_defualt_mapscale, "40000,0,90000,100000.5");
        type(settings, R.id.edt_defualt_offset, "-0.002,0.001");
        type(settings, R.id.edt_gps_offset, "1.5,-2");
        ((Spinner) settings.findViewById(R.id.projectionSpinner)).setSelection(1); // 西安
        click(settings, R.id.btnReturn);
        assertTrue(settings.isFinishing());

        Config c = restart();
        assertEquals(server.getBaseUrl(), c.getSystemURL());
        assertEquals(30, c.getUpdateIntervalGPS());
        assertEquals(45, c.getUpdateIntervalTask());
        // Joining the doubles shows how the extent text was parsed: 40000,0,90000,100000.5 comes
        // back as 40000.0 0.0 90000.0 100000.5 in xmin, ymin, xmax, ymax order.
        assertEquals("40000.0 0.0 90000.0 100000.5", c.getXMin() + " " + c.getYMin() + " " + c.getXMax() + " " + c.getYMax());
        // The first part of the map offset is X and the second part of the GPS offset is Y:
        // -0.002,0.001 gives offsetX -0.002 and 1.5,-2 gives gpsoffsetY -2.
        assertEquals(-0.002, c.getOffsetX(), 0);
        assertEquals(-2, c.getGpsoffsetY(), 0);
        assertTrue(c.getProjection().contains("Xian_1980_3_Degree_GK_Zone_36"));
        // Two operational layers in the downloaded map yield four configured layers below, two
        // Offline and two Dynamic.
        assertEquals(2, c.getConfiguration().getMap().getOperationalLayers().size());
        assertEquals(List.of("行政区块 Offline mnt/ext_sdcard/localcache/jbnt", "基础地理 Offline mnt/sdcard/localcache/jsyd",
                "地块 Dynamic " + server.getBaseUrl() + "/arcgis/rest/services/DKXX/MapServer",
                "项目红线 Dynamic " + server.getBaseUrl() + "/arcgis/rest/services/XMHX/MapServer"), names(c.getLayers()));
    }

    @Test
    public void theSettingsButtonOpensOnlyForAUserWhoLoggedInBeforeWithTheSamePassword() {
        // A successful login records the user name and password that the settings button checks
        // later.
        login("inspector", "123456");

        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(again, R.id.edit_user_name, "inspector");
        type(again, R.id.edit_password, "654321");
        click(again, R.id.btn_setting);
        assertEquals("身份认证失败,请检查用户名和密码!", ShadowToast.getTextOfLatestToast());
        // An unknown user with the wrong password starts nothing; only the missing intent is
        // checked here, not a toast.
        type(again, R.id.edit_user_name, "lisi");
        click(again, R.id.btn_setting);
        assertNull(shadowOf(again).getNextStartedActivity());

        openSettings("inspector", "123456");
        assertEquals("inspector", GisApplication.getCurrent().getCurrentPassport().getmName());
    }

    @Test
    public void saveRefusesABadOffsetOrIntervalAndZeroesABadExtent() throws Exception {
        SystemSettingActivity settings = openSettings();
        // Snapshot taken before the refused saves, so the test can show that they wrote nothing.
        String before = saved();

        // A single number where a pair is expected is refused with the format toast that gives an
        // example.
        type(settings, R.id.edt_defualt_offset, "-0.0012");
        click(settings, R.id.btnReturn);
        assertEquals("偏移参数值格式不正确！例:-0.0012,0.0001", ShadowToast.getTextOfLatestToast());
        type(settings, R.id.edt_defualt_offset, "-0.0012,0.0001");
        // An empty interval is refused with the general invalid-value toast, and the screen stays
        // open.
        type(settings, R.id.settingGPSAutoReport, "");
        click(settings, R.id.btnReturn);
        assertEquals("设置参数输入存在不合法的数值，请检查！", ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());
        assertEquals(before, saved());

        type(settings, R.id.settingGPSAutoReport, "60");
        // A non-numeric extent part does not block the save: the toast shows, the screen still
        // closes, and all four extent values are stored as 0.0.
        type(settings, R.id.edt_defualt_mapscale, "1,2,x,4");
        click(settings, R.id.btnReturn);
        assertEquals("地图范围参数值错误，请检查...", ShadowToast.getTextOfLatestToast());
        assertTrue(settings.isFinishing());
        Config c = restart();
        assertEquals("0.0 0.0 0.0 0.0", c.getXMin() + " " + c.getYMin() + " " + c.getXMax() + " " + c.getYMax());
    }

    @Test
    public void aSaveThatCannotWriteTheFileKeepsTheScreenOpen() {
        SystemSettingActivity settings = openSettings();
        // Removing the app folder takes away the place where the configuration is written, so the
        // save fails, the screen stays open and no file appears.
        deleteRecursively(new File(storage, "gispolling"));
        click(settings, R.id.btnReturn);
        assertFalse(settings.isFinishing());
        assertFalse(configFile().exists());
    }

    @Test
    public void restoredDefaultsAreShownAndKeepTheirProjectionWhenSaved() throws Exception {
        SystemSettingActivity settings = openSettings();
        type(settings, R.id.settingTaskAutoReport, "5");
        // Restoring needs confirmation; pressing the positive button and idling the main looper
        // lets the default values reach the fields.
        click(settings, R.id.btnSetDefault);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("leas.example:5631", text(settings, R.id.settingUrl));
        // The task interval typed as 5 is replaced by the default 60, and the projection spinner
        // shows the default choice.
        assertEquals("60", text(settings, R.id.settingTaskAutoReport));
        assertEquals("连云港", ((Spinner) settings.findViewById(R.id.projectionSpinner)).getSelectedItem().toString());
        settings.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));

        // The restarted Config must hold the same system URL and projection as a freshly created
        // default Config.
        Config defaults = GisApplication.getCurrent().createDefaultConfig();
        Config c = restart();
        assertEquals(defaults.getSystemURL(), c.getSystemURL());
        assertEquals(defaults.getProjection(), c.getProjection());
    }

    @Test
    public void aFailedDownloadIsShownAndChangesNothing() throws Exception {
        // Points the saved system URL at a local port where nothing listens, so the download fails
        // with a connection error.
        writeConfig("http://127.0.0.1:" + closedPort());
        SystemSettingActivity settings = openSettings();
        click(settings, R.id.btnDownDefault);
        // the answer's own dialog, not the progress dialog (a ProgressDialog is an AlertDialog too)
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString(), message.getText().toString().startsWith("下载失败：服务调用出现异常"));
        // The failure leaves the configuration unset and the Config's three layers unchanged.
        assertNull(settings.getConfig().getConfiguration());
        assertEquals(3, settings.getConfig().getLayers().size());
    }

    @Test
    public void resetDatabaseRecreatesThePollingTables() {
        SQLiteDatabase db = application.openOrCreateDatabase("polling.db", 0, null);
        // An older two-column tb_laws with one row; after the reset a query naming all five
        // columns must run and return no rows.
        db.execSQL("create table tb_laws (_id integer primary key, title varchar)");
        db.execSQL("insert into tb_laws (title) values ('old')");
        db.close();
        markDatabaseInstalled(false);
        SystemSettingActivity settings = openSettings();
        // With the database flag cleared the login screen shows its first-start prompt, which is
        // dismissed so the settings buttons can be used.
        ShadowDialog.getLatestDialog().dismiss(); // the first-start prompt of the login screen

        click(settings, R.id.btnResetDB);
        assertEquals("重置数据库成功！", ShadowToast.getTextOfLatestToast());
        db = application.openOrCreateDatabase("polling.db", 0, null);
        assertEquals(0, db.rawQuery("select _id, title, content, read, createtime from tb_laws", null).getCount());
        assertEquals(0, db.rawQuery("select * from tb_make_polling_plan", null).getCount());
        db.close();
        // A successful reset sets the same db flag that the login screen checks at start.
        assertTrue(application.getSharedPreferences("dbFlag", Context.MODE_PRIVATE).getBoolean("db", false));
    }

    @Test
    public void exportWritesTheUnreportedTasksToTheLogsFolder() throws Exception {
        login("inspector", "123456");
        PollingTask done = new PollingTask();
        done.setName("已完成任务");
        // Only tasks with status 3 are exported; the status 1 task must not appear in the file.
        done.setStatus(3);
        done.setTrackArrays(new String[] {"[40000.5,60000.25]", "[40010,60020]"});
        done.save();
        PollingTask broken = new PollingTask();
        broken.setName("坏轨迹任务");
        broken.setStatus(3);
        // A track entry with a single coordinate cannot form a point, so this task must be
        // reported after the error: marker instead of in the JSON array.
        broken.setTrackArrays(new String[] {"[40000.5]"});
        broken.save();
        PollingTask open = new PollingTask();
        open.setName("未完成任务");
        open.setStatus(1);
        open.save();
        // Existing .ses files are counted first so that exactly one new file is required.
        File[] before = new File(MainApplication.FOLDER_LOG).listFiles((d, n) -> n.endsWith(".ses"));

        SystemSettingActivity settings = openSettings("inspector", "123456");
        click(settings, R.id.exportDb);

        File[] files = new File(MainApplication.FOLDER_LOG).listFiles((d, n) -> n.endsWith(".ses"));
        assertEquals(before.length + 1, files.length);
        File newest = files[0];
        // Picks the most recently modified file; when times are equal, the later file in listing
        // order wins.
        for (File f : files) {
            if (f.lastModified() >= newest.lastModified()) {
                newest = f;
            }
        }
        String export = new String(Files.readAllBytes(newest.toPath()));
        // Only the part before error: is parsed as a JSON array; the bad task's name follows it
        // and the file ends with end.
        String good = export.substring(0, export.indexOf("error:"));
        com.alibaba.fastjson.JSONObject task = JSON.parseArray(good).getJSONObject(0);
        assertEquals("已完成任务", task.getString("name"));
        assertEquals("inspector", task.getString("operator"));
        // Each stored track string becomes a nested array, so the two points give
        // [[40000.5,60000.25],[40010,60020]].
        assertEquals("[[40000.5,60000.25],[40010,60020]]", task.getJSONArray("tracks").toJSONString());
        assertTrue(export.contains("坏轨迹任务") && export.endsWith("end"));
        assertFalse(export.contains("未完成任务"));
    }

    @Test
    public void packingOfflineMapsZipsTheirConfigFiles() throws Exception {
        File folder = Files.createTempDirectory("offline").toFile();
        try (FileOutputStream cdi = new FileOutputStream(new File(folder, "conf.cdi"));
             FileOutputStream xml = new FileOutputStream(new File(folder, "conf.xml"))) {
            cdi.write("cdi".getBytes());
            xml.write("<xml/>".getBytes());
        }
        SystemSettingActivity settings = openSettings();
        // Layer 1 is pointed at the temporary folder so that the encrypt button packs that
        // folder's .cdi and .xml files.
        settings.getConfig().getLayers().get(1).setUrl(folder.getPath());

        click(settings, R.id.btnEncryPt);
        waitUntil(() -> "加密成功".equals(ShadowToast.getTextOfLatestToast()));
        // Packing moves both files into one zip of two entries and deletes the originals.
        assertFalse(new File(folder, "conf.cdi").exists() || new File(folder, "conf.xml").exists());
        try (ZipFile zip = new ZipFile(new File(folder, "syvatec.dat"))) {
            assertEquals(2, zip.size());
            assertNotNull(zip.getEntry("conf.cdi"));
            assertNotNull(zip.getEntry("conf.xml"));
        }

        // With no Offline layer left, the button refuses at once with a toast, so no wait is
        // needed.
        settings.getConfig().getLayers().removeIf(l -> l.getLayerType() == LayerType.Offline);
        click(settings, R.id.btnEncryPt);
        assertEquals("当前没有配置离线地图", ShadowToast.getTextOfLatestToast());
    }
}
