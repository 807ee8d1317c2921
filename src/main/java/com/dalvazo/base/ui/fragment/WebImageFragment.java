/*
 * Shows a single media item passed as a JSON string in the fragment arguments. Images load at
 * their full URL; videos load their thumbnail and show a play button that opens
 * MediaReviewActivity with the video URL, a video flag, deletion disabled and the media id.
 */
package com.dalvazo.base.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.android.volley.toolbox.NetworkImageView;
import com.google.gson.Gson;
import com.dalvazo.base.R;
import com.dalvazo.base.model.MediaModel;
import com.dalvazo.base.ui.MediaReviewActivity;
import com.dalvazo.network.VolleyManager;

/**
 * Fragment that downloads and displays the image at the specified URL.
 * 
 */
public class WebImageFragment extends RbLibFragment {

    public static final String IMAGE_DATA_EXTRA = "url";
    
    MediaModel mMedia;

    VideoView videoView;

    /**
     * The media is passed as its JSON form under IMAGE_DATA_EXTRA and parsed again in onCreate.
     */
    public static WebImageFragment newInstance(String serializedMedia) {
        WebImageFragment f = new WebImageFragment();

        Bundle args = new Bundle();
        args.putString(IMAGE_DATA_EXTRA, serializedMedia);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Gson gson = new Gson();
        // Starts empty so that, without arguments, parsing is skipped and mMedia stays unset.
        String serialized = "";
        
        if(getArguments() != null) {
            serialized = getArguments().getString(IMAGE_DATA_EXTRA);
        }
        
        if (serialized.length() > 0) {
            mMedia = gson.fromJson(serialized, MediaModel.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_web_image, container, false);

        // Display the proper media
        String url;
        // A video shows its thumbnail URL in the image view, while an image shows its own URL.
        if (mMedia.isVideo()) {
            url = mMedia.getThumbNailUrl();
            markAsVideo(v);
        } else {
            url = mMedia.getUrl();
        }

        postImage(v, url);

        return v;
    }

    private void postImage(View v, String url) {
        NetworkImageView image = (NetworkImageView) v.findViewById(R.id.image);
        image.setVisibility(View.VISIBLE);
        image.setImageUrl(url, VolleyManager.getImageLoader());
    }

    private void markAsVideo(View v) {
        View play = v.findViewById(R.id.play);
        play.setVisibility(View.VISIBLE);

        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startVideoReview();
            }
        });
    }

    private void startVideoReview() {
        Intent intent = new Intent(getActivity(), MediaReviewActivity.class);
        
        String mediaUrl = mMedia.getUrl();

        // A video with no URL yet is reported as still processing instead of opening the review
        // screen.
        if (mediaUrl == null) {
            showDialog("Video still processing");
        } else {
            intent.putExtra("url", mediaUrl);
            intent.putExtra("isVideo", true);
            intent.putExtra("can_delete", false);
            intent.putExtra("serial", mMedia.getId());
            startActivityForResult(intent, MediaReviewActivity.MEDIA_REVIEW);
        }
    }
}
