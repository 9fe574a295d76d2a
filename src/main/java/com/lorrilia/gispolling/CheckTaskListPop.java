/*
 * Shows a tabbed panel of locally stored survey data: one tab lists enabled CheckTaskExecution
 * rows and the other enabled CheckTask rows, both read through ActiveAndroid and bound to
 * ListViews with SimpleAdapter. Tapping a task swaps the list area for a CheckTaskViewPop detail
 * view inside the same panel, while tapping an execution opens the CheckTaskExecutionPoint
 * activity with that execution's id. The task refresh button posts the user's region code to the
 * check-task service, saves tasks not yet stored, and hands the outcome to a Handler that either
 * reloads the task list or shows an alert. The hosting PopupWindow must be passed in through
 * setCurrentPopupWindow before any task tap, back or close action, since each of those uses it.
 */
package com.lorrilia.gispolling;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TableRow;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.alibaba.fastjson.JSON;
import com.lorrilia.gispolling.util.HttpHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.dalnono.leas.entity.CheckTask;
import org.dalnono.leas.entity.CheckTaskExecution;

public class CheckTaskListPop extends RelativeLayout implements View.OnClickListener {
    protected GisApplication app = GisApplication.getCurrent();

    /**
     * lineLayout_root hosts the task detail view, list_content holds the two tabs, and tr_action
     * is the row with the back button; only one of list_content and lineLayout_root is visible at
     * a time.
     */
    LinearLayout lineLayout_root;
    LinearLayout list_content;
    TableRow tr_action;


    private TabHost tabhost;
    ListView lvPollingTask;
    ListView lvPollingPlan;
    private Button btn_closeWindow;
    private PopupWindow popupWindow;
    private TextView txt_propertyTitile;
    private Button btn_back;
    private ProgressDialog progressDialog;

    Button refush_task;
    Button refush_check_task;

    /**
     * Both lists are kept so the item click listeners can map a tapped row back to its entity;
     * each reload replaces them.
     */
    private List<CheckTaskExecution> checkTaskExecutions;
    private List<CheckTask> checkTasks;

    /**
     * Built on the thread that constructs this view, so messages sent from the HTTP callback are
     * handled on that thread's Looper, where touching views and showing dialogs is allowed.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Success messages set what to 1 and only trigger a reload; every other message keeps
            // the default what of 0 and must carry a non-null obj, whose text becomes the alert
            // body.
            if (msg.what == 1) {
                loadCheckTaskFromDB();
            } else {
                new AlertDialog.Builder(CheckTaskListPop.this.getContext())
                        .setCancelable(false)
                        .setTitle("提示")
                        .setMessage(msg.obj.toString())
                        .setPositiveButton("OK", null)
                        .show();
            }
        }
    };
    /**
     * Parses the server's startTime and endTime strings into epoch milliseconds; a value such as
     * "2-3" that does not fit yyyy-MM-dd throws ParseException.
     */
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");


    public CheckTaskListPop(Context context) {
        super(context);
        onCreate();
    }

    public CheckTaskListPop(Context context, AttributeSet attrs) {
        super(context, attrs);
        onCreate();
    }

    private void onCreate() {
        inflate(getContext(), R.layout.check_task_list_pop, this);
        lineLayout_root = (LinearLayout) findViewById(R.id.lineLayout_root);
        tr_action = (TableRow) findViewById(R.id.tr_action);
        list_content = (LinearLayout) findViewById(R.id.list_content);
        refush_task = (Button) findViewById(R.id.refush_task_execus);
        refush_task.setOnClickListener(this);
        refush_check_task = (Button) findViewById(R.id.refush_check_task);
        refush_check_task.setOnClickListener(this);
        lvPollingTask = (ListView) findViewById(R.id.lvPollingTask);
        lvPollingPlan = (ListView) findViewById(R.id.lvPollingPlan);
        tabhost = (TabHost) findViewById(android.R.id.tabhost);
        // TabHost.setup() must run before addTab when the TabHost is not hosted by a TabActivity,
        // otherwise adding a tab fails.
        tabhost.setup();
        txt_propertyTitile = (TextView) findViewById(R.id.txt_propertyTitile);
        btn_back = (Button) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        btn_closeWindow = (Button) findViewById(R.id.btn_closeWindow);
        btn_closeWindow.setOnClickListener(this);
        tabhost.addTab(tabhost.newTabSpec("调查执行情况")
                .setIndicator("调查执行情况")
                .setContent(R.id.tabPollingTask));
        tabhost.addTab(tabhost.newTabSpec("调查任务")
                .setIndicator("调查任务")
                .setContent(R.id.tabPollingPlan));
        // Both lists are filled during construction, so checkTasks and checkTaskExecutions are set
        // before either click listener can fire.
        loadCheckTaskFromDB();
        loadCheckTaskExecutionFromDb();


        lvPollingPlan.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // SimpleAdapter reports each row's position as its id, and rows were built in list
                // order, so id indexes straight into checkTasks.
                CheckTask checkTask = CheckTaskListPop.this.checkTasks.get((int) id);
                CheckTaskViewPop checkTaskViewPop = new CheckTaskViewPop(getContext());
                checkTaskViewPop.setContent(checkTask);
                checkTaskViewPop.setCheckTaskListPop(CheckTaskListPop.this);
                // Switches to detail mode: the tabs are hidden, the back row is shown, and the
                // detail view replaces whatever lineLayout_root held; showListContent reverses all
                // of this.
                list_content.setVisibility(View.GONE);
                lineLayout_root.setVisibility(View.VISIBLE);
                tr_action.setVisibility(View.VISIBLE);
                lineLayout_root.setVisibility(VISIBLE);
                lineLayout_root.removeAllViews();
                lineLayout_root.addView(checkTaskViewPop);
                txt_propertyTitile.setText("");
                // Needs the window handed in through setCurrentPopupWindow; update() applies the
                // focus change to the window that is already showing.
                popupWindow.setFocusable(true);
                popupWindow.update();
            }
        });
        lvPollingTask.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The same position-as-id rule maps the tapped row to its execution; only the id
                // is put in the intent, under the key "taskExe".
                CheckTaskExecution checkTaskExecution = checkTaskExecutions.get((int) id);
                Intent intent = new Intent();
                intent.setClass(getContext(), CheckTaskExecutionPoint.class);
                intent.putExtra("taskExe", checkTaskExecution.getId());
                app.getMainActivity().startActivity(intent);
            }

        });
    }

    /**
     * Only rows whose enable column equals 1 are shown, so finished tasks drop out of the list.
     */
    private void loadCheckTaskFromDB() {
        checkTasks = new Select().from(CheckTask.class).where("enable = ?", 1).execute();
        setDataToCheckTaskListViewControl(checkTasks);
    }

    public void loadCheckTaskExecutionFromDb() {
        checkTaskExecutions = new Select()
                .from(CheckTaskExecution.class).where("enable = ?", 1)
                .execute();
        setDataToCheckExecutionTaskListViewControl(checkTaskExecutions);
    }

    /**
     * Builds one map per execution with keys id, name and enable and binds them to the three
     * TextViews of item_gispolling; a null list leaves the adapter unchanged.
     */
    private void setDataToCheckExecutionTaskListViewControl(List<CheckTaskExecution> checkTaskExecutions) {
        if (checkTaskExecutions != null) {
            // Each loaded execution's CheckTask reference is cleared; only id, name and enable are
            // read below.
            for (CheckTaskExecution execution : checkTaskExecutions) {
                execution.setCheckTask(null);
            }
            List<Map<String, Object>> itemSource = new ArrayList<Map<String, Object>>();
            for (int i = 0; i < checkTaskExecutions.size(); i++) {
                CheckTaskExecution check = checkTaskExecutions.get(i);
                Map<String, Object> map = new HashMap<String, Object>();
                // Null id or name is stored as "", so the binder below always receives a non-null
                // value for these two fields.
                map.put("id", check.getId() == null ? "" : check.getId());
                map.put("name", check.getName() == null ? "" : check.getName());
                map.put("enable", check.isEnable());
                itemSource.add(map);
            }
            SimpleAdapter adapter = new SimpleAdapter(getContext(), itemSource, R.layout.item_gispolling,
                    new String[]{"id", "name", "enable"},
                    new int[]{R.id.txt_Id, R.id.txt_Name, R.id.txt_Status});
            adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Object data, String textRepresentation) {
                    TextView txt_OtherEventInfo = (TextView) view;
                    if (data != null) {
                        txt_OtherEventInfo.setText(data.toString());
                    }
                    return true;
                }
            });
            // The adapter uses this binder: returning true tells SimpleAdapter the view is
            // handled, so txt_Status keeps its layout text, while id and name get data.toString().
            adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Object data, String textRepresentation) {
                    TextView statusView = null;
                    if (view.getId() == R.id.txt_Status) {
                        statusView = (TextView) view;
                    } else {
                        TextView txt_OtherEventInfo = (TextView) view;
                        txt_OtherEventInfo.setText(data.toString());
                    }
                    return true;
                }
            });
            lvPollingTask.setAdapter(adapter);

        }
    }

    /**
     * Same binding as the execution list, but the first column shows the server's taskId rather
     * than the local row id.
     */
    private void setDataToCheckTaskListViewControl(List<CheckTask> checkTasks) {
        if (checkTasks != null) {
            List<Map<String, Object>> itemSource = new ArrayList<Map<String, Object>>();
            for (int i = 0; i < checkTasks.size(); i++) {
                CheckTask check = checkTasks.get(i);
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("taskId", check.getTaskId() == null ? "" : check.getTaskId());
                map.put("name", check.getName() == null ? "" : check.getName());
                map.put("enable", check.isEnable());
                itemSource.add(map);
            }
            SimpleAdapter adapter = new SimpleAdapter(getContext(), itemSource, R.layout.item_gispolling,
                    new String[]{"taskId", "name", "enable"},
                    new int[]{R.id.txt_Id, R.id.txt_Name, R.id.txt_Status});
            adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Object data, String textRepresentation) {
                    TextView txt_OtherEventInfo = (TextView) view;
                    if (data != null) {
                        txt_OtherEventInfo.setText(data.toString());
                    }
                    return true;
                }
            });
            // This binder is the one in use: txt_Status is left unchanged, and the other two
            // fields are set only when their value is non-null.
            adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Object data, String textRepresentation) {
                    TextView statusView;
                    if (view.getId() == R.id.txt_Status) {
                        statusView = (TextView) view;
                    } else {
                        TextView txt_OtherEventInfo = (TextView) view;
                        if (data != null) {
                            txt_OtherEventInfo.setText(data.toString());
                        }
                    }
                    return true;
                }
            });
            lvPollingPlan.setAdapter(adapter);

        }
    }

    /**
     * Makes the window focusable and touchable, lets it take the soft keyboard, and stops outside
     * touches from dismissing it; the window is then stored for later detail, back and close
     * actions.
     */
    public void setCurrentPopupWindow(PopupWindow popupWindow) {
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popupWindow.getContentView().setFocusableInTouchMode(true);
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(false);

        popupWindow.update();
        this.popupWindow = popupWindow;
    }

    /**
     * Buttons are told apart by reference; a click from any other view does nothing.
     */
    public void onClick(View view) {
        if (view == refush_task) {
            loadCheckTaskExecutionFromDb();
        } else if (view == btn_back) {
            showListContent();
        } else if (view == btn_closeWindow) {
            closeWindow();
        } else if (view == refush_check_task) {
            downLoadCheckTask();
        }
    }

    /**
     * Fetches check tasks for the current region and stores new ones locally; the outcome reaches
     * the user through handler and the progress dialog.
     */
    private void downLoadCheckTask() {
        HttpHelper hh = null;
        try {
            // A service address that cannot be turned into an HttpHelper ends the method here,
            // before the progress dialog is shown, so no dialog is left to dismiss.
            hh = new HttpHelper(app.getServiceUrl(GisApplication.ServiceApi.checkTask));
        } catch (Exception ex) {
            app.getMainActivity().showMessage("解析网络地址异常，请检查服务地址格式是否正确！");
            return;
        }
        // Indeterminate and not cancelable, so the user waits until the response callback
        // dismisses it.
        progressDialog = ProgressDialog.show(getContext(), "提示", "正在获取数据，请稍等...", true, false);
        hh.setHttpResponseListener(new HttpHelper.HttpResponseListener() {
            @Override
            public void onComplete(boolean success, String result) {
                if (success) {
                    try {
                        JSONObject obj = new JSONObject(result);
                        // The body must be a JSON object with a boolean "success"; on true,
                        // "result" holds a JSON array of task objects, and on false, "msg" holds
                        // the error text.
                        if (obj.getBoolean("success")) {
                            List<Map> infos = JSON.parseObject(obj.getString("result"), List.class);
                            // Each server object becomes a new CheckTask, with fields copied by
                            // key; keys not listed below are ignored.
                            for (Map map : infos) {
                                CheckTask checkTask = new CheckTask();
                                for (Object object : map.entrySet()) {
                                    Map.Entry<String, Object> entry = (Map.Entry<String, Object>) object;
                                    String key = entry.getKey();
                                    Object value = entry.getValue();
                                    if ("id".equals(key)) {
                                        // String.valueOf turns a numeric id such as 12 into "12",
                                        // and a null value into the text "null".
                                        checkTask.setTaskId(String.valueOf(value));
                                        continue;
                                    }
                                    if ("proId".equals(key)) {
                                        checkTask.setProId(String.valueOf(value));
                                        continue;
                                    }
                                    if ("regionCode".equals(key)) {
                                        checkTask.setRegionCode(String.valueOf(value));
                                        continue;
                                    }
                                    if ("startTime".equals(key)) {
                                        try {
                                            // If the date cannot be parsed, the stack trace is
                                            // printed, the start time is left unset, and the
                                            // remaining keys are still processed.
                                            checkTask.setStartTime(CheckTaskListPop.this.simpleDateFormat.parse(String.valueOf(value)).getTime());
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                        continue;
                                    }
                                    if ("endTime".equals(key)) {
                                        try {
                                            checkTask.setEndTime(CheckTaskListPop.this.simpleDateFormat.parse(String.valueOf(value)).getTime());
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                        continue;
                                    }
                                    if ("proJectProperties".equals(key)) {
                                        checkTask.setProProperties(String.valueOf(value));
                                        continue;
                                    }
                                    if ("proName".equals(key)) {
                                        checkTask.setProName(String.valueOf(value));
                                        continue;
                                    }
                                    if ("taskName".equals(key)) {
                                        checkTask.setName(String.valueOf(value));
                                        continue;
                                    }
                                    if ("dataSource".equals(key)) {
                                        // A non-numeric dataSource throws NumberFormatException,
                                        // which goes to the outer catch and shows the format
                                        // error; tasks already saved earlier in this loop stay
                                        // saved.
                                        checkTask.setDataSource(Integer.parseInt(String.valueOf(value)));
                                        continue;
                                    }

                                }
                                // Tasks are matched on task_id; one that already exists locally is
                                // not overwritten, so later server changes to it are not applied.
                                CheckTask dbCheckTask = new Select().from(CheckTask.class)
                                        .where("task_id = ?", checkTask.getTaskId())
                                        .executeSingle();
                                if (dbCheckTask == null) {
                                    checkTask.save();
                                }
                            }
                            // what = 1 makes the handler reload the task list from the database;
                            // the text in obj is not shown in that case.
                            Message msg = new Message();
                            msg.what = 1;
                            msg.obj = "没有调查任务!";
                            handler.sendMessage(msg);

                        } else {
                            // what stays 0, so the handler shows the server's msg text in an
                            // alert.
                            Message msg = new Message();
                            msg.obj = "下载失败：" + obj.getString("msg");
                            handler.sendMessage(msg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Message msg = new Message();
                        msg.obj = "下载任务，返回数据格式不正确！";
                        handler.sendMessage(msg);
                    }
                } else {
                    Message msg = new Message();
                    msg.obj = "下载任务：" + result;
                    handler.sendMessage(msg);
                }
                // Runs after every branch, so the dialog is closed whether the download succeeded,
                // failed or could not be parsed.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
        List<BasicNameValuePair> dataList = new ArrayList<BasicNameValuePair>();
        // The server filters tasks by the region code of the current passport.
        dataList.add(new BasicNameValuePair("regionCode", app.getCurrentPassport().getmRegionCode()));
        hh.doPost(dataList);
    }

    /**
     * Returns the panel to list mode and reloads the task list, so tasks saved or changed while a
     * detail view was open appear.
     */
    public void showListContent() {
        loadCheckTaskFromDB();
        list_content.setVisibility(View.VISIBLE);
        tr_action.setVisibility(View.GONE);
        lineLayout_root.removeAllViews();
        lineLayout_root.setVisibility(View.GONE);
        popupWindow.getContentView().setFocusableInTouchMode(true);
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(false);
        popupWindow.update();
    }

    /**
     * Resets to list mode before dismissing, so the next time the window is shown it opens on the
     * lists instead of an old detail view.
     */
    private void closeWindow() {
        showListContent();
        popupWindow.dismiss();
        popupWindow.setFocusable(true);
        popupWindow.update();
    }

}
