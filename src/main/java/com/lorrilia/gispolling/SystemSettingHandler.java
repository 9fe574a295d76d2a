/*
 * Handler bound to a SystemSettingActivity that, on any message, rebuilds its UI from the
 * activity's current config.
 */
package com.lorrilia.gispolling;

import android.os.Handler;
import android.os.Message;

public class SystemSettingHandler extends Handler {
	private SystemSettingActivity act;

	public SystemSettingHandler(SystemSettingActivity act) {
		this.act = act;
	}

	public void handleMessage(Message msg) {
		this.act.initUI(act.getConfig());
	}
}
