package com.dalvazo.redbeaconandroid;

import android.os.Bundle;
import android.text.TextWatcher;
import android.widget.EditText;

import com.dalvazo.base.DiskBasedCache;
import com.dalvazo.base.GsonManager;
import com.dalvazo.redbeaconandroid.models.ResponseMessagesModel;
import com.dalvazo.redbeaconandroid.models.ResponsesModel;

/**
 * Base for the payment screens of one bid, named by the "bid_id" extra.
 */
public abstract class BasePaymentActivity extends BaseResponseActivity {

    protected String mBidId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBidId = getIntent().getStringExtra(BID_ID_KEY);
    }

    /**
     * Attaches the watcher to the amount field and fills in the amount due from the bid's cached
     * message list, when one is cached and something is due.
     */
    protected void setAmountDueField(EditText amountField, TextWatcher watcher) {
        amountField.addTextChangedListener(watcher);
        String json = DiskBasedCache.getIsntance().get(getMessageListCacheKey(mBidId));
        ResponseMessagesModel messages = GsonManager.getGson().fromJson(json, ResponseMessagesModel.class);
        if (messages != null && messages.getAmountDue() > 0) {
            amountField.setText(String.valueOf(messages.getAmountDue()));
        }
    }

    /**
     * Payment screens show no response list.
     */
    @Override
    public void onResponsesReceived(ResponsesModel responses) {
    }
}
