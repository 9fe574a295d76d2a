/*
 * Shows one polling task in a panel: its name, start time, inspect type, state and the list of its
 * polling points. Its buttons start or pause, edit or save, and delete or cancel the task.
 * SetViewContent is the entry point: from the task's state and end time it decides whether points
 * open in Edit or View mode, then fills the controls and loads the points from PollingDao. The
 * fields currentTask, curPollingPoint and actionType carry that result to the click handlers,
 * which read or change them. Starting, pausing and deleting go through the main activity's current
 * task, and a point click opens PollingPointActivity.
 */
package com.lorrilia.gispolling;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrilia.gispolling.core.PollingStates;
import com.lorrilia.gispolling.util.JSONHelper;
import com.lorrilia.gispolling.util.UIStateManager;
import com.lorrilia.gispolling.util.UUIDUtil;
import com.syvatec.dao.PollingDao;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dalnono.leas.entity.PollingPoint;
import org.dalnono.leas.entity.PollingTask;

public class PollingTaskViewPop extends LinearLayout implements View.OnClickListener {

	private RelativeLayout btnGroup;

	private Button startBtn;
	private Button editBtn;
	private Button deleteBtn;

	private EditText editPollingName;
	private TextView txvPollingCreatetime;
	private Spinner spinerPollingType;
	private Button btnViewXCDs;
	private TextView txvPollingState;
	private ListView listViewPoint;

	private SimpleAdapter adapterPoint;
	private SimpleAdapter adapter_PollingTypes;

	/**
	 * Mode handed to PollingPointActivity when a point is opened. It starts as View;
	 * SetViewContent and doEdit may switch it to Edit, and a successful save or a cancel set it
	 * back to View.
	 */
	private PollingPointActivity.PointPageActionType actionType = PollingPointActivity.PointPageActionType.View;

	protected GisApplication app = GisApplication.getCurrent();

	private PollingTaskListPopView pollingTaskListPopView;
	
	/**
	 * Task currently displayed; set by setPollingTaskToUI and read by save, delete and start.
	 */
	private PollingTask currentTask;

	/**
	 * Points of the displayed task. The row click handler indexes this list by row position, so it
	 * must stay in the same order as the adapter rows built from it.
	 */
	private List<PollingPoint> curPollingPoint = new ArrayList<PollingPoint>();

	private PollingStates curPollingState;

	private ProgressDialog progressDialog;
	
	private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public PollingTaskViewPop(Context context) {
		super(context);
		onCreate();
	}

	public PollingTaskViewPop(Context context, AttributeSet attr) {
		super(context, attr);

		onCreate();
	}

	private List<Map<String, Object>> pointList = new ArrayList<Map<String, Object>>();

	/**
	 * Runs from both constructors. The spinner is filled from the main activity's inspect types,
	 * so GisApplication must already hold a main activity when this view is built. Each spinner
	 * row shows its "label" entry.
	 */
	protected void onCreate() {

		inflate(getContext(), R.layout.polling_task_view_pop,
				this);

		btnGroup = (RelativeLayout) findViewById(R.id.btn_group);

		startBtn = (Button) findViewById(R.id.task_start);
		editBtn = (Button) findViewById(R.id.task_edit);
		deleteBtn = (Button) findViewById(R.id.task_delete);

		startBtn.setOnClickListener(this);
		editBtn.setOnClickListener(this);
		deleteBtn.setOnClickListener(this);

		editPollingName = (EditText) findViewById(R.id.edit_PollingName);
		txvPollingCreatetime = (TextView) findViewById(R.id.txv_polling_createtime);
		spinerPollingType = (Spinner) findViewById(R.id.spiner_polling_type);

		adapter_PollingTypes = new SimpleAdapter(this.getContext(), app
				.getMainActivity().getInspectTypes(),
				R.layout.simple_spiner_item, new String[] { "label" },
				new int[] { R.id.spiner_txt_item });

		spinerPollingType.setAdapter(adapter_PollingTypes);

		btnViewXCDs = (Button) findViewById(R.id.btnViewXCDs);
		btnViewXCDs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		txvPollingState = (TextView) findViewById(R.id.txv_polling_state);

		listViewPoint = (ListView) findViewById(R.id.lv_identify);
		listViewPoint.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				HashMap<?, ?> map = (HashMap<?, ?>) parent.getItemAtPosition(position);

				// 查看巡查点内容
				viewPollingPoint(curPollingPoint.get(position));
			}

		});

	}

	/**
	 * Does nothing for null. Otherwise it sets the start button label, the point-page mode and
	 * button visibility, fills the fields, and then loads the points.
	 */
	public void SetViewContent(PollingTask po) {

		if (po != null) {

			PollingTask pollingTask = po;

			PollingTask running = app.getMainActivity().getCurrentTask();
			// The start button becomes a pause button only when this task is the main activity's
			// current task and that task's status is Executing.
			if (running != null && po.getId() == running.getId()
					&& running.getStatus() == PollingStates.Executing.getValue()) {
				startBtn.setText("暂停");
			}
			curPollingState = PollingStates.valueOf(pollingTask.getStatus());

			// 结束七天内且未上报的巡查任务允许修改。
			String taskEndTime = pollingTask.getEndTime();
			boolean isInWeek = false;
			try {
				Date endDate = df.parse(taskEndTime);
				Date now = new Date();
				// Seven days is 604,800,000 ms, which still fits in an int. An end time in the
				// future gives a negative difference and counts as within the week. An end time
				// that fails to parse leaves isInWeek false.
				if (now.getTime() - endDate.getTime() <= 60*60*24*7*1000) {
					isInWeek = true;
				} else {
					isInWeek = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Example: an Executing task that ended three days ago switches to Edit. A Reported
			// task, or one that ended eight days ago, keeps the current mode.
			if (curPollingState != PollingStates.Reported && isInWeek
					&& (curPollingState != PollingStates.CompleteUnReport)) {
				actionType = PollingPointActivity.PointPageActionType.Edit;
			}

			// Completed but unreported tasks hide start, edit and delete entirely.
			if (curPollingState == PollingStates.CompleteUnReport) {
				btnGroup.setVisibility(View.GONE);
			} else {
				btnGroup.setVisibility(View.VISIBLE);
			}

			setPollingTaskToUI(pollingTask);
			
			findPollingPointById(po.getId());

		}
	}

	/**
	 * Loads the points from PollingDao, turns them into adapter rows and shows them, replacing any
	 * earlier list.
	 */
	private void findPollingPointById(long poId) {
		curPollingPoint = PollingDao.findPollingPoint(poId);
		pointList = JSONHelper.convertPointListToMap(curPollingPoint);
		setPollingPointToUI(pointList);

	}

	private void setPollingPointToUI(List<Map<String, Object>> itemSource) {
		// Each row shows its "id" and "name" entries.
		adapterPoint = new SimpleAdapter(this.getContext(), itemSource,
				R.layout.item_point_pollingview, new String[] {
						"id",
						"name"
						},
				new int[] { 
						R.id.txt_Id, 
						R.id.txv_point_name });
		listViewPoint.setAdapter(adapterPoint);
	}

	private void setPollingTaskToUI(PollingTask pollingTask) {
		if (pollingTask != null) {
			currentTask = pollingTask;
			// Passing true makes name and type read-only, so every display starts locked until
			// doEdit unlocks them.
			setInputControlsState(true);

			editPollingName.setText(pollingTask.getName());
			txvPollingCreatetime.setText(pollingTask.getStartTime());

			// Selects the spinner entry whose value equals the task's inspect type as a string.
			UUIDUtil.setInspectTypeSpinnerItemSelectedByValue(spinerPollingType,
					String.valueOf(pollingTask.getInspectType()));

			txvPollingState.setText(PollingStates.valueOf(
					pollingTask.getStatus()).toDisString());
		}
	}

	private void setInputControlsState(boolean isReadonly) {
		UIStateManager.setViewReadonly(editPollingName, isReadonly);
		UIStateManager.setViewReadonly(spinerPollingType, isReadonly);
	}

	/**
	 * Passes only the point id and the mode name as extras.
	 */
	public void viewPollingPoint(PollingPoint pollingPoint) {
		Intent intent = new Intent(getContext(),
				PollingPointActivity.class);
		intent.putExtra("PollingPoint", pollingPoint.getId());
		intent.putExtra("actionType", actionType.toString());
		app.getMainActivity().startActivity(intent);
	}

	/**
	 * Each button has two roles, and the branch is chosen by its current label: start/pause,
	 * edit/save, delete/cancel. A label that matches neither literal does nothing, so the labels
	 * set in this class must keep these exact strings.
	 */
	@Override
	public void onClick(View v) {
		if (startBtn == v) {
			String btnTxt = startBtn.getText().toString();
			// 开始巡检
			if ("开始".equals(btnTxt)) {
				startTask();

			} else if ("暂停".equals(btnTxt)) {
				// 暂停巡检
				pauseTask();
			}
		} else if (editBtn == v) {
			String btnTxt = editBtn.getText().toString();
			if ("保存".equals(btnTxt)) {
				// 保存巡检任务
				saveTask();
			} else if ("编辑".equals(btnTxt)) {
				// 编辑巡检任务
				doEdit();
			}
		} else if (deleteBtn == v) {
			String btnTxt = deleteBtn.getText().toString();
			if ("取消".equals(btnTxt)) {
				// 取消编辑
				doCancel();
			} else if ("删除".equals(btnTxt)) {
				// 删除巡检任务
				doDelete();
			}
		}
	}

	/**
	 * 暂停当前任务
	 */
	private void pauseTask() {
		// Hands the pause to the main activity and flips the label back, so the next click starts
		// the task again.
		app.getMainActivity().pauseCurrentTask();
		startBtn.setText("开始");
	}

	private boolean validate() {
		String name = editPollingName.getText().toString();
		// Whitespace-only names are rejected, and saveTask then returns without a message.
		if (name.trim().equals("")) {
			return false;
		}
		return true;

	}

	private void saveTask() {
		if (validate()) {
			// The dialog is shown, the fields are copied into currentTask, and editPollingTask
			// dismisses the dialog before calling the DAO.
			progressDialog = ProgressDialog.show(this.getContext(), "提示",
					"巡查任务正在更新，请稍等...");
			// 提交编辑后的数据。
			getPollingTaskFromUI();
			editPollingTask();
		}
	}

	private void getPollingTaskFromUI() {
		// 只改了巡检任务名称和类型
		if (currentTask != null) {
			currentTask.setName(editPollingName.getText().toString());
			// The spinner item is an inspect-type map; its "type" is the value the view shows.
			currentTask.setInspectType((Integer) ((Map) spinerPollingType.getSelectedItem()).get("type"));
		}
	}

	/**
	 * Returns the DAO result. On success the fields are locked again and points open in View mode.
	 * On failure the fields stay editable and the mode is unchanged.
	 */
	private boolean editPollingTask() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		boolean flag = PollingDao.updatePolling(currentTask);
		if (flag) {

			setInputControlsState(true);
			actionType = PollingPointActivity.PointPageActionType.View;
			return true;

		} else {
			return false;
		}
	}

	/**
	 * Switches the edit and delete buttons to save and cancel, unlocks name and type, and lets
	 * points open in Edit mode.
	 */
	private void doEdit() {
		editBtn.setText("保存");
		deleteBtn.setText("取消");

		setInputControlsState(false);

		actionType = PollingPointActivity.PointPageActionType.Edit;
	}

	/**
	 * Restores the edit and delete labels, locks the fields and returns to View mode.
	 */
	private void doCancel() {
		editBtn.setText("编辑");
		deleteBtn.setText("删除");
		actionType = PollingPointActivity.PointPageActionType.View;
		setInputControlsState(true);
	}

	private void doDelete() {

		// Deletion happens only after the user confirms; the negative button just closes the
		// dialog.
		new AlertDialog.Builder(this.getContext()).setTitle("提示")
				.setMessage("是否删除任务？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteLocalTask();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();

	}

	private void deleteLocalTask() {
		// If the task being deleted is the one the main activity holds, it is paused and cleared
		// first. An exception while clearing is printed, and deletion still goes ahead.
		if(app.getMainActivity().getCurrentTask() != null && currentTask.getId() == app.getMainActivity().getCurrentTask().getId()){
			app.getMainActivity().pauseCurrentTask();
			try {
				app.getMainActivity().setCurrentTask(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		boolean flag = PollingDao.deletePolling(currentTask);
		// On success the owning list view, when one is attached, reloads its content.
		if (flag) {
			Toast.makeText(this.getContext(), "删除成功!", Toast.LENGTH_SHORT)
					.show();
			if (pollingTaskListPopView != null) {
				pollingTaskListPopView.showListContent();
			}
		} else {
			Toast.makeText(this.getContext(), "删除失败!", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Makes the displayed task the main activity's current task, records StartCurrentTask as the
	 * resume action, then starts it.
	 */
	public void startTask() {
		MainActivity mainActivity = app.getMainActivity();

		try {
			mainActivity.setCurrentTask(currentTask);
			mainActivity.setActivityResume(MainActivity.ActivityResume.StartCurrentTask);
			mainActivity.startCurrentTask();

			// Reached only if none of the calls above threw, so the label shows pause only after a
			// successful start.
			startBtn.setText("暂停");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public PollingTaskListPopView getPollingTaskListPopView() {
		return pollingTaskListPopView;
	}

	public void setPollingTaskListPopView(
			PollingTaskListPopView pollingTaskListPopView) {
		this.pollingTaskListPopView = pollingTaskListPopView;
	}

}
