/*
 * Sends a message to the pro of one bid on top of the library's private message fragment. The bid
 * id travels in the fragment arguments. Each picked photo is uploaded as soon as it arrives, and
 * the library calls back into sendPrivateMessage with the text and the uploaded media. The app's
 * default request URL serves as the host address for those uploads.
 */
package com.dalvazo.redbeaconandroid.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.android.volley.Response;
import com.dalvazo.base.model.MediaModel;
import com.dalvazo.base.model.NetworkResponseModel;
import com.dalvazo.base.ui.MediaReviewActivity;
import com.dalvazo.base.ui.fragment.PrivateMessageFragment;
import com.dalvazo.network.VolleyManager;
import com.dalvazo.redbeaconandroid.RbActivity;
import com.dalvazo.redbeaconandroid.network.RbApiRequests;

import java.util.List;

/**
 * Example of the library's PrivateMessageFragment: a message to the pro of one bid, with photos
 * uploaded to the app's server and sent as its attachments. Any RbLibActivity can host it.
 */
public class ProMessageFragment extends PrivateMessageFragment implements
        PrivateMessageFragment.NewPrivateMessageInterface {

    public static ProMessageFragment newInstance(String bidId) {
        ProMessageFragment frag = new ProMessageFragment();
        Bundle args = new Bundle();
        // Keeping the bid id in the arguments keeps it across recreation, where sendPrivateMessage
        // reads it.
        args.putString(RbActivity.BID_ID_KEY, bidId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering itself as the send handler is what routes the library's send action to
        // sendPrivateMessage below.
        setNewPrivateMessageInterface(this);
    }

    @Override
    public String getHostAddress() {
        // The host is the default base URL the app's other requests use.
        return VolleyManager.getDefaultRequestValues().getUrl();
    }

    @Override
    protected void onNewMediaReceived(Uri fileUri) {
        // Each new media URI is uploaded at once, so its result is ready when the message is sent.
        startUpload(fileUri);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A photo deleted in its review leaves the message.
        if (requestCode == MediaReviewActivity.MEDIA_REVIEW && intent != null) {
            // The image id from the review result names the photo to drop. A review result with no
            // intent falls through to the library's handling.
            removeImage(intent.getStringExtra(MediaReviewActivity.IMAGE_ID_KEY));
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void sendPrivateMessage(String message, List<MediaModel> media) {
        // notifyMessageSent runs for every parsed reply without reading its success flag; errors
        // on the request itself go to DefaultErrorHandler.
        RbApiRequests.sendPrivateMessage(this, new Response.Listener<NetworkResponseModel>() {
            @Override
            public void onResponse(NetworkResponseModel response) {
                notifyMessageSent();
            }
        }, new DefaultErrorHandler(), message, media, getArguments().getString(RbActivity.BID_ID_KEY));
    }
}
