/*
 * Shows a content view as a popup window pinned to the right edge of the screen, with its width
 * taken as a fraction of the screen width that depends on orientation. The window is built by
 * PopupView.createPopupWindow, aligned with the top of the content view on screen, and also kept
 * in the static field pwin so other code can reach the most recent window.
 */
package com.lorrilia.gispolling;

import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

public final class CoverView {

    private static final float landscape_scale = 0.3f;
    private static final float portrait_scale = 0.5f;
    public static PopupWindow pwin = null;

    /**
     * One shared buffer for getLocationOnScreen, overwritten on each call.
     */
    private static int[] location = {0, 0};

    public static PopupWindow showPopupWindow(View view, View contentView) {
        DisplayMetrics dm = view.getContext().getResources().getDisplayMetrics();
        Configuration config = contentView.getResources().getConfiguration();
        int iOrientation = config.orientation;
        // Stays 0 when the orientation is neither landscape nor portrait, for example when it is
        // undefined.
        int newWidth = 0;

        if (iOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            // A 1920 px wide landscape screen gives a 576 px window; a 1080 px wide portrait
            // screen gives 540 px.
            newWidth = (int) (dm.widthPixels * landscape_scale);
        } else if (iOrientation == Configuration.ORIENTATION_PORTRAIT) {
            newWidth = (int) (dm.widthPixels * portrait_scale);
        }
        // The height comes from contentView's current measured height, which is 0 if the view has
        // not been laid out yet.
        pwin = PopupView.createPopupWindow(view, newWidth, contentView.getHeight());
        if (pwin != null && contentView != null) {
            contentView.getLocationOnScreen(location);
            // align the window's right edge with the screen's right edge
            int x = dm.widthPixels - newWidth;
            // Top of the popup lines up with the top of contentView on screen; with a 540 px width
            // on a 1080 px screen, x is 540.
            int y = location[1];
            pwin.setAnimationStyle(R.style.animation_coverview);
            pwin.update();
            pwin.showAtLocation(contentView.getRootView(), Gravity.NO_GRAVITY, x, y);
        }
        return pwin;
    }

}
