/*
 * Keeps app-wide state in one lazily created instance: the Application, config, network state,
 * passport, device id and several JSON objects for the UI. setApp must run before the config,
 * network and device-id methods, because they use the Application and the ConnectivityManager that
 * setApp fetches. setMainActivity must run before the location and GPS-record calls, because they
 * hand off to GisLocationManager. Network state changes arrive from refreshNetworkState or from
 * the bound NetworkService through the handler, and both paths go through setState, which notifies
 * weakly held Statable listeners. Config is stored as JSON in gispolling/gispolling.config, under
 * external storage when it is mounted and the data directory otherwise, and getServiceUrl builds
 * endpoint URLs from it.
 */
package com.lorrilia.gispolling;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.lorrilia.gispolling.core.Config;
import com.lorrilia.gispolling.core.GisLocationManager;
import com.lorrilia.gispolling.core.Statable;
import com.lorrilia.gispolling.logic.LocationCallBack;
import com.lorrilia.gispolling.logic.NetworkService;
import com.lorrilia.gispolling.logic.SystemStorage;
import com.esri.core.geometry.Point;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.dalnono.leas.entity.Passport;
import org.dalnono.leas.entity.PollingTask;

/**
 * application的封装,单例
 * 未完全封装GPS状态
 * 保存一些全局变量
 *
 */

public final class GisApplication {
	private final String TAG = GisApplication.class.getSimpleName();
	public static final short GPS_STATE_CLOSE = 0;
	public static final short GPS_STATE_LOCATION = 1;
	public static final short GPS_STATE_RECORD = 2;
	public static final short GPS_STATE_LOCATION_RECORD = 3;
	/**
	 * Each model string is compared with Build.MODEL in isEmulator.
	 */
	public static enum Emulator {
		Galaxy("Galaxy Nexus - 4.3 - API 18 - 720x1280"),
		Galaxy16("Galaxy Nexus - 4.1.1 - API 16 - 720x1280");
		private String model;
		Emulator(String model) {
			this.model = model;
		}
		public String getModel() {
			return model;
		}
	}
	
	public String getMapStates() {
		return mapStates;
	}

	public void setMapStates(String mapStates) {
		this.mapStates = mapStates;
	}

	private Application app;
	private GisApplication() {}
	private static GisApplication current = null;
	/**
	 * The ConnectivityManager is fetched here, so refreshNetworkState cannot run before this call.
	 */
	public void setApp(Application app) {
		this.app = app;
		connManger = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	/**
	 * The instance is created on first call without synchronization, and QunXHandler reaches state
	 * through the same static field.
	 */
	public static GisApplication getCurrent() {
		if (current == null) {
			current = new GisApplication();
		}
		return current;
	}
	public MainActivity getMainActivity() {
		return mainActivity;
	}
	/**
	 * The GisLocationManager is picked up here, so startLocation, stopLocation, startGPSRecord and
	 * saveGPSRecord dereference null until this has run.
	 */
	public void setMainActivity(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
		gisLocationManager = GisLocationManager.getCurrent();
	}
	private MainActivity mainActivity;
	private GisLocationManager gisLocationManager = null;
	private Passport currentPassport;
	/**
	 * 配置文件名
	 */
	private final String configName = "gispolling.config";
	private Config config;
	/**
	 * 当前网络状态
	 */
	private NetworkInfo.State state;
	/**
	 * 使用弱引用,以解决无法回收问题
	 */
	private List<WeakReference<Statable>> activitiesList = new ArrayList<WeakReference<Statable>>();
	/**
	 * Only a weak reference is kept, so registering does not keep an activity alive. Registering
	 * the same object twice adds two entries and doubles its notifications. The argument is
	 * returned unchanged.
	 */
	public Statable registerActivity(Statable activity) {
		activitiesList.add(new WeakReference<Statable>(activity));
		return activity;
	}
	public NetworkInfo.State getState() {
		return state;
	}
	/**
	 * Listeners are notified only on an actual change. The loop runs backwards so that removing a
	 * cleared entry at i shifts only entries already visited. For example, with three entries
	 * where index 1 is cleared, index 1 is removed and index 0 is still visited next.
	 */
	public void setState(NetworkInfo.State state) {
		if (this.state != state) {
			this.state = state;
			WeakReference<Statable> temp;
			for (int i = activitiesList.size() - 1; i >= 0; i--) {
				temp = activitiesList.get(i);
				if (temp != null && temp.get() != null) {
					temp.get().onStateChange();
				} else {
					activitiesList.remove(i);
				}
			}
		}
	}

	/**
	 * 开始定位
	 * @param gisMapView 地图控件
	 * @throws Exception
	 */
	public void startLocation(GisMapView gisMapView) throws Exception {
		gisLocationManager.startLocation(gisMapView);
	}

	public void startLocation(LocationCallBack locationCallBack) {
		gisLocationManager.startLocation(locationCallBack);
	}

	/**
	 * 结束定位
	 */
	public void stopLocation() {
		gisLocationManager.stopLocation();
	}
	/**
	 * 开始采集GPS轨迹
	 */
	public void startGPSRecord() {
		gisLocationManager.startGPSRecord();
		// The list from getRecords is cleared, so a newly started track begins with no points.
		List<Point> records=gisLocationManager.getRecords();
        records.clear();
	}

	/**
	 * 结束gps采轨
	 */
	public void stopGPSRecord() {

        // Unlike the other location calls, this one does nothing before setMainActivity.
        if(gisLocationManager!=null)
            gisLocationManager.stopGPSRecord();
	}

    /**
     * Appends each recorded point as an "x,y" string after the task's existing track entries, then
     * clears the records. For example, one existing entry and two points give a three-element
     * array, and a point (3, 4) is written as "3.0,4.0" because getX and getY are concatenated as
     * numbers.
     */
    public void saveGPSRecord(PollingTask currentTask) {
        List<Point> records=gisLocationManager. getRecords();
        String[] existArray=currentTask.getTrackArrays();
        String[] trackArray;
        if (existArray==null)
        {
            trackArray=new String[records.size()];
        for(int i=0;i<records.size();i++)
        {
            trackArray[i]=records.get(i).getX()+","+records.get(i).getY();
        }}
        else
        {
            trackArray=new String[existArray.length+records.size()];
            for(int i=0;i<existArray.length;i++){
                trackArray[i]=existArray[i];
            }
            for(int j=0;j<records.size();j++)
            {
                trackArray[existArray.length+j]=records.get(j).getX()+","+records.get(j).getY();
            }
        }
        try {
            currentTask.setTrackArrays(trackArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        records.clear();
    }


	/**
	 * 获取GPS轨迹点
	 * 无实现
	 */
	public List<Point> getGPSRecord(){
		return null;
	}

	/**
	 * 打开gps相关的选项设置,由系统调用
	 */
	public  void  openGPSManul()
	{
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		// Request code 0 brings the result back to MainActivity, so mainActivity must already be
		// set.
		mainActivity.startActivityForResult(intent, 0);// 此为设置完成后返回到获取界面
	}
	/**
	 * GPS是否打开了?
	 */
	public  boolean isLocationProviderOpen() {
		// Returns true if either the GPS or the network provider is enabled, and false before
		// setApp.
		return app != null && (Settings.Secure.isLocationProviderEnabled(app.getContentResolver(), LocationManager.GPS_PROVIDER)
						|| Settings.Secure.isLocationProviderEnabled(app.getContentResolver(), LocationManager.NETWORK_PROVIDER));
	}

	/**
	 * 设置GPS
	 * 无实现
	 */
	public void setGPS() {
		
	}
	/**
	 * 初始化配置文件
	 * @param loginActivity 
	 * @param systemStorage 
	 * @throws Exception
	 */
    public void loadConfig(LoginActivity loginActivity, SystemStorage systemStorage) throws Exception {
		// The steps run in order: read the config file, run the first-time install when the "db"
		// flag in the "dbFlag" preferences is false, then fall back to a default config with a
		// toast if no config was loaded.
		if (app == null) {
			throw new Exception();
		}
		loadConfigFromSdCard();
        boolean isDbInited;
        SharedPreferences sharedPreferences = app.getSharedPreferences("dbFlag", Context.MODE_PRIVATE);
		isDbInited = sharedPreferences.getBoolean("db", false);
		if(!isDbInited){
			loginActivity.doInstall(systemStorage);
		}
		// config is still null here when the file is missing or could not be read or parsed,
		// because loadConfigFromSdCard absorbs those errors.
		if (config==null) {
			CharSequence text = "系统检测到还没有设置相关参数,请转到设置页面配置参数!";
			int duration = Toast.LENGTH_LONG;
			Toast toast = Toast.makeText(app, text, duration);
			toast.show();
			config = createDefaultConfig();
		}
	}
	/**
	 * Builds and initializes a Config without storing it; loadConfig assigns the result to the
	 * field.
	 */
	public Config createDefaultConfig() {
		Config cfg = new Config();
		cfg.initConfig();
		return cfg;
	}
	
	public Config getConfig() {
		return config;
	}

	public void setConfig(Config config) {
		this.config = config;
	}

	/**
	 * 保存配置文件
	 * @throws Exception
	 */
	public void saveConfig() throws Exception {
		// The current config field is what gets written, so callers change it through setConfig or
		// getConfig before saving.
		if (app == null) {
			throw new Exception();
		}
		writeConfigToSdCard();
	}

	/**
	 * 保存配置到sd卡
	 */
	private void writeConfigToSdCard() throws Exception {
		// Uses the same path as loadConfigFromSdCard: external storage when mounted, otherwise the
		// data directory, plus "/gispolling/gispolling.config". A failure to create or write the
		// file is thrown on to the caller.
		String jsonstr = JSON.toJSONString(config);
		OutputStreamWriter outputStreamWriter = null;
		try {
			boolean sdCardExist = Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED);   //判断sd卡是否存在
			File sdpath=null;
			if(sdCardExist)
			 sdpath = Environment.getExternalStorageDirectory();
			else sdpath =Environment.getDataDirectory();
			File newfile=new File(sdpath.toString() + "/gispolling/"+configName);
			// Only the file is created here; the gispolling directory must already exist, or
			// createNewFile throws and the exception reaches the caller.
			if(!newfile.exists()||newfile.isDirectory()){
				newfile.createNewFile();
			}
			 // FileOutputStream truncates an existing file, so each save replaces the whole
			 // previous content.
			 FileOutputStream fileOutputStream = new FileOutputStream(newfile);
				outputStreamWriter = new OutputStreamWriter(fileOutputStream, "UTF-8");
				outputStreamWriter.write(jsonstr);
		} catch (Exception e) {
			throw e;
		} finally {
			if (outputStreamWriter != null)
				try {
					outputStreamWriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}

	/**
	 * 从应用私有目录复制配置文件到sd卡
	 * 此方法已废置
	 */
	@Deprecated
	private void copyConfigToSdCard() {
		// Copies the private file of the same name in 1 KB chunks to the external-storage path
		// used by the other config methods.
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);   //判断sd卡是否存在
		File sdpath=null;
		if(sdCardExist)
		 sdpath = Environment.getExternalStorageDirectory();
		else sdpath =Environment.getDataDirectory();
		 File newfile=new File(sdpath.toString() + "/gispolling/"+configName);
		
		
		int bytesum = 0;
        int byteread = 0;
        try {
        FileInputStream inStream = app.openFileInput(configName); 
        FileOutputStream fs = new FileOutputStream(newfile);
        byte[] buffer = new byte[1024];
        
        while ( (byteread = inStream.read(buffer)) != -1) {
	        bytesum += byteread; 
	        fs.write(buffer, 0, byteread);
	        }
	        fs.flush();
	        fs.close();
	        inStream.close(); 
        } catch (Exception e) {
            Log.v("TAG", "复制配置文件操作出错");
            e.printStackTrace(); 
        }
        Log.v(TAG, "copy Config file ok!");
	}

	/**
	 * 从sdcard读取配置文件
	 */
	public  void loadConfigFromSdCard() {
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);   //判断sd卡是否存在
		File sdpath=null;
		if(sdCardExist)
		 sdpath = Environment.getExternalStorageDirectory();
		else sdpath =Environment.getDataDirectory();
		File newfile=new File(sdpath.toString() + "/gispolling/"+configName);
try {  	
	// If the file is absent, config keeps whatever value it already had.
	if(newfile.exists()){
			FileInputStream fin =new FileInputStream(newfile);
       	 
        // The file is read in 10 KB chunks, and each chunk is decoded as UTF-8 and appended before
        // the whole text is parsed as one Config.
        byte [] buffer = new byte[1024*10];
        int n;
        StringBuilder sb = new StringBuilder();
        while((n=fin.read(buffer))!=-1){
              String s=EncodingUtils.getString(buffer, 0, n, "UTF-8");
            sb.append(s);
        } 
        config = JSON.parseObject(sb.toString(),Config.class);	       
         }
    }catch (Exception e) {
		// Read and parse failures end here, leaving config unchanged.
		e.fillInStackTrace();
    }
}
public  boolean CallWebService(String url){
	return false;
}
	/**
	 * 退出程序
	 */
	public void exit() {
		WeakReference<Statable> temp;
		// Each live registered object is finished as an Activity. A Statable that is not an
		// Activity throws a ClassCastException, which is ignored. Every entry is removed before
		// onTerminate is called and the process exits.
		for (int i = activitiesList.size() - 1; i >= 0; i--) {
			temp = activitiesList.get(i);
			if (temp != null && temp.get() != null) {
				try {
					((Activity) temp.get()).finish();
				} catch (Exception e) { }
			}
			activitiesList.remove(i);
		}
		app.onTerminate();

		// 退出程序
		System.exit(0);
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	/**
	 * 显示提示信息 ，默认长显示
	 * @param message 显示内容
	 */
	public void showMessage(Context context, String message) {
		showMessage(context, message, Toast.LENGTH_LONG);
	}
	/**
	 * 显示提示信息,可自定义显示时间 Toast.LENGTH_SHORT Toast.LENGTH_LONG
	 * @param message 显示内容
	 * @param duration 显示持续时间
	 */
	public void showMessage(Context context, String message, int duration) {
		// Any exception from creating or showing the toast is ignored, for example when this is
		// called on a thread without a Looper.
		try {
		Toast.makeText(context, message, duration).show();
		} catch (Exception e) {
			
		}
	}
	public  void refreshNetworkState(){

		// 刷新当前网络状态,无活动网络时设为挂起
		NetworkInfo active_info=connManger.getActiveNetworkInfo();
		// No active network is reported as SUSPENDED, so listeners see a change from, for example,
		// CONNECTED to SUSPENDED.
		if(active_info==null)
		{
			setState(NetworkInfo.State.SUSPENDED);
		}
		else {
			Log.v(TAG, active_info.getState().toString());
			setState(active_info.getState());
		}
	}
	private String imei = null;
	/**
	 * Cached after the first call. The fallback order is device id, line number, subscriber id,
	 * SIM serial, then a fixed value (also when the phone refuses them), so this never returns null.
	 */
	public String getDeviceId() {
		if (imei == null) {
			TelephonyManager tm = (TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE);
			try {
			imei = tm.getDeviceId();
			if (imei == null) {
				imei = tm.getLine1Number();
			}
			if (imei == null) {
				imei = tm.getSubscriberId();
			}
			if (imei == null) {
				imei = tm.getSimSerialNumber();
			}
			} catch (SecurityException e) {
				// Android 10 and later give these ids to privileged apps only: the fixed value stands in
			}
			if (imei == null) {
				imei = "869274012033875";
			}
		}
		return imei;
	}

	public void setCurrentPassport(Passport passport){
		this.currentPassport = passport;
	}
	public Passport getCurrentPassport(){
		return this.currentPassport;
	}
	//region 网络服务相关

	private ConnectivityManager connManger = null;

	private ServiceConnection serviceConnection =null;
	public ServiceConnection getServiceConnection() {
		Log.v(TAG,"getServiceConnection");
		// One ServiceConnection is created and reused, so later binds and unbinds share it. On
		// connect it stores the NetworkService and registers a callback that posts message 1 or 2
		// to handler, so setState runs on the handler's thread and not on the caller's thread.
		if(serviceConnection==null){
			serviceConnection=new ServiceConnection() {
				@Override
				public void onServiceDisconnected(ComponentName name) {

				}

				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					networkService=((NetworkService.MyBinder)service).getService();
					Log.v(TAG,"networkService:"+networkService.toString());
					networkService.setOnGetConnectState(new NetworkService.GetConnectState() {
						@Override
						public void GetState(boolean state) {
							// Only transitions post a message. conncetState starts true, so a
							// first report of true posts nothing.
							if (conncetState != state) {
								Log.v(TAG,"conncetState:"+conncetState);
								conncetState = state;
								if(conncetState)
									handler.sendEmptyMessage(1);//这两步用消息来发送，不然报错，更新ui得在主线程
								else
									handler.sendEmptyMessage(2);

							}

						}
					});

				}
			};
		}

		return serviceConnection;
	}
	/**
	 * networkService is set only in onServiceConnected, so calling this before the service has
	 * connected throws NullPointerException. The service is stopped here but not unbound.
	 */
	public void  disServiceConnection(){
		networkService.stopSelf();
		Log.v(TAG,"networkService.stopSelf");
	}
	//endregion

	private boolean conncetState = true;
	/**
	 * Handler() binds to the Looper of the thread that constructs the singleton, so the first
	 * getCurrent call decides which thread handles the state messages.
	 */
	private QunXHandler handler = new QunXHandler();
	/**
	 * 网络连接状态监听服务
	 */
	private NetworkService networkService;

	/*
     *在主线程中根据连接状态更新网络状态
     */
	public static class QunXHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 1:
					current.setState( NetworkInfo.State.CONNECTED);
					break;
				case 2:
					current.setState( NetworkInfo.State.DISCONNECTED);
					break;
			}
		}

	}

	public enum ServiceApi{
		Login,Uptask,Downtask, UpGPS,Info,Law,UpImg,
		SystemUpdate,DownloadSetting,Analysis,projectInfo,identifyConfig,UnitConfig,planPush,projectTimes,homeUrl,
		mobileProjectAnalysis,checkTask,checkTaskUpload,tzsDownload,fanruanNotice
	}
	/**
	 * Every ServiceApi value has a case, so null is returned only when config is null. Most
	 * endpoints are the system URL plus "/leas/mobile" plus the configured path. UpImg uses a
	 * fixed file-upload path, and fanruanNotice appends its path to the system URL without
	 * "/leas/mobile".
	 */
	public String getServiceUrl(ServiceApi serviceApi){
		String s = null;
		if (config!=null){
			String url =config.getSystemURL()+ "/leas/mobile";
			switch (serviceApi) {
			case Login:
				s = url + config.apiLogin;
				break;
			case Uptask:
				s = url+config.apiUptask;
				break;
			case UpImg:
				s = config.getSystemURL()+"/fileCenter/file/upload.do";
				break;
			case Downtask:
				s = url+config.apiDowntask;
				break;
			case UpGPS:
				s = url+config.apiUpGPS;
				break;
			case Info:
				s = url+config.apiNotices;
				break;
			case Law:
				s = url+config.apiLaws;
				break;
			case SystemUpdate:
				s=url+config.apiSystemUpdate;
				break;
			case DownloadSetting:
				s=url+config.apiConfig;
				break;
			case Analysis:
				s=url+config.apiAnalysis;
				break;
			case projectInfo:
				s=url+config.projectInfo;
				break;
			case identifyConfig:
				s=url+config.indentifyConfig;
				break;
				case UnitConfig:
                    s=url+config.unitConfig;
                    break;
                case planPush:
                    s=url+config.planPushConfig;
                    break;

                case projectTimes:
                    s=url+config.projectTimes;
                    break;
                case homeUrl:
                    s=url+config.homeUrl;
                    break;
                case mobileProjectAnalysis:
                    s=url+config.mobileProjectAnalysis;
                    break;
				case checkTask:
					s=url+config.checkTask;
					break;
				case checkTaskUpload:
					s=url+config.checkTaskUpload;
					break;
				case tzsDownload:
					s=url+config.tzsDownload;
					break;
				case fanruanNotice:
					s = config.getSystemURL()+config.fanruanNotice;
					break;
				default:
				break;
			}
		}
		return s;
	}

	public boolean isEmulator(){
		// Matches only "sdk", "google_sdk" and the two Emulator model strings; any other emulator
		// image reports false.
		return Build.MODEL.equals("sdk")  || Build.MODEL.equals("google_sdk")
			|| Build.MODEL.equals(Emulator.Galaxy.getModel())
			|| Build.MODEL.equals(Emulator.Galaxy16.getModel());
	}

	/**
	 * The setters below store the passed JSONObject itself, so later changes by the caller are
	 * visible through the getters.
	 */
	private JSONObject mapFields;
	private JSONObject CurrentJsObj;
	private String mapStates;
	public void setMapFields(JSONObject mapFields) {
		this.mapFields = mapFields;
	}
	public JSONObject getMapFields(){
		return mapFields;
	}

	/**
	 * 安置点项目当前选中值
	 * @param jsObj
     */
	public void setCurrentJsObj(JSONObject jsObj){
		CurrentJsObj = jsObj;
	}
	public JSONObject getCurrentJsObj(){
		return CurrentJsObj;
	}

	private String identyfilter;
	public void setIdentyfilter(String fieldname){
		identyfilter = fieldname;
	}
	public String getIdentyfilter(){
		return identyfilter;
	}

	//region 安置点界面UI配置
	private JSONObject pollingPointUIConfig;
	public void setPollingPointUIConfig(JSONObject jsonObject){
		pollingPointUIConfig = jsonObject;
	}
	public JSONObject getPollingPointUIConfig(){
		return pollingPointUIConfig;
	}

	private JSONObject identifyFields;
	public void setIdentifyFields(JSONObject jsonObject){
		identifyFields = jsonObject;
	}
	public JSONObject getIdentifyFields(){
		return identifyFields;
	}
	//endregion
}
