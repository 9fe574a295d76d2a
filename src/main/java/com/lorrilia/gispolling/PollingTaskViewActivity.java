/*
 * Shows one stored polling task, looked up by the id passed in the launching intent: its name,
 * start time, inspect type, state and polling points. From action-bar items the user can start,
 * edit, save or delete the task. onCreate loads the task through PollingDao and decides whether
 * point pages open in view or edit mode. onResume reloads the points each time the screen returns,
 * so changes made in a point page show up. The menu handler switches between an execute group
 * (start, edit, delete) and a save group (save, cancel), and the shared actionType is passed to
 * each point page it opens.
 */
package com.lorrilia.gispolling;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorrilia.gispolling.core.PollingStates;
import com.lorrilia.gispolling.logic.PollingManager;
import com.lorrilia.gispolling.logic.PollingPointManager;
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

public class PollingTaskViewActivity extends BaseActivity implements MenuItem.OnMenuItemClickListener {

	private EditText editPollingName;
	private TextView txvPollingCreatetime;
	private Spinner spinerPollingType;
	private Button btnViewXCDs;
	private ListView listViewPoint;
	private SimpleAdapter adapter_PollingTypes;
	/**
	 * Rows for the point list adapter, one map per point with "id" and "name" keys; each reload
	 * replaces the list rather than appending to it.
	 */
	private List<Map<String, Object>> pointList = new ArrayList<Map<String, Object>>();
	/**
	 * Set only by setPollingTaskToUI; stays null when the intent had no extras or the DAO returned
	 * no PollingTask, and then onResume loads no points.
	 */
	private PollingTask currentTask;
	private String activityPage = null;
	private PollingManager pollingManager;
	private PollingPointManager pointManager;
	private SimpleAdapter adapterPoint;
	private ProgressDialog progressDialog;
	private TextView txvPollingState;

	/**
	 * Parsed from the task's status string in onCreate; it is null when no task was loaded, and
	 * the menu then shows the execute group.
	 */
	private PollingStates curPollingState;

	private MenuItem mi_polling_start;
	private MenuItem mi_polling_edit;
	private MenuItem mi_polling_delete;
	private MenuItem mi_polling_save;
	private MenuItem mi_polling_cancel;
	private static final String TAG = "PollingTaskViewActivity";

	/**
	 * Kept in the same order as pointList, so a list position can index it directly.
	 */
	private List<PollingPoint> curPollingPoint = new ArrayList<PollingPoint>();

	/**
	 * Chooses which action-bar items are visible: Excute shows start, edit and delete; Save shows
	 * save and cancel; None hides all five.
	 */
	public static enum ActionBarType {
		Excute, Save, None
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_polling_task_view);

		editPollingName = (EditText) findViewById(R.id.edit_PollingName);
		txvPollingCreatetime = (TextView) findViewById(R.id.txv_polling_createtime);
		spinerPollingType = (Spinner) findViewById(R.id.spiner_polling_type);
		// Spinner rows come from the main activity's inspect types; only "label" is displayed, but
		// getPollingTaskFromUI also reads each row's "type" value.
		adapter_PollingTypes = new SimpleAdapter(PollingTaskViewActivity.this,
				app.getMainActivity().getInspectTypes(),
				R.layout.simple_spiner_item, new String[] { "label" },
				new int[] { R.id.spiner_txt_item });
		spinerPollingType.setAdapter(adapter_PollingTypes);

		btnViewXCDs = (Button) findViewById(R.id.btnViewXCDs);
		btnViewXCDs.setOnClickListener(new View.OnClickListener() { // 查看巡查点

					@Override
					public void onClick(View v) {

					}
				});

		txvPollingState = (TextView) findViewById(R.id.txv_polling_state);

		listViewPoint = (ListView) findViewById(R.id.lv_identify);
		listViewPoint
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						HashMap map = (HashMap) parent
								.getItemAtPosition(position);
						
						// The point is taken by position from curPollingPoint, not from the
						// clicked row map, which relies on both lists being filled together in
						// findPollingPointById.
						viewPollingPoint(curPollingPoint.get(position));
					}
				});

		pollingManager = new PollingManager(this);
		pointManager = new PollingPointManager(this);

		// Binds an empty list first so the ListView has an adapter before onResume loads the real
		// points.
		setPollingPointToUI(pointList);

		if (getIntent().getExtras() != null) {
			// getLong returns 0 when the key is absent, so a missing id is looked up as "0".
			long id = getIntent().getExtras().getLong("tb_polling");
			Object obj = PollingDao.findPolling(String.valueOf(id));

			if (obj == null || !(obj instanceof PollingTask)) {
				showMessage("无法获取传递的数据对象。");
			} else {
				PollingTask pollingTask = (PollingTask) obj;
				// valueOf throws IllegalArgumentException if the stored status is not the name of
				// an enum constant.
				this.curPollingState = PollingStates.valueOf(pollingTask
						.getStatus());
				String taskEndTime = pollingTask.getEndTime();
				boolean isInWeek = false;
				try {
					// If the end time is null or does not match the pattern, parsing throws, the
					// trace is printed and isInWeek stays false, so points open in view mode.
					Date endDate = df.parse(taskEndTime);

					Date now = new Date();
					// The window is 604,800,000 ms. An end time three days ago gives about
					// 259,200,000 ms and counts as within the week; a future end time gives a
					// negative difference and also counts.
					if (now.getTime() - endDate.getTime() <= 7 * 24 * 3600
							* 1000) {
						isInWeek = true;
					} else {
						isInWeek = false;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				// Point pages open in edit mode only for tasks that are neither reported nor
				// completed-unreported and that ended within that week; otherwise actionType keeps
				// its View default.
				if (this.curPollingState != PollingStates.Reported && isInWeek
						&& this.curPollingState != PollingStates.CompleteUnReport) {
					actionType = PollingPointActivity.PointPageActionType.Edit;
				}
				setPollingTaskToUI(pollingTask);
			}

			activityPage = getIntent().getExtras().getString("ACTIVITY_PAGE");
		} else {
			this.showMessage("无法获取传递的数据对象。");
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// All five items share the id Menu.FIRST and differ only in order, so onMenuItemClick
		// tells them apart by object identity.
		mi_polling_start = menu.add(0, Menu.FIRST, 0, "启动");
		mi_polling_start.setIcon(R.drawable.ico_polling_start);

		mi_polling_edit = menu.add(0, Menu.FIRST, 1, "编辑");
		mi_polling_edit.setIcon(R.drawable.ico_polling_edit);

		mi_polling_delete = menu.add(0, Menu.FIRST, 2, "删除");
		mi_polling_delete.setIcon(R.drawable.ico_polling_delete);

		mi_polling_save = menu.add(0, Menu.FIRST, 3, "保存");
		mi_polling_save.setIcon(R.drawable.ico_select_confirm);

		mi_polling_cancel = menu.add(0, Menu.FIRST, 4, "取消");
		mi_polling_cancel.setIcon(R.drawable.ico_select_cancel);

		mi_polling_start.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		mi_polling_edit.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		mi_polling_delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		mi_polling_save.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		mi_polling_cancel.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		mi_polling_save.setVisible(false);
		mi_polling_cancel.setVisible(false);

		mi_polling_start.setOnMenuItemClickListener(this);
		mi_polling_edit.setOnMenuItemClickListener(this);
		mi_polling_delete.setOnMenuItemClickListener(this);
		mi_polling_save.setOnMenuItemClickListener(this);
		mi_polling_cancel.setOnMenuItemClickListener(this);

		// Completed but unreported tasks get no actions at all; every other state, including null,
		// starts in the execute group.
		if (curPollingState == PollingStates.CompleteUnReport) {
			setActionBarState(ActionBarType.None);
		} else {
			setActionBarState(ActionBarType.Excute);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.v(TAG, "onResume " + toString());
		// Runs on every resume, including the first one after onCreate, so the point list is
		// filled here and refreshed after returning from a point page.
		if (this.currentTask != null) {
			findPollingPointById(currentTask.getId());
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes this activity directly instead of passing the key to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void startTask() {
		// Hands the task to the main activity, relaunches it through its own stored intent with
		// StartCurrentTask set, then closes this screen; any exception is logged and its message
		// shown.
		MainActivity mainActivity = app.getMainActivity();
		try {
			mainActivity.setCurrentTask(currentTask);
			mainActivity
					.setActivityResume(MainActivity.ActivityResume.StartCurrentTask);
			Intent intent = mainActivity.getIntent();
			startActivity(intent);
			this.finish();
		} catch (Exception e) {
			Log.v(TAG, e.getMessage());
			e.printStackTrace();
			showMessage(e.getMessage());
		}
	}

	public void deleteTask() {

		// Deletion happens only after the user confirms; the negative button just dismisses the
		// dialog.
		new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage("是否删除任务？")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								deleteLocalTask();
							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();

	}

	private void toTaskListActivity() {
		Intent intent = new Intent(this, PollingTaskListActivity.class);
		startActivity(intent);
		this.finish();
	}

	private void deleteLocalTask() {
		// On success the screen closes without refreshing the task list, which is why the message
		// asks the user to refresh it.
		boolean flag = PollingDao.deletePolling(currentTask);
		if (flag) {
			showMessage("已删除,请刷新任务列表!");
			this.finish();
		} else {
			showMessage("删除失败！");
		}

	}

	/**
	 * Parses the task end time in onCreate, so its pattern must match how end times are stored.
	 */
	private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Sent to each point page as its name string; onCreate, edit, save and cancel switch it
	 * between View and Edit.
	 */
	private PollingPointActivity.PointPageActionType actionType = PollingPointActivity.PointPageActionType.View;

	public void viewPollingPoint(PollingPoint pollingPoint) {
		Intent intent = new Intent(this, PollingPointActivity.class);

		// The intent carries only the point id and the mode name, not the point object.
		intent.putExtra("PollingPoint", pollingPoint.getId());

		intent.putExtra("actionType", actionType.toString());

		startActivity(intent);
	}

	private void setPollingTaskToUI(PollingTask pollingTask) {
		if (pollingTask != null) {
			// currentTask set here is what save, delete, start and the point reload all use
			// afterwards; the controls start read-only.
			currentTask = pollingTask;
			setInputControlsState(true);
			editPollingName.setText(pollingTask.getName());
			txvPollingCreatetime.setText(pollingTask.getStartTime());
			UUIDUtil.setInspectTypeSpinnerItemSelectedByValue(
					spinerPollingType,
					String.valueOf(pollingTask.getInspectType()));
			txvPollingState.setText(PollingStates.valueOf(
					pollingTask.getStatus()).toDisString());
		}
	}

	private void findPollingPointById(long poId) {
		// Both lists are replaced together so ListView positions keep matching curPollingPoint.
		this.curPollingPoint = PollingDao.findPollingPoint(poId);

		pointList = JSONHelper.convertPointListToMap(curPollingPoint);

		setPollingPointToUI(pointList);
	}

	private void setPollingPointToUI(List<Map<String, Object>> itemSource) {
		// A new adapter is built on each call, so rebinding replaces whatever rows were shown
		// before.
		adapterPoint = new SimpleAdapter(PollingTaskViewActivity.this,
				itemSource, R.layout.item_point_pollingview, new String[] {
						"id", "name" }, new int[] { R.id.txt_Id,
						R.id.txv_point_name });
		listViewPoint.setAdapter(adapterPoint);
	}

	private void setExcuteState() {
		if (curPollingState == PollingStates.CompleteUnReport) {
			mi_polling_start.setVisible(false);
		}
	}

	/**
	 * Requires the menu items to exist, so it must only run after onCreateOptionsMenu has created
	 * them.
	 */
	private void setActionBarState(ActionBarType actionbartype) {
		if (actionbartype == ActionBarType.Excute) {
			ActionBar_ExcuteState(true);
			ActionBar_SaveState(false);
		} else if (actionbartype == ActionBarType.Save) {
			ActionBar_ExcuteState(false);
			ActionBar_SaveState(true);
		} else if (actionbartype == ActionBarType.None) {
			ActionBar_ExcuteState(false);
			ActionBar_SaveState(false);
		}
	}

	private void ActionBar_ExcuteState(boolean isShow) {
		mi_polling_start.setVisible(isShow);
		mi_polling_delete.setVisible(isShow);
		mi_polling_edit.setVisible(isShow);
	}

	private void ActionBar_SaveState(boolean isShow) {
		mi_polling_save.setVisible(isShow);
		mi_polling_cancel.setVisible(isShow);
	}

	/**
	 * Passing true makes the name field and the type spinner read-only; passing false lets the
	 * user edit them.
	 */
	private void setInputControlsState(boolean isReadonly) {
		UIStateManager.setViewReadonly(editPollingName, isReadonly);
		UIStateManager.setViewReadonly(spinerPollingType, isReadonly);
	}

	private boolean validate() {
		boolean isValidate = true;
		String name = editPollingName.getText().toString();
		// Whitespace-only names count as empty; the save then stops before the progress dialog
		// opens.
		if (name.trim().equals("")) {
			isValidate = false;
			showMessage("任务名称不能为空!");
		}
		return isValidate;
	}

	private void getPollingTaskFromUI() {
		if (currentTask != null) {
			currentTask.setName(editPollingName.getText().toString());
			// Expects the selected spinner row to be a Map holding an Integer under "type"; any
			// other value makes the cast throw.
			currentTask.setInspectType((Integer) ((Map) spinerPollingType.getSelectedItem()).get("type"));
		}
	}

	private boolean editPollingTask() {
		boolean flag = false;
		// Dismisses the dialog opened by the save handler; the DAO update that follows runs
		// synchronously on the UI thread.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		flag = PollingDao.updatePolling(this.currentTask);
		// On success the screen returns to read-only controls, the execute group and View mode; on
		// failure it stays in save mode so the user can retry or cancel.
		if (flag) {
			GisApplication.getCurrent().showMessage(
					PollingTaskViewActivity.this, "任务修改成功!");

			this.setInputControlsState(true);
			this.setActionBarState(ActionBarType.Excute);
			actionType = PollingPointActivity.PointPageActionType.View;
		} else {
			GisApplication.getCurrent().showMessage(
					PollingTaskViewActivity.this, "任务修改失败!");
		}

		return flag;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		boolean handled = true;
		if (item == mi_polling_edit) {
			setInputControlsState(false);

			ActionBar_ExcuteState(false);
			ActionBar_SaveState(true);
			actionType = PollingPointActivity.PointPageActionType.Edit;
		} else if (item == mi_polling_start) {
			startTask();
		} else if (item == mi_polling_delete) {
			deleteTask();
		} else if (item == mi_polling_save) {

			// Order matters: validate, copy the UI values into currentTask, then write it; without
			// getPollingTaskFromUI the old values would be saved.
			if (validate()) {
				progressDialog = ProgressDialog.show(
						PollingTaskViewActivity.this, "提示", "巡查任务正在更新，请稍等...");
				getPollingTaskFromUI();
				editPollingTask();
			}
		} else if (item == mi_polling_cancel) {
			// Cancel restores the controls and menu but does not reload the task, so edited text
			// stays in the fields.
			actionType = PollingPointActivity.PointPageActionType.View;
			this.setInputControlsState(true);
			this.setActionBarState(ActionBarType.Excute);
		} else {
			// Returning false leaves the item unhandled so other menu handling can process it.
			handled = false;
		}

		return handled;
	}

}
