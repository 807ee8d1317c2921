/*
 * Animates a view opening downward by growing its layout height from zero to the height it needs
 * to wrap its content at full screen width. The constructor gets that height from
 * Utils.setHeightForWrapContent and stores it as the target. It then collapses the view to zero
 * and schedules the start after the given delay. After that, applyTransformation scales the height
 * on each frame.
 */
package com.dalvazo.redbeaconandroid.utils;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

public class DropDownAnimation extends Animation {

  private View mViewToAnimate;
  private int mEndHeight;

  /**
   * The measuring call must come before getLayoutParams().height is read, because that call is
   * what writes the wrap-content height there; the view must already have layout params.
   */
  public DropDownAnimation(Activity activity, View view, int duration, long delay) {
    Utils.setHeightForWrapContent(activity, view);
    setDuration(duration);
    long currentAnimTime = AnimationUtils.currentAnimationTimeMillis();
    currentAnimTime += delay;
    setStartTime(currentAnimTime);
    mViewToAnimate = view;
    mEndHeight = mViewToAnimate.getLayoutParams().height;
    mViewToAnimate.getLayoutParams().height = 0;
    mViewToAnimate.requestLayout();
  }

  @Override
  protected void applyTransformation(float interpolatedTime, Transformation t) {
    super.applyTransformation(interpolatedTime, t);

    // Height is the end height times progress, e.g. 200 px at 0.25 gives 50; at the end the exact
    // target is set, so the int cast leaves no shortfall.
    if (interpolatedTime < 1) {
      //we are not finished with the animation, grow our height
      mViewToAnimate.getLayoutParams().height = (int) (mEndHeight * interpolatedTime);
    } else {
      //we are done my friend
      mViewToAnimate.getLayoutParams().height = mEndHeight;
    }
    mViewToAnimate.requestLayout();
  }

  @Override
  public boolean willChangeBounds() {
    return true;
  }
}
