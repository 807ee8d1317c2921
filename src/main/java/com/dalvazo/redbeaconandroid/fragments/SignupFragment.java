/*
 * Collects name, email, phone and password for a new account, validates them in order when signup
 * is tapped, and passes them to the host's SignupListener. setSandbox switches to a mode that
 * pre-fills a given email, hides the name field and relabels the hint and button for finishing an
 * account. onResume applies whichever mode is current. setSandbox calls it again right away if the
 * fragment is already resumed, and otherwise the next resume applies the change. The getters and
 * setPhoneNumber check for null fields, so they are safe before the view exists.
 */
package com.dalvazo.redbeaconandroid.fragments;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.dalvazo.redbeaconandroid.R;
import com.dalvazo.redbeaconandroid.utils.Utils;

public class SignupFragment extends RbFragment {

    private SignupListener mCallback;
    private EditText mEmailField;
    private EditText mPhoneField;
    private EditText mNameField;
    private EditText mPasswordField;
    private Button mSignupButton;
    private String mEmail = "";
    /**
     * Only setSandbox changes this, and only to true.
     */
    private boolean mSandbox = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (SignupListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement SignupListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_signup, container, false);
    }

    @Override
    public void onViewCreated(View content, Bundle savedInstanceState) {
        super.onViewCreated(content, savedInstanceState);

        mEmailField = (EditText) content.findViewById(R.id.new_email);
        mPhoneField = (EditText) content.findViewById(R.id.new_phone_number);
        mNameField = (EditText) content.findViewById(R.id.full_name);
        // Reformats the phone number as digits are typed, so getPhoneNumber and the callback
        // receive the formatted text.
        mPhoneField.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        mPasswordField = (EditText) content.findViewById(R.id.new_password);
        // Resets the password field to the default typeface, keeping its font in line with the
        // other fields.
        mPasswordField.setTypeface(Typeface.DEFAULT);
        mSignupButton = (Button) content.findViewById(R.id.signup);
        signupListener(mSignupButton);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sandbox mode: the email is pre-filled and focus moves to the phone number, because the
        // name field is hidden.
        if (mSandbox == true) {
            mEmailField.setText(mEmail);
            mPhoneField.requestFocus();
            mPhoneField.setHint("Confirm your phone number");
            mSignupButton.setText("Finish creating account");
            mNameField.setVisibility(View.GONE);

        } else {
            mNameField.setVisibility(View.VISIBLE);
            mNameField.requestFocus();
            mSignupButton.setText(getResources().getString(R.string.signup));

        }
    }

    private void signupListener(View signupButton) {

        signupButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                validateFields();
            }

        });
    }

    private void validateFields() {
        String fullname =  mNameField.getText().toString();
        String firstName = null;
        String lastName = null;

        // The pattern needs at least one character, a space, and at least one more character: "Ann
        // Lee" passes, "Ann" fails. The check is skipped in sandbox mode because the name field is
        // hidden there.
        if (!mSandbox && !fullname.matches(".+ .+")) {
            showDialog("Please enter your first and last name");
            mNameField.requestFocus();
            return;
        }

        if (!mSandbox) {
            // Splits at the first space, so "Mary Ann Smith" gives first "Mary" and last "Ann
            // Smith". In sandbox mode both names stay null.
            firstName = fullname.substring(0, fullname.indexOf(' '));
            lastName = fullname.substring(fullname.indexOf(' ') + 1);


        }

        // The checks run in a fixed order and stop at the first failure, moving focus to the field
        // that failed.
        String email = mEmailField.getText().toString();
        if (!Utils.validateEmail(email)) {
            showDialog("Please enter a valid email address");
            mEmailField.requestFocus();
            return;
        }

        String phoneNum = mPhoneField.getText().toString();
        if (!Utils.validatePhoneNumber(phoneNum)) {
            showDialog("Please enter a 10 digit phone number");
            mPhoneField.requestFocus();
            return;
        }

        String password = mPasswordField.getText().toString();
        if (!Utils.validatePassword(password)) {
            showDialog("Password must be at least 6 characters long");
            // A rejected password is also cleared before focus returns to it.
            mPasswordField.setText("");
            mPasswordField.requestFocus();
            return;
        }

        mCallback.onSignupClick(email, phoneNum, password, firstName, lastName);
        return;
    }

    public String getPhoneNumber() {
        return mPhoneField != null ? mPhoneField.getText().toString() : "";
    }

    public void setPhoneNumber(String phoneNum) {
        if (mPhoneField != null) {
            mPhoneField.setText((phoneNum));
        }
    }

    public String getEmail() {
        return mEmailField != null ? mEmailField.getText().toString() : "";
    }

    public String getPassword() {
        return mPasswordField != null ? mPasswordField.getText().toString() : "";
    }

    public void setSandbox(String email) {
        mEmail = email;
        mSandbox = true;
        // Re-applying onResume switches the visible labels at once. If the fragment is not
        // resumed, the next onResume picks up the change.
        if (isResumed()) {
            onResume();
        }
    }

    public String getName() {
        return "SINGUP";
    }

    public interface SignupListener {
        public void onSignupClick(String email, String phoneNum, String password, String first, String last);
    }

}
