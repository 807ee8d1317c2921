package com.dalvazo.redbeaconandroid.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dalvazo.redbeaconandroid.R;

import java.text.DecimalFormat;

/**
 * Plots a lognormal price density as a filled curve and shades the part between the first and
 * third highlight prices. It also puts dots on the three highlight prices and shows a draggable
 * cursor that reads out the price under it.
 */
public class PriceEstimatorView extends View {
    private static final int STROKE_COLOR_HIGHLIGHT = R.color.price_estimator_highlight;
    private static final int STROKE_COLOR = R.color.price_esimator_red;
    private static final int DOT_COLOR = R.color.price_estimator_dots;
    private static final float STROKE_WIDTH = 1;
    private static final int RADIUS = 3;
    private static final int CURSOR_HIT_BOX_RADIUS = 25;
    private static final int CURSOR_STOP_MARGIN = 30;

    private final Handler mHandler;

    private final int mLargeText;
    private final int mMediumText;

    private int mPaddingBottom;
    private int mPaddingTop;
    private int mPaddingRight;
    private int mPaddingLeft;

    /**
     * These start at the margin, but every drawPriceLine call sets both to half the price label's
     * width plus 5, so a drag can never push the label past either edge.
     */
    private double mLeftCursorStop = CURSOR_STOP_MARGIN;
    private double mRightCursorStop = CURSOR_STOP_MARGIN;

    private boolean mIsTracking;
    private int mCursorHeight;

    private int mGraphBaseLine; // In Y, the base line of the graph.
    private int mLabelBaseLine; // In Y, the base line of the labels.

    private double[] mAdjustedHighlightRegionX; // where the average region resides in the graphview
    private double mCursorXPosition; // The x location of the cursor
    private boolean mCanAnimate;


    private Point[] mCurvePoints; // the points that make up the line drawn the sampler

    // time parameter of the wiggle animation
    private double mAnimationTime = 0;

    // figure out the dpi of the phone, this is used for screen resolution normalization
    private final Float dpi = getResources().getDisplayMetrics().density;

    /**
     * define the height and width of the graph.
     */
    private int mGraphWidth;
    private int mGraphHeight;

    // determined by Log normal formula
    private double mGraphMu;
    private double mGraphSigma;

    private int outerRadius, innerRadius;

    // pricepoints to show on the line
    private double[] mHighlightPoints;
    private boolean firstTime = true;

    public PriceEstimatorView(Context context, double mu, double sigma, double[] priceHighlights) {
        super(context);
        init(mu, sigma, priceHighlights);
        mHandler = new Handler();
        mLargeText = getResources().getDimensionPixelSize(R.dimen.text_large);
        mMediumText = getResources().getDimensionPixelSize(R.dimen.text_medium);
        mPaddingBottom = getResources().getDimensionPixelSize(R.dimen.padding_small);
        mPaddingTop = getResources().getDimensionPixelSize(R.dimen.padding_small);
        mPaddingRight = getResources().getDimensionPixelSize(R.dimen.padding_small);
        mPaddingLeft = getResources().getDimensionPixelSize(R.dimen.padding_small);
    }

    public PriceEstimatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Default values
        init(5, 1, new double[]{100, 200, 300});
        mHandler = new Handler();
        mLargeText = getResources().getDimensionPixelSize(R.dimen.text_large);
        mMediumText = getResources().getDimensionPixelSize(R.dimen.text_medium);

        // A nonzero padding attribute is one padding for all four sides. Otherwise each side is
        // read from its own attribute.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PriceEstimator, defStyle, 0);
        int padding = a.getDimensionPixelSize(R.styleable.PriceEstimator_padding, 0);
        if (padding == 0) {
            mPaddingTop = a.getDimensionPixelSize(R.styleable.PriceEstimator_paddingTop, 0);
            mPaddingBottom = a.getDimensionPixelSize(R.styleable.PriceEstimator_paddingBottom, 0);
            mPaddingRight = a.getDimensionPixelSize(R.styleable.PriceEstimator_paddingRight, 0);
            mPaddingLeft = a.getDimensionPixelSize(R.styleable.PriceEstimator_paddingLeft, 0);
        } else {
            mPaddingTop = padding;
            mPaddingBottom = padding;
            mPaddingRight = padding;
            mPaddingLeft = padding;
        }
        a.recycle();
    }

    public PriceEstimatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * onMeasure reads indexes 0 to 2 of priceHighlights, so it must hold at least three prices, in
     * ascending order for the shaded region to make sense.
     */
    private void init(double mu, double sigma, double[] priceHighlights) {
        // the region has only three points
        mAdjustedHighlightRegionX = new double[3];

        mGraphMu = mu;
        mGraphSigma = sigma;
        mHighlightPoints = priceHighlights;
        mIsTracking = false;
        mCursorXPosition = -1;
        mCanAnimate = true;
    }

    /**
     * This function is used to set the pricepoints of this view
     *
     * @param mu                  mu of the lognormal distribution
     * @param sigma               sigma of the lognormal distribution
     * @param priceHighlights     price points of the lognormal distribution
     * @param shouldAnimateWiggle whether the cursor wiggle animation may run
     */
    public void setPoints(double mu, double sigma, double[] priceHighlights, boolean shouldAnimateWiggle) {
        // Only stores the values. The window, the pixel positions and the curve points are rebuilt
        // in onMeasure, so the change shows after the next measure pass.
        mCanAnimate = shouldAnimateWiggle;
        mGraphMu = mu;
        mGraphSigma = sigma;
        mHighlightPoints = priceHighlights;

    }

    /**
     * One animation tick. onDraw posts this again while mCanAnimate is true, so the loop runs
     * until getNextXPosForSpringMechanics clears it.
     */
    private Runnable mAnimationRunnable = new Runnable() {
        @Override
        public void run() {
            mCursorXPosition = (float) getNextXPosForSpringMechanics();
            // Redraw with the new cursor position
            invalidate();
        }
    };

    /**
     * Calculates the next X location of the cursor for the damped spring wiggle animation.
     */
    private double getNextXPosForSpringMechanics() {
        // Time advances by π/30 per tick and the animation ends once it passes 2π, which is about
        // 61 ticks, or roughly 2 s at 33 ms. The amplitude decays as e^(-0.5t) and falls to e^(-π)
        // ≈ 4% of the push at the end. sin(πt) has a period of 2, so the cursor swings about three
        // times.
        final double K = 0.5;
        final double timeIncorment = Math.PI / 30;
        final double animateDistance = Math.PI * 2.0f;


        // these values are used to calculate the amplitude of the sinusodal wave.
        // the amplitude is determined by the initial push size and decays with time
        double result = 0;
        // mGraphWidth / 6 is integer division, done before the dpi scaling. With a width of 600
        // and dpi 2 the first push is 200 px.
        double initialPushHeight = mGraphWidth / 6 * dpi; // initial pushing height
        double mainFreq = Math.PI;
        double currentAmplitude = initialPushHeight * Math.pow(Math.E, (-K) * mAnimationTime);

        double x = mAdjustedHighlightRegionX[1];

        //y(x) = x - A(t) * sin(ωt), A(t) is the amplitude at time t
        result = x - currentAmplitude * Math.sin(mainFreq * mAnimationTime);

        // On finishing, the time resets and firstTime is set so the next run starts after the 200
        // ms delay again. The cursor lands exactly on the middle highlight.
        if (mAnimationTime <= animateDistance) {
            mAnimationTime += timeIncorment;
        } else {
            mAnimationTime = 0;
            mCanAnimate = false;
            firstTime = true;
            result = x;
        }
        return result;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // figure out the length and width
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        this.mGraphWidth = width - mPaddingLeft - mPaddingRight;

        // Layout from top to bottom: a cursor box as tall as the large text plus 15 plus the top
        // padding, then the graph, then one line of medium text for the labels. The 20 px gap
        // keeps the curve's peak below the cursor box.
        mCursorHeight = mLargeText + 15 + mPaddingTop;
        mLabelBaseLine = height - mPaddingBottom;
        mGraphBaseLine = mLabelBaseLine - mMediumText;
        mGraphHeight = mGraphBaseLine - mCursorHeight - 20;

        // adjustedhighlightRegionX this is the light red shaded area
        amps = setTheWindow(mHighlightPoints);
        // Price to pixel: x = price * xamp + left padding. With a graph width of 600 and xmax 300,
        // xamp is 2, so a price of 100 lands 200 px right of the padding.
        mAdjustedHighlightRegionX[0] = mHighlightPoints[0] * amps[0] + mPaddingLeft;
        mAdjustedHighlightRegionX[1] = mHighlightPoints[1] * amps[0] + mPaddingLeft;
        mAdjustedHighlightRegionX[2] = mHighlightPoints[2] * amps[0] + mPaddingLeft;

        // Every measure pass puts the cursor back on the middle highlight, dropping any dragged
        // position.
        mCursorXPosition = mAdjustedHighlightRegionX[1];
        // The int cast truncates xmax, giving one curve sample per whole price from 0 to xmax - 1.
        mCurvePoints = getPoints((int) amps[2], mGraphMu, mGraphSigma);

        // Keep the dots of the line the same dpi for all screen sizes
        outerRadius = (int) (5 * dpi);
        innerRadius = (int) (RADIUS * dpi);

        setMeasuredDimension(width, height);
    }

    /**
     * this function needs to have two functions:
     * 1. draw the entire samper function
     * 2. if mouse cursor occurs, draw that particular line in the sampler Dristribution.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();

        //draw the main curve
        drawCurve(canvas);

        //draw the highlight curve
        drawHighlightPath(canvas);

        //draw the little circles
        drawDots(canvas);

        //draw the low avg and high text
        drawLabels(canvas);

        //draw the price line
        drawPriceLine(canvas, mCursorXPosition);

        canvas.restore();
        // The first frame waits 200 ms and later frames wait 33 ms, about 30 per second. Each draw
        // posts one more tick for as long as mCanAnimate stays true, in place of any still pending.
        if (mCanAnimate) {
            mHandler.removeCallbacks(mAnimationRunnable);
            if (firstTime) {
                mHandler.postDelayed(mAnimationRunnable, 200);
                firstTime = false;
            } else {
                mHandler.postDelayed(mAnimationRunnable, 33);
            }
        }
    }

    /**
     * This method is called to start the wiggle animation
     */
    public void startWiggleAnimation() {
        mCanAnimate = true;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A touch stops the wiggle. Dragging starts only if the tap falls within 25 raw
                // pixels of the cursor.
                mCanAnimate = false;
                //if cursor is within the cursor's hit box, begin tracking
                final int tapX = (int) event.getX();
                if (tapX > (mCursorXPosition - CURSOR_HIT_BOX_RADIUS) && tapX < (mCursorXPosition + CURSOR_HIT_BOX_RADIUS)) {
                    mIsTracking = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves outside the stops are dropped, which keeps the centered price label fully
                // inside the view.
                if (mIsTracking && event.getX() < (getWidth() - mRightCursorStop) && event.getX() > mLeftCursorStop) {
                    mCursorXPosition = event.getX();
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mIsTracking = false;
                break;
        }
        // Always consuming the event keeps the MOVE and UP events coming after DOWN.
        return true;
    }

    private void drawPriceLine(Canvas canvas, double pointx) {
        Path path = new Path();

        // create a new paint for the points to be drawn
        Paint paint = new Paint();
        paint.setColor(getResources().getColor(DOT_COLOR));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.STROKE);

        double point_x1 = pointx;
        // Pixel back to price, the inverse of the mapping in onMeasure. With xamp 2 and padding
        // 10, pixel 210 gives price 100.
        double point_x = (pointx - mPaddingLeft) / amps[0];
        double point_y = lognormalPdf(point_x, mGraphMu, mGraphSigma);

        // Draw the price String - this is done first so we can fit the lines around it
        Paint p = new Paint();
        p.setColor(Color.BLACK);
        p.setTextSize(mLargeText);
        p.setAntiAlias(true);
        p.setTypeface(Typeface.MONOSPACE);
        DecimalFormat format = new DecimalFormat("#,###");

        // The price is rounded to a whole number and grouped by thousands, so 1234.6 shows as
        // "$1,235".
        long price = Math.round(point_x);
        String priceString = "$" + format.format(price);
        float stringWidth = p.measureText(priceString);
        canvas.drawText(priceString, (float) point_x1 - stringWidth / 2, mCursorHeight - 10, p);


        // Draw the square cursor above the graph
        final Paint pac = new Paint();
        pac.setStrokeWidth(1);
        pac.setColor(Color.WHITE);

        float adjustedStringWidth = stringWidth / 2 + 5;
        // The stops follow the width of the current label, so a longer price moves them inward.
        mLeftCursorStop = mRightCursorStop = adjustedStringWidth;


        // A stroked stem runs up from the graph baseline to the cursor box, and the box outline is
        // then traced around the label drawn above.
        path.moveTo((float) point_x1, (float) mGraphBaseLine);
        path.lineTo((float) point_x1, (float) mCursorHeight);
        path.lineTo((float) point_x1 - adjustedStringWidth, (float) mCursorHeight);
        path.lineTo((float) point_x1 - adjustedStringWidth, (float) mPaddingTop);
        path.lineTo((float) point_x1 + adjustedStringWidth, (float) mPaddingTop);
        path.lineTo((float) point_x1 + adjustedStringWidth, (float) mCursorHeight);
        path.lineTo((float) point_x1, (float) mCursorHeight);
        canvas.drawPath(path, paint);


        // Draw the circle
        float point_x_circle = (float) point_x1;
        // Density to pixel: y = baseline - pdf * yamp, because canvas y grows downward.
        float point_y_circle = (float) (mGraphBaseLine - point_y * amps[1]);

        // A white disc with a smaller colored disc on top gives a ring around the dot.
        canvas.drawCircle(point_x_circle, point_y_circle, outerRadius, pac);
        canvas.drawCircle(point_x_circle, point_y_circle, innerRadius, paint);
    }

    private void drawLabels(Canvas canvas) {
        Paint p = new Paint();
        p.setColor(Color.BLACK);
        p.setTextSize(mMediumText);
        p.setAntiAlias(true);
        p.setTypeface(Typeface.MONOSPACE);
        canvas.drawText("Low", mPaddingLeft, (float) mLabelBaseLine, p);

        float point_x1 = (float) mAdjustedHighlightRegionX[0];
        float point_x2 = (float) mAdjustedHighlightRegionX[2];
        // With x0 = 100 and x2 = 300 this gives (70 + 90) / 2 = 80.
        float avgWidth = (0.7f * point_x1 + 0.3f * point_x2) / 2;

        canvas.drawText("Average", avgWidth + 5, (float) mLabelBaseLine, p);

        canvas.drawText("High", (float) mAdjustedHighlightRegionX[2] + 5, (float) mLabelBaseLine, p);
    }

    private void drawDots(Canvas canvas) {

        // create a new paint for the points to be drawn
        Paint pointPaint = new Paint();
        pointPaint.setStrokeWidth(1);
        pointPaint.setColor(getResources().getColor(DOT_COLOR));

        final Paint pac = new Paint();
        pac.setStrokeWidth(1);
        pac.setColor(Color.WHITE);
        // plot the points
        for (int i = 0; i < mAdjustedHighlightRegionX.length; i++) {
            float point_x = (float) mAdjustedHighlightRegionX[i];
            // Each dot is placed on the curve at its own highlight price, using the same mapping
            // as the curve.
            float point_y = (float) (mGraphBaseLine - lognormalPdf(mHighlightPoints[i], mGraphMu, mGraphSigma) * amps[1]);
            canvas.drawCircle(point_x, point_y, outerRadius, pac);
            canvas.drawCircle(point_x, point_y, innerRadius, pointPaint);
        }
    }

    /**
     * Fills the closed area under the curve down to the graph baseline. Sampling starts at index 1
     * because the pdf at price 0 is 0/0, which is NaN.
     */
    private void drawCurve(Canvas canvas) {
        Path path = new Path();

        // create a new paint for the line
        Paint pathPaint = new Paint();
        pathPaint.setColor(getResources().getColor(STROKE_COLOR));
        pathPaint.setStrokeWidth(STROKE_WIDTH);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
        // Rounds the joins between the short line segments so the curve looks smooth.
        pathPaint.setPathEffect(new CornerPathEffect(10));
        pathPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        pathPaint.setAntiAlias(true);

        // move to where the start
        path.moveTo(mPaddingLeft, mGraphBaseLine);

        //connect the dots
        for (int i = 1; i < mCurvePoints.length; i++) {
            // get the next point
            float point_x = (float) mCurvePoints[i].x;
            float point_y = (float) (mGraphBaseLine - mCurvePoints[i].y); // because the y is drawn from top to bottom

            path.lineTo(point_x, point_y);
        }

        // move to where the end
        path.lineTo((float) mCurvePoints[mCurvePoints.length - 1].x, mGraphBaseLine);
        path.lineTo(mPaddingLeft, mGraphBaseLine);

        // plot the curve
        canvas.drawPath(path, pathPaint);
    }

    /**
     * Fills under the curve only for samples whose x lies between the first and third highlight.
     * The fill closes the path back to its start at the first highlight.
     */
    private void drawHighlightPath(Canvas canvas) {
        Path path = new Path();

        // create a new paint for the points to be drawn
        Paint pointPaint = new Paint();
        pointPaint.setColor(getResources().getColor(STROKE_COLOR_HIGHLIGHT));
        pointPaint.setStrokeWidth(STROKE_WIDTH);
        pointPaint.setStrokeCap(Paint.Cap.ROUND);
        pointPaint.setStrokeJoin(Paint.Join.ROUND);
        pointPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        // move to where the start of the good average
        path.moveTo((float) mAdjustedHighlightRegionX[0], mGraphBaseLine);

        // connect a path between the avg and high
        for (int i = 1; i < mCurvePoints.length; i++) {
            // get the next point
            float point_x = (float) mCurvePoints[i].x;
            float point_y = (float) (mGraphBaseLine - mCurvePoints[i].y); // because the y is drawn from top to bottom
            if (point_x < mAdjustedHighlightRegionX[0] || point_x > mAdjustedHighlightRegionX[2])
                continue;
            path.lineTo(point_x, point_y);
        }

        // move to where the end
        path.lineTo((float) mAdjustedHighlightRegionX[2], mGraphBaseLine);
        path.lineTo((float) mAdjustedHighlightRegionX[1], mGraphBaseLine);

        // plot the curve
        canvas.drawPath(path, pointPaint);

    }

    /**
     * Chooses the price range and the scale factors. xmax is 300, or 1.3 times the highest
     * highlight if that is larger, which leaves 30% room past High. A high of 400 gives a range of
     * 520. Returns {xamp, yamp, xmax, ymax}.
     */
    private double[] setTheWindow(double[] highlight_points) {
        double xmax = 300;

        // Find the maximum value of Y
        double ymax = 0;

        if (highlight_points[2] * 1.3 > xmax)
            xmax = highlight_points[2] * 1.3f;

        // Scans whole prices only. The NaN at price 0 never wins the comparison, so the peak comes
        // from prices 1 and up.
        for (int i = 0; i < xmax; i++) {
            double y = lognormalPdf(i, mGraphMu, mGraphSigma);
            if (ymax < y) {
                ymax = y;
            }
        }

        // return the stretch factor
        double xamp = mGraphWidth / xmax;
        double yamp = mGraphHeight / ymax;

        double[] amps = {xamp, yamp, xmax, ymax};
        return amps;
    }

    private double[] amps;

    private Point[] getPoints(int xmax, double mu, double sigma) {
        // One sample per whole price. The y value at index 0 is NaN, and drawing skips it.
        double[] xs = new double[xmax];

        // generate x data from 0 to xmax - 1
        for (int i = 0; i < xs.length; i++) {
            xs[i] = i;
        }

        Point[] points = new Point[xs.length];

        // get the stretch factor and translate the shape
        for (int i = 0; i < xs.length; i++) {
            double x = xs[i] * amps[0] + mPaddingLeft;
            double y = lognormalPdf(xs[i], mGraphMu, mGraphSigma) * amps[1];
            points[i] = new Point(x, y);
        }
        return points;
    }

    /**
     * This function provides the PDF for a lognormal distribution
     *
     * @param x     cost/price
     * @param mu    mu of the lognormal distribution
     * @param sigma sigma of the lognormal distribution
     * @return f[x] probabilty the value of the lognormal distribution,given mu and sigma
     */
    private double lognormalPdf(double x, double mu, double sigma) {
        // f(x) = exp(-(ln x - mu)^2 / 2σ²) / (x σ √(2π)), where π * 2σ² under the root supplies
        // the σ√(2π). It gives NaN for x of 0 or below.
        double lnxm = Math.log(x) - mu;
        double s2 = 2 * sigma * sigma;
        return Math.exp(-(lnxm * lnxm) / s2) / (x * Math.sqrt(Math.PI * s2));
    }

    // this class is used to store the x,y cor in a point
    private class Point {
        private double x;
        private double y;

        public Point(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }
}
