/*
 * Shows one free-text question and keeps its answer in step with the host activity. The question
 * travels as a Gson JSON string in the arguments or the saved state, and onCreate parses it. The
 * answer is tracked on each edit and put back into the field when the view is created. The host
 * receives the text through onSaveFreeFormText on every onPause. The submit button only calls
 * onFreeFormSubmit and passes no text.
 */
package com.dalvazo.redbeaconandroid.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.dalvazo.redbeaconandroid.models.SubtaskQueryModelV2;

public class RequestFreeFormQuestion extends RbFragment {

    private static final String QUESTION_KEY = "QUESTION";
    private static final String PREFILL_ANSWER_KEY = "ANSWER";

    private SubtaskQueryModelV2.Question mQuestion;
    private EditText mFreeFromField;
    /**
     * Holds the latest answer text, updated by the text watcher on every edit. It fills the field
     * in onViewCreated and is the value onSaveInstanceState stores.
     */
    private String mFreeFormAnswer;
    private FreeFormSubmitListener mCallback;
    private View mSubmitButton;

    /**
     * Creates a fragment instance for a given question.
     */
    public static RequestFreeFormQuestion newInstance(SubtaskQueryModelV2.Question question, String prefill) {

        final Gson gson = GsonManager.getGson();

        Bundle args = new Bundle();
        // Stored as a JSON string, so the Bundle holds only a String.
        args.putString(QUESTION_KEY, gson.toJson(question)); // send the question to the fragment
        args.putString(PREFILL_ANSWER_KEY, prefill);
        RequestFreeFormQuestion fragment = new RequestFreeFormQuestion();
        fragment.setArguments(args);

        return fragment;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String question;

        // see if we were just rotated, if so, restore the question and answer. If not, read them
        // from the arguments
        if( savedInstanceState != null ){
            question = savedInstanceState.getString(QUESTION_KEY);
            mFreeFormAnswer = savedInstanceState.getString(PREFILL_ANSWER_KEY);
        } else {
            Bundle args = getArguments();
            question = args.getString(QUESTION_KEY);
            mFreeFormAnswer = args.getString(PREFILL_ANSWER_KEY);
        }

        final Gson gson = GsonManager.getGson();
        // A missing JSON string yields null from Gson, which leaves mQuestion null, and
        // onCreateView checks for that.
        mQuestion = gson.fromJson(question, SubtaskQueryModelV2.Question.class);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        final Gson gson = GsonManager.getGson();

        outState.putString(QUESTION_KEY, gson.toJson(mQuestion));
        outState.putString(PREFILL_ANSWER_KEY, mFreeFormAnswer);
    }

    @SuppressWarnings("deprecation")
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach with a clear message if the host lacks the listener. Every later
            // callback assumes mCallback is set.
            mCallback = (FreeFormSubmitListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FreeFormSubmitListener");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // this fragment should be saved between rotations
        setRetainInstance(true);

        final View v;
        // With no question, no view is returned, so the framework skips onViewCreated, which reads
        // mQuestion without a check.
        if( mQuestion == null ){
            v = null;
            Log.v("QuestionFragment", "question is null");
        } else {
            v = inflater.inflate(R.layout.fragment_freeform_question, container, false);
        }

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String questionText = mQuestion.getText();
        TextView question = (TextView)view.findViewById(R.id.question);
        question.setText(questionText.replace("^", ""));

        mFreeFromField = (EditText)view.findViewById(R.id.answer);
        mSubmitButton = (Button)view.findViewById(R.id.submit);

        mFreeFromField.setText(mFreeFormAnswer);
        mFreeFromField.addTextChangedListener(getAnswerTextWatcher());
        mSubmitButton.setOnClickListener(getSubmitListener());

        // Submit starts enabled only if the prefilled answer has a character that is not
        // whitespace. For example, "  \n" strips to "" and disables it, while " ok " enables it.
        final boolean enabled = mFreeFormAnswer != null && mFreeFormAnswer.replaceAll("\\s", "").length() > 0;
        enableSubmit(enabled);
    }

    @Override
    public void onResume() {
        super.onResume();
        if( mFreeFromField != null ){
            // The field stays null until onViewCreated runs, which also covers the case with no
            // question.
            showKeyboard(mFreeFromField);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause, so the host receives the current text even when the user leaves
        // partway through an answer.
        submit(); // auto save the data. Nobody likes to loose a donut recipe.
    }

    private View.OnClickListener getSubmitListener(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only notifies the host. The answer text itself is passed by submit, which runs
                // from onPause.
                mCallback.onFreeFormSubmit();
            }
        };
    }

    private void submit(){
        // Skipped when no view was created. Otherwise it hides the keyboard, then passes the raw,
        // untrimmed text to the host.
        if( mFreeFromField != null ){
            String answerText = mFreeFromField.getText().toString();
            hideKeyboard(mFreeFromField);
            mCallback.onSaveFreeFormText(answerText);
        }
    }

    private TextWatcher getAnswerTextWatcher(){
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {}
            @Override
            public void afterTextChanged(Editable editable) {
                // Applies the same whitespace rule as onViewCreated on each edit, while the raw
                // text, spaces included, is recorded for saving.
                final boolean enabled = editable.toString().replaceAll("\\s", "").length() > 0;
                enableSubmit(enabled);
                mFreeFormAnswer = editable.toString();
            }
        };
    }

    private void enableSubmit(boolean enabled){
        if( mSubmitButton != null ){
            mSubmitButton.setEnabled(enabled);
        }
    }

    public interface FreeFormSubmitListener {
        public void onSaveFreeFormText(String answer);
        public void onFreeFormSubmit();
    }
}
