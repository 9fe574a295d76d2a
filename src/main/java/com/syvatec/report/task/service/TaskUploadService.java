/*
 * Uploads a batch of polling tasks one after another and reports progress through a status-bar
 * notification and in-app local broadcasts. A client binds, passes the tasks, URLs, token and
 * helpers through the setters, then calls doWork2. Each task whose status is Reporting first has
 * its files sent by HttpFileUpload on a new thread. The fileUploadComplete callback then posts the
 * task's JSON through HttpHelper, and the response listener records the result and calls
 * uploadTaskFiles for the next array slot. toReportPollingArray, currentTaskIndex and isLastTask
 * are the shared state that keeps this callback chain in step and tells the last callback to post
 * the final notification.
 */
package com.syvatec.report.task.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.lorrilia.gispolling.GisApplication;
import com.lorrilia.gispolling.MainApplication;
import com.lorrilia.gispolling.R;
import com.lorrilia.gispolling.core.PollingPointFile;
import com.lorrilia.gispolling.core.PollingStates;
import com.lorrilia.gispolling.logic.HttpFileUpload;
import com.lorrilia.gispolling.logic.PollingManager;
import com.lorrilia.gispolling.util.HttpHelper;
import com.lorrilia.gispolling.util.UUIDUtil;
import com.syvatec.dao.PollingDao;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.dalnono.leas.entity.PollingPoint;
import org.dalnono.leas.entity.PollingTask;

/**
 * 上报任务队列服务
 */

public class TaskUploadService extends Service implements HttpFileUpload.FileUploadComplete {
    private String TAG = "TaskUploadService";
    /**
     * Formats only the day, so writeFailUploadTaskLog appends all failures of one calendar day to
     * the same file.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * These codes travel as the "model" extra. TaskUploadingActivity.refushData switches on them.
     */
    public static final int SINGEL_TASK_START = 11;// 开始一个任务
    public static final int SINGEL_TASK_END = 22;// 结束一个任务
    /**
     * Sent both when a task's files fail and when the task post fails, so the progress screen
     * shows one failure state for either stage.
     */
    public static final int SINGEL_TASK_UPLOAD_FILE_ERROR = 55;// 结束一个任务,没成功
    public static final int SINGEL_TASK_UPLOAD_FILE_END = 66;// 任务文件上传成功

    public static final int SINGEL_FILE_CONNECTING = 1819;// 开始连接
    public static final int SINGEL_FILE_ERROR = 1516;// 某个任务中文件上传错误
    /**
     * The SINGEL_FILE_* codes also carry the file path, which the progress screen uses to find the
     * file's row.
     */
    public static final int SINGEL_FILE_FINSH = 1415;// 某个任务文件上传结束
    public static final int SINGEL_FILE_PROGRESS = 1617;// 某个任务文件上传进度
    public static final int SINGEL_FILE_UPLOADING = 1718;// 某个任务文件上传开始

    public static final String errTaskSuf = ".txt";
    private static final String errTaskPre = "errUpTask-";

    /**
     * Both notification methods post under this one ID, so the final notification replaces the
     * "uploading" one instead of adding a second.
     */
    private static final int UploadNotificationID = 9527;

    private NotificationManager mNM;
    private Notification notification;

    private String uploadFileUrl;
    private String uploadTaskUrl;

    private String deviceId;
    private String operator;

    private String token;

    private List<String> taskIds;

    /**
     * Kept only for its size, which is shown in the start notification; it counts every task
     * given, not only those in Reporting state.
     */
    private Collection<PollingTask> pollingTasks;

    /**
     * Snapshot of the tasks in the collection's iteration order, taken by setTasks;
     * currentTaskIndex indexes into it.
     */
    private PollingTask[] toReportPollingArray = null;

    /**
     * Only used to drop the "task_ids_for_reporting" entry at the end of a batch; when null that
     * step is skipped.
     */
    private SharedPreferences sp;

    /**
     * Stays -1 until the first Reporting task starts and is sent as "taskId" with every broadcast.
     */
    private long currentTaskId = -1;

    /**
     * Failures in the current batch; zero selects the plain "finished" notification, anything else
     * the text with the count.
     */
    private int faieldCount = 0;

    /**
     * -1 means no task has started yet. uploadTaskFiles increments it before use, so the first
     * task gets index 0.
     */
    private int currentTaskIndex = -1;

    private PollingTask currentTask = null;

    private HttpHelper hhUploadPolling;

    private PollingManager pollingManager;

    /**
     * Set once the index reaches the last slot; every end-of-task path reads it to choose between
     * the final notification and the next task.
     */
    private boolean isLastTask = false;

    private GisApplication app;

    private boolean isRunning = false;

    @Override
    public void onCreate() {
        // Kept for both notification methods, which post through it.
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients reach the service through UploadBinder.getService and then call the setters and
        // doWork2 directly.
        return new UploadBinder();
    }

    public class UploadBinder extends Binder {
        public TaskUploadService getService() {
            return TaskUploadService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Starting the service does no work by itself; uploads begin only when a bound client
        // calls doWork2.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Needs setTasks to have run, since it reads both the array and the collection; the per-batch
     * counters are reset here so a second batch starts from slot 0.
     */
    public void doWork2() {
        isRunning = true;
        faieldCount = 0;
        currentTaskIndex = -1;
        currentTask = null;
        isLastTask = false;
        showNotification();
        // With an empty array no task starts and the run flag is cleared at once.
        if (toReportPollingArray.length > 0) {
            uploadTaskFiles(toReportPollingArray[0]);
        } else {
            showNotification();
            isRunning = false;
        }

    }

    /**
     * Only tasks whose status equals Reporting are uploaded. Any other task is passed over by
     * recursing to the following array slot, or, in the last slot, by ending the batch.
     */
    private void uploadTaskFiles(PollingTask task) {
        if (task.getStatus() == PollingStates.Reporting.getValue()) {
            currentTaskId = task.getId();
            currentTask = task;
            // The index is raised before the last-slot check, so it always names the slot being
            // handled; e.g. with 3 tasks the third call raises it to 2, which equals length - 1,
            // and isLastTask is set.
            currentTaskIndex++;
            if (currentTaskIndex == (toReportPollingArray.length - 1)) {
                isLastTask = true;
            }

            HttpFileUpload hfu = new HttpFileUpload(task, uploadFileUrl, token);
            Log.v(TAG, "上报任务url" + uploadFileUrl);
            hfu.setFileUploadComplete(this);
            sendBrocast(SINGEL_TASK_START, null, null, null);
            Log.v(TAG, "开始上报任务" + task.getName() + "...");

            // The upload runs on its own thread and this method returns at once; the rest of the
            // task continues in the callbacks on this service.
            new Thread(hfu).start();
        } else {
            // Skipping a task still advances the index. For the array [Reporting, Draft,
            // Reporting], after slot 0 finishes, slot 1 is skipped here (index 1), and the
            // recursion starts slot 2 (index 2, last).
            currentTaskIndex++;
            if (currentTaskIndex == (toReportPollingArray.length - 1)) {
                isLastTask = true;
                // Reached when the last slot is skipped, so the batch ends here instead of in a
                // callback.
                clearConfig();
                updateNotification();
            } else {
                uploadTaskFiles(toReportPollingArray[currentTaskIndex + 1]);
            }
        }

    }

    /**
     * 开始上报
     */
    private void showNotification() {
        // The same text is posted again on each doWork2, as this method always builds a new
        // notification.
        String content = pollingTasks.size() + "个任务正在上报,点击查看详情";
        Intent intent = new Intent(this, TaskUploadingActivity.class);
        // Tapping the notification opens the progress screen; FLAG_IMMUTABLE keeps the wrapped
        // intent from being altered by the sender of the click.
        PendingIntent contextIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        // Auto-cancel is off so the notification stays while uploads run.
        notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.upload_nf).setTicker("开始上报任务")
                .setContentInfo("执法监察").setContentTitle("正在上报任务")
                .setContentText(content).setAutoCancel(false)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentIntent(contextIntent).getNotification();
        mNM.notify(UploadNotificationID, notification);

    }

    /**
     * 完成所有上报信息. Called once at the end of the batch, so the service stops counting as
     * running here.
     */
    private void updateNotification() {
        // Cleared before the notification is built, so isRunning reads false as soon as the
        // batch's last task has been handled.
        isRunning = false;

        if (faieldCount == 0) {
            notification = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.upload_nf).setTicker("上报任务结束")
                    .setContentInfo("执法监察").setContentTitle("上报任务结束")
                    .setContentText("上报任务完成").setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL).getNotification();
        } else {
            // Shows the batch's failure count, e.g. two failed tasks give "失败2条".
            String content = "上报任务完成,其中失败" + faieldCount + "条，已退回待上报列表,请稍后再试";
            notification = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.upload_nf).setTicker("上报任务结束")
                    .setContentInfo("执法监察").setContentTitle("上报任务结束")
                    .setContentText(content).setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL).getNotification();
        }

        mNM.notify(UploadNotificationID, notification);
    }

    /**
     * Second stage, run after a task's files have been uploaded. The HttpHelper is created once
     * and reused. The listener is replaced on every call so the callback acts on the current task.
     * If creation throws, the method returns and the listener is never called. If JSON building
     * throws, the task fails as after a failed file upload and the batch goes on.
     */
    private void uploadTask(final PollingTask task) {
        try {
            if (hhUploadPolling == null) {
                // Built with the URL set at first use; a later setUploadTaskUrl does not reach
                // this existing helper.
                hhUploadPolling = new HttpHelper(uploadTaskUrl);
            }
        } catch (Exception e) {
            return;
        }

        hhUploadPolling.setHttpResponseListener(new HttpHelper.HttpResponseListener() {
            @Override
            public void onComplete(boolean isSuccess, String response) {
                Log.v(TAG, "onComplete:" + isSuccess + ":" + response);
                if (isSuccess) {
                    try {
                        JSONObject result = new JSONObject(response);
                        // Success needs both a successful HTTP exchange and a true "success"
                        // field; a missing field or a body that is not JSON throws JSONException
                        // and counts as failure.
                        if (result.getBoolean("success")) {
                            // Marks the task as reported in the local store; only this path sends
                            // SINGEL_TASK_END.
                            PollingDao.reportPolling(task);
                            sendBrocast(SINGEL_TASK_END, null, null, null);

                        } else {
                            currentTaskFaield(task);
                        }
                    } catch (JSONException e) {
                        currentTaskFaield(task);
                    } finally {
                        // Runs on every JSON path, so the stored id list is removed whenever this
                        // was the last task.
                        clearConfig();
                    }
                } else {
                    clearConfig();
                    currentTaskFaield(task);
                    // The raw failure response is appended to the day's log file before the screen
                    // is told.
                    writeFailUploadTaskLog(response);
                    Log.e(TAG, response);
                    sendBrocast(SINGEL_TASK_UPLOAD_FILE_ERROR, "上报异常，请查看日志！",
                            null, null);
                }
                // Success or failure, the batch goes on with the next task or ends.
                if (isLastTask) {
                    updateNotification();
                } else {
                    // currentTaskIndex still names this task's slot, so + 1 is the next one.
                    uploadTaskFiles(toReportPollingArray[currentTaskIndex + 1]);
                }
            }

        });

        // The form has a single "data" field holding the JSON array text.
        List<BasicNameValuePair> dataList = new ArrayList<BasicNameValuePair>();
        try {
            String reportJson = convertTaskToReportJson(task);
            Log.v(TAG, "doPost:" + reportJson);
            dataList.add(new BasicNameValuePair("data", reportJson));
            hhUploadPolling.doPost(dataList);
        } catch (Exception e) {
            // Routes a build error through the failed-upload path, which counts the failure,
            // broadcasts the message and moves on.
            fileUploadComplete(task, false, "构造上传表单时出错：" + e.getMessage());
        }
    }

    public void writeFailUploadTaskLog(String errmsg) {
        FileOutputStream crashWritter = null;
        try {
            // mkdir creates only the last level of the path.
            File file_dir = new File(MainApplication.LOG_DIR);
            if (!file_dir.exists()) {
                file_dir.mkdir();
            }
            // LOG_DIR is joined without a separator, so it must end with one for the file to land
            // inside the directory.
            String filename = MainApplication.LOG_DIR + errTaskPre
                    + sdf.format(new Date(System.currentTimeMillis()))
                    + errTaskSuf;
            File file = new File(filename);
            if (!file.exists()) {
                file.createNewFile();
            }
            // Opened in append mode; each message is written after a newline so entries from one
            // day stay on separate lines.
            crashWritter = new FileOutputStream(file, true);
            crashWritter.write(("\n" + errmsg).getBytes());
            crashWritter.flush();

        } catch (IOException e) {
            // Write errors are only logged; the caller is not told.
            Log.e(TAG, "an error occured while writing crash report file...", e);
        } finally {
            if (crashWritter != null) {
                try {
                    crashWritter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds a one-element JSON array describing the task, its track and each checked point. As a
     * side effect it fills a separate object with startTime, planId and each point's proId and
     * passes it to the application if setApp was called.
     */
    public String convertTaskToReportJson(PollingTask reportTask)
            throws Exception {
        JSONArray ja = new JSONArray();
        JSONObject jo = new JSONObject();
        // 保存考证项
        JSONObject planid = new JSONObject();

        // A fresh UUID on each call, so two builds of the same task carry different ids.
        jo.put("id", UUIDUtil.NextUUID());
        String regionCode = GisApplication.getCurrent().getCurrentPassport().getmRegionCode();
        jo.put("regionCode", regionCode);
        jo.put("name", reportTask.getName());
        jo.put("operator", operator);
        jo.put("uuid", reportTask.getUuid());
        jo.put("deviceId", deviceId);
        jo.put("startTime", reportTask.getStartTime());
        jo.put("endTime", reportTask.getEndTime());
        jo.put("inspectType", reportTask.getInspectType());
        planid.put("startTime", reportTask.getStartTime());
        jo.put("desc", reportTask.getDesc());
        jo.put("planId", reportTask.getOlId());
        planid.put("planId", reportTask.getOlId());

        JSONArray tracJA = new JSONArray();
        // Each entry looks like "[x,y]": brackets are stripped, the text is split on commas and
        // the first two parts are parsed, so "[120.5,30.2]" becomes [120.5,30.2]. A part that is
        // not a number throws, and uploadTask then fails the task.
        String[] traceArray = reportTask.getTrackArrays();
        if (traceArray != null) {
            for (String string : traceArray) {
                JSONArray tmpJA = new JSONArray();
                string = string.replace("[", "").replace("]", "");
                String[] coor = string.split(",");
                tmpJA.put(Double.valueOf(coor[0]));
                tmpJA.put(Double.valueOf(coor[1]));
                tracJA.put(tmpJA);
            }
        }
        jo.put("tracks", tracJA);

        JSONArray xcdJA = new JSONArray();
        JSONArray proids = new JSONArray();
        List<PollingPoint> items = reportTask.getItems();
        for (PollingPoint pollingPoint : items) {
            // Points whose checked flag equals "否" in any case are left out; every other point is
            // sent.
            if (!pollingPoint.getmIsChecked().equalsIgnoreCase("否")) {
                JSONObject pointJO = new JSONObject();
                // 保存考证项
                JSONObject proidJO = new JSONObject();

                pointJO.put("id", pollingPoint.getId());
                String proid = pollingPoint.getmOlId();
                proidJO.put("proId", proid);
                pointJO.put("dataSource", pollingPoint.getmDataSource());
                pointJO.put("name", pollingPoint.getmName());

                HashMap<String, Object> proPO = (HashMap<String, Object>) pollingPoint.getProperties();

                HashMap<String, Object> detail = (HashMap<String, Object>) pollingPoint.getDetail();

                JSONObject proJO = new JSONObject();
                // Entries with a null key are dropped, since JSONObject does not accept null
                // names.
                for (Map.Entry<String, Object> entry : proPO.entrySet()) {
                    if (entry.getKey() != null) {
                        proJO.put(entry.getKey(), entry.getValue());
                    }
                }
                pointJO.put("properties", proJO);

                // proId prefers the property named by the detail's "idField"; e.g. idField "code"
                // with properties {code: "A1"} gives "A1". Otherwise it falls back to the point's
                // OlId, which the planid list uses in every case.
                if (proPO.containsKey(detail.get("idField"))) {
                    pointJO.put("proId", proPO.get(detail.get("idField")));
                } else {
                    pointJO.put("proId", proid);
                }

                String[] sketchList = pollingPoint.getSketchArray();

                JSONArray sketJAContainer = new JSONArray();
                JSONArray sketJA = new JSONArray();

                if (sketchList != null) {
                    for (String string : sketchList) {
                        JSONArray tmpJA = new JSONArray();
                        string = string.replace("[", "").replace("]", "");
                        String[] coor = string.split(",");

                        tmpJA.put(Double.valueOf(coor[0]));
                        tmpJA.put(Double.valueOf(coor[1]));
                        sketJA.put(tmpJA);
                    }
                }
                // 闭合草图：首点追加到末尾
                if (sketJA.length() > 0) {
                    sketJA.put(sketJA.get(0));
                }
                // The sketch is wrapped in one more array, so points A, B, C are sent as
                // [[A,B,C,A]] and an empty sketch as [[]].
                sketJAContainer.put(sketJA);
                pointJO.put("sketch", sketJAContainer);

                // Media lists hold each file's upload id; a null image or video list becomes an
                // empty array.
                ArrayList<PollingPointFile> imgList = pollingPoint.getImageUrlList();
                JSONObject medJO = new JSONObject();
                JSONArray picJA = new JSONArray();
                if (imgList != null) {
                    for (PollingPointFile pf : imgList) {
                        picJA.put(pf.getUploadID());
                    }
                }

                medJO.put("pictures", picJA);

                ArrayList<PollingPointFile> vdoList = pollingPoint.getVideoUrlList();
                JSONArray vdoJA = new JSONArray();
                if (vdoList != null) {
                    for (PollingPointFile pf : vdoList) {
                        vdoJA.put(pf.getUploadID());
                    }
                }
                medJO.put("videos", vdoJA);

                pointJO.put("media", medJO);
                xcdJA.put(pointJO);
                // proids grows in step with xcds, one entry per checked point.
                proids.put(proidJO);
            }
        }

        jo.put("xcds", xcdJA);
        // 保存考证项
        planid.put("proids", proids);
        ja.put(jo);

        // 保存考证项
        if (app != null) {
            app.setCurrentJsObj(planid);
        }

        return ja.toString();
    }

    /**
     * Must run before doWork2. The array copy fixes the order in which tasks are uploaded.
     */
    public void setTasks(Collection<PollingTask> tasks) {
        this.pollingTasks = tasks;
        toReportPollingArray = new PollingTask[pollingTasks.size()];
        tasks.toArray(toReportPollingArray);
        faieldCount = 0;
    }

    public void setUploadFileUrl(String uploadUrl) {
        this.uploadFileUrl = uploadUrl;
    }

    /**
     * Only read when the HttpHelper is first created.
     */
    public void setUploadTaskUrl(String url) {
        this.uploadTaskUrl = url;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setSp(SharedPreferences sp) {
        this.sp = sp;
    }

    public void setApp(GisApplication app) {
        this.app = app;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setPolligManager(PollingManager pollingManager) {
        this.pollingManager = pollingManager;
    }

    /**
     * Returns -1 before the first Reporting task starts, then the id of the task being handled.
     */
    public long getCurrentTaskId() {
        return currentTaskId;
    }

    /**
     * Every failure path goes through here, so faieldCount equals the number of tasks passed to
     * PollingDao.completeTask.
     */
    private void currentTaskFaield(PollingTask task) {
        PollingDao.completeTask(task);
        faieldCount++;
    }

    /**
     * Called by HttpFileUpload when a task's files are done, and by uploadTask with false when the
     * task JSON cannot be built. On success, the task JSON is posted.
     * On failure, the task ends here and the batch moves to the next task or to the final
     * notification.
     */
    @Override
    public void fileUploadComplete(PollingTask reportTask, boolean success,
            String msg) {
        if (success) {
            // On success the file message is forwarded and the second stage starts for the same
            // task.
            sendBrocast(SINGEL_TASK_UPLOAD_FILE_END, msg, null, null);
            uploadTask(reportTask);
        } else {// 失败则任务就结束了
            // Runs before the next task starts, so the stored ids are removed only when this
            // failure ends the batch.
            clearConfig();
            currentTaskFaield(reportTask);
            sendBrocast(SINGEL_TASK_UPLOAD_FILE_ERROR, msg, null, null);
            if (isLastTask) {
                updateNotification();
            } else {
                uploadTaskFiles(toReportPollingArray[currentTaskIndex + 1]);
            }
        }
    }

    /**
     * Every end-of-task path calls this, but removal happens only once isLastTask is set, so the
     * stored id list survives until the batch ends.
     */
    private void clearConfig() {
        if (sp == null) {
            return;
        }
        if (isLastTask) {
            sp.edit().remove("task_ids_for_reporting").commit();
        }
    }

    public boolean isRunning() {
        return isRunning;
    }

    @Override
    public void onConnecting(PollingTask reportTask, PollingPointFile pointFile) {
        // Each file event carries the file's path so the screen can update that file's row.
        sendBrocast(SINGEL_FILE_CONNECTING, null, "上报准备...",
                pointFile.getFilePath());
    }

    @Override
    public void onStartWriting(PollingTask reportTask, PollingPointFile pointFile) {
        sendBrocast(SINGEL_FILE_UPLOADING, null, "开始上报...",
                pointFile.getFilePath());
    }

    @Override
    public void onProgress(PollingTask reportTask, long bytesWritten,
            long totalSize, PollingPointFile pointFile) {
        // Multiplying before dividing keeps the percentage in long arithmetic; e.g. 512 of 2048
        // bytes gives 25.
        int per = (int) (bytesWritten * 100 / totalSize);
        sendBrocast(SINGEL_FILE_PROGRESS, null, per + "%",
                pointFile.getFilePath());
    }

    @Override
    public void onError(PollingTask reportTask, String error,
            PollingPointFile pointFile) {
        sendBrocast(SINGEL_FILE_ERROR, error, "上报文件失败...",
                pointFile.getFilePath());
    }

    @Override
    public void onFinsh(PollingTask reportTask, PollingPointFile pointFile) {
        sendBrocast(SINGEL_FILE_FINSH, null, "已完成", pointFile.getFilePath());
    }

    private void sendBrocast(int model, String msg, String filemsg,
            String filePath) {
        // Uses the action the progress screen registers for; taskId is whatever currentTaskId
        // holds at send time. The extra names must match those read in MsgReceiver.
        Intent intent = new Intent(TaskUploadingActivity.Bocast_Flag);
        intent.putExtra("taskId", currentTaskId);
        intent.putExtra("model", model);
        intent.putExtra("msg", msg);
        intent.putExtra("filemsg", filemsg);
        intent.putExtra("filePath", filePath);
        // Local broadcasts stay inside this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
