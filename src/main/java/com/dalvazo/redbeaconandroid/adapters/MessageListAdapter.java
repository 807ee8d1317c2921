/*
 * Shows a list of messages, choosing one of three row kinds from the message type: "review",
 * "next_steps", or anything else. updateMessages replaces the list, notifies the view and sets a
 * one-shot flag. The first next-steps row bound after that gets a drop-down animation and clears
 * the flag. Row contents are filled by ResponseItemFactory.populateMessageView, which receives the
 * inflater and the click listener whose interface is declared at the end.
 */
package com.dalvazo.redbeaconandroid.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dalvazo.base.model.MediaModel;
import com.dalvazo.redbeaconandroid.R;
import com.dalvazo.redbeaconandroid.factories.ResponseItemFactory;
import com.dalvazo.redbeaconandroid.models.MessageModel;
import com.dalvazo.redbeaconandroid.utils.DropDownAnimation;
import com.dalvazo.redbeaconandroid.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class MessageListAdapter extends BaseAdapter {

    /**
     * Each index is the view type that getItemViewType returns. Entries 0 and 2 share a layout but
     * are separate types, so recycled rows of one kind are only reused for that kind. The array
     * length sets getViewTypeCount to 3.
     */
    private static final int VIEW_TYPES[] = {
            R.layout.message_row,
            R.layout.message_review_row,
            R.layout.message_row};

    LayoutInflater mInflater;
    Activity mActivity;
    MessageListItemClickListener mMessageListItemClickListener;

    List<MessageModel> mMessages = new ArrayList<>();
    private boolean shouldAnimateNextSteps;

    public MessageListAdapter(Activity activity, MessageListItemClickListener messageListItemClickListener) {
        this.mInflater = activity.getLayoutInflater();
        this.mActivity = activity;
        this.mMessageListItemClickListener = messageListItemClickListener;
        this.shouldAnimateNextSteps = false;
    }

    /**
     * The flag covers the next rows bound after this update. It stays set until a next-steps row
     * is bound, or until the next update overwrites it.
     */
    public void updateMessages(List<MessageModel> newMessages, boolean animateNextSteps) {
        this.mMessages.clear();
        this.mMessages.addAll(newMessages);
        notifyDataSetChanged();
        Utils.debug("Updating messages");

        shouldAnimateNextSteps = animateNextSteps;
    }

    @Override
    public int getCount() {
        return this.mMessages.size();
    }

    @Override
    public MessageModel getItem(int i) {
        return this.mMessages.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        MessageModel message = this.mMessages.get(i);
        boolean isNextSteps = message.isType("next_steps");
        // A layout is chosen only on inflation. Recycled views are used as given, relying on
        // getItemViewType so the list hands back a row of the same kind.
        if (convertView == null) {
            int layoutId = VIEW_TYPES[0];
            if (message.isType("review")) {
                layoutId = VIEW_TYPES[1];
                convertView = this.mInflater.inflate(layoutId, viewGroup, false);
            } else if (isNextSteps) {
                layoutId = VIEW_TYPES[2];
                convertView = this.mInflater.inflate(layoutId, viewGroup, false);
            } else {
                convertView = this.mInflater.inflate(layoutId, viewGroup, false);
            }
        }
        ResponseItemFactory.populateMessageView(convertView, message, this.mInflater, this.mMessageListItemClickListener);

        // The flag is cleared before the animation is attached, so only one row animates, even
        // when several next-steps rows exist or the row is rebound while scrolling.
        if (isNextSteps && shouldAnimateNextSteps) {
            shouldAnimateNextSteps = false;
            final long animateDelay = 0;
            final int animateTime = 2000;
            convertView.setAnimation(new DropDownAnimation(mActivity, convertView, animateTime, animateDelay));
        }

        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        MessageModel message = this.mMessages.get(position);

        // This must match the layout choice in getView and the order of VIEW_TYPES: review is 1,
        // next_steps is 2, and everything else is 0.
        return message.isType("review") ? 1 : (message.isType("next_steps") ? 2 : 0);
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPES.length;
    }


    /**
     * Callbacks that populateMessageView can wire to controls inside a message row.
     */
    public interface MessageListItemClickListener {

        void onImageClick(List<MediaModel> mediaList, int position);

        void onIssueWithChargeClick(String bidId);

        void onReviewProClick();

        void onCallProClick();
    }
}
