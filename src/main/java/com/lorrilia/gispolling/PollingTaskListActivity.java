/*
 * Lists inspection tasks and inspection plans in two tabs of one screen, both read from the local
 * database through PollingDao and shown with SimpleAdapters. Tapping a row opens the matching view
 * screen by the entity's id. The action bar creates tasks, reloads tasks, downloads plans from the
 * server, or, in offline mode, imports plans from zip archives in a local folder. Downloaded and
 * imported plans both go through parseJsonArray, which keeps only the current month's plans, then
 * saveOnlinePlans, then a reload of the plan list. The network callback reaches the UI through the
 * handler: message 1 reloads plans, and any other message shows its text in a dialog.
 */
package com.lorrilia.gispolling;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrilia.gispolling.core.PollingStates;
import com.lorrilia.gispolling.logic.PollingManager;
import com.lorrilia.gispolling.util.CustomFilenameFilter;
import com.lorrilia.gispolling.util.HttpHelper;
import com.lorrilia.gispolling.util.JSONHelper;
import com.syvatec.dao.PollingDao;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.dalnono.leas.entity.PollingPlan;
import org.dalnono.leas.entity.PollingTask;

/**
 * Acts as the click listener for every action bar item it adds; items are told apart by reference,
 * because all of them share the id Menu.FIRST.
 */
public class PollingTaskListActivity extends BaseActivity implements MenuItem.OnMenuItemClickListener
{
	private MenuItem ico_polling_plan_download;
	private MenuItem mi_polling_create;
	private MenuItem mi_polling_refresh;
	private MenuItem mi_polling_import;
	/**
	 * Tasks currently bound to lvPollingTask, in row order, so a clicked row can be mapped back to
	 * its entity; replaced on each task load.
	 */
	private List<PollingTask> posList;
	/**
	 * Plans currently bound to lvPollingPlan, in row order; replaced on each plan load.
	 */
	private List<PollingPlan> planPoList;
	private ListView lvPollingTask;
	private ListView lvPollingPlan;
	private TabHost tabhost;
	private PollingManager pollingManager;
	/**
	 * Shared by the import and download flows; each dismissal checks isShowing first, so several
	 * paths can try to close it.
	 */
	private ProgressDialog progressDialog;
	private final String TAG = "PollingTaskListActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// pollingManager is created before super.onCreate, and only when it is still null.
		if (pollingManager == null)
		{
			pollingManager = new PollingManager(this);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_polling_task_list);

		tabhost = (TabHost) findViewById(android.R.id.tabhost);
		tabhost.setup();
		// The tab tags are also the ids passed to onTabChanged, so they must match the string
		// compared there.
		tabhost.addTab(tabhost.newTabSpec("巡查任务").setIndicator("巡查任务").setContent(R.id.tabPollingTask));
		tabhost.addTab(tabhost.newTabSpec("巡查计划").setIndicator("巡查计划").setContent(R.id.tabPollingPlan));
		// Enlarges the title text of every tab indicator; this runs after both tabs are added so
		// that both are covered.
		for (int i = 0; i < tabhost.getTabWidget().getChildCount(); i++)
		{
			((TextView) tabhost.getTabWidget().getChildAt(i).findViewById(android.R.id.title)).setTextSize(24);
		}

		tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
		{
			@Override
			public void onTabChanged(String tabId)
			{
				// The download button is shown only on the plan tab. The import item exists only
				// in offline mode, hence the null check, and is made visible when the plan tab is
				// selected.
				if (tabId.equals("巡查任务"))
				{
					ico_polling_plan_download.setVisible(false);
				}
				else
				{
					ico_polling_plan_download.setVisible(true);
					if (mi_polling_import != null)
					{
						mi_polling_import.setVisible(true);
					}
				}
			}
		});

		lvPollingTask = (ListView) findViewById(R.id.lvPollingTask);
		lvPollingTask.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// SimpleAdapter reports each row's position as its id, so id indexes posList
				// directly; this relies on the map list built from posList keeping its order.
				PollingTask po = posList.get((int) id);
				Intent intent = new Intent(PollingTaskListActivity.this, PollingTaskViewActivity.class);
				intent.putExtra("tb_polling", po.getId());
				startActivity(intent);

				// 判断当前巡查任务是正在上报的巡查任务
				MainActivity mainActivity = app.getMainActivity();
				PollingTask task = mainActivity == null ? null : mainActivity.getCurrentTask();
				// Opening the task that MainActivity currently holds clears it as MainActivity's
				// current task; a failure while clearing is only printed.
				if (task != null && task.equals(po))
				{	
					try
					{
						mainActivity.setCurrentTask(null);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		});

		lvPollingPlan = (ListView) findViewById(R.id.lvPollingPlan);
		lvPollingPlan.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				PollingPlan plan = planPoList.get((int) id);
				Intent intent = new Intent(PollingTaskListActivity.this, PollingPlanViewActivity.class);
				intent.putExtra("tb_polling_plan", plan.getId());
				startActivity(intent);
			}
		});

		// 载入
		loadTasksFromDB();
		// Both lists load once here. Later, only the refresh button reloads tasks, and only a
		// download or an import reloads plans.
		loadPlansFromDB();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Both of the first two items carry the same title. The download icon starts hidden
		// because the task tab is the one selected first.
		ico_polling_plan_download = menu.add(Menu.NONE, Menu.FIRST, 0, "刷新").setIcon(R.drawable.ico_polling_plan_download);
		mi_polling_refresh = menu.add(Menu.NONE, Menu.FIRST, 0, "刷新").setIcon(R.drawable.ico_polling_refresh);
		ico_polling_plan_download.setVisible(false);
		mi_polling_create = menu.add(Menu.NONE, Menu.FIRST, 1, "新建").setIcon(R.drawable.ico_polling_create);
		mi_polling_refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		ico_polling_plan_download.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		mi_polling_create.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		mi_polling_refresh.setOnMenuItemClickListener(this);
		ico_polling_plan_download.setOnMenuItemClickListener(this);
		mi_polling_create.setOnMenuItemClickListener(this);

		// The import item is added only when the offline_model string resource equals "true";
		// otherwise mi_polling_import stays null and never matches in onMenuItemClick.
		String offline = getResources().getString(R.string.offline_model);
		if ("true".equals(offline))
		{
			mi_polling_import = menu.add(Menu.NONE, Menu.FIRST, 2, "导入").setIcon(R.drawable.ic_insert_link_white);
			mi_polling_import.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			mi_polling_import.setOnMenuItemClickListener(this);
			mi_polling_import.setVisible(false);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		// Create and refresh return true to consume the click. Download and import return false,
		// which lets the framework also offer the click to onOptionsItemSelected.
		if (item == mi_polling_create)
		{
			createPollingTask();
			return true;
		}
		else if (item == mi_polling_refresh)
		{
			loadTasksFromDB();
			return true;
		}
		else if (item == ico_polling_plan_download)
		{
			// 从网络下载巡查任务
			downloadPlans();
			return false;
		}
		else if (item == mi_polling_import)
		{
			doImportPlans();
			return false;
		}

		return false;
	}

	private void doImportPlans()
	{
		progressDialog = ProgressDialog.show(this, "提示", "正在导入本地数据，请稍等...", true, false);

		// Archives are looked for in offlinedata/import under the application's base folder; only
		// names matched by the ".zip" filter are read.
		String importFilesPath = MainApplication.BASE_FOLDER + File.separator + "offlinedata" + File.separator + "import";

		File file = new File(importFilesPath);
		if (file.exists() && file.isDirectory())
		{
			File[] files = file.listFiles(new CustomFilenameFilter(".zip"));
			// An exception inside one archive stops the rest of that archive, but the loop moves
			// on to the next file; plans already saved from earlier entries stay saved.
			for (File impFile : files)
			{
				// Each archive is opened twice: the stream lists the entries and the ZipFile reads
				// each entry's content. Both are closed after the archive, also on error.
				try (ZipFile zipFile = new ZipFile(impFile);
					ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(impFile))))
				{
					ZipEntry zipEntry;
					while ((zipEntry = zipInputStream.getNextEntry()) != null)
					{
						// Empty entries are skipped; the size is the ZipFile's, as the stream may
						// not know it (-1) before reading. Each remaining entry must hold one JSON
						// array of plans. Its lines are joined without separators before parsing.
						if (!zipEntry.isDirectory() && zipFile.getEntry(zipEntry.getName()).getSize() > 0)
						{
							BufferedReader br = new BufferedReader(new InputStreamReader(zipFile.getInputStream(zipEntry)));
							StringBuilder stringBuilder = new StringBuilder();
							String line;
							while ((line = br.readLine()) != null)
							{
								stringBuilder.append(line);
							}
							br.close();

							// Each entry's JSON goes through the same month filter and save as
							// downloaded plans, so plans for other months are dropped here too.
							JSONArray jsonArray = new JSONArray(stringBuilder.toString());
							List<PollingPlan> offlinePlans = parseJsonArray(jsonArray);

							// 保存计划
							saveOnlinePlans(offlinePlans);
						}
						zipInputStream.closeEntry();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			// The dialog is closed and the plan list reloaded once, after every archive has been
			// tried, whether or not any plans were saved.
			if (progressDialog != null && progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}

			loadPlansFromDB();
		}
		else
		{
			if (progressDialog != null && progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
			Toast.makeText(this, "未发现离线数据文件", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back does not just finish this screen: it brings up the main screen first, then finishes
		// this one.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			toMainActivity();
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	private void toMainActivity()
	{
		// 回到主界面
		MainActivity mainActivity = app.getMainActivity();
		if (mainActivity != null)
		{
			// An existing MainActivity is started again with its own launch intent; otherwise a
			// new one is started.
			startActivity(mainActivity.getIntent());
		}
		else
		{
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
		}
		this.finish();
	}

	private void loadTasksFromDB()
	{
		// Only tasks in these four states are listed; tasks in any other state never appear here.
		List<Integer> states = new ArrayList<>();
		states.add(PollingStates.Paused.getValue());
		states.add(PollingStates.CompleteUnReport.getValue());
		states.add(PollingStates.NotExecute.getValue());
		states.add(PollingStates.Executing.getValue());

		// 把程序从数据库中查出
		posList = PollingDao.findPollings(states);
		// 将保存的数据通setDataToControl()函数显示出来
		setDataToControl(JSONHelper.convertListToMap(posList));

		// Reloading also ends a progress dialog that is still open from an import or a download.
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
	}

	private void loadPlansFromDB()
	{
		// 把程序从数据库中查出
		planPoList = PollingDao.findPollingPlans();
		// 将保存的数据通setDataToControlForPlan()函数显示出来
		setDataToControlForPlan(JSONHelper.convertListToMap(planPoList));

		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
	}

	private void setDataToControl(List<Map<String, Object>> itemSource)
	{
		// A null list leaves the previous adapter in place.
		if (itemSource != null)
		{
			// SimpleAdapter相当于一个适配器，它可以将数据以某种格式在listview上展示;
			SimpleAdapter adapter = new SimpleAdapter(this, itemSource, R.layout.item_gispolling, new String[] { "uuid", "name", "status" }, new int[] { R.id.txt_Id, R.id.txt_Name, R.id.txt_Status });

			// 绑定数据到list
			adapter.setViewBinder(new SimpleAdapter.ViewBinder()
			{
				@Override
				public boolean setViewValue(View view, Object data, String textRepresentation)
				{
					TextView txt_OtherEventInfo = (TextView) view;
					if (data != null)
					{
						txt_OtherEventInfo.setText(data.toString());
					}
					return true;
				}
			});

			// 根据巡查任务的状态设置不同的图标
			adapter.setViewBinder(new SimpleAdapter.ViewBinder()
			{
				@Override
				public boolean setViewValue(View view, Object data, String textRepresentation)
				{
					// 判断是否为我们要处理的对象
					if (view.getId() == R.id.txt_Status)
					{
						TextView txt_Status = (TextView) view;
						// Status arrives as the state's integer value; for example, the NotExecute
						// value selects the not-executed icon. Executing, the fourth listed state,
						// has no branch, so no icon is set for it.
						int status = Integer.parseInt(data.toString());
						if (PollingStates.valueOf(status) == PollingStates.NotExecute)
						{
							txt_Status.setBackgroundResource(R.drawable.ico_polling_state_not_execute);
						}
						else if (PollingStates.valueOf(status) == PollingStates.Paused)
						{
							txt_Status.setBackgroundResource(R.drawable.ico_polling_state_paused);
						}
						else if (PollingStates.valueOf(status) == PollingStates.CompleteUnReport)
						{
							txt_Status.setBackgroundResource(R.drawable.ico_polling_state_complete_un_report);
						}
					}
					else
					{
						TextView txt_OtherEventInfo = (TextView) view;
						txt_OtherEventInfo.setText(data.toString());
					}
					return true;
				}
			});
			// 将数据与listview进行绑定
			lvPollingTask.setAdapter(adapter);
		}
	}

	private void setDataToControlForPlan(List<Map<String, Object>> itemSource)
	{
		// Plan rows show only the mOlId and mName keys of each map.
		SimpleAdapter adapter = new SimpleAdapter(this, itemSource, R.layout.item_gispolling_plan, new String[] { "mOlId", "mName" }, new int[] { R.id.txt_Id, R.id.txt_Name });
		lvPollingPlan.setAdapter(adapter);
	}

	/**
	 * Created with the activity on the main thread, so its messages are handled on the UI thread
	 * even when they are sent from a callback.
	 */
	private final Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// A what of 1 means reload plans. new Message() leaves what at 0, so every text
			// message lands in the else branch and must have msg.obj set.
			if (msg.what == 1)
			{
				// 刷新数据(加载所有巡查计划)
				loadPlansFromDB();
			}
			else
			{
				new AlertDialog.Builder(PollingTaskListActivity.this).setCancelable(false).setTitle("提示").setMessage(msg.obj.toString()).setPositiveButton("OK", null).show();
			}
		}
	};

	private void downloadPlans()
	{
		// 准备从服务器获取巡查计划
		HttpHelper hh;
		try
		{
			// A service URL that HttpHelper rejects is reported to the user and no request is
			// made; the progress dialog has not been shown yet.
			hh = new HttpHelper(app.getServiceUrl(GisApplication.ServiceApi.Downtask));
		}
		catch (Exception e)
		{
			showMessage("解析网络地址异常，请检查服务地址格式是否正确！");
			e.printStackTrace();
			return;
		}
		progressDialog = ProgressDialog.show(this, "提示", "正在获取数据，请稍等...", true, false);
		hh.setHttpResponseListener(new HttpHelper.HttpResponseListener()
		{
			private List<PollingPlan> onlinePlans;

			@Override
			public void onComplete(boolean success, String message)
			{
				Log.v(TAG, "onComplete:" + success + ":" + message);
				// Only a transport success is parsed. The body must be a JSON object whose success
				// flag is true and whose result is an array of plans.
				if (success)
				{
					try
					{
						JSONObject obj = new JSONObject(message);
						if (obj.getBoolean("success"))
						{
							onlinePlans = parseJsonArray(obj.getJSONArray("result"));
							// An empty list after the month filter, for example when every plan
							// belongs to another month, shows a no-plans message instead of
							// saving.
							if (onlinePlans != null && onlinePlans.size() > 0)
							{
								// 保存计划
								saveOnlinePlans(onlinePlans);
							}
							else
							{
								Message msg = new Message();
								msg.obj = "当月无巡查计划!";
								handler.sendMessage(msg);
							}
						}
						else
						{
							Message msg = new Message();
							msg.obj = "下载失败：" + obj.getString("msg");
							handler.sendMessage(msg);
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						Message msg = new Message();
						msg.obj = "下载任务，返回数据格式不正确！";
						handler.sendMessage(msg);
					}

					// The plan list is reloaded after any transport success, even when the server
					// reported failure or the body did not parse; only a transport failure skips
					// the reload.
					refreshPlans();
				}
				else
				{
					Message msg = new Message();
					msg.obj = "下载任务：" + message;
					handler.sendMessage(msg);
				}

				if (progressDialog != null && progressDialog.isShowing())
				{
					progressDialog.dismiss();
				}
			}
		});

		List<BasicNameValuePair> dataList = new ArrayList<BasicNameValuePair>();
		// The request sends the current passport's region code and user name as form fields.
		dataList.add(new BasicNameValuePair("regionCode", app.getCurrentPassport().getmRegionCode()));
		dataList.add(new BasicNameValuePair("userName", app.getCurrentPassport().getmName()));

		// 向服务器提交请求任务清单
		hh.doPost(dataList);
	}

	private void refreshPlans()
	{
		// 发送消息刷新列表
		handler.sendEmptyMessage(1);
	}

	// 创建巡查任务
	private void createPollingTask()
	{
		Intent intent = new Intent(this, PollingTaskCreateActivity.class);
		startActivity(intent);
	}

	private void saveOnlinePlans(List<PollingPlan> list)
	{
		// Null or empty input does nothing. A failing save is printed and swallowed, so callers
		// cannot tell whether the plans were stored.
		if (list == null || list.size() == 0)
		{
			return;
		}

		try
		{
			PollingDao.saveOnlinePlans(list);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private List<PollingPlan> parseJsonArray(JSONArray jsonArray) throws JSONException
	{
		// A null array is rejected with NullPointerException rather than treated as an empty list.
		if (jsonArray == null)
		{
			throw new NullPointerException();
		}

		// Time.month counts from 0, so adding 1 gives the calendar month in the GMT+8 zone; in
		// March, time.month is 2 and month is 3.
		Time time = new Time("GMT+8");
		time.setToNow();
		Calendar.getInstance();
		Integer month = time.month + 1;

		List<PollingPlan> list = new ArrayList<PollingPlan>();
		for (int i = 0; i < jsonArray.length(); i++)
		{
			PollingPlan p = new PollingPlan();

			// A non-object element throws JSONException and fails the whole array; fields missing
			// from an object are simply left unset on the plan.
			JSONObject jObj = jsonArray.getJSONObject(i);
			if (jObj.has("id"))
			{
				p.setmOlId(jObj.getString("id"));
			}
			if (jObj.has("name"))
			{
				p.setmName(jObj.getString("name"));
			}
			if (jObj.has("year"))
			{
				p.setmYear(jObj.getString("year"));
			}
			if (jObj.has("startTime"))
			{
				p.setmStartTime(jObj.getString("startTime"));
			}
			if (jObj.has("inspectType"))
			{
				p.setmInspectType(jObj.getString("inspectType"));
			}
			if (jObj.has("endTime"))
			{
				p.setmEndTime(jObj.getString("endTime"));
			}
			if (jObj.has("season"))
			{
				p.setmSeason(jObj.getString("season"));
			}
			if (jObj.has("month"))
			{
				// 只保留当月的巡查计划
				String planmonth = jObj.getString("month");
				// Plans whose month string is not exactly the current number are skipped; for
				// example, "03" in March does not match "3". Plans without a month field are kept.
				if (!planmonth.equalsIgnoreCase(month.toString()))
				{
					continue;
				}
				p.setmMonth(jObj.getString("month"));
				
			}
			if (jObj.has("week"))
			{
				p.setmWeek(jObj.getString("week"));
			}
			if (jObj.has("frequency"))
			{
				p.setmFrequency(jObj.getString("frequency"));
			}
			if (jObj.has("type"))
			{
				p.setmType(jObj.getString("type"));
			}
			if (jObj.has("unit"))
			{
				p.setmUnit(jObj.getString("unit"));
			}
			if (jObj.has("desc"))
			{
				p.setmDesc(jObj.getString("desc"));
			}
			if (jObj.has("tracks"))
			{
				p.setmTracks(jObj.getString("tracks"));
			}
			if (jObj.has("xcds"))
			{
				p.setmXcds(jObj.getString("xcds"));
			}
			if (jObj.has("createAt"))
			{
				// createAt is read with getInt, so a value that cannot be read as an int throws
				// JSONException and fails the whole array.
				p.setmCreateAt(jObj.getInt("createAt"));
			}
			list.add(p);
		}

		return list;
	}
}
