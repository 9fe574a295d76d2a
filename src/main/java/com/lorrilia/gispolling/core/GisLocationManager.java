/*
 * Tracks the device position through Android's LocationManager, turns each fix into a map point,
 * shows it on a GisMapView or passes it to a LocationCallBack, and can run a background thread
 * that posts the last known position to an upload service. A single shared instance is built by
 * getCurrent. A short counter, currentGpsState, combines two modes (values 1 and 2). Platform
 * listeners are registered when the first mode is added and removed when the counter drops back to
 * zero. The current point, the list of recorded points and the upload-complete flag are shared
 * between the listener callbacks, the upload thread and the HTTP response listener.
 */
package com.lorrilia.gispolling.core;

import android.content.Context;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

import com.lorrilia.gispolling.GisApplication;
import com.lorrilia.gispolling.GisMapView;
import com.lorrilia.gispolling.MainActivity;
import com.lorrilia.gispolling.MainApplication;
import com.lorrilia.gispolling.MapOprations;
import com.lorrilia.gispolling.R;
import com.lorrilia.gispolling.logic.LocationCallBack;
import com.lorrilia.gispolling.util.HttpHelper;
import com.lorrilia.gispolling.util.ProjectHelper;
import com.esri.core.geometry.GeometryException;
import com.esri.core.geometry.Point;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

import org.apache.http.message.BasicNameValuePair;
import org.dalnono.leas.entity.Passport;

public class GisLocationManager {
    /**
     * Set to false when initialize throws; both startLocation overloads call initialize again
     * while it is false.
     */
    private static boolean init = true; // 初始化是否成功过

    private GisApplication app;
    // 禁用GPS的handler
    private MessageHandler handler;
    private String TAG = "GisLocationManager";
    private Point point; // 当前位置信息
    /**
     * Every point passed to addRecords, already projected and offset, in arrival order; getRecords
     * hands out this same list.
     */
    private List<Point> records; // 记录位置信息
    private List<String> recordStr;
    private LocationManager locationManager; // GPS导航服务管理类
    private GPSRunnable gpsRunnable; // 定位时间轮训器
    private Thread gpsRecordThread; // GPS信息发送服务

    /**
     * Lazily created singleton returned by getCurrent.
     */
    private static GisLocationManager current = null;

    private Config config = null;
    private String gpsProvider, networkProvider;
    private GisLocationListener gpsLocationListener, networkLocationListener; // 位置监听方式
    private GpsStatus.Listener gpsListener; // Gps信号变化

    private MainActivity mainActivity;
    private GisMapView gisMapView;

    private final Timer timer = new Timer();

    private HttpHelper hhGps = null; // http请求辅助类
    /**
     * Cleared just before each post and set back by the response listener, so the upload loop has
     * at most one of its own posts pending; volatile because the upload thread and the response
     * listener both use it.
     */
    private volatile boolean isUpGpsComplete = true; // GPS信息是否上传OK

    private BasicNameValuePair userNameValue = null;
    private BasicNameValuePair deviceIdValue = null;
    private BasicNameValuePair detailValue = null;

    /**
     * Sum of the active modes: 0 means none, 1 or 2 means one mode, and 3 means both.
     */
    private short currentGpsState = 0;

    /**
     * Satellite count from the previous status event, used to detect a rise in the count.
     */
    private int lastSatellitesCount;

    String xianEnable;


    /**
     * Resets every field, then runs initialize. initialize needs mainActivity, which is read from
     * the application first.
     */
    public GisLocationManager() {
        super();
        app = GisApplication.getCurrent();
        mainActivity = app.getMainActivity();
        lastSatellitesCount = 0;
        gpsLocationListener = null;
        networkLocationListener = null;
        hhGps = null;
        isUpGpsComplete = true;
        currentGpsState = 0;
        userNameValue = null;
        deviceIdValue = null;
        detailValue = null;
        records = new ArrayList<Point>();
        recordStr = new ArrayList<String>();
        gpsRecordThread = null;
        gpsRunnable = null;
        gpsListener = null;
        minTime = 0;
        minDistance = 0;
        isLocation = false;
        gpsProvider = LocationManager.GPS_PROVIDER;
        networkProvider = LocationManager.NETWORK_PROVIDER;
        config = app.getConfig();
        initialize();
        initProvider(); // provider 初始化

    }

    // 单例模式，得到当前实例
    public static GisLocationManager getCurrent() {
        // Later calls return the same instance, so mode counts, records and listeners are shared
        // by all callers.
        if (current == null)
            current = new GisLocationManager();

        return current;
    }

    // 初始化对象
    private void initialize() {
        // Any exception here marks init as false and leaves the fields after the failing step
        // unset.
        try {
            // These config values are replaced by fixed values in addLocationListener().
            minTime = config.getGpsMinTime();
            minDistance = config.getGpsMinDistance();
            xianEnable= mainActivity.getString(R.string.xian);
            deviceIdValue = new BasicNameValuePair("deviceId", app.getDeviceId());
            gpsLocationListener = new GisLocationListener();
            networkLocationListener = new GisLocationListener();
            handler = new MessageHandler(mainActivity);
            locationManager = (LocationManager) mainActivity
                    .getSystemService(Context.LOCATION_SERVICE);

            hhGps = new HttpHelper(app
                    .getServiceUrl(GisApplication.ServiceApi.UpGPS));
            // The flag is reset whatever the result, so a failed upload does not stop later
            // uploads.
            hhGps.setHttpResponseListener(new HttpHelper.HttpResponseListener() {

                @Override
                public void onComplete(boolean success, String message) {
                    isUpGpsComplete = true;
                    Log.v(TAG, "GPS信息点上传：doComplete: " + success);
                }
            });
            initGPSListener();
            // Replaces the default GPS provider name with the provider that best matches the
            // Criteria from getBestProvider.
            gpsProvider = getBestProvider();
        } catch (Exception e) {
            init = false;
        }
    }

    private void initProvider() {
    }

    // 初始化gps状态变化侦听器
    private void initGPSListener() {

        // Built here but registered only in addLocationListener().
        gpsListener = new GpsStatus.Listener() {
            @Override
            public void onGpsStatusChanged(int event) {
                switch (event) {
                    case GpsStatus.GPS_EVENT_FIRST_FIX:
                        // 第一次定位
                        Log.i(TAG, "GPS第一次定位");
                        break;
                    case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                        // 卫星状态改变
                        //获取当前状态
                        GpsStatus gpsStatus = locationManager.getGpsStatus(null);
                        //获取卫星颗数的默认最大值
                        int maxSatellites = gpsStatus.getMaxSatellites();
                        //创建一个迭代器保存所有卫星
                        Iterator<GpsSatellite> iters = gpsStatus.getSatellites()
                                .iterator();
                        int count = 0;
                        // Walks the reported satellites, stopping after about maxSatellites of
                        // them.
                        while (iters.hasNext() && count <= maxSatellites) {
                            iters.next();
                            count++;
                        }
                        // Refreshes the position only when at least four satellites are seen and
                        // the count has risen. For example, going from 3 to 4 refreshes, while
                        // going from 4 to 4 or from 5 to 4 does not.
                        if ((count >= 4) && (count > lastSatellitesCount)) {
                            getLastKnownLocation();
                        }
                        lastSatellitesCount = count;

                        break;
                    case GpsStatus.GPS_EVENT_STARTED:
                        // 定位启动
                        Log.i(TAG, "GPS定位启动");
                        break;
                    case GpsStatus.GPS_EVENT_STOPPED:
                        // 定位结束
                        lastSatellitesCount = 0;
                        Log.i(TAG, "GPS定位结束");
                        break;
                }
            }

        };
    }

    /**
     * Registers the location listener at a fixed 5-second interval with no minimum distance. The
     * chosen GPS provider is used when it is enabled; otherwise the network provider is used if it
     * is enabled. The satellite status listener is added in either case, and exceptions are
     * swallowed.
     */
    public void addLocationListener() throws Exception {
        try {
            minTime = 5 * 1000; // 5秒
            minDistance = 0;
            if (locationManager
                    .isProviderEnabled(gpsProvider)) {
                locationManager.requestLocationUpdates(gpsProvider, minTime,
                        minDistance, gpsLocationListener);
                Log.v(TAG, "requestLocationUpdates GPS_PROVIDER");
            }
            // Network updates are requested only when the GPS provider is off, so at most one of
            // the two listeners is registered here.
            if (!locationManager
                    .isProviderEnabled(gpsProvider)&&locationManager
                    .isProviderEnabled(networkProvider)) {
                locationManager.requestLocationUpdates(networkProvider,
                        minTime, minDistance, networkLocationListener);
                Log.v(TAG, "requestLocationUpdates NETWORK_PROVIDER");
            }
            locationManager.addGpsStatusListener(gpsListener);
        } catch (Exception e) {
        }

    }

    // 自定义的定位监听器
    public class GisLocationListener implements LocationListener {

        /**
         * Converts the fix from WGS84 (4326) to the configured projection, adds the configured
         * offsets and records the point. Recording happens even when isLocation is false; the map
         * is updated only when it is true.
         */
        @Override
        public void onLocationChanged(Location location) {
            Log.v(TAG, "onLocationChanged");
            try {
                point = getPointByLocation(location);
                Point p = MapOprations.ConvertPtSpatialRef(point, 4326,
                        app.getConfig().getProjection());
                p.setX(p.getX() + app.getConfig().getGpsoffsetX());
                p.setY(p.getY() + app.getConfig().getGpsoffsetY());
                addRecords(p);

                // 展示
                if (isLocation) {
                    float bearing = location.getBearing();
                    if (gisMapView != null) {
                        gisMapView.setLocation(p, bearing);
                    }
                    // Zooms once, on the first displayed fix, when the xian string resource is
                    // "true".
                    if(isFirstLocation && "true".equals(xianEnable)){
                        gisMapView.setScale(30000);
                        isFirstLocation=false;
                    }
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.v(TAG, provider+"位置提供者禁用: onProviderDisabled");
            // Posts a message with code 1 to the handler, asking the user to turn the provider
            // back on.
            handler.sendMessage(ProjectHelper.getMessage(
                    1,
                    "当前GPS设置为禁用，请打开"));
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.v(TAG, provider+"开启时触发,onProviderEnabled");
            try {
                // Pulls the last known fix right away so that the display updates without waiting
                // for the next update.
                getLastKnownLocation();
            } catch (Exception e) {
            }

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.v(TAG, "provider:"+provider+" onStatusChanged");

            switch (status) {
                case LocationProvider.OUT_OF_SERVICE:
                    Log.v(TAG, "provider:"+provider+" 当前状态为服务区外状态");
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    Log.v(TAG, "provider:"+provider+" 当前状态为暂停服务状态");
                    break;
                case LocationProvider.AVAILABLE:
                    Log.v(TAG, "provider:"+provider+" 当前状态为可用状态");
                    break;
            }
        }

    }

    /**
     * Picks among all providers, including disabled ones, requiring bearing and fine accuracy at
     * low power with no cost.
     */
    private String getBestProvider() {
        //创建Criteria对象
        Criteria criteria =new Criteria();
        //设置查询的条件
        //设置是否要求速度
        criteria.setSpeedRequired(false);
        //设置是否要求方向
        criteria.setBearingRequired(true);
        //设置是否允许运营商收费
        criteria.setCostAllowed(false);
        //设置是否需要海拔信息
        criteria.setAltitudeRequired(false);
        //设置允许的耗电级别
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        //设置对位置信息精度的要求
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        //获取最符合条件的位置提供者
        return locationManager.getBestProvider(criteria,false);
    }

    /**
     * Adds one mode to the counter. For example, from 0, adding 1 registers the listeners and the
     * counter becomes 1. Adding 2 then gives 3 without registering again. Adding 1 again while at
     * 1 or 3 throws. Any value other than 1 or 2 also throws.
     */
    public void addLocationListener(short gpsState) throws Exception {

        Log.v(TAG, "addGPSListener " + gpsState);
        // Listeners are registered only on the move from no modes to one mode, and this happens
        // before the value is checked below.
        if (currentGpsState == 0 && gpsState > 0 && gpsState < 3) {
            addLocationListener();
        }

        if (gpsState == 1
                && (currentGpsState == 0 || currentGpsState == 2)) {
            currentGpsState += gpsState;
        } else if (gpsState == 2
                && (currentGpsState == 0 || currentGpsState == 1)) {
            currentGpsState += gpsState;
        } else {
            throw new Exception("gpsState parameter error! gpsState:"
                    + gpsState);
        }

    }

    /**
     * Removes both location listeners, whichever of them was registered; errors are swallowed.
     */
    public void removeLocationListener() throws Exception {
        try {
            locationManager.removeUpdates(gpsLocationListener);
            Log.v(TAG, "removeLocationListener gpsLocationListener");

            locationManager.removeUpdates(networkLocationListener);
            Log.v(TAG, "removeLocationListener networkLocationListener");
        } catch (Exception e) {
        }
    }

    /**
     * Subtracts a mode. For example, from 3, removing 2 gives 1 and the listeners stay; removing 1
     * then gives 0 and they are removed. From 1, removing 2 gives -1, which is clamped to 0 and
     * also removes the listeners.
     */
    public void removeLocationListener(short gpsState) throws Exception {
        Log.v(TAG, "removeGPSListener " + gpsState);
        if (currentGpsState > 0 && gpsState > 0 && gpsState < 3) {
            currentGpsState -= gpsState;
        } else {
            throw new Exception("gpsState parameter error! gpsState:"
                    + gpsState);
        }

        if (currentGpsState <= 0) {
            removeLocationListener();
            currentGpsState = 0;
        }
    }

    public List<Point> getRecords() {
        return records;
    }

    public List<String> getRecordStr() {
        return recordStr;
    }

    public Point getCurrentPoint() {
        return point;
    }

    /**
     * Adds the recording mode. Unless the offline_model string resource is "true", it also starts
     * the upload thread. Errors are only printed.
     */
    public void startGPSRecord() {
        Log.v(TAG, " startGPSRecord");
        try {
            // 监听GPS位置信息
            addLocationListener(GisApplication.GPS_STATE_RECORD);

            String offlineModel = app.getMainActivity().getString(R.string.offline_model);
            if (!"true".equals(offlineModel)) {
                // Each start gets a new runnable, so a thread of an earlier start still sleeping
                // keeps its own stop flag and ends. A second start without a stop throws in
                // addLocationListener, so no second thread is created.
                gpsRunnable = new GPSRunnable();
                gpsRunnable.doRequestStart();
                gpsRecordThread = new Thread(gpsRunnable);
                gpsRecordThread.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the upload thread to finish after its current sleep, then removes the recording mode.
     */
    public void stopGPSRecord() {
        try {
            if (gpsRunnable != null)
                gpsRunnable.doRequestStop();
            // 取消监听GPS位置信息
            removeLocationListener(GisApplication.GPS_STATE_RECORD);
        } catch (Exception e) {
            e.printStackTrace();
        }
        timer.cancel();
    }

    private boolean isLocation = false;

    /**
     * Retries initialization if needed, turns on display, adds the location mode and shows the
     * last known fix immediately.
     */
    public void startLocation(GisMapView gisMapView) {
        if (!init)
            initialize();

        isLocation = true;

        this.gisMapView = gisMapView;
        Log.v(TAG, " startLocation  ");
        try {
            // 监听GPS位置信息
            addLocationListener(GisApplication.GPS_STATE_LOCATION);
        } catch (Exception e) {
            e.printStackTrace();
        }
        getLastKnownLocation();
    }

    /**
     * Same as the map-view overload, but it reports through the callback. Any map view set earlier
     * stays set and is still updated.
     */
    public void startLocation(LocationCallBack locationCallBack) {
        if (!init)
            initialize();

        isLocation = true;
        this.locationCallBack = locationCallBack;
        Log.v(TAG, " startLocation  ");
        try {
            // 监听GPS位置信息
            addLocationListener(GisApplication.GPS_STATE_LOCATION);
        } catch (Exception e) {
            e.printStackTrace();
        }
        getLastKnownLocation();
    }

    private LocationCallBack locationCallBack;

    /**
     * Display stops, but fixes keep being recorded if the recording mode is still active.
     */
    public void stopLocation() {
        isLocation = false;
        Log.v(TAG, "stopLocation");
        try {
            removeLocationListener(GisApplication.GPS_STATE_LOCATION);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int minTime;
    private int minDistance;
    /**
     * Never set back to true, so the zoom runs only on the first displayed fix during the
     * manager's lifetime.
     */
    boolean isFirstLocation=true;

    /**
     * Upload loop. Each instance has its own stop flag, checked once per cycle.
     */
    public class GPSRunnable implements Runnable {

        private volatile boolean requestStop = false;

        public void doRequestStop() {
            this.requestStop = true;
        }

        public void doRequestStart() {
            this.requestStop = false;
        }

        /**
         * Does nothing if no passport is available. Otherwise, once per cycle, when no upload is
         * pending and the location provider is open, it reads the last known fix, projects it
         * without the display offsets, and posts userName, deviceId, x, y and, when present,
         * detail.
         */
        public void run() {
            Log.v(TAG, "GPSRunnable started!");
            Passport passport = app.getCurrentPassport();
            if (passport != null) {
                userNameValue = new BasicNameValuePair("userName", passport
                        .getmName());
                Location location;
                List<BasicNameValuePair> dataList = new ArrayList<BasicNameValuePair>();

                while (!requestStop) {

                    if (isUpGpsComplete && app.isLocationProviderOpen()) { // 若没在上传GPS信息,才进行收集，准备上传
                        // This call also refreshes the map and the callback when display is on.
                        location = getLastKnownLocation();
                        if (location != null) {
                            Point p = getPointByLocation(location);
                            Point p2 = MapOprations.ConvertPtSpatialRef(p, 4326,
                                    app.getConfig().getProjection());

                            // 获取自定义的GPS信息
                            if (app.getCurrentJsObj() != null)
                                detailValue = new BasicNameValuePair("detail",
                                        app.getCurrentJsObj().toString());
                            if (p2 != null) {
                                dataList.clear();
                                dataList.add(userNameValue);
                                dataList.add(deviceIdValue);
                                dataList.add(new BasicNameValuePair("x",
                                        String.valueOf(p2.getX())));
                                dataList.add(new BasicNameValuePair("y",
                                        String.valueOf(p2.getY())));
                                if (detailValue != null)
                                    dataList.add(detailValue);
                                isUpGpsComplete = false;
                                hhGps.doPost(dataList);
                                Log
                                        .v(TAG,
                                                "hhGps.doPost(dataList), send!");
                            } else {
                                Log
                                        .v(TAG,
                                                "hhGps.doPost(dataList), don't send!");
                            }
                            // Stores the unprojected longitude/latitude point, replacing whatever
                            // the listener set.
                            point = p; // 上传一次，存储一次当前位置
                        }
                    }

                    try {
                        // The interval is in seconds. For example, a value of 10 sleeps for 10000
                        // ms. An interrupt only shortens the sleep; the loop then checks the stop
                        // flag again.
                        Thread.sleep(getConfig().getUpdateIntervalGPS() * 1000);
                    } catch (InterruptedException e) {
                    }
                }
                Log.v(TAG, "GPSRunnable stoped!");
            }

        }

    }

    @Deprecated
    private void writeGpsToLog(double x, double y, String target) {
        try {
            String FOLDER_LOG = MainApplication.FOLDER_LOG;
            String fileName = "gps_log.txt";
            File file = new File(FOLDER_LOG + File.separator + fileName);
            if (!file.exists()) {
                file.createNewFile();
                file = new File(FOLDER_LOG + File.separator + fileName);
            }
            String content = System.currentTimeMillis() + ":----:" + target + "----X:" + x + "----Y:" + y + "\n";
            FileOutputStream fw = new FileOutputStream(file, true);
            fw.write(content.getBytes());
            fw.flush();
            fw.close();
        } catch (Exception e) {
            Log.e(TAG, "gps写入日志出错!");
        }
    }

    /**
     * After the first point, draws a track segment from the previous point to the new one when the
     * route layer is visible.
     */
    protected void addRecords(Point point) {
        if (records.isEmpty()) {
            records.add(point);
        } else {
            // 添加记录信息
            Point lastPoint = records.get(records.size() - 1);
            if (MainActivity.myLouteLayerVisible) {
                mainActivity.getPMM().showNewTracks(lastPoint, point);
            }
            records.add(point);
        }
    }

    /**
     * Tries the GPS provider first. Only when that is null and GPS is disabled does it fall back
     * to the network provider, whose fix is shown without a bearing. When display is on, it
     * projects and offsets the fix and pushes it to the map and the callback. It returns whichever
     * fix was found, or null.
     */
    private Location getLastKnownLocation() {
        Location location = locationManager.getLastKnownLocation(gpsProvider);
        Log.v(TAG, "getLastKnownLocation GPS_PROVIDER:" + location);

        try {
            if (location != null) {

                float bearing = location.getBearing();
                if (isLocation) {
                    point = getPointByLocation(location);
                    if (point != null) {
                        Point p = MapOprations.ConvertPtSpatialRef(point, 4326, app.getConfig().getProjection());
                        p.setX(p.getX() + app.getConfig().getGpsoffsetX());
                        p.setY(p.getY() + app.getConfig().getGpsoffsetY());
                        if (gisMapView != null) {
                            gisMapView.setLocation(p, bearing);
                        }
                        if (locationCallBack != null) {
                            locationCallBack.onLocationCompute(p);
                        }
                    }
                }
            } else if(!locationManager
                    .isProviderEnabled(gpsProvider)){
                location = locationManager.getLastKnownLocation(networkProvider);
                Log.v(TAG, "getLastKnownLocation NETWORK_PROVIDER:" + location);
                if(location!=null){
                    if (isLocation) {
                        point = getPointByLocation(location);
                        if (point != null) {
                            Point p = MapOprations.ConvertPtSpatialRef(point, 4326, app.getConfig().getProjection());
                            p.setX(p.getX() + app.getConfig().getGpsoffsetX());
                            p.setY(p.getY() + app.getConfig().getGpsoffsetY());
                            if (gisMapView != null) {
                                gisMapView.setLocation(p);
                            }
                            if (locationCallBack != null) {
                                locationCallBack.onLocationCompute(p);
                            }
                        }
                    }
                }
            }

        } catch (GeometryException e) {
        }
        return location;
    }

    /**
     * 根据位置信息，得到点信息
     */
    private Point getPointByLocation(Location location) {
        return new Point(location.getLongitude(), location.getLatitude());
    }

    /**
     * Fetches the config from the application again if the field has become null.
     */
    private Config getConfig() {
        if (config == null) {
            config = app.getConfig();
            Log.v(TAG, "config be set null!!!!! shit!!!!!!!");
        }
        return config;
    }

}
