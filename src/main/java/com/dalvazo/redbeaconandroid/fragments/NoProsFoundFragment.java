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
 * Shown in place of the pro cards while the filters leave no pro.
 */
public class NoProsFoundFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflater and container are not used; the view is a single centered TextView.
        TextView message = new TextView(getActivity());
        // The same large padding is applied to all four sides, converted from the dimension
        // resource to pixels.
        int padding = getResources().getDimensionPixelSize(R.dimen.padding_large);
        message.setPadding(padding, padding, padding, padding);
        message.setGravity(Gravity.CENTER);
        message.setText("No pros match your filters. Change or reset the filters to see more pros.");
        return message;
    }
}
