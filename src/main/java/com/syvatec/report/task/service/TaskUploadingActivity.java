/*
 * Shows the progress of a report batch. On creation it registers a local broadcast receiver, reads
 * the ids queued for reporting, and loads each task and its points into an expandable list with
 * every group opened. Each broadcast from TaskUploadService passes its code, task id and file path
 * to refushData, which sets a status string on the matching task or file and redraws the list. The
 * receiver is removed again in onDestroy.
 */
package com.syvatec.report.task.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.lorrilia.gispolling.GisApplication;
import com.lorrilia.gispolling.R;
import com.lorrilia.gispolling.core.PollingPointFile;
import com.lorrilia.gispolling.logic.PollingManager;
import com.lorrilia.gispolling.logic.PollingPointManager;
import com.syvatec.dao.PollingDao;
import com.syvatec.report.task.ReportTaskConfig;

import java.util.ArrayList;
import java.util.List;

import org.dalnono.leas.entity.PollingPoint;
import org.dalnono.leas.entity.PollingTask;

/**
 * 任务上报进度界面
 */

public class TaskUploadingActivity extends Activity {
    private PollingManager pollingManager;
    private PollingPointManager pollingPointManager;
    GisApplication app = GisApplication.getCurrent();
    private ReportTaskConfig reportTaskConfig;

    private List<PollingTask> pollingTasks;
    private ExpandableListView tastListView;
    private UploadTaskAdapter uploadTaskAdapter;

    private MsgReceiver msgReceiver;// 自定义的广播接受器

    /**
     * Action string shared with TaskUploadService.sendBrocast; both sides must use this same
     * value.
     */
    public static final String Bocast_Flag = "com.syvatec.brocast.receiver";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.task_uploading_layout);
        initBorcast();
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so no broadcast reaches a destroyed screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(msgReceiver);
    }

    private void init() {
        reportTaskConfig = ReportTaskConfig.getInstance();

        pollingManager = new PollingManager(this);
        pollingPointManager = new PollingPointManager(this);

        List<String> ids = reportTaskConfig.getReportingIds();
        if (ids.size() == 0) {
            // finish() only asks for the screen to close; the rest of init still runs and builds
            // an empty list.
            this.finish();
        }
        pollingTasks = new ArrayList<PollingTask>();

        for (String id : ids) {
            // Each id must be numeric, since the points are looked up with Integer.parseInt of the
            // same string.
            PollingTask pollingTask = PollingDao.findPolling(id);

            List<PollingPoint> items = PollingDao.findPollingPoint(Integer.parseInt(id));

            pollingTask.setItems(items);
            pollingTasks.add(pollingTask);
        }

        tastListView = (ExpandableListView) findViewById(R.id.taskList);
        uploadTaskAdapter = new UploadTaskAdapter(pollingTasks, this);

        tastListView.setAdapter(uploadTaskAdapter);

        // Every group is expanded so file rows and their statuses are visible without tapping.
        for (int i = 0; i < uploadTaskAdapter.getGroupCount(); i++) {
            tastListView.expandGroup(i);
        }

    }

    public class MsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing code defaults to -1, which matches no case and only redraws the list.
            int model = intent.getIntExtra("model", -1);
            long taskId = intent.getLongExtra("taskId", 0);
            String msg = intent.getStringExtra("msg");
            String filemsg = intent.getStringExtra("filemsg");
            String filePath = intent.getStringExtra("filePath");

            refushData(model, taskId, msg, filemsg, filePath);

        }

    }

    private void refushData(int model, long taskId, String msg, String filemsg,
            String filePath) {
        PollingTask pollingTask = null;
        PollingPointFile pollingPointFile = null;
        switch (model) {
            // The codes are TaskUploadService's SINGEL_TASK_* and SINGEL_FILE_* values. A null
            // adapter result is ignored.
            case TaskUploadService.SINGEL_TASK_START:
                // The long task id is narrowed to int and handed to the adapter as the group key.
                pollingTask = (PollingTask) uploadTaskAdapter.getGroupItem((int) taskId);
                if (pollingTask != null) {
                    pollingTask.setCurrentStatus("正在上报文件...");
                }
                break;
            case TaskUploadService.SINGEL_TASK_END:
                pollingTask = (PollingTask) uploadTaskAdapter.getGroupItem((int) taskId);
                if (pollingTask != null) {
                    pollingTask.setCurrentStatus("完成");
                }
                break;
            case TaskUploadService.SINGEL_TASK_UPLOAD_FILE_ERROR:
                pollingTask = (PollingTask) uploadTaskAdapter.getGroupItem((int) taskId);
                if (pollingTask != null) {
                    pollingTask.setCurrentStatus("上报失败");
                }
                // The toast shows even when no task is found, using the message the service sent.
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                break;
            case TaskUploadService.SINGEL_TASK_UPLOAD_FILE_END:
                pollingTask = (PollingTask) uploadTaskAdapter.getGroupItem((int) taskId);
                if (pollingTask != null) {
                    pollingTask.setCurrentStatus("上报任务信息...");
                }
                break;
            // All five file-level codes share one path: the file is found by task id and path, and
            // its status becomes filemsg, e.g. "45%" during progress.
            case TaskUploadService.SINGEL_FILE_FINSH:// 某个任务文件上传结束
            case TaskUploadService.SINGEL_FILE_ERROR:// 某个任务中文件上传错误
            case TaskUploadService.SINGEL_FILE_PROGRESS:// 某个任务文件上传进度
            case TaskUploadService.SINGEL_FILE_UPLOADING:// 某个任务文件上传开始
            case TaskUploadService.SINGEL_FILE_CONNECTING:// 开始连接
                pollingPointFile = (PollingPointFile) uploadTaskAdapter.getChild((int) taskId, filePath);
                if (pollingPointFile != null) {
                    pollingPointFile.setCurrentStatus(filemsg);
                }
                break;

        }
        // Redraws after every broadcast, including codes matched by no case.
        uploadTaskAdapter.notifyDataSetChanged();
    }

    /**
     * 加载广播接收器
     */
    private void initBorcast() {
        msgReceiver = new MsgReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Bocast_Flag);
        // The service's intents carry no category, and an intent with no categories passes a
        // filter's category test, so this line does not block them.
        intentFilter.addCategory(getPackageName());
        LocalBroadcastManager.getInstance(this).registerReceiver(msgReceiver, intentFilter);
    }
}
