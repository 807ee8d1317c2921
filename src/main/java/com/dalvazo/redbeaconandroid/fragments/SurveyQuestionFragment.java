/*
 * Shows one survey question with a three-way switch and exposes the chosen position through
 * getAnswer. The question text and index come from the arguments set by newInstance. The answer
 * lives in the ThreeWaySwitch while the view exists and is copied into mAnswerState by the
 * state-change listener and by onPause, so getAnswer and onSaveInstanceState still return it after
 * the view is gone. onCreateView restores a saved answer before onViewCreated pushes it into the
 * switch.
 */
package com.dalvazo.redbeaconandroid.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalvazo.redbeaconandroid.R;
import com.dalvazo.redbeaconandroid.utils.Utils;
import com.dalvazo.redbeaconandroid.views.ThreeWaySwitch;

public class SurveyQuestionFragment extends RbFragment {
    public static final String ANSWER_KEY = "answer";
    public static final String INDEX_KEY = "identifier";
    public static final String QUESTION_KEY = "question";

    /**
     * Starts at -1, and onViewCreated passes that value to the switch when no answer was restored
     * or chosen.
     */
    private int mAnswerState = -1;

    /**
     * The id is stored under INDEX_KEY and read back by getIndex, so callers can match an answer
     * to its question.
     */
    public static SurveyQuestionFragment newInstance(String question, int id) {
        Bundle args = new Bundle();
        args.putString(QUESTION_KEY, question);
        args.putInt(INDEX_KEY, id);

        SurveyQuestionFragment instance = new SurveyQuestionFragment();
        instance.setArguments(args);
        return instance;
    }

    public SurveyQuestionFragment() {
        super();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Reads the live switch; once the view is gone this stores the backed-up answer.
        outState.putInt(ANSWER_KEY, getAnswer());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        ViewGroup content = (ViewGroup) inflater.inflate(R.layout.fragment_survey_question, container, false);

        if (savedInstanceState != null) {
            // Restoring here, before onViewCreated calls setPosition, makes the re-created switch
            // show the saved answer; onSaveInstanceState always writes this key.
            mAnswerState = savedInstanceState.getInt(ANSWER_KEY);
        }

        return content;
    }

    @Override
    public void onViewCreated(View content, Bundle savedInstanceState) {
        super.onViewCreated(content, savedInstanceState);
        String question = getArguments().getString(QUESTION_KEY);
        Utils.setTextView(content, R.id.question, question);

        ThreeWaySwitch picker = (ThreeWaySwitch) content.findViewById(R.id.picker);
        // This applies the restored or backed-up answer, so a re-created view shows the earlier
        // choice.
        picker.setPosition(mAnswerState);
        picker.setStateChangeListener(new ThreeWaySwitch.StateChangeListener() {
            @Override
            public void onStateChange(int newState) {
                // Since getView might be null when the view isn't created again,
                //   save the answer in a long-living variable as a backup.
                mAnswerState = newState;
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        // Backup the current state.
        mAnswerState = getAnswer();
    }

    /**
     * Returns the switch position while the view exists, otherwise the backed-up mAnswerState.
     */
    public int getAnswer() {
        // The backup is the fallback when no view exists, for example after onDestroyView.
        int currentPosition = mAnswerState;

        View content = getView();
        if (content != null) {
            ThreeWaySwitch picker = (ThreeWaySwitch) content.findViewById(R.id.picker);
            currentPosition = picker.getCurrentPosition();
        }
        return currentPosition;
    }

    public int getIndex() {
        return getArguments().getInt(INDEX_KEY);
    }
}
