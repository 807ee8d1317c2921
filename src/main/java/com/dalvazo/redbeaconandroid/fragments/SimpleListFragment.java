/*
 * Shows a tappable list of strings under an optional title and reports each tap to the host's
 * RowClickListener, along with an id. It reuses the question layout with the checkboxes and submit
 * button hidden. Data has to be supplied through setData before the view is built, and title,
 * items and id are saved to and restored from instance state across recreation. If there are no
 * items, onCreateView returns no view.
 */
package com.dalvazo.redbeaconandroid.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvazo.redbeaconandroid.R;

import java.util.ArrayList;

public class SimpleListFragment extends Fragment {

    private ArrayList<String> mItems;
    private String mTitle;
    /**
     * A caller-chosen id that comes back with every click, so one host can tell several lists
     * apart.
     */
    private int mId;
    private RowClickListener mCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the data only on recreation; a fresh instance depends on setData.
        if (savedInstanceState != null) {
            mId = savedInstanceState.getInt("mId");
            mTitle = savedInstanceState.getString("mTitle");
            mItems = savedInstanceState.getStringArrayList("mItems");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("mId", mId);
        outState.putString("mTitle", mTitle);
        outState.putStringArrayList("mItems", mItems);
    }

    /**
     * Stores the caller's list reference as given. It must be called before onCreateView for
     * anything to be shown.
     */
    public void setData(String title, ArrayList<String> items, int id) {
        mTitle = title;
        mItems = items;
        mId = id;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (RowClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement RowClickListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View content = inflater.inflate(R.layout.question_fragment_view, container, false);

        if (mItems == null) {
            Log.v("QuestionFragment", "items is null");
            // Returning null leaves the fragment without a UI.
            content = null;

        } else {
            TextView question = (TextView) content.findViewById(R.id.question);

            if (mTitle != null) {
                question.setText(mTitle);
            } else {
                question.setVisibility(View.GONE);
            }
            postAnswers(content, inflater);
            // No submit button, because a tap on a row is itself the answer.
            content.findViewById(R.id.submit).setVisibility(View.GONE);
        }
        return content;
    }

    private void postAnswers(View content, LayoutInflater inflater) {
        ViewGroup answersView = (ViewGroup) content.findViewById(R.id.reasons);
        for(String item : mItems) {
            View row = inflater.inflate(R.layout.question_row_v2, answersView, false);
            answersView.addView(row);
            row.findViewById(R.id.check_box).setVisibility(View.GONE);
            TextView answerView = (TextView) row.findViewById(R.id.answer);
            answerView.setText(item);
            // The row is tagged with its text, which the click listener reads back as the answer.
            row.setTag(item);
            row.setOnClickListener(getRowClickListener());
        }
    }

    private View.OnClickListener getRowClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String answer = (String) v.getTag();
                mCallback.onRowClick(answer, mId);
            }
        };
    }

    public interface RowClickListener {
        public void onRowClick(String answer, int id);
    }
}
