/*
 * Collects a star rating and a written review for a pro. Once the view exists, the rating bar is
 * wired so that each rating change rewrites a hint label from RATING_STATUS. getRating and
 * getReview let the caller read what the user entered. Both getters, and hideKeyboard, can be
 * called before the view is created, in which case they return 0, an empty string or do nothing.
 */
package com.dalvazo.redbeaconandroid.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dalvazo.redbeaconandroid.R;

public class ReviewFragment extends RbFragment {

    /**
     * Indexed by whole-star count: index 0 is the "tap a star" prompt and indexes 1 to 5 are the
     * status texts for one to five stars.
     */
    private final static int[] RATING_STATUS =
            {R.string.tap_star_to_rate, R.string.one_star_status, R.string.two_star_status,
                    R.string.three_star_status, R.string.four_star_status, R.string.five_star_status};
    private RatingBar mRatingBar;
    private EditText mReviewField;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_review_pro, container, false);
    }

    @Override
    public void onViewCreated(View content, Bundle savedInstanceState) {
        super.onViewCreated(content, savedInstanceState);

        mReviewField = (EditText) content.findViewById(R.id.review_text);
        mRatingBar = (RatingBar) content.findViewById(R.id.rating);
        TextView ratingStatus = (TextView) content.findViewById(R.id.rate_hint);
        mRatingBar.setOnRatingBarChangeListener(newRatingBarChangeListener(ratingStatus));
    }

    public RatingBar.OnRatingBarChangeListener newRatingBarChangeListener(final TextView ratingStatus) {
        return new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Out-of-range values fall back to index 0, which keeps the array lookup within
                // 0..5; a fractional rating such as 3.5 truncates to index 3 through the int cast
                // below.
                if (rating > 5 || rating < 0) {
                    rating = 0;
                }
                ratingStatus.setText(RATING_STATUS[(int) rating]);
            }
        };
    }

    public int getRating() {
        // The cast truncates half stars, so 4.5 reads as 4.
        return mRatingBar != null ? (int) mRatingBar.getRating() : 0;
    }

    public String getReview() {
        return mReviewField != null ? mReviewField.getText().toString() : "";
    }

    @Override
    public void hideKeyboard() {
        if (mReviewField != null) {
            hideKeyboard(mReviewField);
        }
    }
}
