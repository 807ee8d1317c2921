package com.dalvazo.redbeaconandroid.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dalvazo.redbeaconandroid.R;
import com.dalvazo.redbeaconandroid.models.ReviewModel;

import java.util.List;

/**
 * One review_row per review. The list is the caller's own, so rows appended to it show after
 * notifyDataSetChanged.
 */
public class ReviewsListAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final List<ReviewModel> mReviews;

    public ReviewsListAdapter(Context context, List<ReviewModel> reviews) {
        mInflater = LayoutInflater.from(context);
        mReviews = reviews;
    }

    @Override
    public int getCount() {
        return mReviews.size();
    }

    @Override
    public ReviewModel getItem(int position) {
        return mReviews.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        if (row == null) {
            row = mInflater.inflate(R.layout.review_row, parent, false);
        }
        ReviewModel review = getItem(position);
        ((TextView) row.findViewById(R.id.review)).setText(review.getText());
        ((RatingBar) row.findViewById(R.id.ratingBar)).setRating(review.getRating());
        ((TextView) row.findViewById(R.id.author)).setText(review.getAuthor());
        ((TextView) row.findViewById(R.id.date)).setText(review.getShortDateString());
        return row;
    }
}
