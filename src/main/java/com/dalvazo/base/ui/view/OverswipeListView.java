/*
 * Extends ListView so that, while the list is scrolled fully to the top and is not empty, dragging
 * down stretches the first header added at half the finger's speed, and releasing animates it back
 * to a base height of 110 dp. onTouchEvent sends each event either to adjustExpandableHeader,
 * which pulls on move and snaps back on up or cancel, or to normal scrolling. mLastYPosition is
 * shared by both paths and holds the previous event's Y, so each move adds only its own delta. The
 * snap-back is a self-reposting Runnable on a Handler, which a new pull cancels; an empty data set
 * disables pulling.
 */
package com.dalvazo.base.ui.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dalvazo.base.ui.RbBaseAdapter;

public class OverswipeListView extends ListView implements RbBaseAdapter.DataSetListener {

    /**
     * Display density, used to convert the base height from dp to pixels.
     */
    private final Float DPI = getResources().getDisplayMetrics().density;

    /**
     * Base header height in pixels: density times 110, truncated, e.g. 165 at density 1.5.
     */
    private int mBaseExpandingHeight;
    private View mExpandableHeader;
    private boolean mIsEmpty = false;

    /**
     * Pixels the header shrinks per snap-back frame.
     */
    private static final int SNAP_SPEED = 30;
    /**
     * Finger movement is divided by this, so the header grows half as far as the drag.
     */
    private static final int FRICTION = 2;
    /**
     * Integer division gives 11 ms between snap-back frames.
     */
    private static final int ANIMATION_RATE = 1000 / 90;
    private float mLastYPosition = 1000;
    // Animation Objects
    private Handler handler = new Handler();
    private SnapBackRunnable animationRunner = new SnapBackRunnable();

    public OverswipeListView(Context context) {
        super(context);
        init();
    }

    public OverswipeListView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        init();
    }

    public OverswipeListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // The adapter must be an RbBaseAdapter; any other type throws ClassCastException and null
        // fails on the next call. Registering lets the adapter report emptiness through
        // dataSetChanged.
        RbBaseAdapter jobsAdapter = (RbBaseAdapter) adapter;
        jobsAdapter.setDataSetChangedListener(this);
    }

    private void init() {
        setBaseExpandableHeight(110);
    }

    private void setBaseExpandableHeight(int height) {
        Float heightPixles = DPI * height;
        mBaseExpandingHeight = heightPixles.intValue();
    }

    @Override
    public void addHeaderView(View v) {
        // For this class to work properly the first header that is added
        // should be the expandable one.
        if (getHeaderViewsCount() == 0) {
            // When no header is ever added this stays null, and onTouchEvent passes every event
            // straight to ListView.
            mExpandableHeader = v;
        }
        super.addHeaderView(v);
    }

    /**
     * Position 0 is the first header, so this is true only when the list is scrolled fully up with
     * its top edge flush and the data set is not empty.
     */
    private boolean shouldAdjustHeaderSize() {
        boolean shouldAdjust = false;
        if (getFirstVisiblePosition() == 0 && !mIsEmpty) {
            View firstVisibleChild = getChildAt(0);
            if (firstVisibleChild != null && firstVisibleChild.getTop() == 0) {
                shouldAdjust = true;
            }
        }
        return shouldAdjust;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean didAdjustSize = false;
        if (mExpandableHeader != null && shouldAdjustHeaderSize()) {
            // It's possible for the expandableHeader size to
            // have already changed, so keep track of if it was adjusted on this call.
            didAdjustSize = adjustExpandableHeader(ev, mExpandableHeader);
        } else {
            // The last Y follows the finger while the list scrolls, so a drag that reaches the
            // top grows the header from there.
            mLastYPosition = ev.getY();
        }

        boolean handled = false;
        if (didAdjustSize) {
            // Turning the move into a down makes the ListView restart its gesture at this point
            // instead of scrolling by the distance the header absorbed; the event is reported as
            // handled.
            ev.setAction(MotionEvent.ACTION_DOWN);
            super.onTouchEvent(ev);
            handled = true;
        }
        else {
            handled = super.onTouchEvent(ev);
        }
        return handled;
    }

    private boolean adjustExpandableHeader(MotionEvent ev, View expandableHeader) {
        boolean didAdjustHeight = false;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                snapBack(expandableHeader);
                break;
            case MotionEvent.ACTION_MOVE:
                didAdjustHeight = pullDown(ev, expandableHeader);
                break;
        }
        // Updated for every action, including down, so the first move measures from the press
        // point.
        mLastYPosition = ev.getY();
        return didAdjustHeight;
    }

    private boolean pullDown(MotionEvent ev, View expandableHeader) {
        boolean didAdjustHeight = true;
        // Stops pending snap-back frames so they do not shrink the header while the finger drags
        // it.
        handler.removeCallbacks(animationRunner);
        if (getFirstVisiblePosition() == 0) {
            int currentExpandedHeight = expandableHeader.getHeight();
            // Example: the finger moves from y 300 to 340, giving a delta of 20, so a 220 px
            // header becomes 240 px.
            Float deltaY = (ev.getY() - mLastYPosition) / FRICTION;
            int adjustedHeight = (currentExpandedHeight + deltaY.intValue());
            // Dragging up past the base clamps the height and returns false, so the list receives
            // the move normally and can scroll.
            if (adjustedHeight < mBaseExpandingHeight) {
                didAdjustHeight = false;
                adjustedHeight = mBaseExpandingHeight;
            }
            mExpandableHeader.getLayoutParams().height = (adjustedHeight);
            mExpandableHeader.requestLayout();
        }
        return didAdjustHeight;
    }

    private void snapBack(View expandableHeader) {
        int currentExpandedHeight = expandableHeader.getHeight();
        if (currentExpandedHeight > mBaseExpandingHeight) {
            handler.post(animationRunner);
        }
    }

    @Override
    public void dataSetChanged(boolean isEmpty) {
        mIsEmpty = isEmpty;
        if (mExpandableHeader != null) {
            if (isEmpty) {
                // enlarge the header to the display width when the list is empty.
                WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                // Display width in pixels, so the header fills about a square area while the list
                // is empty.
                mExpandableHeader.getLayoutParams().height = display.getWidth();
            }
            else {
                mExpandableHeader.getLayoutParams().height = mBaseExpandingHeight;
            }
        }
    }

    private class SnapBackRunnable implements Runnable {

        @Override
        public void run() {
            int currentExpandedHeight = mExpandableHeader.getHeight();
            int newHeight = currentExpandedHeight - SNAP_SPEED;
            if (newHeight > mBaseExpandingHeight) {
                // Example with base 220: a 280 px header becomes 250 and reposts, then 220 is not
                // above the base, so it is set to 220 and no frame is posted.
                handler.postDelayed(animationRunner, ANIMATION_RATE);
            }
            else {
                newHeight = mBaseExpandingHeight;
            }
            mExpandableHeader.getLayoutParams().height = newHeight;
            mExpandableHeader.requestLayout();
        }
    }
}
