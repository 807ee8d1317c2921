package com.dalvazo.redbeaconandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dalvazo.base.DiskBasedCache;
import com.dalvazo.base.GsonManager;
import com.dalvazo.redbeaconandroid.models.ResponseMessagesModel;
import com.dalvazo.redbeaconandroid.models.ResponsesModel;
import com.dalvazo.redbeaconandroid.network.RbApiRequests;
import com.dalvazo.redbeaconandroid.utils.Utils;

/**
 * Base for the screens of one job's responses. It fetches and caches the job's responses, takes
 * the pushed updates while in front, and refreshes a bid's message list before closing.
 */
public abstract class BaseResponseActivity extends BaseMediaActivity {

    private static final String RESPONSES_UPDATED = "com.dalvazo.redbeaconandroid.RESPONSES_UPDATED";

    /**
     * A start with this extra set to true ignores the cached responses.
     */
    private static final String FORCE_UPDATE_KEY = "forceUpdate";

    protected String mJobId;

    private final BroadcastReceiver mResponsesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String data = intent.getStringExtra("data");
            // The broadcast names no job. The push service caches the same JSON under its job's
            // key before sending it, so only a match with this job's cache belongs here.
            if (data != null && data.equals(DiskBasedCache.getIsntance().get(getResponsesCacheKey(mJobId)))) {
                onResponsesReceived(GsonManager.getGson().fromJson(data, ResponsesModel.class));
            }
        }
    };

    public static String getMessageListCacheKey(String bidId) {
        return "MESSAGE_LIST_" + bidId;
    }

    public static String getResponsesCacheKey(String jobId) {
        return "RESPONSES_" + jobId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mJobId = getIntent().getStringExtra(JOB_ID_KEY);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An existing screen brought forward with forceUpdate fetches again.
        if (intent.getBooleanExtra(FORCE_UPDATE_KEY, false)) {
            asyncFetchResponses(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(mResponsesReceiver, new IntentFilter(RESPONSES_UPDATED));
    }

    @Override
    protected void onPause() {
        unregisterReceiver(mResponsesReceiver);
        super.onPause();
    }

    /**
     * @return the job's last fetched responses, or null when there are none or the screen was
     * started with forceUpdate.
     */
    public ResponsesModel getCachedResponse() {
        if (getIntent().getBooleanExtra(FORCE_UPDATE_KEY, false)) {
            return null;
        }
        String json = DiskBasedCache.getIsntance().get(getResponsesCacheKey(mJobId));
        return GsonManager.getGson().fromJson(json, ResponsesModel.class);
    }

    /**
     * Fetches the job's responses, caches them and hands them to onResponsesReceived.
     *
     * @param allowNoConnectionBlock if true a lost connection shows the no-connection screen,
     *                               otherwise a dialog.
     */
    public void asyncFetchResponses(boolean allowNoConnectionBlock) {
        RbApiRequests.getResponses(this, new Response.Listener<ResponsesModel>() {
            @Override
            public void onResponse(ResponsesModel response) {
                cacheResult(getResponsesCacheKey(mJobId), response);
                onResponsesReceived(response);
            }
        }, new DefaultErrorHandler(allowNoConnectionBlock), mJobId);
    }

    public abstract void onResponsesReceived(ResponsesModel responses);

    /**
     * Called after a successful action while its progress dialog still shows. The bid's message
     * list is fetched into the cache, where the responses screen reads it on return, and the
     * screen closes. The action is done either way, so a failed fetch closes the screen too.
     */
    public void updateMessageListAndFinish(final String bidId) {
        RbApiRequests.getResponseDetails(this, new Response.Listener<ResponseMessagesModel>() {
            @Override
            public void onResponse(ResponseMessagesModel response) {
                cacheResult(getMessageListCacheKey(bidId), response);
                stopProgressDialog();
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                stopProgressDialog();
                finish();
            }
        }, bidId);
    }

    protected void cacheResult(String key, Object result) {
        Utils.cacheResult(key, result);
    }
}
