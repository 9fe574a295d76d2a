/*
 * Turns user editing of a form view off or on. An EditText has its cursor, focus, enabled and
 * click state flipped, a Spinner or Switch only loses or regains clickability, and other view
 * types are left unchanged.
 */
package com.lorrilia.gispolling.util;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

/**
 * 控件状态控制
 */
public class UIStateManager {
    public static void setViewReadonly(View view, boolean isReadonly) {
        if (view instanceof EditText) {
            ((EditText) view).setCursorVisible(!isReadonly);
            ((EditText) view).setFocusable(!isReadonly);
            ((EditText) view).setFocusableInTouchMode(!isReadonly);
            ((EditText) view).setEnabled(!isReadonly);
            ((EditText) view).setClickable(!isReadonly);
        }

        if (view instanceof Spinner) {
            ((Spinner) view).setClickable(!isReadonly);
        }

        if (view instanceof Switch) {
            ((Switch) view).setClickable(isReadonly ? false : true);
        }
    }

}
