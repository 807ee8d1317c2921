/*
 * Collects a free-form job request: a profession from a fixed list, a description, a
 * five-character zipcode, and media thumbnails taken from the host RequestV2Activity. onAttach
 * requires the host to be that activity and to implement both SendSomethingElseListener and
 * ExtraMediaListener. Submit validates the fields locally, then asks the server about the zipcode
 * through RbApiRequests.checkIfLaunchedZipcode. The response then decides between
 * onSendSomethingElse and handleZipcodeError. The host can call updateView and setZipcode after
 * the view exists to refresh media and zipcode, and mZipcode carries the zipcode into a later
 * onCreateView.
 */
package com.dalvazo.redbeaconandroid.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.android.volley.Response;
import com.android.volley.toolbox.NetworkImageView;
import com.dalvazo.base.model.MediaModel;
import com.dalvazo.base.ui.fragment.RbLibFragment;
import com.dalvazo.network.VolleyManager;
import com.dalvazo.redbeaconandroid.R;
import com.dalvazo.redbeaconandroid.RbActivity;
import com.dalvazo.redbeaconandroid.RequestV2Activity;
import com.dalvazo.redbeaconandroid.models.RequestMediaModel;
import com.dalvazo.redbeaconandroid.network.RbApiRequests;

import java.util.ArrayList;

public class RequestSomethingElseFragment extends RbFragment {
    /**
     * The first entry "..." is a placeholder that submitRequest rejects, so the spinner starts
     * without a real choice.
     */
    private static final String[] professions = {
            "...",
            "Handyman",
            "Gardener/Landscaper",
            "House Cleaner",
            "Painter",
            "Carpenter",
            "Plumber",
            "Electrician",
            "General Contractor",
            "Roofer",
            "Window Installer",
            "Fence Installer/Repairer",
            "Flooring Installer"
    };
    private SendSomethingElseListener mRequestCallback;
    private RequestMediaFragment.ExtraMediaListener mMediaCallback;
    /**
     * Media held by the host activity, fetched again through getMedia before each thumbnail
     * rebuild.
     */
    private RequestMediaModel mMedia;
    /**
     * Last zipcode given to setZipcode, applied to the field whenever the view is inflated.
     */
    private String mZipcode = "";

    /**
     * Reads the activity's current media into mMedia and throws ClassCastException if the host is
     * not a RequestV2Activity.
     */
    public void getMedia() {
        try {
            RequestV2Activity requestActivity = (RequestV2Activity) getActivity();
            mMedia = requestActivity.getMedia();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " is Not a RequestV2Activity");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mRequestCallback = (SendSomethingElseListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement SendSomethingElseListener");
        }
        try {
            mMediaCallback = (RequestMediaFragment.ExtraMediaListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ExtraMediaListener");
        }
        try {
            RequestV2Activity requestActivity = (RequestV2Activity) activity;
            // Gives mMedia an initial value; addMedia refreshes it before use.
            mMedia = requestActivity.getMedia();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " is Not a RequestV2Activity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View content = inflater.inflate(R.layout.request_something_else_view, container, false);
        Spinner professionSpinner = (Spinner) content.findViewById(R.id.professions);
        setProfessions(professionSpinner);
        View addPhoto = content.findViewById(R.id.add_media);
        addMediaListenes(addPhoto);
        ViewGroup media = (ViewGroup) content.findViewById(R.id.media);
        addMedia(media);
        View callSupport = content.findViewById(R.id.call_button);
        setCallListener(callSupport);
        View submit = content.findViewById(R.id.somthing_else_submit);
        addSubmitListener(submit);
        EditText zipcodeView = (EditText) content.findViewById(R.id.zipcode);
        zipcodeView.setText(mZipcode);
        // Both text fields are enabled after setup, the zipcode field after it receives mZipcode.
        enableEditText(zipcodeView);
        EditText requestView = (EditText) content.findViewById(R.id.request_text);
        enableEditText(requestView);

        return content;
    }

    private void setCallListener(View callButton) {
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RbActivity) getActivity()).makeCall("555-010-0100");
            }
        });
    }
    private void setProfessions(Spinner professionSpinner) {
        // The fixed array is copied into a list for the adapter, keeping "..." at position 0 as
        // the default selection.
        ArrayList<String> valueList = new ArrayList<>(professions.length);
        for(String s : professions) {
            valueList.add(s);
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(),
               R.layout.spinner_list_item, valueList);

        professionSpinner.setAdapter(dataAdapter);
    }

    /**
     * A tap only asks the host to add media; the updated list reaches this fragment through
     * updateView.
     */
    private void addMediaListenes(View addPhoto) {
        addPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMediaCallback.onAddMedia();
            }
        });
    }

    private void addSubmitListener(View submit) {
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRequest();
            }
        });
    }

    /**
     * Reconciles mediaView's thumbnail children with mMedia, reusing existing holders by position
     * and keeping the container's last child at the end. Example: 5 children (4 thumbnails plus
     * the trailing one) and 2 media give imageCount 4, so 2 views are removed from index 2,
     * leaving 2 thumbnails to refill and the trailing child.
     */
    private void addMedia(ViewGroup mediaView) {
        final RbActivity activity = (RbActivity) getActivity();
        getMedia();
        LayoutInflater inflater = activity.getLayoutInflater();
        ArrayList<MediaModel> mediaList = mMedia.getBaseArray();
        // ok to assume container is going to be larger then media
        int imageCount = mediaView.getChildCount() - 1;
        if (mediaView.getChildCount() - 1 > mediaList.size()) {
            // drop thumbnails left over from removed media
            int count = imageCount - mediaList.size();
            mediaView.removeViews(mediaList.size(), count);
        }
        int position = 0;
        // Each item fills the holder at its position: the image loads through Volley's
        // ImageLoader, and a tap opens the activity's media review for that item.
        for (final MediaModel media : mediaList) {
            View thumbnail = getPhotoView(inflater, mediaView, position);
            NetworkImageView icon = (NetworkImageView) thumbnail.findViewById(R.id.ThumbnailHolder_image);
            icon.setImageUrl(media.getThumbNailUrl(), VolleyManager.getImageLoader());
            // A reused holder may have shown a video before.
            thumbnail.findViewById(R.id.ThumbnailHolder_video).setVisibility(media.isVideo() ? View.VISIBLE : View.GONE);

            thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.startMediaReview(media, true);
                }
            });
            ++position;
        }
    }

    /**
     * Returns the holder at position, or inflates one and inserts it just before the last child.
     * Example: with 3 children, position 2 is not below 2, so a new holder goes in at index 2 and
     * the former last child moves to index 3.
     */
    private View getPhotoView(LayoutInflater inflater,
                              ViewGroup mediaListView, int position) {
        ViewGroup holder;
        // the last child is kept at the end; new thumbnails go before it
        if (position >= mediaListView.getChildCount() - 1) {
            holder = (ViewGroup) inflater.inflate(R.layout.thumbnail_holder, mediaListView, false);
            mediaListView.addView(holder, mediaListView.getChildCount() - 1);
        } else {
            holder = (ViewGroup) mediaListView.getChildAt(position);
        }

        return holder;
    }

    /**
     * Rebuilds the thumbnails after the media changes; does nothing while no view exists.
     */
    public void updateView() {
        View root = getView();
        if(root != null) {
            ViewGroup media = (ViewGroup) root.findViewById(R.id.media);
            addMedia(media);
        }
    }

    public interface SendSomethingElseListener {
        void onSendSomethingElse(String occupation, String request, String zipcode);
        void handleZipcodeError(ZipCodeFragment.ZipCodeCheckModel returnedZip);
    }

    /**
     * Null is ignored; otherwise the value is kept for later inflation and also pushed into the
     * live field if the view exists.
     */
    public void setZipcode(String zipcode) {
        if(zipcode != null) {
            View root = getView();
            mZipcode = zipcode;
            if(root != null) {
                EditText zipcodeField = (EditText) root.findViewById(R.id.zipcode);
                zipcodeField.setText(zipcode);
            }
        }
    }

    /**
     * The checks run in order (profession, then a non-blank description, then the zipcode), and
     * only the first failure is reported.
     */
    private void submitRequest() {
        View root = getView();
        if (root != null) {
            Spinner professionsSpinner = (Spinner) root.findViewById(R.id.professions);
            EditText requestView = (EditText) root.findViewById(R.id.request_text);

            String occupation = (String) professionsSpinner.getSelectedItem();
            String request = requestView.getText().toString();

            if(occupation.equals("...")) {
                showDialog("Please select the type of professional you are looking for");
            } else if(request.replaceAll("\\s", "").length() <= 0) {
                showDialog("Please enter a detailed description of the job you need doing");
                requestView.requestFocus();
            } else {
                validateZipcode(occupation, request);
            }

        }
    }

    private void validateZipcode(String occupation, String request) {
        View root = getView();
        if(root != null) {
            EditText zipcodeView = (EditText) root.findViewById(R.id.zipcode);
            String zipcode = zipcodeView.getText().toString();
            // Only the length is checked here, e.g. "9410" is rejected, while any five characters
            // go on to the server.
            if (zipcode.length() != 5) {
                showDialog("The zipcode you entered is not valid. Please enter a valid zipcode before submitting");
                zipcodeView.requestFocus();
            } else {
                // The call is asynchronous: its outcome arrives in the listener below, and request
                // errors go to the default error handler.
                RbApiRequests.checkIfLaunchedZipcode(
                        getActivity(),
                        newCheckIfLaunchedZipListener(occupation, request),
                        new RbLibFragment.DefaultErrorHandler(),
                        zipcode,
                        occupation
                );
            }
        }
    }

    private Response.Listener<ZipCodeFragment.ZipCodeCheckModel> newCheckIfLaunchedZipListener(
            final String occupation,
            final String request
    ) {
        return new Response.Listener<ZipCodeFragment.ZipCodeCheckModel>() {
            @Override
            public void onResponse(ZipCodeFragment.ZipCodeCheckModel response) {
                // The zipcode passed on comes from the response, not from the text in the field.
                String zipcode = response.getZipcode();
                if(response.getSuccess())
                    mRequestCallback.onSendSomethingElse(occupation, request, zipcode);
                else
                    mRequestCallback.handleZipcodeError(response);
            }
        };
    }
}
