/*
 * A fixed message screen built in code rather than from a layout.
 */
package com.dalvazo.redbeaconandroid.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvazo.redbeaconandroid.R;

/**
 * Shown instead of the responses of a request that has expired.
 */
public class JobExpiredFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflater and container are not used; the whole view is a single TextView.
        TextView message = new TextView(getActivity());
        int padding = getResources().getDimensionPixelSize(R.dimen.padding_large);
        message.setPadding(padding, padding, padding, padding);
        message.setGravity(Gravity.CENTER);
        message.setText("This request has expired. Pros can no longer respond to it.");
        return message;
    }
}
