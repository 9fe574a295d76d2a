/*
 * A form for creating an inspection plan. Its spinners for inspection type, unit and area are
 * filled from lists supplied by the main activity, the name field is prefilled with the current
 * hour, and the start and end fields open date pickers. Touching a date field records which one in
 * showDataPick and posts a message that shows the matching dialog. The chosen date then goes
 * through updateDisplay, which keeps the start no later than the end. Saving checks that all three
 * spinners have a selection, copies the form into the one MakePollingPlans instance and stores it
 * through PollingManager; on success it opens the plan detail screen and closes this form.
 */
package com.lorrilia.gispolling;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.lorrilia.gispolling.core.MakePollingPlans;
import com.lorrilia.gispolling.core.MessageHandler;
import com.lorrilia.gispolling.core.PollingStates;
import com.lorrilia.gispolling.logic.PollingManager;
import com.lorrilia.gispolling.util.ProjectHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

@SuppressLint("SimpleDateFormat")
public class MakePlanViewActivity extends BaseActivity implements Button.OnClickListener,View.OnTouchListener{
	private Spinner spiner_polling_inspecttype;
	private Spinner spiner_polling_unit;
	private Spinner spiner_polling_area;
	private EditText start_time;
	private EditText end_time;
	private EditText name;
	private Button save_make_plan;
	private Button cancel_make_plan;
	/**
	 * These two values serve as the Handler message codes, the managed dialog ids and the values
	 * of showDataPick.
	 */
	private static final int SHOW_START_DATAPICK = 0;
	private static final int SHOW_END_DATAPICK = 1;
	private int mStartYear;
	private int mStartMonth;
	private int mStartDay;
	private int mEndYear;
	private int mEndMonth;
	private int mEndDay;
	/**
	 * -1 means no date field has been touched yet, so updateDisplay's switch skips the ordering
	 * check, as it does when setDateTime first calls it.
	 */
	private int showDataPick = -1;
	private List<String> list1 = new ArrayList<String>();
	private List<String> list2 = new ArrayList<String>();
	/**
	 * Each row is a map keyed "code", "department", "name" and "pCode", the keys the spinner
	 * adapters bind.
	 */
	ArrayList<HashMap<String, Object>> unit_Item = new ArrayList<HashMap<String, Object>>();
	ArrayList<HashMap<String, Object>> area_Item = new ArrayList<HashMap<String, Object>>();
	/**
	 * A single instance is reused, so each save overwrites the fields of the same object.
	 */
	private MakePollingPlans makePollingPlans = null;
	private MessageHandler handler;
	private PollingManager pollingManager;
	/**
	 * This unit code loads the first unit and area lists; selecting a unit replaces it.
	 */
	String unitCode = "320500";
	SimpleAdapter unitAdapter;
	SimpleAdapter areaAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_make_plan_view);
		initView();
	}

	/**
	 * showDialog creates each dialog through onCreateDialog only once and caches it;
	 * onPrepareDialog refreshes its date on every later show.
	 */
	Handler timeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_START_DATAPICK:
				showDialog(SHOW_START_DATAPICK);
				break;
			case SHOW_END_DATAPICK:
				showDialog(SHOW_END_DATAPICK);
				break;
			}
		}
	};

	private void initView() {
		spiner_polling_inspecttype = (Spinner) findViewById(R.id.spiner_polling_inspecttype);
		spiner_polling_unit = (Spinner) findViewById(R.id.spiner_polling_unit);
		spiner_polling_area = (Spinner) findViewById(R.id.spiner_polling_area);
		start_time = (EditText) findViewById(R.id.start_time);
		end_time = (EditText) findViewById(R.id.end_time);
		name = (EditText) findViewById(R.id.name);
		save_make_plan = (Button) findViewById(R.id.save_make_plan);
		cancel_make_plan = (Button) findViewById(R.id.cancel_make_plan);
		save_make_plan.setOnClickListener(this);
		cancel_make_plan.setOnClickListener(this);
		start_time.setOnTouchListener(this);
		end_time.setOnTouchListener(this);
		setDateTime();
		makePollingPlans = new MakePollingPlans();
		handler = new MessageHandler(this);
		pollingManager = new PollingManager(this);
		// The spinner shows each map's "label", while getMakePlanFromUI reads "type" from the
		// selected map.
		SimpleAdapter inspectAdapter=new SimpleAdapter(this,app.getMainActivity().getInspectTypes(),R.layout.simple_spiner_item,new String[]{"label"},new int[]{R.id.spiner_txt_item});
		spiner_polling_inspecttype.setAdapter(inspectAdapter);
		getUnitsAndAreasList();
	}
	private void getUnitsAndAreasList(){
		// The raw casts assume the returned lists are ArrayLists; any other List type throws
		// ClassCastException here.
		unit_Item=(ArrayList) app.getMainActivity().getUnits(this.unitCode);
		area_Item=(ArrayList) app.getMainActivity().getAreas(this.unitCode);
		unitAdapter=new SimpleAdapter(this,unit_Item,R.layout.item_make_plan_unit,new String[]{"code","department","name","pCode"},new int[]{R.id.txt_Code,R.id.txt_Department,R.id.txt_Name,R.id.txt_pCode});
		spiner_polling_unit.setAdapter(unitAdapter);
		areaAdapter=new SimpleAdapter(this,area_Item,R.layout.item_make_plan_area,new String[]{"code","department","name","pCode"},new int[]{R.id.txt_Code,R.id.txt_Department,R.id.txt_Name,R.id.txt_pCode});
		spiner_polling_area.setAdapter(areaAdapter);
		// Selecting a unit stores its "code" and reloads the area spinner with that unit's areas.
		spiner_polling_unit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                parent.setVisibility(View.VISIBLE);
                unitCode=((HashMap)parent.getSelectedItem()).get("code").toString();
                upDateAreaList(unitCode);
            }
           

            public void onNothingSelected(AdapterView<?> parent) {
            	
            }
        });
	}
	private void upDateAreaList(String unitCode){
		// The old list is emptied first, then replaced together with a new adapter.
		area_Item.clear();
		area_Item=(ArrayList) app.getMainActivity().getAreas(unitCode);
		areaAdapter=new SimpleAdapter(this,area_Item,R.layout.item_make_plan_area,new String[]{"code","department","name","pCode"},new int[]{R.id.txt_Code,R.id.txt_Department,R.id.txt_Name,R.id.txt_pCode});
		spiner_polling_area.setAdapter(areaAdapter);
	}

	private void setDateTime() {
		// Both dates start at today. Calendar.MONTH is zero-based, which is why updateDisplay adds
		// 1.
		final Calendar c = Calendar.getInstance();
		mStartYear = c.get(Calendar.YEAR);
		mStartMonth = c.get(Calendar.MONTH);
		mStartDay = c.get(Calendar.DAY_OF_MONTH);
		mEndYear = mStartYear;
		mEndMonth = mStartMonth;
		mEndDay = mStartDay;
		// The default plan name is the current year, month, day and hour, each followed by its
		// Chinese unit character.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日 HH时");
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间    
        String str = formatter.format(curDate);
       
		name.setText(str);
		updateDisplay();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Message msg = new Message();
		if (v == start_time) {
			showDataPick = SHOW_START_DATAPICK;
		}
		if (v == end_time) {
			showDataPick = SHOW_END_DATAPICK;
		}
		msg.what = showDataPick;
		timeHandler.sendMessage(msg);
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// An unknown id returns null, so no dialog is shown.
		Dialog dialog = null;
		switch (id) {
		case SHOW_START_DATAPICK:
			dialog = new DatePickerDialog(this, mDateSetListener, mStartYear,
					mStartMonth, mStartDay);
			break;
		case SHOW_END_DATAPICK:
			dialog = new DatePickerDialog(this, mDateSetListener, mEndYear,
					mEndMonth, mEndDay);
			break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Needed because cached dialogs keep their first date; without it, a reopened picker would
		// not show the current start or end.
		switch (id) {
		case SHOW_START_DATAPICK:
			((DatePickerDialog) dialog).updateDate(mStartYear, mStartMonth,
					mStartDay);
			break;
		case SHOW_END_DATAPICK:
			((DatePickerDialog) dialog).updateDate(mEndYear, mEndMonth,
					mEndDay);
			break;
		}
	}

	private void updateDisplay() {
		// Builds year, month and day as fixed-width digits so the dates compare as integers. For
		// example, month index 8 and day 5 append "09" and "05", so a later date always gives a
		// larger number.
		StringBuilder startTimeStr = new StringBuilder()
				.append(mStartYear)
				.append(((mStartMonth + 1) < 10) ? ("0" + (mStartMonth + 1))
						: (mStartMonth + 1))
				.append(((mStartDay < 10) ? ("0" + mStartDay) : (mStartDay)));
		StringBuilder endTimeStr = new StringBuilder()
				.append(mEndYear)
				.append(((mEndMonth + 1) < 10) ? ("0" + (mEndMonth + 1))
						: (mEndMonth + 1))
				.append(((mEndDay < 10) ? ("0" + mEndDay) : (mEndDay)));
		// The field just edited wins. A start later than the end pulls the end up to it, and an
		// end earlier than the start pulls the start down to it.
		switch (showDataPick) {
		case SHOW_START_DATAPICK:
			if (Integer.parseInt(startTimeStr.toString()) > Integer
					.parseInt(endTimeStr.toString())) {
				mEndYear = mStartYear;
				mEndMonth = mStartMonth;
				mEndDay = mStartDay;
			}
			break;
		case SHOW_END_DATAPICK:
			if (Integer.parseInt(startTimeStr.toString()) > Integer
					.parseInt(endTimeStr.toString())) {
				mStartYear = mEndYear;
				mStartMonth = mEndMonth;
				mStartDay = mEndDay;
			}
			break;
		}
		// Rebuilt as year-month-day with dashes; this text is shown and later saved as the plan's
		// start and end time.
		startTimeStr = new StringBuilder()
				.append(mStartYear + "-")
				.append(((mStartMonth + 1) < 10) ? "0" + (mStartMonth + 1)
						+ "-" : (mStartMonth + 1) + "-")
				.append(((mStartDay < 10) ? ("0" + mStartDay) : (mStartDay)));
		endTimeStr = new StringBuilder()
				.append(mEndYear + "-")
				.append(((mEndMonth + 1) < 10) ? "0" + (mEndMonth + 1) + "-"
						: (mEndMonth + 1) + "-")
				.append(((mEndDay < 10) ? ("0" + mEndDay) : (mEndDay)));
		start_time.setText(startTimeStr);
		end_time.setText(endTimeStr);
	}

	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// One listener serves both dialogs, so it relies on onTouch having set showDataPick
			// before the dialog opened.
			switch (showDataPick) {
			case SHOW_START_DATAPICK:
				mStartYear = year;
				mStartMonth = monthOfYear;
				mStartDay = dayOfMonth;
				updateDisplay();
				break;
			case SHOW_END_DATAPICK:
				mEndYear = year;
				mEndMonth = monthOfYear;
				mEndDay = dayOfMonth;
				updateDisplay();
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		if (v == save_make_plan) {
			try {
				createMakePlan();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (v == cancel_make_plan) {
			finish();
		}
	}

	private void createMakePlan() throws JSONException {
		// All three spinners must have a selection; otherwise a toast is shown and nothing is
		// saved.
		if (spiner_polling_unit.getSelectedItem() == null) {
			Toast.makeText(getBaseContext(), "未获取到数据！", Toast.LENGTH_SHORT).show();
		} else if (spiner_polling_area.getSelectedItem() == null) {
			Toast.makeText(getBaseContext(), "未获取到数据！", Toast.LENGTH_SHORT).show();
		} else if (spiner_polling_inspecttype.getSelectedItem() == null) {
			Toast.makeText(getBaseContext(), "未获取到数据！", Toast.LENGTH_SHORT).show();
		} else {
			MakePollingPlans mpp = getMakePlanFromUI();
			saveMakePlan(mpp);
		}
	}

	private MakePollingPlans getMakePlanFromUI() {
		Date nowDate = new Date();
		makePollingPlans.setName(name.getText().toString());
		if (spiner_polling_unit.getSelectedItem().toString()==null) {
			makePollingPlans.setUnit("空");
		}else {
			// Only the selected unit's "code" is stored, not its display name.
			makePollingPlans.setUnit(((HashMap)spiner_polling_unit.getSelectedItem()).get("code").toString());
		}
		if (spiner_polling_area.getSelectedItem().toString() == null) {
			makePollingPlans.setArea("空");
		} else {
			makePollingPlans.setArea(((HashMap)spiner_polling_area.getSelectedItem()).get("code").toString());
		}
		if (spiner_polling_inspecttype.getSelectedItem().toString() == null) {
			makePollingPlans.setInspectType(0);
		} else {
			// The "type" value must be stored as an Integer in the map, or this cast throws.
			makePollingPlans.setInspectType((Integer) ((Map)spiner_polling_inspecttype.getSelectedItem())
					.get("type"));
		}
		makePollingPlans.setStartTime(start_time.getText().toString());
		makePollingPlans.setEndTime(end_time.getText().toString());
		// A new plan always starts in the NotExecute state.
		makePollingPlans.setStatus(PollingStates.NotExecute.getValue());
		return makePollingPlans;
	}

	private void saveMakePlan(MakePollingPlans mpp) {
		// Both outcomes are reported through the MessageHandler, but only success moves on to the
		// detail screen.
		if (pollingManager.saveMakePolling(mpp)) {
			handler.sendMessage(ProjectHelper.getMessage(1, "保存数据成功!"));
			viewPolling(mpp);
		} else {
			handler.sendMessage(ProjectHelper.getMessage(1, "保存数据失败!"));
		}
	}
	private void viewPolling(MakePollingPlans mpp){
		Intent intent = new Intent();
		// The plan travels as an extra under "tb_make_polling_plan", so MakePollingPlans must be
		// Serializable or Parcelable for this overload to compile.
		intent.putExtra("tb_make_polling_plan", mpp);
		intent.setClass(this, MakePlanInfoViewActivity.class);
		startActivity(intent);
		// RESULT_OK reaches the caller of this form, and finish removes the form so that going
		// back from the detail screen skips it.
		this.setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
}
