/*
 * Turns upgrade-check messages into UI on the upgrade screen: a one-row list for a found version,
 * a white text line for an error, or an immediate install of a finished download. Tapping the
 * version row rewrites its download URL against the configured server, then installs an APK
 * already on disk or queues a DownloadManager request. The running download's id is kept in shared
 * preferences so a repeated tap only shows a wait toast, and install() relies on currentInfo set
 * when that request was queued.
 */
package com.lorrilia.gispolling.core;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.RecoverySystem;
import android.view.Gravity;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrilia.gispolling.GisApplication;
import com.lorrilia.gispolling.UpgradeActivity;
import com.lorrilia.gispolling.util.Upgrade;

import java.io.File;

public class UpgradeHandler extends Handler {
    private  SharedPreferences sp;
    /**
     * Used both as the shared-preferences file name and as the key of the stored download id; -1
     * means no download is recorded.
     */
    private String DL_Id="downLoadId";
    /**
     * Created on the first queued download; until then the busy check in downApk never blocks.
     */
    private  DownloadManager dm;
    private UpgradeInformation currentInfo;
    private LinearLayout root;
    private UpgradeActivity activity;
    private Message msg;
    private GisApplication app;

    public UpgradeHandler(UpgradeActivity activity) {
        this.activity = activity;

        this.root = activity.root;
        this.msg = activity.msg;
        this.app=GisApplication.getCurrent();

    }

    @Override
    public void handleMessage(Message msg) {
        // Every message first closes the check's progress dialog and clears root, so each result
        // replaces whatever was shown before.
        ProgressDialog dialog = activity.progressDialog;
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        root.removeAllViews();
        // 0: 显示新版本，1: 显示错误信息，2: 安装已下载的更新包
        if (msg.what == UpgradeActivity.success_flag) {
            this.showSuccess(msg);
        } else if (msg.what == UpgradeActivity.failed_flag) {
            this.showFailed(msg);
        } else if (msg.what == UpgradeActivity.downloaded_flag) {
            // For downloaded_flag, obj holds the APK file path; the activity finishes once the
            // installer has been started.
            Upgrade.install(msg.obj.toString(), root.getContext());
            activity.finish();
        }
    }

    /**
     * 检测到新版
     *
     * @param msg
     */
    private void showSuccess(Message msg) {
        final Context context = root.getContext();
        final ListView list = new ListView(context);
        final UpgradeItemAdapter adapter = new UpgradeItemAdapter(context);
        // A success message must carry an UpgradeInformation in obj; the list always shows just
        // that one entry.
        UpgradeInformation item = (UpgradeInformation) msg.obj;
        adapter.add(item);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (adapter != null) {
                    UpgradeInformation info = adapter.getItem(position);
                    if (info != null) {
                        String urlFront= info.url;
                        String systemUrl = app.getConfig().getSystemURL();
                        String urlEnd = urlFront.split("/leas/mobile")[1];
                        info.setUrl(systemUrl + "/leas/mobile" + urlEnd);
                        final File file = new File(Upgrade.getDownloadPath(info).toString());
                        // A file already at the download path is installed directly and the stored
                        // id is reset to -1, so later taps are not treated as busy.
                        if (file.exists()) {
                            Upgrade.install(Upgrade.getDownloadPath(info).toString(), root.getContext());
                            setCurrentDlid(-1l);
                        } else {
                            downApk(info);
                        }
                    }
                }
            }
        });

        root.addView(list);

    }

    /**
     * 检测失败
     *
     * @param msg
     */
    private void showFailed(Message msg) {

        TextView text = new TextView(root.getContext());
        text.setGravity(Gravity.CENTER);
        text.setTextSize(12f);
        text.setTextColor(Color.WHITE);
        String err = "";
        if (msg.obj != null) {
            err = msg.obj.toString();
        }
        text.setText(err);
        root.addView(text);
    }

    /**
     * Uses currentInfo, which is only set once downApk has queued a download in this handler.
     */
    public void install()
    {
        Upgrade.install(Upgrade.getDownloadPath(currentInfo).toString(), root.getContext());
    }

    private void downApk(UpgradeInformation info) {
        // Blocking needs both a recorded id and an existing manager; a new handler has no manager
        // yet, so it queues again even if an id was stored earlier.
        if (getCurrentDlId() != -1l && dm != null) {
            Toast.makeText(activity, "下载中请等待", Toast.LENGTH_SHORT).show();
        } else {
            if(dm == null){
                dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            }
                //创建下载请求
                DownloadManager.Request down = new DownloadManager.Request(
                        Uri.parse(info.url));
                //设置允许使用的网络类型，这里是移动网络和wifi都可以
                down.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                //允许使用漫游网络
                down.setAllowedOverRoaming(true);
                //在通知栏中显示，默认就是显示的
                down.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                //设置通知的标题
                down.setTitle("正在下载更新包");
                //设置通知的描述
                down.setDescription(info.versionName+".apk");
                //设置下载文件存放的路径
                down.setDestinationInExternalPublicDir(android.os.Environment.DIRECTORY_DOWNLOADS, info.versionName+".apk");
                //指定下载的文件类型
                MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                // Derived from the file extension of the rewritten URL.
                down.setMimeType(mimeTypeMap.getMimeTypeFromExtension(
                        MimeTypeMap.getFileExtensionFromUrl(info.url)));
                //开始下载,该方法返回的是一个下载ID
                long dlid=dm.enqueue(down);
                // Storing the id marks a download as running for the busy check; in this code it
                // is reset only by the install branch in showSuccess.
                setCurrentDlid(dlid);
                currentInfo=info;
        }
    }

    public long getCurrentDlId(){
        if(sp == null){
            sp = activity.getSharedPreferences(DL_Id,0);
        }

        return sp.getLong(DL_Id,-1l);
    }

    public void setCurrentDlid(long dlid){
        if(sp == null){
            sp = activity.getSharedPreferences(DL_Id,0);
        }

        // commit() writes synchronously, so the next getCurrentDlId call sees the new id.
        sp.edit().putLong(DL_Id,dlid).commit();
    }

    /**
     * 下载文件
     * (已废弃)
     * @param info
     */
    @Deprecated
    private void download(final UpgradeInformation info) {
        ProgressDialog dialog = ProgressDialog.show(root.getContext(), "提示", "正在下载更新，请稍等...", true, false);
        activity.progressDialog = dialog;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (Upgrade.hasExternalStorage()) {
                    // The message starts as a failure and switches to downloaded_flag with the
                    // path only when progress reaches 100, so an incomplete download is reported
                    // as failed.
                    msg.what=UpgradeActivity.failed_flag;
                    msg.obj="下载失败，网络或地址错误。";
                    final String path = Upgrade.getDownloadPath(info).toString();
                    Upgrade.download(info, new RecoverySystem.ProgressListener() {
                        @Override
                        public void onProgress(int progress) {
                            if (progress >= 100) {
                                msg.what=UpgradeActivity.downloaded_flag;
                                msg.obj=path;
                            }
                        }
                    });

                } else {
                    msg.what=UpgradeActivity.failed_flag;
                    msg.obj="无法下载，没有外接可存储设备";
                }
                // Sent once after Upgrade.download returns, carrying whichever result was set
                // last.
                UpgradeHandler.this.sendMessage(msg);
            }
        }).start();
    }

}
