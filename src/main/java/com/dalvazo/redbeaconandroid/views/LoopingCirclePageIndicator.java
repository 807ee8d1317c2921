/*
 * Draws one dot per page of the pager it is attached to, with the dot for the current page in full
 * white and the rest at half alpha. setViewPager registers it as a page-change listener and syncs
 * it at once. Each onPageSelected call reduces the position modulo the adapter's page count and
 * redraws. With a LoopingViewPager, getAdapter returns the real adapter, so the count is the real
 * page count and a position like 2002 of 4 pages shows dot 2.
 */
package com.dalvazo.redbeaconandroid.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * One circle per real page of a LoopingViewPager, the current one filled white and the others
 * faded; a repeated position is shown as position % page count.
 */
public class LoopingCirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private static final int RADIUS_DP = 4;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The dot radius in pixels, for example 4dp at density 2.0 gives 8px. It sets both the dot
     * size and the spacing.
     */
    private final float mRadius;
    private ViewPager mViewPager;
    private int mCurrentPage;

    public LoopingCirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRadius = RADIUS_DP * getResources().getDisplayMetrics().density;
    }

    /**
     * The argument must be non-null. Any previous pager is unhooked first so it stops driving this
     * view. The current item is applied at once rather than waiting for the first swipe. A layout
     * is requested because the measured width depends on the page count.
     */
    public void setViewPager(ViewPager viewPager) {
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = viewPager;
        mViewPager.addOnPageChangeListener(this);
        onPageSelected(mViewPager.getCurrentItem());
        requestLayout();
    }

    /**
     * Returns 0 until a pager with an adapter is attached, so measuring and drawing before then
     * yields no dots.
     */
    private int getCount() {
        return mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each dot takes 3 radii of width. For 4 dots at 8px that is 96px plus padding, one radius
        // more than the (3 * count - 1) radii the row actually spans.
        int width = (int) (getCount() * 3 * mRadius) + getPaddingLeft() + getPaddingRight();
        int height = (int) (2 * mRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getCount();
        // Centres are 3 radii apart, so the row of circles spans (3 * count - 1) radii.
        float x = (getWidth() - (3 * count - 1) * mRadius) / 2 + mRadius;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            mPaint.setColor(i == mCurrentPage ? Color.WHITE : 0x80FFFFFF);
            canvas.drawCircle(x + i * 3 * mRadius, y, mRadius, mPaint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        int count = getCount();
        // With no pages, the modulo is skipped to avoid dividing by zero.
        mCurrentPage = count == 0 ? 0 : position % count;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
