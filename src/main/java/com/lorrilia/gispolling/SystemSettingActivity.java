/*
 * Shows the app's Config as editable fields and writes edits back when the user leaves, and also
 * offers maintenance actions: restore defaults, load default settings from a local JSON file or
 * download them, reset the database, pack offline map config files into an archive, and export
 * unreported tasks. onCreate binds the views and calls loadConfigInfo, which takes the app's
 * Config and lets initUI fill the fields. save later reads them back, validates them and calls
 * app.saveConfig. The config field is shared by every path and is changed in place by save, the
 * parsers and the validators. Long work runs on new threads or HttpHelper listeners and reports
 * back through Handlers using what codes.
 */
package com.lorrilia.gispolling;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.lorrilia.gispolling.core.Config;
import com.lorrilia.gispolling.core.LayerConfig;
import com.lorrilia.gispolling.core.LayerType;
import com.lorrilia.gispolling.core.MessageHandler;
import com.lorrilia.gispolling.core.PollingPointFile;
import com.lorrilia.gispolling.core.WWCLQFField;
import com.lorrilia.gispolling.core.WWCLQueryField;
import com.lorrilia.gispolling.core.WWCLReturnField;
import com.lorrilia.gispolling.core.WWCLTitleField;
import com.lorrilia.gispolling.core.WWidgetConfig;
import com.lorrilia.gispolling.core.WWidgetConfigLayer;
import com.lorrilia.gispolling.logic.PollingManager;
import com.lorrilia.gispolling.logic.SystemStorage;
import com.lorrilia.gispolling.util.HttpHelper;
import com.lorrilia.gispolling.util.ProjectHelper;
import com.lorrilia.gispolling.util.SpninerCellItem;
import com.lorrilia.gispolling.util.StringUtil;
import com.lorrilia.gispolling.util.UUIDUtil;
import com.syvatec.dao.PollingDao;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.dalnono.leas.entity.Configuration;
import org.dalnono.leas.entity.PollingPoint;
import org.dalnono.leas.entity.PollingTask;

/**
 * 参数设置
 * 
 */
public class SystemSettingActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * The Config being edited. It comes from app.getConfig in loadConfigInfo and is replaced by
	 * setDefaultConfig. save, validateMapScaleInput, parseConfig and parseConfigMap change it in
	 * place.
	 */
	private Config config;
	private Button btnReturn, btnSetDefault, btnDownDefault, btnResetDB;
	private EditText settingUrl, settingProjection, settingGPSAutoReport,
			settingTaskAutoReport, settingMapServices, settingDefaultMapScale,
			settingDefaultOffset, settingGPSOffset;
	private CheckBox checkBoxTianditu;
	private Spinner projectionSpinner;
	private SystemStorage systemStorage;
	private final String TAG = "SystemSettingActivity";
	private Button exportDb;
	private ProgressDialog exportDbDialog;
	private Button btnEncryPt;
	private boolean RESET_OUT_LINE_MAPSERVER = true;
	private PollingManager pollingManager;
	private ProgressDialog enctyProgressDialog;
	// 设备ID
	private EditText setting_deviceid;
	// 地图服务
	private TextView txv_mapsurlconfig;
	private MessageHandler messageHandler = null;
	private ProgressDialog progressDialog;// 显示进度框
	/**
	 * Receives what=1 after a downloaded or local config string has been parsed into config; its
	 * behaviour lives in SystemSettingHandler.
	 */
	private SystemSettingHandler handler = null;
	// 是否离线模式
	String offlineModel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system_setting);
		// Read before the buttons are bound because the label of btnDownDefault depends on it.
		offlineModel = getString(R.string.offline_model);
		messageHandler = new MessageHandler(this);
		handler = new SystemSettingHandler(this);
		btnReturn = (Button) findViewById(R.id.btnReturn);
		btnReturn.setOnClickListener(this);

		btnSetDefault = (Button) findViewById(R.id.btnSetDefault);
		btnSetDefault.setOnClickListener(this);

		btnDownDefault = (Button) findViewById(R.id.btnDownDefault);

		if ("true".equals(offlineModel)) {
			btnDownDefault.setText(R.string.btn_load_default);
		} else {
			btnDownDefault.setText(R.string.btn_down_default);
		}

		btnDownDefault.setOnClickListener(this);

		btnResetDB = (Button) findViewById(R.id.btnResetDB);
		btnResetDB.setOnClickListener(this);

		settingUrl = (EditText) findViewById(R.id.settingUrl);
		settingProjection = (EditText) findViewById(R.id.settingProjection);
		settingGPSAutoReport = (EditText) findViewById(R.id.settingGPSAutoReport);
		settingTaskAutoReport = (EditText) findViewById(R.id.settingTaskAutoReport);
		settingMapServices = (EditText) findViewById(R.id.settingMapService);
		checkBoxTianditu = (CheckBox) findViewById(R.id.checkTianditu);

		settingDefaultMapScale = (EditText) findViewById(R.id.edt_defualt_mapscale);
		settingDefaultOffset = (EditText) findViewById(R.id.edt_defualt_offset);

		settingGPSOffset = (EditText) findViewById(R.id.edt_gps_offset);

		setting_deviceid = (EditText) findViewById(R.id.setting_deviceid);
		projectionSpinner = (Spinner) findViewById(R.id.projectionSpinner);

		btnEncryPt = (Button) findViewById(R.id.btnEncryPt);
		btnEncryPt.setOnClickListener(this);

		exportDb = (Button) findViewById(R.id.exportDb);
		exportDb.setOnClickListener(this);
		setting_deviceid.setText(app.getDeviceId());
		txv_mapsurlconfig = (TextView) findViewById(R.id.txv_mapsurlconfig);
		txv_mapsurlconfig.setOnClickListener(this);
		// Created before loadConfigInfo. If that call fails, finish() does not return from
		// onCreate, so pollingManager is still constructed below.
		systemStorage = new SystemStorage(this);

		loadConfigInfo();

		pollingManager = new PollingManager(this);
	}

	/**
	 * 加载设置参数文件
	 */
	private void loadConfigInfo() {
		// Any exception from getConfig or initUI, such as a null value in the stored config, shows
		// a message and closes the screen.
		try {
			config = app.getConfig();
			initUI(config);
		} catch (Exception e) {
			e.printStackTrace();
			showMessage("加载配置文件出错！数据文件可能被误删！");
			finish();
		}
	}

	/**
	 * Package-private accessor; parseConfigMap uses it to prefix relative layer URLs with the
	 * system URL.
	 */
	Config getConfig() {
		return config;
	}

	/**
	 * 初始化参数显示
	 * 
	 * @param config
	 */
	void initUI(Config config) {
		settingUrl
				.setText(config.getSystemURL().replace("http://", ""));
		settingProjection.setText(config.getProjection() + "");
		settingGPSAutoReport
				.setText(String.valueOf(config.getUpdateIntervalGPS()));
		settingTaskAutoReport.setText(String.valueOf(config
				.getUpdateIntervalTask()));
		settingMapServices.setText(String.valueOf(config.getMapServerUrl()));
		checkBoxTianditu.setChecked(config.getIsloadTianditu());
		// The extent is shown as "xmin,ymin,xmax,ymax", the same four-part comma format that
		// validateMapScaleInput parses back.
		settingDefaultMapScale.setText(config.getXMin() + "," + config.getYMin()
				+ "," + config.getXMax() + "," + config.getYMax());
		settingDefaultOffset.setText(config.getOffset());
		settingGPSOffset.setText(config.getGpsoffset());

		// Each WKT projection string is the ID of one spinner item. save stores the selected
		// item's ID as the projection, and the selection call below picks the item whose ID equals
		// the stored projection.
		String xaProjectionStr = "PROJCS[\"Xian_1980_3_Degree_GK_Zone_36\",GEOGCS[\"GCS_Xian_1980\",DATUM[\"D_Xian_1980\",SPHEROID[\"Xian_1980\",6378140.0,298.257]],PRIMEM[\"Greenwich\",0.0],UNIT[\"Degree\",0.0174532925199433]],PROJECTION[\"Gauss_Kruger\"],PARAMETER[\"False_Easting\",36500000.0],PARAMETER[\"False_Northing\",0.0],PARAMETER[\"Central_Meridian\",108],PARAMETER[\"Scale_Factor\",1.0],PARAMETER[\"Latitude_Of_Origin\",0.0],UNIT[\"Meter\",1.0]]";
		String szProjectionStr = "PROJCS[\"Suzhou_1954_3_Degree_GK_CM_120E\",GEOGCS[\"GCS_Beijing_1954\",DATUM[\"D_Beijing_1954\",SPHEROID[\"Krasovsky_1940\",6378245.0,298.3]],PRIMEM[\"Greenwich\",0.0],UNIT[\"Degree\",0.0174532925199433]],PROJECTION[\"Gauss_Kruger\"],PARAMETER[\"False_Easting\",50805.0],PARAMETER[\"False_Northing\",-3421129.0],PARAMETER[\"Central_Meridian\",120.5833333333333],PARAMETER[\"Scale_Factor\",1.0],PARAMETER[\"Latitude_Of_Origin\",0.0],UNIT[\"Meter\",1.0]]";
		String lygProjectionStr = "PROJCS[\"Xian_1980_3_Degree_GK_Zone_40\",GEOGCS[\"GCS_Xian_1980\",DATUM[\"D_Xian_1980\",SPHEROID[\"Xian_1980\",6378140.0,298.257]],PRIMEM[\"Greenwich\",0.0],UNIT[\"Degree\",0.0174532925199433]],PROJECTION[\"Gauss_Kruger\"],PARAMETER[\"False_Easting\",40500000.0],PARAMETER[\"False_Northing\",0.0],PARAMETER[\"Central_Meridian\",120.0],PARAMETER[\"Scale_Factor\",1.0],PARAMETER[\"Latitude_Of_Origin\",0.0],UNIT[\"Meter\",1.0]]";
		// The order of adds sets the spinner order.
		List<SpninerCellItem> children = new ArrayList<SpninerCellItem>();

		SpninerCellItem szItem = new SpninerCellItem(szProjectionStr, "苏州");
		SpninerCellItem xaItem = new SpninerCellItem(xaProjectionStr, "西安");
		SpninerCellItem lygItem = new SpninerCellItem(lygProjectionStr, "连云港");
		children.add(szItem);
		children.add(xaItem);
		children.add(lygItem);

		// 声明一个下拉列表的数组适配器
		ArrayAdapter<SpninerCellItem> adapter = new ArrayAdapter<SpninerCellItem>(this,
				android.R.layout.simple_spinner_item, children);
		// 设置样式
		adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// 加载适配器
		projectionSpinner.setAdapter(adapter);
		UUIDUtil.setSpinnerCellItemSelectedById(projectionSpinner,
				config.getProjection());
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// If save fails, the method returns before super.onKeyDown, so the activity's default back
		// handling is never reached and the user stays on the screen to correct the input.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			boolean ret = save();
			if (!ret) {
				return false;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		// The screen closes only when save returns true. On failure, save or the validators have
		// already shown why.
		if (v == btnReturn) {
			boolean ret = save();
			if (ret) {
				finish();
			}
		} else if (v == btnSetDefault) {
			// Asks for confirmation first because setDefaultConfig replaces the whole config and
			// overwrites every field.
			new AlertDialog.Builder(this).setTitle("提示")
					.setMessage("是否恢复默认参数设置？")
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							setDefaultConfig();
						}
					}).show();

		} else if (v == btnDownDefault) {
			if ("true".equals(offlineModel)) {
				loadDefaultSettings();
			} else {
				downloadDefaultSettings();
			}
		} else if (v == btnResetDB) {
			// Errors from initDatabase are shown together with the exception message.
			try {
				systemStorage.initDatabase();
				showMessage("重置数据库成功！");
			} catch (Exception ex) {
				showMessage("重置数据库失败！" + ex.getMessage());
			}
		} else if (v == txv_mapsurlconfig) {
			Intent intent = new Intent(this, MapServerConfigActivity.class);

			startActivity(intent);
		} else if (v == btnEncryPt) {
			encryPtMap();
		} else if (v == exportDb) {
			// In offline mode export is refused with a toast that points to the pending-report
			// task list.
			if ("true".equals(offlineModel)) {
				Toast.makeText(this,"当前处于离线模式,请转到待上报任务列表中导出任务!",Toast.LENGTH_SHORT).show();
			} else {
				exportBadData();
			}

		}
	}

	/**
	 * 将无法正常上报的数据进行导出
	 */
	private void exportBadData() {
		// A non-cancelable, indeterminate dialog. This method does all its work on the calling
		// thread and dismisses the dialog at the end.
		exportDbDialog = ProgressDialog.show(this, "正在导出无法正常上报的数据",
				"请稍等...", true, false);
		// Each task is converted separately. A task that throws contributes "error:" + exception +
		// the task as fastjson + "end" instead, so one bad task does not stop the export. Entries
		// are joined without a separator.
		List<PollingTask> tasks = PollingDao.findCompleteUnReportPollings();
		StringBuilder sb = new StringBuilder();
		for (PollingTask reportTask : tasks) {
			try {
				sb.append(convertTaskToReportJson(reportTask));
			} catch (Exception ex) {
				sb.append("error:" + ex.toString()
						+ JSON.toJSONString(reportTask) + "end");
			}

		}

		String result = sb.toString();
		FileOutputStream traceFileOutputStream = null;
		try {
			// The file name is the formatted local time followed directly by the raw millisecond
			// count and ".ses". The formatted part contains a space and colons.
			String BASE_LOG_PATH = MainApplication.FOLDER_LOG + File.separator;
			long timestamp = System.currentTimeMillis();
			Date date = new Date(timestamp);
			SimpleDateFormat format = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			String time = format.format(date);
			String fileName = time + timestamp + ".ses";
			File dir = new File(BASE_LOG_PATH);
			// The log folder is created when missing, so the first export does not fail on a
			// missing directory.
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File logFile = new File(BASE_LOG_PATH + fileName);
			traceFileOutputStream = new FileOutputStream(logFile);
			// getBytes uses the platform default charset.
			traceFileOutputStream.write(result.getBytes());
			traceFileOutputStream.flush();
		} catch (Exception e) {
			// Write failures are only logged; the dialog is still dismissed below.
			Log.e(TAG, "an error occured while writing crash report file...", e);
		} finally {
			if (traceFileOutputStream != null) {
				try {
					traceFileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		exportDbDialog.dismiss();
	}

	/**
	 * Builds a one-element JSON array describing the task. As a side effect it fills planid
	 * (startTime, planId, proids) and stores it in the app through setCurrentJsObj. Each call
	 * overwrites the previous value, so after exportBadData only the last task's planid remains.
	 */
	private String convertTaskToReportJson(PollingTask reportTask)
			throws Exception {
		JSONArray ja = new JSONArray();
		JSONObject jo = new JSONObject();
		JSONObject planid = new JSONObject();
		// A fresh UUID on every call, so exporting the same task twice gives two different ids.
		jo.put("id", UUIDUtil.NextUUID());
		jo.put("regionCode", GisApplication.getCurrent().getCurrentPassport()
				.getmRegionCode());

		jo.put("name", reportTask.getName());

		jo.put("operator", app.getCurrentPassport().getmName());
		jo.put("deviceId", app.getDeviceId());
		jo.put("startTime", reportTask.getStartTime());
		jo.put("endTime", reportTask.getEndTime());

		jo.put("inspectType", reportTask.getInspectType());

		planid.put("startTime", reportTask.getStartTime());

		jo.put("desc", reportTask.getDesc());

		jo.put("planId", reportTask.getOlId());
		planid.put("planId", reportTask.getOlId());

		JSONArray tracJA = new JSONArray();

		// Each track entry such as "[120.5,31.2]" loses its brackets, is split on commas, and its
		// first two parts become [120.5, 31.2]. An entry with fewer than two numeric parts throws,
		// and exportBadData records the error.
		String[] traceArray = reportTask.getTrackArrays();

		if (traceArray != null) {
			for (String string : traceArray) {
				JSONArray tmpJA = new JSONArray();
				string = string.replace("[", "").replace("]", "");
				String[] coor = string.split(",");

				tmpJA.put(Double.valueOf(coor[0]));
				tmpJA.put(Double.valueOf(coor[1]));
				tracJA.put(tmpJA);
			}

		}

		jo.put("tracks", tracJA);

		JSONArray xcdJA = new JSONArray();
		JSONArray proids = new JSONArray();
		List<PollingPoint> items = reportTask.getItems();

		for (PollingPoint pollingPoint : items) {
			// Points whose mIsChecked equals "否" (ignoring case) are skipped; any other value is
			// included.
			if (!pollingPoint.getmIsChecked().equalsIgnoreCase("否")) {
				JSONObject pointJO = new JSONObject();
				JSONObject proidJO = new JSONObject();

				pointJO.put("id", pollingPoint.getId());
				String proid = pollingPoint.getmOlId();
				proidJO.put("proId", proid);

				pointJO.put("dataSource", pollingPoint.getmDataSource());

				pointJO.put("name", pollingPoint.getmName());


				JSONObject proJO = new JSONObject();

				// The casts require getProperties and getDetail to return HashMap instances; any
				// other Map type throws ClassCastException.
				HashMap<String, Object> proPO = (HashMap<String, Object>) pollingPoint
						.getProperties();
				HashMap<String, Object> detail = (HashMap<String, Object>) pollingPoint
						.getDetail();

				Iterator<Map.Entry<String, Object>> iterator = proPO.entrySet()
						.iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, Object> entry = iterator.next();

					// Null keys are skipped because org.json rejects a null name in put.
					if (entry.getKey() != null) {
						proJO.put(entry.getKey(), entry.getValue());
					}

				}

				pointJO.put("properties", proJO);

				// proId is taken from the property named by detail's idField when present,
				// otherwise from the point's mOlId. With idField "OBJECTID" and properties
				// {OBJECTID: 17}, proId becomes 17. This overwrites the id set earlier in proidJO
				// only for pointJO.
				if (proPO.containsKey(detail.get("idField"))) {
					pointJO.put("proId", proPO.get(detail.get("idField")));
				} else {
					pointJO.put("proId", proid);
				}


				String[] sketchList = pollingPoint.getSketchArray();

				JSONArray sketJAContainer = new JSONArray();

				JSONArray sketJA = new JSONArray();

				if (sketchList != null) {
					for (String string : sketchList) {
						JSONArray tmpJA = new JSONArray();
						string = string.replace("[", "").replace("]", "");
						String[] coor = string.split(",");
						tmpJA.put(Double.valueOf(coor[0]));
						tmpJA.put(Double.valueOf(coor[1]));
						sketJA.put(tmpJA);
					}
				}
				// Closes the ring by repeating the first vertex: A,B,C becomes A,B,C,A. The result
				// is wrapped in an outer array as a single ring. No sketch yields [[]].
				if (sketJA.length() > 0) {
					sketJA.put(sketJA.get(0));
				}
				sketJAContainer.put(sketJA);
				pointJO.put("sketch", sketJAContainer);

				ArrayList<PollingPointFile> imgList = pollingPoint
						.getImageUrlList();

				JSONObject medJO = new JSONObject();
				JSONArray picJA = new JSONArray();
				// Media entries carry only each file's upload ID, not paths or content.
				if (imgList != null) {
					for (PollingPointFile pf : imgList) {
						picJA.put(pf.getUploadID());
					}
				}
				medJO.put("pictures", picJA);
				ArrayList<PollingPointFile> vdoList = pollingPoint
						.getVideoUrlList();
				JSONArray vdoJA = new JSONArray();

				if (vdoList != null) {
					for (PollingPointFile pf : vdoList) {
						vdoJA.put(pf.getUploadID());
					}
				}
				medJO.put("videos", vdoJA);

				pointJO.put("media", medJO);

				xcdJA.put(pointJO);
				proids.put(proidJO);

			}
		}

		jo.put("xcds", xcdJA);

		planid.put("proids", proids);

		ja.put(jo);

		if (app != null) {
			app.setCurrentJsObj(planid);
		}
		return ja.toString();
	}

	/**
	 * Collects layers whose type is LayerType.Offline. When there are none it closes the dialog
	 * and toasts; otherwise a background thread processes them and reports through
	 * encryPtMapHandler.
	 */
	private void encryPtMap() {
		enctyProgressDialog = ProgressDialog.show(this, "离线地图正在加密",
				"请稍等...", true, false);

		final ArrayList<LayerConfig> layers = config.getLayers();
		final ArrayList<LayerConfig> offlineLayers = new ArrayList<LayerConfig>();

		for (int i = 0; i < layers.size(); i++) {
			LayerConfig layerconfig = layers.get(i);
			// Null entries in the layer list are skipped.
			if (layerconfig != null)
				if (layerconfig.getLayerType().equals(LayerType.Offline)) {
					offlineLayers.add(layerconfig);
				}
		}

		if (offlineLayers.size() < 1) {
			enctyProgressDialog.dismiss();
			Toast.makeText(this, "当前没有配置离线地图", Toast.LENGTH_SHORT).show();
		} else {
			new Thread(new Runnable() {

				@Override
				public void run() {

					Message message = new Message();

					// For each offline layer whose url folder exists and holds both conf.cdi and
					// conf.xml, both files are zipped into a .dat archive in the same folder and
					// then deleted. Layers that lack either file are passed over without affecting
					// the result.
					for (int index = 0; index < offlineLayers.size(); index++) {
						LayerConfig layerconfig = offlineLayers.get(index);
						String url = layerconfig.getUrl();
						File baseFile = new File(url);

						if (baseFile.exists()) {

							String configCdi = url + "/conf.cdi";
							String configXml = url + "/conf.xml";

							File cdiFile = new File(configCdi);
							File xmlFile = new File(configXml);

							if (cdiFile.exists() && xmlFile.exists()) {

								String encryFile = url + "/" + "syvatec.dat";

								try {
									ZipOutputStream out = new ZipOutputStream(
											new FileOutputStream(encryFile));
									File[] files = { cdiFile, xmlFile };
									// Files are copied in 1024-byte chunks until read returns no
									// more data.
									byte[] buffer = new byte[1024];
									int len;
									for (int i = 0; i < files.length; i++) {
										FileInputStream fis = new FileInputStream(
												files[i]);
										out.putNextEntry(new ZipEntry(
												files[i].getName()));
										while ((len = fis.read(buffer)) > 0) {
											out.write(buffer, 0, len);
										}
										out.closeEntry();
										fis.close();
									}
									out.close();

									// The originals are deleted only after the archive is closed,
									// so an exception during zipping leaves them in place.
									cdiFile.delete();
									xmlFile.delete();

								} catch (Exception ex) {
									// Once any layer fails, what stays -1 for the rest of the
									// loop, so a single failure reports the whole run as failed.
									message.what = -1;
									ex.printStackTrace();
								}

							}

						}

					}
					// 发送消息将加密结果告诉主线程
					if (message.what != -1) {
						message.what = 0;
					}
					// The Handler is created in a field initializer on the UI thread, so
					// handleMessage runs there and may touch the dialog and show toasts.
					encryPtMapHandler.sendMessage(message);

				}
			}).start();

		}

	}

	Handler encryPtMapHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// -1 means at least one archive failed and 0 means the run finished without failures;
			// in both cases the dialog is closed.
			switch (msg.what) {
			case -1:
				Toast.makeText(SystemSettingActivity.this, "加密失败",
						Toast.LENGTH_SHORT).show();
				enctyProgressDialog.dismiss();
				break;
			case 0:
				Toast.makeText(SystemSettingActivity.this, "加密成功",
						Toast.LENGTH_SHORT).show();
				enctyProgressDialog.dismiss();
				break;
			default:
				break;
			}

			super.handleMessage(msg);
		}
	};

	/**
	 * 离线默认配置
	 */
	private void loadDefaultSettings() {
		// Reads gispolling/config.json from external storage when it is mounted, otherwise from
		// the data directory, on a new thread. The result goes to loadLocalConfigHandler with 1 =
		// loaded, 2 = read or parse error, 3 = file missing.
		progressDialog = ProgressDialog.show(this, "提示", "正在加载，请稍等...", true,
				false);
		new Thread() {

			@Override
			public void run() {

				Message message = new Message();
				boolean sdCardExist = Environment.getExternalStorageState()
						.equals(Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
				File sdpath;
				if (sdCardExist) {
					sdpath = Environment.getExternalStorageDirectory();
				} else {
					sdpath = Environment.getDataDirectory();
				}

				File configFile = new File(
						sdpath.toString() + "/gispolling/config.json");

				if (configFile.exists()) {
					try {
						FileInputStream fin = new FileInputStream(configFile);
						// The file is read in 10240-byte chunks, each decoded as UTF-8 and
						// appended, until read returns -1.
						int length = 10240;
						byte[] buffer = new byte[length];
						StringBuilder sb = new StringBuilder();
						while (true) {
							int n = fin.read(buffer);
							if (n == -1) {
								break;
							}
							String str = EncodingUtils.getString(buffer, 0, n,
									"UTF-8");
							sb.append(str);
						}
						String configStr = sb.toString();

						// parseConfig replaces the configuration inside config. handler then gets
						// what=1, and the local handler gets 1 only to close the dialog.
						parseConfig(configStr);
						handler.sendEmptyMessage(1);
						message.what = 1;
					} catch (Exception ex) {
						message.what = 2;
						// Only the exception message is logged; the user sees the code-2 toast.
						Log.e("jishuzhichishiyiqunshadiao", String.valueOf(ex.getMessage()));

					}
				} else {
					message.what = 3;
				}
				loadLocalConfigHandler.sendMessage(message);
			}
		}.start();
	}

	/**
	 * Dismisses the dialog for every code and toasts only for errors 2 and 3; success feedback
	 * comes from SystemSettingHandler.
	 */
	Handler loadLocalConfigHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			progressDialog.dismiss();
			if (what == 2) {
				Toast.makeText(SystemSettingActivity.this, "本地配置文件加载出错",
						Toast.LENGTH_SHORT).show();
			} else if (what == 3) {
				Toast.makeText(SystemSettingActivity.this, "未发现本地配置文件",
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Fails early with a message, before any dialog is shown, when the DownloadSetting URL cannot
	 * be built. A non-empty successful response is parsed into config; parse errors and failed
	 * requests go to messageHandler with code 0.
	 */
	private void downloadDefaultSettings() {
		HttpHelper hh = null;
		try {
			hh = new HttpHelper(
					app.getServiceUrl(GisApplication.ServiceApi.DownloadSetting));
		} catch (Exception e) {
			e.printStackTrace();
			showMessage("解析网络地址异常，请检查服务地址格式是否正确！");
			return;
		}
		progressDialog = ProgressDialog.show(this, "提示", "正在下载，请稍等...", true,
				false);
		hh.setHttpResponseListener(new HttpHelper.HttpResponseListener() {
			@Override
			public void onComplete(boolean resultFlag, String message) {
				Log.v(TAG, "onComplete:" + resultFlag + ":" + message);
				if (resultFlag && !StringUtil.isEmpey(message)) {
					try {
						parseConfig(message);
						handler.sendEmptyMessage(1);
					} catch (Exception e) {
						e.printStackTrace();
						messageHandler.sendMessage(ProjectHelper.getMessage(0,
								"登入服务返回数据格式不正确！"));
					}
				} else {
					messageHandler.sendMessage(ProjectHelper.getMessage(0,
							"下载失败：" + message));
				}

			}
		});
		// Posts with no parameters and immediately starts the identify-field download. The
		// progress dialog opened here is closed by that second request's listener.
		hh.doPost(new ArrayList<>());

		// 下载识别字段配置
		downLoadIndetifyConfig();
	}

	/**
	 * Fetches the identify-field configuration. A successful non-empty body is written to storage
	 * and write errors are ignored. The shared progress dialog is closed whatever the outcome.
	 */
	private void downLoadIndetifyConfig() {
		HttpHelper hh = null;
		try {
			hh = new HttpHelper(
					app.getServiceUrl(GisApplication.ServiceApi.identifyConfig));
		} catch (Exception e) {
			e.printStackTrace();
			showMessage("解析网络地址异常，请检查服务地址格式是否正确！");
			return;
		}
		hh.setHttpResponseListener(new HttpHelper.HttpResponseListener() {
			@Override
			public void onComplete(boolean resultFlag, String message) {
				if (resultFlag && !StringUtil.isEmpey(message)) {
					try {
						// 设置到sdcard中
						writeIdentifyConfigToSdCard(message);
					} catch (Exception e) {

					}
				}
				// 关闭对话框
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		});
		hh.doPost(new ArrayList<>());
	}

	/**
	 * Overwrites gispolling/identifyfields.json under the external storage root, or under the data
	 * directory when not mounted. If the gispolling folder is missing, opening the stream throws
	 * and the error is only logged.
	 */
	private void writeIdentifyConfigToSdCard(String config) {
		FileOutputStream traceFileOutputStream = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		File sdpath;
		if (sdCardExist) {
			sdpath = Environment.getExternalStorageDirectory();
		} else {
			sdpath = Environment.getDataDirectory();
		}

		File newfile = new File(sdpath.toString() + "/gispolling/identifyfields.json");
		// 写入呗
		try {
			traceFileOutputStream = new FileOutputStream(newfile);
			traceFileOutputStream.write(config.getBytes());
			traceFileOutputStream.flush();
		} catch (Exception e) {
			Log.e(TAG, "write identifyfields.json failed...", e);
		} finally {
			if (traceFileOutputStream != null) {
				try {
					traceFileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * fastjson maps the whole string onto a Configuration, which replaces the one held by config.
	 * Malformed JSON throws to the caller, which reports it.
	 */
	private void parseConfig(String conf) {
		config.setConfiguration(JSON.parseObject(conf, Configuration.class));
	}

	@Deprecated
	protected void parseConfig(JSONObject jsonObject) throws JSONException {
		if (jsonObject.has("defaultRegionCode")) {
			config.setDefaultRegionCode(jsonObject
					.getString("defaultRegionCode"));
		}
		if (jsonObject.has("logo")) {
			config.setLogo(jsonObject.getString("logo"));
		}
		if (jsonObject.has("map")) {
			parseConfigMap(jsonObject.getJSONObject("map"));
		}
		if (jsonObject.has("name")) {
			config.setName(jsonObject.getString("name"));
		}
		if (jsonObject.has("title")) {
			config.setTitle(jsonObject.getString("title"));
		}
		if (jsonObject.has("widgetContainer")) {
			parseConfigWidgetContainer(jsonObject
					.getJSONObject("widgetContainer"));
		}
	}

	private void parseConfigMap(JSONObject jo) throws JSONException {
		// The initial extent is applied only on a real device, and each corner only when both of
		// its coordinates are present.
		if (!app.isEmulator() && jo.has("initExtent")) {
			JSONObject joInit = jo.getJSONObject("initExtent");
			if (joInit.has("xmin") && joInit.has("ymin")) {
				config.setXMin(joInit.getDouble("xmin"));
				config.setYMin(joInit.getDouble("ymin"));
			}
			if (joInit.has("xmax") && joInit.has("ymax")) {
				config.setXMax(joInit.getDouble("xmax"));
				config.setYMax(joInit.getDouble("ymax"));
			}
		}
		if (jo.has("operationalLayers")) {
			LayerConfig lyr = null;
			JSONArray joa = jo.getJSONArray("operationalLayers");
			int length = joa.length();
			ArrayList<LayerConfig> layers = config.getLayers();
			// Removes every layer whose type is not "offline" (ignoring case). Walking from the
			// end keeps removals from shifting entries not yet visited.
			for (int index = layers.size(); index > 0; index--) {
				lyr = layers.get(index - 1);
				// 保留本地离线地图
				if (!lyr.getType().equalsIgnoreCase("offline")) {
					layers.remove(lyr);
				}
			}
			for (int i = 0; i < length; i++) {
				LayerConfig layerConfig = new LayerConfig();
				JSONObject joLayer = joa.getJSONObject(i);
				if (joLayer.has("alias")) {
					layerConfig.setAlias(joLayer.getString("alias"));
				}
				if (joLayer.has("alpha")) {
					layerConfig.setAlpha(joLayer.getInt("alpha"));
				}
				if (joLayer.has("category")) {
					layerConfig.setCategory(joLayer.getString("category"));
				}
				if (joLayer.has("group")) {
					layerConfig.setGroup(joLayer.getString("group"));
				}
				if (joLayer.has("id")) {
					layerConfig.setId(joLayer.getString("id"));
				}
				if (joLayer.has("index")) {
					layerConfig.setIndex(joLayer.getInt("index"));
				}
				if (joLayer.has("name")) {
					layerConfig.setName(joLayer.getString("name"));
				}
				if (joLayer.has("type")) {
					String type = joLayer.getString("type");
					// "export" layers are stored as "dynamic".
					if ("export".equals(type)) {
						type = "dynamic";
					}
					layerConfig.setType(type);
				}
				if (joLayer.has("url")) {
					// Layer URLs in the JSON are relative and are prefixed with the current system
					// URL.
					layerConfig.setUrl((getConfig().getSystemURL() + joLayer
							.getString("url")));
				}
				if (joLayer.has("visible")) {
					layerConfig.setVisible(joLayer.getBoolean("visible"));
				}
				if (joLayer.has("xzdm")) {
					layerConfig.setXzdm(joLayer.getString("xzdm"));
				}
				if (joLayer.has("year")) {
					layerConfig.setYear(joLayer.getString("year"));
				}

				// Inserting at index i puts the downloaded layers first, in JSON order, ahead of
				// the kept offline layers. Existing [A offline, B dynamic] plus downloaded [X, Y]
				// gives [X, Y, A].
				layers.add(i, layerConfig);
			}
		}
	}

	@Deprecated
	private void parseConfigWidgetContainer(JSONObject jo)
			throws JSONException {
		if (jo.has("widgets")) {
		}
	}

	/**
	 * Returns null for null input. Otherwise it builds a WWidgetConfig and adds one layer per
	 * "layers" entry, copying only the keys present, including nested query, return and title
	 * fields.
	 */
	private WWidgetConfig parseConfigWWConfig(JSONObject jsonObject)
			throws JSONException {
		WWidgetConfig wConfig = null;
		if (jsonObject == null)
			return wConfig;
		wConfig = new WWidgetConfig();
		if (jsonObject.has("layers")) {
			List<WWidgetConfigLayer> layers = wConfig.getLayers();
			JSONArray joa = jsonObject.getJSONArray("layers");
			for (int i = 0; i < joa.length(); i++) {
				WWidgetConfigLayer cLayer = new WWidgetConfigLayer();
				JSONObject joWCLayer = joa.getJSONObject(i);
				if (joWCLayer.has("html")) {
					cLayer.setHtml(joWCLayer.getString("html"));
				}
				if (joWCLayer.has("layerIndex")) {
					cLayer.setLayerIndex(joWCLayer.getString("layerIndex"));
				}
				if (joWCLayer.has("layerName")) {
					cLayer.setLayerName(joWCLayer.getString("layerName"));
				}
				if (joWCLayer.has("link")) {
					cLayer.setLink(joWCLayer.getString("link"));
				}
				if (joWCLayer.has("layerUrl")) {
					cLayer.setLayerUrl(joWCLayer.getString("layerUrl"));
				}
				if (joWCLayer.has("queryFields")) {
					WWCLQueryField queryFields = new WWCLQueryField();
					JSONObject joQF = joWCLayer.getJSONObject("queryFields");
					if (joQF.has("prefix")) {
						queryFields.setPrefix(joQF.getString("prefix"));
					}
					if (joQF.has("fields")) {
						JSONArray joaQF = joQF.getJSONArray("fields");
						List<WWCLQFField> fields = queryFields.getFields();
						for (int j = 0; j < joaQF.length(); j++) {
							JSONObject joReturnField = joaQF.getJSONObject(j);
							WWCLQFField wQF = new WWCLQFField();
							if (joReturnField.has("alias")) {
								wQF.setAlias(joReturnField.getString("alias"));
							}
							if (joReturnField.has("name")) {
								wQF.setName(joReturnField.getString("name"));
							}
							if (joReturnField.has("operator")) {
								wQF.setOperator(joReturnField
										.getString("operator"));
							}
							if (joReturnField.has("type")) {
								wQF.setType(joReturnField.getString("type"));
							}
							fields.add(wQF);
						}
					}
					cLayer.setQueryFields(queryFields);
				}
				if (joWCLayer.has("returnFields")) {
					List<WWCLReturnField> returnFields = cLayer
							.getReturnFields();
					JSONArray joaRF = joWCLayer.getJSONArray("returnFields");
					for (int j = 0; j < joaRF.length(); j++) {
						JSONObject joReturnField = joaRF.getJSONObject(j);
						WWCLReturnField wRF = new WWCLReturnField();
						if (joReturnField.has("alias")) {
							wRF.setAlias(joReturnField.getString("alias"));
						}
						if (joReturnField.has("name")) {
							wRF.setName(joReturnField.getString("name"));
						}
						if (joReturnField.has("type")) {
							wRF.setType(joReturnField.getString("type"));
						}
						returnFields.add(wRF);
					}
				}
				if (joWCLayer.has("serviceId")) {
					cLayer.setServiceId(joWCLayer.getString("serviceId"));
				}
				if (joWCLayer.has("titleField")) {
					JSONObject joTitleField = joWCLayer
							.getJSONObject("titleField");
					WWCLTitleField wwTitleField = new WWCLTitleField();
					if (joTitleField.has("alias")) {
						wwTitleField.setAlias(joTitleField.getString("alias"));
					}
					if (joTitleField.has("name")) {
						wwTitleField.setName(joTitleField.getString("name"));
					}
					cLayer.setTitleField(wwTitleField);
				}
				if (joWCLayer.has("type")) {
					cLayer.setType(joWCLayer.getString("type"));
				}
				layers.add(cLayer);
			}
		}
		return wConfig;
	}

	/**
	 * Replaces config with a fresh default, hands it to the app and refreshes the fields, so a
	 * following save writes the defaults plus any edits.
	 */
	private void setDefaultConfig() {
		config = app.createDefaultConfig();
		app.setConfig(config);
		initUI(config);
	}

	/**
	 * 保存设置
	 */
	public boolean save() {
		// Rules: an unparseable extent is zeroed but does not fail the save. An invalid offset
		// writes nothing else and returns false. A non-integer interval throws and is reported.
		// Only the path that reaches saveConfig persists anything, though earlier setters may
		// already have changed config in memory.
		boolean ret = true;
		try {

			String mapScaleStr = settingDefaultMapScale.getText().toString().trim();

			// validateMapScaleInput writes the four values into config as it parses them. On
			// failure all four are reset to 0.0, which also clears any partial write.
			if (!validateMapScaleInput(mapScaleStr)) {
				config.setXMin(0.0);
				config.setYMin(0.0);
				config.setXMax(0.0);
				config.setYMax(0.0);
			}


			String offsetStr = settingDefaultOffset.getText().toString().trim();
			if (validateOffsetInput(offsetStr)) {
				config.setIsloadTianditu(checkBoxTianditu.isChecked());
				// settingUrl holds the URL without its scheme, as shown by initUI.
				config.setSystemURL("http://" + settingUrl.getText().toString());
				config.setGpsoffset(settingGPSOffset.getText().toString());
				SpninerCellItem sci = (SpninerCellItem) projectionSpinner
						.getSelectedItem();

				// With no spinner selection the stored projection is left unchanged.
				if (sci != null) {
					config.setProjection(sci.GetID());
				}

				// Integer.valueOf throws NumberFormatException on empty or non-numeric input. The
				// catch below turns this into a message and a false result.
				config.setUpdateIntervalGPS(Integer
						.valueOf(settingGPSAutoReport.getText().toString()));
				config.setUpdateIntervalTask(Integer
						.valueOf(settingTaskAutoReport.getText().toString()));

				config.setMapServerUrl(settingMapServices.getText().toString());

				config.setOffset(offsetStr);

				config.setIsloadTianditu(checkBoxTianditu.isChecked());

				app.saveConfig();
			} else {
				ret = false;
			}
		} catch (Exception e) {
			showMessage("设置参数输入存在不合法的数值，请检查！");

			e.printStackTrace();

			ret = false;
		}
		return ret;
	}

	private boolean validateOffsetInput(String offsetStr) {
		boolean ret = false;
		// Requires exactly two comma-separated numbers. "-0.0012,0.0001" passes; "1,2,3" fails on
		// count; "1," fails because split drops the trailing empty part. Every failure shows the
		// example format.
		if (!StringUtil.isEmpey(offsetStr) && offsetStr.contains(",")) {
			String[] sets = offsetStr.split(",");
			if (sets.length == 2) {
				try {
					Double.valueOf(sets[0]);
					Double.valueOf(sets[1]);
					ret = true;
				} catch (Exception e) {
					// 不处理吧
				}
			}
		}
		if (!ret) {
			showMessage("偏移参数值格式不正确！例:-0.0012,0.0001");
		}
		return ret;
	}

	/**
	 * 校验默认地图设置的合法性
	 * 
	 * @param mapScaleStr
	 *            包含输入数据的字符串
	 */
	private boolean validateMapScaleInput(String mapScaleStr) {
		// An empty string returns false without a toast. Otherwise exactly four parts are needed,
		// and "0,0,100,200" sets xmin=0, ymin=0, xmax=100, ymax=200. Only NumberFormatException is
		// caught; a bad later value still leaves earlier ones written.
		boolean ret = false;
		if (mapScaleStr.length() != 0) {
			String[] mapScaleArray = mapScaleStr.split(",");

			if (mapScaleArray.length == 4) {

				try {

					config.setXMin(Double.valueOf(mapScaleArray[0]));
					config.setYMin(Double.valueOf(mapScaleArray[1]));
					config.setXMax(Double.valueOf(mapScaleArray[2]));
					config.setYMax(Double.valueOf(mapScaleArray[3]));
					ret = true;

				} catch (NumberFormatException e) {

					ret = false;

					Toast.makeText(this, "地图范围参数值错误，请检查...",
							Toast.LENGTH_SHORT).show();

				}
			} else {
				Toast.makeText(this, "地图范围参数数量错误，请检查...", Toast.LENGTH_SHORT)
						.show();
			}
		}

		return ret;
	}
}
