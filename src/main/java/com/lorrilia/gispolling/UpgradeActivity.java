/*
 * Checks for a newer app version when the screen opens and installs a downloaded update. onCreate
 * shows a blocking progress dialog and creates an UpgradeHandler, then a background thread reads
 * the package and upgrade info and posts one Message to that handler. While the activity is
 * resumed, a receiver listens for DownloadManager completions and asks the handler to install once
 * the finished download's id matches the one it tracks.
 */
package com.lorrilia.gispolling;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;

import com.lorrilia.gispolling.core.UpgradeHandler;
import com.lorrilia.gispolling.core.UpgradeItemAdapter;
import com.lorrilia.gispolling.core.UpgradeResult;
import com.lorrilia.gispolling.util.Upgrade;

public class UpgradeActivity extends Activity {
	public static final String hint = "提示";
	
	public static final String downloading = "正在下载更新，请稍等...";
	
	public static final int success_flag = 0;
	
	public static final int failed_flag = 1;

	public static final int downloaded_flag = 2;
	
	public static final int download_progress = 3;
	
	/**
	 * One Message instance that the check thread fills in and sends to the handler.
	 */
	public Message msg = new Message();
	
	public LinearLayout root;
	
	public ProgressDialog progressDialog;
	
	public UpgradeItemAdapter adapter;
	
	private Handler handler;
	
	/**
	 * Registered in onResume and unregistered in onPause, so completions that arrive while paused
	 * are not handled here.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			UpgradeHandler ugHandler = (UpgradeHandler) handler;
			long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID,
					0);
			
			if (id == ugHandler.getCurrentDlId()) {
				// Resetting the tracked id to -1 before installing means a repeated broadcast for
				// the same id no longer matches.
				ugHandler.setCurrentDlid(-1);
				ugHandler.install();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upgrade);
    	root = (LinearLayout) this.findViewById(R.id.upgradeRoot);
    	
    	// Indeterminate, and the user cannot cancel it.
    	progressDialog = ProgressDialog.show(UpgradeActivity.this, hint, "请稍等...", true ,false);
		handler = new UpgradeHandler(UpgradeActivity.this);
    	checkUpgrade();
	}

	private void checkUpgrade() {
		// The network check runs off the UI thread, and its result reaches the UI only through the
		// handler.
		Thread th = new Thread(new Runnable() {
			public void run() {
				Context context = root.getContext();
				PackageInfo pinfo = Upgrade.getPackageInfo(context);
				UpgradeResult ur = Upgrade.getUpgradeInformation(context ,pinfo);
				if (ur != null && pinfo != null && ur == UpgradeResult.Success) {
					if (pinfo.versionName != ur.getInfo().versionName) {
						// On success the handler gets the upgrade info; the failure branch sends
						// the result's message text instead.
						msg.what = success_flag;
						msg.obj = ur.getInfo();
					}
				} else {
					msg.what = failed_flag;
					msg.obj = ur.message;
				}
				handler.sendMessage(msg);
			}
		});
		th.start();
	}
	
	public ProgressDialog getProgressDialog() {
		return progressDialog;
	}
	
	protected void onResume() {
		super.onResume();
		registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}
	
	protected void onPause() {
		super.onPause();
		unregisterReceiver(receiver);
	}
}
