/*
 * Shows a dialog that asks the user to confirm or correct a phone number, and passes a valid
 * number back to the hosting activity. `newInstance` stores the optional message and the prefilled
 * number in the arguments bundle. `onAttach` binds the activity as the listener, and
 * `onViewCreated` reads the arguments to fill the message and the field and then wires the submit
 * button. On submit, the field text is checked with `Utils.validatePhoneNumber`. A passing number
 * goes to the listener and closes the dialog; a failing one leaves the dialog open and asks the
 * host, cast to `RbActivity`, to show an error dialog.
 */
package com.dalvazo.redbeaconandroid.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvazo.redbeaconandroid.R;
import com.dalvazo.redbeaconandroid.RbActivity;
import com.dalvazo.redbeaconandroid.utils.Utils;

public class ConfirmPhoneDialog extends DialogFragment {

    /**
     * Assigned only in `onViewCreated`, so it stays null until the view exists; the submit handler
     * checks for that.
     */
    private EditText phoneField;

    public static final String PHONE_NUMBER = "PHONE_NUMBER";

    private OnConfirmPhoneNumberListener mCallback;
    public static final String MESSAGE_KEY = "MESSAGE";

    public interface OnConfirmPhoneNumberListener {
        public void onConfirmPhoneNumber(String phoneNumber);
    }

    /**
     * Values go into the arguments bundle rather than fields, so they come back when the system
     * re-creates the fragment with its arguments.
     */
    public static ConfirmPhoneDialog newInstance(String message, String phoneNumber) {
        Bundle bundle = new Bundle();
        bundle.putString(MESSAGE_KEY, message);
        bundle.putString(PHONE_NUMBER, phoneNumber);
        ConfirmPhoneDialog dialog = new ConfirmPhoneDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // Any host that does not implement the interface fails here, at attach time, instead
            // of later on submit.
            mCallback = (OnConfirmPhoneNumberListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnConfirmPhoneNumberListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View content = inflater.inflate(R.layout.confirm_phone_dialog, container, false);
        // Removes the dialog's title bar. The window feature has to be requested before the dialog
        // shows its content, which is why it happens while the view is created.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return content;
    }

    @Override
    public void onViewCreated(View content, Bundle savedInstanceState) {
        super.onViewCreated(content, savedInstanceState);
        TextView messageView = (TextView)content.findViewById(R.id.message);
        Bundle args = getArguments();
        // Without a `MESSAGE` argument, the fixed default prompt is shown.
        if (args != null && args.containsKey(MESSAGE_KEY)) {
            messageView.setText(args.getString(MESSAGE_KEY));
        }
        else {
            messageView.setText("Please confirm the phone number for this account");
        }
        phoneField = (EditText)content.findViewById(R.id.phone_number);
        // The field is left empty when no number was passed.
        if (args != null && args.containsKey(PHONE_NUMBER)) {
            phoneField.setText(args.getString(PHONE_NUMBER));
        }
        // The watcher reformats the digits as they are typed, so the text read on submit includes
        // that formatting when it reaches validation.
        phoneField.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        View submit = content.findViewById(R.id.submit);
        setSubmitListener(submit);
    }

    /**
     * Reads the field at click time, not when the listener is set, so edits made after setup are
     * the ones submitted.
     */
    public void setSubmitListener(View submit) {
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (phoneField != null) {
                    String phoneNumber = phoneField.getText().toString();
                    if (Utils.validatePhoneNumber(phoneNumber)) {
                        mCallback.onConfirmPhoneNumber(phoneNumber);
                        // The listener is called before `dismiss()`, so the host receives the
                        // number while the dialog is still attached.
                        dismiss();
                    }
                    else {
                        // `getActivity()` is null once the fragment is detached, in which case the
                        // error is silently skipped.
                        RbActivity activity = (RbActivity)getActivity();
                        if (activity != null)
                            activity.showStateSafeDialog("You Must enter a valid 10 digit phone number");
                    }
                }
            }
        });
    }
}
