/*
 * Shows the polling route plans whose state is paused, completed-but-unreported, not executed or
 * executing, read through PollingManager and bound to a ListView with a SimpleAdapter. onCreate
 * asks the main activity to fetch the unit and area config for unitCode and shows a blocking
 * progress dialog. A background thread then polls UnitsAndAreasResult until it is non-empty, and
 * adapterHandler shows a toast if nothing arrived. The list is reloaded in onCreate, in onResume
 * and from the refresh menu item. Tapping a row opens its detail page and clears the main
 * activity's current plan if it is the tapped one, and the back key returns to the main activity.
 */
package com.lorrilia.gispolling;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrilia.gispolling.core.MakePollingPlans;
import com.lorrilia.gispolling.core.PollingStates;
import com.lorrilia.gispolling.logic.PollingManager;
import com.lorrilia.gispolling.util.JSONHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 巡检任务路线（制定路线）列表菜单页面
 */
public class PollingTaskPlanActivity extends BaseActivity implements MenuItem.OnMenuItemClickListener {
	/**
	 * Replaced on each loadPlansFromDB call; row clicks index into it by position.
	 */
	private List<MakePollingPlans> makePlanPoList; // 巡检任务路线表(tb_make_polling_plan)
	private ListView lvMakePollingPlan; // 巡检任务路线表Listview控件
	private PollingManager pollingManager; // 巡检管理类

	private MenuItem mi_polling_refresh;
	private MenuItem mi_polling_create;

	// 项目信息
	String unitCode="320500";
	
	MainActivity mainActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_polling_task_plan);
		
    	mainActivity=app.getMainActivity();
    	// Only starts the request; the thread below learns the outcome by reading
    	// UnitsAndAreasResult on the main activity.
    	app.getMainActivity().getUnitsAndAreasConfig(unitCode);
    	// The dialog is indeterminate and not cancelable (last argument false), so the user waits
    	// until the thread below dismisses it.
    	showDialog();
    	// 等待单位和区域配置返回，最多重试5次
    	new Thread(new Runnable() {
            @Override
            public void run() {
            	int resultLength=0;
            	resultLength=app.getMainActivity().UnitsAndAreasResult.length();
            	// Length is checked before each sleep, so the loop ends as soon as data appears;
            	// otherwise it waits five times 3000 ms, about 15 s at most. An interrupt only
            	// logs, and that attempt still counts.
            	for(int i=0;resultLength==0&&i<5;i++){
            		try {
    					Thread.sleep(3000);
    					resultLength=app.getMainActivity().UnitsAndAreasResult.length();
    				} catch (InterruptedException e) {
    					e.printStackTrace();
    				}
            	}
            	// Dismissed whether or not data arrived.
            	dismissDialog();
        		if(app.getMainActivity().UnitsAndAreasResult.length()==0){
        			// Message 0 is handled by adapterHandler, so the toast is shown from the
        			// handler's thread rather than this worker thread.
        			adapterHandler.sendEmptyMessage(0);
        			Log.i("MakePlanViewActivity.new Thread", "未获取到数据！");
        		}
            }
        }).start();
    	
		pollingManager = new PollingManager(this);
		
		makePlanPoList = new ArrayList<MakePollingPlans>();
		lvMakePollingPlan = (ListView) findViewById(R.id.lvMakePollingPlan);

		lvMakePollingPlan.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// id:点击项id(序号，从0开始)
				MakePollingPlans mpp = makePlanPoList.get((int) id);
				// 查看巡检路线信息
				Intent intent = new Intent(PollingTaskPlanActivity.this, MakePlanInfoViewActivity.class);
				// id equals the row position, because SimpleAdapter uses the position as the
				// item id, so makePlanPoList must be the list the current adapter was built from.
				intent.putExtra("tb_make_polling_plan", mpp);
				startActivity(intent);
				
				// 如果点击的是当前的路线，清空当前路线信息
				MainActivity mainActivity = app.getMainActivity();
				MakePollingPlans curPlan = mainActivity.getCurrentMakePlan();
				// Runs after the detail page is started; equals decides whether the tapped plan is
				// the main activity's current one, and only then is the current plan task cleared.
				if (curPlan != null && curPlan.equals(mpp)) {
					try {
						mainActivity.setCurrentMakePlanTask(null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		// 从数据库中读取
		loadPlansFromDB();
	}


	
	/*
	 * 显示 对话框
	 */
	private ProgressDialog pDialog = null;
	private void showDialog() {
		pDialog = ProgressDialog.show(this, "提示", "正在获取数据，请稍等...", true, false);
	}
	/*
	 * 隐藏 对话框
	 */
	public void dismissDialog() {
		if (pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
		}
	}
	/**
	 * 异步处理消息队列
	 */
	private Handler adapterHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// 处理未获取数据的情况
			if (msg.what == 0) {
				Toast.makeText(getBaseContext(), "未获取到数据！", Toast.LENGTH_SHORT).show();
			}
		}
	};
	/**
	 * 从数据库中读取巡检任务路线表(tb_make_polling_plan)
	 */
	private void loadPlansFromDB() {
		// Plans in any state not added here are left out of the list.
		List<Integer> states = new ArrayList<Integer>();
		states.add(PollingStates.Paused.getValue());
		states.add(PollingStates.CompleteUnReport.getValue());
		states.add(PollingStates.NotExecute.getValue());
		states.add(PollingStates.Executing.getValue());
		
		// When the result is null, setDataToControl is skipped and the ListView keeps its previous
		// adapter.
		makePlanPoList = pollingManager.findMakePollings(states);
		if (makePlanPoList != null) {
			// 将根据list构建的Map集合设置到ListView控件上
			setDataToControl(JSONHelper.convertListToMap(makePlanPoList));
		}
	}

	/**
	 * 设置到ListView控件
	 * @param itemSource listview的Adapter数据源
	 */
	@SuppressWarnings("deprecation")
	private void setDataToControl(List<Map<String, Object>> itemSource) {
		// The keys "id", "name" and "status" must match the keys of the maps built from the plans;
		// each key's value is bound to the TextView at the same index.
		if (itemSource != null) {
			// 为listview设置对应的SimpleAdapter数据适配器(model-view映射)
			SimpleAdapter adapter = new SimpleAdapter(this, itemSource, R.layout.item_make_polling_plan, 
					new String[] { "id", "name", "status"},
					new int[] { R.id.txt_Id,R.id.txt_Name, R.id.txt_Status });
			
			adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
				@Override
				public boolean setViewValue(View view, Object data,
						String textRepresentation) {
					TextView txt_OtherEventInfo = (TextView) view;
					if(data!=null){
					txt_OtherEventInfo.setText(data.toString());
					}
					return true;
				}
			});
			
			// 状态列按状态显示对应图标
			adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
				@Override
				public boolean setViewValue(View view, Object data,
						String textRepresentation) {
					TextView txt_Status = null;
					// Status data must be non-null numeric text for parseInt. NotExecute, Paused
					// and CompleteUnReport each get an icon background; Executing gets no
					// background here.
					if(view.getId() == R.id.txt_Status){
						txt_Status = (TextView) view;
						int status = Integer.parseInt(data.toString());
						if(PollingStates.valueOf(status)==PollingStates.NotExecute){
							txt_Status.setBackgroundResource(R.drawable.ico_polling_state_not_execute);
						}else if(PollingStates.valueOf(status)==PollingStates.Paused){
							txt_Status.setBackgroundResource(R.drawable.ico_polling_state_paused);
						}else if(PollingStates.valueOf(status)==PollingStates.CompleteUnReport){
							txt_Status.setBackgroundResource(R.drawable.ico_polling_state_complete_un_report);
						}
					}else{
						TextView txt_OtherEventInfo = (TextView) view;
						// Null values become an empty string, so a recycled row does not keep text
						// from an earlier item.
						txt_OtherEventInfo.setText(data != null ? data.toString() : "");
					}
					
					
					// Returning true tells SimpleAdapter the view is bound, so its default text
					// binding is skipped.
					return true;
				}
			});
			// 为listview设置数据适配器
			lvMakePollingPlan.setAdapter(adapter);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// 刷新
		mi_polling_refresh = menu.add(0, Menu.FIRST, 0, "刷新").setIcon(R.drawable.ico_polling_refresh);
		// 新建
		mi_polling_create = menu.add(0, Menu.FIRST, 1, "新建").setIcon(R.drawable.ico_polling_create);

		// SHOW_AS_ACTION_ALWAYS keeps both items in the action bar instead of the overflow menu.
		mi_polling_refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		mi_polling_create.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		mi_polling_refresh.setOnMenuItemClickListener(this);
		mi_polling_create.setOnMenuItemClickListener(this);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		if (item == mi_polling_refresh) {
			// 从数据库中读取
			loadPlansFromDB();
			return true;
		} else if (item == mi_polling_create) {
			// 创建制定巡检任务路线
			createPollingPlans();
			// Returning false leaves the event unconsumed, so it can still reach
			// onOptionsItemSelected.
			return false;
		}
		return false;
	}

	/**  
	 * 跳转到制定巡检路线界面，进行巡检路线制定
	 */
	private void createPollingPlans() {
		Intent intent = new Intent(this, MakePlanViewActivity.class);
		startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here: the main activity is shown and this page finishes instead of
		// default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			toMainActivity();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 跳转到主界面
	 */
	private void toMainActivity() {
		MainActivity mainActivity = app.getMainActivity();

		if (mainActivity != null) {
			// Reuses the intent the existing main activity was started with; a new MainActivity
			// intent is built only when the application holds none.
			startActivity(mainActivity.getIntent());
		} else {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
		}

		finish();
	}
	
	@Override
	protected void onResume() {
		// Reloading here picks up plans changed on the detail or create pages when this page comes
		// back to the front.
		loadPlansFromDB();
		super.onResume();
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	
}
