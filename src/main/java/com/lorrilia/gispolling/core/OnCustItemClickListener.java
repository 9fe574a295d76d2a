/*
 * Callback that receives the clicked view and its list position.
 */
package com.lorrilia.gispolling.core;

import android.view.View;

/**
 * 列表项点击监听器
 *
 */
public interface OnCustItemClickListener {

	void onItemClick(View v, int position);
}
