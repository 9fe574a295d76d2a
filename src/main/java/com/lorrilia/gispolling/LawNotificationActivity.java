/*
 * A two-tab screen that lists laws and notices. Switching tabs or resuming posts the user's region
 * code to the service address for the current tab. The response listener parses the "result" array
 * into Law or Notice entities, stores them, and sends message 1 or 2 to handler_Law. The handler
 * then reloads that list from the local store and binds it to the tab's ListView, while failures
 * send error text instead. Tapping a row opens LawNoticeViewActivity with the entity's id; that
 * screen marks it read, which shows on the next reload.
 */
package com.lorrilia.gispolling;

import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import com.lorrilia.gispolling.core.Statable;
import com.lorrilia.gispolling.util.HttpHelper;
import com.lorrilia.gispolling.util.JSONHelper;
import com.syvatec.dao.LawNoticeDao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.dalnono.leas.entity.Law;
import org.dalnono.leas.entity.Notice;

public final class LawNotificationActivity extends TabActivity
    implements TabHost.OnTabChangeListener,
        Statable
  {
    
    /**
     * Holds the dialog of the most recent download; each completion callback dismisses whatever
     * dialog this field holds when it runs.
     */
    private ProgressDialog progressDialog;
    private String TAG = "LawNotificationActivity";
    /**
     * tabTitle and tabs are parallel arrays: entry i gives a tab's indicator text and its content
     * view id. The title text also serves as the tab tag that onTabChanged and onResume compare
     * against.
     */
    private final int[] tabTitle = { R.string.tab_law, R.string.tab_notification };
    private final int[] tabs = { R.id.tabLaw, R.id.tabNotification };
    private GisApplication app = GisApplication.getCurrent();
    /**
     * The entities last loaded from the local store; the click listeners look up tapped rows in
     * these lists by position.
     */
    private List<Law> curLawList = new ArrayList<Law>();
    private List<Notice> curNoticeList = new ArrayList<Notice>();
    private List<Map<String, Object>> lawListMap = new ArrayList<Map<String, Object>>();
    private List<Map<String, Object>> noticesListMap = new ArrayList<Map<String, Object>>();
    private ListView lv_Laws, lv_Notices;
	private TabHost host;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      app.registerActivity(this);
      setContentView(R.layout.activity_law_notification);
      host = getTabHost();
      lv_Laws = (ListView) findViewById(R.id.lv_Laws);
      lv_Notices = (ListView) findViewById(R.id.lv_Notices);
      for (int i = 0; i < tabTitle.length; i++) {
        LinearLayout view = (LinearLayout) getLayoutInflater().inflate(R.layout.tabwighet, null);
        ((TextView) view.findViewById(R.id.tv_title)).setText(tabTitle[i]);
        // The tag is the title string, so onTabChanged compares tags against those same strings.
        host.addTab(host.newTabSpec(getString(tabTitle[i])).setIndicator(view)
            .setContent(tabs[i]));
      }
      // The listener is set after the tabs are added, so the first tab's selection starts no
      // download; the first download comes from onResume.
      host.setOnTabChangedListener(this);
    }

    @Override
    public final void onStateChange() {

    }

    @Override
    public void onTabChanged(String tabId) {
      if (tabId.equals(getString(R.string.tab_law)))
        downloadLaw();
      else if (tabId.equals(getString(R.string.tab_notification)))
        downloadNotices();
    }
    
    @Override
    protected void onResume()
    {
      super.onResume();
      // Running on every resume also reloads after returning from LawNoticeViewActivity, so a
      // newly read entry shows as read.
      String tabtag = host.getCurrentTabTag();
      if(tabtag.equals(getString(R.string.tab_law)))
        downloadLaw();
      else if (tabtag.equals(getString(R.string.tab_notification)))
        downloadNotices();
      
    }

  /**
   * 从后台获取法规数据
   */
    private void downloadLaw() {
      // The dialog cannot be cancelled by the user. It is dismissed at the end of onComplete,
      // or on an unusable address.
      progressDialog = ProgressDialog
          .show(this, "提示", "正在获取数据，请稍等...", true, false);
      HttpHelper hh;
      try {
         // An unusable address ends the download here with a message, and no request is sent.
         hh = new HttpHelper(app.getServiceUrl(GisApplication.ServiceApi.Law));
        } catch (Exception e) {
          progressDialog.dismiss();
          app.showMessage(this, "解析网络地址异常，请检查服务地址格式是否正确！");
          e.printStackTrace();
          return;
        }
        // Results go through handler_Law, which is created with the activity on the main thread,
        // so the list updates run there whatever thread calls onComplete.
        hh.setHttpResponseListener(new HttpHelper.HttpResponseListener()
    {

          private List<Law> onlineLaw;

      @Override
          public void onComplete(boolean success, String message)
          {
            Log.v(TAG, "onComplete:" + success + ":" + message);
            // There are three outcomes: the server reports success, the server reports a failure
            // with its msg, or the transport fails with HttpHelper's message.
            if (success)
            {
              try
              {
                // 已经获取服务器数据，然后进行逻辑判断
                // {"msg":"操作成功","success":true,"result":[]} 或者 {"msg":"操作成功"，"success":false}
                JSONObject obj = new JSONObject(message);

                // 是否下载成功
                if (obj.getBoolean("success"))
                {
                  // 获取服务器端法规数据
          onlineLaw = parseJsonArray(obj.getJSONArray("result"));
                  
                  // 存储到本地
          saveOnlineLaw(onlineLaw);  
                  // 前台控件中显示
          refreshNoticeLaws(1);
                }
                else
                {
                  // A new Message has what 0, so handleMessage treats it as an error and shows
                  // obj.
                  Message msg = new Message();
                  msg.obj = "下载失败：" + obj.getString("msg");
                  handler_Law.sendMessage(msg);
                }
              }
              catch (JSONException e)
              {
                // A body that is not JSON, a missing "success" or "result", or a non-object array
                // element lands here; nothing has been stored at that point.
                e.printStackTrace();
                Message msg = new Message();
                msg.obj = "返回数据格式不正确！";
                handler_Law.sendMessage(msg);
              }
            }
            else
            {
              Message msg = new Message();
              msg.obj = "下载法规失败：" + message;
              handler_Law.sendMessage(msg);
            }
            // 关闭进度条
            if (progressDialog != null && progressDialog.isShowing())
              progressDialog.dismiss();
          }
        });

        // 调用doPost
        List<BasicNameValuePair> dataList = new ArrayList<BasicNameValuePair>();
        // The request body carries a single regionCode pair taken from the current passport.
        dataList.add(new BasicNameValuePair("regionCode", app.getCurrentPassport()
            .getmRegionCode()));
        // The listener is registered before the post, so it is in place before any response.
        hh.doPost(dataList);
    }
    
    /**
     * 从后台获取通知公告数据
     */
    private void downloadNotices()
    {
      progressDialog = ProgressDialog
      .show(this, "提示", "正在获取数据，请稍等...", true, false);
      HttpHelper hh;
      try {
        hh = new HttpHelper(app.getServiceUrl(GisApplication.ServiceApi.Info));
      } catch (Exception e) {
        progressDialog.dismiss();
        app.showMessage(this, "解析网络地址异常，请检查服务地址格式是否正确！");
        return;
      }
      // Follows the same flow as the law download, but parses with parseJsonArrayNotice and
      // refreshes with message 2.
      hh.setHttpResponseListener(new HttpHelper.HttpResponseListener()
      {
        private List<Notice> onlineNotice;
        
        @Override
        public void onComplete(boolean success, String message)
        {
          Log.v(TAG, "onComplete:" + success + ":" + message);
          if (success)
          {
            try
            {
              // 已经获取服务器数据，然后进行逻辑判断
              // {"msg":"操作成功","success":true,"result":[]} 或者 {"msg":"操作成功"，"success":false}
              JSONObject obj = new JSONObject(message);
              // 是否下载成功
              if (obj.getBoolean("success"))
              {
                // 获取服务器数据
                onlineNotice = parseJsonArrayNotice(obj.getJSONArray("result"));
                
                // 存储到本地
                saveOnlineNotice(onlineNotice);
                
                // 前台控件中显示
                refreshNoticeLaws(2);
              }
              else
              {
                Message msg = new Message();
                msg.obj = "下载失败：" + obj.getString("msg");
                // Notice errors also go to handler_Law; an error message has what 0, so it is
                // shown rather than treated as a reload.
                handler_Law.sendMessage(msg);
              }
            }
            catch (JSONException e)
            {
              e.printStackTrace();
              Message msg = new Message();
              msg.obj = "返回数据格式不正确！";
              handler_Law.sendMessage(msg);
            }
          }
          else
          {
            Message msg = new Message();
            msg.obj = "下载法规失败：" + message;
            handler_Law.sendMessage(msg);
          }
          
          // 关闭进度条
          if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        }
      });
      // 调用doPost
      List<BasicNameValuePair> dataList = new ArrayList<BasicNameValuePair>();
      dataList.add(new BasicNameValuePair("regionCode", app.getCurrentPassport()
          .getmRegionCode()));
      hh.doPost(dataList);
    }

    /**
     * what 1 and 2 come from refreshNoticeLaws; the error messages built in the listeners keep the
     * default what of 0.
     */
    private Handler handler_Law = new Handler()
    {
      @Override
      public void handleMessage(Message msg)
      {
        // what 1 reloads laws and what 2 reloads notices. Any other value carries a download
        // error text, which is shown.
        if (msg.what==1) //下载法规
        {
          // 从本地获取法规数据
          curLawList = LawNoticeDao.findLaws();
          // 前台控件中显示法规数据
          setLawDataToControl(curLawList);
        }
        else if(msg.what==2) //下载通知公告
        {
          // Reloads from the local store rather than using the downloaded list, so the rows are
          // what findNotices returns after the insert.
          curNoticeList = LawNoticeDao.findNotices();
          setNoticeDataToControl(curNoticeList); 
        }
        else
        {
          app.showMessage(LawNotificationActivity.this, String.valueOf(msg.obj));
        }
      }
    };

    /**
     * 刷新法规和通知公告
     * @param tag -- 1:刷新法规; 2:刷新通知公告
     */
    private void refreshNoticeLaws(int tag){
      // sendEmptyMessage carries only what = tag and no obj, which handleMessage needs only for
      // errors.
      handler_Law.sendEmptyMessage(tag);
    }

  /**
   * 将获得的从后台获取的法规数据存储到本地
   * @param list -- 从服务器获取到的法规数据
   */
    private void saveOnlineLaw(List<Law> list)
  {
    // A null or empty download stores nothing, but the caller still sends the refresh, so the
    // stored rows are shown again.
    if(list!=null && list.size()!=0)
    {
      // 存储到本地
      try
      {
        // An insert failure is printed and dropped; the refresh that follows shows whatever the
        // store already holds.
        LawNoticeDao.insertLaw(list);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }
    
  /**
   * 将获得的从后台获取的通知公告数据存储到本地
   * @param list -- 从服务器获取到的通知公告数据
   */
    private void saveOnlineNotice(List<Notice> list)
    {
      if(list!=null && list.size()!=0)
      {
        // 存储到本地
        try
        {
          LawNoticeDao.insertNotices(list);
        } catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }
    
  /**
   * 将从手机数据库获取的法规信息在前台控件中显示
   * @param list 从手机数据库中获得的法规数据
   */
  private void setLawDataToControl(List<Law> list)
  {
    SimpleAdapter adapter_Law;
    // A null list keeps the previous adapter and listeners on the ListView.
    if (list != null)
    {
      // 将手机本地数据库法规数据转为Map
      lawListMap = JSONHelper.convertListToMap(list);
      // Each row map must provide "mTitle" and "mRead", which feed the title and read-state views.
      adapter_Law = new SimpleAdapter(this, lawListMap, R.layout.item_law, new String[] { "mTitle",
          "mRead" }, new int[] { R.id.txv_title, R.id.txv_read });
      // A new adapter, click listener and binder are installed on every reload, replacing the
      // previous ones.
      lv_Laws.setAdapter(adapter_Law);
      
      // 法规项单击事件
      lv_Laws.setOnItemClickListener(new AdapterView.OnItemClickListener(){

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,  long id)
        {
          // position indexes curLawList directly. This works because lawListMap is converted from that
          // same list, in the same order.
          Law law = curLawList.get(position);
          // 跳转到查看法规的Activity
          Intent intent = new Intent(LawNotificationActivity.this, LawNoticeViewActivity.class);
          intent.putExtra("ViewType", LawNoticeViewActivity.ViewType.Law.toString());
          // getId is the stored entity id that LawNoticeViewActivity loads with Law.load.
          intent.putExtra("LawId", law.getId());
          startActivity(intent);
        }
      });
      
     // 自定义绑定视图显示情况，使SimpleAdapter适配显示是否已阅读的情况
      adapter_Law.setViewBinder(new SimpleAdapter.ViewBinder()
      {
        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation)
        {
          if (view.getId() == R.id.txv_read)
          {
            TextView txvRead = (TextView) view;
            // "0" marks unread in green; any other value, such as the 1 written by the view
            // screen, shows as read in white.
            if (data.toString().equals("0"))
            {
              txvRead.setTextColor(Color.parseColor("#1eff00"));
              txvRead.setText("未读");
            }
            else
            {
              txvRead.setTextColor(Color.WHITE);
              txvRead.setText("已读");
            }
          }
          if (view.getId() == R.id.txv_title)
          {
            TextView txvTitle = (TextView) view;
            txvTitle.setText(data.toString());
          }
          // Returning true tells SimpleAdapter the view is handled, so its default binding is
          // skipped for both columns.
          return true;
        }
      });
    }
  }
  
  /**
   * 将从手机本地数据库获得的通知公告数据在前台中显示
   * @param list 本地数据库获取到的通知公告数据
   */
  private void setNoticeDataToControl(List<Notice> list)
  {
    SimpleAdapter adapter_Notice;
    if(list!=null)
    {
      // 将本地数据的list转为List<Map<String, Object>>
      noticesListMap = JSONHelper.convertListToMap(list);
      // Same binding as the law list, over the notice maps and the item_notice layout.
      adapter_Notice = new SimpleAdapter(this, noticesListMap, R.layout.item_notice, new String[] {
          "mTitle", "mRead" }, new int[] { R.id.txv_title, R.id.txv_read });
      lv_Notices.setAdapter(adapter_Notice);
      
      // 通知公告项单击事件
      lv_Notices.setOnItemClickListener(new AdapterView.OnItemClickListener(){

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
          // position indexes curNoticeList, the list that noticesListMap was converted from, so
          // positions line up.
          Notice notice = curNoticeList.get(position);
          // 跳转到查看通知公告的Activity
          Intent intent = new Intent(LawNotificationActivity.this, LawNoticeViewActivity.class);
          intent.putExtra("ViewType", LawNoticeViewActivity.ViewType.Notice.toString());
          intent.putExtra("NoticeId", notice.getId());
          startActivity(intent);
        }});
      
      // 自定义绑定视图显示情况，使SimpleAdapter适配显示是否已阅读的情况
      adapter_Notice.setViewBinder(new SimpleAdapter.ViewBinder()
      {
        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation)
        {
          if (view.getId() == R.id.txv_read)
          {
            TextView txvRead = (TextView) view;
            // Same read-state rule as the law list: "0" means unread, anything else means read.
            if (data.toString().equals("0"))
            {
              txvRead.setTextColor(Color.parseColor("#1eff00"));
              txvRead.setText("未读");
            }
            else
            {
              txvRead.setTextColor(Color.WHITE);
              txvRead.setText("已读");
            }
          }
          if (view.getId() == R.id.txv_title)
          {
            TextView txvTitle = (TextView) view;
            txvTitle.setText(data.toString());
          }
          return true;
        }
      });
    }
    
  }
  
  /**
   * 解析服务器返回的法规数据
   * @param jsonArray -- {"msg":"操作成功","success":true,"result":[]} 中的result解析得到法规数组
   * @return -- List<Law>：返回的法规数组对应的List<Law>数组
   * @throws JSONException -- 解析JSON异常
   */
    private List<Law> parseJsonArray(JSONArray jsonArray) throws JSONException
    {
      // A null array fails fast with NullPointerException, which the callers' JSONException
      // handlers do not catch.
      if (jsonArray == null)
        throw new NullPointerException();
      List<Law> list = new ArrayList<Law>();
      Law law;
      for (int i = 0; i < jsonArray.length(); i++)
      {
        // The entity is added before its fields are set, so an element without "title" or
        // "content" still yields an entity with that field unset. A non-object element throws
        // JSONException and discards the whole list.
        law = new Law();
        list.add(law);
        JSONObject jObj = jsonArray.getJSONObject(i);
        if (jObj.has("title"))
        {
          law.setmTitle(jObj.getString("title"));
        }
        if (jObj.has("content"))
        {
          law.setmContent(jObj.getString("content"));
        }
      }
      return list;
    }
    
  /**
   * 解析服务器返回的通知公告数据
   * @param jsonArray -- {"msg":"操作成功","success":true,"result":[]} 中的result解析得到通知公告数组
   * @return -- List<Notice>：返回的通知公告数组对应的List<Notice>数组
   * @throws JSONException -- 解析JSON异常
   */
    private List<Notice> parseJsonArrayNotice(JSONArray jsonArray) throws JSONException
    {
      // Same checks as parseJsonArray, for Notice entities.
      if (jsonArray == null)
        throw new NullPointerException();
      List<Notice> list = new ArrayList<Notice>();
      Notice notice;
      for (int i = 0; i < jsonArray.length(); i++)
      {
        notice = new Notice();
        list.add(notice);
        JSONObject jObj = jsonArray.getJSONObject(i);
        if (jObj.has("title"))
        {
          notice.setmTitle(jObj.getString("title"));
        }
        if (jObj.has("content"))
        {
          notice.setmContent(jObj.getString("content"));
        }
      }
      return list;
    }

  }
