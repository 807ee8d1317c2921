package com.dalvazo.redbeaconandroid.views;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Holds a ViewPager narrower than itself and does not clip it, so the neighbouring pages show at
 * the sides. Touches anywhere in the container drive the pager. The pager is the first XML child
 * when that is a ViewPager, otherwise one is made (with an id, which fragment pages need) with a
 * side margin of MARGIN_DP.
 */
public class OverspillPagerContainer extends FrameLayout {

    private static final int MARGIN_DP = 40;

    private ViewPager mPager;
    private final Point mCenter = new Point();
    private final Point mInitialTouch = new Point();

    public OverspillPagerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipChildren(false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() > 0 && getChildAt(0) instanceof ViewPager) {
            mPager = (ViewPager) getChildAt(0);
        } else {
            mPager = new ViewPager(getContext());
            mPager.setId(generateViewId());
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
            params.leftMargin = params.rightMargin = (int) (MARGIN_DP * getResources().getDisplayMetrics().density);
            addView(mPager, 0, params);
        }
    }

    public ViewPager getViewPager() {
        return mPager;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mCenter.set(w / 2, h / 2);
    }

    /**
     * A drag that starts beside the pager is moved to start at the pager's centre.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mInitialTouch.set((int) ev.getX(), (int) ev.getY());
        }
        ev.offsetLocation(mCenter.x - mInitialTouch.x, mCenter.y - mInitialTouch.y);
        return mPager.dispatchTouchEvent(ev);
    }
}
