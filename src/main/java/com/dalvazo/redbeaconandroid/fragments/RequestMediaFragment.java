package com.dalvazo.redbeaconandroid.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.android.volley.toolbox.NetworkImageView;
import com.dalvazo.base.model.MediaModel;
import com.dalvazo.network.VolleyManager;
import com.dalvazo.redbeaconandroid.R;
import com.dalvazo.redbeaconandroid.RbActivity;
import com.dalvazo.redbeaconandroid.RequestV2Activity;

import java.util.ArrayList;

/**
 * Responsible for displaying media that has been added to request
 * and listens for the add media button to be clicked.
 *
 */
public class RequestMediaFragment extends RbFragment {

    public interface ExtraMediaListener {
        /**
         * Called when a user completes the media screen.
         */
        public void onCompleteAddMedia();

        /**
         * Called when the user presses the add image button
         */
        public void onAddMedia();
    }

    private ExtraMediaListener mMediaCallback;
    private ArrayList<MediaModel> mMedia;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement ExtraMediaListener. Any other host fails here with a message
            // naming it.
            mMediaCallback = (ExtraMediaListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement ExtraMediaListener");
        }
    }


    /**
     * Retrieves the media of the current request from the activity. The activity must be a
     * RequestV2Activity.
     */
    public void getMedia() {
        try {
            RequestV2Activity requestActivity = (RequestV2Activity) getActivity();
            mMedia = requestActivity.getMedia().getBaseArray();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " is Not a RequestV2Activity");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The instance survives configuration changes, but mMedia is fetched again from the
        // activity on every onCreateView.
        setRetainInstance(true);

        View content;
        getMedia();
        // With no media array, no view is built and the fragment shows nothing.
        if (mMedia == null) {
            Log.e("REQUEST_MEDIA", "Media is null");
            content = null;
        } else {
            content = inflater.inflate(R.layout.fragment_add_media_view, container, false);
            setThumbnails(content);
            setAddImageListener(content);

            Button submit = (Button) content.findViewById(R.id.submit);
            submit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mMediaCallback.onCompleteAddMedia();
                }
            });
        }
        return content;
    }

    /**
     * Redraw the view to include a new image if the user added one.
     */
    public void updateView() {
        // Must only be called once onCreateView has returned a non-null view, because getView() is
        // dereferenced without a check.
        View root = getView();
        setThumbnails(root);
    }


    /**
     * Listener used to call activity that adds media
     * @param root parent container that holds button
     */
    private void setAddImageListener(View root) {
        View addPhoto = root.findViewById(R.id.add_media);
        addPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMediaCallback.onAddMedia();
            }
        });
    }

    /**
     * Sets the thumbnails of the photos added
     * @param root - Parent container that holds the thumbnail images.
     */
    private void setThumbnails(View root) {
        RbActivity activity = (RbActivity) getActivity();
        LayoutInflater inflater = activity.getLayoutInflater();
        ViewGroup content = (ViewGroup) root.findViewById(R.id.RequestAddMedia_media);

        View addPhoto = content.findViewById(R.id.add_media);

        // Five or more media hide the add button. INVISIBLE rather than GONE keeps its space in
        // the row.
        if (mMedia.size() > 4) {
            addPhoto.setVisibility(View.INVISIBLE);
        } else {
            addPhoto.setVisibility(View.VISIBLE);
        }

        // The last child of the media container is the add-media button, so every child before it
        // is a thumbnail. For example, 3 thumbnails plus the button make 4 children, giving
        // imageCount 3.
        int imageCount = content.getChildCount() - 1;
        //  Media was removed, i.e. there are more thumbnails than media items
        if (imageCount > mMedia.size()) {
            // Removes surplus thumbnails from the end, starting right after the last one still
            // needed. For example, 5 thumbnails and 3 media remove indices 3 and 4, and the button
            // moves back to index 3.
            int count = imageCount - mMedia.size();
            content.removeViews(mMedia.size(), count);
        }

        int position = 0;
        for (final MediaModel media: mMedia) {
            // Holders are reused in list order, so thumbnail i always shows mMedia item i.
            View thumbnail = getPhotoView(inflater, content, position);
            NetworkImageView imageView =
                    (NetworkImageView) thumbnail.findViewById(R.id.ThumbnailHolder_image);
            imageView.setImageUrl(media.getThumbNailUrl(), VolleyManager.getImageLoader());
            // A reused holder may have shown a video before.
            thumbnail.findViewById(R.id.ThumbnailHolder_video).setVisibility(media.isVideo() ? View.VISIBLE : View.GONE);
            thumbnail.setOnClickListener(newThumbnailClickListener(activity, media));
            position++;
        }

        Button submit = (Button) root.findViewById(R.id.submit);
        // Only the label changes. Both labels lead to onCompleteAddMedia.
        if (mMedia.isEmpty()) {
            submit.setText("No thanks");
        } else {
            submit.setText("Next");
        }
    }

    /**
     * Starts a full review of a media item when clicked.
     */
    private View.OnClickListener newThumbnailClickListener(final RbActivity activity, final MediaModel media) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startMediaReview(media, true);
            }
        };
    }

    /**
     * Reuses the holder already at this position. Otherwise it inflates a new one and inserts it
     * before the last child, so the add button stays last.
     */
    private View getPhotoView(LayoutInflater inflater, ViewGroup mediaListView, int position) {
        ViewGroup holder;
        if (position >= mediaListView.getChildCount() - 1) {
            holder = (ViewGroup) inflater.inflate(R.layout.thumbnail_holder, mediaListView, false);
            mediaListView.addView(holder, mediaListView.getChildCount() - 1);
        } else {
            holder = (ViewGroup) mediaListView.getChildAt(position);
        }
        return holder;
    }
}
