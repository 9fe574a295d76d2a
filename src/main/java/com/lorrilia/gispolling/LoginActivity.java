/*
 * Drives the sign-in screen and the configuration loading that goes with it. onCreate binds the
 * application object, loads stored configuration, prefills the last user name and warns when there
 * is no network. Login takes one of two paths. Online, it posts the credentials to the login
 * service, stores the returned passport, loads three JSON field files from the gispolling folder
 * and opens MainActivity. Offline, it compares MD5(name + password) with the passport stored in
 * SystemStorage. The remaining helpers fetch or read configuration and report back through
 * messageHandler or loadLocalConfigHandler. These share progressDialog, config and offlineModel.
 */
package com.lorrilia.gispolling;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.lorrilia.gispolling.core.Config;
import com.lorrilia.gispolling.core.MessageHandler;
import com.lorrilia.gispolling.logic.SystemStorage;
import com.lorrilia.gispolling.util.HttpHelper;
import com.lorrilia.gispolling.util.MD5Util;
import com.lorrilia.gispolling.util.ProjectHelper;
import com.lorrilia.gispolling.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.dalnono.leas.entity.Configuration;
import org.dalnono.leas.entity.Passport;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private final String TAG = "LoginActivity";
    private EditText editUserName;
    private EditText editUserPassword;
    private Button btnLogin;
    private ImageButton btnSetting;
    private ProgressDialog progressDialog;

    /**
     * Created at the end of onCreate; every network listener posts its user-facing errors through
     * it as messages built by ProjectHelper.getMessage with code 0.
     */
    private MessageHandler messageHandler = null;
    private SystemStorage systemStorage;
    private Config config;
    /**
     * Holds the raw text of the offline_model string resource. It is compared with the literal
     * strings "true" and "false", so any other value matches neither branch.
     */
    String offlineModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // 初始化GIS系统和数据库
        app.setApp(getApplication());

        // Read before anything else so that the network check and reloadConfig further down can
        // branch on it.
        offlineModel = getString(R.string.offline_model);

        // Storage and configuration load before super.onCreate and before the layout is inflated.
        // A failure is only reported with a message, and setup continues.
        try {
            systemStorage = new SystemStorage(this);
            app.loadConfig(this, systemStorage);
            config = app.getConfig();
        } catch (Exception e) {
            e.printStackTrace();
            showMessage("加载初始化文件出错！");
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login_new);

        btnLogin = (Button) findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(this);

        btnSetting = (ImageButton) findViewById(R.id.btn_setting);
        btnSetting.setOnClickListener(this);
        editUserName = (EditText) findViewById(R.id.edit_user_name);
        editUserName.getBackground().setAlpha(220);
        editUserPassword = (EditText) findViewById(R.id.edit_password);
        editUserPassword.getBackground().setAlpha(220);
        // Needs systemStorage from the block above, because it reads the last saved passport.
        initDefaultValue();

        // 刷新网络状态
        app.refreshNetworkState();
        // When not connected, the warning always shows. The settings dialog is offered only when
        // offlineModel is exactly "false"; with "true" the user can still sign in against the
        // stored passport.
        if (app.getState() != NetworkInfo.State.CONNECTED) {
            showMessage("网络连接失败，请检查网络设置。");

            if ("false".equals(offlineModel)) {
                showConfigNetworkSetting();
            }
        }

        // Created last, so messages are only posted after onCreate has finished.
        messageHandler = new MessageHandler(this);
    }

    private void showConfigNetworkSetting() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("没有可以连接的网络，是否现在进行设置？");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // On API levels above 10 the general settings screen opens; on older levels the
                // wireless settings screen opens.
                if (Build.VERSION.SDK_INT > 10) {
                    startActivity(new Intent(Settings.ACTION_SETTINGS));
                } else {
                    startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                }
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * The password field is always cleared. The user name comes from the last stored passport, or
     * falls back to demo_admin when none exists.
     */
    private void initDefaultValue() {
        Passport p = systemStorage.loadLastOne();

        if (p == null) {
            editUserName.setText("demo_admin");
            editUserPassword.setText("");
        } else {
            editUserName.setText(p.getmName());
            editUserPassword.setText("");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Both keys exit the whole application, not just this screen. The method returns false in
        // every case.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode==KeyEvent.KEYCODE_HOME) {
            exitApplication();
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // Opening settings needs either the fixed name and password pair, or nonempty fields whose
        // MD5(name + password) equals the hash stored for that name. Because loadOfflinePassport
        // is used, a match or mismatch can also change the app's current passport.
        if (v == btnSetting) {
            String loginName = editUserName.getText().toString();
            String passWord = editUserPassword.getText().toString();
            if ("demo_admin".equals(loginName) && "PASSWORD_PLACEHOLDER".equals(passWord)) {
                setting();
            } else {
                if (validate()) {
                    // A null result means no passport is stored for this user name, and it counts
                    // as a failed check.
                    String storedMd5 = loadOfflinePassport(editUserName.getText().toString());
                    if (storedMd5 == null || !storedMd5.equals(getMD5())) {
                        showMessage("身份认证失败,请检查用户名和密码!");
                    } else {
                        // 验证成功，进入设置页面
                        setting();
                    }
                }
            }
        } else if (v == btnLogin) {
            login();
        }
    }

    // 断开服务连接并退出应用
    public void exitApplication() {
        // The service connection is dropped before app.exit() runs.
        app.disServiceConnection();
        app.exit();
    }

    // 进入系统设置页面
    private void setting() {
        Intent intent = new Intent(this, SystemSettingActivity.class);
        startActivity(intent);
    }

    // 将用户名和md5到的密匙保存到数据库
    public final void savePassport(Passport passport) {
        // A failed save does not undo the login. It only posts a notice, and the online flow goes
        // on to the home screen.
        boolean ret = systemStorage.savePassport(passport);
        if (!ret) {
            messageHandler.sendMessage(ProjectHelper.getMessage(0, "登入成功，保存用户信息失败！"));
        }
    }

    // 加载本地的用户名和密匙
    public final String loadOfflinePassport(String loginName) {
        // Whenever a stored record exists, it becomes the app's current passport before the caller
        // compares hashes, so a later mismatch still leaves it set. Returns null when no record
        // exists.
        Passport passport = systemStorage.loadPassport(loginName);
        if (passport == null) {
            return null;
        } else {
            app.setCurrentPassport(passport);
            return passport.getmMd5();
        }
    }

    // 在线验证
    public final void doOnlineValidate() {

        // If the login URL can't be built, the method returns before any dialog opens, so nothing
        // needs dismissing.
        HttpHelper hh = null;
        try {
            hh = new HttpHelper(app.getServiceUrl(GisApplication.ServiceApi.Login));
        } catch (Exception e) {
            e.printStackTrace();
            showMessage("解析网络地址异常，请检查服务地址格式是否正确！");
            return;
        }
        // Indeterminate and not cancelable. It stays open until the listener below dismisses it,
        // whatever the outcome.
        progressDialog = ProgressDialog.show(this, "提示", "系统正在登入，请稍等...", true, false);
        // Handles three outcomes. A transport failure posts the returned message. A JSON body
        // whose "success" is false posts its "msg" field. A body that can't be parsed posts a
        // format error. Only success=true leads to the home screen.
        hh.setHttpResponseListener(new HttpHelper.HttpResponseListener() {
            @Override
            public void onComplete(boolean success, String message) {
                Log.v(TAG, "onComplete:" + success);
                if (success) {
                    // 获取服务端登入信息后返回
                    Passport p = new Passport();
                    try {
                        JSONObject obj = new JSONObject(message);
                        if (obj.getBoolean("success")) {
                            // 解析登入成功
                            p = parsePassport(obj.getJSONObject("result"));

                            // 保存返回身份信息
                            savePassport(p);
                            app.setCurrentPassport(p);

                            // 字段映射，查询条件字段加载，网共UI界面配置文件加载
                            JSONObject anlysis = getLocalMapFields("anlysis.json");
                            if (anlysis != null) {
                                app.setMapFields(anlysis);
                            }

                            JSONObject identifyFields = getLocalMapFields("identifyfields.json");
                            if (identifyFields != null) {
                                app.setIdentifyFields(identifyFields);
                            }

                            JSONObject uiconfig = getLocalMapFields("pollingpointUIConfig.json");
                            if (uiconfig != null) {
                                app.setPollingPointUIConfig(uiconfig);
                            }

                            // Navigation starts before the progress dialog is dismissed a few
                            // lines further down.
                            goToHomeActivity();
                        } else {
                            messageHandler.sendMessage(ProjectHelper.getMessage(0, "登入失败：" + obj.getString("msg")));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        messageHandler.sendMessage(ProjectHelper.getMessage(0, "登入服务返回数据格式不正确！"));
                    }
                } else {
                    messageHandler.sendMessage(ProjectHelper.getMessage(0, "登入失败：" + message));
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
        // The form fields are sent as typed, with no trimming, together with the app's device id.
        List<BasicNameValuePair> dataList = new ArrayList<BasicNameValuePair>();
        dataList.add(new BasicNameValuePair("userName", editUserName.getText().toString()));
        dataList.add(new BasicNameValuePair("passWord", editUserPassword.getText().toString()));
        dataList.add(new BasicNameValuePair("deviceId", app.getDeviceId()));
        hh.doPost(dataList);
    }

    /**
     * 文件不存在时先从assets中复制一份。
     *
     * @param filename gispolling目录下的一个配置文件名称
     * @return 作为json返回。
     */
    protected JSONObject getLocalMapFields(String filename) {

        // The folder is chosen by storage state. When external storage is mounted, "anlysis.json"
        // resolves to <external dir>/gispolling/anlysis.json; otherwise it resolves under the data
        // directory. An existing file always wins over the bundled asset.
        JSONObject config = null;

        File newfile;
        File sdpath;
        boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
        if (sdCardExist) {
            sdpath = Environment.getExternalStorageDirectory();
        } else {
            sdpath = Environment.getDataDirectory();
        }

        newfile = new File(sdpath.toString() + "/gispolling/" + filename);
        if (newfile.exists()) {
            config = ReadConfigfile(sdpath.toString() + "/gispolling/" + filename);
            if (config == null) {
                Log.v("TAG", "字段映射文件读取失败，请检查json格式是否正确");
            }
        } else {
            // The asset with the same file name is copied into the folder first. If the copy
            // throws (for example, the folder can't be written), null is returned and the caller
            // keeps its previous setting.
            if (copyfile(sdpath.toString() + "/gispolling/" + filename, filename)) {
                config = ReadConfigfile(sdpath.toString() + "/gispolling/" + filename);
            }
        }
        return config;
    }

    /**
     * Reads the whole file in one read sized by available(), decodes it with the platform default
     * charset and trims it. Any exception shows a toast and returns null.
     */
    private String ReadFilterfile(String configfile) {
        try {
            FileInputStream inputstr = new FileInputStream(configfile);
            int strsize = inputstr.available();
            byte[] buffer = new byte[strsize];
            inputstr.read(buffer);
            inputstr.close();
            String jsonstr = new String(buffer);

            jsonstr = jsonstr.trim();

            return jsonstr;

        } catch (Exception e) {
            Toast.makeText(this, "字段过滤文件读取失败，请检查是否存在或者格式是否正确!",
                    Toast.LENGTH_LONG).show();
            Log.v("TAG", e.getMessage());
        }

        return null;
    }

    /**
     * Works like ReadFilterfile but parses the trimmed text into a JSONObject. Missing files and
     * invalid JSON both come back as null, with only a verbose log entry.
     */
    private JSONObject ReadConfigfile(String configfile) {
        try {
            FileInputStream inputstr = new FileInputStream(configfile);
            int strsize = inputstr.available();
            byte[] buffer = new byte[strsize];
            inputstr.read(buffer);
            inputstr.close();
            String jsonstr = new String(buffer);

            jsonstr = jsonstr.trim();

            return new JSONObject(jsonstr);

        } catch (Exception e) {
            Log.v("TAG", e.getMessage());
        }

        return null;
    }

    /**
     * newPath is the destination on disk; oldfile is the asset name. It returns true only after
     * the whole stream is written, flushed and both streams are closed.
     */
    private boolean copyfile(String newPath, String oldfile) {
        int bytesum = 0;
        int byteread = 0;

        try {
            boolean iscompleted = false;

            AssetManager assetManager = getResources().getAssets();
            InputStream inStream = assetManager.open(oldfile);
            FileOutputStream fs = new FileOutputStream(newPath);
            byte[] buffer = new byte[1024];

            // 字节数 文件大小
            while ((byteread = inStream.read(buffer)) != -1) {
                // bytesum is only accumulated here; the method returns a boolean, not the size.
                bytesum += byteread;
                fs.write(buffer, 0, byteread);
            }

            fs.flush();
            fs.close();
            inStream.close();

            iscompleted = true;

            return iscompleted;
        } catch (Exception e) {
            Log.v("TAG", "复制单个文件操作出错");
            e.printStackTrace();

        }

        return false;
    }

    /**
     * Every listed key is required. A missing "alias", "name", "regionCode", "role", "token" or
     * "fc" object throws a JSONException, which doOnlineValidate reports as a format error.
     */
    private Passport parsePassport(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            throw new NullPointerException();
        }
        Passport p = new Passport();
        // The hash comes from the form fields as they read when the response arrives, not from the
        // server reply. This is the value a later offline login compares against.
        p.setmMd5(getMD5());
        p.setmAlias(jsonObject.getString("alias"));
        p.setmName(jsonObject.getString("name"));
        p.setmRegionCode(jsonObject.getString("regionCode"));
        p.setmRole(jsonObject.getString("role"));
        p.setmToken(jsonObject.getString("token"));

        p.setmFcNid(jsonObject.getJSONObject("fc").getInt("nid"));
        p.setmFcToken(jsonObject.getJSONObject("fc").getString("token"));
        return p;
    }

    // 获取MD5密匙
    private String getMD5() {

        // The hash covers the untrimmed name and password joined with no separator: name "ab" with
        // password "c" hashes the same as name "a" with password "bc".
        String name = editUserName.getText().toString();
        String pass = editUserPassword.getText().toString();
        return MD5Util.MD5(name + pass);
    }

    // 验证输入合法
    private boolean validate() {
        // Fields are trimmed only for this check. A password of spaces is rejected, but
        // surrounding spaces in a nonempty password are kept for hashing and posting.
        if ((editUserName.getText().toString().trim().equals(""))
                || (editUserPassword.getText().toString().trim().equals(""))) {
            showMessage("名字或密码不能为空！");
            return false;
        }
        return true;
    }

    // 登入事件
    private void login() {

        // The fixed name and password pair skips validation and the network and opens settings
        // directly.
        String loginName = editUserName.getText().toString();
        String passWord = editUserPassword.getText().toString();
        if ("demo_admin".equals(loginName) && "PASSWORD_PLACEHOLDER".equals(passWord)) {
            // 验证成功，进入设置页面
            setting();
        } else {
            if (validate()) {
                // 网络是否畅通
                if (app.getState() != NetworkInfo.State.CONNECTED) {
                    // Uses the network state last stored in app. login does not refresh it, so it
                    // reflects the last refresh, such as the one in onCreate.
                    String storedMd5 = loadOfflinePassport(editUserName.getText().toString());
                    if (storedMd5 == null || !storedMd5.equals(getMD5())) {
                        showMessage("离线身份认证失败！");
                    } else {
                        // 进入系统
                        goToHomeActivity();
                    }
                } else {
                    doOnlineValidate();
                }
            }
        }
    }

    // 进入HOME界面
    private void goToHomeActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    // 初始化数据库
    public void doInstall(final SystemStorage systemStorage) {
        // Not cancelable, so the user has to pick a button. On confirm, the success message is
        // shown before loadConfigFromSdCard runs; if that call throws, the failure message follows
        // the success message.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle("提示")
                .setMessage("如果系统是第一次安装使用，请先初始化数据库！");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    systemStorage.initDatabase();

                    app.showMessage(LoginActivity.this, "初始化数据库成功，进入系统设置界面！");
                    app.loadConfigFromSdCard();

                } catch (Exception e) {
                    app.showMessage(LoginActivity.this, "初始化数据库失败！" + e.getMessage());
                }
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * 重新加载配置文件信息
     */
    private void reloadConfig() {


        // Offline mode reads config.json from local storage. Any other value of offlineModel
        // downloads from the server.
        if("true".equals(offlineModel)){

            loadDefaultSettings();
        }else{
            downloadDefaultSettings();
        }

    }

    /**
     * 从网络下载配置信息
     */
    private void downloadDefaultSettings() {

        // Repeats the offline check so that a direct call can't reach the network in offline mode.
        if ("true".equals(offlineModel)){
            return;
        }

        HttpHelper hh = null;
        try {
            hh = new HttpHelper(app.getServiceUrl(GisApplication.ServiceApi.DownloadSetting));
        } catch (Exception e) {
            e.printStackTrace();
            showMessage("解析网络地址异常，请检查服务地址格式是否正确！");
            return;
        }
        // The dialog opened here is dismissed by downLoadIndetifyConfig's listener, not by this
        // method's own listener.
        progressDialog = ProgressDialog.show(this, "提示", "正在下载，请稍等...", true, false);
        hh.setHttpResponseListener(new HttpHelper.HttpResponseListener() {
            @Override
            public void onComplete(boolean success, String message) {
                Log.v(TAG, "onComplete:" + success + ":" + message);
                // A successful request with an empty body counts as a failure and posts the
                // download failure message.
                if (success && !StringUtil.isEmpey(message)) {
                    try {
                        parseConfig(message);

                    } catch (Exception e) {
                        e.printStackTrace();
                        messageHandler.sendMessage(ProjectHelper.getMessage(0, "登入服务返回数据格式不正确！"));
                    }

                } else {
                    messageHandler.sendMessage(ProjectHelper.getMessage(0, "下载失败：" + message));
                }
            }
        });
        List<BasicNameValuePair> dataList = new ArrayList<BasicNameValuePair>();
        // Fires right after the settings request, so both requests are in flight together and may
        // finish in either order.
        hh.doPost(dataList);

        // 下载identify字段配置
        downLoadIndetifyConfig();
    }

    private void downLoadIndetifyConfig() {
        HttpHelper hh = null;
        try {
            hh = new HttpHelper(app.getServiceUrl(GisApplication.ServiceApi.identifyConfig));
        } catch (Exception e) {
            e.printStackTrace();
            showMessage("解析网络地址异常，请检查服务地址格式是否正确！");
            return;
        }
        hh.setHttpResponseListener(new HttpHelper.HttpResponseListener() {
            @Override
            public void onComplete(boolean success, String message) {

                // Exceptions from writing the file are swallowed here, and failures are not
                // reported to the user. The dialog is dismissed either way.
                if (success && !StringUtil.isEmpey(message)) {

                    try {

                        writeIdentifyConfigToSdCard(message);

                    } catch (Exception e) {

                    }
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
        List<BasicNameValuePair> dataList = new ArrayList<BasicNameValuePair>();
        hh.doPost(dataList);
    }

    private void writeIdentifyConfigToSdCard(String config) {
        File newfile = null;

        File sdpath;
        // Uses the same folder rule as getLocalMapFields, so the file written here is the one a
        // later online login reads in as identifyfields.json.
        boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
        if (sdCardExist) {
            sdpath = Environment.getExternalStorageDirectory();
        } else {
            sdpath = Environment.getDataDirectory();
        }
        newfile = new File(sdpath.toString() + "/gispolling/identifyfields.json");
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(newfile);
            // Overwrites the whole file with the response text encoded in the platform default
            // charset.
            outputStream.write(config.getBytes());
            outputStream.flush();
        } catch (Exception e) {
            Log.e(TAG, "write identifyfields.json failed...", e);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Set by the worker thread itself and cleared after it posts its result; while it is true,
     * further calls return without starting another thread.
     */
    private boolean configReadThreadRunning = false;
    private void loadDefaultSettings() {

        // 如果启动了读取线程则不再重复操作
        if (configReadThreadRunning) {
            return;
        }

        // 显示导入进度提醒
        progressDialog = ProgressDialog.show(this, "提示", "正在加载，请稍等...", true, false);
        // 开启读取线程
        new Thread() {
            @Override
            public void run() {

                // The message's what field carries the outcome to loadLocalConfigHandler: 1
                // loaded, 2 read or parse error, 3 no config.json found.
                configReadThreadRunning = true;
                Message message = new Message();

                File newfile = null;

                File sdpath;
                boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
                if (sdCardExist) {
                    sdpath = Environment.getExternalStorageDirectory();
                } else {
                    sdpath = Environment.getDataDirectory();
                }
                newfile = new File(sdpath.toString() + "/gispolling/config.json");
                if (newfile.exists()) {

                    try {
                        FileInputStream fis = new FileInputStream(newfile);

                        // Reads in 10240-byte chunks and decodes each chunk as UTF-8 on its own
                        // before appending it.
                        int length = 10240;

                        byte[] buffer = new byte[length];
                        int count = 0;
                        StringBuilder sb = new StringBuilder();
                        String str;

                        // 读取文件内容到Strgin里
                        while ((count = fis.read(buffer)) != -1) {

                            str = EncodingUtils.getString(buffer, 0, count, "UTF-8");
                            sb.append(str);

                        }
                        String configStr = sb.toString();

                        // 解析文件内容为config对象
                        parseConfig(configStr);

                        // Reached only after parseConfig has replaced the in-memory configuration.
                        message.what = 1;


                    } catch (Exception e) {
                        // Any exception from reading or from fastjson parsing lands here, so a
                        // partly read file never reaches the config.
                        message.what = 2;
                        Log.e("jishuzhichishiyiqunshadiao", String.valueOf(e.getMessage()));

                    }

                } else {
                    message.what = 3;
                }
                // 导入完成，发送信息提醒界面执行后续操作
                loadLocalConfigHandler.sendMessage(message);
                // Cleared only after the result has been posted, so the handler runs before
                // another load can start.
                configReadThreadRunning = false;
            }
        }.start();
    }

    /**
     * 解析配置文件内容并更新内存中的配置
     *
     * @param conf 配置的JSON字符串
     */
    private void parseConfig(final String conf) {

        // fastjson maps the whole string onto a Configuration and replaces the existing one.
        // Invalid JSON throws to the caller, which turns it into result code 2 or a format
        // message.
        config.setConfiguration(JSON.parseObject(conf, Configuration.class));
    }

    // 导入完成的导入中回执消息
    Handler loadLocalConfigHandler = new Handler() {

        // The handler is created on the main thread when the activity is constructed, so this code
        // runs on the UI thread even though messages are sent from the worker thread.
        @Override
        public void handleMessage(Message msg) {
            // The dialog opened by loadDefaultSettings is dismissed first, whatever the code.
            int what = msg.what;
            // 取消提醒
            progressDialog.dismiss();

            // Code 1 needs no further action; codes 2 and 3 each show a short toast, and unknown
            // codes are ignored.
            switch (what) {
                case 1:

                    break;
                case 2:
                    Toast.makeText(LoginActivity.this, "本地配置文件加载出错", Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    Toast.makeText(LoginActivity.this, "未发现本地配置文件", Toast.LENGTH_SHORT).show();
                    break;

                default:
                    break;
            }
        }
    };


}
