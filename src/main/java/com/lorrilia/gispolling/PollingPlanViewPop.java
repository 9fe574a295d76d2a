/*
 * Popup view that shows a polling plan's fields and its attachment, and passes the create-task
 * button on to a PollingTaskListPopView. setViewContent must run first: it fills the text views,
 * formatting millisecond timestamps as yyyy-MM-dd, and wires the attachment label. Tapping the
 * attachment opens a file already downloaded, or enqueues a DownloadManager download whose id is
 * kept in SharedPreferences. While the view is attached, a receiver watches for that id's
 * completion and, on success, marks the LeasTask downloaded with its local path and saves it.
 */
package com.lorrilia.gispolling;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.dalnono.leas.entity.LeasTask;
import org.dalnono.leas.entity.PollingPlan;

public class PollingPlanViewPop extends LinearLayout implements
		android.view.View.OnClickListener {
	
	private TextView tvPlanName;
	private TextView tvStartTime;
	private TextView tvEndTime;
	private TextView tvYear;
	private TextView tvInspecttype;
	private TextView tvMonth;
	private TextView tvFrequency;
	private TextView tvDesc;
	private TextView zddw;
	private TextView qfrq;
	private TextView fj;
	Button createTask;
	
	
	private PollingTaskListPopView pollingTaskListPopView;
	
	protected GisApplication app = GisApplication.getCurrent();
	private PollingPlan plan;
	/**
	 * Serves both as the SharedPreferences file name and as the key under which the pending
	 * download id is stored.
	 */
	private String DL_Id = "downLoadId";
	/**
	 * Expected location of the file last enqueued by this instance; written to the task when its
	 * completion broadcast arrives.
	 */
	private String localPath = "";
	/** The task whose attachment this view is downloading; null when it started none. */
	private LeasTask downloadTask;

	private SharedPreferences sp;
	/**
	 * Created lazily by the click handler or downloadStatus, whichever runs first.
	 */
	private DownloadManager dm;

	public PollingPlanViewPop(Context context) {
		super(context);
		onCreate();
	}

	public PollingPlanViewPop(Context context, AttributeSet attrs) {
		super(context, attrs);
		onCreate();
	}

	private void onCreate() {
		inflate(getContext(), R.layout.polling_plan_view_pop, this);
		
		tvPlanName = (TextView) findViewById(R.id.tvPlanName);
		tvStartTime = (TextView) findViewById(R.id.tvStartTime);
		tvEndTime = (TextView) findViewById(R.id.tvEndTime);
		tvYear = (TextView) findViewById(R.id.tvYear);
		tvInspecttype = (TextView) findViewById(R.id.tvInspecttype);
		tvMonth = (TextView) findViewById(R.id.tvMonth);
		tvFrequency = (TextView) findViewById(R.id.tvFrequency);
		tvDesc = (TextView) findViewById(R.id.tvDesc);
		zddw=(TextView) findViewById(R.id.tvPlanZddw);
		qfrq=(TextView) findViewById(R.id.tvPlanQfrq);
		fj=(TextView) findViewById(R.id.tvFj);
		createTask=(Button) findViewById(R.id.createTask);
		createTask.setOnClickListener(this);
	}

	public void setViewContent(PollingPlan pollingPlan) {
		this.plan = pollingPlan;
		tvPlanName.setText(plan.getmName());
		// Start and end times are epoch-millisecond strings; Long.parseLong throws
		// NumberFormatException on null or non-numeric text.
		Date date = new Date(Long.parseLong(plan.getmStartTime()));
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		String dd = format.format(date);
		tvStartTime.setText(dd);

		date = new Date(Long.parseLong(plan.getmEndTime()));
		dd = format.format(date);
		tvEndTime.setText(dd);
		tvInspecttype.setText(getTypeText(plan.getmInspectType()));
		tvYear.setText(plan.getmYear());
		tvMonth.setText(plan.getmMonth());
		tvFrequency.setText(plan.getmFrequency());
		zddw.setText(plan.getZddw());
		// The issue date is optional; when it is null, qfrq is left unchanged.
		if(plan.getJbsj()!=null){
			Date date2 = new Date(Long.parseLong(plan.getJbsj()));
			dd = format.format(date2);
			qfrq.setText(dd);
		}
		// The attachment label only gets a click listener when the plan has a LeasTask.
		if(plan.getLeasTask()!=null){
			LeasTask leasTask = plan.getLeasTask();
			fj.setText(leasTask.getFileName());
			setFjOnclickListener(leasTask);
		}else{
			fj.setText("无附件");
		}
		
		
		tvDesc.setText(plan.getDescription());
	}

	/**
	 * Maps an inspect-type code to its label using the list from the main activity; an unknown
	 * code is returned unchanged. Each map needs non-null "type" and "label" entries, or toString
	 * throws.
	 */
	private String getTypeText(String type) {
		List<Map> types = app.getMainActivity().getInspectTypes();
		for (Map map : types) {
			if (map.get("type").toString().equals(type)) {
				type = map.get("label").toString();
				break;
			}
		}
		return type;
	}

	@SuppressWarnings("deprecation")
	private void setFjOnclickListener(final LeasTask leasTask) {
		fj.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 若附件已经存在
				if (leasTask.getIsDownload()!= 0&&leasTask.getLocalPath()!=null) {
					// The file counts as downloaded only when the flag is nonzero and a local path
					// is recorded; it is handed to whichever app handles ACTION_VIEW for that URI.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					File file = new File(leasTask.getLocalPath());
					if (!file.exists()) {
						
					}
					Uri uri = Uri.fromFile(new File(leasTask.getLocalPath()));
					intent.setDataAndType(uri, "application/msword");
					app.getMainActivity().startActivity(intent);

				} else {

					// Only one attachment download runs at a time, across all instances, until the
					// completion broadcast resets the stored id, or DownloadManager no longer has it
					// pending or running (its broadcast came while no view was attached).
					int status = downloadStatus(getCurrentDlId());
					// Pending, running or paused statuses block the tap; -1 covers both a stored
					// -1 and an id DownloadManager no longer knows.
					if(status != -1 && status != DownloadManager.STATUS_SUCCESSFUL && status != DownloadManager.STATUS_FAILED){
						Toast.makeText(getContext(), "下载中请等待", Toast.LENGTH_SHORT).show();
					}
					// 若附件不存在且路径为空
					else if (leasTask.getFilePath() == null
							|| leasTask.getFilePath().isEmpty()) {
						Toast.makeText(getContext(), "没有附件", Toast.LENGTH_SHORT)
								.show();
					} // 若附件不存在则下载
					else {

						if (dm == null) {
							dm = (DownloadManager) getContext()
									.getSystemService(
											Context.DOWNLOAD_SERVICE);
						}
						
						
						DownloadManager.Request request = new DownloadManager.Request(
								Uri.parse(leasTask.getFilePath()));
						// Set rules for active Network Type
						// Can take following values- NETWORK_MOBILE,
						// NETWORK_WIFI,
						// NETWORK_BLUETOOTH .
						request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
								| DownloadManager.Request.NETWORK_MOBILE);
						// Set whether this download may proceed over a roaming
						// connection.
						request.setAllowedOverRoaming(true);
						request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
						// set title of request
						request.setTitle(leasTask.getFileName());
						request.setDescription("下载计划任务附件");

						
						// Falls back to the data directory when external storage is not mounted.
						boolean sdCardExist = Environment.getExternalStorageState()  
					             .equals(Environment.MEDIA_MOUNTED);   //判断sd卡是否存在  
					     File sdpath=Environment.getDataDirectory();//获取跟目录  
					     if(sdCardExist)                               
					     {                                             
						       sdpath = Environment.getExternalStorageDirectory();//获取跟目录  
						 }
					     
					     
						localPath = sdpath.toString()
								+ "/" + Environment.DIRECTORY_DOWNLOADS + "/gispolling/"
								+ leasTask.getFileName();
						
						
						// a public folder must be one of the standard ones (API 29+)
						request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,  
								"gispolling/" + leasTask.getFileName());

						request.setMimeType(MimeTypeMap.getSingleton()
								.getMimeTypeFromExtension(leasTask.getFilePath()));

						// enqueue file
						long id = dm.enqueue(request);
						// The task and the stored id are set together after enqueue, because the
						// receiver needs both to record the result.
						downloadTask = leasTask;
						setCurrentDlId(id);
					}
				}

			}
		});
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registered on every attach and unregistered in onDetachedFromWindow, so completions are
		// only seen while the view is on screen.
		getContext().registerReceiver(receiver,
				new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		getContext().unregisterReceiver(receiver);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Completion broadcasts for other downloads, or for one another view started, are
			// ignored. A missing extra reads as 0, which never matches the -1 "none" value.
			long id = intent.getLongExtra(
					DownloadManager.EXTRA_DOWNLOAD_ID, 0);
			if (id == getCurrentDlId() && downloadTask != null) {
				// The stored id is cleared before the status check, so a failed download frees the
				// single download slot as well.
				setCurrentDlId(-1);

				// only a finished download becomes the task's attachment; after a failed one a tap
				// downloads again
				if (downloadStatus(id) == DownloadManager.STATUS_SUCCESSFUL) {
					// The flag and path written here are what the click handler checks to open the
					// file instead of downloading again.
					downloadTask.setIsDownload(1);
					downloadTask.setLocalPath(localPath);
					downloadTask.save();
				}

			}
		}
	};

	/** The download's DownloadManager status, or -1 when it has no such download. */
	private int downloadStatus(long id) {
		if (dm == null) {
			dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
		}
		Cursor c = dm.query(new DownloadManager.Query().setFilterById(id));
		if (c == null) {
			return -1;
		}
		// An empty cursor, such as one for the stored -1, yields -1.
		int status = c.moveToFirst() ? c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) : -1;
		c.close();
		return status;
	}

	private void setCurrentDlId(long id) {
		if (sp == null) {
			sp = getContext().getSharedPreferences(DL_Id, 0);
		}
		// commit writes synchronously, so other instances reading the same preferences file see
		// the new id at once.
		sp.edit().putLong(DL_Id, id).commit();

	}

	private long getCurrentDlId() {
		if (sp == null) {
			sp = getContext().getSharedPreferences(DL_Id, 0);
		}
		// -1 means no download is recorded.
		return sp.getLong(DL_Id, -1);
	}

	public PollingTaskListPopView getPollingTaskListPopView() {
		return pollingTaskListPopView;
	}

	public void setPollingTaskListPopView(
			PollingTaskListPopView pollingTaskListPopView) {
		this.pollingTaskListPopView = pollingTaskListPopView;
	}
	
	public void onClick(View v){
		// Does nothing until setPollingTaskListPopView has been called; plan is whatever
		// setViewContent last stored, and null before that.
		if(v==createTask&&pollingTaskListPopView!=null){
			pollingTaskListPopView.createPollingTask(plan);
		}
	}
}
