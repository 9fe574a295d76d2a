/*
 * An Android started service that, on each start command, checks for an app upgrade and counts
 * newly downloaded plans, then posts status-bar notifications for each. getUpdateInfo runs on its
 * own thread and compares the installed versionName with the one the upgrade lookup returns.
 * downloadPlans posts the current passport's region code and user name to the Downtask endpoint
 * and notifies with the length of the returned "result" array. When that response completes, the
 * service stops itself. onBind returns null, so the service cannot be bound.
 */
package com.syvatec.report.task.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.lorrilia.gispolling.GisApplication;
import com.lorrilia.gispolling.PollingTaskListActivity;
import com.lorrilia.gispolling.R;
import com.lorrilia.gispolling.UpgradeActivity;
import com.lorrilia.gispolling.core.UpgradeResult;
import com.lorrilia.gispolling.util.HttpHelper;
import com.lorrilia.gispolling.util.Upgrade;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.dalnono.leas.entity.Passport;

public class PlanService extends Service {
    private NotificationManager mNM;
    protected GisApplication app = GisApplication.getCurrent();
    private Notification notification;
    /**
     * The two notifications use separate IDs so they can be shown together; posting again with the
     * same ID replaces the earlier one.
     */
    private static final int PLanNotificationID = 95545;
    private static final int UpdateNotificationID = 102750;


    public PlanService() {
    }

    @Override
    public void onCreate() {
        // The manager is fetched in onCreate, which runs before onStartCommand, because both
        // notification methods use it.
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The upgrade check runs on a background thread while downloadPlans sends its request, so
        // the two notifications can appear in either order.
        getUpdateInfo();
        downloadPlans();
        return super.onStartCommand(intent, flags, startId);
    }

    private void downloadPlans() {
        HttpHelper hh;
        try {
            // If building the service URL or the helper throws, the error is logged and no plan
            // request is sent.
            hh = new HttpHelper(app.getServiceUrl(GisApplication.ServiceApi.Downtask));
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        hh.setHttpResponseListener(new HttpHelper.HttpResponseListener() {
            @Override
            public void onComplete(boolean success, String message) {
                // The body must be JSON with a boolean "success" and an array "result"; for
                // example {"success":true,"result":[a,b,c]} leads to a notification for 3 plans.
                // Malformed JSON is silently ignored.
                if (success) {
                    try {
                        JSONObject obj = new JSONObject(message);
                        boolean result = obj.getBoolean("success");
                        if (result) {
                            JSONArray plans = obj.getJSONArray("result");
                            int count = plans.length();
                            showPlanNotification(count);
                        }
                    } catch (JSONException ex) {
                    }
                }
                // Once the request completes, the service stops whether or not it succeeded.
                stopSelf();
            }
        });
        List<BasicNameValuePair> dataList = new ArrayList<BasicNameValuePair>();
        Passport passport = app.getCurrentPassport();
        // Without a current passport no request is posted, so the listener never runs.
        if (passport != null) {
            dataList.add(new BasicNameValuePair("regionCode", passport.getmRegionCode()));
            dataList.add(new BasicNameValuePair("userName", passport.getmName()));
            hh.doPost(dataList);
        }
    }

    private void showPlanNotification(int planSize) {
        // A count of zero posts nothing; otherwise the count is placed inside the content text.
        if (planSize > 0) {
            String content = "您有" + planSize + "条新的巡查计划,请及时获取!";
            Intent it = new Intent(this, PollingTaskListActivity.class);
            // Tapping the notification opens the task list screen; the intent is immutable with
            // request code 0.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE);
            notification = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.upload_nf)
                    .setTicker("提醒")
                    .setContentInfo("执法监察")
                    .setContentTitle("执法监察")
                    .setContentText(content)
                    .setAutoCancel(false)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setContentIntent(contentIntent)
                    .getNotification();
            mNM.notify(PLanNotificationID, notification);
        }


    }

    private void getUpdateInfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Context context = getApplicationContext();
                PackageInfo pi = Upgrade.getPackageInfo(context);
                UpgradeResult result = Upgrade.getUpgradeInformation(context, pi);
                // A notification is shown only when both lookups succeed, the result is Success,
                // and the version names differ; TextUtils.equals also treats two nulls as equal.
                if (result != null && pi != null) {
                    if (result == UpgradeResult.Success && !TextUtils.equals(pi.versionName, result.getInfo().versionName)) {
                        // This is called from the worker thread, not the main thread.
                        showUpdateInfo(result);
                    }
                }
            }
        }).start();
    }

    private void showUpdateInfo(UpgradeResult result) {
        String content = "有版本更新!";
        // Tapping this notification opens the upgrade screen.
        Intent it = new Intent(this, UpgradeActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE);
        notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.upload_nf)
                .setTicker("提醒")
                .setContentInfo("执法监察")
                .setContentTitle("执法监察")
                .setContentText(content)
                .setAutoCancel(false)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentIntent(contentIntent)
                .getNotification();
        mNM.notify(UpdateNotificationID, notification);
    }
}
