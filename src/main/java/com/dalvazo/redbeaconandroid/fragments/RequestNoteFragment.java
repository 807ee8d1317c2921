/*
 * Edits the free-text note of the request held by a RequestV2Activity, which must also implement
 * NotesResponseListener. The request is fetched from the activity when the view is built and
 * prefilled into the field. The note is copied back into the request in onPause, not when the
 * button is pressed. The button only hides the keyboard and tells the activity the screen is done.
 */
package com.dalvazo.redbeaconandroid.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import com.dalvazo.redbeaconandroid.R;
import com.dalvazo.redbeaconandroid.RequestV2Activity;
import com.dalvazo.redbeaconandroid.models.RequestModelV2;

public class RequestNoteFragment extends RbFragment {

    public interface NotesResponseListener {
        /**
         * Called when a user completes the notes screen.
         */
        public void onCompleteNotesFragment();
    }

    private NotesResponseListener mCallback;
    private RequestModelV2 mRequest;
    private EditText mNoteField;

    /**
     * Retrieves the current request from the activity. The activity must be a
     * RequestV2Activity.
     */
    public void getRequest() {
        try {
            RequestV2Activity activity = (RequestV2Activity) getActivity();
            mRequest = activity.getRequest();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " is Not a RequestV2Activity");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (NotesResponseListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement SendRequestListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Resize mode shrinks the window above the keyboard so the note field and the add_note
        // button stay reachable while typing.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        View content;
        getRequest();
        if (mRequest == null) {
            Log.e("REQUEST_REVIEW",
                    "Fragment attempted to start with a null request object");
            content = null;
        } else {
            content = inflater.inflate(R.layout.request_notes_view, container, false);
            mNoteField = (EditText) content.findViewById(R.id.response_note);
            // Prefills any details saved earlier, so returning to this screen shows the previous
            // note.
            mNoteField.setText(mRequest.getExtraDetails());

            final View sendRequest = content.findViewById(R.id.add_note);
            setSubmitListener(sendRequest);
        }
        return content;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mNoteField != null) {
            showKeyboard(mNoteField);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mNoteField != null) {
            String note = mNoteField.getText().toString();
            // Only non-empty text is written back: if the field held "gate code" and the user
            // clears it, the request keeps "gate code".
            if (note.length() > 0) {
                mRequest.setExtraDetails(note);
            }
        }
    }

    private void setSubmitListener(View submit) {
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No saving happens here; the note reaches the request in onPause.
                hideKeyboard(mNoteField);
                mCallback.onCompleteNotesFragment();
            }
        });
    }
}
