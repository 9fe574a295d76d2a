/*
 * Builds android.os.Message objects that carry a what code and text.
 */
package com.lorrilia.gispolling.util;

import android.os.Message;

/**
 * 项目帮助类
 */
public class ProjectHelper {

    /**
     * A message for MessageHandler: what 0 shows the text in a dialog, 1 in a toast.
     */
    public static Message getMessage(int what, String text) {
        // Uses new Message() rather than Message.obtain(), so the object is not taken from the
        // global pool.
        Message msg = new Message();
        msg.what = what;
        msg.obj = text;
        return msg;
    }
}
