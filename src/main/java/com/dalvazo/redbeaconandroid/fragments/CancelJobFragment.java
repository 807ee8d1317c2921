/*
 * Confirms cancelling a job for a reason chosen before the fragment is created. newInstance stores
 * the reason and an "other" flag in the arguments. When the flag is set, the something-else label
 * and the free-text field are shown. Submit passes the stored reason, the flag and the field's
 * text to the host's CancelJobCallback, and cancel reports onDidntCancel.
 */
package com.dalvazo.redbeaconandroid.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvazo.redbeaconandroid.R;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link CancelJobFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CancelJobFragment extends Fragment {

    /**
     * Mirrors the OTHER argument once the view is set up; stays false when the flag is missing or
     * false.
     */
    private boolean mIsOther = false;
    private CancelJobCallback mCallback;
    private static final String REASON_KEY = "REASON";
    private static final String OTHER_KEY = "OTHER";

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment CancelJobFragment.
     */
    public static CancelJobFragment newInstance(String reason, boolean other) {
        CancelJobFragment frag = new CancelJobFragment();
        Bundle args = new Bundle();
        // Kept in the arguments Bundle, which the framework restores when it recreates the
        // fragment.
        args.putBoolean(OTHER_KEY, other);
        args.putString(REASON_KEY, reason);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host context must implement CancelJobCallback; otherwise attaching fails with a
            // message naming it.
            mCallback = (CancelJobCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement CancelJobCallback");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.cancel_request, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        // A missing key and a false value both take the hidden branch.
        if (args.containsKey(OTHER_KEY) && args.getBoolean(OTHER_KEY)) {
            TextView title = (TextView)view.findViewById(R.id.something_else_text);
            EditText text = (EditText)view.findViewById(R.id.CancelRequest_edit_text);
            title.setVisibility(View.VISIBLE);
            text.setVisibility(View.VISIBLE);
            mIsOther = true;
        }
        else{
            TextView title = (TextView)view.findViewById(R.id.something_else_text);
            EditText text = (EditText)view.findViewById(R.id.CancelRequest_edit_text);
            // GONE rather than INVISIBLE, so the hidden label and field take up no space.
            title.setVisibility(View.GONE);
            text.setVisibility(View.GONE);
        }

        Button submit = (Button)view.findViewById(R.id.submit);
        setSubmitListener(submit);
        Button cancel = (Button)view.findViewById(R.id.cancel);
        setCancelListener(cancel);
    }

    private void setSubmitListener(View submit){
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The reason comes from the arguments, not from anything on screen.
                String reason = getArguments().getString(REASON_KEY);
                // If the fragment's view is already gone, the click is dropped without calling
                // back.
                if (getView() != null) {
                    EditText otherReason = (EditText)getView().findViewById(R.id.CancelRequest_edit_text);
                    // The free text is read even when the field is hidden, so the callback relies
                    // on the other flag to tell whether otherReason applies.
                    mCallback.onCancelJob(reason, mIsOther, otherReason.getText().toString());
                }
            }
        });
    }

    private void setCancelListener(View cancel){
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.onDidntCancel();
            }
        });
    }

    public interface CancelJobCallback {
        public void onCancelJob(String reason, boolean other, String otherReason);
        public void onDidntCancel();
    }
}
