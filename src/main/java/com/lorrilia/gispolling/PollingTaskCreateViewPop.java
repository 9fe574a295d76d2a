/*
 * Builds a polling task from a form and saves it, first adding to the task's points the attributes
 * and shapes fetched from map query services. setPollingPlan seeds one shared task with a plan's
 * id, area and name, or with a new id and a timestamp name. The save button then copies the form
 * into that same task. With no point ids in the area the task is saved at once; otherwise one
 * AsyncQueryTask2 runs per matching data-source entry, and composePollingPoints merges each result
 * into the task's points. The query whose index equals Task_count triggers the final save or an
 * error message.
 */
package com.lorrilia.gispolling;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import com.lorrilia.gispolling.core.JPoint;
import com.lorrilia.gispolling.core.MessageHandler;
import com.lorrilia.gispolling.core.PollingStates;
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
import com.esri.core.map.Graphic;
import com.esri.core.tasks.ags.query.Query;
import com.esri.core.tasks.ags.query.QueryTask;
import com.syvatec.dao.PollingDao;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.dalnono.leas.entity.PollingPlan;
import org.dalnono.leas.entity.PollingPoint;
import org.dalnono.leas.entity.PollingTask;

/**
 * The view shows the creation form and handles its own save clicks; setPollingPlan must be called
 * before a save so the task has an id and a name.
 */
public class PollingTaskCreateViewPop extends LinearLayout implements
		android.view.View.OnClickListener {
	private Button btnSave = null;
	private EditText editPollingName = null;
	
	private PollingTaskListPopView pollingTaskListPopView = null;
	/**
	 * The single task object that is filled in turn by setPollingPlan, getPollingTaskFromUI,
	 * doSaveTask and the query callbacks, and that is finally saved.
	 */
	private PollingTask pollingTask = null;
	private com.lorrilia.gispolling.core.MessageHandler handler = null;
	private ArrayAdapter adapter_PollingTypes  = null;
	private Spinner spinerPollingType = null;
	private ProgressDialog dialog = null;
	private SimpleAdapter inspectAdapter = null;
	private PollingPlan pollingPlan = null;

	protected GisApplication app = GisApplication.getCurrent();
	/**
	 * Maps proId to the polygon of that feature, taken from the most recent parsed query result; a
	 * null value means the feature had no polygon geometry.
	 */
	private Map<String, Polygon> propPointMaps = new HashMap();
	private boolean queryNoResult = true;    //查询的结果是否都为空
	private int Task_count=0;//底图数据集查询任务总数

	public PollingTaskCreateViewPop(Context context) {
		super(context);
		create();
	}

	public PollingTaskCreateViewPop(Context context, AttributeSet attrs) {
		super(context, attrs);
		create();
	}

	public com.lorrilia.gispolling.PollingTaskListPopView getPollingTaskListPopView() {
		return pollingTaskListPopView;
	}

	public void setPollingTaskListPopView(
			PollingTaskListPopView pollingTaskListPopView) {
		this.pollingTaskListPopView = pollingTaskListPopView;
	}

	/*
	 * create context UI
	 * 
	 * @return void
	 */
	private void create() {
		// The button, name field and spinner are looked up here, so they exist before
		// setPollingPlan or onClick use them.
		inflate(getContext(), R.layout.polling_task_create_pop, this);
		handler = new com.lorrilia.gispolling.core.MessageHandler(getContext());
		btnSave = (Button) findViewById(R.id.btn_polling_save);
		btnSave.setOnClickListener(this);
		
		editPollingName = (EditText) findViewById(R.id.editPollingName);
		
		spinerPollingType = (Spinner) findViewById(R.id.spiner_polling_type);
		// If the main activity or its inspect types cannot be read, the exception is swallowed and
		// the spinner is left without an adapter.
		try {
			inspectAdapter = new SimpleAdapter(getContext(), app.getMainActivity()
					.getInspectTypes(), R.layout.simple_spiner_item,
					new String[] { "label" }, new int[] { R.id.spiner_txt_item });
			spinerPollingType.setAdapter(inspectAdapter);
		} catch (Exception e) {
		} 
		
		pollingTask = new PollingTask();
	}

	public void setPollingPlan(PollingPlan pollingPlan) {
		this.pollingPlan = pollingPlan;
		// A plan supplies the id and the patrol area, and the spinner is preselected to the plan's
		// inspect type.
		if (pollingPlan != null) {
			pollingTask.setOlId(pollingPlan.getmOlId());
			pollingTask.setXcds(pollingPlan.getmXcds());
			UUIDUtil.setInspectTypeSpinnerItemSelectedByValue(this.spinerPollingType, this.pollingPlan.getmInspectType());
			if(!StringUtil.isEmpey(pollingPlan.getmName())){
				pollingTask.setName(pollingPlan.getmName());
			}else{
				pollingTask.setName("任务名称");
			}
		} else {
			// Without a plan the task gets a fresh id and a name of the current time to the hour,
			// which the user can edit before saving.
			pollingTask.setOlId(UUIDUtil.NextUUID());
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日 HH时");
			Date curDate = new Date(System.currentTimeMillis());
			String dateText = formatter.format(curDate);
			pollingTask.setName(dateText);
		}
		initUI();
	}

	private void initUI() {
		editPollingName.setText(pollingTask.getName());
	}

	public PollingPlan getPollingPlan() {
		return pollingPlan;
	}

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


	private void createPolling() throws JSONException {
		if (validate()) {
			PollingTask pollingTask=getPollingTaskFromUI();
			doSaveTask(pollingTask);
			// The plan is disabled and saved as soon as doSaveTask returns, which can be before
			// the asynchronous queries finish and the task itself is saved.
			if (pollingPlan != null) {
				pollingPlan.setPlanEnable(false);
				pollingPlan.save();
			}
		}
	}

	private boolean validate() {

		return true;
	}

	private PollingTask getPollingTaskFromUI() {

		pollingTask.setName(editPollingName.getText().toString());
		Date date = new Date();
		pollingTask.setStartTime(DateUtil.getDateString(date));
		pollingTask.setStatus(PollingStates.NotExecute.getValue());

		// The selected item is one of the inspect-type maps; its "type" value is cast to Integer,
		// and with no selection the map is null.
		Map map = (Map) spinerPollingType.getSelectedItem();
		pollingTask.setInspectType((Integer) map.get("type"));
		
		pollingTask.setLocal(true);
		return this.pollingTask;
	}

	/*
	 * 
	 * @param PollingTask
	 *            pollingTask
	 * 
	 * @return void
	 */
	private void doSaveTask(final PollingTask pollingTask) {
		if (pollingTask == null) {
			return;
		}
		// ds holds maps keyed by data-source number, each giving that source's detail; dataSources
		// lists the source numbers for this inspect type.
		final List<Map> ds = app.getMainActivity().getPMM().getDataSourceByType(pollingTask.getInspectType());
		
		final List<Integer> dataSources = app.getMainActivity().getPMM().getDsByType(pollingTask.getInspectType());
		
		// 显示进度条
		dialog = ProgressDialog.show(getContext(), "提示", "正在保存数据，请稍等...",
				true, false);

		List<String> PROIDs = new ArrayList();
		// 巡查范围 (the plan's xcds) become the task's points, looked up below by their proId
		JPoint[] jPoints = JSONHelper.parseArray(pollingTask.getXcds(), JPoint.class);
		// A null or unparsable area yields no items, and points without a proId are kept as items
		// but are not queried.
		for (int i = 0; jPoints != null && i < jPoints.length; i++) {
			PollingPoint pp = new PollingPoint();
			pp.setmOlId(jPoints[i].getProId());
			pp.setmName(jPoints[i].getName());
			pp.setmIsChecked("否");
			pollingTask.getItems().add(pp);
			if (!StringUtil.isEmpey(jPoints[i].getProId())) {
				PROIDs.add(jPoints[i].getProId());
			}
		}

		// With no ids to look up, the task is saved straight away with type "1".
		if (PROIDs.isEmpty()) {
			// 如果巡查范围为空，则使用全图，执行 全图巡查
			pollingTask.setType("1");
			savePolling(pollingTask);

		} else {
			//如果巡查范围不为空，
			if(dataSources==null||dataSources.size()==0){
				//没有数据集，返回终止任务
				dismissDialog();
			}else{
				// Completion is detected by matching counter against ds.size(). For example, if ds
				// has 3 maps and dataSources is [5,7], with 5 found in two maps and 7 in one, the
				// queries get indexes 1, 2 and 3, and index 3 triggers the save.
				Task_count=ds.size();//去权限基础数据图层集合长度
				int counter=0;//初始化遍历所有图层的计数器
				for (Integer integer : dataSources) {
					int dataSource = integer;
					for (Map m : ds) {
						if (m.containsKey(dataSource)) {
							Map detail = (Map) m.get(dataSource);
							counter++;
							queryPoint(pollingTask, detail, dataSource, PROIDs,counter);
						}
					}
				}
			}
		}
	}

	/**
	 * Shows a success or failure message and always closes the progress dialog; the task list is
	 * shown only on success.
	 */
	private void savePolling(PollingTask pollingTask) {
		boolean flag = PollingDao.savePolling(pollingTask);
		if (flag) {
			handler.sendMessage(ProjectHelper.getMessage(
					1, "保存数据成保功!"));
			viewPolling(pollingTask);
		} else {
			handler.sendMessage(ProjectHelper.getMessage(
					1, "保存数据成失败!"));
		}
		// 隐藏进度条
		dismissDialog();
	}

	private void dismissDialog() {
		// Guards against a dialog that was never shown or that is already closed.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	private void viewPolling(PollingTask p) {
		if(pollingTaskListPopView!=null){
			pollingTaskListPopView.showTask(p);
		}
	}

	//按idField字段值查询底图对应的数据集，结果由AsyncQueryTask2回传
	private void queryPoint(PollingTask pollingTask,
			Map detail, int dataSource, List<String> proIds,final int taskIndex) {
		StringBuilder sb = new StringBuilder();
		for (String proId : proIds) {
			sb.append(",").append("'").append(proId).append("'");
		}
		// proIds must be non-empty, since substring(1) on an empty builder throws; ["A","B"] gives
		// "'A','B'" and the where clause "idField in ( 'A','B' )".
		String quotedIds = sb.substring(1);
		String queryField = detail.get("idField").toString();
		String where = queryField +" in ( "+quotedIds+" )";
		String url = detail.get("serviceUrl").toString();
		
		AsyncQueryTask2 ayncQuery = new AsyncQueryTask2();
		ayncQuery.setDetail(detail);
		ayncQuery.setDataSource(dataSource);
		ayncQuery.setTaskIndex(taskIndex);
		ayncQuery.execute(url,where);
	}

	private class AsyncQueryTask2 extends
			AsyncTask<String, Void, FeatureSet> {

		private Map detail;
		private int dataSource;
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

		@Override
		protected FeatureSet doInBackground(String... params) {
			FeatureSet fs = null;
			// With fewer than two parameters, or when the query throws, the result is null and
			// onPostExecute treats it as an empty result.
			if (params != null && params.length > 1) {
				String url = params[0];
				Query query = new Query();
				String where = params[1];
				query.setWhere(where);
				query.setReturnGeometry(true);
				query.setOutFields(new String[]{"*"});
				QueryTask qTask = new QueryTask(url);
				try {
					fs = qTask.execute(query);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			return fs;
		}

		@Override
		protected void onPostExecute(FeatureSet result) {
			Map<String, HashMap<String, Object>> props=null;
			try {
				// If parsing fails, props stays null, so composePollingPoints still runs and
				// counts this query as finished.
				props = parseFeatures(result);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			composePollingPoints(props, this.taskIndex, this.detail);
		}

		/**
		 * Builds a map from each feature's id value to its output-field values (as strings, null
		 * becoming "") plus its data-source number. The shared polygon map is cleared first, so
		 * composePollingPoints must read it right after this call, as onPostExecute does on the
		 * main thread.
		 */
		private Map<String, HashMap<String, Object>> parseFeatures(FeatureSet result) throws JSONException {
			propPointMaps.clear();
			if(result==null||this.detail==null){
				return null;
			}
			Graphic[] features = result.getGraphics();
			Map<String, HashMap<String, Object>> maps = new HashMap<String, HashMap<String, Object>>();
			String PROID = "";
			String[] outFields = getFields();
			String idFieldKey = this.detail.get("idField").toString();
			if (features != null && features.length > 0) {
				for (Graphic feature : features) {
					if(feature==null){
						continue;
					}
					if (feature.getAttributes().containsKey(idFieldKey)) {
						// 获取要素属性字段信息
						PROID = feature.getAttributeValue(idFieldKey).toString();
					}
					HashMap<String, Object> po = new HashMap<String, Object>();
					po.put("dataSource", this.dataSource);//要素所属数据集
					for (int i = 0; i < outFields.length; i++) {
						String key = outFields[i];
						if (feature.getAttributes().containsKey(key)) {
							Object value = feature.getAttributeValue(key);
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
						Geometry geo = feature.getGeometry();
						if (geo != null && geo instanceof Polygon) {
							polygon = (Polygon) geo;
						}
					} catch (Exception e) {
					}
					// A null polygon is stored as well; composePollingPoints skips points whose
					// polygon is null.
					propPointMaps.put(PROID, polygon);
				}
			}

			return maps;

		}

		private String[] getFields() {
			if(this.detail==null){
				return null;
			}
			// Needs at least one entry in "fields". For names a and b the string is "a,b,", which
			// is trimmed to "a,b" and split into [a, b]; with no fields, lastIndexOf returns -1
			// and substring throws.
			List<Map> fields = (List<Map>) this.detail.get("fields");
			String fieldStr = "";
			for (Map map : fields) {
				fieldStr += map.get("name") + ",";
			}
			return fieldStr.substring(0, fieldStr.lastIndexOf(",")).split(",");
		}
	}

	
	
	//依据根据底图实体集合返回的PollingPoint集合,依据PolingType类型
	public void composePollingPoints(Map<String, HashMap<String, Object>> propMaps, int taskIndex, Map detail) {
		// A query with results marks the run as having data, so a later empty final query still
		// saves the task.
		if (propMaps != null && !propMaps.isEmpty()) {
			queryNoResult = false;
			List<PollingPoint> list = pollingTask.getItems();
			for (int i = 0; i < list.size(); i++) {
				PollingPoint point = list.get(i);

				// Points are matched to features by their proId; when a proId appears in several
				// data sources, the later query overwrites the earlier properties.
				if (propMaps.containsKey(point.getmOlId())) {
					HashMap<String, Object> prop = propMaps.get(point
							.getmOlId());
					int dataSource = (Integer) prop.get("dataSource");
					// 将底图包含的字段信息附加在pollingpoint的属性中，json串来保存
					// 巡查点放入中心点
					// 解析巡查范围
					point.setProperties(prop);
					point.setmDataSource(dataSource);
					point.setDetail(detail);
					point.setmPollingType(String.valueOf(this.pollingTask
							.getInspectType()));

					// 查询结果含polygon时，取其外包矩形中心点与各顶点
					if (this.propPointMaps.get(point.getmOlId()) != null) {
						Polygon polygon = this.propPointMaps.get(point.getmOlId());
						Envelope env = new Envelope();
						polygon.queryEnvelope(env);
						// The center of the polygon's bounding box becomes the point location as
						// "x,y", and every vertex is kept as an "x,y" string in order.
						point.setmPoint(env.getCenterX() + "," + env.getCenterY());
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
			// Only the query with the highest index saves, so all points must have been merged by
			// the time that result arrives.
			if (taskIndex == Task_count) {
				savePolling(this.pollingTask);
			}
		} else {
			if (taskIndex == Task_count) {
				// 存在零异地查询结果的情况，
				if (queryNoResult) {
					handler.sendMessage(ProjectHelper
							.getMessage(
									0,
									"无法创建任务：查询地图服务返回为空，无法获取基础数据！请联系管理员！"));
										
					dismissDialog();
				} else {
					savePolling(this.pollingTask);
				}
			}
		}
	}
}
