/*
 * Shows one review per row, with its text, star rating, author and short date.
 */
package com.dalvazo.redbeaconandroid.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dalvazo.redbeaconandroid.R;
import com.dalvazo.redbeaconandroid.models.ReviewModel;

import java.util.List;

/**
 * One review_row per review. The adapter keeps the caller's list, so rows appended to it show after
 * notifyDataSetChanged.
 */
public class ReviewsListAdapter extends ArrayAdapter<ReviewModel> {

    private final LayoutInflater mInflater;

    public ReviewsListAdapter(Context context, List<ReviewModel> reviews) {
        // The resource id 0 is unused, because getView inflates its own layout. The list passed in
        // stays the adapter's backing list.
        super(context, 0, reviews);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        // A recycled row is reused as is and only its fields are overwritten below, so each field
        // of a row must be set on every call.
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
