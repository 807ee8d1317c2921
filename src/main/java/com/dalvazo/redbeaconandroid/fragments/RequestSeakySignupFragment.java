/*
 * Collects a name, email and phone number, checks them in that order, and passes them to the host
 * activity's HdRequestListener. The fields are bound in onCreateView and the submit button in
 * onViewCreated. On return, the keyboard opens on the name field. The first failing check shows a
 * dialog and reopens the keyboard on that field.
 */
package com.dalvazo.redbeaconandroid.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dalvazo.redbeaconandroid.R;
import com.dalvazo.redbeaconandroid.utils.Utils;

public class RequestSeakySignupFragment extends RbFragment {

    public interface HdRequestListener {

        public void onHdRequest(String fullName, String email, String phone);

    }

    private HdRequestListener mCallback;
    private EditText mNameField;
    private EditText mEmailField;
    private EditText mPhoneField;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (HdRequestListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement HdRequestListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View content;
        content = inflater.inflate(R.layout.fragment_hd_request_user, container, false);

        mNameField = (EditText) content.findViewById(R.id.name);

        mEmailField = (EditText) content.findViewById(R.id.email);

        mPhoneField = (EditText) content.findViewById(R.id.phone);
        // The watcher formats the number as the user types, so the text later read from this field
        // includes that formatting.
        mPhoneField.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        return content;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstaceState) {
        super.onViewCreated(view, savedInstaceState);

        View submitButton = view.findViewById(R.id.submit);
        submitButton.setOnClickListener(newSubmitListener());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mNameField != null) {
            showKeyboard(mNameField);
        }
    }

    private View.OnClickListener newSubmitListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRequest();
            }
        };
    }

    /**
     * Checks stop at the first invalid field so only one dialog shows and the keyboard lands on
     * the field to fix; Utils decides what counts as valid.
     */
    private void submitRequest() {
        String fullName = mNameField.getText().toString();
        if (Utils.isWhiteSpace(fullName)) {
            showDialog("Please enter your first name");
            showKeyboard(mNameField);
            return;
        }

        String email = mEmailField.getText().toString();
        if (!Utils.validateEmail(email)) {
            showDialog("Please your email address");
            showKeyboard(mEmailField);
            return;
        }

        String phone = mPhoneField.getText().toString();
        if (!Utils.validatePhoneNumber(phone)) {
            showDialog("Please enter your 10 digit phone number");
            showKeyboard(mPhoneField);
            return;
        }
        hideKeyboard(mPhoneField);
        // Reached only when all three checks pass; the phone is sent exactly as the field shows
        // it.
        mCallback.onHdRequest(fullName, email, phone);

    }
}
