package com.lorrilia.gispolling.core;

import android.view.View;

/**
 * Listener interface; implementers receive the view whose checked state changed.
 */
public interface CheckChangeable {
	/**
	 * 复选框状态改变
	 * @param buttonView 状态改变的控件
	 * @param isChecked 选中状态
	 */
	public void checkStateChanged(View buttonView,boolean isChecked);
}
