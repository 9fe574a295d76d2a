/*
 * Lists completed polling tasks that are waiting to be reported and lets the user tick some of
 * them. The ticked tasks either go to TaskUploadService or, in offline mode, are exported to a ZIP
 * file. refreshData rebuilds the list and the selection in indexMap, which is keyed by list
 * position. hasReportingTask uses the ids in ReportTaskConfig and the bound service to decide
 * whether leftover reporting state is reset and whether a new report may start. Export runs on a
 * worker thread: it reloads each task's points, builds one JSON file, copies media into a
 * temporary media folder, zips both, deletes the temporaries and marks the tasks reported. An
 * older, deprecated chain uploads each task's media with HttpFileUpload and then posts the task
 * JSON through HttpHelper, one task after another.
 */
package com.lorrilia.gispolling;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrilia.gispolling.core.OnCustItemClickListener;
import com.lorrilia.gispolling.core.PollingPointFile;
import com.lorrilia.gispolling.core.PollingStates;
import com.lorrilia.gispolling.logic.HttpFileUpload;
import com.lorrilia.gispolling.logic.PollingManager;
import com.lorrilia.gispolling.logic.PollingPointManager;
import com.lorrilia.gispolling.util.HttpHelper;
import com.lorrilia.gispolling.util.UUIDUtil;
import com.syvatec.dao.PollingDao;
import com.syvatec.report.task.ReportTaskConfig;
import com.syvatec.report.task.service.TaskUploadService;
import com.syvatec.report.task.service.TaskUploadingActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.dalnono.leas.entity.PollingPoint;
import org.dalnono.leas.entity.PollingTask;

//上报巡查任务
public class PollingTaskReportActivity extends BaseActivity implements
		HttpFileUpload.FileUploadComplete {
	
	
	/**
	 * Singleton holding the ids recorded as reporting; hasReportingTask reads it, doReportTask2
	 * adds to it, and it is cleared once the bound service says it is no longer running.
	 */
	private ReportTaskConfig reportTaskConfig;
	private MenuItem menuItemReport;
	private MenuItem menuItemExport;
	/**
	 * The time fields are joined by hyphens, so the formatted stamp contains no colons; it becomes
	 * the name of the export JSON and ZIP files.
	 */
	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
	private String TAG = "PollingTaskReportActivity";
	private ListView listViewReport;
	private List<PollingTask> poLists;
	private ProgressDialog progressDialog;
	private PollingPointManager pollingPointManager;
	private PollingManager pollingManager;
	/**
	 * Selected tasks keyed by their position in poLists. refreshData clears it because a new
	 * adapter reassigns positions, and a stale key would point at a different task.
	 */
	private Map<Integer, PollingTask> indexMap = new HashMap<Integer, PollingTask>();
	private PollingTaskReportHandler handler;
	/**
	 * Position in toReportPollingArray of the next task for the deprecated chain;
	 * doReportTaskIterator reads it and advances it by one per call.
	 */
	private volatile int toReportIndex;
	private PollingTask[] toReportPollingArray = null;
	/**
	 * Created on the first doUploadPollingTask and reused; its response listener is replaced for
	 * each task.
	 */
	private HttpHelper hhUploadPolling;
	private ServiceConnection uploadServiceConnection ;
	/**
	 * Stays null until onServiceConnected runs, because binding is asynchronous; doReportTask2
	 * refuses to report while it is null.
	 */
	private TaskUploadService taskUploadService;
	//复制流文件的时候，每次最多复制30M
	private static final long FILE_COPY_BUFFER_SIZE = 1024 * 1024 * 15 * 2;
	public final static long ONE_KB = 1024;
	public final static long ONE_MB = ONE_KB * ONE_KB;
	
	
	//导出完毕后的消息通知 
	Handler exportHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			// Runs on the thread that created the activity. It closes the export dialog, reloads
			// the list and shows the same toast whether the worker reported 0 (success) or 1
			// (failure).
			closeDialog();
			refreshData();
			Toast.makeText(PollingTaskReportActivity.this, "导出任务结束", Toast.LENGTH_SHORT).show();
		}
	};
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_polling_task_report);
		// The handler is created before any report can start, because the deprecated chain posts
		// to it from callbacks.
		handler = new PollingTaskReportHandler(this);
		initialize();
		// The list view must be found here: onStart calls refreshData, which sets the adapter on
		// it, and onStart runs after onCreate.
		listViewReport = (ListView) findViewById(R.id.listViewReport);
	}
	
	

	
	
	
	/**
	 * Builds the managers and the service connection here, but does not bind; binding happens in
	 * onStart, so the service is configured once per connection with the current passport and
	 * service URLs.
	 */
	public void initialize() {
		pollingManager = new PollingManager(this);
		pollingPointManager = new PollingPointManager(this);
		
		reportTaskConfig = ReportTaskConfig.getInstance();
		// Only onServiceConnected does work; a disconnect leaves taskUploadService set to the old
		// instance.
		uploadServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
			}	
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// Every setter runs before any task is handed over, because doReportTask2 only
				// passes tasks on once taskUploadService is non-null.
				taskUploadService = ((TaskUploadService.UploadBinder)service).getService();
				taskUploadService.setUploadFileUrl(app.getServiceUrl(GisApplication.ServiceApi.UpImg));
				taskUploadService.setToken(app.getCurrentPassport().getmFcToken());
				taskUploadService.setUploadTaskUrl(app.getServiceUrl(GisApplication.ServiceApi.Uptask));
				taskUploadService.setDeviceId(app.getDeviceId());
				taskUploadService.setOperator(app.getCurrentPassport().getmName());
				taskUploadService.setPolligManager(pollingManager);
				taskUploadService.setSp(reportTaskConfig.getSP());
				taskUploadService.setApp(app);
				// refreshData in onStart ran before this connection; recorded reporting ids are
				// judged now that the service can say whether it runs.
				if (!reportTaskConfig.getReportingIds().isEmpty()) refreshData();
			}
		};
	}
	
	
	
	/**
	 * The report item is always added. The export item is added only when the offline_model string
	 * resource is exactly "true".
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menuItemReport = menu .add("上报");
		setIconEnable(menu, true); 
		menuItemReport.setIcon(R.drawable.ico_menu_polling_report);
		menuItemReport.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menuItemReport.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Log.v(TAG, "onCreateOptionsMenu");
				doReportTask2();
				return true;
			}
		});
		
		//Export
		String offlineMode = getResources().getString(R.string.offline_model);
		if("true".equals(offlineMode)){
			menuItemExport = menu.add("导出");
			menuItemExport.setIcon(R.drawable.ic_exit_to_app_white);
			menuItemExport.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menuItemExport.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					doExportTask();
					return true;
				}
			});
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 *Export数据
	 */
	private void doExportTask() {
		// The dialog is indeterminate and cannot be cancelled; only exportHandler closes it, after
		// the worker thread finishes.
		progressDialog = ProgressDialog.show(this, "提示", "正在导出巡查任务，请稍等...",true, false);
		new Thread(){
		public void run() {
			Message message = new Message();
			// The values view of indexMap is read on the worker thread.
			// loadToReportTaskItemsFromDB fills each task's points before the JSON is built from
			// them.
			Collection<PollingTask> toReportPollingCols = indexMap.values();
			loadToReportTaskItemsFromDB(toReportPollingCols);
			PollingTask[] tasks= new PollingTask[toReportPollingCols.size()];
			toReportPollingCols.toArray(tasks);
			//写本地JSON去,成功返回0，否则，返回1
			try {
				String result = convertTasksToExportJson(tasks);
				// With nothing selected, tasks is empty: the JSON is an empty array, and a ZIP
				// holding only that file is still written.
				File taskFile = writeTaskToFile(result);
				//把JSON文件和media文件打成ZIP
				zipTask(taskFile);
				//Update polling status
				for (int i = 0; i < tasks.length; i++) {
					// Statuses change only after the ZIP has been written. An exception before
					// this loop leaves every task's status unchanged and sends what = 1.
					PollingTask pollingTask = tasks[i];
					pollingTask.setStatus(PollingStates.Reported.getValue());
					PollingDao.updatePolling(pollingTask);
				}
				message.what = 0;
			} catch (Exception e) {
				message.what = 1;
				e.printStackTrace();
			} 
			exportHandler.sendMessage(message);
			}
		}.start();
	}
	
	
	
	

	/**
	 * If the JSON file does not exist, nothing is zipped and no error is raised. Otherwise the ZIP
	 * goes into the same export folder as the JSON, named by the current time.
	 */
	private void zipTask(File file) throws Exception {
		if (file.exists()) {
			long timestamp = System.currentTimeMillis();
			String zipPath = MainApplication.BASE_FOLDER + File.separator + "offlinedata" + File.separator
					+ "export" + File.separator +  simpleDateFormat.format(new Date(timestamp))+".zip";
			java.util.zip.ZipOutputStream zipOutputStream = new java.util.zip.ZipOutputStream(new FileOutputStream(zipPath));

			// An empty prefix puts the JSON file at the root of the ZIP under its own timestamped
			// name.
			zipFile(zipOutputStream, "", file);
			
			String mediaPah =  MainApplication.BASE_FOLDER + File.separator + "offlinedata" + File.separator
					+ "export" + File.separator + "media";
			
			zipDirs(zipOutputStream, "media/", mediaPah);
			zipOutputStream.closeEntry();
			zipOutputStream.close();
			
			//删除导出任务的JSON文件
			deleteFileOrDir(file);
			// Both temporaries are deleted only after the ZIP stream is closed, so the ZIP is the
			// only export output left on disk.
			File mediaDir = new File(mediaPah);
			
			//删除临时的media目录
			deleteFileOrDir(mediaDir);
		} 
	}

	
	/**
	 * Deletes depth-first: children are removed before their directory, because File.delete does
	 * not remove a directory that still has entries.
	 */
	private void deleteFileOrDir(File file) {
		if(file.exists()){//判断文件是否存在
			if(file.isDirectory()){//判断是否是文件夹
				File[] files = file.listFiles();//声明目录下所有的文件 files[];
				for(int i=0;i<files.length;i++){//遍历目录下所有的文件
					File f = files[i];
					deleteFileOrDir(f);
				}file.delete();//删除文件夹
			}else{
				file.delete();//删除文件
			}
		} 
	}


	//递归地把目录写入ZIP，oppositePath为条目在ZIP中的相对路径
	private void zipDirs(ZipOutputStream zos, String oppositePath, String directory) throws IOException {
		// Each subdirectory becomes an entry whose name ends in "/", and then its contents are
		// added recursively with the longer prefix.
		File file = new File(directory);
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			for (int i = 0; i < files.length; i++) {
				File aFile = files[i];
				if (aFile.isDirectory()) {
					// For a folder abc under prefix "media/", this gives "media/abc/"; the files
					// inside then get names such as "media/abc/pictures/x.jpg".
					String newOppositePath = oppositePath + aFile.getName() + "/";
					ZipEntry entry = new ZipEntry(oppositePath + aFile.getName() + "/");
					zos.putNextEntry(entry);
					zos.closeEntry();
					zipDirs(zos, newOppositePath, aFile.getPath());
				} else {
					zipFile(zos, oppositePath, aFile);
				}
			}
		} else if (file.exists()) {
			// A plain file path is zipped as a single entry under oppositePath. A missing path
			// (no media folder when the tasks have no media) adds nothing.
			zipFile(zos, oppositePath, file);
		}
	}


	//把单个文件写入ZIP，出错时打印异常并抛出，导出即失败
	private static void zipFile(ZipOutputStream zos, String oppositePath, File file) throws IOException {
		InputStream is = null;
		try {
			// The entry name is the prefix plus the bare file name, so the file's location on disk
			// does not appear in the ZIP.
			ZipEntry entry = new ZipEntry(oppositePath + file.getName());
			zos.putNextEntry(entry);
			is = new FileInputStream(file);
			int bufferSize = 1024;
			byte[] buffer = new byte[bufferSize];
			int length;
			while ((length = is.read(buffer, 0, bufferSize)) >= 0) {
				zos.write(buffer, 0, length);
			}
			zos.closeEntry();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}


	/**
	 * The path has the same form as the ZIP's but ends in .json; the two stamps are taken
	 * separately and may differ.
	 */
	private File writeTaskToFile(String result) throws IOException {
		long timestamp = System.currentTimeMillis();
		String filePath = MainApplication.BASE_FOLDER + File.separator + "offlinedata" + File.separator
				+ "export" + File.separator +  simpleDateFormat.format(new Date(timestamp))+".json";
		File file = new File(filePath);
		// Creates offlinedata/export on the first export, before the stream is opened.
		file.getParentFile().mkdirs();
		FileOutputStream traceFileOutputStream = new FileOutputStream(file);
		// getBytes() with no argument encodes with the platform default charset.
		traceFileOutputStream.write(result.getBytes());
		traceFileOutputStream.flush();
		return file;
	}
	
	
	/**
	 * 把媒体文件复制到导出目录，type为0时复制到pictures，为1时复制到videos
	 * 
	 * @param type
	 * @param proId
	 * @param filePath
	 * @throws IOException 
	 */
	private void copyMediaFile(int type, String proId, String filePath) throws IOException {
		// The temporary media root is the one zipTask packs and then deletes after each export.
		String mediaPah =  MainApplication.BASE_FOLDER + File.separator + "offlinedata" + File.separator
				+ "export" + File.separator + "media";
		File mediaDir = new File(mediaPah);
		// mkdir creates only the last folder. The mkdirs calls below create the full per-proId
		// path in any case.
		if (!mediaDir.exists()) {
			mediaDir.mkdir();
		} 
		
		// Type 0 goes to media/<proId>/pictures and type 1 to media/<proId>/videos; any other type
		// copies nothing.
		if (type == 0) {
			String path = mediaPah+ File.separator+ proId + File.separator + "pictures";
			File file = new File(path);
			if (!file.exists()) {
				file.mkdirs();
			}
			copyFile(path, filePath);
		} else if (type == 1) {
			String path = mediaPah + File.separator + proId+ File.separator + "videos";
			File file = new File(path);
			if (!file.exists()) {
				file.mkdirs();
			}
			copyFile(path, filePath);
		}
	}
	
	/**
	 * Copies srcFilePath into the destPath folder under the same file name. A missing source
	 * copies nothing.
	 */
	private void copyFile(String destPath, String srcFilePath) throws IOException {
		File srcFile = new File(srcFilePath);
		if (srcFile.exists()) {
			String fileName = srcFile.getName();
			String destFilePath = destPath + File.separator + fileName;
			File destFile = new File(destFilePath);
			// An existing destination is kept, so two media files with the same name under one
			// proId produce a single copy.
			if (!destFile.exists()) {// 复制首先判断文件是否存在，不存在才进行复制
				FileInputStream fis = null;
				FileOutputStream fos = null;
				FileChannel input = null;
				FileChannel output = null;
				try {
					fis = new FileInputStream(srcFile);
					fos = new FileOutputStream(destFile);
					input = fis.getChannel();// 得到对应的文件通道
					output = fos.getChannel();// 得到对应的文件通道
					long size = input.size();// 获取文件的大小
					long count;
					// Copies in chunks of at most FILE_COPY_BUFFER_SIZE, advancing pos by the byte
					// count transferFrom returns. A 70 MB file goes as 30 MB, 30 MB, then 10 MB;
					// an empty file skips the loop and leaves an empty destination.
					for (long pos = 0L; pos < size; pos += output.transferFrom(input, pos, count)) {
						if (size - pos > FILE_COPY_BUFFER_SIZE) {
							count = FILE_COPY_BUFFER_SIZE;
						} else {
							count = size - pos;
						}
					}
				} finally {
					output.close();
					fos.close();
					input.close();
					fis.close();
				}
			}
		}
	}
	
	

	
	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Binding completes later, so this refreshData usually runs while taskUploadService is
		// still null; onServiceConnected refreshes again when ids are recorded.
		bindUploadService();
		refreshData();
	}
	private void bindUploadService() {
		  Intent intent = new  Intent(getApplicationContext(), TaskUploadService. class);  
		  intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		  // BIND_AUTO_CREATE starts the service if it is not already running.
		  bindService(intent, uploadServiceConnection, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * Builds a message whose what selects the case in PollingTaskReportHandler and whose obj
	 * carries the text.
	 */
	private Message getMessage(int what,String msg) {
		Message message = new Message();
		message.what = what;
		message.obj = msg;
		return message;
	}
	
	public void refreshData(){
		// Any earlier ticks are dropped; the checkboxes of the new adapter start unticked to
		// match.
		this.indexMap.clear();//清空map内容
		dirtyDataClear();
		poLists = findToReportTask(); //查询需要上报的任务
		PollingReportAdapter adapter = new PollingReportAdapter(this,poLists);
		//加CheckBox的响应事件
		adapter.setOnReportItemClickListener(new OnCustItemClickListener(){
			@Override
			public void onItemClick(View v,int id) {
				// A checkbox click adds or removes the task at that position. A click on the arrow
				// button opens the task's detail page instead.
				if(v instanceof CheckBox){
					CheckBox checkBox = (CheckBox)v;
					if(checkBox.isChecked())
						indexMap.put(id, poLists.get(id));
					else if(indexMap.containsKey(id))
						indexMap.remove(id);
				}else if(v instanceof ImageButton){
					PollingTask pollingTask = poLists.get(id);
					toPollingTaskPage(pollingTask);
				}
			}
		});
		
		listViewReport.setAdapter(adapter);
		// The empty-list message is suppressed while a report is still running, because tasks
		// handed to the service may not appear in this list.
		if((poLists == null || poLists.isEmpty()) && !hasReportingTask()) {
			showMessage("暂无待上报任务!");
		}
	}
	
	
	/**
	 * PollingDao is asked to reset report state only when no report is running, so tasks currently
	 * held by the service are left as they are.
	 */
	private void dirtyDataClear() {
		if(!hasReportingTask()) {
			PollingDao.resetReportPollings();
		}
	}



	public List<PollingTask> findToReportTask() {
		return PollingDao.findCompleteUnReportPollings();
	}



	//===============================================================上报开始===============================================================
	/** 把选中的任务放入上报数组，逐个上报 */
	@Deprecated
	public void doReportTask() {
		// Deprecated path: copies the selection into toReportPollingArray, resets the index and
		// starts the chain with the first task.
		if(this.indexMap.size() == 0) {
			showMessage("请选择待上报的任务");
			return;
		}else {
			Collection<PollingTask> toReportPollingCols = indexMap.values();
			loadToReportTaskItemsFromDB(toReportPollingCols);
			// The array is filled from the live selection once, so later ticks do not change the
			// tasks this chain reports.
			this.toReportPollingArray = new PollingTask[toReportPollingCols.size()];
			this.toReportIndex = 0;
			toReportPollingCols.toArray(toReportPollingArray);
			progressDialog = ProgressDialog.show(this, "提示", "系统正在上报，请稍等...",true, false);
			doReportTaskIterator();
		}
		
	}
	
	
	
	/** 检查选中的任务并交给上传服务上报 */
	public void doReportTask2() {
		// Three guards run in order: something must be selected, no report may be running, and the
		// service must already be bound. Each failure shows a message and returns.
		if(this.indexMap.size() == 0) {
			showMessage("请选择待上报的任务");
			return;
		}
		
		if(this.hasReportingTask()) {
			showMessage("当前有任务正在上报请稍后再试");
			return;
		}
		
		if(taskUploadService == null) {
			showMessage("上报服务正在启动，请稍后再试");
			return;
		}
		
		Collection<PollingTask> toReportPollingCols = indexMap.values();
		loadToReportTaskItemsFromDB(toReportPollingCols);
		// Recording the ids before the hand-off lets the refreshData at the end of
		// doReportTaskService see a running report through hasReportingTask.
		reportTaskConfig.addReportingTask(toReportPollingCols);
		doReportTaskService(toReportPollingCols);
	}

	/**
	 * No recorded ids means no report. With ids recorded, the answer is the service's isRunning
	 * once bound, or true while unbound. A stopped service also clears the recorded ids as a side
	 * effect.
	 */
	private boolean hasReportingTask() {
		List<String> ids = reportTaskConfig.getReportingIds();
		if(ids.size() == 0) {
			return false;
		}else {
			// If the service is not bound yet, the recorded reporting ids count as running; they
			// are judged again once it connects.
			boolean isRunning = true;
			if(taskUploadService != null) {
				isRunning = taskUploadService.isRunning();
			}
			if(isRunning) return true;
			else {
				reportTaskConfig.clear();
				return false;
			}
		}
	}



	public void doReportTaskService(Collection<PollingTask> toReportPollings) {
		for (PollingTask pollingTask : toReportPollings) {
			// Every task is marked as reporting in the database before the service receives the
			// collection.
			PollingDao.reportingPolling(pollingTask);
		}
		// The service receives the indexMap values view itself. The refreshData call below clears
		// indexMap, so it runs only after setTasks and doWork2.
		taskUploadService.setTasks(toReportPollings);
		taskUploadService.doWork2();
		this.refreshData();
		
		// Opens the upload progress screen after the hand-off.
		Intent intent = new Intent(this, TaskUploadingActivity.class);
		this.startActivity(intent);
	}



	/**消息循环，实现多任务连续上报*/
	@Deprecated
	public void doReportTaskIterator() {
		// Each call uploads the media of one task and advances the index. The chain continues
		// through fileUploadComplete and doUploadPollingTask; after the last task it sends 5 and
		// then 2 with a completion text.
		if(toReportIndex < toReportPollingArray.length) {
			this.doUploadPollingImgVideos(toReportPollingArray[toReportIndex++]);
		}else {
			this.handler.sendEmptyMessage(5);
			this.handler.sendMessage(this.getMessage(2,"上报完成！"));
		}
	}
	
	
	@Override
	public void fileUploadComplete(PollingTask reportTask,boolean success,String msg) {
		// On success the task JSON is posted next. On failure the handler gets 5 and then 0 with
		// the error text, and the remaining tasks are not reported.
		if(success){
			this.doUploadPollingTask(reportTask);
		}else{
			handler.sendEmptyMessage(5);
			handler.sendMessage(this.getMessage(0,"上传图片失败："+msg));
		}
	}
	
	
	/**
	 * 从数据库重新加载每个任务的巡查点
	 * @param toReportPollings
	 */
	public void loadToReportTaskItemsFromDB(Collection<PollingTask> toReportPollings) {
		// Replaces the points on the task objects themselves, which are the same ones held by
		// indexMap and poLists, so the JSON builders read what the database currently holds.
		for (PollingTask pollingTask : toReportPollings) {
			List<PollingPoint> items = PollingDao.findPollingPoint(pollingTask.getId());
			pollingTask.setItems(items);
		}
	}
	
	private void doUploadPollingImgVideos(PollingTask reportTask) {
		// The upload URL and token are read from the application at call time; the upload runs on
		// its own thread and reports back through fileUploadComplete.
		HttpFileUpload hfu = new HttpFileUpload(reportTask,app.getServiceUrl(GisApplication.ServiceApi.UpImg),app.getCurrentPassport().getmFcToken());
		hfu.setFileUploadComplete(this);
		Log.v(TAG, "开始上报任务" + reportTask.getName() + "...");
		new Thread(hfu).start();
	}
	
	
	private void doUploadPollingTask(final PollingTask reportTask) {
		try {
			// A failure while building HttpHelper from the service URL shows a message and stops
			// this task; no handler message is sent.
			if(this.hhUploadPolling == null) {
				this.hhUploadPolling = new HttpHelper(app.getServiceUrl(GisApplication.ServiceApi.Uptask));
			}
		} catch (Exception e) {
			showMessage("解析网络地址异常，请检查服务地址格式是否正确！");
			e.printStackTrace();
			return;
		}
		
		// A task counts as reported only if the transport succeeds, the response JSON has success
		// true, and PollingDao.reportPolling returns true. Only then is message 3 sent and the
		// dialog left open; every other outcome sends 0 with a text and then 5.
		this.hhUploadPolling.setHttpResponseListener(new HttpHelper.HttpResponseListener(){

			@Override
			public void onComplete(boolean success, String message) {
				boolean closeDailog = true;
				Log.v(TAG, "onComplete:" + success + ":" + message);
				if(success) {
					try {
						JSONObject obj = new JSONObject(message);
						if(obj.getBoolean("success")) {
							//1.改变巡查任务状态为已上报（同时改变所有的巡查点状态）
							boolean flag = PollingDao.reportPolling(reportTask);
							if(flag) {
								String msg = "任务" + reportTask.getName() + "上报成功！";
								Log.v(TAG, msg);
								closeDailog = false;
								handler.sendEmptyMessage(3);
							}else {
								handler.sendMessage(getMessage(0,"任务" + reportTask.getName() + "上报成功！但本地更新库时失败了，请检查日志！"));
							}
						}else {
							handler.sendMessage(getMessage(0,"错误：" + obj.getString("msg")));
						}
					} catch (JSONException e) {
						e.printStackTrace();
						handler.sendMessage(getMessage(0,"上报任务，返回数据格式不正确！"));
					}
				}else {
					handler.sendMessage(getMessage(0,"错误：" + message));
				}
				if(closeDailog) handler.sendEmptyMessage(5);
			}
			
		});
		//发起请求
		List<BasicNameValuePair> dataList = new ArrayList<>();
		// If building the form fails, the handler gets 5 and then a message carrying only obj, so
		// its what keeps the default 0.
		try {
			String reportJson = this.convertTaskToReportJson(reportTask);
			Log.v(TAG, "doPost:" + reportJson);
			dataList.add(new BasicNameValuePair("data", reportJson));
			this.hhUploadPolling.doPost(dataList);
		} catch (Exception e) {
			this.handler.sendEmptyMessage(5);
			e.printStackTrace();
			Message message = new Message();
			message.obj = "构造上传表单时出错："+ e.getMessage();
			handler.sendMessage(message);
		}
	}
	

	
	/**
	 * 导出方法，批量生成任务JSON并复制媒体文件
	 * @param tasks
	 * @return
	 * @throws JSONException
	 * @throws IOException
	 */
	public String convertTasksToExportJson(PollingTask[] tasks) throws JSONException, IOException {
		// Builds one JSON object per task into a single array. As a side effect it copies each
		// inspected point's pictures and videos into the temporary media folder, under the proId
		// written to that point's JSON.
		JSONArray jsonTasks = new JSONArray();
		
		for (int i = 0; i < tasks.length; i++) {
			PollingTask pollingTask = tasks[i];
			JSONObject jsonTask = new JSONObject();
			jsonTask.put("startTime", pollingTask.getStartTime());
			// Each export gets a new random id, so exporting the same task twice gives two
			// different ids; uuid carries the task's own identifier.
			jsonTask.put("id", UUIDUtil.NextUUID());
			jsonTask.put("regionCode", GisApplication.getCurrent().getCurrentPassport().getmRegionCode());
			jsonTask.put("inspectType", pollingTask.getInspectType());
			jsonTask.put("name", pollingTask.getName());
			jsonTask.put("planId", pollingTask.getOlId());
			jsonTask.put("uuid", pollingTask.getUuid());
			jsonTask.put("endTime", pollingTask.getEndTime());
			jsonTask.put("deviceId", app.getDeviceId());
			jsonTask.put("operator", app.getCurrentPassport().getmName());
			// 上报手动轨迹[[经度,纬度],[经度,纬度],[经度,纬度]
			JSONArray traceArray = new JSONArray();
			// 手动轨迹
			String[] taskTraceArray = pollingTask.getTrackArrays();
			if (taskTraceArray != null) {
				for (String string : taskTraceArray) {
					JSONArray tmpJA = new JSONArray();
					// Each track string holds one coordinate pair: "[113.2,23.1]" loses its
					// brackets, splits at the comma and becomes the array [113.2, 23.1].
					string = string.replace("[", "").replace("]", "");
					String[] coor = string.split(",");
					tmpJA.put(Double.valueOf(coor[0]));
					tmpJA.put(Double.valueOf(coor[1]));
					traceArray.put(tmpJA);
				}
			}
			jsonTask.put("tracks", traceArray);

			List<PollingPoint> items = pollingTask.getItems();
			// 生成巡查任务中的点数组
			JSONArray pointArray = new JSONArray();
			for (PollingPoint pollingPoint : items) {
				if(pollingPoint.getmIsChecked().equalsIgnoreCase("否")) continue;//若未巡查，则跳过上报此点
				JSONObject pointJSON = new JSONObject();
				String proid = pollingPoint.getmOlId();
				
				pointJSON.put("id", pollingPoint.getId());
				pointJSON.put("dataSource", pollingPoint.getmDataSource());
				pointJSON.put("name", pollingPoint.getmName());
				// PROPERTIES
				JSONObject propertiesJSON = new JSONObject();
				HashMap<String, Object> proPO = (HashMap<String, Object>) pollingPoint.getProperties();
				HashMap<String, Object> detail = (HashMap<String, Object>) pollingPoint.getDetail();
				// 生成提交属性
				Iterator<Map.Entry<String, Object>> iterator = proPO.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, Object> entry = iterator.next();
					if (entry.getKey() != null) {
						propertiesJSON.put(entry.getKey(), entry.getValue());
					}
				}
				
				pointJSON.put("properties", propertiesJSON);// 添加属性
				// 添加proId
				if (proPO.containsKey(detail.get("idField"))) {
					String proId=String.valueOf(proPO.get(detail.get("idField")));
					if("".equals(proId)){
						proId=UUIDUtil.NextUUID();
					}
					pointJSON.put("proId", proId);
				} else {
					if(proid == null || "".equals(proid)) proid = UUIDUtil.NextUUID();
					pointJSON.put("proId", proid);
				}
				

				// 添加图形sketch
				String[] sketchList = pollingPoint.getSketchArray();
				// 构建sketch字段
				JSONArray sketJAContainer = new JSONArray();
				JSONArray sketJA = new JSONArray();
				if (sketchList != null) {
					for (String string : sketchList) {
						JSONArray tmpJA = new JSONArray();
						string = string.replace("[", "").replace("]", "");
						String[] coor = string.split(",");
						tmpJA.put(Double.valueOf(coor[0]));
						tmpJA.put(Double.valueOf(coor[1]));
						sketJA.put(tmpJA);
					}
				}
				// 闭合图形：把第一个点追加到末尾
				if (sketJA.length() > 0)
					sketJA.put(sketJA.get(0));

				// The closed ring, for example A,B,C,A from A,B,C, is wrapped in one more array. A
				// point without a sketch gives [[]].
				sketJAContainer.put(sketJA);

				pointJSON.put("sketch", sketJAContainer);
				// 添加附件
				ArrayList<PollingPointFile> imgList = pollingPoint.getImageUrlList();
				ArrayList<PollingPointFile> videoList = pollingPoint.getVideoUrlList();
				// 生成附件数据
				JSONObject mediaJSON = new JSONObject();
				
				JSONArray pics = new JSONArray();
				if (imgList != null) {
					for (PollingPointFile pollingPointFile : imgList) {
						String fileName = pollingPointFile.getFileName();
						// The listed name drops the first character of the stored file name, while
						// the copy keeps the file's real name from its path.
						pics.put(fileName.substring(1, fileName.length()));
						copyMediaFile(0, pointJSON.getString("proId"), pollingPointFile.getFilePath());
					}
				}
				JSONArray videos = new JSONArray();
				if (videoList != null) {
					for (PollingPointFile pollingPointFile : videoList) {
						String fileName = pollingPointFile.getFileName();
						videos.put(fileName.substring(1, fileName.length()));
						copyMediaFile(1, pointJSON.getString("proId"), pollingPointFile.getFilePath());
					}
				}
				mediaJSON.put("pictures", pics);
				mediaJSON.put("videos", videos);
				pointJSON.put("media", mediaJSON);
				// 添加此点到点数组
				pointArray.put(pointJSON);
			}
			// 添加点集合
			jsonTask.put("xcds", pointArray);
			// 添加任务到任务集合
			jsonTasks.put(jsonTask);
		}
		return jsonTasks.toString();
	}
	
	
	/**
	 * Builds the request body for one task as a one-element array. Media are referenced by their
	 * upload ids instead of file names. A second object, holding startTime, planId and the proIds
	 * of the included points, is stored on the application through setCurrentJsObj.
	 */
	public String convertTaskToReportJson(PollingTask reportTask) throws Exception{
		JSONArray ja = new JSONArray();
		JSONObject jo = new JSONObject();
		JSONObject planid = new JSONObject();
		
		// A new random id is generated on every call, so a retried report sends a different id.
		jo.put("id", UUIDUtil.NextUUID());
		jo.put("regionCode", GisApplication.getCurrent().getCurrentPassport().getmRegionCode());
		jo.put("name", reportTask.getName());
		jo.put("operator",app.getCurrentPassport().getmName());
		jo.put("deviceId", app.getDeviceId());
		
		jo.put("startTime", reportTask.getStartTime());
		jo.put("endTime", reportTask.getEndTime());
		jo.put("inspectType", reportTask.getInspectType());
		planid.put("startTime", reportTask.getStartTime());
		
		jo.put("desc", reportTask.getDesc());
		jo.put("planId",reportTask.getOlId());
		planid.put("planId", reportTask.getOlId());
		
		// 上报手动轨迹[[经度,纬度],[经度,纬度],[经度,纬度]]
		JSONArray tracJA = new JSONArray();
		
		//手动轨迹
		String[] traceArray = reportTask.getTrackArrays();
		if (traceArray != null) {
			for (String string : traceArray) {
				JSONArray tmpJA = new JSONArray();
				string = string.replace("[", "").replace("]", "");
				String[] coor = string.split(",");
				tmpJA.put(Double.valueOf(coor[0]));
				tmpJA.put(Double.valueOf(coor[1]));
				tracJA.put(tmpJA);
			}
		}
		jo.put("tracks", tracJA);
		
		// 巡查点集合
		//遍历巡查点
		JSONArray xcdJA = new JSONArray();
		JSONArray proids = new JSONArray();
		
		List<PollingPoint> items = reportTask.getItems();
		//生成巡查任务中的点数组
		for (PollingPoint pollingPoint : items) {
			if(pollingPoint.getmIsChecked().equalsIgnoreCase("否")) continue;//若未巡查，则跳过上报此点
			JSONObject pointJO = new JSONObject();
			
			JSONObject proidJO = new JSONObject();
			pointJO.put("id", pollingPoint.getId());
			// The proids list records each included point's OlId, while the point JSON's own proId
			// below is taken from the properties.
			proidJO.put("proId", pollingPoint.getmOlId());
			pollingPoint.getmOlId();
			pointJO.put("dataSource", pollingPoint.getmDataSource());
			pointJO.put("name", pollingPoint.getmName());
			// PROPERTIES
			JSONObject proJO = new JSONObject();
			// The point's proId is the property named by the detail's idField. Unlike the export
			// path, no UUID is generated, and a missing value makes the put leave the key out.
			HashMap<String, Object> proPO = (HashMap<String, Object>) pollingPoint.getProperties();
			HashMap<String, Object> detail = (HashMap<String, Object>) pollingPoint.getDetail();
			// 生成提交属性
			Iterator<Map.Entry<String, Object>> iterator = proPO.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, Object> entry = iterator.next();
				if (entry.getKey() != null) {
					proJO.put(entry.getKey(), entry.getValue());
				}
			}
			// 添加属性
			pointJO.put("properties", proJO);
			// 添加proId
			pointJO.put("proId", proPO.get(detail.get("idField")));
			

			// 添加图形sketch
			String[] sketchList = pollingPoint.getSketchArray();
			// 构建sketch字段
			JSONArray sketJAContainer = new JSONArray();
			JSONArray sketJA = new JSONArray();
			if (sketchList != null) {
				for (String string : sketchList) {
					JSONArray tmpJA = new JSONArray();
					string = string.replace("[", "").replace("]", "");
					String[] coor = string.split(",");
					tmpJA.put(Double.valueOf(coor[0]));
					tmpJA.put(Double.valueOf(coor[1]));
					sketJA.put(tmpJA);
				}
			}
			// 闭合图形：把第一个点追加到末尾
			if (sketJA.length() > 0)
				sketJA.put(sketJA.get(0));

			sketJAContainer.put(sketJA);

			pointJO.put("sketch", sketJAContainer);
			// 添加附件
			ArrayList<PollingPointFile> imgList = pollingPoint.getImageUrlList();
			// 生成图片数据
			JSONObject medJO = new JSONObject();
			JSONArray picJA = new JSONArray();
			if (imgList != null) {
				for (PollingPointFile pf : imgList) {
					// These ids come from the preceding HttpFileUpload step, which is why the
					// deprecated chain posts the task only after its media upload succeeds.
					picJA.put(pf.getUploadID());
				}
			}
			medJO.put("pictures", picJA);

			// 添加视频
			ArrayList<PollingPointFile> vdoList = pollingPoint.getVideoUrlList();
			// 生成视频数据
			JSONArray vdoJA = new JSONArray();
			if (vdoList != null) {
				for (PollingPointFile pf : vdoList) {
					vdoJA.put(pf.getUploadID());
				}
			}
			medJO.put("videos", vdoJA);
			// 将图片视频添加到点上
			pointJO.put("media", medJO);
			// 添加此点到点数组
			xcdJA.put(pointJO);
			proids.put(proidJO);
		}
		// 添加点集合
		jo.put("xcds", xcdJA);
		planid.put("proids", proids);
		
		// 加到表单中
		ja.put(jo);
		
		// Overwrites whatever object was stored before, so it holds the plan data of the most
		// recent task built here.
		app.setCurrentJsObj(planid);
		
		return ja.toString();
	}
	

	/**
	 * The detail page receives the task's database id and the name of this page as extras.
	 */
	public void toPollingTaskPage(PollingTask pollingTask) {
		Intent intent = new Intent(this,PollingTaskViewActivity.class);
		intent.putExtra("tb_polling", pollingTask.getId());
		intent.putExtra("ACTIVITY_PAGE", "PollingTaskReportActivity");
		this.startActivity(intent);
	}


	/**
	 * Shows each task's name with a checkbox and an arrow button. Clicks are passed on to the
	 * listener from refreshData, along with the row position, which is also used as the item id.
	 */
	public class PollingReportAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{
		private static final String TAG = "PollingReportAdapter";
		private List<PollingTask> listInner = null;
		private LayoutInflater mInflater;
		private Context context;
		private OnCustItemClickListener listener;
		
		public PollingReportAdapter(Context context,List<PollingTask> list){
			mInflater = LayoutInflater.from(context);
			this.listInner = list;
			this.context = context;
		}

		public void setOnReportItemClickListener(OnCustItemClickListener listener) {
			this.listener = listener;
		}

		@Override
		public int getCount() {
			// A null list shows as empty, so refreshData can pass whatever the DAO returned.
			return listInner != null ? listInner.size() : 0;
		}
		@Override
		public PollingTask getItem(int position) {
			return listInner.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled: a new view is inflated only when none is offered, and its child
			// views are cached in a ViewHolder tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.adapter_polling_report, null);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBoxReport);
				holder.checkBox.setOnFocusChangeListener(new View.OnFocusChangeListener(){
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						Log.v(TAG, "checkBox.onFocusChange:"+hasFocus);
					}
				});
				holder.name = (TextView) convertView.findViewById(R.id.textViewPollingName);
				holder.imgBtn = (ImageButton) convertView.findViewById(R.id.imgBtnArrRight);
				holder.adapterLayout = (RelativeLayout) convertView.findViewById(R.id.adapterLayout);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Log.v(TAG, "isClickable " + convertView.isClickable());
			Log.v(TAG, listInner.get(position).getName());
			
			// The click listeners are set again on every call because a recycled row now stands
			// for a different position, and the listeners capture that position.
			holder.name.setText(listInner.get(position).getName());
			//给图标添加监听事件，进入详情页面
			holder.imgBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Log.v(TAG, "onClick " + v);
					if(listener != null) listener.onItemClick(v,position);
				}
			});
			//给复选框添加监听事件
			holder.checkBox.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Log.v(TAG, "onClick " + v);
					if(listener != null) listener.onItemClick(v,position);
				}
			});
			
			return convertView;
		}

		/**
		 * This adapter is never set as the list's item click listener here, so row clicks outside
		 * the checkbox and button only reach this method if it is registered elsewhere.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Log.v(TAG, "onItemClick " + id);
		}
		public final class ViewHolder {
			public RelativeLayout adapterLayout;
			public TextView name;
			public CheckBox checkBox;
			public ImageButton imgBtn;
		}
	}
	
	
	/**
	 * Does nothing when no dialog was shown or it is already closed; both the export and the
	 * report flows use it.
	 */
	public void closeDialog() {
		if(this.progressDialog != null && this.progressDialog.isShowing()){
			 this.progressDialog.dismiss();
		}
	}

	/**
	 * The per-file upload callbacks are left empty. Only fileUploadComplete moves the deprecated
	 * chain forward.
	 */
	@Override
	public void onConnecting(PollingTask reportTask, PollingPointFile pointFile) {
	}

	@Override
	public void onProgress(PollingTask reportTask, long current, long total, PollingPointFile pointFile) {
	}

	@Override
	public void onStartWriting(PollingTask reportTask, PollingPointFile pointFile) {
	}
	
	@Override
	public void onFinsh(PollingTask reportTask, PollingPointFile pointFile) {
	}

	@Override
	public void onError(PollingTask reportTask, String errorMsg, PollingPointFile pointFile) {
		
	}
	
	
	
}
