/*
 * Base of the app's Robolectric tests: before each test it starts a local server on a free port
 * from stubs/server/data, clears the app singletons and the device folder, binds NetworkService,
 * and writes the app's config pointing at the server. The helpers then drive real screens: login
 * leads to the main screen, the side menu and action bar open screens, and waitUntil runs the main
 * looper while background HTTP calls finish. Tests read results from what the server kept (kept)
 * and from the database. tearDownApp stops GPS recording and the server, so each test sees a fresh
 * back end.
 */
package com.lorrilia.gispolling;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.internal.view.menu.MenuItemImpl;
import com.lorrilia.gispolling.core.PollingStates;
import com.lorrilia.gispolling.core.Config;
import com.lorrilia.gispolling.core.GisLocationManager;
import com.lorrilia.gispolling.logic.NetworkService;
import com.lorrilia.gispolling.util.ProjectConst;
import com.syvatec.camera.GcCamera;

import org.dalnono.leas.entity.Configuration;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpServer;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: a new back-end replacement for each test runs in-process on a free port, the app's own settings
 * file (gispolling.config) points the system URL at it, and each test starts with fresh app singletons.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Static so the static helpers (saveServerConfiguration, kept, offlineData) can reach it;
     * setUpApp replaces it for every test.
     */
    protected static StubServer server;
    /**
     * Static and made only once per test JVM; only its gispolling folder is deleted between tests.
     */
    protected static File storage;
    protected Application application;
    protected NetworkService networkService;
    /** The handler MainApplication installed, before the test took it off. */
    protected Thread.UncaughtExceptionHandler crashHandler;

    @Before
    public void setUpApp() throws Exception {
        // a new back end for each test, as new as its device: nothing another test uploaded reaches it
        server = StubServer.start(0, new File("stubs/server/data"));
        // a test run must not end in the crash handler's System.exit
        crashHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Taken off only after being kept in crashHandler, so a test can still reach the app's
        // handler.
        Thread.setDefaultUncaughtExceptionHandler(null);
        // Clears the static instances so no state from the previous test's application or location
        // manager survives into this one.
        resetStatic(GisApplication.class, "current");
        resetStatic(GisLocationManager.class, "current");
        application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.READ_PHONE_STATE);
        // the device's external storage: one folder for the whole run, as on a device, emptied for each test
        if (storage == null) {
            storage = Files.createTempDirectory("device-storage").toFile();
        }
        // Environment.getExternalStorageDirectory then answers with the temp folder, which
        // configFile and offlineData rely on.
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Deleted before the app paths are set and the config is written, so the new config and
        // logs are the only files present.
        deleteRecursively(new File(storage, "gispolling"));
        MainApplication.BASE_FOLDER = new File(storage, "gispolling").getPath();
        MainApplication.FOLDER_LOG = MainApplication.BASE_FOLDER + File.separator + "logs";
        // Made now because the log folder is expected to exist before the app writes to it.
        new File(MainApplication.FOLDER_LOG).mkdirs();
        // the app's fixed path of the unit and area list lies on this host under Robolectric
        new File(ProjectConst.UNIT_AREA_FILEPATH).delete();
        // Android's part of bindService: the screens bind NetworkService by its action in this package
        Intent bind = new Intent("com.lorrilia.gispolling.service.ReceiveMsg").setPackage(application.getPackageName());
        networkService = Robolectric.setupService(NetworkService.class);
        // Answers that bind with the binder of the service set up above, so screens and the test
        // share one NetworkService.
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(application, NetworkService.class), networkService.onBind(bind));
        // Runs after the folders are set, since saving writes gispolling.config under the temp
        // storage.
        writeConfig(server.getBaseUrl());
        // True makes the login screen skip database setup; firstStartToMainScreen sets it to false
        // to test the first start.
        markDatabaseInstalled(true);
    }

    @After
    public void tearDownApp() throws Exception {
        GisApplication app = GisApplication.getCurrent();
        // Only when a main screen was opened: a test that never reached it has no GPS recording to
        // stop.
        if (app.getMainActivity() != null) {
            app.stopGPSRecord();
        }
        server.stop();
    }

    /** Writes gispolling.config through the app's own save, with the system URL given. */
    protected void writeConfig(String systemURL) throws Exception {
        GisApplication app = GisApplication.getCurrent();
        // The application must be set before createDefaultConfig and saveConfig are called.
        app.setApp(application);
        Config config = app.createDefaultConfig();
        config.setSystemURL(systemURL);
        app.setConfig(config);
        app.saveConfig();
    }

    protected File configFile() {
        return new File(Environment.getExternalStorageDirectory(), "gispolling/gispolling.config");
    }

    protected void markDatabaseInstalled(boolean installed) {
        // commit() writes at once, so a screen created right after reads the new flag.
        application.getSharedPreferences("dbFlag", Context.MODE_PRIVATE).edit().putBoolean("db", installed).commit();
    }

    /**
     * Children go first because File.delete does not remove a non-empty directory; a missing path
     * has no children and its delete does nothing.
     */
    protected static void deleteRecursively(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteRecursively(c);
            }
        }
        f.delete();
    }

    /**
     * Static fields only: the null target in set() names no instance.
     */
    protected static void resetStatic(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Runs the main looper until the condition holds (background HTTP threads post back to it). */
    protected static void waitUntil(BooleanSupplier condition) {
        // A 15-second limit: each round idles the main looper so callbacks posted by background
        // threads run, checks the condition, then sleeps 20 ms. A condition still false after the
        // limit fails the test with "timed out".
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The next activity the given one started, waiting for it. */
    protected static Intent waitForStarted(Activity from) {
        // An array because the lambda cannot assign a local; getNextStartedActivity removes the
        // intent it returns, so it is kept the moment it appears.
        final Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    protected static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    protected static void click(Activity a, int id) {
        View v = a.findViewById(id);
        // A missing view fails here with an assertion instead of a NullPointerException on the
        // click.
        assertNotNull(v);
        v.performClick();
    }

    protected static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, as a real launch does.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** As after the settings' "下载默认配置" and save: gispolling.config holds the server's /config. */
    protected static Configuration saveServerConfiguration() throws Exception {
        GisApplication app = GisApplication.getCurrent();
        Config config = app.getConfig();
        // Read straight from the server, not through the app, so the test decides what is saved.
        try (InputStream in = new URL(server.getBaseUrl() + "/leas/mobile/config").openStream()) {
            config.setConfiguration(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8),
                    Configuration.class));
        }
        app.saveConfig();
        return config.getConfiguration();
    }

    /** Answers the latest dialog with its positive button. */
    protected static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A new device with the server configuration saved: the login screen's first start sets up the database
     * (tb_make_polling_plan...), then the inspector logs in; the main screen's controller.
     */
    protected ActivityController<MainActivity> firstStartToMainScreen() throws Exception {
        // The configuration must be saved before the login screen starts, because the first start
        // sets up the database from it.
        saveServerConfiguration();
        markDatabaseInstalled(false);
        Robolectric.buildActivity(LoginActivity.class).setup();
        // The first start asks before setting up the database; the positive button lets the setup
        // run.
        confirm();
        return mainScreen("inspector", "123456");
    }

    /** As the settings screen downloads and saves the server configuration before login. */
    protected static void downloadServerConfiguration() {
        SystemSettingActivity settings = start(SystemSettingActivity.class, null).get();
        click(settings, R.id.btnDownDefault);
        // The download runs off the main thread; waiting until a configuration is set ensures it
        // is stored before the screen is left.
        waitUntil(() -> GisApplication.getCurrent().getConfig().getConfiguration() != null);
        click(settings, R.id.btnReturn);
    }

    /** Logs in online through the login screen; the intent of the screen it starts. */
    protected static Intent login(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.edit_user_name, user);
        type(login, R.id.edit_password, password);
        click(login, R.id.btn_login);
        // Login calls the server in the background, so the next screen appears only after the
        // looper has run its answer.
        return waitForStarted(login);
    }

    /** Logs in online and starts the main screen it opens, keeping its controller. */
    protected static ActivityController<MainActivity> mainScreen(String user, String password) {
        return start(MainActivity.class, login(user, password));
    }

    /** Logs in online through the login screen and opens the main screen it starts. */
    protected static MainActivity loginToMain(String user, String password) {
        return mainScreen(user, password).get();
    }

    /** The main screen's side menu. */
    protected static ListView sideMenu(MainActivity main) {
        return ((SlideListFragment) main.getSupportFragmentManager().findFragmentById(R.id.menu_frame)).getListView();
    }

    /**
     * Finds the entry by its tag and not by its position, so reordering the menu does not break
     * tests; an unknown tag fails with the tag as message.
     */
    private static int menuPosition(MainActivity main, String tag) {
        ListView list = sideMenu(main);
        for (int i = 0; i < list.getCount(); i++) {
            if (tag.equals(((SlideListFragment.SlideMenuItem) list.getItemAtPosition(i)).tag)) {
                return i;
            }
        }
        throw new AssertionError(tag);
    }

    /** Taps the side menu's entry with that tag. */
    protected static void openMenuEntry(MainActivity main, String tag) {
        int i = menuPosition(main, tag);
        // Position and id are both given as i.
        sideMenu(main).performItemClick(null, i, i);
    }

    /** Taps the side menu's entry and starts the screen it opens, of that class. */
    protected static <T extends Activity> ActivityController<T> openFromSideMenu(MainActivity main, String tag,
            Class<T> type) {
        openMenuEntry(main, tag);
        Intent next = waitForStarted(main);
        // Fails when the tap opened a different screen than expected.
        assertEquals(type.getName(), next.getComponent().getClassName());
        return start(type, next);
    }

    /** The badge the side menu shows on an entry ("" when hidden). */
    protected static String badge(MainActivity main, String tag) {
        ListView list = sideMenu(main);
        // Builds a new row view from the adapter for that position, so the badge reflects the
        // adapter's current data, not a view already on screen.
        TextView count = list.getAdapter().getView(menuPosition(main, tag), null, list).findViewById(R.id.txv_count);
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
    }

    /** Taps the main screen's action bar item of that title (the main screen is the items' listener). */
    protected static void menu(MainActivity main, String title) throws Exception {
        // Idled first so the action bar menu has been created before it is read from the private
        // field "menu".
        shadowOf(Looper.getMainLooper()).idle();
        Field f = MainActivity.class.getDeclaredField("menu");
        f.setAccessible(true);
        com.actionbarsherlock.view.Menu menu = (com.actionbarsherlock.view.Menu) f.get(main);
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                // Calls the screen's listener directly with the found item, which is what a tap on
                // it would reach.
                main.onMenuItemClick(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** The options menu item of that title of a plain activity. */
    protected static MenuItem menuItem(Activity a, String title) {
        android.view.Menu menu = shadowOf(a).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Taps the action bar item of that title of a plain activity. */
    protected static void menu(Activity a, String title) {
        // Idled first so the options menu exists; invoke() runs the item as a tap would.
        shadowOf(Looper.getMainLooper()).idle();
        ((MenuItemImpl) menuItem(a, title)).invoke();
    }

    /** Runs a call of the page's script on the WebView's bridge thread (not the UI thread), as the WebView does. */
    protected static void fromPage(Runnable call) throws Exception {
        // Both the thread and the captured throwable are needed: a failure on the bridge thread
        // would not fail the test by itself, so it is rethrown here after join.
        Throwable[] failed = new Throwable[1];
        Thread bridge = new Thread(() -> {
            try {
                call.run();
            } catch (Throwable t) {
                failed[0] = t;
            }
        }, "JavaBridge");
        bridge.start();
        bridge.join();
        if (failed[0] != null) {
            throw new AssertionError("the bridge call failed", failed[0]);
        }
        // Runs anything the call posted to the UI thread before the test checks results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** 相机 → 拍照 → GcCamera → the device's camera writes the photo → back to the screen. */
    protected static void takePhoto(Activity screen) throws Exception {
        menu(screen, "相机");
        // Item 0 of the camera dialog is the one that leads to GcCamera; pickFromGallery uses item
        // 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent toCamera = shadowOf(screen).getNextStartedActivityForResult().intent;
        ActivityController<GcCamera> camera = Robolectric.buildActivity(GcCamera.class, toCamera).setup();
        Intent capture = shadowOf(camera.get()).getNextStartedActivityForResult().intent;
        // The file named in GcCamera's EXTRA_OUTPUT is written here, taking the place of the
        // device camera.
        jpeg(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(camera.get()).receiveResult(capture, Activity.RESULT_OK, new Intent());
        // GcCamera's own result code and intent are handed back to the screen, so the screen
        // receives what GcCamera produced from the capture.
        shadowOf(screen).receiveResult(toCamera, shadowOf(camera.get()).getResultCode(),
                shadowOf(camera.get()).getResultIntent());
    }

    protected static void jpeg(File f) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) {
            // An 8×8 image at quality 90 gives a small but non-empty, readable JPEG.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** What the back-end replacement kept of the uploads (its Backend's kept). */
    protected static JSONObject kept() throws Exception {
        // Read by reflection from private fields: the server's "backend" field, then that object's
        // "kept" JSON.
        Field b = server.getClass().getDeclaredField("backend");
        b.setAccessible(true);
        Object backend = b.get(server);
        Field k = backend.getClass().getDeclaredField("kept");
        k.setAccessible(true);
        return (JSONObject) k.get(backend);
    }

    /** Every task state's value. */
    protected static List<Integer> allStates() {
        List<Integer> states = new ArrayList<>();
        for (PollingStates s : PollingStates.values()) {
            states.add(s.getValue());
        }
        return states;
    }

    /** The offline build's data: the shapefiles copied to the device's gispolling/offlinedata. */
    protected static void offlineData() throws IOException {
        // Files.walk visits a directory before its contents, so each directory is created before
        // files are copied into it.
        Path from = new File("stubs/server/data/offlinedata").toPath();
        Path to = new File(Environment.getExternalStorageDirectory(), "gispolling/offlinedata").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                // Resolved from the relative path's string, so the source and destination file
                // systems need not be the same.
                Path q = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(q);
                } else {
                    Files.copy(p, q, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** A port of this machine where nothing listens. */
    /** A server on this machine that gives every request this answer; the caller stops it. */
    protected static HttpServer answering(String body) throws IOException {
        // Port 0 on loopback picks a free port; the "/" context matches every path, so every
        // request gets the same 200 answer.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", x -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length is given in advance, so the client reads exactly these bytes.
            x.sendResponseHeaders(200, bytes.length);
            x.getResponseBody().write(bytes);
            x.close();
        });
        s.start();
        return s;
    }

    protected static int closedPort() throws IOException {
        // The socket is closed on return, so the port it had is left with nothing listening on it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
