/*
 * Collects a written complaint about a payment and sends it as a refund request. onCreate requires
 * the bid and payment ids in the starting intent, and the submit button validates the note. The
 * response listener then either finishes through updateMessageListAndFinish or reports the
 * server's error.
 */
package com.dalvazo.redbeaconandroid;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.Response;
import com.dalvazo.base.model.NetworkResponseModel;
import com.dalvazo.base.ui.RbLibActivity;
import com.dalvazo.redbeaconandroid.models.ResponsesModel;
import com.dalvazo.redbeaconandroid.network.RbApiRequests;
import com.dalvazo.redbeaconandroid.utils.Utils;

public class IssueWithChargeActivity extends BaseResponseActivity {

    public static final String PAYMENT_ID_KEY = "paymentId";
    public static final String DEFAULT_ERROR = "An error occured when processing your refund request";

    private Button mSubmit;
    private String mBidId;
    private String mPaymentId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.issue_with_charge);
        enableActionUp(true);

        Intent intent = getIntent();

        // Both extras are required up front; starting without either one fails immediately with
        // IllegalArgumentException rather than sending a request with missing ids.
        if (!intent.hasExtra(PAYMENT_ID_KEY)) {
            throw new IllegalArgumentException(toString()
                    + " starting intent must include " + PAYMENT_ID_KEY);
        }

        if (!intent.hasExtra("bid_id")) {
            throw new IllegalArgumentException(toString()
                    + " starting intent must include bid_id");
        }

        mBidId = intent.getStringExtra("bid_id");
        mPaymentId = intent.getStringExtra(PAYMENT_ID_KEY);

        getSupportActionBar().setTitle("Issue with Charge");

        mSubmit = (Button) findViewById(R.id.submit);
        addSubmitButtonListener();
    }

    private void addSubmitButtonListener() {
        mSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRefundRequested();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps this screen's options menu from being displayed.
        return false;
    }

    private void onRefundRequested() {
        EditText issue = (EditText) findViewById(R.id.issueWithChargeNote);
        String issueText = issue.getText().toString();

        // An empty or whitespace-only note is rejected locally with a dialog, so no request is
        // sent.
        if (Utils.isWhiteSpace(issueText)) {
            showStateSafeDialog("Please enter a detailed description of your issue with this charge");
        } else {
            startProgressDialog("Sending request");
            // Network failures go to the shared default handler; only server replies reach the
            // listener below.
            RbApiRequests.requestRefund(this, newRefundRequestedListener(),
                    new RbLibActivity.DefaultErrorHandler(), mBidId, mPaymentId, issueText);
        }
    }

    private Response.Listener<NetworkResponseModel> newRefundRequestedListener() {
        return new Response.Listener<NetworkResponseModel>() {
            @Override
            public void onResponse(NetworkResponseModel response) {
                // On success the progress dialog is left up while the message list is refreshed
                // for this bid and the screen closes; on failure it is dismissed and the server's
                // error text is shown.
                if (response.getSuccess()) {
                    updateMessageListAndFinish(mBidId);
                } else {
                    stopProgressDialog();
                    showStateSafeDialog(response.getErrorString());
                }
            }
        };
    }

    @Override
    public void onResponsesReceived(ResponsesModel responses) {

    }
}
