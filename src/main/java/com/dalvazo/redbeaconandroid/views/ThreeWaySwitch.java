/*
 * A horizontal three-position slider view: a rail with left, center and right stops, and a round
 * selector that the user can tap, drag or fling between them. onMeasure derives every stop, zone
 * boundary and radius from the measured size. onDraw paints the rail and the selector, with an
 * icon whose alpha fades with the selector's distance from the zone boundaries. A touch first
 * animates the selector toward the finger through timed MSG_ANIMATE messages, and drag tracking
 * starts only once it arrives. On release, the position and velocity pick the new state, which is
 * reported to the listener and then animated to its stop.
 */
package com.dalvazo.redbeaconandroid.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewParent;

import com.dalvazo.redbeaconandroid.R;

public class ThreeWaySwitch extends View {

    /**
     * Fraction of the width on each side of the center stop that still counts as center; for a
     * 400px width the center zone spans x 120 to 280.
     */
    private static final float CENTER_GRAVITY = 0.2f;
    /**
     * Release speed in density-independent pixels per second; initSelecterBar converts it to
     * pixels, and a release at or above it is handled as a fling.
     */
    private static final float MAXIMUM_MINOR_VELOCITY = 50;
    private static final int VELOCITY_UNITS = 1000;
    /**
     * State codes; updateCurrentState rejects anything outside -1..1, the range these three values
     * cover.
     */
    private static final int LEFT = 0;
    private static final int RIGHT = 1;
    private static final int CENTER = -1;
    /**
     * Integer division makes the frame interval 16 ms.
     */
    private static final int ANIMATION_FRAME_DURATION = 1000 / 60;
    private static final int MSG_ANIMATE = 2000;
    private int maximumVelocity;
    private int minHeight;

    private int paddingTop;
    private int paddingBottom;
    private int paddingLeft;
    private int paddingRight;
    private int currentState;

    private int leftStop;

    private int rightStop;

    /**
     * X coordinates that split the rail into left, center and right zones, both for choosing a
     * state and for fading the icons.
     */
    private int centerRightBoundry;
    private int centerLeftBoundry;

    private int railBottom;
    private int railTop;
    private int railSlotRadius;
    private int centerStop;
    private int selectorRadius;
    private int selectorTop;
    private int selectorBottom;
    /**
     * Bounding box of the selector circle; its centerX is the selector's current position, read by
     * drawing, animation and state choice.
     */
    private final Rect selector;
    private int vCenter;
    private long currentAnimationTime;
    /**
     * Pixels moved per frame, and also the tolerance within which an animation counts as arrived.
     */
    private int animationSpeed;
    private int animateTo;
    private boolean animating;
    /**
     * Whether the running animation starts drag tracking on arrival instead of snapping to the
     * target stop.
     */
    private boolean shouldTrack;
    private int stateBarColor;
    private int white;
    /**
     * True from the animation's arrival at the finger until the gesture ends or a new one begins;
     * velocityTracker is only obtained while this holds.
     */
    private boolean tracking;
    private VelocityTracker velocityTracker;
    private Paint paint;
    private final Drawable rightIcon;
    private final Drawable leftIcon;
    private final Drawable centerIcon;

    public ThreeWaySwitch(Context context) {
        super(context);
        // Runs before the remaining fields are set, since it needs only resources and the default
        // state.
        initSelecterBar();
        selector = new Rect();
        animationSpeed = 30;
        stateBarColor = this.getResources().getColor(R.color.light_grey);
        white = this.getResources().getColor(R.color.white);
        rightIcon = this.getResources().getDrawable(R.drawable.ic_check_green);
        leftIcon = this.getResources().getDrawable(R.drawable.ic_x);
        centerIcon = this.getResources().getDrawable(R.drawable.ic_arrows);
        paddingTop = 0;
        paddingBottom = 0;
        paddingLeft = 0;
        paddingRight = 0;
        minHeight = 30;
    }

    public ThreeWaySwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initSelecterBar();
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ThreeWaySwitch, defStyle, 0);
        int centerIconid = a.getResourceId(R.styleable.ThreeWaySwitch_centerIcon, 0);
        // An absent attribute yields id 0, so each icon falls back to a built-in drawable.
        if (centerIconid == 0) {
            centerIconid = R.drawable.ic_arrows;
        }
        int xIconid = a.getResourceId(R.styleable.ThreeWaySwitch_xMarkIcon, 0);
        if (xIconid == 0) {
            xIconid = R.drawable.ic_x;
        }
        int checkIconId = a.getResourceId(R.styleable.ThreeWaySwitch_checkMarkIcon, 0);
        if (checkIconId == 0) {
            checkIconId = R.drawable.ic_check_green;
        }
        selector = new Rect();
        minHeight = a.getDimensionPixelSize(R.styleable.ThreeWaySwitch_minHeight, 30);
        int padding = a.getDimensionPixelSize(R.styleable.ThreeWaySwitch_padding, 0);
        // A non-zero padding attribute overrides all four per-side attributes, which are read only
        // when it is zero or absent.
        if (padding == 0) {
            paddingTop = a.getDimensionPixelSize(R.styleable.ThreeWaySwitch_paddingTop, 0);
            paddingBottom = a.getDimensionPixelSize(R.styleable.ThreeWaySwitch_paddingBottom, 0);
            paddingRight = a.getDimensionPixelSize(R.styleable.ThreeWaySwitch_paddingRight, 0);
            paddingLeft = a.getDimensionPixelSize(R.styleable.ThreeWaySwitch_paddingLeft, 0);

        } else {
            paddingTop = padding;
            paddingBottom = padding;
            paddingRight = padding;
            paddingLeft = padding;
        }
        animationSpeed = a.getInteger(R.styleable.ThreeWaySwitch_animationSpeed, 30);
        stateBarColor = a.getColor(R.styleable.ThreeWaySwitch_stateBarColor, this.getResources().getColor(R.color.light_grey));
        rightIcon = this.getResources().getDrawable(checkIconId);
        leftIcon = this.getResources().getDrawable(xIconid);
        centerIcon = this.getResources().getDrawable(centerIconid);
        a.recycle();
    }

    public ThreeWaySwitch(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Returns the state code last committed; while a drag is in progress it does not follow the
     * finger.
     */
    public int getCurrentPosition() {
        return this.currentState;
    }

    /**
     * Sets the selector to the specified position
     */
    public void setPosition(int position) {
        if (position == CENTER) {
            this.currentState = CENTER;
        } else if (position == RIGHT) {
            this.currentState = RIGHT;
        } else {
            this.currentState = LEFT;
        }

        setSelectorPosition(this.currentState);
    }

    private void initSelecterBar() {
        currentState = CENTER;

        final float density = getResources().getDisplayMetrics().density;
        // Converts the fling threshold to pixels and rounds it; at density 2.0 this gives (int)
        // 100.5 = 100 px/s.
        maximumVelocity = (int) (MAXIMUM_MINOR_VELOCITY * density + 0.5f);

        tracking = false;
        shouldTrack = false;
        paint = new Paint();
        white = this.getResources().getColor(R.color.white);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Worked example: a 400x60 exact spec with padding 10 and minHeight 30 keeps h = 60 and
        // halfHeight = 30, and the width resolves to 400 because an exact spec wins.
        int height = Math.max(MeasureSpec.getSize(heightMeasureSpec), minHeight);
        int halfHeight = height / 2;

        // the padding is added on top of the measured size, within what the parent allows
        width = resolveSize(paddingRight + width + paddingLeft, widthMeasureSpec);
        // Vertical padding is added unconditionally, so the measured height is 80 in the example,
        // whatever the spec mode.
        height = paddingTop + height + paddingBottom;

        // Equals half the unpadded height (30 in the example), so the selector fills the height
        // inside the vertical padding.
        selectorRadius = (height - (paddingTop + paddingBottom)) / 2;

        centerStop = width / 2;

        // the stops sit on the round selector edge, inside the padding
        leftStop = selectorRadius + paddingLeft;

        // In the example leftStop = 40, rightStop = 360 and centerStop = 200, so the selector's
        // edge touches the padding at either end.
        rightStop = width - selectorRadius - paddingRight;

        int offset = (int) (width * CENTER_GRAVITY);

        centerLeftBoundry = centerStop - offset;

        centerRightBoundry = centerStop + offset;

        vCenter = paddingTop + halfHeight;

        // Rail half-thickness is a fifth of the selector radius: 6, giving railTop 34 and
        // railBottom 46 around vCenter 40.
        int railRadius = selectorRadius / 5;

        railTop = vCenter - railRadius;

        railBottom = vCenter + railRadius;

        selectorTop = paddingTop;
        selectorBottom = height - paddingBottom;
        railSlotRadius = selectorRadius / 2;

        // Moves the selector onto the freshly computed stops, so a resize or an earlier
        // setPosition lands on the right spot.
        setSelectorPosition(this.currentState);

        setMeasuredDimension(width, height);
    }

    /**
     * Jumps straight to the stop without animation or listener callback.
     */
    private void setSelectorPosition(int position) {

        this.currentState = position;
        if (position == CENTER) {
            this.moveSelector(centerStop);
        } else if (position == RIGHT) {
            this.moveSelector(rightStop);
        } else {
            this.moveSelector(leftStop);
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();
        paint.setColor(stateBarColor);

        paint.setStrokeWidth(0f);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        // Draw order matters: rail bar and slot circles first, then the selector on top, then the
        // icon over the selector.
        canvas.drawRect(leftStop, railTop, rightStop, railBottom, paint);

        canvas.drawCircle(leftStop, vCenter, railSlotRadius, paint);
        canvas.drawCircle(centerStop, vCenter, railSlotRadius, paint);
        canvas.drawCircle(rightStop, vCenter, railSlotRadius, paint);

        if (this.selector != null) {
            // The white circle is 2px smaller than the outer one, leaving a 2px ring in
            // stateBarColor.
            canvas.drawCircle(selector.centerX(), vCenter, selectorRadius, paint);
            paint.setColor(white);
            canvas.drawCircle(selector.centerX(), vCenter, selectorRadius - 2, paint);
            Drawable overlay = getOverlay(selector);
            overlay.draw(canvas);
        }
        canvas.restore();
    }

    /**
     * Alpha is linear in distance. In the example, a selector at x 300 lies 20 of the 80px between
     * boundary 280 and rightStop 360, so the check icon gets 63. At 360 it gets 255.
     */
    private Drawable getOverlay(Rect bounds) {
        Drawable foregroundIcon;
        int centerX = bounds.centerX();

        // We should calculate the alpha of the icons to add a nice fade when draging the state bar
        if (centerX > centerRightBoundry) {
            foregroundIcon = rightIcon;
            float distance = Math.abs(centerRightBoundry - centerX);
            int totalDistance = rightStop - centerRightBoundry;
            foregroundIcon.setAlpha(getAlpha(distance, totalDistance));
        } else if (centerX < centerLeftBoundry) {
            foregroundIcon = leftIcon;
            float distance = Math.abs(centerLeftBoundry - centerX);
            int totalDistance = centerLeftBoundry - leftStop;
            foregroundIcon.setAlpha(getAlpha(distance, totalDistance));
        } else {
            foregroundIcon = centerIcon;
            float distance = Math.abs(centerStop - centerX);
            int totalDistance = centerStop - centerLeftBoundry;
            // The center icon is inverted: fully opaque at centerStop and transparent at either
            // boundary.
            foregroundIcon.setAlpha(255 - getAlpha(distance, totalDistance));
        }
        // The icon is stretched to the selector's bounding box.
        foregroundIcon.setBounds(bounds);
        return foregroundIcon;
    }

    private int getAlpha(float distance, int totalDistance) {
        // Float division, then truncation toward zero.
        return (int) ((distance / totalDistance) * 255);
    }

    /**
     * Called on every release, so the listener fires even when the state is unchanged.
     */
    private void updateCurrentState(int state) {
        if (state > 1 || state < -1)
            throw new IllegalArgumentException("Three way switch state must be1 , 0 , -1. Thus it cannot be " + state);
        currentState = state;
        if (listener != null) {
            listener.onStateChange(currentState);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                final int x = (int) event.getX();
                if (tracking) {
                    // Recycles the tracker left from an unfinished gesture before a new one
                    // starts.
                    stopTracking();
                }
                stopAnimation();
                // Animates toward the finger with tracking enabled on arrival, so dragging only
                // begins once the selector reaches the touch point.
                animateTo(x, true);
                break;
            }

            case MotionEvent.ACTION_MOVE:
                // Moves arriving before the animation reaches the finger are ignored, and the
                // selector keeps animating.
                if (tracking) { // In case the parent didn't intercept the event,
                    // we might still need to track.
                    trackTouchEvent(event);
                    attemptClaimDrag();
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                finishMotion(event);
                break;

        }
        return true;
    }

    /**
     * Stops a scrolling parent from taking over the horizontal drag for the rest of the gesture.
     */
    private void attemptClaimDrag() {
        final ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * On a quick tap the up event arrives before tracking starts, so the selector goes to the zone
     * containing the tap. After a drag, the velocity decides between a fling and the closest zone.
     */
    private void finishMotion(MotionEvent event) {
        stopAnimation();
        int x = (int) event.getX();
        if (tracking) {
            // Adds the release event so the computed velocity includes the final movement.
            velocityTracker.addMovement(event);
            velocityTracker.computeCurrentVelocity(VELOCITY_UNITS);
            float vel = velocityTracker.getXVelocity();
            if (hasMaxVelocity(Math.abs(vel))) {
                animateFling(x, vel);
            } else {
                animateToClosestState(x);
            }
            stopTracking();
        } else {
            animateToClosestState(x);
        }

    }

    private boolean hasMaxVelocity(float vel) {
        return velocityTracker != null && vel >= maximumVelocity;
    }

    /**
     * The state is committed and reported before the animation starts, so the listener sees the
     * destination right away.
     */
    private void animateFling(int x, float vel) {
        updateCurrentState(getFlingState(x, vel));
        animateTo(getTargetPosition(), false);
    }

    private void animateToClosestState(int x) {
        updateCurrentState(getClosestState(x));
        animateTo(getTargetPosition(), false);
    }

    /**
     * A fling only reaches a side stop when released inside that side's zone. In the example, a
     * rightward fling released at x 300 gives RIGHT; released at x 100 it gives CENTER.
     */
    private int getFlingState(int x, float vel) {
        boolean movingRight = vel >= 0;
        if (movingRight) {
            return x >= centerRightBoundry ? RIGHT : CENTER;
        } else {
            return x <= centerLeftBoundry ? LEFT : CENTER;
        }
    }

    private int getClosestState(int x) {
        // In the example, x 100 gives LEFT, x 200 gives CENTER and x 300 gives RIGHT; x exactly on
        // a boundary counts as CENTER.
        return x < centerLeftBoundry ? LEFT : x > centerRightBoundry ? RIGHT : CENTER;
    }

    private void moveSelector(int x) {
        int left = x - selectorRadius;
        int right = x + selectorRadius;
        // Invalidates both the old and new bounds so the previous selector image is erased and the
        // new one drawn.
        invalidate(selector);
        selector.set(left, selectorTop, right, selectorBottom);
        invalidate(selector);
    }

    private void prepareTracking() {
        // Drops any pending frame so no animation fights the drag.
        mHandler.removeMessages(MSG_ANIMATE);
        tracking = true;
        velocityTracker = VelocityTracker.obtain();
    }

    private void stopTracking() {
        tracking = false;
        velocityTracker.recycle();

    }

    private void trackTouchEvent(MotionEvent event) {
        velocityTracker.addMovement(event);
        // The selector stays on the rail, between the two outer stops.
        int x = Math.max(leftStop, Math.min(rightStop, (int) event.getX()));
        moveSelector(x);
    }

    private void animateTo(int x, boolean tracking) {
        shouldTrack = tracking;
        long now = SystemClock.uptimeMillis();
        // The first frame runs one interval from now; earlier pending frames are removed so only
        // one animation chain exists.
        currentAnimationTime = now + ANIMATION_FRAME_DURATION;
        animating = true;
        animateTo = x;
        mHandler.removeMessages(MSG_ANIMATE);
        Message m = mHandler.obtainMessage(MSG_ANIMATE);
        mHandler.sendMessageAtTime(m, currentAnimationTime);
    }

    private void stopAnimation() {
        mHandler.removeMessages(MSG_ANIMATE);
        animating = false;
    }

    /**
     * Example: from 200 toward 360 at speed 30, frames land at 230, 260, 290, 320 and 350. At 350,
     * which is within 30 of 360, the animation stops and the selector snaps to its stop unless
     * tracking should begin.
     */
    private void doAnimation() {
        if (animating) {
            final int x = incrementAnimation();
            if (aprox(x, animateTo, animationSpeed)) {
                stopAnimation();
                if (shouldTrack) {
                    prepareTracking();
                } else {
                    moveSelector(getTargetPosition());
                }
            } else {
                // The next frame is scheduled from the previous scheduled time, not from now, so
                // handler delays don't stretch the frame cadence.
                currentAnimationTime += ANIMATION_FRAME_DURATION;
                Message m = mHandler.obtainMessage(MSG_ANIMATE);
                mHandler.sendMessageAtTime(m, currentAnimationTime);
            }
        }

    }

    private int incrementAnimation() {
        float x = selector.centerX();
        // When x equals the target it steps left, but aprox already counts that frame as arrived.
        boolean movingRight = x < animateTo;
        int direction = movingRight ? 1 : -1;
        x += direction * animationSpeed;
        int xi = (int) (x);
        moveSelector(xi);
        return xi;
    }

    private boolean aprox(int x, int animateTo, int animationSpeed) {
        // Inclusive on both ends, so the selector counts as arrived anywhere within animationSpeed
        // of the target.
        return x <= (animateTo + animationSpeed) && x >= animateTo - animationSpeed;
    }

    private int getTargetPosition() {
        // Maps the state code to its stop; any unexpected code falls through to leftStop.
        switch (currentState) {
            case CENTER:
                return centerStop;
            case RIGHT:
                return rightStop;
            case LEFT:
            default:
                return leftStop;
        }

    }

    /**
     * Created by the no-argument Handler constructor, so it runs doAnimation on the looper of the
     * thread that constructs the view.
     */
    private final Handler mHandler = new SlidingHandler();
    private StateChangeListener listener;

    private class SlidingHandler extends Handler {

        @Override
        public void handleMessage(Message m) {
            switch (m.what) {
                case MSG_ANIMATE:
                    doAnimation();
                    break;

            }
        }
    }

    /**
     * Receives the state code: LEFT 0, RIGHT 1 or CENTER -1.
     */
    public interface StateChangeListener {
        public void onStateChange(int state);
    }

    public void setStateChangeListener(StateChangeListener listener) {
        this.listener = listener;
    }

}
