/*
 * Shows the given subtasks as a list of tappable rows and reports the tapped one to the host
 * activity. newInstance stores the list as JSON in the arguments, onCreate parses it back into
 * mSubtasks, and onCreateView builds one row per subtask through postAnswers. Each row's click
 * goes through getRowClickListener to the listener captured in onAttach. changeSubtaskSet only
 * replaces the list; rows that already exist are not rebuilt, so the new set shows only in views
 * created afterwards.
 */
package com.dalvazo.redbeaconandroid.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalvazo.base.GsonManager;
import com.dalvazo.redbeaconandroid.R;
import com.dalvazo.redbeaconandroid.models.SubtaskQueryModelV2;
import com.dalvazo.redbeaconandroid.utils.Utils;

import java.lang.reflect.Type;
import java.util.List;

public class SubtaskFragment extends RbFragment {
    private static final String SUBTASKS_KEY = "subtasks";
    private List<SubtaskQueryModelV2.Subtask> mSubtasks;
    private SelectSubtaskListener mCallback;

    public interface SelectSubtaskListener {
        void onSelectSubtask(SubtaskQueryModelV2.Subtask subtask);
    }

    /**
     * The list travels as a JSON string in the arguments, so a fragment re-created from its
     * arguments rebuilds the same list in onCreate.
     */
    public static SubtaskFragment newInstance(List<SubtaskQueryModelV2.Subtask> subtasks) {
        Gson gson = GsonManager.getGson();
        Bundle args = new Bundle();
        args.putString(SUBTASKS_KEY, gson.toJson(subtasks));
        SubtaskFragment frag = new SubtaskFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String subtaskData = getArguments().getString(SUBTASKS_KEY, "");
        populateSubtasks(subtaskData);
    }

    private void populateSubtasks(String subtaskData) {
        Gson gson = GsonManager.getGson();
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds Subtask
        // objects instead of untyped maps.
        Type listType = new TypeToken<List<SubtaskQueryModelV2.Subtask>>(){}.getType();
        mSubtasks = gson.fromJson(subtaskData, listType);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement SelectSubtaskListener; a failed cast is rethrown
            // with a message naming the host.
            mCallback = (SelectSubtaskListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement SelectSubtaskListener");
        }
    }

    public void changeSubtaskSet(List<SubtaskQueryModelV2.Subtask> subtasks) {
        mSubtasks = subtasks;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // A retained instance keeps mSubtasks across configuration changes, because onCreate is
        // not run again for it.
        setRetainInstance(true);

        View content;
        // Without a list, no view is returned and the fragment shows nothing.
        if (mSubtasks == null) {
            Log.v("QuestionFragment", "question is null");
            content = null;
        } else {
            content = inflater.inflate(R.layout.question_fragment_view, container, false);
            Utils.setTextView(content, R.id.question, "I'd like a service expert for a");
            postAnswers(content, inflater);
            // The shared layout's submit button is hidden because tapping a row is itself the
            // choice.
            Utils.setViewVisiblity(content, R.id.submit, false);
        }
        return content;
    }

    private void postAnswers(View content, LayoutInflater inflater) {
        ViewGroup answersView = (ViewGroup) content.findViewById(R.id.reasons);
        for (SubtaskQueryModelV2.Subtask subtask : mSubtasks) {
            // Each row is inflated unattached so it gets the container's layout params, then added
            // explicitly below.
            View row = inflater.inflate(R.layout.question_row_v2, answersView, false);
            Utils.setTextView(row, R.id.answer, subtask.getTitle());
            Utils.setViewVisiblity(row, R.id.check_box, false);
            row.setOnClickListener(getRowClickListener(subtask));
            answersView.addView(row);
        }
    }

    /**
     * The listener captures this row's subtask, so a tap reports exactly that subtask. mCallback
     * is read at click time, so the listener set by the latest onAttach is the one called.
     */
    private View.OnClickListener getRowClickListener(final SubtaskQueryModelV2.Subtask subtask) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.onSelectSubtask(subtask);
            }
        };
    }
}
