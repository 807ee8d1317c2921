/*
 * Builds the compose screen for a private message that can carry up to five uploaded media items,
 * and keeps those items and an uploading flag across recreation through the saved-state bundle. A
 * chosen file goes to MediaUploadService through startUpload, and the upload result comes back as
 * a local broadcast that MediaUploadReceiver routes into onUploadFinished, which parses the
 * returned MediaModel, appends it and redraws the thumbnails. Sending hands the text and the
 * attached media to the registered NewPrivateMessageInterface, and the caller is expected to call
 * notifyMessageSent afterwards to clear the form. Subclasses supply the upload host through
 * getHostAddress.
 */
package com.dalvazo.base.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalvazo.base.GsonManager;
import com.dalvazo.base.R;
import com.dalvazo.base.model.MediaModel;
import com.dalvazo.base.ui.MediaReviewActivity;
import com.dalvazo.base.ui.RbLibActivity;
import com.dalvazo.base.ui.view.MasonLayout;
import com.dalvazo.base.ui.view.OverlayNetworkImageView;
import com.dalvazo.network.MediaUploadService;
import com.dalvazo.network.VolleyManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class PrivateMessageFragment extends RbLibFragment {
    /**
     * Caps the thumbnail slots: onCreateView builds exactly this many image views and updateImages
     * fills at most this many, hiding the add-media thumbnail once the list reaches it.
     */
    private static final int MAX_IMAGE_UPLOAD = 5;

    private static final String UPLOAD_PATH = "/jobsdone/upload_job_image";

    // Instance state keys
    private static final String SAVED_IMAGES_KEY = "savedImages";
    private static final String CURRENTLY_UPLOADING_KEY = "currentlyUploading";

    private ImageView mAddMediaButton;
    private ViewGroup mUploadMediaThumbnail;

    private MasonLayout mPrivateMessageMedia;
    private EditText mMessageField;
    private View mSendMessgeButton;

    /**
     * Order matters: an item's position is the slot it is drawn in and the tag the review click
     * uses to find it again.
     */
    private final List<MediaModel> mMessageMedia = new ArrayList<MediaModel>(MAX_IMAGE_UPLOAD);
    private final MediaUploadReceiver uploadReceiver = new MediaUploadReceiver();

    /**
     * While true, sendMessage refuses to send; it is set before an upload is queued and cleared
     * when any upload result arrives.
     */
    private boolean mIsUploading = false;

    private NewPrivateMessageInterface mCallback;

    public interface NewPrivateMessageInterface {
        public void sendPrivateMessage(String message, List<MediaModel> media);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Registered against the activity in onAttach and unregistered in onDetach, so upload
        // results are only delivered while the fragment is attached.
        IntentFilter intentFilter = new IntentFilter("com.dalvazo.MEDIA_UPLOAD_SERVICE");
        LocalBroadcastManager.getInstance(activity).registerReceiver(uploadReceiver, intentFilter);
    }

    @Override
    public void onDetach() {
        Activity activty = getActivity();
        LocalBroadcastManager.getInstance(activty).unregisterReceiver(uploadReceiver);
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Rebuilds the list and flag written by onSaveInstanceState; views are not created yet, so
        // onCreateView applies them.
        if (savedInstanceState != null) {
            Gson gson = GsonManager.getGson();

            // Restore any unsent images
            String savedMediaState = savedInstanceState.getString(SAVED_IMAGES_KEY);

            if (savedMediaState != null) {
                // The anonymous TypeToken subclass keeps the generic List<MediaModel> type, which
                // Gson needs to build MediaModel elements rather than generic maps.
                Type mediaModelList = new TypeToken<List<MediaModel>>() {
                }.getType();
                List<MediaModel> media = gson.fromJson(savedMediaState, mediaModelList);
                mMessageMedia.addAll(media);
            }

            // Restore upload status
            mIsUploading = savedInstanceState.getBoolean(CURRENTLY_UPLOADING_KEY, false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Gson gson = GsonManager.getGson();
        outState.putString(SAVED_IMAGES_KEY, gson.toJson(mMessageMedia));
        outState.putBoolean(CURRENTLY_UPLOADING_KEY, mIsUploading);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View content = inflater.inflate(R.layout.fragment_new_private_message, container, false);

        mSendMessgeButton = content.findViewById(R.id.NewPrivateMessage_send);
        mMessageField = (EditText) content.findViewById(R.id.NewPrivateMessage_message);
        mSendMessgeButton.setOnClickListener(new SendMessageClickListenr());

        mAddMediaButton = (ImageView) content.findViewById(R.id.NewPrivateMessage_add_media);
        mAddMediaButton.setOnClickListener(new AddMediaClickListener());

        mPrivateMessageMedia = (MasonLayout) content.findViewById(R.id.NewPrivateMessage_media);
        mUploadMediaThumbnail = (ViewGroup) content.findViewById(R.id.add_media);
        mUploadMediaThumbnail.setOnClickListener(new AddMediaClickListener());
        // Starts hidden; updateImages at the end of this method decides the real visibility from
        // the restored list.
        mPrivateMessageMedia.setVisibility(View.GONE);

        View.OnClickListener clickListener = new ImageClickListener();
        // Each view is inserted at index 0, so the five image views occupy child positions 0 to 4
        // ahead of anything the layout already held, which is what getChildAt(i) in updateImages
        // relies on.
        for (int i = 0; i < MAX_IMAGE_UPLOAD; i++) {
            OverlayNetworkImageView image = (OverlayNetworkImageView) inflater.inflate(R.layout.message_image,
                    mPrivateMessageMedia, false);
            image.setOnClickListener(clickListener);
            mPrivateMessageMedia.addView(image, 0);
        }

        // Order matters: updateImages sets the idle layout first, then setCurrentlyUploading
        // overrides it if an upload was in progress. For example, a restore with no media and
        // uploading true first hides the grid, then shows it again with the progress thumbnail.
        updateImages();
        setCurrentlyUploading(mIsUploading);

        return content;
    }

    public boolean isUploading() {
        return mIsUploading;
    }

    private boolean hasValidMessage() {
        return mMessageField.getText().length() > 0;
    }

    private String getMessageText() {
        return mMessageField.getText().toString();
    }

    /**
     * Checks run in order, so an empty message is reported before a pending upload; with no
     * callback set the click does nothing.
     */
    private void sendMessage() {
        if (!hasValidMessage()) {
            showDialog("You must enter a message to send");
        } else if (mIsUploading) {
            showDialog("Media for this message is still uploading");
        } else if (mCallback != null) {
            // The live list is passed, so notifyMessageSent clearing it also empties what the
            // callback was given.
            mCallback.sendPrivateMessage(getMessageText(), mMessageMedia);
        }
    }

    public void notifyMessageSent() {
        mMessageField.setText("");
        mMessageMedia.clear();
        updateImages();
    }

    public void setNewPrivateMessageInterface(NewPrivateMessageInterface callback) {
        mCallback = callback;
    }

    /**
     * A missing success flag counts as failure. Clearing the uploading state here only resets the
     * progress indicator and icon; on success updateImages then restores the layout, while on
     * failure the uploading layout stays and only the error dialog is shown.
     */
    private void onUploadFinished(Bundle results) {
        boolean success = results.getBoolean("success", false);
        setCurrentlyUploading(false);

        if (success) {
            String result = results.getString("result");

            Gson gson = GsonManager.getGson();
            MediaModel media = gson.fromJson(result, MediaModel.class);

            mMessageMedia.add(media);
            updateImages();
        } else {
            String error = results.getString("error");
            showDialog(error);
        }
    }

    /**
     * Changes the view mode to the appropriate upload state.
     *
     * @param isUploading True of we are currently uploading
     */
    public void setCurrentlyUploading(boolean isUploading) {
        // Only the start of an upload changes the layout; passing false just hides the progress
        // indicator and restores the camera icon.
        mIsUploading = isUploading;
        int imageRes = isUploading ? R.drawable.searching : R.drawable.ic_camera;

        setViewVisibility(mUploadMediaThumbnail, R.id.ImageGridView_upload_progress, isUploading);
        mAddMediaButton.setImageResource(imageRes);

        // When we begin uploading, we need to switch out the image layout
        if (isUploading) {
            mPrivateMessageMedia.setVisibility(View.VISIBLE);
            mAddMediaButton.setVisibility(View.GONE);
            mUploadMediaThumbnail.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates the image grid and small layout based on currently uploaded images. The small layout
     * is shown only when there are no images in the grid.
     */
    public void updateImages() {
        // Example with two items: slots 0 and 1 show thumbnails tagged 0 and 1, slots 2 to 4 are
        // hidden, the grid is shown, the small add button is hidden and the add-media thumbnail
        // stays visible because 5 > 2; with five items that thumbnail is hidden too.
        OverlayNetworkImageView image;
        for (int i = 0; i < MAX_IMAGE_UPLOAD; i++) {
            image = (OverlayNetworkImageView) mPrivateMessageMedia.getChildAt(i);

            if (mMessageMedia.size() > i) {
                MediaModel media = mMessageMedia.get(i);
                // The tag is the list index that ImageClickListener passes to startMediaReview.
                image.setTag(i);
                image.setImageUrl(media.getThumbNailUrl(), VolleyManager.getImageLoader());
                image.setVisibility(View.VISIBLE);
            } else {
                image.setVisibility(View.GONE);
            }
        }

        int uploadImageSmallVisibility = mMessageMedia.size() == 0 ? View.VISIBLE : View.GONE;
        int imagesViewVisibility = mMessageMedia.size() > 0 ? View.VISIBLE : View.GONE;
        int thumbnailVisibility = MAX_IMAGE_UPLOAD > mMessageMedia.size() ? View.VISIBLE : View.GONE;

        mPrivateMessageMedia.setVisibility(imagesViewVisibility);
        mAddMediaButton.setVisibility(uploadImageSmallVisibility);
        mUploadMediaThumbnail.setVisibility(thumbnailVisibility);
    }

    /**
     * The uploading state is set before queuing, so the grid and progress indicator appear at
     * once; the result arrives later through MediaUploadReceiver.
     */
    public void startUpload(Uri fileUri) {
        setCurrentlyUploading(true);
        MediaUploadService.addRequestToQueue(getActivity(), fileUri, getHostAddress(), UPLOAD_PATH);
    }

    private void startMediaReview(int index) {
        RbLibActivity activity = (RbLibActivity) getActivity();

        // Guards against a tag that points past the current list, for example after removeImage
        // has shortened it.
        if (mMessageMedia.size() > index) {
            MediaModel mediaObj = mMessageMedia.get(index);
            Intent intent = activity.newMediaReviewIntent(mediaObj, true);
            startActivityForResult(intent, MediaReviewActivity.MEDIA_REVIEW);
        }
    }

    /**
     * Removes every item with a matching id; later items shift down, and updateImages then re-tags
     * the slots with their new indices.
     */
    public void removeImage(String imageId) {
        Iterator<MediaModel> iterator = mMessageMedia.iterator();
        while (iterator.hasNext()) {
            MediaModel media = iterator.next();

            if (media.getId().equals(imageId)) {
                iterator.remove();
            }
        }

        updateImages();
    }

    public abstract String getHostAddress();

    private class MediaUploadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle results = intent.getExtras();
            onUploadFinished(results);
        }
    }

    private class SendMessageClickListenr implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            sendMessage();
        }
    }

    private class AddMediaClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            showImageSelectionDialog();
        }
    }

    private class ImageClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            try {
                // A tag that is not an Integer is caught and logged, so the click is ignored.
                Integer index = (Integer) view.getTag();
                startMediaReview(index);
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
    }
}
