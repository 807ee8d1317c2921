package com.dalvazo.redbeaconandroid;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;

import com.dalvazo.base.BaseValues;
import com.dalvazo.base.GsonManager;
import com.dalvazo.base.model.MediaModel;
import com.dalvazo.base.ui.dialog.AddMediaDialog;
import com.dalvazo.base.ui.fragment.RbLibFragment;
import com.dalvazo.network.MediaUploadService;
import com.dalvazo.network.VolleyManager;

/**
 * Base for screens that add photos or videos. A picked or captured file is uploaded through
 * MediaUploadService, and the result comes back through onCompleteUpload. One upload runs at a
 * time, and its state survives recreation.
 */
public abstract class BaseMediaActivity extends RbActivity implements AddMediaDialog.AddMediaListener {

    private static final String UPLOAD_PATH = "/jobsdone/upload_job_image";

    /**
     * True while an upload, and so its progress dialog, is running. RequestV2Activity reads it too.
     */
    private static final String UPLOADING_KEY = "progress_dialog";

    private boolean mIsUploading = false;

    /**
     * When set, it is appended to the upload url as a path segment, binding the media to that job.
     */
    private String mUploadJobId;

    private final BroadcastReceiver mUploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every screen of this kind hears the broadcast; only the one that started the upload
            // takes it.
            if (mIsUploading) {
                onUploadFinished(intent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mIsUploading = savedInstanceState.getBoolean(UPLOADING_KEY, false);
        }
        // Registered for the whole life of the screen, so a result that arrives while another
        // screen is in front still ends the upload here.
        LocalBroadcastManager.getInstance(this).registerReceiver(mUploadReceiver, new IntentFilter(MediaUploadService.BROADCAST_IDENTIFIER));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mUploadReceiver);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(UPLOADING_KEY, mIsUploading);
    }

    public void setUploadJobId(String jobId) {
        mUploadJobId = jobId;
    }

    public boolean isUploadingMedia() {
        return mIsUploading;
    }

    /**
     * Offers gallery, photo or video when the device has a camera; otherwise opens the gallery.
     */
    public void getNewMedia() {
        if (deviceHasCamera()) {
            startAddMediaDialog();
        } else {
            startGallery(true);
        }
    }

    public void startAddMediaDialog() {
        FragmentManager fm = getSupportFragmentManager();
        DialogFragment frag = (DialogFragment) fm.findFragmentByTag(RbLibFragment.MEDIA_DIALOG_TAG);
        if (frag != null) {
            frag.dismiss();
        }

        AddMediaDialog dialog = new AddMediaDialog();
        dialog.setCallback(this);
        dialog.show(fm, RbLibFragment.MEDIA_DIALOG_TAG);
    }

    @Override
    public void onGallery() {
        startGallery(true);
    }

    @Override
    public void onPhoto() {
        capturePhoto();
    }

    @Override
    public void onVideo() {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, RbLibFragment.MMS_QUALITY);
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, RbLibFragment.VIDEO_DURATION_LIMIT);
        try {
            startActivityForResult(intent, BaseValues.ACTION_TAKE_VIDEO);
        } catch (ActivityNotFoundException e) {
            showStateSafeDialog("Your device does not have an application capable of recording video");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case BaseValues.ACTION_TAKE_PHOTO:
            case BaseValues.ACTION_TAKE_VIDEO:
            case BaseValues.GALLERY:
                // Only a committed pick or capture that names a file is uploaded.
                if (resultCode == RESULT_OK && intent != null && intent.getData() != null) {
                    startUpload(intent.getData());
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    private void startUpload(Uri mediaUri) {
        mIsUploading = true;
        onStartUpload();

        Bundle params = new Bundle();
        if (mUploadJobId != null) {
            params.putString(JOB_ID_KEY, mUploadJobId);
        }
        String host = VolleyManager.getDefaultRequestValues().getUrl();
        MediaUploadService.addUrlParamRequestToQueue(this, mediaUri, host, UPLOAD_PATH, params);
    }

    /**
     * On success the reply is the uploaded MediaModel as JSON; on failure the dialog is closed and
     * the service's error is shown.
     */
    private void onUploadFinished(Intent result) {
        mIsUploading = false;
        if (result.getBooleanExtra(MediaUploadService.BROADCAST_SUCCESS, false)) {
            String json = result.getStringExtra(MediaUploadService.BROADCAST_RESULT);
            onCompleteUpload(GsonManager.getGson().fromJson(json, MediaModel.class));
        } else {
            stopProgressDialog();
            showStateSafeDialog(result.getStringExtra(MediaUploadService.BROADCAST_ERROR));
        }
    }

    /**
     * Hook called when an upload starts, and again after recreation by subclasses that check
     * isUploadingMedia.
     */
    public void onStartUpload() {
    }

    /**
     * Hook called with the uploaded media. The progress dialog is left to the subclass.
     */
    public void onCompleteUpload(MediaModel mediaModel) {
    }
}
