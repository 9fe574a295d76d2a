/*
 * Handler that logs each message's text and then shows it to the user. A what value of 0 opens a
 * non-cancelable alert with a single OK button. Every other value is passed to the application's
 * showMessage. msg.obj must be non-null, since toString is called on it first.
 */
package com.lorrilia.gispolling.core;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lorrilia.gispolling.GisApplication;

/**
 * 全局消息处理器
 */
public class MessageHandler extends Handler {
    private final static String TAG = "MessageHandler";
    private Context context ;
    private GisApplication app;
    public MessageHandler(Context context) {
        this.context = context;
       // The application instance is looked up once here and reused for every message.
       app = GisApplication.getCurrent();
    }

    @Override
    public void handleMessage(Message msg) {
        Log.v(TAG, msg.obj.toString());

        if(msg.what == 0) {
            new AlertDialog.Builder(context).setCancelable(false).setTitle("提示").setMessage(msg.obj.toString())
                    .setPositiveButton("确定", null).show();
        } else if(msg.what == 1) {
            app.showMessage(context, msg.obj.toString());
        } else {
            app.showMessage(context, msg.obj.toString());
        }
    }
}
