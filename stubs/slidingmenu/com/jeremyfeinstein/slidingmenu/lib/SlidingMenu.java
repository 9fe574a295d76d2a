/*
 * Stand-in for SlidingMenu's com.jeremyfeinstein.slidingmenu.lib.SlidingMenu (not served here),
 * written for this project from its callers (SlideActivity, SlideListFragment): a plain side menu
 * that holds the menu ("behind") view at the left beside the content ("above") view, and shows or
 * hides it by sliding the content to the right.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    /** Touch mode of the content: the menu opens by dragging from the content's left margin. */
    public static final int TOUCHMODE_MARGIN = 0;

    private final FrameLayout behind;
    private final FrameLayout above;
    private int behindWidth = -1;
    private int behindOffset;
    private float fadeDegree;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private boolean showing;
    private float downX;

    public SlidingMenu(Context context) {
        super(context);
        behind = new FrameLayout(context);
        behind.setVisibility(View.INVISIBLE);
        above = new FrameLayout(context);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Puts the content view in place of the previous one. */
    public void setContent(View view, ViewGroup.LayoutParams params) {
        above.removeAllViews();
        above.addView(view, params);
    }

    /** Puts the menu view in place of the previous one. */
    public void setMenu(View view, ViewGroup.LayoutParams params) {
        behind.removeAllViews();
        behind.addView(view, params);
    }

    /** The menu's width: the screen width less this offset (replaced by a later setBehindWidth). */
    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        behindWidth = -1;
        requestLayout();
    }

    public void setBehindWidth(int width) {
        behindWidth = width;
        requestLayout();
    }

    /** How faded (0..1) the menu starts when it slides in. */
    public void setFadeDegree(float degree) {
        fadeDegree = degree;
    }

    /**
     * Only TOUCHMODE_MARGIN lets a drag open the menu in this stub, and any other mode leaves
     * toggle() as the only way to open it; in the library, TOUCHMODE_FULLSCREEN also opens it by
     * dragging anywhere on the content.
     */
    public void setTouchModeAbove(int mode) {
        touchModeAbove = mode;
    }

    /** Shows the menu when hidden, hides it when shown. */
    public void toggle() {
        showing = !showing;
        if (showing) {
            behind.setVisibility(View.VISIBLE);
            behind.setAlpha(1 - fadeDegree);
            behind.animate().alpha(1).setDuration(250);
            above.animate().translationX(behind.getWidth()).setDuration(250);
        } else {
            above.animate().translationX(0).setDuration(250).withEndAction(new Runnable() {
                public void run() {
                    if (!showing) {
                        behind.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        behind.getLayoutParams().width = behindWidth > 0 ? behindWidth : Math.max(0, width - behindOffset);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (showing) {
            above.setTranslationX(behind.getWidth());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return onTouch(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        onTouch(ev);
        return true;
    }

    /**
     * While shown, a tap on the content hides the menu; while hidden, dragging right from the
     * content's left margin shows it. Returns true when the touch is taken from the children.
     */
    private boolean onTouch(MotionEvent ev) {
        float margin = 48 * getResources().getDisplayMetrics().density;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                return showing && downX >= above.getTranslationX();
            case MotionEvent.ACTION_MOVE:
                // The library moves the content with the finger as it is dragged; this stub does
                // not, and once the drag passes the touch slop it runs the fixed 250 ms toggle().
                if (!showing && touchModeAbove == TOUCHMODE_MARGIN && downX < margin
                        && ev.getX() - downX > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    toggle();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
                if (showing && downX >= above.getTranslationX()) {
                    toggle();
                    return true;
                }
                return false;
            default:
                return false;
        }
    }
}
