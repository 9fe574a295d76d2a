/*
 * Shows a popup panel with two tabs. One lists local polling tasks in the paused,
 * complete-unreported, not-executed and executing states, and the other lists stored polling
 * plans; both are read through PollingDao and bound to ListViews by SimpleAdapter. Tapping a row
 * replaces the list area with a detail view of that task or plan, hosted in linearRootView. The
 * back and close buttons switch back to the list and reload tasks when leaving a detail view. The
 * download button posts to the task-download service, keeps only current-month plans and saves
 * them, and reports through a Handler that reloads plans or shows an alert. setCurrentPopupWindow
 * must supply the hosting popup before any view switch.
 */
package com.lorrilia.gispolling;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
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

import com.lorrilia.gispolling.core.PollingStates;
import com.lorrilia.gispolling.util.HttpHelper;
import com.lorrilia.gispolling.util.JSONHelper;
import com.syvatec.dao.PollingDao;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.dalnono.leas.entity.LeasTask;
import org.dalnono.leas.entity.PollingPlan;
import org.dalnono.leas.entity.PollingTask;

/**
 * curType records whether the list or a detail view is showing. The list and detail areas are
 * sibling views swapped by visibility inside one popup, not separate windows.
 */
public class PollingTaskListPopView extends RelativeLayout implements View.OnClickListener {

    public PollingTaskListPopView(Context context) {
        super(context);
        // Both constructors call create(). Field initializers such as app, handler and curType
        // have already run by then, because Java runs them right after the superclass constructor
        // returns.
        create();
    }

    public PollingTaskListPopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        create();
    }

    protected void create() {
        inflate(getContext(), R.layout.polling_task_list_pop, this);
        // The task_create_enable resource is compared as text. A value other than exactly "false"
        // or "true" leaves the create button at the visibility set in the layout.
        String taskCreateEnable = getContext().getResources().getString(
                R.string.task_create_enable);

        listContent = (LinearLayout) findViewById(R.id.list_content);
        // 执行任务
        taskRefushBtn = (Button) findViewById(R.id.refush_task);
        taskCreateBtn = (Button) findViewById(R.id.create_task);
        downLoadBtn = (Button) findViewById(R.id.download_task);

        downLoadBtn.setOnClickListener(this);
        taskRefushBtn.setOnClickListener(this);
        taskCreateBtn.setOnClickListener(this);

        // 根据task_create_enable控制执行任务界面是否隐藏未初始化巡查按钮
        if ("false".equals(taskCreateEnable)) {
            taskCreateBtn.setVisibility(View.GONE);
        } else if ("true".equals(taskCreateEnable)) {
            taskCreateBtn.setVisibility(View.VISIBLE);
        }
        btn_back = (Button) findViewById(R.id.btn_back);
        btn_closeWindow = (Button) findViewById(R.id.btn_closeWindow);
        txt_propertyTitile = (TextView) findViewById(R.id.txt_propertyTitile);
        btn_back.setOnClickListener(this);
        btn_closeWindow.setOnClickListener(this);

        linearRootView = (LinearLayout) findViewById(R.id.lineLayout_root);

        tr_action = (TableRow) findViewById(R.id.tr_action);

        // setup() must run before addTab because the TabHost is found by id rather than hosted by
        // a TabActivity. Each tab's content is a view id inside this layout.
        tabhost = (TabHost) findViewById(android.R.id.tabhost);
        tabhost.setup();
        tabhost.addTab(tabhost.newTabSpec("执行任务").setIndicator("执行任务").setContent(R.id.tabPollingTask));
        tabhost.addTab(tabhost.newTabSpec("计划任务").setIndicator("计划任务").setContent(R.id.tabPollingPlan));
        lvPollingTask = (ListView) findViewById(R.id.lvPollingTask);
        lvPollingTask.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // SimpleAdapter uses the position as the row id, so id indexes posList directly.
                PollingTask po = posList.get((int) id);
                // If the main activity already has a current task and the tapped task has a
                // different id, the current task is paused before the detail view opens. Tapping
                // the current task again leaves it running.
                MainActivity mainActivity = app.getMainActivity();
                PollingTask task = mainActivity.getCurrentTask();
                if (task!=null&&task.getId()!=po.getId()){
                    mainActivity.pauseCurrentTask();
                }
                showTask(po);
            }
        });
        lvPollingPlan = (ListView) findViewById(R.id.lvPollingPlan);
        lvPollingPlan.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row id equals position here too, so id indexes planPoList.
                PollingPlan plan = planPoList.get((int)id);
                showPlan(plan);
            }
        });

        // Both lists are filled synchronously from the local database during construction, before
        // any popup window is attached.
        loadTasksFromDB();
        loadPlansFromDB();
    }

    /**
     * posList is rebuilt here together with the adapter, which keeps row ids aligned with posList
     * for the click listener. The dialog check only matters after a download; on the first load
     * progressDialog is still null.
     */
    private void loadTasksFromDB() {
        List<Integer> states = new ArrayList<Integer>();
        states.add(PollingStates.Paused.getValue());
        states.add(PollingStates.CompleteUnReport.getValue());
        states.add(PollingStates.NotExecute.getValue());
        states.add(PollingStates.Executing.getValue());
        posList = PollingDao.findPollings(states);
        setDataToControl(JSONHelper.convertListToMap(posList));
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Rebuilds planPoList and the plan adapter together. This runs at construction and again when
     * the handler receives a what == 1 message after a download.
     */
    private void loadPlansFromDB() {
        planPoList = PollingDao.findPollingPlans();
        setDataToControlForPlan(JSONHelper.convertListToMap(planPoList));
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Maps each task's uuid, name and status entries to the row's id, name and status TextViews. A
     * null list leaves the current adapter in place.
     */
    private void setDataToControl(List<Map<String, Object>> itemSource) {
        if (itemSource != null) {
            SimpleAdapter adapter = new SimpleAdapter(getContext(), itemSource,
                    R.layout.item_gispolling,
                    new String[]{"uuid", "name", "status"},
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

            // For the status view, the value is parsed as an int and only picks an icon
            // background, with no text set. Every row's status entry must therefore be non-null
            // numeric text, and a state outside the four listed leaves the background as it was.
            // Other views get the value's text, and a null value leaves whatever text the reused
            // row held. Returning true tells SimpleAdapter to skip its own binding.
            adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Object data, String textRepresentation) {
                    if (view.getId() == R.id.txt_Status) {
                        TextView txt_Status = (TextView) view;
                        int status = Integer.parseInt(data.toString());

                        if (PollingStates.valueOf(status) == PollingStates.NotExecute) {
                            txt_Status.setBackgroundResource(R.drawable.ico_polling_state_not_execute);
                        } else if (PollingStates.valueOf(status) == PollingStates.Paused) {
                            txt_Status.setBackgroundResource(R.drawable.ico_polling_state_paused);
                        } else if (PollingStates.valueOf(status) == PollingStates.CompleteUnReport) {
                            txt_Status.setBackgroundResource(R.drawable.ico_polling_state_complete_un_report);
                        } else if (PollingStates.valueOf(status) == PollingStates.Executing) {
                            txt_Status.setBackgroundResource(R.drawable.ico_pollingpoint_insert);
                        }
                    } else {
                        TextView txt_OtherEventInfo = (TextView) view;
                        if (data != null) {
                            txt_OtherEventInfo.setText(data.toString());
                        }
                    }
                    return true;
                }
            });
            lvPollingTask.setAdapter(adapter);
        }

    }

    /**
     * Plan rows show each plan map's mOlId and mName entries in the id and name TextViews.
     */
    private void setDataToControlForPlan(List<Map<String, Object>> itemSource) {
        SimpleAdapter adapter = new SimpleAdapter(getContext(), itemSource,
                R.layout.item_gispolling_plan,
                new String[]{"mOlId", "mName"},
                new int[]{R.id.txt_Id, R.id.txt_Name});
        lvPollingPlan.setAdapter(adapter);
    }

    private TextView txt_propertyTitile;
    private Button btn_back;
    private Button btn_closeWindow;
    private LinearLayout linearRootView;
    private TableRow tr_action;
    private PopupWindow popupWindow;
    private ListView lvPollingTask;
    private ListView lvPollingPlan;
    private TabHost tabhost;
    private LinearLayout listContent;
    private Button taskCreateBtn;
    private Button taskRefushBtn;
    private Button downLoadBtn;
    private Button planDownLoadBtn;
    private List<PollingTask> posList;
    private List<PollingPlan> planPoList;
    private ViewType curType = ViewType.List;

    private ProgressDialog progressDialog;

    public static enum ViewType {
        List, TaskView, TaskCreate, PlanView,
    }

    /**
     * Makes the popup take focus and keyboard input and ignore touches outside it, then stores it.
     * Every show, back and close method uses popupWindow, so this must be called first.
     */
    public void setCurrentPopupWindow(PopupWindow popupWindow) {
        popupWindow
                .setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popupWindow.getContentView().setFocusableInTouchMode(true);
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(false);
        popupWindow.update();

        this.popupWindow = popupWindow;
    }

    /**
     * Finds the clicked button by comparing references. The create button opens the create view
     * with no plan attached.
     */
    public void onClick(View view) {
        if (view == taskCreateBtn) {
            createPollingTask(null);
        } else if (view == taskRefushBtn) {
            loadTasksFromDB();
        } else if (view == btn_back) {
            showListContent();
        } else if (view == btn_closeWindow) {
            closeWindow();
        } else if (view == downLoadBtn) {
            downloadPlans();
        }
    }

    private void downloadPlans() {
        HttpHelper hh;
        try {
            // If the service URL cannot be parsed, the user gets a message and no dialog or
            // request is started.
            hh = new HttpHelper(app.getServiceUrl(GisApplication.ServiceApi.Downtask));
        } catch (Exception e) {
            app.getMainActivity().showMessage("解析网络地址异常，请检查服务地址格式是否正确！");
            return;
        }
        // The dialog is indeterminate and not cancelable, so it stays up until onComplete, or a
        // plan reload inside it, dismisses it.
        progressDialog = ProgressDialog.show(getContext(), "提示", "正在获取数据，请稍等...",
                true, false);
        HttpHelper.HttpResponseListener listener = new HttpHelper.HttpResponseListener() {
            private List<PollingPlan> onlinePlans;
            @Override
            public void onComplete(boolean success, String message) {
                // success reports the transport result. The JSON body carries its own success
                // flag, which is checked next.
                if (success) {
                    try {
                        //{"success":true,"msg":"","result"[{},{}]}
                        JSONObject obj = new JSONObject(message);
                        if (obj.getBoolean("success")) {
                            onlinePlans = parseJsonArray(obj.getJSONArray("result"));

                            if (onlinePlans != null && onlinePlans.size() > 0) {
                                // Plans are saved only when at least one current-month plan
                                // survived parsing. An empty result shows the no-plan-this-month
                                // alert instead.
                                saveOnlinePlans(onlinePlans);
                            } else {
                                // Messages built this way leave what at 0, so the handler shows
                                // msg.obj in an alert instead of reloading.
                                Message msg = new Message();
                                msg.obj = "当月无巡查计划!";
                                handler.sendMessage(msg);
                            }
                        } else {
                            Message msg = new Message();
                            msg.obj = "下载失败：" + obj.getString("msg");
                            handler.sendMessage(msg);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Message msg = new Message();
                        msg.obj = "下载任务，返回数据格式不正确！";
                        handler.sendMessage(msg);
                    }
                    // A plan reload is queued after any server reply, including a JSON error or an
                    // empty result, so the tab reflects the database. A transport failure skips
                    // the reload.
                    refreshPlans();
                } else {
                    Message msg = new Message();
                    msg.obj = "下载任务：" + message;
                    handler.sendMessage(msg);
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        };

        hh.setHttpResponseListener(listener);
        List<BasicNameValuePair> dataList = new ArrayList<BasicNameValuePair>();
        // The POST sends the current passport's region code and user name as form fields.
        dataList.add(new BasicNameValuePair("regionCode", app
                .getCurrentPassport().getmRegionCode()));
        dataList.add(new BasicNameValuePair("userName", app
                .getCurrentPassport().getmName()));
        hh.doPost(dataList);
    }

    private void refreshPlans() {
        // what == 1 is the handler's reload signal; it carries no obj.
        handler.sendEmptyMessage(1);
    }

    /**
     * The Handler is created without an explicit Looper, so it delivers on the looper of the
     * thread that constructs this view, and the listener routes UI work through it. what == 1
     * reloads plans. Any other message must carry a non-null obj, whose text is shown in a
     * non-cancelable alert.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                loadPlansFromDB();
            } else {
                new AlertDialog.Builder(PollingTaskListPopView.this.getContext())
                        .setCancelable(false).setTitle("提示")
                        .setMessage(msg.obj.toString())
                        .setPositiveButton("OK", null).show();

            }
        }
    };

    /**
     * DAO failures are printed and dropped. The caller still queues a reload, and the user sees no
     * error.
     */
    private void saveOnlinePlans(List<PollingPlan> list) {
        if (list != null && list.size() != 0) {
            try {
                PollingDao.saveOnlinePlans(list);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns the service's result array into PollingPlan objects. Each key is copied only when
     * present, so an absent key leaves the entity's default. A malformed element throws
     * JSONException, which ends the whole parse.
     */
    private List<PollingPlan> parseJsonArray(JSONArray jsonArray)
            throws JSONException {
        if (null == jsonArray) {
            throw new NullPointerException();
        }

        Time time = new Time("GMT+8");
        time.setToNow();
        Calendar.getInstance();
        // Time.month is zero-based, so adding one gives the calendar month in the GMT+8 zone. In
        // March, time.month is 2 and month is 3.
        Integer month = time.month + 1;

        List<PollingPlan> list = new ArrayList<PollingPlan>();
        for (int i = 0; i < jsonArray.length(); i++) {
            PollingPlan p = new PollingPlan();
            JSONObject jObj = jsonArray.getJSONObject(i);
            if (jObj.has("id")) {
                p.setmOlId(jObj.getString("id"));
            }

            if (jObj.has("name")) {
                p.setmName(jObj.getString("name"));
            }

            if (jObj.has("year")) {
                p.setmYear(jObj.getString("year"));
            }

            if (jObj.has("startTime")) {
                p.setmStartTime(jObj.getString("startTime"));
            }

            if (jObj.has("inspectType")) {
                p.setmInspectType(jObj.getString("inspectType"));
            }

            if (jObj.has("endTime")) {
                p.setmEndTime(jObj.getString("endTime"));
            }

            if (jObj.has("season")) {
                p.setmSeason(jObj.getString("season"));
            }

            // 只保留当月的计划
            if (jObj.has("month")) {
                String planmonth = jObj.getString("month");
                // The comparison is plain text against the unpadded month. With month 3, a plan
                // month of "3" is kept but "03" is skipped. Plans with no month key are kept, and
                // skipped plans never reach the attachment handling below.
                if (!planmonth.equalsIgnoreCase(month.toString())) {
                    continue;
                }
                p.setmMonth(jObj.getString("month"));
            }

            if (jObj.has("week")) {
                p.setmWeek(jObj.getString("week"));
            }

            if (jObj.has("frequency")) {
                p.setmFrequency(jObj.getString("frequency"));
            }

            if (jObj.has("type")) {
                p.setmType(jObj.getString("type"));
            }

            if (jObj.has("unit")) {
                p.setmUnit(jObj.getString("unit"));
            }

            if (jObj.has("desc")) {
                p.setmDesc(jObj.getString("desc"));
            }
            if (jObj.has("tracks")) {
                p.setmTracks(jObj.getString("tracks"));
            }

            if (jObj.has("xcds")) {
                p.setmXcds(jObj.getString("xcds"));
            }

            if (jObj.has("createAt")) {
                // createAt is read with getInt, so a value that is not an integer throws
                // JSONException and aborts the parse of the whole array.
                p.setmCreateAt(jObj.getInt("createAt"));
            }

            if (jObj.has("description")) {
                p.setDescription(jObj.getString("description"));
            }

            if (jObj.has("zddw")) {
                p.setZddw(jObj.getString("zddw"));
            }

            if (jObj.has("jbsj")) {
                p.setJbsj(jObj.getString("jbsj"));
            }

            // The attachment info arrives as a JSON string in fjxx and is parsed a second time. A
            // missing fileName or filePath throws JSONException. The LeasTask is saved at once,
            // marked as not downloaded (0), before the plan list itself is saved.
            if (jObj.has("ltaskId") && jObj.has("fjxx")) {
                JSONObject fjxx = new JSONObject(jObj.getString("fjxx"));
                LeasTask leasTask = new LeasTask();
                leasTask.setTaskId(jObj.getString("ltaskId"));
                leasTask.setFileName(fjxx.getString("fileName"));
                leasTask.setFilePath(fjxx.getString("filePath"));
                leasTask.setIsDownload(0);
                leasTask.save();
                p.setLeasTask(leasTask);
                p.setTaskId(jObj.getString("ltaskId"));
            }

            list.add(p);
        }
        return list;
    }

    /**
     * Shared application object that supplies the main activity, the service URLs and the current
     * passport.
     */
    protected GisApplication app = GisApplication.getCurrent();

    //初始化创建一个GIS巡查任务显示
    public void createPollingTask(PollingPlan pollingPlan) {
        // Hosts a create view in place of the list, prefilled from pollingPlan when one is given.
        // curType becomes TaskView so that leaving the view reloads tasks, and the title is
        // cleared.
        PollingTaskCreateViewPop pollingTaskCreateViewPop = new PollingTaskCreateViewPop(
                getContext());
        pollingTaskCreateViewPop.setPollingPlan(pollingPlan);
        pollingTaskCreateViewPop.setPollingTaskListPopView(this);
        listContent.setVisibility(View.GONE);
        linearRootView.setVisibility(View.VISIBLE);
        tr_action.setVisibility(View.VISIBLE);
        linearRootView.setVisibility(View.VISIBLE);
        linearRootView.removeAllViews();
        linearRootView.addView(pollingTaskCreateViewPop);
        popupWindow.setFocusable(true);
        popupWindow.update();
        curType = ViewType.TaskView;
        txt_propertyTitile.setText("");
    }

    //显示GIS巡查任务显示
    public void showTask(PollingTask pollingTask) {
        // Replaces any current detail view, hides the list, and shows the action row with the back
        // and close buttons. The title shows the task name.
        PollingTaskViewPop pollingTaskViewPop = new PollingTaskViewPop(
                getContext());
        pollingTaskViewPop.SetViewContent(pollingTask);
        pollingTaskViewPop.setPollingTaskListPopView(this);
        listContent.setVisibility(View.GONE);
        linearRootView.setVisibility(View.VISIBLE);
        tr_action.setVisibility(View.VISIBLE);
        linearRootView.setVisibility(View.VISIBLE);
        linearRootView.removeAllViews();
        linearRootView.addView(pollingTaskViewPop);
        popupWindow.setFocusable(true);
        popupWindow.update();
        curType = ViewType.TaskView;
        txt_propertyTitile.setText(pollingTask.getName());
    }

    public void showPlan(PollingPlan pollingPlan) {
        // Performs the same switch as showTask, but for a plan. curType is still set to TaskView,
        // so going back from a plan also reloads the task list.
        PollingPlanViewPop pollingPlanViewPop = new PollingPlanViewPop(getContext());
        pollingPlanViewPop.setViewContent(pollingPlan);
        pollingPlanViewPop.setPollingTaskListPopView(this);
        listContent.setVisibility(View.GONE);
        linearRootView.setVisibility(View.VISIBLE);
        tr_action.setVisibility(View.VISIBLE);
        linearRootView.setVisibility(View.VISIBLE);
        linearRootView.removeAllViews();
        linearRootView.addView(pollingPlanViewPop);
        popupWindow.setFocusable(true);
        popupWindow.update();
        curType = ViewType.TaskView;
        txt_propertyTitile.setText(pollingPlan.getmName());
    }

    //返回任务显示
    public void showListContent() {
        // Tasks are reloaded only when leaving a detail view; pressing back while already on the
        // list reloads nothing.
        if (curType == ViewType.TaskView) {
            loadTasksFromDB();
        }
        curType = ViewType.List;
        listContent.setVisibility(View.VISIBLE);
        tr_action.setVisibility(View.GONE);
        linearRootView.removeAllViews();
        linearRootView.setVisibility(View.GONE);
        // Reapplies the focus and touch settings from setCurrentPopupWindow, and update() pushes
        // them to the visible popup.
        popupWindow.getContentView().setFocusableInTouchMode(true);
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(false);
        popupWindow.update();
    }

    private void closeWindow() {
        // Resets the panel to the list state before dismissing, so the popup opens on the list the
        // next time it is shown.
        if (curType == ViewType.TaskView) {
            loadTasksFromDB();
        }
        tr_action.setVisibility(View.GONE);
        linearRootView.setVisibility(View.GONE);
        linearRootView.removeAllViews();
        listContent.setVisibility(View.VISIBLE);
        curType = ViewType.List;
        popupWindow.dismiss();
        popupWindow.setFocusable(true);
        popupWindow.update();
    }
}
