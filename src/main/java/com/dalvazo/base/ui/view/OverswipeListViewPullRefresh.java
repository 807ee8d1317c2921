/*
 * Pull-to-refresh container that raises SwipeRefreshLayout's touch slop fourfold and forwards
 * every touch event it receives to any OverswipeListView among its direct children, so the list's
 * header pull keeps working under the refresh gesture.
 */
package com.dalvazo.base.ui.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.lang.reflect.Field;

public class OverswipeListViewPullRefresh extends SwipeRefreshLayout {

    private static final int SLOP_MULTIPLIER = 4;

    /**
     * Constructor.
     * 
     * @param context The application context to use.
     */
    public OverswipeListViewPullRefresh(Context context) {
        super(context);
        setSlopForParent(context);
    }

    /**
     * Constructor.
     * 
     * @param context The application context to use.
     * @param attrs The attributes used to setup the SwipeRefreshLayout.
     */
    public OverswipeListViewPullRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSlopForParent(context);
    }

    private void setSlopForParent(Context context) {
        // Example: a scaled system slop of 8 px gives 32 px before a drag counts as a refresh
        // pull.
        int hackSlop = ViewConfiguration.get(context).getScaledTouchSlop() * SLOP_MULTIPLIER;

        try {
            // The slop is a private SwipeRefreshLayout field reached by name; if it is missing or
            // inaccessible, the stack trace is printed and the default slop stays.
            Field privateField = SwipeRefreshLayout.class.getDeclaredField("mTouchSlop");
            privateField.setAccessible(true);
            privateField.set(this, hackSlop);
        }
        catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The layout's own result is returned, whatever the children do with the event.
        boolean eat = super.onTouchEvent(ev);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof OverswipeListView) {
                // just give them the events and forget about it
                child.onTouchEvent(ev);
            }
        }
        return eat;
    }
}
