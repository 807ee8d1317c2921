/*
 * Lays out child views as square slots in a single row and draws a prompt or numbered placeholders
 * behind them. onMeasure splits the width, minus a reserved button width, into five equal slots
 * and works out where the text goes. onLayout then places child i in slot i, and onDraw fills the
 * slots that have no child. Both of them read the values that onMeasure sets, so a measure pass
 * has to run first.
 */
package com.dalvazo.redbeaconandroid.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.dalvazo.redbeaconandroid.R;

public class SelectedProsLayout extends ViewGroup {
    public static final int SELECTABLE_PRO_COUNT = 5;
    public final static int TEXT_SIZE = 30;
    public final static int BUTTON_WIDTH = 120;
    private final static int INDEX_BG_PADDING = 5;

    private final Paint mTextPaint = new Paint();
    private final Paint mBgPaint = new Paint();

    private float mButtonWidth;
    private int mIndexBgPadding;
    private String mEmptyText = "Select 2-5 pros";
    private float mEmptyTextStartX;
    private float mEmptyTextStartY;
    private int mItemWidth;
    private RectF mIndexBgRect = new RectF();
    private Rect mItemRect = new Rect();
    private int mCornerRadius;
    private int mTinyPadding;

    public SelectedProsLayout(Context context) {
        super(context);
        // A ViewGroup skips onDraw by default, so without this neither the empty prompt nor the
        // placeholders would appear.
        setWillNotDraw(false);
        initPaints(context);
    }

    public SelectedProsLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        initPaints(context);
    }

    public SelectedProsLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initPaints(Context context) {
        mTextPaint.setColor(Color.GRAY);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        // The size is scaled by scaledDensity, so the text follows the user's font scale as well
        // as screen density.
        mTextPaint.setTextSize(spToPixles(context, TEXT_SIZE));
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTypeface(Typeface.SANS_SERIF);
        mBgPaint.setColor(Color.LTGRAY);
        mButtonWidth = dpToPixles(context, BUTTON_WIDTH);
        mIndexBgPadding = (int) spToPixles(context, INDEX_BG_PADDING);
    }

    public float spToPixles(Context context, int sp) {
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        return scaledDensity * sp;
    }

    public float dpToPixles(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return density * dp;
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Example: a width of 1080 at density 3 reserves 360 px for the button, leaving (1080 -
        // 360) / 5 = 144 px per slot.
        this.mItemWidth = (int) ((width - mButtonWidth) / SELECTABLE_PRO_COUNT);

        Resources res = getResources();
        mCornerRadius = res.getDimensionPixelSize(R.dimen.corner_radius);
        mTinyPadding = res.getDimensionPixelSize(R.dimen.padding_tiny);
        measureText(width, height);
        // Each child fills its square slot.
        int slot = MeasureSpec.makeMeasureSpec(Math.max(0, mItemWidth), MeasureSpec.EXACTLY);
        // Both dimensions get the same spec, so children are measured as squares. The max guards
        // against a negative size when the width is smaller than the button width.
        measureChildren(slot, slot);

        setMeasuredDimension(width, height);
    }

    /**
     * Only the left edge is inset, because right works out to mItemWidth * (index + 1). The rect
     * is (mItemWidth - padding) wide and tall, centered on the view's current height. Example:
     * width 144, padding 15, index 2 gives left 303, right 432, height 129.
     */
    private void measureBgRect(int index, RectF rect) {
        int left = mItemWidth * index + mIndexBgPadding;
        int right = mItemWidth + left - mIndexBgPadding;
        // getHeight() is used rather than the measured height, so this is only meaningful after
        // layout.
        int centerY = getHeight() / 2;
        int top = centerY - (mItemWidth - mIndexBgPadding) / 2;
        int bottom = centerY + (mItemWidth - mIndexBgPadding) / 2;
        rect.set(left, top, right, bottom);
    }

    /**
     * This is the full square slot for the index, vertically centered. Integer halving makes the
     * height one less than mItemWidth when the width is odd.
     */
    private void measureItemRect(int index, Rect rect) {
        int left = mItemWidth * index;
        int right = left + mItemWidth;
        int centerY = getHeight() / 2;
        int top = centerY - mItemWidth / 2;
        int bottom = centerY + mItemWidth / 2;
        rect.set(left, top, right, bottom);
    }

    private void measureText(int width, int height) {
        Rect bounds = new Rect();
        mTextPaint.getTextBounds(mEmptyText, 0, mEmptyText.length(), bounds);
        this.mEmptyTextStartX = (width / 2);
        int textHeight = bounds.bottom - bounds.top;
        // Centered horizontally by the CENTER text alignment, and vertically by integer math (the
        // baseline half the text height below the middle), nudged down by the tiny padding.
        this.mEmptyTextStartY = ((height + textHeight) / 2 + mTinyPadding);
    }

    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        int childCount = getChildCount();
        if (childCount <= 0) {
            return;
        }
        // Children are placed strictly by child index, so removing a child shifts every later
        // child one slot left.
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            measureItemRect(i, mItemRect);
            child.layout(mItemRect.left, mItemRect.top, mItemRect.right, mItemRect.bottom);
        }
    }

    public void onDraw(Canvas c) {
        int count = getChildCount();
        // Draw text when there are no avatars.
        if (count == 0) {
            c.drawText(mEmptyText, mEmptyTextStartX, mEmptyTextStartY, mTextPaint);
        } else {
            // Draw the placeholdings for avatars
            for (int i = count; i < SELECTABLE_PRO_COUNT; i++) {
                // Placeholders only cover the unfilled slots and are numbered from one. With two
                // children, slots 2, 3 and 4 show 3, 4 and 5. The digits reuse the prompt's
                // baseline.
                measureBgRect(i, mIndexBgRect);
                c.drawRoundRect(mIndexBgRect, mCornerRadius, mCornerRadius, mBgPaint);
                c.drawText(String.valueOf(i + 1), mIndexBgRect.centerX(), mEmptyTextStartY,
                        mTextPaint);
            }
        }
    }

    /**
     * Returns the same left edge that measureItemRect gives slot index, in this view's
     * coordinates.
     */
    public int getStartX(int index) {
        return mItemWidth * index;
    }
}
