/*
 * Shows one question with its list of answers and reports the user's single choice to the host
 * activity. The question travels as JSON: newInstance stores it in the arguments, onCreate parses
 * it back (or reads it from saved state), and onSaveInstanceState writes it out again.
 * onCreateView builds one row per answer. Plain answers submit on tap, while answers containing
 * "*" reveal a text field and the shared submit button. mSubmitted is cleared in onResume and lets
 * one submission through until it is cleared again. The host must implement SingleSubmitListener,
 * which onAttach checks.
 */
package com.dalvazo.redbeaconandroid.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.dalvazo.base.GsonManager;
import com.dalvazo.redbeaconandroid.R;
import com.dalvazo.redbeaconandroid.RbActivity;
import com.dalvazo.redbeaconandroid.models.SubtaskQueryModelV2;
import com.dalvazo.redbeaconandroid.utils.Utils;

import java.util.List;

public class RequestSingleAnswerFragment extends RbFragment {
    private static final String QUESTION_KEY = "QUESTION";
    /**
     * Parsed question; it stays null when no question string was found, and then onCreateView
     * returns no view.
     */
    private SubtaskQueryModelV2.Question mQuestion;
    private SingleSubmitListener mCallback;
    /**
     * Set by the first submission and cleared in onResume, so repeated taps do not fire the
     * callback again.
     */
    private boolean mSubmitted;

    public static RequestSingleAnswerFragment newInstance  (
            SubtaskQueryModelV2.Question question
    ) {
        Gson gson = GsonManager.getGson();
        Bundle args = new Bundle();
        // The model is serialised to JSON because the Bundle stores it as a plain string.
        args.putString(QUESTION_KEY, gson.toJson(question));

        RequestSingleAnswerFragment frag = new RequestSingleAnswerFragment();
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String question;
        // After recreation, the copy written by onSaveInstanceState is used; it is stored under
        // the literal "QUESTION_KEY" rather than the argument key.
        if(savedInstanceState != null)
            question = savedInstanceState.getString("QUESTION_KEY");
        else
            question = getArguments().getString(QUESTION_KEY);
        populateQuestion(question);
    }

    private void populateQuestion(String subtaskData) {
        Gson gson = GsonManager.getGson();
        mQuestion = gson.fromJson(subtaskData, SubtaskQueryModelV2.Question.class);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Gson gson = GsonManager.getGson();
        outState.putString("QUESTION_KEY", gson.toJson(mQuestion));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement the listener; a failed cast is rethrown with a message
            // naming the activity.
            mCallback = (SingleSubmitListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement SingleSubmitListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Allows a new submission each time the fragment returns to the foreground.
        mSubmitted = false;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Keeps this instance, and with it mQuestion and mSubmitted, across configuration changes.
        setRetainInstance(true);
        View content;
        // Without a question there is nothing to render, so no view is returned.
        if(mQuestion == null) {
            Log.v("SingleQuestionFragment", "question is null");
            content = null;
        } else {
            content = inflater.inflate(R.layout.question_fragment_view, container, false);
            postAnswers(content, inflater);

        }
        return content;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String questionText = mQuestion.getText();
        // Submit stays hidden until a free-text answer is tapped; see showOther.
        Utils.setViewVisiblity(view,R.id.submit, false);
        Utils.setTextView(view, R.id.question, questionText);
    }

    private void postAnswers(View content, LayoutInflater inflater) {
        ViewGroup answersView = (ViewGroup) content.findViewById(R.id.reasons);
        List<SubtaskQueryModelV2.Answer> answers = mQuestion.getAnswers();
        for(int i = 0; i < answers.size(); i++) {
            SubtaskQueryModelV2.Answer answer = answers.get(i);
            String answerText = answer.getText();
            View row = inflater.inflate(R.layout.question_row_v2, answersView, false);
            answersView.addView(row);
            row.findViewById(R.id.check_box).setVisibility(View.GONE);
            TextView answerView = (TextView) row.findViewById(R.id.answer);
            // The displayed text swaps the marker for an ellipsis, e.g. "Other*" shows as
            // "Other...".
            answerView.setText(answerText.replace("*", "..."));
            // An answer containing "*" lets the user type a free-text reason
            if(answerText.contains("*")) {
                row.setOnClickListener(getRowOtherClickListener(i));
                // Every "*" answer rebinds the single submit button, so with several such answers
                // the last one's listener is the active one.
                setSubmitListener(i, row, content);
            } else
                row.setOnClickListener(getRowClickListener(i));
        }
    }

    private View.OnClickListener getRowClickListener(final int index) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!mSubmitted) {
                    mSubmitted = true;
                    // Plain answers pass an empty string as the free text.
                    mCallback.onSingleAnswerSubmit(mQuestion, index,"");
                }
                // This runs even after a submission, so the keyboard closes on any tap.
                hideKeyboard(v);
            }
        };
    }

    private View.OnClickListener getRowOtherClickListener(final int index) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOther(v);
            }
        };
    }

    /**
     * Swaps the row's label for its text field, reveals submit and opens the keyboard on the
     * field; getView may return null once the view is gone.
     */
    private void showOther(View row) {
        row.findViewById(R.id.answer).setVisibility(View.GONE);
        View other = row.findViewById(R.id.other);
        other.setVisibility(View.VISIBLE);
        View root = getView();
        if(root != null) {
            root.findViewById(R.id.submit).setVisibility(View.VISIBLE);
        }
        showKeyboard(other);
    }

    public interface SingleSubmitListener {
        /**
         * answerIndex is the position in question.getAnswers(), and otherText is empty unless a
         * "*" answer was chosen.
         */
        void onSingleAnswerSubmit(SubtaskQueryModelV2.Question question, int answerIndex, String otherText);
    }

    private void setSubmitListener(final int index, final View row, final View root) {
        Button submit = (Button) root.findViewById(R.id.submit);
        final EditText otherView = (EditText) row.findViewById(R.id.other);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String otherText = otherView.getText().toString();
                if(otherText != null) {
                    // Whitespace is stripped before the length check, so "  " counts as empty and
                    // shows the dialog instead.
                    if(otherText.replaceAll("\\s","").length() > 0 && !mSubmitted) {
                        mSubmitted = true;
                        mCallback.onSingleAnswerSubmit(mQuestion, index, otherText);
                        hideKeyboard(otherView);
                    } else if (!mSubmitted)
                        ((RbActivity) getActivity())
                                .showStateSafeDialog("You must enter a reason before submitting, or choose another option");
                }
            }
        });
    }
}
