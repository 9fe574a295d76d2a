/*
 * Base activity with a sliding side menu whose content is a SlideListFragment. onCreate installs
 * or recovers that fragment, links it back to this activity and its menu, and sets the menu's
 * offset, fade, touch mode and width. The width is a share of the screen width that depends on
 * orientation, and it is recomputed on configuration changes. The action bar home button and the
 * hardware menu key both toggle the menu.
 */
package com.lorrilia.gispolling;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.util.DisplayMetrics;
import android.view.KeyEvent;

import com.actionbarsherlock.view.MenuItem;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

public class SlideActivity extends SlidingFragmentActivity {

	protected ListFragment menuFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setBehindContentView(R.layout.menu_frame);
		// On a fresh start the menu fragment is created. After recreation the restored fragment is
		// looked up instead, so no second copy is added. Either way it is wired to this activity
		// and its sliding menu.
		if (savedInstanceState == null) {
			FragmentTransaction t = this.getSupportFragmentManager()
					.beginTransaction();
			menuFragment = new SlideListFragment();
			t.replace(R.id.menu_frame, menuFragment);
			t.commit();
		} else {
			menuFragment = (ListFragment) this.getSupportFragmentManager()
					.findFragmentById(R.id.menu_frame);
		}
		((SlideListFragment) menuFragment).setActivity(this);
		((SlideListFragment) menuFragment).setSlideMenu(getSlidingMenu());

		// customize the SlidingMenu
		SlidingMenu sm = getSlidingMenu();
		// The gap left by the open menu comes from a dimension resource.
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		
		sm.setFadeDegree(0.35f);
		
		// The width is set once here because onConfigurationChanged runs only when the activity
		// handles configuration changes itself; otherwise recreation comes back through onCreate.
		setWidthByOrientation(getResources().getConfiguration().orientation);
		
		// Margin mode means the closed menu is dragged open from the screen edge, not from
		// anywhere on the content.
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		setWidthByOrientation(newConfig.orientation);
	}
	
	private void setWidthByOrientation(int orientation) {
		// Landscape uses 30% of the screen width and portrait 60%. Any other orientation value
		// leaves the width unchanged.
		if (orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
			setSlideMenuWidth(0.3f);
		} else if (orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
			setSlideMenuWidth(0.6f);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			toggle();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The menu key is consumed here, so it never reaches the default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			getSlidingMenu().toggle();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	public final void setSlideMenuWidth(float ratio) {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Example: a screen 1080 px wide in portrait with ratio 0.6 gives 648 px; the cast
		// truncates any fraction.
		int width = (int) (dm.widthPixels * ratio);
		SlidingMenu sm = getSlidingMenu();

		sm.setBehindWidth(width);
	}
}
