/*
 * Shows testimonials using the review row layout, with only the text and author filled.
 */
package com.dalvazo.redbeaconandroid.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalvazo.redbeaconandroid.R;
import com.dalvazo.redbeaconandroid.models.TestimonialModel;

import java.util.List;

/**
 * One row per testimonial, in the review_row layout with its rating and date hidden.
 */
public class TestimonialAdapter extends ArrayAdapter<TestimonialModel> {

    private final LayoutInflater mInflater;

    public TestimonialAdapter(Context context, List<TestimonialModel> testimonials) {
        super(context, 0, testimonials);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        // The rating bar and date are hidden only when a row is first inflated. Recycled rows come
        // from this adapter and were hidden already.
        if (row == null) {
            row = mInflater.inflate(R.layout.review_row, parent, false);
            row.findViewById(R.id.ratingBar).setVisibility(View.GONE);
            row.findViewById(R.id.date).setVisibility(View.GONE);
        }
        // The testimonial's content goes into the review text field.
        TestimonialModel testimonial = getItem(position);
        ((TextView) row.findViewById(R.id.review)).setText(testimonial.getContent());
        ((TextView) row.findViewById(R.id.author)).setText(testimonial.getAuthor());
        return row;
    }
}
