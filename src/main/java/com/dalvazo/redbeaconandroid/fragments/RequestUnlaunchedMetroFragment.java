/*
 * Shows an error message supplied by the caller and collects an email address, which it hands to
 * the host together with a zipcode. newInstance puts the error and zipcode in the arguments, and
 * onCreateView displays the error and keeps the email field. The submit click validates the email
 * before passing it to the host, which must implement SubmitNotifyLaunchCallback. The keyboard
 * opens on the email field in onResume and closes in onPause.
 */
package com.dalvazo.redbeaconandroid.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dalvazo.redbeaconandroid.R;
import com.dalvazo.redbeaconandroid.utils.Utils;

public class RequestUnlaunchedMetroFragment extends RbFragment {
    /**
     * Set from the host in onAttach; a host without the interface causes a ClassCastException
     * naming it.
     */
    SubmitNotifyLaunchCallback mCallback;
    private static final String ERROR_KEY = "ERROR";
    private static final String ZIPCODE_KEY = "ZIPCODE";
    /**
     * Assigned in onCreateView and null before that, which is why onResume, onPause and onSubmit
     * check it.
     */
    private EditText mEmail;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mCallback = (SubmitNotifyLaunchCallback)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnSubmitNotifyLaunchCallback");
        }
    }

    public static RequestUnlaunchedMetroFragment newInstance(String error, String zipcode) {
        RequestUnlaunchedMetroFragment frag = new RequestUnlaunchedMetroFragment();
        Bundle args = new Bundle();
        args.putString(ERROR_KEY, error);
        args.putString(ZIPCODE_KEY, zipcode);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View content = inflater.inflate(R.layout.fragment_unlaunched_metro, container, false);
        mEmail = (EditText) content.findViewById(R.id.email);
        Bundle args = getArguments();
        // The error line is filled only when the argument key is present.
        if(args != null && args.containsKey(ERROR_KEY)) {
            String error = args.getString(ERROR_KEY);
            Utils.setTextView(content, R.id.error, error);
        }

        return content;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View submit = view.findViewById(R.id.submit);
        submit.setOnClickListener(newSubmitListener());
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mEmail != null)
            showKeyboard(mEmail);
    }

    @Override
    public void onPause() {
        super.onPause();
        if(mEmail != null)
            hideKeyboard(mEmail);
    }

    private View.OnClickListener newSubmitListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmit();
            }
        };
    }

    /**
     * An invalid email shows a dialog; a valid one goes to the host together with the zipcode from
     * the arguments.
     */
    private void onSubmit() {
        if(mEmail != null) {
            final String email = mEmail.getText().toString();
            if(!Utils.validateEmail(email)) {
                showDialog("Please enter a valid email address");
            } else {
                mCallback.onSubmitNotifyLaunch(email, getZipcode());
            }
        }

    }

    /**
     * Falls back to an empty string when there are no arguments or the zipcode key is missing.
     */
    private String getZipcode() {
        String zipcode;
        Bundle args = getArguments();
        if(args != null && args.containsKey(ZIPCODE_KEY))
            zipcode = args.getString(ZIPCODE_KEY);
        else zipcode = "";

        return zipcode;
    }
    public interface SubmitNotifyLaunchCallback {
        void onSubmitNotifyLaunch(String email, String zipcode);
    }
}
