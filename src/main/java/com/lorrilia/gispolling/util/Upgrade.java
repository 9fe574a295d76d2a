/*
 * Checks the server for a different app version, downloads the package to external storage and
 * starts its install. getUpgradeInformation writes the server's version and URL into the
 * UpgradeInformation that UpgradeResult.Success holds. download and getDownloadPath read those
 * fields, so the check must run first and succeed. The network methods block and report failure
 * through return values instead of throwing.
 */
package com.lorrilia.gispolling.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.RecoverySystem;

import com.alibaba.fastjson.JSONObject;
import com.lorrilia.gispolling.GisApplication;
import com.lorrilia.gispolling.core.UpgradeInformation;
import com.lorrilia.gispolling.core.UpgradeResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 系统更新: the installed package, the back end's update information (ServiceApi.SystemUpdate),
 * where the package is downloaded to, and its install.
 */
public class Upgrade {

    /**
     * Returns this app's package info, or null if the lookup fails; getUpgradeInformation then
     * sends an empty version.
     */
    public static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Posts the installed versionName to the update address (blocking; call it off the UI
     * thread). The reply {"success":true,"result":{"versionName","url"}} fills Success's
     * information; the same version gives Updated, any failure Failed.
     */
    public static UpgradeResult getUpgradeInformation(Context context, PackageInfo packageInfo) {
        HttpURLConnection connection = null;
        try {
            String url = GisApplication.getCurrent().getServiceUrl(GisApplication.ServiceApi.SystemUpdate);
            // With null package info an empty string is sent, so any non-empty server version
            // counts as different.
            String current = packageInfo == null ? "" : packageInfo.versionName;
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Ten-second connect and read timeouts bound how long the calling thread can hang.
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(10 * 1000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            // Form-encoded body, e.g. installed version 1.2.0 is sent as versionName=1.2.0;
            // URL-encoding escapes characters such as spaces or '&'.
            out.write(("versionName=" + URLEncoder.encode(String.valueOf(current), "UTF-8")).getBytes("UTF-8"));
            out.close();
            // An HTTP error status makes getInputStream throw, and the catch turns that into
            // Failed.
            JSONObject reply = JSONObject.parseObject(HttpHelper.convertStreamToString(connection.getInputStream()));
            if (!reply.getBooleanValue(ProjectConst.HTTP_RET_SUCCESS)) {
                return UpgradeResult.Failed;
            }
            JSONObject result = reply.getJSONObject(ProjectConst.HTTP_RET_RESULT);
            // Only equality is tested, so any different server version, higher or lower, goes on
            // to Success; a missing versionName throws and gives Failed.
            if (result.getString("versionName").equals(current)) {
                return UpgradeResult.Updated;
            }
            // The new values are written into the object that UpgradeResult.Success.getInfo()
            // returns, so callers read them from there rather than from a return value.
            UpgradeInformation info = UpgradeResult.Success.getInfo();
            info.versionName = result.getString("versionName");
            info.setUrl(result.getString("url"));
            return UpgradeResult.Success;
        } catch (Exception e) {
            e.printStackTrace();
            return UpgradeResult.Failed;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The same place UpgradeHandler's download puts the package: <versionName>.apk in the public
     * Download folder of the external storage.
     */
    public static File getDownloadPath(UpgradeInformation info) {
        // e.g. version 2.1 gives Download/2.1.apk; the same version always maps to the same file,
        // so a repeat download overwrites it.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), info.versionName + ".apk");
    }

    public static boolean hasExternalStorage() {
        // True only when storage is mounted read-write; the read-only state counts as no storage.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Downloads info.url to getDownloadPath(info), reporting progress in percent.
     */
    public static boolean download(UpgradeInformation info, RecoverySystem.ProgressListener listener) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(info.url).openConnection();
            // getContentLength returns -1 when the server sends no length; progress is then
            // reported only as the final 100.
            long total = connection.getContentLength();
            File file = getDownloadPath(info);
            file.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            long done = 0;
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                done += n;
                if (total > 0) {
                    // done * 100 is computed in long arithmetic; e.g. 2,500,000 of 10,000,000
                    // bytes reports 25.
                    listener.onProgress((int) (done * 100 / total));
                }
            }
            out.close();
            in.close();
            // Sent even when the size was known, so listeners always receive a final 100, possibly
            // twice.
            listener.onProgress(100);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Opens the package installer on the apk.
     */
    public static void install(String apkPath, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
        // FLAG_ACTIVITY_NEW_TASK lets the intent start when context is not an Activity, e.g. the
        // application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
