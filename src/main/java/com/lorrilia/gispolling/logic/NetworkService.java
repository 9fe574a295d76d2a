/*
 * Android bound service that reports network connectivity once per second to a single listener.
 * onCreate registers a receiver for connectivity broadcasts. The first such broadcast starts a
 * Timer whose task checks the active network and passes the result to the GetConnectState
 * listener. Clients bind through MyBinder, call getService and then setOnGetConnectState.
 * onDestroy unregisters the receiver and cancels the timer, and the isContected flag is shared
 * between the timer thread and the service.
 */
package com.lorrilia.gispolling.logic;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class NetworkService extends Service  {

	private final String TAG="NetworkService";
	/**
	 * The listener is called on the Timer's background thread, not the main thread. While it is
	 * null, the checks still run but nothing is reported.
	 */
	public void setOnGetConnectState(GetConnectState onGetConnectState) {
		this.onGetConnectState = onGetConnectState;
	}
	/**
	 * Starts as true in the constructor and is overwritten by every timer run.
	 */
	private boolean isContected;
	private Binder binder;
	private GetConnectState onGetConnectState;
	private Timer networkCheckTimer;
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			Log.v(TAG, "BroadcastReceiver.onReceive");
			
			// The null check makes the first broadcast the only one that creates a timer. Later
			// broadcasts for the same service instance leave the running timer as it is.
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) && networkCheckTimer == null) {
				networkCheckTimer = new Timer();
				// The first broadcast starts the one timer: its first check runs after 1000 ms, then
				// every 1000 ms on the Timer's own thread, until onDestroy cancels it.
				networkCheckTimer.schedule(new QunXTask(getApplicationContext()), 1000, 1000);
			} 
		}
	};

	public NetworkService() {
		binder = new MyBinder();
		isContected = true;
	}
	
	// Binder for bridging the activity and service 
	public class MyBinder extends Binder {
		public NetworkService getService() {
			return NetworkService.this;
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.v(TAG, "onBind");
		return binder;
	}

	@Override
	public void onCreate() {
		Log.v(TAG, "onCreate");
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Registered here and unregistered in onDestroy, so the two calls stay paired over the
		// service's life.
		registerReceiver(mReceiver, mFilter);
	}
	
	@Override
	public void onDestroy() {
		Log.v(TAG, "onDestroy");
		super.onDestroy();
		unregisterReceiver(mReceiver);
		// The timer is still null if no connectivity broadcast arrived before the service was
		// destroyed.
		if (networkCheckTimer != null)
			networkCheckTimer.cancel();
	}
	
	public interface GetConnectState{
		void GetState(boolean isConnect);
	}
	
	class QunXTask extends TimerTask{
		private ConnectivityManager connectivityManager;
		
		public QunXTask(Context context) {
			connectivityManager = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE);
		}
		
		@Override
		public void run() {
			if (isConnectNet())
				isContected = true;
			else
				isContected = false;
			
			// The listener is called on every tick, not only when the state changes.
			if (onGetConnectState != null)
				onGetConnectState.GetState(isContected);
		}
		
		private boolean isConnectNet(){
			NetworkInfo active_info = connectivityManager.getActiveNetworkInfo() ;
			// Counts as connected only when there is an active network and its state is exactly
			// CONNECTED. A missing network or any other state counts as disconnected.
			if (active_info != null && active_info.getState().equals(NetworkInfo.State.CONNECTED)){
				return true;
			}else{
				return false;
			}
		}
	}
	
}
