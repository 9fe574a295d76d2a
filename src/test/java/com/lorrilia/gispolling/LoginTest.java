/*
 * Checks login through the login screen: online against the server's answer, a wrong password, an
 * empty field, and offline against the stored passport. loginWith builds a fresh login activity,
 * types both fields and presses the button. goOffline clears the active network so that the next
 * login takes the offline path. The offline checks need an online login first, so that a passport
 * is stored.
 */
package com.lorrilia.gispolling;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.TextView;

import com.lorrilia.gispolling.util.MD5Util;
import com.syvatec.dao.PassportDao;

import org.dalnono.leas.entity.Passport;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J2: online and offline login. */
public class LoginTest extends AppTestBase {

    private LoginActivity loginWith(String user, String password) {
        // A new activity on every call, so a test can log in again with clean fields after an
        // earlier attempt.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.edit_user_name, user);
        type(login, R.id.edit_password, password);
        click(login, R.id.btn_login);
        return login;
    }

    private void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the app sees no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    @Test
    public void onlineLoginStoresThePassportAndOpensTheMainScreen() {
        MainActivity main = loginToMain("inspector", "123456");
        assertNotNull(main.findViewById(R.id.gisMap));

        Passport current = GisApplication.getCurrent().getCurrentPassport();
        // The region code comes from the server's login answer and is kept on the current
        // passport.
        assertEquals("320500", current.getmRegionCode());
        // The stored hash is MD5 of the user name and password joined with nothing between; the
        // offline login compares against it.
        assertEquals(MD5Util.MD5("inspector123456"), PassportDao.loadPassport("inspector").getmMd5());
        File folder = new File(Environment.getExternalStorageDirectory(), "gispolling");
        // Online login writes these configuration files into the gispolling folder on external
        // storage.
        for (String name : new String[]{"anlysis.json", "identifyfields.json", "pollingpointUIConfig.json"}) {
            assertTrue(name, new File(folder, name).isFile());
        }
        assertNotNull(GisApplication.getCurrent().getIdentifyFields());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        LoginActivity login = loginWith("inspector", "wrong");
        // The progress dialog shows first, so the wait is for a later dialog that is not a
        // ProgressDialog, which is the error alert.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertEquals("登入失败：用户名或密码错误", text);
        // No started activity means the login stayed on its own screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void emptyFieldIsRefused() {
        LoginActivity login = loginWith("inspector", "");
        // The empty check runs before any request, so the toast is already there without waiting.
        assertEquals("名字或密码不能为空！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void offlineLoginChecksTheStoredPassword() {
        // Logs in online first, so that a passport with its hash is stored for the offline check.
        loginToMain("inspector", "123456");
        goOffline();

        LoginActivity wrong = loginWith("inspector", "654321");
        assertEquals("离线身份认证失败！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(wrong).getNextStartedActivity());

        LoginActivity right = loginWith("inspector", "123456");
        Intent home = shadowOf(right).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
    }
}
