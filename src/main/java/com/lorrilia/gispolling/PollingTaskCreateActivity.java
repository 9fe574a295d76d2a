/*
 * Runs the screen where a polling task is created, either from a plan passed in the intent or from
 * scratch, and saves it locally. On save, the form's name and inspection type are written into the
 * shared pollingTask field. Its point list is then expanded from JSON into polling points. With no
 * point ids the task is stored at once. Otherwise one asynchronous ArcGIS query is started per
 * matching data-source layer, and each result fills point attributes, centre and outline through
 * the shared propPointMaps. The callback whose index equals Task_count stores the task, closes the
 * progress dialog and opens the view screen.
 */
package com.lorrilia.gispolling;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import com.lorrilia.gispolling.core.JPoint;
import com.lorrilia.gispolling.core.MessageHandler;
import com.lorrilia.gispolling.core.PollingStates;
import com.lorrilia.gispolling.logic.PollingManager;
import com.lorrilia.gispolling.util.DateUtil;
import com.lorrilia.gispolling.util.JSONHelper;
import com.lorrilia.gispolling.util.ProjectHelper;
import com.lorrilia.gispolling.util.StringUtil;
import com.lorrilia.gispolling.util.UUIDUtil;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.Field;
import com.esri.core.map.Graphic;
import com.esri.core.tasks.ags.find.FindResult;
import com.esri.core.tasks.ags.query.Query;
import com.esri.core.tasks.ags.query.QueryTask;
import com.syvatec.dao.PollingDao;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.dalnono.leas.entity.PollingPlan;
import org.dalnono.leas.entity.PollingPoint;
import org.dalnono.leas.entity.PollingTask;

public class PollingTaskCreateActivity extends BaseActivity implements
		View.OnClickListener {
	private static final String TAG = "PollingTaskCreateActivity";
	/**
	 * The one task object this screen builds; onCreate fills it, getPollingTaskFromUI changes it
	 * in place, and the query callbacks add layer data to its items before it is saved.
	 */
	private PollingTask pollingTask = null;
	/**
	 * Set only when the intent carries a plan under "tb_polling_plan"; its id and point list are
	 * copied into pollingTask.
	 */
	private PollingPlan pollingPlan = null;
	private Spinner spinerPollingType;
	private EditText editPollingName;
	private ArrayAdapter adapter_PollingTypes;// 数据适配器
	private SimpleAdapter inspectAdapter;
	private List<FindResult> res;
	private AsyncQueryTask queryTask;
	private MessageHandler handler;
	private PollingManager pollingManager;
	private HashMap<String, String> mapFields = new HashMap<String, String>();
	/**
	 * Maps a point id to the polygon from the current query result, or to null when that feature
	 * has no polygon geometry. Each result parse clears it, so it holds only the latest result's
	 * shapes.
	 */
	private Map<String, Polygon> propPointMaps = new HashMap<String, Polygon>();
	private Button btnSave;
	/**
	 * Null until a save starts; dismissDialog checks for this, so it may be called before any
	 * dialog exists.
	 */
	private ProgressDialog dialog;
	private JSONArray parentJson = null;
	/**
	 * Starts true and is set to false by the first callback that brings back data, and never set
	 * back. An empty final callback uses it to choose between reporting failure and saving what
	 * earlier callbacks merged.
	 */
	private boolean queryNoResult = true;
	/**
	 * The callback index that triggers the save. doSaveTask sets it to the size of the data-source
	 * list for the task's inspection type.
	 */
	private int Task_count = 0;

	/**
	 * Builds the form and starts pollingTask. With a plan, the task reuses the plan's id and point
	 * JSON, and takes the plan's name or a placeholder name if that is empty. Without one, it gets
	 * a new UUID, a name made from the current time to the hour, and no point list. If building
	 * the spinner adapter throws, the error is ignored and the spinner is left without an adapter.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_polling_task_create);
		btnSave = (Button) findViewById(R.id.btn_polling_save);
		btnSave.setOnClickListener(this);

		editPollingName = (EditText) findViewById(R.id.editPollingName);

		spinerPollingType = (Spinner) findViewById(R.id.spiner_polling_type);
		try {
			inspectAdapter = new SimpleAdapter(
					this,
					app.getMainActivity().getInspectTypes(),
					R.layout.simple_spiner_item,
					new String[] { "label" },
					new int[] { R.id.spiner_txt_item });
			this.spinerPollingType.setAdapter(this.inspectAdapter);
		} catch (Exception e) {
		}

		pollingManager = new PollingManager(this);
		pollingTask = new PollingTask();
		queryTask = new AsyncQueryTask();
		handler = new MessageHandler(this);

		Bundle ext = getIntent().getExtras();
		if (ext != null && ext.containsKey("tb_polling_plan")) {
			pollingPlan = (PollingPlan) ext.getSerializable("tb_polling_plan");
			pollingTask.setOlId(pollingPlan.getmOlId());
			pollingTask.setXcds(pollingPlan.getmXcds());

			UUIDUtil.setInspectTypeSpinnerItemSelectedByValue(spinerPollingType,
					pollingPlan.getmInspectType());

			if (!StringUtil.isEmpey(pollingPlan.getmName())) {
				pollingTask.setName(pollingPlan.getmName());
			} else {
				pollingTask.setName("任务名称");
			}
		} else {
			pollingTask.setOlId(UUIDUtil.NextUUID());
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日 HH时");
			Date curDate = new Date(System.currentTimeMillis());
			pollingTask.setName(formatter.format(curDate));
		}

		initUI();

	}

	/**
	 * Only the save button is handled; a JSONException from the save path is just printed.
	 */
	@Override
	public void onClick(View v) {
		if (v == btnSave) {
			try {
				createPolling();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Back is consumed by returning true, so the normal back handling does not run. The list
	 * screen is opened instead and this one finishes; other keys go to the default handler.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			toTaskListActivity();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	private void toTaskListActivity() {
		Intent intent = new Intent(this, PollingTaskListActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * validate currently accepts every form, so each click reads the form and starts a save.
	 */
	private void createPolling() throws JSONException {
		if (validate()) {
			PollingTask pollingTask = getPollingTaskFromUI();
			doSaveTask(pollingTask);
		}
	}

	private void initUI() {
		editPollingName.setText(pollingTask.getName());

	}

	/**
	 * Passes the saved task's id under "tb_polling" and finishes, so back from the view screen
	 * does not return to this filled form.
	 */
	private void viewPolling(PollingTask p) {
		Intent intent = new Intent();
		intent.putExtra("tb_polling", p.getId());
		intent.setClass(this, PollingTaskViewActivity.class);
		startActivity(intent);
		finish();
	}

	private boolean validate() {

		return true;
	}

	// 巡查点表图层ajax查询类
	private class AsyncQueryTask extends AsyncTask<String, Void, FeatureSet> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected FeatureSet doInBackground(String... queryParams) {
			if (queryParams == null || queryParams.length <= 1)
				return null;
			String url = queryParams[0];
			Query query = new Query();
			String whereClause = queryParams[1];
			query.setWhere(whereClause);
			query.setReturnGeometry(true);
			query.setOutFields(new String[] { "*" });
			QueryTask qtask = new QueryTask(url);
			FeatureSet rs = null;
			try {
				rs = qtask.execute(query);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return rs;
		}

		@Override
		protected void onPostExecute(FeatureSet result) {
			Map<String, HashMap<String, Object>> props = null;
			try {
				props = parseFeatures(result);
			} catch (JSONException e) {
				showMessage("查询地图服务出错，请检查字段是否匹配或者服务是否正确：" + e.getMessage());
				e.printStackTrace();
			}

			composePollingPoints(props, 0, null);
		}

		private Map<String, HashMap<String, Object>> parseFeatures(
				FeatureSet result) throws JSONException {
			propPointMaps.clear();
			if (result == null)
				return null;
			// 巡查点图层数据
			Graphic[] graphics = result.getGraphics();

			Map<String, HashMap<String, Object>> maps = new HashMap<String, HashMap<String, Object>>();
			String PROID = null;
			// 查询点图层
			if (graphics != null && graphics.length > 0) {
				for (Graphic graphic : graphics) {
					if (graphic == null)
						continue;
					HashMap<String, Object> po = new HashMap<String, Object>();
					for (int index = 0; index < parentJson.length(); index++) {
						JSONObject obj = (JSONObject) parentJson.get(index);
						if (obj.has("proid")) {
							if (graphic.getAttributes().containsKey(
									obj.getString("proid"))) {
								if (graphic.getAttributeValue(obj
										.getString("proid")) != null) {
									PROID = graphic.getAttributeValue(
											obj.getString("proid")).toString();
								} else {
									PROID = "";
								}
							}
						} else {
							try {
								String fieldname = "", mapfieldname = "";
								if (obj.has("name")) {
									fieldname = obj.getString("name");
								}
								if (obj.has("mapfield")) {
									mapfieldname = obj.getString("mapfield");
								}
								if (fieldname != "") {
									if (graphic.getAttributes().containsKey(
											fieldname)) {
										if (graphic.getAttributeValue(
												fieldname) != null) {
											String gcvalue = graphic
													.getAttributeValue(
															fieldname)
													.toString();
											po.put(fieldname, gcvalue);
										}
									} else if (graphic.getAttributes()
											.containsKey(mapfieldname)
											&& graphic.getAttributeValue(
													mapfieldname) != null) {
										String gcvalue = graphic
												.getAttributeValue(
														mapfieldname)
												.toString();
										po.put(fieldname, gcvalue);
									}
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
					maps.put(PROID, po);
					Polygon polygon = null;
					try {
						Geometry geo = graphic.getGeometry();
						if (geo != null && geo instanceof Polygon) {
							polygon = (Polygon) geo;
						}
					} catch (Exception ex) {

					}
					;
					propPointMaps.put(PROID, polygon);
				}

			} else {// 属性表
				List<Field> fields = result.getFields();
				if (fields == null)
					return null;
				HashMap<String, Object> po = new HashMap<String, Object>();
				JSONObject tmpobj = (JSONObject) parentJson.get(0);
				if (tmpobj.has("proid")) {
					for (Field filed : result.getFields()) {
						if (tmpobj.getString("proid").equalsIgnoreCase(
								filed.getName())) {
							PROID = filed.getAlias();
						}
					}
				}

				for (int index = 0; index < parentJson.length(); index++) {
					JSONObject obj = (JSONObject) parentJson.get(index);
					try {
						if (obj.has("name")) {
							for (Field filed : result.getFields()) {
								if (obj.getString("name")
										.toString()
										.equalsIgnoreCase(filed.getName())) {
									String gcvalue = filed.getAlias();
									po.put(obj.getString("name"),
											gcvalue);
								}
							}
						}
					} catch (Exception ex) {
						if (obj.has("mapfield")) {
							for (Field filed : result.getFields()) {
								if (obj.getString("mapfield")
										.toString()
										.equalsIgnoreCase(filed.getName())) {
									String gcvalue = filed.getAlias();
									po.put(obj.getString("name"),
											gcvalue);
								}
							}
						}
					}

				}

				maps.put(PROID, po);
			}

			return maps;
		}
	}

	/**
	 * task is the pollingTask field itself when reached from createPolling, which is why items can
	 * be cleared on task and added through pollingTask. ds holds maps keyed by Integer data-source
	 * id, each mapping to a detail map with "idField", "serviceUrl" and "fields". dataSources
	 * lists the ids for this inspection type.
	 */
	private void doSaveTask(PollingTask task) {
		if (task == null) {
			return;
		}

		List<Map> ds = app.getMainActivity().getPMM()
				.getDataSourceByType(task.getInspectType());

		List<Integer> dataSources = app.getMainActivity().getPMM()
				.getDsByType(task.getInspectType());

		// Shown before the branch below. savePolling or dismissDialog closes it, including on the
		// direct-save path.
		dialog = ProgressDialog.show(PollingTaskCreateActivity.this, "提示",
				"正在保存数据，请稍等...", true, false);

		String xcdsJson = pollingTask.getXcds();

		List<String> proIdList = new ArrayList<String>();
		if (xcdsJson != null && !"".equals(xcdsJson)) {
			// Each entry becomes an unchecked point carrying its name. Only entries with a
			// non-empty proId get an id and join the query list, so points without one are saved
			// but never matched to layer data.
			JPoint[] jPoints = JSONHelper.parseArray(xcdsJson, JPoint.class);
			if (jPoints != null) {
				task.getItems().clear();
				for (int i = 0; i < jPoints.length; i++) {
					PollingPoint pp = new PollingPoint();
					String proId = jPoints[i].getProId();
					if (!StringUtil.isEmpey(proId)) {
						pp.setmOlId(proId);
						proIdList.add(proId);
					}
					pp.setmName(jPoints[i].getName());
					pp.setmIsChecked("否");
					pollingTask.getItems().add(pp);
				}
			}
		}

		// No ids to look up means no query is needed. The task is marked type "1" and saved
		// synchronously.
		if (proIdList.isEmpty()) {
			pollingTask.setType("1");
			savePolling(pollingTask);
		}else if(dataSources!=null&& dataSources.size()!= 0){

			// Task_count is the number of maps in ds, while counter counts matching id/map pairs.
			// Whichever callback carries index Task_count does the save, whatever the order in
			// which the queries return.
			Task_count = ds.size();

			// each matching layer query gets a 1-based index; the last one saves the task
			int counter = 0;
			for (int dataSource : dataSources) {
				for(Map map:ds){

					// dataSource is boxed to Integer here, so the keys in ds must be Integer for a
					// match. For example, with dataSources [3, 5] and ds [{3: d3}, {5: d5}], the
					// query for 3 gets index 1, the query for 5 gets index 2, and Task_count is 2.
					if (map.containsKey(dataSource)) {
						Map detail = (Map) map.get(dataSource);
						counter=counter+1;
						queryPoint(task, detail, dataSource, proIdList,counter);
					}
				}

			}

		} else {
			// no data source for this inspection type: nothing is queried or saved
			dismissDialog();
		}

	}

	/**
	 * Builds an SQL-style IN filter on the layer's id field. For ids A and B the builder holds
	 * ",'A','B'", substring(1) drops the leading comma, and the filter becomes "<idField> in (
	 * 'A','B' )". The caller only calls this with a non-empty list, so the substring always has a
	 * comma to drop.
	 */
	private void queryPoint(PollingTask task, Map detail, int dataSource,
			List<String> proIdList, int counter) {

		StringBuilder sb = new StringBuilder();

		for (String string : proIdList) {
			sb.append(",").append("'").append(string).append("'");
		}

		String quotedIds = sb.substring(1);
		String queryField = detail.get("idField").toString();

		String where = queryField + " in ( " + quotedIds + " )";

		String url = detail.get("serviceUrl").toString();
		// A new task per layer carries its own detail, data-source id and index, so each callback
		// can tag its points and report its position to composePollingPoints.
		AsyncQueryTask2 ayncQuery = new AsyncQueryTask2();
		ayncQuery.setDetail(detail);
		ayncQuery.setDataSource(dataSource);
		ayncQuery.setTaskIndex(counter);
		String[] queryParams = { url, where };
		ayncQuery.execute(queryParams);

	}

	private void doSavePolling(PollingTask pollingTask) throws JSONException {
		if (pollingTask == null) {
			return;
		}
		String gddkServer = "", layerindexlist = "";

		if (pollingTask.getPollingType().toString()
				.equalsIgnoreCase(getString(R.string.polling_type_jsyd))) {
			parentJson = app.getPollingPointUIConfig().getJSONArray("jsyd");
			gddkServer = app.getConfig().getMapServerUrlGDDK();
			layerindexlist = app.getConfig().getMapServerUrlGDDKlist();
		} else if (pollingTask.getPollingType().toString()
				.equalsIgnoreCase(getString(R.string.polling_type_jbnt))) {
			parentJson = app.getPollingPointUIConfig().getJSONArray("jbnt");
			layerindexlist = app.getConfig().getMapServerUrljbntlist();
			gddkServer = app.getConfig().getMapServerUrljbnt();
		} else if (pollingTask.getPollingType().toString()
				.equalsIgnoreCase(getString(R.string.polling_type_wpsj))) {
			parentJson = app.getPollingPointUIConfig().getJSONArray("wpsj");
			gddkServer = app.getConfig().getMapServerUrlwpsj();
			layerindexlist = app.getConfig().getMapServerUrlwpsjlist();
		} else if (pollingTask.getPollingType().toString()
				.equalsIgnoreCase(getString(R.string.polling_type_xf))) {
			parentJson = app.getPollingPointUIConfig().getJSONArray("xfsj");
			gddkServer = app.getConfig().getMapServerUrlxf();
			layerindexlist = app.getConfig().getMapServerUrlxflist();
		} else if (pollingTask.getPollingType().toString()
				.equalsIgnoreCase(getString(R.string.polling_type_tdzz))) {
			parentJson = app.getPollingPointUIConfig().getJSONArray("tdzz");
			gddkServer = app.getConfig().getMapServerUrltdzz();
			layerindexlist = app.getConfig().getMapServerUrltdzzlist();
		}
		dialog = ProgressDialog.show(PollingTaskCreateActivity.this, "提示",
				"正在保存数据，请稍等...", true, false);
		String xcdsJson = pollingTask.getXcds();

		List<String> proIdList = new ArrayList<String>();
		if (xcdsJson != null && !"".equals(xcdsJson)) {
			JPoint[] jPoints = JSONHelper.parseArray(xcdsJson, JPoint.class);
			if (jPoints != null) {
				pollingTask.getItems().clear();
				for (int i = 0; i < jPoints.length; i++) {
					PollingPoint pp = new PollingPoint();
					String proId = jPoints[i].getProId();
					if (!StringUtil.isEmpey(proId)) {
						pp.setmOlId(proId);
						proIdList.add(proId);
					}
					pp.setmName(jPoints[i].getName());
					pp.setmIsChecked("否");
					pollingTask.getItems().add(pp);
				}
			}
		}
		if (proIdList.isEmpty()) {
			pollingTask.setType("1");
			savePolling(pollingTask);
		} else if (StringUtil.isEmpey(gddkServer)) {
			showMessage("巡查地图服务地址未配置，请先设置服务地址！");
		} else {

			StringBuilder sb = new StringBuilder();

			for (String string : proIdList) {
				sb.append(",").append("'").append(string).append("'");
			}

			String quotedIds = sb.substring(1);
			String queryfield = null;
			if (gddkServer == "") {
				dismissDialog();
			} else if (layerindexlist == "") {
				dismissDialog();
			} else {
				String[] layerlist;
				layerlist = layerindexlist.split(",");
				if (layerlist.length == 0) {
					app.showMessage(
							app.getMainActivity().getBaseContext(),
							"请配置巡查地图的图层索引，请检查配置参数!");
					dismissDialog();
				}
				try {
					if (parentJson != null) {
						JSONObject obj = (JSONObject) parentJson.get(0);
						if (obj != null && obj.has("proid")) {
							queryfield = obj.getString("proid");
						} else {
							queryfield = "PROID";
						}
					} else {
						queryfield = "PROID";
					}

				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendMessage(ProjectHelper.getMessage(0,
							"创建任务失败，请检查字段映射表，或者请联系管理员！"));
				}
				if (queryfield == null) {
					dismissDialog();
					handler.sendMessage(ProjectHelper.getMessage(0,
							"创建任务失败，请检查字段映射表，或者请联系管理员！"));
				} else {
					try {

						if (layerlist.length > 0) {
							for (String layeritem : layerlist) {
								String[] queryParams = {
										gddkServer.concat("/" + layeritem),
										queryfield + " in ( " + quotedIds + ")" };
								AsyncQueryTask ayncQuery = new AsyncQueryTask();
								ayncQuery.execute(queryParams);
							}
						} else {
							dismissDialog();
							handler.sendMessage(ProjectHelper.getMessage(0,
									"无法获取地图数据，请检查配置界面是否已配置图层索引"));
						}

					} catch (Exception e) {
						handler.sendMessage(ProjectHelper.getMessage(0,
								"无法获取地图数据或查询返回错误，创建任务失败！请联系管理员！"));
					}
				}
			}
		}
	}

	/**
	 * 巡查点图层ajax查询类
	 * 
	 */
	private class AsyncQueryTask2 extends
			AsyncTask<String, Void, FeatureSet> {

		/**
		 * Copied into every parsed attribute map under "dataSource", which composePollingPoints
		 * reads back as an Integer.
		 */
		private int dataSource;

		/**
		 * Layer description from doSaveTask; its "idField" keys the results and its "fields" names
		 * the attributes kept.
		 */
		private Map detail;

		/**
		 * 1-based position from doSaveTask, compared with Task_count to decide whether this
		 * callback saves the task.
		 */
		private int taskIndex;

		public void setDetail(Map detail) {
			this.detail = detail;
		}

		public void setDataSource(int dataSource) {
			this.dataSource = dataSource;
		}

		public void setTaskIndex(int taskIndex) {
			this.taskIndex = taskIndex;
		}
		
		@Override
		protected void onPreExecute() {
		}

		/**
		 * Expects the service URL first and the where clause second, and returns null if either is
		 * missing. The query asks for all fields plus geometry. A failed request is printed and
		 * also yields null, so onPostExecute still runs and the final-index check still happens.
		 */
		@Override
		protected FeatureSet doInBackground(String... queryParams) {

			if (queryParams == null || queryParams.length <= 1) {

				return null;
			}

			String url = queryParams[0];
			Query query = new Query();
			String whereClause = queryParams[1];
			query.setWhere(whereClause);
			query.setReturnGeometry(true);
			query.setOutFields(new String[] { "*" });
			QueryTask qtask = new QueryTask(url);
			FeatureSet rs = null;
			try {
				rs = qtask.execute(query);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return rs;
		}

		/**
		 * Runs on the UI thread. composePollingPoints is called even when parsing failed or found
		 * nothing, because a null or empty map is how the last query reports no data. It must run
		 * straight after parseFeatures, since that method just refilled propPointMaps with this
		 * result's polygons.
		 */
		@Override
		protected void onPostExecute(FeatureSet result) {
			Map<String, HashMap<String, Object>> props = null;
			try {
				props = parseFeatures(result);
			} catch (JSONException e) {
				showMessage("查询地图服务出错，请检查字段是否匹配或者服务是否正确：" + e.getMessage());
				e.printStackTrace();
			}

			composePollingPoints(props, taskIndex, detail);
		}

		/**
		 * Returns point id to attribute map, or null when there is no result or no detail. A
		 * feature whose id attribute is absent reuses the previous feature's id, or "" for the
		 * first. A repeated id keeps only the last feature's attributes and polygon.
		 */
		private Map<String, HashMap<String, Object>> parseFeatures(
				FeatureSet result) throws JSONException {
			propPointMaps.clear();
			if (result == null)
				return null;

			if (detail == null) {
				return null;
			}

			// 巡查点图层数据
			Graphic[] graphics = result.getGraphics();

			Map<String, HashMap<String, Object>> maps = new HashMap<String, HashMap<String, Object>>();
			String PROID = "";

			String[] outFields = getFields();
			String idFieldKey = detail.get("idField").toString();

			// 查询点图层
			if (graphics != null && graphics.length > 0) {
				for (Graphic graphic : graphics) {
					if (graphic == null)
						continue;

					if (graphic.getAttributes().containsKey(idFieldKey)) {
						PROID = graphic.getAttributeValue(idFieldKey)
								.toString();
					}

					HashMap<String, Object> po = new HashMap<String, Object>();
					// Each map gets the data-source id as an Integer, next to the layer's string
					// attributes.
					po.put("dataSource", dataSource);// 手动添加数据源

					// Only fields named in the layer config are copied. A null value is stored as
					// "", and a field missing from the feature is left out. For fields [NAME,
					// AREA] with AREA null, po becomes {dataSource, NAME: its text, AREA: ""}.
					for (int index = 0; index < outFields.length; index++) {

						String key = outFields[index];
						if (graphic.getAttributes().containsKey(key)) {
							Object value = graphic.getAttributeValue(key);
							String strValue = "";
							if (value != null) {
								strValue = value.toString();
							}
							po.put(key, strValue);
						}
					}

					maps.put(PROID, po);
					Polygon polygon = null;
					try {
						Geometry geo = graphic.getGeometry();
						if (geo != null && geo instanceof Polygon) {
							polygon = (Polygon) geo;
						}
					} catch (Exception ex) {

					}
					;
					propPointMaps.put(PROID, polygon);
				}

			}

			return maps;
		}

		/**
		 * Joins the configured field names with commas, trims the last comma, then splits. For
		 * names A and B: "A,B," becomes "A,B", then [A, B]. The fields list must hold at least one
		 * entry, since the trim needs a comma to be present.
		 */
		private String[] getFields() {
			if (detail == null) {
				return null;
			}

			List<Map> fields = (List<Map>) detail.get("fields");
			String outFields = "";
			for (Map field : fields) {
				outFields += field.get("name") + ",";
			}

			return outFields.substring(0, outFields.lastIndexOf(","))
					.split(",");
		}

	}

	/**
	 * Merges the queried layer attributes and geometries into the task's
	 * polling points; the task is saved once the last query has returned.
	 */
	@SuppressWarnings("rawtypes")
	public void composePollingPoints(
			Map<String, HashMap<String, Object>> propMaps, int taskIndex,
			Map detail) {
		// An empty or missing result merges nothing. It only matters when it carries the final
		// index: then the task is saved if an earlier callback brought data, else the user is told
		// no base data was returned and the dialog is closed without saving.
		if (propMaps == null || propMaps.isEmpty()) {

			if (taskIndex == Task_count) {
				if (queryNoResult) {
					handler.sendMessage(ProjectHelper.getMessage(0,
							"无法创建任务：查询地图服务返回为空，无法获取基础数据！请联系管理员！"));
					dismissDialog();
				} else {
					savePolling(pollingTask);
				}
			}

			return;
		}
		queryNoResult = false;
		HashMap<String, Object> prop = null;
		List<PollingPoint> list = pollingTask.getItems();
		for (int i = 0; i < list.size(); i++) {
			PollingPoint point = list.get(i);
			// Points are matched by the id set from their proId. Points not in this result keep
			// whatever an earlier callback gave them.
			if (propMaps.containsKey(point.getmOlId())) {
				prop = propMaps.get(point.getmOlId());
				// The id is unboxed from the "dataSource" entry that AsyncQueryTask2 adds to every
				// map it builds.
				int dataSource = (Integer) prop.get("dataSource");
				point.setProperties(prop);

				point.setmDataSource(dataSource);
				point.setDetail(detail);
				point.setmPollingType(String.valueOf(pollingTask.getInspectType()));

				// The polygon comes from propPointMaps, which holds only this callback's result.
				// Points without a polygon keep their attributes but get no centre or outline.
				if (propPointMaps.get(point.getmOlId()) != null) {
					Polygon polygon = propPointMaps.get(point.getmOlId());
					Envelope env = new Envelope();
					polygon.queryEnvelope(env);
					// The centre is the middle of the polygon's bounding box, written as "x,y".
					// For a box from (0,0) to (10,4) it is "5.0,2.0".
					point.setmPoint(env.getCenterX() + "," + env.getCenterY());
					// The outline keeps every vertex of the polygon in order, each written as
					// "x,y", across all of its parts.
					String[] sketchArray = new String[polygon.getPointCount()];
					for (int j = 0; j < polygon.getPointCount(); j++) {
						Point tmp = polygon.getPoint(j);
						sketchArray[j] = tmp.getX() + "," + tmp.getY();
					}
					try {
						point.setSketchArray(sketchArray);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}

		// The save waits for the index match, not for the other queries to finish, so data from a
		// query that returns after this one is not in the saved task.
		if (taskIndex == Task_count) {
			savePolling(pollingTask);
		}
	}

	/**
	 * PollingDao.savePolling reports success as a boolean. On success the view screen opens and
	 * this one finishes; on failure the user stays on the form. Both outcomes send message code 1,
	 * and the dialog is closed either way.
	 */
	private void savePolling(PollingTask pollingTask) {
		boolean flag = false;
		flag = PollingDao.savePolling(pollingTask);
		if (flag) {
			handler.sendMessage(ProjectHelper.getMessage(1, "保存数据成保功!"));
			viewPolling(pollingTask);
		} else {
			handler.sendMessage(ProjectHelper.getMessage(1, "保存数据成失败!"));
		}
		dismissDialog();
	}

	private void dismissDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * The spinner's selected item is one of the main activity's inspect-type maps, and its "type"
	 * entry must be an Integer. That inspection type later chooses the data sources in doSaveTask
	 * and is copied to each matched point. The start time is the moment of saving, and the status
	 * is NotExecute.
	 */
	private PollingTask getPollingTaskFromUI() {
		pollingTask.setName(editPollingName.getText().toString());
		Date date = new Date();
		pollingTask.setStartTime(DateUtil.getDateString(date));
		pollingTask.setStatus(PollingStates.NotExecute.getValue());
		pollingTask.setInspectType((Integer) ((Map)this.spinerPollingType.getSelectedItem()).get("type"));
		pollingTask.setLocal(true);
		return pollingTask;
	}

}
