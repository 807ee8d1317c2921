/*
 * Fills an already inflated message row from a MessageModel for the message list.
 * populateMessageView picks one of two paths: review messages get only a rating, text and date.
 * Every other message gets its base text fields, sent/received alignment and bar, an optional
 * title icon and an optional row click listener. It then gets the payload's media thumbnails, its
 * sub-message rows and, for payments, an issue-with-charge button. Every method is static and
 * keeps no state, and clicks go to the MessageListItemClickListener supplied by the caller.
 */
package com.dalvazo.redbeaconandroid.factories;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dalvazo.base.model.MediaModel;
import com.dalvazo.base.ui.view.OverlayNetworkImageView;
import com.dalvazo.network.VolleyManager;
import com.dalvazo.redbeaconandroid.R;
import com.dalvazo.redbeaconandroid.adapters.MessageListAdapter;
import com.dalvazo.redbeaconandroid.adapters.MessageListAdapter.MessageListItemClickListener;
import com.dalvazo.redbeaconandroid.models.MessageModel;

import java.util.List;

public class ResponseItemFactory extends RbViewFactory {

    /**
     * Names of next-step sub-messages, matched exactly (case-sensitive) in getSubMessageIconId to
     * pick each row's icon.
     */
    private static final String KEY_GET_THE_JOB_DONE = "GET_THE_JOB_DONE";
    private static final String KEY_GET_TO_KNOW_TO_PRO = "GET_TO_KNOW_TO_PRO";
    private static final String KEY_PAY_THROUGH_DALVAZO = "PAY_THROUGH_DALVAZO";

    // PUBLIC METHODS
    public static void populateMessageView(View messageView, MessageModel message, LayoutInflater inflater, MessageListItemClickListener listener){
        // Review rows take a separate path that only touches the rating, review_text and
        // review_date views, so for review messages the passed view must be the review layout.
        if (message.isType("review")){
            populateReview(messageView, message);
        } else {
            populateMessage(messageView, message, inflater, listener);
        }
    }


    // PRIVATE METHODS -
    private static void populateMessage(View messageView, MessageModel message, LayoutInflater inflater, MessageListItemClickListener listener){
        String type = message.getType();
        MessageModel.Payload payload = message.getPayload();
        populateBaseMessage(messageView, message);
        setSentReceived(messageView, message);
        // getMessageIconId gives 0 for any type other than connected and review_requested, and 0
        // clears the title's right-hand drawable, so an icon set on an earlier fill of the row
        // does not linger.
        addIconToMessageTitle(messageView, getMessageIconId(type));
        // Only review_requested and connected rows get a listener; for every other type null is
        // set, which removes any listener the row had before.
        messageView.setOnClickListener(getMessageRowClickListener(type, listener));
        processPayload(messageView, type, payload, inflater, listener);
    }

    private static View.OnClickListener getMessageRowClickListener(String type, MessageListItemClickListener callback) {
        View.OnClickListener newListener = null;
        if (type.equals("review_requested")) newListener = newReviewClickListener(callback);
        if (type.equals("connected")) newListener = newCallClickListener(callback);
        return newListener;
    }

    private static void processPayload(View messageView, String type, MessageModel.Payload payload, LayoutInflater inflater, MessageListAdapter.MessageListItemClickListener listener) {
        // Both containers are emptied before anything is added, so when the payload has no media
        // or no sub-messages those areas end up empty instead of keeping rows from an earlier
        // fill.
        ViewGroup subMessagesLayout = (ViewGroup)messageView.findViewById(R.id.Message_sub_messages);
        subMessagesLayout.removeAllViews();

        List<MediaModel> mediaItems = payload.getMedia();
        ViewGroup mediaLayout = (ViewGroup)messageView.findViewById(R.id.Message_images);
        mediaLayout.removeAllViews();
        if (mediaItems != null) {
            addMediaToMessage(mediaLayout, mediaItems, inflater, listener);
        }

        List<MessageModel.SubMessage> subMessages = payload.getSubmessages();
        if (subMessages != null) {
            addSubMessages(subMessagesLayout, type, subMessages, inflater);
        }

        // The payment button is added after the sub-message rows in the same container, so it
        // appears below them.
        if (type.equals("payment")) {
            paymentView(subMessagesLayout, payload, inflater, listener);
        }
    }


    private static void addSubMessages(ViewGroup subMessagesLayout, String type, List<MessageModel.SubMessage> submessages, LayoutInflater inflater) {
        // One layout is chosen for the whole list, so every row of a message looks the same.
        int rowLayoutId = getSubMessageView(type, submessages);
        for (MessageModel.SubMessage subMessage : submessages) {
            String subtitle = subMessage.getSubtitle();
            View row = inflater.inflate(rowLayoutId, subMessagesLayout, false);
            subMessagesLayout.addView(row);
            setTextOrHide(row, R.id.SubMessage_title, subMessage.getTitle());
            setTextOrHide(row, R.id.SubMessage_sub_title, subtitle);

            // set the submessage icon
            int subMessageIcon = getSubMessageIconId(subMessage.getName());
            // getSubMessageIconId returns -1 for names it does not know, so those rows keep
            // whatever icon their layout declares.
            if (subMessageIcon > 0) {
                setImageResource(row, R.id.SubMessage_icon, subMessageIcon);
            }
        }
    }

    private static int getSubMessageView(String type, List<MessageModel.SubMessage> subMessages) {
        // next_steps always uses the next-step row. Otherwise the longest subtitle decides:
        // subtitles of 3 and 5 characters give 5, which is under 7, so the compact payment row is
        // used. Any subtitle of 7 or more characters picks the regular sub row, and an empty list
        // gives 0 and so the payment row.
        return type.equals("next_steps") ? R.layout.message_next_step_row : (getLongestSubMessage(subMessages) < 7) ? R.layout.message_sub_payment_row : R.layout.message_sub_row;
    }

    private static void addMediaToMessage(ViewGroup images, List<MediaModel> mediaItems, LayoutInflater inflater, MessageListItemClickListener callback) {
        for (int i = 0; i < mediaItems.size(); i++) {
            MediaModel media = mediaItems.get(i);
            OverlayNetworkImageView image = (OverlayNetworkImageView) inflater.inflate(R.layout.message_image, images, false);
            // Example with media [video, photo, video]: item 0 loads its full URL at alpha 40 with
            // the big play overlay. Item 1 loads its URL at alpha 1000 with no overlay. Item 2
            // loads its thumbnail URL at alpha 1000 with the small play overlay.
            String url = (i > 0 && media.isVideo()) ? media.getThumbNailUrl() : media.getUrl();
            int alpha = (i == 0 && media.isVideo()) ? 40 : 1000;
            image.setAlpha(alpha);
            image.setImageUrl(url, VolleyManager.getImageLoader());
            // Each listener holds the whole list plus its own index, so the callback receives
            // every item and knows which one was tapped.
            image.setOnClickListener(new OnImageClickListener(callback, mediaItems, i));

            if (media.isVideo()) {
                image.setForegroundDrawable((i > 0) ? R.drawable.ic_play_small : R.drawable.ic_play_big);
            }

            images.addView(image);
        }
    }

    private static void paymentView(ViewGroup subMessages, MessageModel.Payload payload, LayoutInflater inflater, MessageListAdapter.MessageListItemClickListener listener) {
        // The button is added only when the payload lists the ISSUE_WITH_CHARGE action; its click
        // reports the payload's payment id.
        if (payload.hasAction("ISSUE_WITH_CHARGE")){
            View buttonView = inflater.inflate(R.layout.grey_button_view, subMessages, false);
            subMessages.addView(buttonView);
            View button = buttonView.findViewById(R.id.grey_button);
            button.setOnClickListener(newIssueWithChargeListener(listener, payload.getPaymentId()));
        }
    }

    private static View.OnClickListener newIssueWithChargeListener(final MessageListAdapter.MessageListItemClickListener listener, final String chargeId) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onIssueWithChargeClick(chargeId);
            }
        };
    }


    private static int getMessageIconId(String type) {
        return type.equals("connected") ? R.drawable.ic_phone : type.equals("review_requested") ? R.drawable.ic_edit : 0;
    }

    // sets the title, sub_title, message, and date fields
    private static void populateBaseMessage(View view, MessageModel message) {
        setTextOrHide(view, R.id.Message_title, message.getTitle());
        setTextOrHide(view, R.id.Message_sub_title, message.getSubtitle());
        setTextOrHide(view, R.id.Message_message, message.getMessage());
        setTextOrHide(view, R.id.Message_date, message.getDateString());
    }

    private static void populateReview(View view, MessageModel message) {
        RatingBar bar = (RatingBar)view.findViewById(R.id.rating);
        MessageModel.Payload payload = message.getPayload();
        // The rating is read from the payload, so a review message must carry a non-null payload.
        bar.setRating(payload.getRating());
        setTextOrHide(view, R.id.review_text, message.getMessage());
        setTextOrHide(view, R.id.review_date, message.getDateString());
    }

    private static View.OnClickListener newReviewClickListener(final MessageListItemClickListener listener) {
        return new View.OnClickListener() {
            @Override public void onClick(View v) {
                listener.onReviewProClick();
            }
        };
    }

    private static View.OnClickListener newCallClickListener(final MessageListItemClickListener listener) {
        return new View.OnClickListener() {
            @Override public void onClick(View v) {
                listener.onCallProClick();
            }
        };
    }

    /**
     * Returns the length of the longest subtitle, or 0 for an empty list; only subtitles are
     * measured, titles are ignored, and each subtitle must be non-null because length() is called
     * on it.
     */
    private static int getLongestSubMessage(List<MessageModel.SubMessage> subMessages) {
        int longestMessage = 0;
        for (MessageModel.SubMessage subMessage : subMessages) {
            String subtitle = subMessage.getSubtitle();
            int length = subtitle.length();
            if (length > longestMessage) {
                longestMessage = length;
            }
        }
        return longestMessage;
    }

    private static int getSubMessageIconId(String tag){
        return (tag.equals(KEY_GET_TO_KNOW_TO_PRO)) ?
                R.drawable.nextsteps_pro : (tag.equals(KEY_GET_THE_JOB_DONE)) ?
                R.drawable.nextsteps_people : (tag.equals(KEY_PAY_THROUGH_DALVAZO)) ?
                R.drawable.nextsteps_receipt : -1;
    }

    private static void setSentReceived(View view, MessageModel message) {
        boolean fromConsumer = message.isFromConsumer();

        // Consumer messages are right-aligned with the sent marker shown; all others are
        // left-aligned with the received bar shown.
        int gravity = (message.isFromConsumer()) ? Gravity.RIGHT : Gravity.LEFT;
        LinearLayout content = (LinearLayout)view.findViewById(R.id.Message_content);
        TextView messageView = (TextView)view.findViewById(R.id.Message_message);
        TextView titleView = (TextView)view.findViewById(R.id.Message_title);
        TextView subTitleView = (TextView)view.findViewById(R.id.Message_sub_title);
        TextView dateView = (TextView)view.findViewById(R.id.Message_date);
        // set the gravity of the content alignment to conform
        content.setGravity(gravity);

        // set the gravity of the contents
        messageView.setGravity(gravity);
        titleView.setGravity(gravity);
        subTitleView.setGravity(gravity);
        dateView.setGravity(gravity);

        setViewVisibility(view, R.id.received, !fromConsumer);
        setViewVisibility(view, R.id.sent, fromConsumer);
        if (!fromConsumer){

            // The received bar is green for messages from the pro and uses the dalvazo color for
            // any other non-consumer message.
            int barColor = (message.isFromPro()) ? R.color.message_bar_green : R.color.dalvazo;
            View bar = view.findViewById(R.id.received);
            bar.setBackgroundResource(barColor);
        }
    }

    /*
    * adds an icon to the right side of the message title
    * */
    private static void addIconToMessageTitle(View view, int drawableId) {
        TextView title = (TextView)view.findViewById(R.id.Message_title);
        // Guards against a row layout that has no title view.
        if (title != null) {
            title.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableId, 0);
        }
    }

    /**
     * One instance per image; it forwards the full media list and the tapped position to
     * onImageClick.
     */
    private static class OnImageClickListener implements View.OnClickListener {

        private final MessageListAdapter.MessageListItemClickListener mActivity;
        private final int mIndex;
        private final List<MediaModel> mMedia;


        public OnImageClickListener(MessageListItemClickListener activity, List<MediaModel> media, int index) {
            mActivity = activity;
            mIndex = index;
            mMedia = media;
        }


        @Override
        public void onClick(View v) {
            mActivity.onImageClick(mMedia, mIndex);
        }

    }

}
