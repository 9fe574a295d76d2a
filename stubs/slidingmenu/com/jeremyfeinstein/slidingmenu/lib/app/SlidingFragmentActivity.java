/*
 * Stand-in for SlidingMenu's com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity (not
 * served here), written for this project from its callers (SlideActivity, MainActivity): an
 * ActionBarSherlock SherlockFragmentActivity whose window holds a SlidingMenu, with the activity's
 * content view above and the behind view as the side menu.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends SherlockFragmentActivity {

    private SlidingMenu slidingMenu;
    private boolean menuInWindow;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        slidingMenu = new SlidingMenu(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        View view = getLayoutInflater().inflate(layoutResID, slidingMenu, false);
        setContentView(view, view.getLayoutParams());
    }

    @Override
    public void setContentView(View view) {
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        slidingMenu.setContent(view, params);
        putMenuInWindow();
    }

    /** Sets the side menu's view from a layout. */
    public void setBehindContentView(int layoutResID) {
        // The library throws IllegalStateException in onPostCreate when no behind view was set;
        // this stub has no such check, so an activity that only calls setContentView runs with an
        // empty menu.
        View view = getLayoutInflater().inflate(layoutResID, slidingMenu, false);
        slidingMenu.setMenu(view, view.getLayoutParams());
        putMenuInWindow();
    }

    private void putMenuInWindow() {
        if (!menuInWindow) {
            menuInWindow = true;
            super.setContentView(slidingMenu, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /** Finds views of the content and of the side menu. */
    @Override
    public View findViewById(int id) {
        View view = super.findViewById(id);
        return view != null || slidingMenu == null ? view : slidingMenu.findViewById(id);
    }

    public SlidingMenu getSlidingMenu() {
        return slidingMenu;
    }

    /** Shows the side menu when hidden, hides it when shown. */
    public void toggle() {
        slidingMenu.toggle();
    }
}
