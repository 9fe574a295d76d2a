/*
 * Drives the slide-out navigation menu: a fixed list of entries, some with a count badge, and a
 * header showing the signed-in user's alias and role. On each resume the entries are rebuilt,
 * their pending or unread counts are queried again from the DAOs, and they are copied into the
 * adapter. A click toggles the sliding menu and then matches the entry's label to one action: open
 * a cached popup over the main layout, start another activity, or confirm logout. The host
 * supplies the activity and the SlidingMenu through the two setters.
 */
package com.lorrilia.gispolling;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorrilia.gispolling.logic.PollingManager;
import com.syvatec.dao.LawNoticeDao;
import com.syvatec.dao.PollingDao;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.List;

import org.dalnono.leas.entity.Law;
import org.dalnono.leas.entity.Notice;
import org.dalnono.leas.entity.Passport;

public class SlideListFragment extends ListFragment {

	/**
	 * Holds the rows on screen; its items are copies of the menuList entries made in
	 * refreshMenuItem.
	 */
	private SlideMenuAdapter adapter;
	/**
	 * Set only through setActivity and used as the context for PollingManager and for each Intent
	 * started on click, so the host must call setActivity before the view is created.
	 */
	private Activity activity;
	/**
	 * Replaced by every menuData call; onListItemClick indexes it by position, so it must keep the
	 * same order as the adapter rows.
	 */
	List<SlideMenuItem> menuList;
	/**
	 * May stay null, in which case toggle does nothing.
	 */
	private SlidingMenu slidingMenu;
	private PollingManager pollingManager = null;
	private TextView userName;
	private TextView userRole;
	protected GisApplication app = GisApplication.getCurrent();

	/**
	 * Created on first use in onListItemClick and then kept, so later openings reuse the same view
	 * and its state.
	 */
	private MapPropertySearchView coverMapPropertySearch; // 地块查询
	private PollingTaskListPopView pollingTaskListPopView; // 巡查任务
	private CheckTaskListPop checkTaskListPop; // 调查任务
	/**
	 * 
	 * 查询条件的类型
	 * 
	 */
	public static enum SearchType {
		/**
		 * Selects which count getCount computes for a menu badge.
		 */
		PointReport, LawNotices, WeekPointReported;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Relies on activity already being set through setActivity.
		pollingManager = new PollingManager(activity);
		return inflater.inflate(R.layout.menu_list_new, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		adapter = new SlideMenuAdapter(getActivity());// creation du l'adapter
		setListAdapter(adapter);// associer a listeAdapter
		// The header views are looked up in the host activity's layout, not in this fragment's
		// view.
		userName = (TextView) getActivity().findViewById(R.id.userNameText);
		userRole = (TextView) getActivity().findViewById(R.id.userDescription);
		Passport passport = app.getCurrentPassport();
		if (passport != null) {// 如果passport不空
			userName.setText(passport.getmAlias());// 设置用户名
			userRole.setText(passport.getmRole());// 设置用户角色
		}
	}

	public class SlideMenuAdapter extends ArrayAdapter<SlideMenuItem> {
		public SlideMenuAdapter(Context context) {
			// Resource id 0 is passed because getView inflates menu_list_row itself.
			super(context, 0);
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused, and every field below is set again so no stale label or
			// badge remains.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.menu_list_row, null);
			}

			SlideMenuItem item = getItem(position);
			TextView itemText = (TextView) convertView.findViewById(R.id.menu_Title);
			itemText.setCompoundDrawablesWithIntrinsicBounds(item.iconRes, 0, 0, 0);
			itemText.setText(item.tag);

			TextView txv_count = (TextView) convertView.findViewById(R.id.txv_count);
			// A zero count hides the badge, so 0 shows nothing while 3 shows "3".
			if (item.messCount != 0) {
				txv_count.setVisibility(View.VISIBLE);
				txv_count.setText(String.valueOf(item.messCount));
			} else {
				txv_count.setVisibility(View.GONE);
			}
			return convertView;
		}
	}

	public class SlideMenuItem {
		public String tag;
		public int iconRes;
		/**
		 * Left at 0 by the two-argument constructor, so those entries never show a badge.
		 */
		private int messCount;

		public SlideMenuItem(String tag, int iconRes, int messCount) {
			this.tag = tag;
			this.iconRes = iconRes;
			this.messCount = messCount;
		}

		public SlideMenuItem(String tag, int iconRes) {
			this.tag = tag;
			this.iconRes = iconRes;
		}
	}

	/**
	 * Counts are read from the DAOs at build time and stay fixed until the next call. The labels
	 * here must match the strings compared in onListItemClick.
	 */
	public List<SlideMenuItem> menuData() {
		menuList = new ArrayList<SlideMenuItem>();
		menuList.add(new SlideMenuItem("地块查询", R.drawable.ico_menu_searchgraph));
		menuList.add(new SlideMenuItem("巡查任务", R.drawable.ico_menu_pollingmanager));
		menuList.add(new SlideMenuItem("调查任务", R.drawable.ico_dc));
		menuList.add(new SlideMenuItem("等待上报", R.drawable.ico_menu_pollingreport, getCount(SearchType.PointReport)));
		menuList.add(new SlideMenuItem("已经上报", R.drawable.ico_menu_pollingreported, getCount(SearchType.WeekPointReported)));
		menuList.add(new SlideMenuItem("法规库和通知", R.drawable.ico_menu_mess, getCount(SearchType.LawNotices)));
		menuList.add(new SlideMenuItem("系统更新", R.drawable.ico_menu_sysupdate));
		menuList.add(new SlideMenuItem("退出", R.drawable.ico_menu_exit));
		return menuList;
	}

	/**
	 * Runs from onResume, so the badges are refreshed each time the fragment resumes.
	 */
	private void refreshMenuItem() {
		menuData();
		// Clearing first stops the eight entries from being appended again on every resume.
		adapter.clear();
		for (int i = 0; i < menuList.size(); i++) {
			adapter.add(new SlideMenuItem(menuList.get(i).tag, menuList.get(i).iconRes, menuList.get(i).messCount));
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshMenuItem();
	}

	// 获取通知信息总数
	private int getCount(SearchType searchType) {
		// For LawNotices the result is the number of unread notices plus unread laws, where unread
		// means getmRead() == 0; for example, 2 unread notices and 1 unread law give 3. A type
		// that matches no branch returns 0.
		int messCount = 0;
		if (searchType == SearchType.PointReport) {
			messCount = PollingDao.findCompleteUnReportPollings().size();
		} else if (searchType == SearchType.LawNotices) {
			List<Notice> tempNotices = LawNoticeDao.findNotices();
			for (Notice n : tempNotices) {
				if (n.getmRead() == 0) {
					messCount = messCount + 1;
				}
			}
			List<Law> tempLaws = LawNoticeDao.findLaws();
			for (Law n : tempLaws) {
				if (n.getmRead() == 0) {
					messCount = messCount + 1;
				}
			}
		} else if (searchType == SearchType.WeekPointReported) {
			messCount = PollingDao.findReportedPollingsInWeek().size();
		}
		return messCount;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The label, not the position, decides the action; the label is read from menuList, whose
		// order matches the adapter.
		String menuTag = menuList.get(position).tag;
		// The sliding menu is toggled before any action runs.
		toggle();
		if (menuTag.equals("地块查询")) {
			GisApplication app = GisApplication.getCurrent();
			MainActivity mainActivity = app.getMainActivity();
			final Context c = l.getContext();
			// Created lazily and reused, like the other two popups.
			if (coverMapPropertySearch == null) {
				coverMapPropertySearch = new MapPropertySearchView(c);
			}
			// Only the Search state opens a new popup window; the list and detail states show the
			// content the view already holds again.
			switch (coverMapPropertySearch.getCurType()) {
			case Search:
				PopupWindow pw = CoverView.showPopupWindow(coverMapPropertySearch, mainActivity.layout);
				// When showPopupWindow returns null, the view's popup window reference is left as
				// it was.
				if (pw != null) {
					coverMapPropertySearch.setCurrentPopupWindow(pw);
				}
				break;
			case DataList:
				coverMapPropertySearch.showSearchContent();
				break;
			case DataInfo:
				coverMapPropertySearch.showSearchContent();
				break;
			}
		} else if (menuTag.equals("巡查任务")) {
			GisApplication app = GisApplication.getCurrent();
			MainActivity mainActivity = app.getMainActivity();
			final Context c = l.getContext();
			if (pollingTaskListPopView == null) {
				pollingTaskListPopView = new PollingTaskListPopView(c);
			}
			PopupWindow pw = CoverView.showPopupWindow(pollingTaskListPopView, mainActivity.layout);
			if (pw != null) {
				pollingTaskListPopView.setCurrentPopupWindow(pw);
			}
		} else if (menuTag.equals("调查任务")) {
			GisApplication app = GisApplication.getCurrent();
			MainActivity mainActivity = app.getMainActivity();
			final Context c = l.getContext();
			if (checkTaskListPop == null) {
				checkTaskListPop = new CheckTaskListPop(c);
			}
			PopupWindow pw = CoverView.showPopupWindow(checkTaskListPop, mainActivity.layout);
			if (pw != null) {
				checkTaskListPop.setCurrentPopupWindow(pw);
			}
		} else if (menuTag.equals("等待上报")) {
			// Uses the activity passed to setActivity as the Intent's context.
			Intent intent = new Intent(activity, PollingTaskReportActivity.class);
			startActivity(intent);
		} else if (menuTag.equals("已经上报")) {
			Intent intent = new Intent(activity, PollingTaskReportedActivity.class);
			startActivity(intent);
		} else if (menuTag.equals("法规库和通知")) {
			Intent intent = new Intent(activity, LawNotificationActivity.class);
			startActivity(intent);
		} else if (menuTag.equals("系统更新")) {
			Intent intent = new Intent(activity, UpgradeActivity.class);
			startActivity(intent);
		} else if (menuTag.equals("退出")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
			builder.setMessage("确定要退出吗?");
			builder.setTitle("提示");
			// Confirming stops GPS recording first and then logs out through the main activity;
			// cancelling only closes the dialog.
			builder.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					GisApplication.getCurrent().stopGPSRecord();
					GisApplication.getCurrent().getMainActivity().logout();
				}
			});
			builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
	}

	public void setActivity(Activity act) {
		this.activity = act;
	}

	public void setSlideMenu(SlidingMenu slidingMenu) {
		this.slidingMenu = slidingMenu;
	}

	/**
	 * Safe to call when no SlidingMenu has been set.
	 */
	private void toggle() {
		if (slidingMenu != null) {
			this.slidingMenu.toggle();
		}
	}
}
