/*
 * Builds a read-only summary of the request held by a RequestV2Activity, which must also implement
 * SendRequestListener. onCreateView adds one bullet line per reviewed answer and a final zipcode
 * line. It then adds media thumbnails and, when present, the extra details. The send button's
 * label depends on the rbMedium argument and the user's associate status, and the button forwards
 * to onSendRequest. updateMedia rebuilds only the thumbnails, for use after media changes while
 * the view exists.
 */
package com.dalvazo.redbeaconandroid.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.dalvazo.base.model.MediaModel;
import com.dalvazo.network.VolleyManager;
import com.dalvazo.redbeaconandroid.R;
import com.dalvazo.redbeaconandroid.RbActivity;
import com.dalvazo.redbeaconandroid.RequestV2Activity;
import com.dalvazo.redbeaconandroid.models.RequestMediaModel;
import com.dalvazo.redbeaconandroid.models.RequestModelV2;
import com.dalvazo.redbeaconandroid.utils.UserModelManager;
import com.dalvazo.redbeaconandroid.utils.Utils;

import java.util.ArrayList;

public class RequestReviewFragment extends Fragment{

    /**
     * Argument keys written by newInstance and read in onCreateView.
     */
    private static final String ZIPCODE_KEY = "zipcode";
    private static final String RB_MEDIUM_KEY = "rbMedium";

    private RequestModelV2 mRequest;
    private RequestMediaModel mMedia;
    private SendRequestListener mCallback;

    public interface SendRequestListener {

        public void onSendRequest();
    }



    public static RequestReviewFragment newInstance(String zipcode, boolean rbMedium) {
        RequestReviewFragment frag = new RequestReviewFragment();

        Bundle args = new Bundle();
        args.putString(ZIPCODE_KEY, zipcode);
        args.putBoolean(RB_MEDIUM_KEY, rbMedium);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Retrieves the current request and its media from the activity. The activity must be a
     * RequestV2Activity.
     */
    public void getRequest() {
        try {
            RequestV2Activity activity = (RequestV2Activity) getActivity();
            mMedia = activity.getMedia();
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
            mCallback = (SendRequestListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement SendRequestListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View content;
        getRequest();
        Bundle args = getArguments();
        // With no request or no arguments the fragment shows no view, so later calls such as
        // updateMedia need a view to exist.
        if (mRequest == null || args == null) {
            Log.e("REQUEST_REVIEW",
                    "Fragment attempted to start with a null request object");
            content = null;
        } else {
            content = inflater.inflate(R.layout.fragment_request_review, container, false);

            ViewGroup answersView = (ViewGroup) content.findViewById(R.id.review_answers);
            showRequestReview(answersView);

            ViewGroup mediaView = (ViewGroup) content.findViewById(R.id.media);
            showRequestMedia(mediaView);

            ViewGroup notesView = (ViewGroup) content.findViewById(R.id.notes);
            showNotes(notesView);

            UserModelManager userManager = UserModelManager.getInstance();

            TextView sendRequest = (TextView) content.findViewById(R.id.send_request);
            // Label precedence: rbMedium gives "Find Pros", otherwise associates see "Next",
            // otherwise the layout's own text stays.
            if (args.getBoolean(RB_MEDIUM_KEY, false)) {
                sendRequest.setText("Find Pros");
            }
            else if (userManager.isAssociate()) {
                sendRequest.setText("Next");
            }
            sendRequest.setOnClickListener(new SubmitListener());

            // Added after showRequestReview so the zipcode is the last bullet below the answers.
            showZipcode(answersView, args.getString(ZIPCODE_KEY));
        }
        return content;
    }

    private void showZipcode(ViewGroup answersView, String zipcode) {
        TextView text = new TextView(getActivity());
        text.setText("My zipcode is " + zipcode + ".");
        text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dot, 0, 0, 0);
        text.setCompoundDrawablePadding(10);
        // The padding values are in pixels, so the bullets do not scale with screen density.
        text.setPadding(20, 5, 0, 5);
        answersView.addView(text);
    }

    private void showRequestReview(ViewGroup answersView) {
        ArrayList<String> answers = mRequest.getQuestionsForReview();

        for (int i = 0; i < answers.size(); i++) {
            TextView text = new TextView(getActivity());
            text.setText(answers.get(i));
            text.setPadding(20, 5, 0, 5);
            text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dot, 0, 0, 0);
            text.setCompoundDrawablePadding(10);
            answersView.addView(text);
        }
    }

    /**
     * Uses getView() directly, so it must only be called while the fragment's view exists.
     */
    public void updateMedia() {
        ViewGroup mediaView = (ViewGroup) getView().findViewById(R.id.media);
        showRequestMedia(mediaView);
    }

    private void showRequestMedia(ViewGroup mediaView) {
        final RbActivity activity = (RbActivity) getActivity();
        LayoutInflater inflater = activity.getLayoutInflater();

        // The group is cleared first so that calling this again through updateMedia rebuilds the
        // thumbnails instead of appending duplicates.
        mediaView.removeAllViews();
        for (final MediaModel media: mMedia.getBaseArray()) {

            View thumbnail = inflater.inflate(R.layout.thumbnail_holder, mediaView, false);
            mediaView.addView(thumbnail);

            NetworkImageView imageView =
                    (NetworkImageView) thumbnail.findViewById(R.id.ThumbnailHolder_image);
            imageView.setImageUrl(media.getThumbNailUrl(), VolleyManager.getImageLoader());
            // Each thumbnail is freshly inflated, so only the video case has to change the badge.
            if (media.isVideo()) {
                thumbnail.findViewById(R.id.ThumbnailHolder_video).setVisibility(View.VISIBLE);
            }
            thumbnail.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    activity.startMediaReview(media, true);

                }
            });
        }
    }

    private void showNotes(ViewGroup notes) {
        notes.removeAllViews();
        String extraDetails = mRequest.getExtraDetails();
        // Whitespace-only details are treated as absent and no notes line is shown.
        if (!Utils.isWhiteSpace(extraDetails)) {
            TextView text = new TextView(getActivity());
            text.setPadding(20, 5, 0, 5);
            text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dot, 0, 0, 0);
            text.setCompoundDrawablePadding(10);
            text.setText(extraDetails);
            notes.addView(text);
        }
    }

    /**
     * Forwards the send button's click to the host activity.
     */
    private class SubmitListener implements View.OnClickListener {


        @Override
        public void onClick(View v) {
            mCallback.onSendRequest();
        }
    }
}
