/*
 * Shows one image or video full screen, taking its url, serial, media kind and delete permission
 * from the launching intent or, after recreation, from the saved bundle. onResume renders the
 * media each time the activity comes forward: a network image, a streaming video view, or a "still
 * processing" message when no url exists. When deletion is allowed, the button ends the activity
 * with RESULT_OK and the serial in the result, leaving the caller to act on it.
 */
package com.dalvazo.base.ui;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.volley.toolbox.NetworkImageView;
import com.dalvazo.base.R;
import com.dalvazo.network.VolleyManager;

/**
 * Activity for reviewing an image or a video.
 */

public class MediaReviewActivity extends RbLibActivity {

    @SuppressWarnings("WeakerAccess")
    public static final String URL_KEY = "url";

    @SuppressWarnings("WeakerAccess")
    public static final String IMAGE_ID_KEY = "serial";

    public static final String CAN_DELETE_KEY = "can_delete";

    public static final String IS_VIDEO_KEY = "isVideo";

    public static final int MEDIA_REVIEW = 9;

    /**
     * Id of the media, sent back to the caller when the button is pressed.
     */
    private String mSerial;

    private String mUrl;

    /**
     * Picks the video view or the image view in onResume, and the wording of the processing
     * message.
     */
    private boolean mIsVideo;

    private boolean mCanDelete;

    private VideoView mVideoView;

    /**
     * Called when the activity is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_review);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        // A null bundle means a fresh start, so the extras come from the intent; otherwise the
        // values written by onSaveInstanceState are restored. Both paths default the flags to
        // false when a key is absent.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            mSerial = intent.getStringExtra(IMAGE_ID_KEY);
            mUrl = intent.getStringExtra(URL_KEY);
            mIsVideo = intent.getBooleanExtra(IS_VIDEO_KEY, false);
            mCanDelete = intent.getBooleanExtra(CAN_DELETE_KEY, false);
        } else {
            mSerial = savedInstanceState.getString(IMAGE_ID_KEY);
            mUrl = savedInstanceState.getString(URL_KEY);
            mIsVideo = savedInstanceState.getBoolean(IS_VIDEO_KEY, false);
            mCanDelete = savedInstanceState.getBoolean(CAN_DELETE_KEY, false);
        }
        // onPause relies on this staying null until postVideo finds the video view, so
        // stopPlayback runs only for a video that was set up.
        mVideoView = null;

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(IMAGE_ID_KEY, mSerial);
        outState.putString(URL_KEY, mUrl);
        outState.putBoolean(IS_VIDEO_KEY, mIsVideo);
        outState.putBoolean(CAN_DELETE_KEY, mCanDelete);
    }

    @Override
    public void onResume() {
        super.onResume();
        TextView noImageTextView = (TextView) findViewById(R.id.no_url_error);
        noImageTextView.setVisibility(View.GONE);
        // A null url, such as when the extra was never put, shows a message like "Video is still
        // processing" instead of loading anything.
        if (mUrl == null) {
            noImageTextView.setVisibility(View.VISIBLE);
            String errorText = "";
            if (mIsVideo) {
                errorText = "Video";
            } else {
                errorText = "Image";
            }
            noImageTextView.setText(errorText + " is still processing");
        } else {
            if (mIsVideo) {
                postVideo(mUrl);
            } else {
                postImage(mUrl);
            }
        }
        // Without permission the button and footer are hidden; the footer uses INVISIBLE so it
        // keeps its space in the layout.
        if (mCanDelete) {
            startDeleteMediaListener();
        } else {
            findViewById(R.id.button).setVisibility(View.GONE);
            findViewById(R.id.footer).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the player when leaving; since onResume calls postVideo again, the URI is set anew
        // on return.
        if (mVideoView != null) {
            mVideoView.stopPlayback();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    private void postImage(String url) {
        setViewVisibility(R.id.play, false);
        NetworkImageView image = (NetworkImageView) findViewById(R.id.image);
        image.setVisibility(View.VISIBLE);
        image.setImageUrl(url, VolleyManager.getImageLoader());
    }

    private void postVideo(String uriString) {
        Uri uri = Uri.parse(uriString);
        mVideoView = (VideoView) findViewById(R.id.videoView);
        // A layout without the video view ends the activity instead of failing later.
        if (mVideoView == null) {
            this.finish();
        } else {
            final View bar = findViewById(R.id.loading_bar);
            bar.setVisibility(View.VISIBLE);
            mVideoView.setVisibility(View.VISIBLE);
            mVideoView.setVideoURI(uri);
            MediaController mediaController = new MediaController(this);
            mediaController.setAnchorView(mVideoView);
            mVideoView.setMediaController(mediaController);
            // Playback starts only once the media is prepared, and the loading bar shown above is
            // hidden at that point.
            mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mVideoView.start();
                    bar.setVisibility(View.GONE);
                }
            });
        }
    }

    private void startDeleteMediaListener() {
        View button = findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finishActivity(true);
            }
        });
    }

    private void finishActivity(boolean result) {
        if (result) {
            // The caller gets the serial under IMAGE_ID_KEY to know which item to delete.
            setResult(Activity.RESULT_OK, new Intent().putExtra(IMAGE_ID_KEY, mSerial));
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        finish();
    }

}
