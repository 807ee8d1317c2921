package com.dalvazo.base.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * A network image with an optional drawable, such as a play icon, drawn centred over it.
 */
public class OverlayNetworkImageView extends NetworkImageView {

    private Drawable mForeground;

    public OverlayNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 0 removes the drawable.
     */
    public void setForegroundDrawable(int drawableResId) {
        mForeground = drawableResId == 0 ? null : ContextCompat.getDrawable(getContext(), drawableResId);
        invalidate();
    }

    /**
     * Opacity of the image only, from 0 (clear) to 1000 (opaque), so the foreground stays fully
     * visible over a faded image. For example 40 leaves the image at 4%. setImageAlpha calls this
     * method, so the platform's own is called directly.
     */
    @Override
    public void setAlpha(int alpha) {
        super.setAlpha(alpha * 255 / 1000);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mForeground != null) {
            // A drawable without its own size, such as a plain shape, takes half the view.
            int width = mForeground.getIntrinsicWidth() > 0 ? mForeground.getIntrinsicWidth() : getWidth() / 2;
            int height = mForeground.getIntrinsicHeight() > 0 ? mForeground.getIntrinsicHeight() : getHeight() / 2;
            int left = (getWidth() - width) / 2;
            int top = (getHeight() - height) / 2;
            mForeground.setBounds(left, top, left + width, top + height);
            mForeground.draw(canvas);
        }
    }
}
