/*
 * Sets up process-wide state when the app starts: it initializes ActiveAndroid, stores the
 * instance for getApp, installs CrashExceptionHandler as the default handler for uncaught
 * exceptions and creates the log folder. The folder paths are static strings under external
 * storage, built once when the class loads.
 */
package com.lorrilia.gispolling;

import android.app.Application;
import android.os.Environment;

import com.activeandroid.ActiveAndroid;
import com.lorrilia.gispolling.core.CrashExceptionHandler;

import java.io.File;

/**
 * gisPolling应用程序入口
 */
public class MainApplication extends Application {

	/**
	 * Stays null until onCreate runs, so getApp returns null before then.
	 */
	private static MainApplication appInstance = null;
	public static String BASE_FOLDER = Environment
			.getExternalStorageDirectory() + File.separator + "gispolling";
	public static String FOLDER_LOG = BASE_FOLDER + File.separator + "logs";

	/**
	 * The trailing separator lets callers append a file name directly.
	 */
	public static final String LOG_DIR = FOLDER_LOG + File.separator;
	@Override
	public void onCreate() {
		super.onCreate();
		// 初始化ActiveAndroid，
		ActiveAndroid.initialize(this);
		appInstance = this;
		//异常捕获机制
		Thread.setDefaultUncaughtExceptionHandler(new CrashExceptionHandler()); 
		//初始化目录
		initFolder();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		// 程序终止的时候执行
		if (ActiveAndroid.inTransaction()) {
			ActiveAndroid.dispose();
		}
	}

    /**
     * 判断应用目录是否存在，如果没有，则创建相应的目录。
     */
    private void initFolder(){
        File f = new File(FOLDER_LOG);
        if (!f.exists()){
            // mkdirs also creates BASE_FOLDER if it is missing; when creation fails nothing is
            // printed or retried.
            if (f.mkdirs()){
                System.out.println("application initFolder success!"); 
            }     
        }else
            System.out.println("application folder is exist!");
    }

	public static MainApplication getApp() {
		return appInstance;
	}
	
}
