/*
 * Shows one question as a list of checkable answer rows and reports the checked answers to the
 * host activity, which must implement SubmitMultiListener. The question travels as Gson JSON,
 * first in the arguments and then in saved state, and is parsed back in onCreate. Row clicks
 * toggle indexes in mSelected and enable submit. onStart re-applies those indexes to the
 * checkboxes. An answer marked with "*" becomes an "other" row whose text field must hold
 * non-blank text before submit() calls the listener.
 */
package com.dalvazo.redbeaconandroid.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.dalvazo.base.GsonManager;
import com.dalvazo.base.ui.dialog.DialogBuilder;
import com.dalvazo.redbeaconandroid.R;
import com.dalvazo.redbeaconandroid.models.SubtaskQueryModelV2;
import com.dalvazo.redbeaconandroid.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class RequestMultiAnswerFragment extends RbFragment {

    public interface SubmitMultiListener {
        public void onMultiAnswerSubmit(SubtaskQueryModelV2.Question question,
                                        List<Integer> selectedChoices, String otherText);
    }

    /**
     * One key serves both the arguments bundle and the saved state, and in both it holds the
     * question serialized by Gson.
     */
    private static final String QUESTION_KEY = "QUESTION";

    /**
     * Indexes of checked answers, in the order they were clicked rather than answer order:
     * clicking the third row and then the first gives [2, 0]. This list is handed to the listener
     * as is.
     */
    private ArrayList<Integer> mSelected;
    private SubmitMultiListener mCallback;
    private SubtaskQueryModelV2.Question mQuestion;
    /**
     * Set once submit() reaches the listener so that a second tap on the button does nothing.
     * onResume clears it.
     */
    private boolean mSubmitted;

    public static RequestMultiAnswerFragment newInstance(SubtaskQueryModelV2.Question q) {
        Gson gson = GsonManager.getGson();
        Bundle args = new Bundle();
        args.putString(QUESTION_KEY, gson.toJson(q));

        RequestMultiAnswerFragment frag = new RequestMultiAnswerFragment();
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Five is only the initial capacity; the list grows when more answers are checked.
        mSelected = new ArrayList<>(5);

        String question;
        // Saved state is read in preference to the arguments; both hold the same JSON form written
        // by newInstance and onSaveInstanceState.
        if (savedInstanceState != null) {
            question = savedInstanceState.getString(QUESTION_KEY);
        } else {
            question = getArguments().getString(QUESTION_KEY);
        }

        populateQuestion(question);
    }

    private void populateQuestion(String questionData) {
        Gson gson = GsonManager.getGson();
        mQuestion = gson.fromJson(questionData, SubtaskQueryModelV2.Question.class);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Gson gson = GsonManager.getGson();
        outState.putString(QUESTION_KEY, gson.toJson(mQuestion));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (SubmitMultiListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement SubmitMultiListener");
        }
    }



    @Override
    public void onResume() {
        super.onResume();
        // Clearing the flag here lets the user submit again after coming back to this screen.
        mSubmitted = false;
    }

    @Override
    public void onStart() {
        super.onStart();

        // getView() is null when onStart runs before a view exists, for example when onCreateView
        // returned null for a missing question.
        View root = getView();
        if (root != null) {
            ViewGroup answers = (ViewGroup) root.findViewById(R.id.reasons);
            // Child i is matched with answer index i, so this relies on the rows added by
            // postAnswers being the only children of the reasons group, in answer order.
            for (int i = 0; i < answers.getChildCount(); i++) {
                View answer = answers.getChildAt(i);
                CheckBox check  = (CheckBox) answer.findViewById(R.id.check_box);

                check.setChecked(mSelected.contains(i));
                if (check.isChecked() && answer.getTag().equals("other")) {
                    // showOther opens the keyboard, so it is hidden straight away to keep a
                    // restored "other" row from popping the keyboard on its own.
                    showOther(answer);
                    hideKeyboard(answer);
                }
            }

            Button submit;
            submit = (Button) root.findViewById(R.id.submit);
            submit.setEnabled(!mSelected.isEmpty());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Because the instance is retained, onCreate is not rerun when the activity is recreated,
        // so mSelected and mQuestion outlive the view and onStart can restore the checks.
        setRetainInstance(true);

        View content;
        if (mQuestion == null) {
            Log.v("MultiQuestionFragment", "question is null");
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
        // Every "+" is removed from the question text before it is shown.
        Utils.setTextView(view, R.id.question, mQuestion.getText().replace("+", ""));

        Button submit = (Button) view.findViewById(R.id.submit);
        submit.setOnClickListener(getSubmitListener());
    }

    public View.OnClickListener getSubmitListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // Ignores taps once a submit has already gone to the listener.
            if (!mSubmitted) {
                submit();
            }
            }
        };
    }

    private void postAnswers(View content, LayoutInflater inflater) {
        ViewGroup answersView = (ViewGroup) content.findViewById(R.id.reasons);
        List<SubtaskQueryModelV2.Answer> answers = mQuestion.getAnswers();

        int index = 0;
        for (SubtaskQueryModelV2.Answer answer: answers) {
            String answerText = answer.getText();

            View row = inflater.inflate(R.layout.question_row_v2, answersView, false);
            answersView.addView(row);
            row.findViewById(R.id.check_box).setVisibility(View.VISIBLE);
            TextView answerView = (TextView) row.findViewById(R.id.answer);
            // A "*" marks the free-text answer: "Other*" is shown as "Other..." and its row is
            // tagged "other", which showOther, hideOther and submit() look for.
            if (answerText.contains("*")) {
                row.setTag("other");
            } else {
                row.setTag("");
            }

            answerView.setText(answerText.replace("*", "..."));
            // The index is captured per row so the click handler toggles the matching entry in
            // mSelected.
            row.setOnClickListener(getRowClickListener(index, answer));
            index++;
        }
    }

    private View.OnClickListener  getRowClickListener(final int index,
                                                     final SubtaskQueryModelV2.Answer answer) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox selector = (CheckBox) v.findViewById(R.id.check_box);
                String type = (String) v.getTag();
                if (mSelected.contains(index)) {
                    selector.setChecked(false);
                    // The cast makes this call remove(Object) and so remove the value; without it
                    // remove(int) would drop whatever sits at that position.
                    mSelected.remove((Integer) index);
                    if (type.equals("other")) {
                        hideOther(v);
                    }
                } else {
                    selector.setChecked(true);
                    mSelected.add(index);
                    if (type.equals("other")) {
                        showOther(v);
                    }
                }

                updateSubmit();
            }
        };
    }

    private void showOther(View row) {
        row.findViewById(R.id.answer).setVisibility(View.GONE);
        EditText other = (EditText) row.findViewById(R.id.other);
        other.setVisibility(View.VISIBLE);
        showKeyboard(other);
    }

    private void hideOther(View row) {
        row.findViewById(R.id.answer).setVisibility(View.VISIBLE);
        EditText other = (EditText) row.findViewById(R.id.other);
        other.setVisibility(View.GONE);
        other.requestFocus();
        hideKeyboard(other);
    }

    /**
     * Enables the next button if one or more checkboxes are checked.
     */
    private void updateSubmit() {
        View root = getView();
        if (root != null) {
            Button submit = (Button) root.findViewById(R.id.submit);
            submit.setEnabled(!mSelected.isEmpty());
        }
    }

    /**
     * Submits the reasons and any other text if "other" is checked. Ensures the "other" text
     * field is filled out.
     */
    private void submit() {
        View root = getView();
        if (root != null) {
            // findViewWithTag returns only the first row tagged "other", so only that row's text
            // is checked and sent.
            View otherRow = root.findViewWithTag("other");
            String otherText = "";
            if (otherRow != null) {
                CheckBox selected = (CheckBox) otherRow.findViewById(R.id.check_box);
                EditText otherView = (EditText) otherRow.findViewById(R.id.other);

                // The text is passed on only while the other row is checked.
                otherText = selected.isChecked() ? otherView.getText().toString() : "";

                // All whitespace is stripped before the length test, so "   " counts as empty and
                // blocks submission until the user types text or unchecks the row.
                if (selected.isChecked()  && otherText.replaceAll("\\s", "").length() == 0) {
                    mSubmitted = false;
                    DialogBuilder.showDialog(getActivity(),
                            "You must enter a reason before submitting,"
                                    + " or uncheck the other option");
                    return;
                }
                hideKeyboard(otherRow);
            }
            // The flag is set before the callback so that a tap arriving while the listener works
            // is ignored.
            mSubmitted = true;
            mCallback.onMultiAnswerSubmit(mQuestion, mSelected, otherText);
        }
    }
}
