/*
 * Carries status messages from the report page's work to that page: message 0 shows an alert that
 * cannot be cancelled, 1 and unknown codes show a text message, 2 shows one and refreshes the
 * list, 3 shows one and restarts the report run through doReportTaskIterator, and 5 closes the
 * report dialog.
 */
package com.lorrilia.gispolling;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/** 
 * 巡更任务上报Handler
 */
public class PollingTaskReportHandler extends Handler{
	private static final String TAG = "PollingTaskReportHandler";

	private PollingTaskReportActivity pollingTaskReportActivity;
	private GisApplication app;

	public PollingTaskReportHandler(PollingTaskReportActivity pollingTaskReportActivity) {
		this.pollingTaskReportActivity = pollingTaskReportActivity;
		this.app = GisApplication.getCurrent();
	}

	@Override
	public void handleMessage(Message msg) {
		// Every message carrying an obj is logged first, whatever its code.
		if(msg.obj!=null)
		Log.v(TAG, msg.obj.toString());
		if (msg.what == 0) {
			// 弹出提示框
			if (msg.obj != null)
				new AlertDialog.Builder(pollingTaskReportActivity).setCancelable(false)
				.setTitle("提示")
						.setMessage(msg.obj.toString()).setPositiveButton("OK", null)
						.show();
		} else if (msg.what == 1) {
			if (msg.obj != null)
				app.showMessage(pollingTaskReportActivity, msg.obj.toString());
		} else if (msg.what == 3) {
			if (msg.obj != null)
				app.showMessage(pollingTaskReportActivity, msg.obj.toString());
			//重新上传任务
			pollingTaskReportActivity.doReportTaskIterator();
		} else if (msg.what == 2) {
			if (msg.obj != null)
				app.showMessage(pollingTaskReportActivity, msg.obj.toString());
			// Reloads the list after the message, so reported tasks drop out of the view.
			pollingTaskReportActivity.refreshData();
		} else if (msg.what == 5) {
			//关闭上报提示对话框
			pollingTaskReportActivity.closeDialog();
		}else {
			if (msg.obj != null)
				app.showMessage(pollingTaskReportActivity, msg.obj.toString());
		}

	}

}
