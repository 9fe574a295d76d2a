/*
 * Builds a PopupWindow around a view with touch, focus and outside touches enabled over a solid
 * background colour, dark grey by default. Each call overwrites the static window field.
 */
package com.lorrilia.gispolling;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.PopupWindow;

public final class PopupView {

	
	private static PopupWindow window;
	
	public static PopupWindow createPopupWindow(View view, int width, int height,int backgroundColor) {
		// A null view yields null, and no window is built.
		if(view == null){
			return null;
		}
		window = new PopupWindow(view, width, height, false);
		window.setTouchable(true);
		// 设置弹出框在应用区域内可以接受得到焦点
		window.setFocusable(true);
		window.setOutsideTouchable(true);
		// 设置弹出框的背景
		window.setBackgroundDrawable(new ColorDrawable(backgroundColor));
		
		return window;
		
	}
	
	public static PopupWindow createPopupWindow(View view, int width, int height){
		return createPopupWindow(view, width, height, Color.DKGRAY);
	}
}
