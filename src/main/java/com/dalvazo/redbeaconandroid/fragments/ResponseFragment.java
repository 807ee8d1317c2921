/*
 * Shows one provider's response to a job as a message thread: a list whose header is a compose row
 * (left out when the provider canceled), whose rows are the messages and whose footer is the
 * provider profile. The response arrives as JSON in the arguments. The message list is read from a
 * disk cache keyed by bid id and refreshed from the server, and each fresh server result is
 * written back to that cache. While the fragment is resumed, a broadcast named after the bid id
 * pushes new list JSON in through the same cache-recovery path. The draft being written (text plus
 * uploaded media) lives in mUnsentMessage, survives recreation through saved state, and appears as
 * thumbnails in the media strip; sending, dismissing and the main call-to-action go through API
 * requests or the host activity.
 */
package com.dalvazo.redbeaconandroid.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.google.gson.Gson;
import com.dalvazo.base.DiskBasedCache;
import com.dalvazo.base.GsonManager;
import com.dalvazo.base.model.MediaModel;
import com.dalvazo.base.model.NetworkResponseModel;
import com.dalvazo.base.ui.MediaReviewActivity;
import com.dalvazo.base.ui.fragment.RbLibFragment;
import com.dalvazo.network.VolleyManager;
import com.dalvazo.redbeaconandroid.BaseResponseActivity;
import com.dalvazo.redbeaconandroid.ConnectWithProActivity;
import com.dalvazo.redbeaconandroid.PaidOfflineActivity;
import com.dalvazo.redbeaconandroid.PaymentActivity;
import com.dalvazo.redbeaconandroid.R;
import com.dalvazo.redbeaconandroid.RbActivity;
import com.dalvazo.redbeaconandroid.ResponseListActivity;
import com.dalvazo.redbeaconandroid.adapters.MessageListAdapter;
import com.dalvazo.redbeaconandroid.factories.ProviderProfileFactory;
import com.dalvazo.redbeaconandroid.models.ProviderModelV2;
import com.dalvazo.redbeaconandroid.models.ResponseMessagesModel;
import com.dalvazo.redbeaconandroid.models.ResponsesModel;
import com.dalvazo.redbeaconandroid.models.TestimonialModel;
import com.dalvazo.redbeaconandroid.network.RbApiRequests;
import com.dalvazo.redbeaconandroid.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ResponseFragment extends RbFragment implements MessageListAdapter.MessageListItemClickListener {
    /**
     * Argument key under which newInstance stores the whole provider response as JSON; the fetched
     * messages are kept separately, under MESSAGE_LIST_KEY in saved state.
     */
    public static String RESPONSE_MESSAGES_KEY = "messages";
    public static String BEST_VALUE_KEY = "BEST_VALUE";
    public static String IS_RB_MEDIUM_KEY = "IS_RB_MEDIUM";
    /**
     * Saved-state keys for the draft and the last loaded message list, both written as JSON in
     * onSaveInstanceState.
     */
    private static String UNSENT_MESSAGE_KEY = "unsentMessage";
    private static String MESSAGE_LIST_KEY = "messageList";
    private MessageListAdapter mAdapter;
    private View mCtaRbMedium;

    private boolean mIsBestValue;
    private boolean mIsRbMedium;
    private boolean mFirstLoadAfterConnect  = false;
    private ListView mMessageList;
    /**
     * Strip of draft thumbnails. Its last child stays in place while thumbnails are inserted
     * before it, so thumbnail i sits at child index i, the same position as the media in
     * mUnsentMessage.
     */
    private ViewGroup mMessageMedia;


    private View mAddMediaButton;
    private EditText mNewMessageField;
    private View mFeedbackButton;
    /**
     * Parsed from the arguments in onCreate; supplies the bid id used by every request, cache key
     * and broadcast action, and the profile shown in the footer.
     */
    private ResponsesModel.ProviderResponseModel mResponse;
    private LayoutInflater mInflater;
    private ResponseFragmentCallback mCallback;
    private BroadcastReceiver mMessageListReceiver;
    /**
     * Null until text or media is first added, and set back to null after a successful send.
     */
    private PrivateMessageModel mUnsentMessage;
    /**
     * Latest message list, whether from cache, server, broadcast or saved state. It stays null
     * until one arrives, and the options menu and the main button depend on it.
     */
    private ResponseMessagesModel mResponseMessages;


    /**
     * A Bundle cannot hold the model directly, so the response is flattened to JSON here and
     * parsed back in onCreate.
     */
    public static ResponseFragment newInstance(ResponsesModel.ProviderResponseModel response, boolean isbestValue, boolean isRbMedium) {
        ResponseFragment frag = new ResponseFragment();

        Bundle args = new Bundle();
        Gson gson = GsonManager.getGson();
        args.putString(RESPONSE_MESSAGES_KEY, gson.toJson(response));
        args.putBoolean(BEST_VALUE_KEY, isbestValue);
        args.putBoolean(IS_RB_MEDIUM_KEY, isRbMedium);

        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The adapter is built at attach time, so it exists before onCreateView sets it on the
        // list and before any fetch result reaches addMessages.
        mAdapter = new MessageListAdapter(getActivity(), this);
        try {
            // The host must implement ResponseFragmentCallback; otherwise the cast failure is
            // rethrown with a message naming the context.
            mCallback = (ResponseFragmentCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement ResponseFragmentCallback");
        }
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With the instance retained, onCreate does not run again on a configuration change. The
        // savedInstanceState branch therefore applies only when a new instance is restored from
        // saved state.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        Gson gson = GsonManager.getGson();
        Bundle args = getArguments();
        String jResponse = args.getString(RESPONSE_MESSAGES_KEY);
        mIsBestValue = args.getBoolean(BEST_VALUE_KEY);
        mIsRbMedium = args.getBoolean(IS_RB_MEDIUM_KEY);
        mResponse = gson.fromJson(jResponse, ResponsesModel.ProviderResponseModel.class);

        // When nothing was drafted, onSaveInstanceState wrote the JSON "null", which Gson parses
        // back to a null draft.
        if (savedInstanceState!=null){
            String jUnsentMessage = savedInstanceState.getString(UNSENT_MESSAGE_KEY);
            mUnsentMessage = gson.fromJson(jUnsentMessage, PrivateMessageModel.class);

            String jResponseMessages = savedInstanceState.getString(MESSAGE_LIST_KEY);
            mResponseMessages = gson.fromJson(jResponseMessages, ResponseMessagesModel.class);
        } else {
            mUnsentMessage = null;
            // A fresh instance has no view yet, so a cached list only sets mResponseMessages here;
            // onCreateView renders it later. The forced update also asks the server for a newer
            // list.
            fetchMessageListData(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Gson gson = GsonManager.getGson();
        // A null draft or list is written as "null" and restored as null in onCreate.
        outState.putString(UNSENT_MESSAGE_KEY, gson.toJson(mUnsentMessage));
        outState.putString(MESSAGE_LIST_KEY, gson.toJson(mResponseMessages));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering in onResume and unregistering in onPause means list broadcasts are handled
        // only while the fragment is in the foreground.
        addMessageListReceiver();
        mFirstLoadAfterConnect = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        VolleyManager.stopRequests(this);
        removeReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mInflater = inflater;

        ViewGroup content = (ViewGroup) inflater.inflate(R.layout.fragment_response_view, container, false);
        mCtaRbMedium = content.findViewById(R.id.cta_view_rbmedium);
        mMessageList = (ListView) content.findViewById(R.id.message_list);

        // For a provider-canceled response no compose row is built, so mMessageMedia,
        // mNewMessageField and mAddMediaButton stay null; the draft methods check for that.
        boolean canceled = mResponse.isCanceledByProvider();
        if(!canceled) {
            // Inflated against the list only to get matching layout params, then added as the list
            // header.
            View newMessageRow = inflater.inflate(R.layout.new_message_row, mMessageList, false);
            mMessageList.addHeaderView(newMessageRow);

            mMessageMedia = (ViewGroup) content.findViewById(R.id.NewMessage_media);
            View addMedia = mMessageMedia.findViewById(R.id.add_media);
            addMedia.setOnClickListener(mAddMediaListener);
            mNewMessageField = (EditText) content.findViewById(R.id.message_field);
            mNewMessageField.setOnClickListener(mEnableMessageFieldListener);

            View sendMessageButton = content.findViewById(R.id.send_message);
            sendMessageButton.setOnClickListener(mSendMessageListener);

            mAddMediaButton = content.findViewById(R.id.add_media_button);
            mAddMediaButton.setOnClickListener(mAddMediaListener);
            // After view recreation, this rebuilds the thumbnails for media already in the draft.
            restorePrivateMessageView();
        }

        RbActivity activity = (RbActivity) getActivity();
        // The profile footer receives mCallback, and its review button becomes mFeedbackButton,
        // which addMessages shows or hides.
        View profile = ProviderProfileFactory.instantiateProfileView(
                mMessageList,
                activity, mResponse.getProfile(), mCallback, mIsBestValue, mIsRbMedium, true);


        mFeedbackButton = profile.findViewById(R.id.add_review_button);
        mMessageList.addFooterView(profile);
        // The header and footer are added before setAdapter, which older platform versions
        // require.
        mMessageList.setAdapter(mAdapter);

        // This renders a list that arrived before the view existed, or one kept across recreation.
        if (mResponseMessages != null) {
            addMessages(mResponseMessages);
        }
        return content;
    }

    /**
     * The instance is retained across recreation, so view references are dropped here. addMessages
     * and the draft methods check them for null.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mCtaRbMedium = null;
        mMessageMedia = null;
        mMessageList = null;
        mAddMediaButton = null;
        mNewMessageField = null;
        mFeedbackButton = null;
    }

    /**
     * This renders only when both the call-to-action view and the feedback button exist. A list
     * that arrives without a view is kept in mResponseMessages and drawn in onCreateView.
     */
    private void addMessages(ResponseMessagesModel responseMessages) {
        if (mCtaRbMedium!=null && mFeedbackButton!=null) {

            boolean shouldAnimate = mFirstLoadAfterConnect && responseMessages.isConnected();
            mAdapter.updateMessages(responseMessages.getMessages(), shouldAnimate);

            ((TextView) mCtaRbMedium).setText(responseMessages.getMainCtaText());
            mCtaRbMedium.setOnClickListener(mCtaListener);
            // Re-enables the main button, which mCallProListener disables when tapped.
            mCtaRbMedium.setEnabled(true);
            if (responseMessages.isReviewable()) {
                mFeedbackButton.setOnClickListener(mProFeedbackListener);
                mFeedbackButton.setVisibility(View.VISIBLE);
            } else {
                mFeedbackButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Actions the host activity carries out. This fragment calls some of them directly, and
     * mCallback is also handed to ProviderProfileFactory for the profile footer.
     */
    public interface ResponseFragmentCallback {
        void onBackgroundCheckClick(ProviderModelV2 provider);
        void onBestValueResponseClick();
        void onBondedClick();
        void onCustomerCountClick();
        void onHdProDescriptionClick();
        void onInsuredClick();
        void onLicenceClick(ProviderModelV2.License license);
        void onRbScoreDescriptionClick();
        void onReviewClick(ProviderModelV2 provider);
        void onSkillsClick(ProviderModelV2 provider);
        void onTestimonialsClick(List<TestimonialModel> testimonials);
        void onUrlClick(String url);
        void onReviewPro(String bidId, ProviderModelV2 provider);
        void onPhoneNumbrerClick(String phoneNumber);
        void onImageClick(List<MediaModel> media, int index, boolean selectAll);
        void onLeaveFeedbackClick(String bidId, ProviderModelV2 provider);
        void onRefundRequested(String bidID, String chargeId);
        void uploadPhoto(String reqId);
    }

    @Override
    public void onReviewProClick() {
        mCallback.onReviewPro(mResponse.getBidId(), mResponse.getProfile());
    }

    @Override
    public void onCallProClick() {
        ProviderModelV2 profile = mResponse.getProfile();
        String phoneNumber = profile.getPhone();
        mCallback.onPhoneNumbrerClick(phoneNumber);
    }

    @Override
    public void onImageClick(List<MediaModel> media, int index) {
        // Opens the tapped message image with selectAll false.
        mCallback.onImageClick(media, index, false);
    }

    @Override
    public void onIssueWithChargeClick(String chargeId) {
        mCallback.onRefundRequested(mResponse.getBidId(), chargeId);
    }

    /**
     * Precondition: mUnsentMessage is non-null and valid, which mSendMessageListener checks. The
     * request's outcome comes back through the two listeners to onCompleteSendMessage.
     */
    public void sendMessage() {
        showSendingMessage(true);
        String message = mUnsentMessage.getText();
        List<MediaModel> media = mUnsentMessage.getMedia();
        String bidId = mResponse.getBidId();
        RbApiRequests.sendPrivateMessage(this, mSendMessageResponseListener,
                mSendMessageErrorListener, message, media, bidId);
    }

    /**
     * If the fragment is not visible, nothing is done, so even the spinner stays as it is. On
     * failure the draft and typed text are kept for a retry; on success the draft is cleared and
     * the list is fetched again from the server.
     */
    public void onCompleteSendMessage(boolean success) {
        if (isVisible()){
            showSendingMessage(false);
            if (success) {
                clearPrivateMessageMediaView();
                mNewMessageField.setText("");
                mNewMessageField.clearFocus();
                hideKeyboard(mNewMessageField);
                mUnsentMessage = null;
                fetchMessageListData(true);
            }
        }
    }

    /**
     * Swaps the send button for the sending indicator and back.
     */
    private void showSendingMessage(boolean show) {
        Utils.setViewVisiblity(getView(), R.id.send_message, !show);
        Utils.setViewVisiblity(getView(), R.id.sending_message, show);
    }

    /**
     * A null argument leaves that part of the draft unchanged. New media is appended to the draft,
     * and its thumbnail goes at getChildCount() - 1, just before the strip's fixed last child. For
     * example, a strip holding only that child has count 1, so the first thumbnail lands at index
     * 0 and the next at 1.
     */
    private void updateOrCreateUnsentMessage(String text, MediaModel media) {
        if (mUnsentMessage==null) {
            mUnsentMessage = new PrivateMessageModel();
        }

        if (text!=null) {
            mUnsentMessage.setText(text);
        }

        if (media!=null) {
            mUnsentMessage.addMedia(media);
            if (mMessageMedia!=null && mAddMediaButton!=null) {
                addMessageMediaThumbnail(
                        mAddMediaButton, mMessageMedia, media, mMessageMedia.getChildCount() - 1);
            }
        }
    }

    /**
     * Adds one uploaded media item to the draft, creating the draft if needed.
     */
    public void notifyMediaUploaded(MediaModel media) {
        updateOrCreateUnsentMessage(null, media);
    }

    private void clearPrivateMessageMediaView() {
        if (mMessageMedia!=null && mAddMediaButton!=null) {
            // Removes every child except the fixed last one. For example, three thumbnails plus
            // that child give a count of 4, so three views are removed starting at index 0.
            mMessageMedia.removeViews(0, mMessageMedia.getChildCount() - 1);
            mMessageMedia.setVisibility(View.GONE);
            mAddMediaButton.setVisibility(View.VISIBLE);
        }
    }

    private void restorePrivateMessageView() {
        if (mMessageMedia!=null && mAddMediaButton!=null) {

            // The strip starts hidden; addMessageMediaThumbnail shows it again when the first
            // thumbnail goes in.
            mMessageMedia.setVisibility(View.GONE);
            if (mUnsentMessage != null) {
                int index = 0;
                for (MediaModel media : mUnsentMessage.getMedia()) {
                    // Indexes 0, 1, 2… follow the draft's media order, which the thumbnail click
                    // and image removal rely on.
                    addMessageMediaThumbnail(mAddMediaButton, mMessageMedia, media, index);
                    Utils.debug("Add index: " + index);
                    index++;
                }
            }
        }
    }

    private void addMessageMediaThumbnail(
            @NonNull View addMediaButton, @NonNull ViewGroup mediaViewGroup, MediaModel media, int index) {
        // A child count of 1 means only the fixed child is present, so this is the first
        // thumbnail. The standalone add button is hidden (INVISIBLE keeps its space) and the strip
        // is shown.
        if (mediaViewGroup.getChildCount() == 1){
            addMediaButton.setVisibility(View.INVISIBLE);
            mediaViewGroup.setVisibility(View.VISIBLE);
        }
        ViewGroup holder = (ViewGroup) mInflater.inflate(R.layout.thumbnail_holder, mMessageMedia, false);
        NetworkImageView thumbnail = (NetworkImageView) holder.findViewById(R.id.ThumbnailHolder_image);

        if (media.isVideo()) {
            // The video marker is shown only for video media.
            holder.findViewById(R.id.ThumbnailHolder_video).setVisibility(View.VISIBLE);
        }

        // The thumbnail is loaded through Volley's image loader only when the media has a
        // thumbnail URL.
        if (media.getThumbNailUrl()!=null)  {
            thumbnail.setImageUrl(media.getThumbNailUrl(), VolleyManager.getImageLoader());
        }

        holder.setOnClickListener(mMessageMediaClickListener);

        mediaViewGroup.addView(holder, index);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A review screen that returns RESULT_OK sends back, under "serial", the id of the draft
        // image to remove; all other results go to the superclass.
        if (requestCode == MediaReviewActivity.MEDIA_REVIEW
                && resultCode == Activity.RESULT_OK) {
            String imageId = data.getStringExtra("serial");
            removeUnsentImage(imageId);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void removeUnsentImage(String imageId) {
        if (imageId!=null && mUnsentMessage!=null) {
            // removeImage returns the media's position in the draft, and because thumbnail i sits
            // at child i, the same index removes its view; -1 means no match and nothing is
            // removed.
            int removedIndex = mUnsentMessage.removeImage(imageId);
            if (mMessageMedia!=null && removedIndex >=0) {
                mMessageMedia.removeViewAt(removedIndex);
            }
        }
    }



    /**
     * Uses the cached list and contacts the server only when no cached entry exists.
     */
    public void updateMessageListFromCache() {
        fetchMessageListData(false);
    }

    /**
     * With forceUpdate, the server is always asked, and a cached list is still shown at once, to
     * be replaced when the server answers. Without it, a cache hit only renders the cache and
     * sends no request; a miss sends the request and renders nothing yet.
     */
    private void fetchMessageListData(boolean forceUpdate) {

        DiskBasedCache cache = DiskBasedCache.getIsntance();
        String bidId = mResponse.getBidId();
        String cachedResult = cache.get(
                BaseResponseActivity.getMessageListCacheKey(bidId));
        if (cachedResult==null || forceUpdate) {
            RbApiRequests.getResponseDetails(
                    this, mFetchResponsesListener,
                    new RbLibFragment.DefaultErrorHandler(), bidId);
        }

        if (cachedResult!=null) {
            recoverFromCache(cachedResult);
        }
    }

    /**
     * Parses list JSON and sends it through the same completion path as a server result, so
     * cached, broadcast and network lists are all handled alike.
     */
    private void recoverFromCache(String cachedResult) {
        try {
            Gson gson = GsonManager.getGson();
            onCompleteFetchMessages(
                    gson.fromJson(cachedResult, ResponseMessagesModel.class));
        } catch(IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void cacheResult(ResponseMessagesModel result) {

        Gson gson = GsonManager.getGson();
        String flatResult = gson.toJson(result);
        DiskBasedCache cache = DiskBasedCache.getIsntance();
        String bidId = mResponse.getBidId();
        // Writes under the same key fetchMessageListData reads, so the next cache lookup for this
        // bid returns this list.
        cache.put(BaseResponseActivity.getMessageListCacheKey(bidId), flatResult);
    }


    private void onCompleteFetchMessages(ResponseMessagesModel response) {
        // The list is stored even without a view, so onCreateView can draw it later.
        mResponseMessages = response;
        View content = getView();
        if (content!=null && mResponseMessages!=null) {
            addMessages(mResponseMessages);
            // Rebuilds the options menu so the dismiss item follows the new list's isDismissible.
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The dismiss item appears only once a list is loaded and it allows dismissal.
        if (mResponseMessages != null && mResponseMessages.isDismissible()) {
            menu.add(Menu.NONE, R.id.dismiss, Menu.NONE, "Dismiss");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.dismiss) {
            return super.onOptionsItemSelected(item);
        }
        // The index the user picks selects the reason text sent with the dismiss request.
        final String[] reasons = {"I hired another pro", "The price is too high", "I no longer need this done"};
        new AlertDialog.Builder(getActivity()).setTitle("Why dismiss this pro?")
                .setItems(reasons, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RbApiRequests.dismissBid(ResponseFragment.this, mDismissListener,
                                new RbLibFragment.DefaultErrorHandler(), mResponse.getBidId(), reasons[which]);
                    }
                }).show();
        return true;
    }

    private final Response.Listener<NetworkResponseModel> mDismissListener =
            new Response.Listener<NetworkResponseModel>() {
                @Override
                public void onResponse(NetworkResponseModel response) {
                    if (response.getSuccess()) {
                        // On success this returns to the response list with the job id copied from
                        // the host's intent and forceUpdate set. CLEAR_TOP with SINGLE_TOP reuses
                        // an existing list screen and removes those above it.
                        startActivity(new Intent(getActivity(), ResponseListActivity.class)
                                .putExtra("job_id", getActivity().getIntent().getStringExtra("job_id"))
                                .putExtra("forceUpdate", true)
                                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    } else {
                        // On failure the server's error text is shown and the user stays on this
                        // screen.
                        showDialog(response.getErrorString());
                    }
                }
            };


    private void addMessageListReceiver() {
        // A new receiver is made on each resume; removeReceiver unregisters the one from the
        // latest onResume.
        mMessageListReceiver = new MessageListUpdateReceiver();
        Activity activity = getActivity();
        // The bid id in the action means each fragment receives only updates for its own response.
        String actionKey = "com.dalvazo.redbeaconandroid.MESSAGE_LIST_UPDATED_" +
                mResponse.getBidId();
        activity.registerReceiver(mMessageListReceiver, new IntentFilter(actionKey));
    }

    private void removeReceiver() {
        Activity activity = getActivity();
        activity.unregisterReceiver(mMessageListReceiver);
    }


    private class MessageListUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The "data" extra carries list JSON in the same form as the cache entry.
            String data = intent.getStringExtra("data");
            if (data!=null) {
                recoverFromCache(data);
            }
        }
    }


    private final View.OnClickListener mEnableMessageFieldListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tapping the message field focuses it as a touch would and opens the keyboard.
            v.requestFocusFromTouch();
            showKeyboard(v);
        }
    };

    private final View.OnClickListener mSendMessageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mNewMessageField!=null) {
                String message = mNewMessageField.getText().toString();
                // The typed text is copied into the draft first, so it is kept even when nothing
                // is sent.
                updateOrCreateUnsentMessage(message, null);
                // isValid rejects null or whitespace-only text, so a draft with a photo but only
                // spaces as text is not sent.
                if (mUnsentMessage.isValid()) {
                    sendMessage();
                }
            }
        }
    };

    private final View.OnClickListener mAddMediaListener =
            new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The host handles picking and uploading; the result returns through
            // notifyMediaUploaded.
            mCallback.uploadPhoto(mResponse.getBidId());
        }
    };

    private final View.OnClickListener mProFeedbackListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String bidId = mResponse.getBidId();
            ProviderModelV2 provider = mResponse.getProfile();
            mCallback.onLeaveFeedbackClick(bidId, provider);
        }
    };

    private final View.OnClickListener mCallProListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tapped view stays disabled until addMessages re-enables the main button on the
            // next list render.
            v.setEnabled(false);
            onCallProClick();
        }
    };

    /**
     * The main button asks an unconnected pro to call, then pays a payable bid in the app or
     * records one paid outside it, else calls the pro. Its text comes with the messages.
     */
    private final View.OnClickListener mCtaListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // This listener is set only in addMessages, so mResponseMessages is non-null here.
            // Example: a connected, non-payable response that requires outside payment opens
            // PaidOfflineActivity; a connected one with neither flag calls the pro.
            Class<?> screen = !mResponseMessages.isConnected() ? ConnectWithProActivity.class
                    : mResponseMessages.isPayable() ? PaymentActivity.class
                    : mResponseMessages.requiresOutsidePayment() ? PaidOfflineActivity.class : null;
            if (screen == null) {
                mCallProListener.onClick(v);
                return;
            }
            ProviderModelV2 profile = mResponse.getProfile();
            Intent intent = new Intent(getActivity(), screen).putExtra("bid_id", mResponse.getBidId())
                    .putExtra("job_id", getActivity().getIntent().getStringExtra("job_id"))
                    .putExtra(ConnectWithProActivity.PRO_NAME_KEY, profile.getName())
                    .putExtra(ConnectWithProActivity.LOCATION_KEY, profile.getLocation());
            // Code 12 makes the pager reload this page from the cache on return.
            getActivity().startActivityForResult(intent, 12);
        }
    };

    private final Response.Listener<NetworkResponseModel> mSendMessageResponseListener =
            new Response.Listener<NetworkResponseModel>() {
                @Override
                public void onResponse(NetworkResponseModel response) {
                    // Any successful response counts as sent; its content is not read.
                    onCompleteSendMessage(true);
                }
            };

    private final Response.ErrorListener mSendMessageErrorListener =
            new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            onCompleteSendMessage(false);
        }
    };


    private final View.OnClickListener mMessageMediaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The thumbnail's position in the strip equals its draft media index, as the insertion
            // order keeps them aligned.
            int index = ((ViewGroup)view.getParent()).indexOfChild(view);

            RbActivity activity = (RbActivity) getActivity();
            List<MediaModel> media = mUnsentMessage.getMedia();
            // The size check skips a tap whose index has no matching draft media.
            if (media!=null && media.size()>index) {

                MediaModel mediaObj = media.get(index);
                Intent intent = activity.newMediaReviewIntent(mediaObj, true);
                // Started from the fragment so the result comes back to this fragment's
                // onActivityResult.
                startActivityForResult(intent, MediaReviewActivity.MEDIA_REVIEW);
            }
        }
    };


    private final Response.Listener<ResponseMessagesModel> mFetchResponsesListener =
            new Response.Listener<ResponseMessagesModel>() {
                @Override
                public void onResponse(ResponseMessagesModel response) {
                    // The new list is rendered first and then cached for later cache reads and
                    // updateMessageListFromCache.
                    onCompleteFetchMessages(response);
                    cacheResult(response);
                }
            };

    /**
     * Draft message held between edits; the media list starts empty and is never replaced.
     */
    public class PrivateMessageModel {

        private String mText;
        private List<MediaModel> mMedia = new ArrayList<>();

        public void setText(String text) {
            mText = text;
        }

        public void addMedia(MediaModel mediaObj) {
            mMedia.add(mediaObj);
        }

        public List<MediaModel> getMedia() {
            return mMedia;
        }

        public String getText() {
            return mText;
        }

        public boolean isValid() {
            return (mText!=null && !Utils.isWhiteSpace(mText));
        }

        /**
         * Removes only the first media whose id matches and returns its former position. For
         * example, with ids a, b, c, removing b returns 1 and leaves a, c; with no match the
         * result is -1.
         */
        public int removeImage(String imageId) {
            Iterator<MediaModel> mediaIterator = mMedia.iterator();
            int index = 0;
            while (mediaIterator.hasNext()) {
                MediaModel media = mediaIterator.next();
                if (media.getId().equals(imageId)) {
                    mediaIterator.remove();
                    return index;
                }
                index++;
            }
            return -1;
        }

    }
}
