/*
 * Tests what happens at start: the application recreates its log folder and installs its crash
 * handler. Also tested is that the launcher prompts for database setup until the database flag is
 * set, then no longer does. The other test shows that with no active network the launcher asks
 * whether to open the settings.
 */
package com.lorrilia.gispolling;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.lorrilia.gispolling.core.CrashExceptionHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1: the Application and the launcher screen. */
public class StartupTest extends AppTestBase {

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void firstStartAsksToSetUpTheDatabaseThenRemembersIt() {
        assertTrue(crashHandler instanceof CrashExceptionHandler);
        // Deleting the base folder and running onCreate again shows that the application recreates
        // the log folder.
        deleteRecursively(new File(MainApplication.BASE_FOLDER));
        application.onCreate();
        // Cleared after onCreate so the handler installed there does not carry over into later
        // tests.
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertTrue(new File(MainApplication.FOLDER_LOG).isDirectory());
        markDatabaseInstalled(false);

        Robolectric.buildActivity(LoginActivity.class).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("如果系统是第一次安装使用，请先初始化数据库！", message(dialog));
        // Confirming the prompt and idling the looper runs the database setup that sets the db
        // flag.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(application.getSharedPreferences("dbFlag", Context.MODE_PRIVATE).getBoolean("db", false));

        // Clearing the recorded dialogs lets the second launch prove that it shows none.
        ShadowDialog.reset();
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void withoutNetworkTheLoginScreenOffersTheSettings() {
        ConnectivityManager cm = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the launcher report that nothing is connected and offer the
        // settings.
        shadowOf(cm).setActiveNetworkInfo(null);

        Robolectric.buildActivity(LoginActivity.class).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("没有可以连接的网络，是否现在进行设置？", message(dialog));
        assertFalse(GisApplication.getCurrent().getState() == android.net.NetworkInfo.State.CONNECTED);
    }
}
