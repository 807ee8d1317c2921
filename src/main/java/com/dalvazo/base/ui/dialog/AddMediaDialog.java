/*
 * Shows a dialog with no title bar that offers three media choices: gallery, photo and video. Each
 * choice's view gets a click handler that reports the choice to the callback given through
 * setCallback, if there is one, and then closes the dialog. The callback is held only in a plain
 * field, so the caller has to set it before the user taps.
 */
package com.dalvazo.base.ui.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.dalvazo.base.R;

public class AddMediaDialog extends DialogFragment {

    /**
     * May stay null; then a tap only closes the dialog and nobody hears which choice was made.
     */
    private AddMediaListener mCallback;

    public interface AddMediaListener {
        void onGallery();
        void onPhoto();
        void onVideo();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.add_media_dialog, container, false);

        View gallery = v.findViewById(R.id.gallery);
        View photo = v.findViewById(R.id.photo);
        View video = v.findViewById(R.id.video);

        setGalleryListener(gallery);
        setPhotoListener(photo);
        setVideoListener(video);

        // The no-title request has to reach the window before it gets its content; here the view
        // has not yet been handed back, so the request is still in time.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return v;
    }

    public void setCallback(AddMediaListener callback) {
        mCallback = callback;
    }

    private void setGalleryListener(View button) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.onGallery();
                }
                // Dismissal follows every tap, whether or not a callback exists, so a single
                // choice always ends the dialog.
                dismiss();
            }
        });
    }

    private void setPhotoListener(View button) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.onPhoto();
                }
                dismiss();
            }
        });
    }

    private void setVideoListener(View button) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.onVideo();
                }
                dismiss();
            }
        });
    }

}
