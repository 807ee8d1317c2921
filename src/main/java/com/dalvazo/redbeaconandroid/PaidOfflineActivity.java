/*
 * Lets a user record a payment made outside the app against the bid mBidId from
 * BasePaymentActivity. Four buttons work as a single-choice selector that sets a payment method
 * code. Submit checks the amount, with currency formatting removed, and the method, then sends
 * both and the note through RbApiRequests.recordOutsidePayment. On success the reply is handed to
 * updateMessageListAndFinish; on failure the progress dialog closes and the server error is shown.
 */
package com.dalvazo.redbeaconandroid;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.Response;
import com.dalvazo.base.model.NetworkResponseModel;
import com.dalvazo.base.ui.RbLibActivity;
import com.dalvazo.redbeaconandroid.network.RbApiRequests;
import com.dalvazo.redbeaconandroid.utils.Utils;

public class PaidOfflineActivity extends BasePaymentActivity
{
    /**
     * Filled in the order cash, credit, card, other; each touch listener loops over this same
     * array to clear the pressed state of every button.
     */
    private Button buttons[] = new Button[4];
    /**
     * Payment method code sent to the server; it stays null until a button is touched, and submit
     * refuses to send while it is null.
     */
    private String method;
    private Button submit;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.paid_offline);
        setTitle("I Paid Offline");


        EditText amountDueField = (EditText) findViewById(R.id.amount);
        // The currency watcher formats the typed amount, which is why onSubmitClick removes the
        // formatting before checking and sending it.
        this.setAmountDueField(amountDueField, Utils.getCurrencyTextWatcher(amountDueField));

        addListenersOnPaymentButtons();
        addListenerOnSubmitButton();
        addOpenPaymentsPageListener();
    }

    private void addListenerOnSubmitButton()
    {
        submit = (Button) findViewById(R.id.submit);
        submit.setOnClickListener(newSubmitClickListener());
    }

    private View.OnClickListener newSubmitClickListener()
    {
        return new View.OnClickListener()
        {
            public void onClick(View v)
            {
                onSubmitClick();
            }
        };
    }

    private void onSubmitClick()
    {
        EditText amount = (EditText)findViewById(R.id.amount);
        EditText note = (EditText)findViewById(R.id.note);

        String paidAmount = amount.getText().toString();
        paidAmount = Utils.removeNumberFormating(paidAmount);

        String noteText = note.getText().toString();

        // The amount is checked first, so when both the amount and the method are missing, only
        // the amount message appears.
        if (paidAmount.equals(""))
        {
            showStateSafeDialog("Please provide a valid paid amount.");
        }
        else if (method == null)
        {
            showStateSafeDialog("Please enter a valid payment method.");
        }
        else
        {
            startProgressDialog("Sending payment information.");

            RbApiRequests.recordOutsidePayment(this,
                    newRecordPaidOffLineListener(),
                    new RbLibActivity.DefaultErrorHandler(),
                    mBidId,
                    method,
                    paidAmount,
                    noteText);

            Utils.debug(Utils.format("BidId %s, method %s, paidAmount %s, noteText %s", mBidId, method, paidAmount, noteText));
        }
    }

    private Response.Listener<NetworkResponseModel> newRecordPaidOffLineListener()
    {
        return new Response.Listener<NetworkResponseModel>() {
            @Override
            public void onResponse(NetworkResponseModel response) {
                // On failure the progress dialog is stopped here; on success it is not stopped in
                // this listener.
                if (response.getSuccess()) {
                    updateMessageListAndFinish(mBidId);
                } else {
                    stopProgressDialog();
                    showStateSafeDialog(response.getErrorString());
                }
            }
        };
    }

    private void addListenersOnPaymentButtons()
    {
        buttons[0] = (Button) findViewById(R.id.cash);
        buttons[1] = (Button) findViewById(R.id.credit);
        buttons[2] = (Button) findViewById(R.id.card);
        buttons[3] = (Button) findViewById(R.id.other);

        for (int i = 0; i < buttons.length; i++)
        {
            final Button button = buttons[i];

            // Returning true consumes every touch event, so the button's own pressed handling and
            // click never run; the pressed look is set by hand, and method is set again on each
            // event of the gesture.
            buttons[i].setOnTouchListener(new View.OnTouchListener()
            {
                public boolean onTouch(View v, MotionEvent event)
                {
                    for (int j = 0; j < buttons.length; j++)
                        buttons[j].setPressed(false);

                    button.setPressed(true);

                    method = button.getText().toString();

                    // Turns the button label into a server code, for example "Card" becomes
                    // "C_CARD"; a label outside these four is sent unchanged.
                    if (method.equals("Cash"))
                        method = "CASH";
                    else if (method.equals("Card"))
                        method = "C_CARD";
                    else if (method.equals("Check"))
                        method = "CHECK";
                    else if (method.equals("Other"))
                        method = "OTHER";

                    return true;
                }
            });
        }
    }

    private void addOpenPaymentsPageListener() {
    }
}
