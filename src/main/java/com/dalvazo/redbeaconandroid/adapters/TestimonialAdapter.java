package com.dalvazo.redbeaconandroid.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvazo.redbeaconandroid.R;
import com.dalvazo.redbeaconandroid.models.TestimonialModel;

import java.util.List;

/**
 * One row per testimonial, in the review_row layout with its rating and date hidden.
 */
public class TestimonialAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final List<TestimonialModel> mTestimonials;

    public TestimonialAdapter(Context context, List<TestimonialModel> testimonials) {
        mInflater = LayoutInflater.from(context);
        mTestimonials = testimonials;
    }

    @Override
    public int getCount() {
        return mTestimonials.size();
    }

    @Override
    public TestimonialModel getItem(int position) {
        return mTestimonials.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        if (row == null) {
            row = mInflater.inflate(R.layout.review_row, parent, false);
            row.findViewById(R.id.ratingBar).setVisibility(View.GONE);
            row.findViewById(R.id.date).setVisibility(View.GONE);
        }
        TestimonialModel testimonial = getItem(position);
        ((TextView) row.findViewById(R.id.review)).setText(testimonial.getContent());
        ((TextView) row.findViewById(R.id.author)).setText(testimonial.getAuthor());
        return row;
    }
}
