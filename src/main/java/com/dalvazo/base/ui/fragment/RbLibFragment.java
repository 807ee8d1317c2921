package com.dalvazo.base.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dalvazo.base.BaseValues;
import com.dalvazo.base.R;
import com.dalvazo.base.ui.CameraActivity;
import com.dalvazo.base.ui.RbLibActivity;
import com.dalvazo.base.ui.dialog.AddMediaDialog;
import com.dalvazo.base.ui.dialog.AlertDialogFragment;
import com.dalvazo.base.ui.dialog.DialogBuilder;

public class RbLibFragment extends Fragment implements AddMediaDialog.AddMediaListener {
    public static final String MEDIA_DIALOG_TAG = "media_dialog";

    public static final int VIDEO_DURATION_LIMIT = 60;

    /** MMS low quality */
    public static final int MMS_QUALITY = 0;

    /** Highest supported camera quality */
    public static final int HIGHT_QUALITY = 1;

    /**
     * Displays a dialog with the given message
     * 
     * @param text - The string message to display in the dialog
     */
    protected void showDialog(String text) {
        if (isAdded()) {
            RbLibActivity activity = (RbLibActivity) getActivity();
            activity.showStateSafeDialog(text);
        }
    }

    /**
     * Set the visibility of the view specified by viewID to View.VISIBLE or View.GONE based on the
     * given boolean.
     * 
     * @param parent - View that contains the sub view given by the viewID
     * @param id - ID of the view within the parent view
     * @param visible - Boolean defining if view should be made visible or gone.
     */
    protected void setViewVisibility(View parent, int id, boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        View view = parent.findViewById(id);

        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    /**
     * Sets the text of the text view specified by the id in the supplied View.
     * 
     * @param parent - The View that contains the given text view.
     * @param id - The id of the text view that should be altered.
     * @param content - The text that should be contained in the text view.
     */
    public void setTextView(View parent, int id, Object content) {
        try {
            TextView textView = (TextView) parent.findViewById(id);
            textView.setText(content.toString());
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    /**
     * The default error response. This should be used with most Volley requests to get the standard
     * error handling.
     */
    public class DefaultErrorHandler implements Response.ErrorListener {
        public final String mFlurryEventTag;
        private final boolean mAllowNoConnectionBlock;

        public DefaultErrorHandler() {
            mFlurryEventTag = "Network Error";
            mAllowNoConnectionBlock = true;
        }

        public DefaultErrorHandler(boolean allowNoConnectionBlock) {
            mFlurryEventTag = "Network Error";
            mAllowNoConnectionBlock = allowNoConnectionBlock;
        }
        public DefaultErrorHandler(String flurryEventTag) {
            mFlurryEventTag = flurryEventTag;
            mAllowNoConnectionBlock = true;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            RbLibFragment.this.stopProgressDialog();
            RbLibFragment.this.handleVolleyError(mFlurryEventTag, error, mAllowNoConnectionBlock);
        }
    }

    private void handleVolleyError(String flurryFailTrackEvent, VolleyError error,
            boolean allowNoConnectionBlock) {
        RbLibActivity activity = (RbLibActivity) getActivity();

        if (activity != null) {
            activity.handleVolleyError(error, allowNoConnectionBlock);
            activity.logNetworkError(flurryFailTrackEvent, error);
        }
    }

    /**
     * Pops up the soft keyboard to allow user input
     * 
     * @param editTextView - Default highlighted view
     */
    protected void showKeyboard(View editTextView) {
        if (isAdded() && editTextView != null) {
            RbLibActivity activity = (RbLibActivity) getActivity();
            activity.showKeyboard(editTextView);
        }
    }

    /**
     * Hides the soft keyboard from user view
     * 
     * @param editTextView - Default highlighted view
     */
    protected void hideKeyboard(View editTextView) {
        RbLibActivity activity = (RbLibActivity) getActivity();
        if (activity != null && editTextView != null) {
            activity.hideKeyboard(editTextView);
        }
    }

    protected void hideKeyboard() {
        RbLibActivity activity = (RbLibActivity) getActivity();
        if (activity != null) {
            hideKeyboard(activity.getCurrentFocus());
        }
    }

    /**
     * Toggles the state of keyboard visibility
     */
    protected void toggleKeyboard() {
        if (isAdded()) {
            RbLibActivity activity = (RbLibActivity) getActivity();
            activity.toggleKeyboard();
        }
    }

    /**
     * Starts a spinning Progress dialog with a specified message
     * 
     * @param message - String present in the dialog
     */
    protected void startProgressDialog(String message) {
        if (isAdded()) {
            RbLibActivity activity = (RbLibActivity) getActivity();
            activity.startProgressDialog(message);
        }
    }

    /**
     * Stops the spinning Progress dialog. This method is called automatically on the error handler
     * or it can be called manually for the success case.
     */
    protected void stopProgressDialog() {
        if (isAdded()) {
            RbLibActivity activity = (RbLibActivity) getActivity();
            activity.stopProgressDialog();
        }
    }

    /**
     * Method to begin the add new image/video process. If the device has a camera and supports the
     * dialog interface it is displayed. Otherwise a new image is simply grabbed from gallery.
     */
    protected void getNewMedia() {
        RbLibActivity activity = (RbLibActivity) getActivity();

        if (!activity.deviceHasCamera() || Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD) {
            getPicture();   // Get image from device
        } else {
            startAddMediaDialog();  // Open the add media dialog to let the user choose
        }
    }

    /** Manually pops the add image dialog */
    protected void startAddMediaDialog() {
        AddMediaDialog dialog = new AddMediaDialog();
        DialogFragment frag = (DialogFragment) getFragmentManager().findFragmentByTag(MEDIA_DIALOG_TAG);

        if (frag != null) {
            frag.dismiss();
        }

        dialog.setCallback(this);
        dialog.setCancelable(true);
        dialog.show(getFragmentManager(), MEDIA_DIALOG_TAG);
    }

    public void showImageSelectionDialog() {
        DialogBuilder builder = new DialogBuilder(getActivity());
        builder.setTitle(R.string.select_photo_upload_title);
        builder.setItems(R.array.pro_photo_upload_list);
        builder.setOnClickListener(new AlertDialogFragment.OnDialogClickListener() {
            @Override
            public void onClick(int which) {
                if (which == 0) {
                    getPicture();
                } else if (which == 1) {
                    capturePhoto();
                }
            }
        });
        builder.show();
    }

    /** Start intent to take a picture. */
    protected void capturePhoto() {
        Intent capturePhoto = new Intent(getActivity(), CameraActivity.class);
        try {
            startActivityForResult(capturePhoto, BaseValues.ACTION_TAKE_PHOTO);
        } catch (ActivityNotFoundException e) {
            showDialog("Your device does not have an application capable of taking photos");
            e.printStackTrace();
        }
    }

    /** Launch intent to grab an image from the photo gallery */
    @SuppressLint("InlinedApi")
    protected void getPicture() {
        Intent getPictureIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        getPictureIntent.setType("image/*");
        getPictureIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

        try {
            startActivityForResult(getPictureIntent, BaseValues.GALLERY);
        } catch (ActivityNotFoundException e) {
            showDialog("Your device does not have an photo gallery application");
            e.printStackTrace();
        }

    }

    /** Start intent to take a video. */
    private void captureVideo() {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, MMS_QUALITY);
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, VIDEO_DURATION_LIMIT);

        try {
            startActivityForResult(intent, BaseValues.ACTION_TAKE_VIDEO);
        } catch (ActivityNotFoundException e) {
            showDialog("Your device does not have an application capable of recording video");
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.v("RbLibFragment", "On Activity Result");
        switch (requestCode) {
            case BaseValues.GALLERY:
            case BaseValues.ACTION_TAKE_VIDEO: // Same method as below
            case BaseValues.ACTION_TAKE_PHOTO:
                Log.v("RbLibFragment", "On Activity Result with action");
                // Ensure user commited to sending image/video
                if (resultCode == Activity.RESULT_OK) {
                    Log.v("RbLibFragment", "On Activity Result with OK RESULT");
                    if (intent.getData() != null) {
                        Log.v("RbLibFragment", "On Activity Result with intent data");
                        onNewMediaReceived(intent.getData());
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    protected void onNewMediaReceived(Uri fileUri) {
        // Override this to do something when a new image is received
    }

    @Override
    public void onGallery() {
        getPicture();
    }

    @Override
    public void onPhoto() {
        capturePhoto();
    }

    @Override
    public void onVideo() {
        captureVideo();
    }

    public void setRotationLock(boolean locked) {
        RbLibActivity activity = (RbLibActivity) getActivity();
        if (activity != null) {
            activity.setRotationLock(locked);
        }
    }

    /**
     * Generic, type safe method of finding views based on ID.
     * 
     * @param parent The parent view to search
     * @param id The ID of the desired child view
     * @return The view in parent with ID id
     */
    public <T extends View> T findById(View parent, int id) {
        return (T) parent.findViewById(id);
    }
}
