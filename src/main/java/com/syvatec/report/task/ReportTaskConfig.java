/*
 * Keeps a process-wide list of task ids as one comma-separated string in a private
 * SharedPreferences file. getInstance creates the single instance on first use. addReportingTask
 * appends to the stored list, getReportingIds splits it back into a list, and clear deletes it.
 */
package com.syvatec.report.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lorrilia.gispolling.MainApplication;

import org.dalnono.leas.entity.PollingTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * 上报任务配置: the row ids of the tasks being reported, kept in the preferences under
 * "task_ids_for_reporting" (comma separated) until TaskUploadService removes the key after the
 * last task.
 */
public class ReportTaskConfig {
    private static final String KEY = "task_ids_for_reporting";
    private static ReportTaskConfig instance;
    private SharedPreferences sp;

    private ReportTaskConfig() {
        sp = MainApplication.getApp().getSharedPreferences("report_task_config", Context.MODE_PRIVATE);
    }

    /**
     * synchronized, so two threads calling it first at the same moment cannot build two instances;
     * MainApplication.getApp() must already return the application.
     */
    public static synchronized ReportTaskConfig getInstance() {
        if (instance == null) {
            instance = new ReportTaskConfig();
        }
        return instance;
    }

    public SharedPreferences getSP() {
        return sp;
    }

    public void addReportingTask(Collection<PollingTask> tasks) {
        // Read-modify-write: stored ids are kept and new ones appended without removing
        // duplicates, e.g. stored "3,5" plus task 5 gives "3,5,5".
        List<String> ids = getReportingIds();
        for (PollingTask task : tasks) {
            ids.add(String.valueOf(task.getId()));
        }
        // commit writes synchronously and blocks the caller until the write is done.
        sp.edit().putString(KEY, TextUtils.join(",", ids)).commit();
    }

    public List<String> getReportingIds() {
        String ids = sp.getString(KEY, "");
        // A missing or empty value gives an empty list; split would instead give a one-element
        // list holding "".
        if (ids.length() == 0) {
            return new ArrayList<String>();
        }
        // Copied into an ArrayList because Arrays.asList is fixed-size and addReportingTask
        // appends to the result.
        return new ArrayList<String>(Arrays.asList(ids.split(",")));
    }

    public void clear() {
        sp.edit().remove(KEY).commit();
    }
}
