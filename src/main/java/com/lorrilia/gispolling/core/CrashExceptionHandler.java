/*
 * Serves as an uncaught-exception handler that ends the app after a crash. It starts a helper
 * thread with its own Looper to show a long toast, writes the stack trace plus device and app
 * version details to a timestamped text file under MainApplication.FOLDER_LOG, waits three
 * seconds, then kills the process. The date formatter is the only instance state and only names
 * that file.
 */
package com.lorrilia.gispolling.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.lorrilia.gispolling.MainApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CrashExceptionHandler implements Thread.UncaughtExceptionHandler
{
	private static final String TAG = CrashExceptionHandler.class.getSimpleName();
	private static final String CRASH_REPORTER_PREFIX = "crash-";
	private static final String CRASH_REPORTER_EXTENSION = ".txt";
	
	private SimpleDateFormat simpleDateFormat;

	public CrashExceptionHandler()
	{
		// Hour, minute and second are joined by hyphens rather than colons, so the formatted time
		// adds no colon to the file name.
		simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
	}

	private static final String CRASH_MSG = "程序出错啦，请将日志反馈给开发人员，我们会尽快为您解决！";
	
	@Override
	public void uncaughtException(Thread thread, Throwable t)
	{
		try
		{
			// The report file is written on this thread before handleException returns, so the
			// sleep mostly gives the toast thread time to appear before the kill.
			handleException(t);
			Thread.sleep(3000);
		}
		catch (InterruptedException e)
		{
			Log.e(TAG, "Error : ", e);
		}

		// Reached whether the sleep finished or was interrupted.
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}

	private void handleException(final Throwable t)
	{
		// A toast needs a thread with a prepared Looper, so a fresh thread prepares one and then
		// loops; that thread stays in Looper.loop until the process is killed.
		new Thread()
		{
			@Override
			public void run()
			{
				Looper.prepare();
				Toast.makeText(MainApplication.getApp().getApplicationContext(), CRASH_MSG, Toast.LENGTH_LONG).show();
				Looper.loop();
			}
		}.start();

		saveCrashInfoToLogFile(t);
	}
	
	/**
	 * Builds the same report as saveCrashInfoToLogFile but stores it in the app's private files
	 * area through openFileOutput, named by raw milliseconds, for example crash-<millis>.txt.
	 */
	@Deprecated
	private void saveCrashInfoToFile(final Throwable t)
	{
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);

		// The top-level trace is printed first, then each cause in the chain is printed again with
		// its own trace.
		t.printStackTrace(printWriter);
		Throwable cause = t.getCause();
		while (cause != null)
		{
			cause.printStackTrace(printWriter);
			cause = cause.getCause();
		}
		String errorInfo = result.toString();
		printWriter.close();

		String deviceModel = Build.MODEL;
		String sdkVersion = String.valueOf(Build.VERSION.SDK_INT);
		String osVersion = Build.VERSION.RELEASE;
		// These defaults are kept when the package lookup fails and pi stays null.
		String appVersionName = "1.0";
		int appVersionCode = 0;

		PackageManager pm = MainApplication.getApp().getPackageManager();
		PackageInfo pi = null;
		try
		{
			pi = pm.getPackageInfo(MainApplication.getApp().getPackageName(), 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		if (pi != null)
		{
			appVersionName = pi.versionName;
			appVersionCode = pi.versionCode;
		}
		// 崩溃信息后面加上手机信息
		StringBuilder mobileBuffer = new StringBuilder();
		mobileBuffer.append("\n设备型号:").append(deviceModel);
		mobileBuffer.append("\nSDK版本号:").append(sdkVersion);
		mobileBuffer.append("\n系统版本号:").append(osVersion);
		mobileBuffer.append("\n客户端版本名称:").append(appVersionName);
		mobileBuffer.append("\n客户端版本号:").append(appVersionCode);

		errorInfo = errorInfo + mobileBuffer.toString();

		FileOutputStream trace = null;
		try
		{
			// 输出保存到文件
			long timeStamp = System.currentTimeMillis();
			String timestampString = String.valueOf(timeStamp);
			String fileName = CRASH_REPORTER_PREFIX + timestampString + CRASH_REPORTER_EXTENSION;
			// MODE_PRIVATE replaces any existing file with the same name.
			trace = MainApplication.getApp().openFileOutput(fileName, Context.MODE_PRIVATE);
			trace.write(errorInfo.getBytes());
			trace.flush();
		}
		catch (Exception e)
		{
			Log.e(TAG, "an error occured while writing crash report file...", e);
		}
		finally
		{
			// The stream is closed even when the write fails; a failed close is only printed.
			if (trace != null)
			{
				try
				{
					trace.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	private void saveCrashInfoToLogFile(final Throwable t)
	{
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);

		t.printStackTrace(printWriter);
		Throwable cause = t.getCause();
		while (cause != null)
		{
			cause.printStackTrace(printWriter);
			cause = cause.getCause();
		}
		String errorInfo = result.toString();
		printWriter.close();

		String deviceModel = Build.MODEL;
		String sdkVersion = String.valueOf(Build.VERSION.SDK_INT);
		String osVersion = Build.VERSION.RELEASE;
		String appVersionName = "1.0";
		int appVersionCode = 0;

		PackageManager pm = MainApplication.getApp().getPackageManager();
		PackageInfo pi = null;
		try
		{
			pi = pm.getPackageInfo(MainApplication.getApp().getPackageName(),0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		if (pi != null)
		{
			appVersionName = pi.versionName;
			appVersionCode = pi.versionCode;
		}
		// 崩溃信息后面加上手机信息
		StringBuilder mobileBuffer = new StringBuilder();
		mobileBuffer.append("\n设备型号:").append(deviceModel);
		mobileBuffer.append("\nSDK版本号:").append(sdkVersion);
		mobileBuffer.append("\n系统版本号:").append(osVersion);
		mobileBuffer.append("\n客户端版本名称:").append(appVersionName);
		mobileBuffer.append("\n客户端版本号:").append(appVersionCode);

		errorInfo = errorInfo + mobileBuffer.toString();

		FileOutputStream trace = null;
		try
		{
			// 输出保存到文件
			final String BASE_LOG_PATH = MainApplication.FOLDER_LOG + File.separator;
			final long timeStamp = System.currentTimeMillis();
			// Names have one-second resolution, so two crashes in the same second map to one file
			// and the later write replaces the earlier one.
			final String fileName = CRASH_REPORTER_PREFIX + simpleDateFormat.format(new Date(timeStamp)) + CRASH_REPORTER_EXTENSION;

			final File f = new File(BASE_LOG_PATH);
			// The result of mkdirs is not checked; if the folder is still missing, the
			// FileOutputStream below throws and the catch only logs it.
			if(!f.exists()){
				f.mkdirs();
			}
			File log = new File(BASE_LOG_PATH + fileName);
			trace =new FileOutputStream(log);
			trace.write(errorInfo.getBytes());
			trace.flush();
		}
		catch (Exception e)
		{
			Log.e(TAG, "an error occured while writing crash report file...", e);
		}
		finally
		{
			if (trace != null)
			{
				try
				{
					trace.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
}
