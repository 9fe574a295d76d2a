/*
 * Lists the polling tasks reported within the last week, read from PollingDao. refreshData builds
 * a new adapter on every onStart and shows a notice when there are none. Tapping a row's arrow
 * button reaches refreshData's listener through the adapter, which opens PollingTaskViewActivity
 * with that task's id and this page's source name.
 */
package com.lorrilia.gispolling;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrilia.gispolling.core.OnCustItemClickListener;
import com.lorrilia.gispolling.logic.PollingManager;
import com.lorrilia.gispolling.logic.PollingPointManager;
import com.syvatec.dao.PollingDao;

import java.util.List;

import org.dalnono.leas.entity.PollingTask;

/**
 * 巡更任务已上报页面
 */
public class PollingTaskReportedActivity extends BaseActivity {

	private PollingManager pollingManager; // 巡检管理类
	private PollingPointManager pollingPointManager; // 巡检点管理类
	private ListView listViewReport;
	private List<PollingTask> poLists;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_polling_task_report);

		initialize();

		// Must be found in onCreate, before onStart calls refreshData, which sets the adapter on
		// it.
		listViewReport = (ListView) findViewById(R.id.listViewReport);
		
	}

	public void initialize() {
		this.pollingManager = new PollingManager(this);
		this.pollingPointManager = new PollingPointManager(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// 初始化列表数据
		refreshData();

	}

	/**
	 * 刷新列表数据
	 */
	public void refreshData() {
		poLists = findToReportTask();
		PollingReportAdapter2 adapter = new PollingReportAdapter2(PollingTaskReportedActivity.this, poLists);
		adapter.setOnReportItemClickListener(new OnCustItemClickListener() {
			@Override
			public void onItemClick(View v, int id) {
				// Only arrow-button clicks act; id is the row position, which indexes poLists
				// because the adapter was built from that same list.
				if (v instanceof ImageButton) {
					toPollingTaskPage(poLists.get(id));
				}
			}
		});
		listViewReport.setAdapter(adapter);
		// The adapter is set even for a null or empty list; getCount then reports 0 rows, and only
		// a notice is shown.
		if (poLists == null || poLists.isEmpty()) {
			showMessage("近期没有上报任务!");
		}
	}
	
	/**
	 * 跳转页面
	 */
	public void toPollingTaskPage(PollingTask pollingTask) {
		// 查看巡更任务
		Intent intent = new Intent(PollingTaskReportedActivity.this, PollingTaskViewActivity.class);
		// 巡更ID
		intent.putExtra("tb_polling", pollingTask.getId());
		// 来源页面
		intent.putExtra("ACTIVITY_PAGE", "PollingTaskReportActivity");
		startActivity(intent);
	}
	/**
	 * 查找近一周已上报的巡更任务数据
	 */
	public List<PollingTask> findToReportTask() {
		return PollingDao.findReportedPollingsInWeek();
	}

	/**
	 * 已上报巡更任务列表适配器
	 */
	public class PollingReportAdapter2 extends BaseAdapter implements AdapterView.OnItemClickListener {
		private static final String TAG = "PollingReportAdapter";

		private List<PollingTask> listInner = null;

		/**
		 * 构造函数
		 */
		public PollingReportAdapter2(Context context, List<PollingTask> list) {
			mInflater = LayoutInflater.from(context);
			listInner = list;
			this.context = context;
		}

		public void setOnReportItemClickListener(OnCustItemClickListener listener) {
			this.listener = listener;
		}

		private Context context;
		private LayoutInflater mInflater;
		private OnCustItemClickListener listener;

		public final class ViewHolder {
			public CheckBox checkBox;
			public TextView name;
			public ImageButton imgBtn;
			public RelativeLayout adapterLayout;
		}

		@Override
		public int getCount() {
			// A null list gives an empty ListView.
			return listInner != null ? listInner.size() : 0;
		}

		@Override
		public PollingTask getItem(int position) {
			return listInner.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses the position as the id, as the click callback does.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// 页面缓存对象
			ViewHolder holder;

			// A new row is inflated only when there is no recycled view; its child views are
			// looked up once and kept in the tag holder.
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.adapter_polling_report, null);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBoxReport);
				holder.checkBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						Log.v(TAG, "checkBox.onFocusChange:" + hasFocus);
					}
				});

				holder.name = (TextView) convertView.findViewById(R.id.textViewPollingName);
				holder.imgBtn = (ImageButton) convertView.findViewById(R.id.imgBtnArrRight);

				holder.adapterLayout = (RelativeLayout) convertView.findViewById(R.id.adapterLayout);
				// 为View指定一个标签
				convertView.setTag(holder);
			} else {
				// 复用时从标签中取出缓存对象
				holder = (ViewHolder) convertView.getTag();
			}

			holder.name.setText(listInner.get(position).getName());
			// Replaced on every bind so that a recycled row reports the position it now shows, not
			// the one it was first built for.
			holder.imgBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.v(TAG, "onClick " + v);
					if (listener != null) {
						listener.onItemClick(v, position);
					}
				}
			});
			// 页面控件设置
			holder.checkBox.setVisibility(View.INVISIBLE);
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Log.v(TAG, "onItemClick " + id);
		}
	}

}
