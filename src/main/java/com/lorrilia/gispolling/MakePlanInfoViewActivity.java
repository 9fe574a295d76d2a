package com.lorrilia.gispolling;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import com.lorrilia.gispolling.core.MakePlanPoint;
import com.lorrilia.gispolling.core.MakePollingPlans;
import com.lorrilia.gispolling.core.PollingStates;
import com.lorrilia.gispolling.logic.PollingManager;
import com.lorrilia.gispolling.logic.PollingPointManager;
import com.lorrilia.gispolling.util.HttpHelper;
import com.lorrilia.gispolling.util.JSONHelper;
import com.lorrilia.gispolling.util.UIStateManager;
import com.lorrilia.gispolling.util.UUIDUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 计划详情。
 */
public class MakePlanInfoViewActivity
		extends BaseActivity
		implements MenuItem.OnMenuItemClickListener, View.OnTouchListener {

	/**
	 * Log tag used by the Log.v calls in onResume and the upload path.
	 */
	private static final String TAG = "MakePlanInfoViewActivity";
	// 开始时间弹出键
	private static final int SHOW_START_DATAPICK = 0;
	// 截至时间弹出键
	private static final int SHOW_END_DATAPICK = 1;

	/**
	 * Derived from the incoming plan's status in onCreate; onCreateOptionsMenu reads it to choose
	 * the upload-only menu state.
	 */
	private PollingStates curMakePlanState;
	// 页面视图相关控件
	private EditText name;
	private EditText start_time;
	private EditText end_time;
	private Spinner spiner_polling_inspecttype;
	private Spinner spiner_polling_unit;
	private Spinner spiner_polling_area;
	private ListView lv_make_point_list;

	/**
	 * Assigned only in onCreateOptionsMenu, so setActionBarState and the ActionBar_* helpers must
	 * not run before the menu has been created.
	 */
	private MenuItem menu_make_start, menu_make_edit, menu_make_plan_upload, menu_make_delete, menu_make_save, menu_make_cancel;
	private PollingPointManager pointManager;
	/**
	 * Replaced by findMakePlanPointById on each resume; the list's item-click handler indexes into
	 * it by row.
	 */
	private List<MakePlanPoint> theMakePlanPointList = new ArrayList<MakePlanPoint>();
	private List<Map<String, Object>> theMakePlanPointMap = new ArrayList<Map<String, Object>>();
	private SimpleAdapter adapterPoint;
	private SimpleAdapter adapterInspectTypes;
	private MakePollingPlans theMakePlan;
	private PollingManager pollingManager;
	/**
	 * Created lazily on the first upload and reused afterwards; each upload installs a new
	 * response listener on it.
	 */
	private HttpHelper uploadPlanHttpHelper;
	//units
	ArrayList<HashMap<String, Object>> unitList = new ArrayList<HashMap<String, Object>>();
	//areas
	ArrayList<HashMap<String, Object>> areaList = new ArrayList<HashMap<String, Object>>();
	// 单位
	String unitCode = "320500";
	/**
	 * Both spinner adapters map the keys "code", "department", "name" and "pCode" onto the four
	 * text views of their item layouts.
	 */
	SimpleAdapter unitAdapter;
	SimpleAdapter areaAdapter;
	// 开始时间的各个字段
	private int mStartYear;
	/**
	 * Months are zero-based, as Calendar and DatePicker use them; the displayed text adds one.
	 */
	private int mStartMonth;
	private int mStartDay;
	// 结束时间的各个字段
	private int mEndYear;
	private int mEndMonth;
	private int mEndDay;
	// 弹出日期，1为终止时间，0为开始时间
	private int showDataPick = -1;

	// 消息循环处理器
	Handler timeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// msg.what is the dialog id. showDialog builds the dialog through onCreateDialog the
			// first time and calls onPrepareDialog every time, so the picker always opens on the
			// current field values.
			switch (msg.what) {
				case SHOW_START_DATAPICK:
					showDialog(SHOW_START_DATAPICK);
					break;
				case SHOW_END_DATAPICK:
					showDialog(SHOW_END_DATAPICK);
					break;
				default:
					break;
			}
		}
	};

	// The callback received when the user "sets" the date in the dialog
	// 日期选择器监听器
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		//改变日期
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
		                      int dayOfMonth) {
			// Both pickers share this listener, so showDataPick, set by the last onTouch, decides
			// which date the chosen value overwrites.
			switch (showDataPick) {
				case SHOW_START_DATAPICK:
					mStartYear = year;
					mStartMonth = monthOfYear;
					mStartDay = dayOfMonth;
					// updateDisplay may also move the other date so that the range stays ordered.
					updateDisplay();
					break;
				case SHOW_END_DATAPICK:
					mEndYear = year;
					mEndMonth = monthOfYear;
					mEndDay = dayOfMonth;
					updateDisplay();
					break;
				default:
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_make_plan_info_view);
		//对页面的视图进行初始化
		initView();

		// The managers are created after initView, which does not use them; both need this
		// activity as a context.
		pollingManager = new PollingManager(this);

		pointManager = new PollingPointManager(this);

		// If the extra is missing or of the wrong type, theMakePlan stays null, the controls keep
		// their defaults, and onResume skips loading points.
		if (getIntent().getExtras() != null) {
			Serializable data = getIntent().getExtras().getSerializable("tb_make_polling_plan");
			if (data != null && data instanceof MakePollingPlans) {
				MakePollingPlans mpp = (MakePollingPlans) data;
				// The enum state is computed from the plan's stored status before the UI is
				// filled.
				curMakePlanState = PollingStates.valueOf(mpp.getStatus());
				setMakePollingPlansToUI(mpp);
			} else {
				showMessage("无法获取传递的数据对象。");
			}
		} else {
			showMessage("无法获取传递的数据对象。");
		}
	}

	//对页面的视图进行初始化
	private void initView() {

		//获取文本编辑框控件
		name = (EditText) findViewById(R.id.name);
		// The date fields default to today and are overwritten by setMakePollingPlansToUI when a
		// plan arrives.
		start_time = (EditText) findViewById(R.id.start_time);
		end_time = (EditText) findViewById(R.id.end_time);
		//初始化时间为当前日期
		Calendar c = Calendar.getInstance();
		mStartYear = c.get(Calendar.YEAR);
		mStartMonth = c.get(Calendar.MONTH);
		mStartDay = c.get(Calendar.DAY_OF_MONTH);
		mEndYear = mStartYear;
		mEndMonth = mStartMonth;
		mEndDay = mStartDay;
		//下拉框
		spiner_polling_inspecttype = (Spinner) findViewById(R.id.spiner_polling_inspecttype);
		spiner_polling_unit = (Spinner) findViewById(R.id.spiner_polling_unit);
		spiner_polling_area = (Spinner) findViewById(R.id.spiner_polling_area);

		//列表项
		lv_make_point_list = (ListView) findViewById(R.id.lv_make_point_list);
		// SimpleAdapter reports each row's position as its id, so (int) id is the row's index into
		// theMakePlanPointList; the point opens in MakePlanPointActivity in View mode.
		lv_make_point_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				//打开巡检点的详情
				MakePlanPoint mpp = theMakePlanPointList.get((int) id);
				Intent intent = new Intent(MakePlanInfoViewActivity.this, MakePlanPointActivity.class);
				intent.putExtra("MakePlanPoint", mpp);
				intent.putExtra("actionType", PollingPointActivity.PointPageActionType.View.toString());
				startActivity(intent);
			}
		});
		//巡检类型从MainActivity中获取
		adapterInspectTypes = new SimpleAdapter(this, app.getMainActivity().getInspectTypes(),
				R.layout.simple_spiner_item, new String[]{"label"},
				new int[]{R.id.spiner_txt_item});
		// The spinner shows the "label" key, while getMakePlanFromUI reads the "type" key of the
		// selected map, so every inspect-type map needs both.
		spiner_polling_inspecttype.setAdapter(adapterInspectTypes);

		//以写死的单位码获取片区和单位列表
		getUnitsAndAreasList();

	}

	/**
	 * 获取单位和片区列表
	 */
	private void getUnitsAndAreasList() {
		// Units and areas are fetched for the initial unitCode; the area list is rebuilt whenever
		// the unit selection changes.
		unitList = (ArrayList)app.getMainActivity().getUnits(unitCode);
		areaList = (ArrayList)app.getMainActivity().getAreas(unitCode);
		//单位的适配器
		unitAdapter = new SimpleAdapter(this, unitList, R.layout.item_make_plan_unit, new String[]{"code", "department", "name", "pCode"},
				new int[]{R.id.txt_Code, R.id.txt_Department, R.id.txt_Name, R.id.txt_pCode});
		spiner_polling_unit.setAdapter(unitAdapter);
		//片区的设配器
		areaAdapter = new SimpleAdapter(this, areaList, R.layout.item_make_plan_area, new String[]
				{"code", "department", "name", "pCode"},
				new int[]{R.id.txt_Code, R.id.txt_Department, R.id.txt_Name, R.id.txt_pCode});
		spiner_polling_area.setAdapter(areaAdapter);
		//单位选中后，重新加载片区
		spiner_polling_unit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				parent.setVisibility(View.VISIBLE);
				// Stores the selected unit's "code" in the unitCode field, then reloads the areas
				// that belong to that unit.
				unitCode = ((HashMap<String, Object>) parent.getSelectedItem()).get("code").toString();
				upDateAreaList(unitCode);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}
	//根据不同的单位，重新动态从新加载不同的片区
	private void upDateAreaList(String unitCode) {
		// The old list is emptied and then replaced by a new one from MainActivity, so a new
		// adapter must be set; the old adapter still points at the emptied list.
		areaList.clear();
		areaList = (ArrayList)app.getMainActivity().getAreas(unitCode);
		areaAdapter = new SimpleAdapter(this, areaList, R.layout.item_make_plan_area, new String[]{"code", "department", "name", "pCode"},
				new int[]{R.id.txt_Code, R.id.txt_Department, R.id.txt_Name, R.id.txt_pCode});
		spiner_polling_area.setAdapter(areaAdapter);
		// the plan's own area is among the areas of its unit
		if (theMakePlan != null) {
			// A new adapter resets the area spinner to its first item, so the plan's saved area is
			// selected again here.
			UUIDUtil.setAreaSpinnerItemSelectedByValue(spiner_polling_area, String.valueOf(theMakePlan.getArea()));
		}
	}

	/**
	 * 从计划对象中初始化页面的Ui控件选项。
	 * @param mpp 前台页面传递过来的作业计划对象
	 */
	private void setMakePollingPlansToUI(MakePollingPlans mpp) {
		// A null plan leaves every control and theMakePlan unchanged.
		if (mpp != null) {
			//起始的时候作业计划bean对象可能为空，所以在这里要做一个判断
			theMakePlan = mpp;
			//初始化控件
			setInputControlsState(true);

			//设置名称、开始时间、结束时间
			name.setText(mpp.getName());
			start_time.setText(mpp.getStartTime());
			end_time.setText(mpp.getEndTime());
			// the date pickers start from the plan's "yyyy-MM-dd" dates
			String[] start = mpp.getStartTime().split("-");
			String[] end = mpp.getEndTime().split("-");
			mStartYear = Integer.parseInt(start[0]);
			// A month part of "03" becomes index 2, because DatePicker months start at zero; a
			// string without three dash-separated numeric parts throws here.
			mStartMonth = Integer.parseInt(start[1]) - 1;
			mStartDay = Integer.parseInt(start[2]);
			mEndYear = Integer.parseInt(end[0]);
			mEndMonth = Integer.parseInt(end[1]) - 1;
			mEndDay = Integer.parseInt(end[2]);
			//下拉框提前赋值
			UUIDUtil.setInspectTypeSpinnerItemSelectedByValue(spiner_polling_inspecttype,
							String.valueOf(mpp.getInspectType()));
			// The unit is selected before the area; if the unit listener then rebuilds the area
			// list, upDateAreaList selects the plan's area again.
			UUIDUtil.setUnitSpinnerItemSelectedByValue(spiner_polling_unit, String.valueOf(mpp.getUnit()));
			UUIDUtil.setAreaSpinnerItemSelectedByValue(spiner_polling_area, String.valueOf(mpp.getArea()));

		}
	}

	/**
	 * 设置输入控件的可用状态。
	 * 只能对可编辑输入的几个字段有效。
	 *
	 * @param isReadonly 设置为只读模式的标志，true为只读，false为可编辑。
	 */
	private void setInputControlsState(boolean isReadonly) {
		//name只读模式
		name.setFocusableInTouchMode(!isReadonly);
		// Without focus the fields cannot be typed into, so in edit mode the dates change only
		// through the picker dialogs.
		name.setFocusable(!isReadonly);
		//开始时间
		start_time.setFocusableInTouchMode(!isReadonly);
		start_time.setFocusable(!isReadonly);
		//结束时间
		end_time.setFocusableInTouchMode(!isReadonly);
		end_time.setFocusable(!isReadonly);
		//下拉框状态
		UIStateManager.setViewReadonly(spiner_polling_inspecttype, isReadonly);
		UIStateManager.setViewReadonly(spiner_polling_unit, isReadonly);
		UIStateManager.setViewReadonly(spiner_polling_area, isReadonly);

	}

	/***
	 * 日期控件改动监听器
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// If the view is neither date field, showDataPick keeps its previous value. Returning
		// false lets the touch continue to the EditText.
		Message msg = new Message();
		if (v == start_time) {
			showDataPick = SHOW_START_DATAPICK;
		}
		if (v == end_time) {
			showDataPick = SHOW_END_DATAPICK;
		}
		msg.what = showDataPick;
		timeHandler.sendMessage(msg);
		return false;
	}

	// 日期控件
	@Override
	protected Dialog onCreateDialog(int id) {
		// Called once per id, after which the dialog is cached; an unknown id returns null.
		Dialog dialog = null;

		switch (id) {
			case SHOW_START_DATAPICK:
				dialog = new DatePickerDialog(this,
						mDateSetListener,
						mStartYear, mStartMonth, mStartDay);
				break;
			case SHOW_END_DATAPICK:
				dialog = new DatePickerDialog(this,
						mDateSetListener,
						mEndYear, mEndMonth, mEndDay);
				break;
			default:
				break;
		}
		return dialog;
	}

	// 预处理UI日期组件
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Because the dialog is cached, this resets its date on each showing; otherwise it would
		// reopen on the value it was built with.
		switch (id) {
			case SHOW_START_DATAPICK:
				((DatePickerDialog) dialog).updateDate(mStartYear, mStartMonth, mStartDay);
				break;
			case SHOW_END_DATAPICK:
				((DatePickerDialog) dialog).updateDate(mEndYear, mEndMonth, mEndDay);
				break;
			default:
				break;
		}
	}

	// 更新时间显示，开始时间晚于结束时间时进行纠正
	private void updateDisplay() {
		//没有经过纠错的时间
		StringBuilder startTimeStr = new StringBuilder()
				.append(mStartYear).append((mStartMonth + 1) < 10 ? ("0" + (mStartMonth + 1)) : (mStartMonth + 1))
				.append(mStartDay < 10 ? ("0" + mStartDay) : (mStartDay));
		// Both keys are built as yyyyMMdd digits with no separators. For example, month index 8
		// and day 5 append "0905", so fixed-width digits compare numerically in calendar order.
		StringBuilder endTimeStr = new StringBuilder()
				.append(mEndYear).append((mEndMonth + 1) < 10 ? ("0" + (mEndMonth + 1)) : (mEndMonth + 1))
				.append(mEndDay < 10 ? ("0" + mEndDay) : (mEndDay));
		//纠错的部分
		switch (showDataPick) {
			case SHOW_START_DATAPICK:
				// Choosing a start date after the end moves the end date up to the start date.
				if (Integer.parseInt(startTimeStr.toString()) > Integer.parseInt(endTimeStr.toString())) {
					mEndYear = mStartYear;
					mEndMonth = mStartMonth;
					mEndDay = mStartDay;
				}
				break;
			case SHOW_END_DATAPICK:
				// Choosing an end date before the start moves the start date back to the end date.
				if (Integer.parseInt(startTimeStr.toString()) > Integer.parseInt(endTimeStr.toString())) {
					mStartYear = mEndYear;
					mStartMonth = mEndMonth;
					mStartDay = mEndDay;
				}
				break;
			default:
				break;
		}
		//控件显示部分数据
		startTimeStr = new StringBuilder()
				.append(mStartYear + "-")
				.append((mStartMonth + 1) < 10 ? ("0" + (mStartMonth + 1) + "-") : ((mStartMonth + 1) + "-"))
				.append(mStartDay < 10 ? ("0" + mStartDay) : (mStartDay));
		// The text uses yyyy-MM-dd, the same form that setMakePollingPlansToUI splits on "-".
		endTimeStr = new StringBuilder()
				.append(mEndYear + "-")
				.append((mEndMonth + 1) < 10 ? ("0" + (mEndMonth + 1) + "-") : ((mEndMonth + 1) + "-"))
				.append(mEndDay < 10 ? ("0" + mEndDay) : (mEndDay));
		//显示
		start_time.setText(startTimeStr);
		end_time.setText(endTimeStr);
	}



	/**
	 * 主菜单
	 * （1）启动
	 * （2）编辑
	 * （3）删除
	 * （4）保存
	 * （5）取消
	 * （6）上传
	 *
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Every item shares the id Menu.FIRST, so onMenuItemClick tells them apart by object
		// identity, not by item id.
		menu_make_start = menu.add(Menu.NONE, Menu.FIRST, 0, "启动");
		menu_make_start.setIcon(R.drawable.ico_makeplan_start);
		menu_make_edit = menu.add(Menu.NONE, Menu.FIRST, 1, "编辑");
		menu_make_edit.setIcon(R.drawable.ico_polling_edit);
		menu_make_plan_upload = menu.add(Menu.NONE, Menu.FIRST, 0, "上传");
		menu_make_plan_upload.setIcon(R.drawable.ico_menu_polling_report);
		// Upload stays hidden until setActionBarState receives None.
		menu_make_plan_upload.setVisible(false);
		menu_make_delete = menu.add(Menu.NONE, Menu.FIRST, 2, "删除");
		menu_make_delete.setIcon(R.drawable.ico_polling_delete);

		menu_make_save = menu.add(Menu.NONE, Menu.FIRST, 3, "保存");
		menu_make_save.setIcon(R.drawable.ico_select_confirm);
		menu_make_cancel = menu.add(Menu.NONE, Menu.FIRST, 4, "取消");
		menu_make_cancel.setIcon(R.drawable.ico_select_cancel);
		// Save and cancel appear only in edit mode.
		menu_make_save.setVisible(false);
		menu_make_cancel.setVisible(false);

		// 所有的项目均始终显示在ActionBar上
		menu_make_start.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu_make_edit.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu_make_plan_upload
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu_make_delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu_make_save.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu_make_cancel.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		menu_make_start.setOnMenuItemClickListener(this);
		menu_make_edit.setOnMenuItemClickListener(this);
		menu_make_plan_upload.setOnMenuItemClickListener(this);
		menu_make_delete.setOnMenuItemClickListener(this);
		menu_make_save.setOnMenuItemClickListener(this);
		menu_make_cancel.setOnMenuItemClickListener(this);
		//关于视图的可见设置

		if (curMakePlanState == PollingStates.CompleteUnReport) {
			setActionBarState(PollingTaskViewActivity.ActionBarType.None);
		} else {
			setActionBarState(PollingTaskViewActivity.ActionBarType.Excute);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * 设置ActionBar的状态显示。显示效果依据数据库状态的不同而不同。
	 *
	 * @param actionbartype ActionBar菜单控件状态类型类型。
	 */
	private void setActionBarState(PollingTaskViewActivity.ActionBarType actionbartype) {
		// The Excute and Save branches leave the upload item's visibility as it was; only the None
		// branch shows it.
		if (actionbartype == PollingTaskViewActivity.ActionBarType.Excute) {
			ActionBar_ExcuteState(true);
			ActionBar_SaveState(false);
		} else if (actionbartype == PollingTaskViewActivity.ActionBarType.Save) {
			ActionBar_ExcuteState(false);
			ActionBar_SaveState(true);
		} else if (actionbartype == PollingTaskViewActivity.ActionBarType.None) {
			//只显示上传按钮
			ActionBar_ExcuteState(false);
			ActionBar_SaveState(false);
			menu_make_plan_upload.setVisible(true);
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Compares item references against the fields kept by onCreateOptionsMenu.
		if (item == menu_make_start) {
			startMakePlanTask();
		} else if (item == menu_make_edit) {
			//进行编辑状态
			//UI变化（划入编辑状态）
			setInputControlsState(false);
			//菜单变化
			ActionBar_ExcuteState(false);
			// Swaps the view-state items for save and cancel.
			ActionBar_SaveState(true);
			//关于时间的编辑
			start_time.setOnTouchListener(this);
			// The date pickers are reachable only while editing; save and cancel remove these
			// listeners.
			end_time.setOnTouchListener(this);
		} else if (item == menu_make_plan_upload) {
			// Uploads theMakePlan as last saved or loaded, not whatever is currently in the
			// controls.
			uploadMakePlans(theMakePlan);
		} else if (item == menu_make_delete) {
			//删除计划
			deleteMakePlan();
		} else if (item == menu_make_save) {
			//取消时间控件的编辑状态
			start_time.setOnTouchListener(null);
			// The listeners are removed even if validation fails, so the dates cannot be changed
			// again until edit is tapped.
			end_time.setOnTouchListener(null);
			//保存计划,检验内容是否完整并且没有问题，然后保存
			if (validate()) {
				// The controls are copied into theMakePlan only after validation passes, then
				// persisted.
				getMakePlanFromUI();
				editMakePlan();
			}
		} else if (item == menu_make_cancel) {
			//取消编辑计划
			cancelEditMakePlan();
		} else {
			// Returning false leaves unknown items to other handlers.
			return false;
		}
		return true;
	}

	/**
	 * 启动计划
	 */
	public void startMakePlanTask() {
		// Hands the plan to MainActivity, marks how MainActivity should resume, restarts it with
		// its own intent, and closes this screen. An exception is only printed, and this activity
		// stays open.
		MainActivity mainActivity = app.getMainActivity();
		try {
			mainActivity.setCurrentMakePlanTask(theMakePlan);

			mainActivity.setActivityResume(MainActivity.ActivityResume.startMakePlan);

			Intent intent = mainActivity.getIntent();
			startActivity(intent);
			//结束当前Activity。
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置正常执行状态ActionBar控件状态
	 *
	 * @param isShow 当前状态是否显示（正常执行状态的相关控件）
	 */
	private void ActionBar_ExcuteState(boolean isShow) {
		// Start, delete and edit form the view state.
		menu_make_start.setVisible(isShow);
		menu_make_delete.setVisible(isShow);
		menu_make_edit.setVisible(isShow);
	}

	/**
	 * 设置编辑保存状态ActionBar控件状态
	 *
	 * @param isShow 当前状态是否显示（编辑保存状态的相关控件）
	 */
	private void ActionBar_SaveState(boolean isShow) {
		// Save and cancel form the edit state.
		menu_make_save.setVisible(isShow);
		menu_make_cancel.setVisible(isShow);
	}

	/**
	 * 删除计划，删除的是计划的本地数据
	 */
	public void deleteMakePlan() {
		// Only the positive button deletes; the negative button just dismisses the dialog.
		new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage("是否删除计划？")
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
				})
				.show();
	}

	//删除本地数据库中的计划，成功后返回计划列表
	private void deleteLocalTask() {
		// 进行计划的删除
		if (pollingManager.deleteMakePlan(theMakePlan)) {
			// 返回到计划列表界面
			toMakePlanListActivity();
		} else {
			// 删除失败提示
			showMessage("删除失败！");
		}
	}

	/**
	 * 代表删除成功，返回计划列表界面
	 */
	private void toMakePlanListActivity() {
		// Opens the plan list and finishes this screen, so the deleted plan's details cannot be
		// returned to.
		Intent intent = new Intent(this, PollingTaskPlanActivity.class);
		startActivity(intent);
		finish();
	}

	// 表单检验是否完整输入，任务名称不能为空
	private boolean validate() {
		// Only the name is checked; a name made only of spaces is rejected.
		boolean result = true;
		String nameStr = name.getText().toString();
		if (nameStr.trim().equals("")) {
			result = false;
			showMessage("任务名称不能为空!");
		}
		return result;
	}

	/**
	 * 从页面获取更改以后的提交记录
	 */
	private void getMakePlanFromUI() {
		// Without a plan, nothing is copied.
		if (null != theMakePlan) {
			theMakePlan.setName(name.getText().toString());
			//下拉框属性json的额获取
			theMakePlan.setInspectType((Integer) ((Map<String, Object>) spiner_polling_inspecttype.getSelectedItem()).get("type"));
			theMakePlan.setArea(((HashMap<String, Object>) spiner_polling_area.getSelectedItem()).get("code").toString());
			theMakePlan.setUnit(((HashMap<String, Object>) spiner_polling_unit.getSelectedItem()).get("code").toString());
			//时间的获取
			theMakePlan.setStartTime(start_time.getText().toString());
			// Dates are taken as displayed in yyyy-MM-dd form.
			theMakePlan.setEndTime(end_time.getText().toString());
		}
	}

	//更改作业计划
	private boolean editMakePlan() {
		// On success the screen returns to the read-only view state; on failure it stays in edit
		// mode so the user can retry.
		boolean result = false;
		if (pollingManager.updateMakePlan(theMakePlan)) {
			result = true;
			// 如果数据库修改成功，则还原计划详情页面为只读模式，状态更改
			GisApplication.getCurrent().showMessage(this, "任务修改成功!");
			// Locks the controls again after a successful save.
			setInputControlsState(true);
			ActionBar_ExcuteState(true);
			ActionBar_SaveState(false);
		} else {
			GisApplication.getCurrent().showMessage(this, "任务修改失败!");
		}
		return result;
	}

	//取消编辑巡检计划
	private boolean cancelEditMakePlan() {
		boolean result = false;
		//取消与时间的联系
		start_time.setOnTouchListener(null);
		// Reloading from theMakePlan discards unsaved edits, because theMakePlan changes only when
		// save runs; that reload also sets the controls back to read-only.
		end_time.setOnTouchListener(null);
		//重新设置计划
		setMakePollingPlansToUI(theMakePlan);
		result = true;
		//更改菜单
		ActionBar_ExcuteState(true);
		ActionBar_SaveState(false);

		return result;
	}

	//上传状态为isUpload
	boolean isUploadMakePlan = false;

	// 上传结果提示的消息处理器
	Handler uploadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// what 0 reports failure and 2 reports success; the messages come from the HTTP
			// callback, and the handler shows them on the thread that created this activity.
			switch (msg.what) {
				case 0:
					app.showMessage(getApplication(), "上传文件失败！");
					break;
				case 2:
					app.showMessage(getApplication(), "上传文件成功！");
					break;
				default:
					break;
			}
		}
	};

	// 上传计划
	private void uploadMakePlans(final MakePollingPlans mpp) {
		// This flag allows one upload at a time. It is cleared on every exit path of the HTTP
		// callback and when the local save or building the request fails.
		if (!isUploadMakePlan) {
			// The flag is set before the local save, so a second tap is refused even while the
			// save runs.
			isUploadMakePlan = true;
			//先将计划保存到本地数据库
			if (pollingManager.updateMakePlan(mpp)) {
				//调用上传命令
				uploadMakePlanToHttp(mpp);
			} else {
				// A failed local save ends the upload attempt and clears the flag, so it can be
				// tried again.
				isUploadMakePlan = false;
				app.showMessage(this, "上传文件失败！");
			}

		} else {
			// Refused while a previous upload has not reached its callback.
			app.showMessage(this, "有文件正在上传，请等待！");
		}
	}

	//通过HTTP上传计划，结果在回调函数中处理
	private void uploadMakePlanToHttp(final MakePollingPlans mpp) {
		// If building the helper throws, the plan is marked CompleteUnReport, the flag is cleared,
		// and nothing is sent.
		try {
			if (null == uploadPlanHttpHelper) {
				uploadPlanHttpHelper = new HttpHelper(
						app.getServiceUrl(GisApplication.ServiceApi.planPush));
			}
		} catch (Exception e) {
			isUploadMakePlan = false;
			updatePlanStates(mpp, PollingStates.CompleteUnReport.getValue());
			app.showMessage(getApplication(), "url有误");
			Log.v(TAG, "url有误！");
			return;
		}

		// Registered before the post, so the reply always reaches this upload's plan.
		uploadPlanHttpHelper.setHttpResponseListener(new HttpHelper.HttpResponseListener() {

			@Override
			public void onComplete(boolean success, String message) {
				//上传结束的处理

				Log.v(TAG, "onComplete:" + success + ":" + message);
				// 通过消息循环处理器来完成对UI中信息的提示
				Message msg = new Message();
				//是否请求成功
				if (success) {
					//message-json转换一下表示是否正常
					try {
						// The reply must be a JSON object with a boolean "success"; a missing key
						// or unparsable text throws JSONException and is handled as a failure.
						JSONObject jobj = new JSONObject(message);
						if (jobj.getBoolean("success") == true) {
							// Success marks the plan Reported and closes the screen.
							msg.what = 2;
							updatePlanStates(mpp, PollingStates.Reported.getValue());
							//回到上一个Activity
							finish();
							Log.v(TAG, "文件上传成功!");
						} else {
							msg.what = 0;
							// A reply with success false keeps the plan in CompleteUnReport, so
							// the upload item stays available.
							updatePlanStates(mpp, PollingStates.CompleteUnReport.getValue());
							Log.v(TAG, "文件上传失败!");
						}
					} catch (JSONException e) {
						// Unreadable replies count as failures, like a false success.
						msg.what = 0;
						updatePlanStates(mpp, PollingStates.CompleteUnReport.getValue());
						Log.v(TAG, "文件上传出现异常！!");
					}

				} else {
					// The request itself failed, for example on a transport error reported by
					// HttpHelper.
					msg.what = 0;
					updatePlanStates(mpp, PollingStates.CompleteUnReport.getValue());
					Log.v(TAG, "文件上传失败!");
				}

				// Every branch sets msg.what before this, so exactly one toast is shown.
				uploadHandler.sendMessage(msg);
				// Cleared after the status has been saved, which allows the next upload.
				isUploadMakePlan = false;
			}
		});

		// The whole plan travels as one form field named "data".
		List<BasicNameValuePair> dataList = new ArrayList<BasicNameValuePair>();

		try {
			// Malformed point coordinates throw here, before anything is posted, and are handled
			// by the catch below.
			String reportJson = convertMakePlanToReportJson(mpp);

			Log.v(TAG, "reportJson:" + reportJson);

			dataList.add(new BasicNameValuePair("data", reportJson));

			// Returns without waiting; the result arrives through the listener set above.
			uploadPlanHttpHelper.doPost(dataList);
		}
		catch (Exception ex) {
			//上传异常处理
			isUploadMakePlan = false;
			// Building or posting the request failed; the plan status is not changed on this path.
			app.showMessage(this, "上传文件失败！");
		}
	}

	//更改计划的状态并保存
	private void updatePlanStates(MakePollingPlans mpp, int status) {
		// Changes the status in memory first, then saves it; the save's boolean result is not
		// checked.
		mpp.setStatus(status);
		pollingManager.updateMakePlan(mpp);
	}

	/**
	 * Returns only the plan object's text, which holds the header fields and an "inspectPoints"
	 * array of checked points, each with its properties and a SHAPE ring.
	 */
	public String convertMakePlanToReportJson(
			MakePollingPlans mpp) throws Exception {
		// [{"SHAPE":[[]],"field_1":2,"field_2":"cggt","field_3":"g"},
		// {},...]
		// 将多个报表信息，转换为json数据，以进行通信等用途

		JSONArray ja = new JSONArray();

		JSONObject jo = new JSONObject();
		jo.put("name", mpp.getName());
		jo.put("unit", mpp.getUnit());
		jo.put("area", mpp.getArea());
		jo.put("inspectType", mpp.getInspectType());
		jo.put("startTime", mpp.getStartTime());
		jo.put("endTime", mpp.getEndTime());
		jo.put("inspectPoints", mpp.getInspectPoints());
		//存储选中的巡检点
		JSONArray pointArray = new JSONArray();
		// JSONObject.put replaces values, so the "inspectPoints" entry added above is later
		// overwritten by the filtered pointArray.
		List<MakePlanPoint> makePlanPointList = mpp.getInspectPoints();
		//从点集中遍历出每一个点，然后操作
		for (MakePlanPoint makePlanPoint : makePlanPointList) {
			// Points whose flag equals "否" (ignoring case) are left out of the upload.
			if(makePlanPoint.getIsChecked().equalsIgnoreCase("否")){
				continue;
			}
			JSONObject pointJO = new JSONObject();
			//将每一个信息点所有信息进行添加到Json数据结构中
			HashMap<String, Object> proPO = makePlanPoint.getProperties();
			// Every property with a non-null key is copied unchanged into the point's JSON.
			Iterator iterator = proPO.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, Object> entry = (Map.Entry<String, Object>) iterator.next();
				if (entry.getKey() != null) {
					pointJO.put(entry.getKey(), entry.getValue());
				}
			}
			//对polygon坐标进行处理

			String[] sketchList = makePlanPoint.getSketchArray();
			JSONArray sketJAContainer = new JSONArray();
			JSONArray sketJA = new JSONArray();
			//点迹坐标的处理，将"[x,y]"转换为数字数组
			if (null != sketchList) {
				// Each entry looks like "[x,y]": brackets are stripped, the text is split on the
				// comma, and both parts are parsed. For example, "[1.5,2]" becomes [1.5, 2.0].
				for (String sketch : sketchList) {
					JSONArray tmpJA = new JSONArray();
					sketch = sketch.replace("[", "").replace("]", "");

					String[] coor = sketch.split(",");
					tmpJA.put(Double.valueOf(coor[0]));
					tmpJA.put(Double.valueOf(coor[1]));
					sketJA.put(tmpJA);
				}
			}

			// 闭合多变形
			if(sketJA.length() > 0) {
				// Repeats the first vertex to close the ring, so A, B, C becomes A, B, C, A. With
				// no sketch, SHAPE is [[]].
				sketJA.put(sketJA.get(0));
			}

			// SHAPE is an array that holds one ring.
			sketJAContainer.put(sketJA);
			pointJO.put("SHAPE", sketJAContainer);
			pointArray.put(pointJO);
		}
		//总的文件构造完成
		jo.put("inspectPoints",pointArray);
		ja.put(jo);
		return jo.toString();

	}

	/**
	 * 进行进入该Activity时获取该计划对应的所有点的信息
	 */
	@Override
	protected void onResume() {
		// Points are reloaded on every resume, including when returning from
		// MakePlanPointActivity, so the list reflects the database.
		super.onResume();

		Log.v(TAG, "onResume " + this.toString());

		// Skipped when onCreate got no plan.
		if (theMakePlan != null) {
			//设置点集的内容到页面上去
			findMakePlanPointById(theMakePlan.getId());
		}
	}

	//根据该计划id查看改计划下面的所有信息点并且展示出来
	private void findMakePlanPointById(int planId) {
		// The fresh list is also attached to the plan, so a later upload sends the reloaded
		// points.
		theMakePlanPointList = pointManager.findMakePlanPoint(planId);
		theMakePlan.setInspectPoints(theMakePlanPointList);
		//将点列表转换为用于列表显示的Map列表
		theMakePlanPointMap = JSONHelper.convertPlanPointListToMap(theMakePlanPointList);
		// The map form supplies the "id" and "name" keys used by the row layout.
		setMakePlanPointToUI(theMakePlanPointMap);

	}

	//根据获得的信息进行数据适配
	private void setMakePlanPointToUI(List<Map<String, Object>> itemSource) {
		// A new adapter is built on each refresh instead of updating the old one.
		adapterPoint = new SimpleAdapter(this, itemSource,
				R.layout.item_point_pollingview, new String[]{"id", "name"},
				new int[]{R.id.txt_Id, R.id.txv_point_name});
		lv_make_point_list.setAdapter(adapterPoint);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only delegates; back and other keys keep their default behaviour.
		return super.onKeyDown(keyCode, event);
	}

}
