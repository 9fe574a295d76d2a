/*
 * Common base for the app's activities. On create it registers itself with the application and
 * takes the application's shared ServiceConnection. It binds that connection to the ReceiveMsg
 * service on resume and unbinds it on pause, so the service is bound only while the activity is in
 * the foreground. It also offers toast helpers, an empty onStateChange for Statable, and
 * setIconEnable, which makes menu icons visible through reflection.
 */
package com.lorrilia.gispolling;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.widget.Toast;

import com.lorrilia.gispolling.core.Statable;

import java.lang.reflect.Method;

/**
 * 基类Activity
 */
public class BaseActivity extends Activity implements Statable{
    private final String TAG = "BaseActivity";

    /**
     * Read when the instance is constructed, so GisApplication.getCurrent must already return the
     * application by then.
     */
    protected GisApplication app = GisApplication.getCurrent();

    private ServiceConnection serviceConnection = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app.registerActivity(this);

        serviceConnection = app.getServiceConnection();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Binding in onResume and unbinding in onPause pairs each bind with one unbind per visible
        // period. The service is found by this action string in this package.
        Intent bindIntent = new Intent("com.lorrilia.gispolling.service.ReceiveMsg");
        bindIntent.setPackage(getPackageName());
        boolean bound = bindService(bindIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        Log.v(TAG, "onResume.bindService " + bound);
    }

    @Override
    protected void onPause() {
        super.onPause();

        unbindService(this.serviceConnection);

        Log.v(TAG, "onPause.unbindService");
    }

    @Override
    public void onStateChange() {

    }

    public void showMessage(String msg) {
        // Uses the short toast duration; the two-argument form takes Toast.LENGTH_SHORT or
        // Toast.LENGTH_LONG.
        this.showMessage(msg, Toast.LENGTH_SHORT);
    }

    public void showMessage(String msg, int flag) {
        Toast.makeText(this, msg, flag).show();
    }

    public void setIconEnable(Menu menu, boolean enable)
    {
        try
        {
            // MenuBuilder is an internal Android class, so this lookup can fail on some platforms;
            // any failure is only printed and the menu keeps its default icon display.
            Class<?> clazz = Class.forName("com.android.internal.view.menu.MenuBuilder");
            Method m = clazz.getDeclaredMethod("setOptionalIconsVisible", boolean.class);
            m.setAccessible(true);

            //MenuBuilder实现Menu接口，创建菜单时，传进来的menu其实就是MenuBuilder对象(java的多态特征)
            m.invoke(menu, enable);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
