package com.dalvazo.redbeaconandroid.views;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * A ViewPager that wraps around: the given adapter's pages repeat LOOPS times and the pager starts
 * on a copy of page 0 in the middle, so swiping past either end continues with the other end.
 * getAdapter returns the given adapter; getCurrentItem is the repeated position, page % count.
 */
public class LoopingViewPager extends ViewPager {

    private static final int LOOPS = 1000;

    private PagerAdapter mAdapter;

    public LoopingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        mAdapter = adapter;
        super.setAdapter(adapter == null ? null : new LoopAdapter(adapter));
        if (adapter != null) {
            setCurrentItem(adapter.getCount() * (LOOPS / 2), false);
        }
    }

    @Override
    public PagerAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Maps each repeated position onto the real page. The real adapter keeps one page object per
     * real position, which two repeated positions hold at once while the pager jumps to the
     * middle, so an object is destroyed only when no position holds it any more.
     */
    private static class LoopAdapter extends PagerAdapter {
        private final PagerAdapter mReal;
        private final Map<Object, Integer> mHolders = new IdentityHashMap<>();

        LoopAdapter(PagerAdapter real) {
            mReal = real;
        }

        @Override
        public int getCount() {
            return mReal.getCount() * LOOPS;
        }

        @Override
        public void startUpdate(ViewGroup container) {
            mReal.startUpdate(container);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = mReal.instantiateItem(container, position % mReal.getCount());
            Integer holders = mHolders.get(item);
            mHolders.put(item, holders == null ? 1 : holders + 1);
            return item;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            int holders = mHolders.remove(object) - 1;
            if (holders > 0) {
                mHolders.put(object, holders);
            } else {
                mReal.destroyItem(container, position % mReal.getCount(), object);
            }
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            mReal.setPrimaryItem(container, position % mReal.getCount(), object);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            mReal.finishUpdate(container);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return mReal.isViewFromObject(view, object);
        }

        @Override
        public Parcelable saveState() {
            return mReal.saveState();
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            mReal.restoreState(state, loader);
        }
    }
}
