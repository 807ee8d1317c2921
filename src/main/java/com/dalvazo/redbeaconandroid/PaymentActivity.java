/*
 * Sets up the payment screen with an amount field, a card form and a promo form, loads the saved
 * cards, and sends a payment for mBidId. The add-card and promo fragments are added once and found
 * again by container id when the activity is recreated. The card form itself is a child fragment
 * of the add-card fragment. Loading the cards and adding a card both report to mCardsListener,
 * which closes the progress dialog and fills the form's card list. A failed payment closes its
 * dialog itself, while a successful one leaves the dialog for updateMessageListAndFinish to close
 * along with the screen.
 */
package com.dalvazo.redbeaconandroid;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dalvazo.base.model.BillingModel;
import com.dalvazo.base.model.NetworkResponseModel;
import com.dalvazo.base.ui.fragment.CreditCardFormFragment;
import com.dalvazo.network.RequestBuilder;
import com.dalvazo.network.VolleyManager;
import com.dalvazo.redbeaconandroid.fragments.AddCreditCardFragment;
import com.dalvazo.redbeaconandroid.fragments.AddPromoCreditFragment;
import com.dalvazo.redbeaconandroid.network.RbApiRequests;
import com.dalvazo.redbeaconandroid.utils.Utils;

/**
 * Pays the pro of mBidId in the app with a saved or a newly added card, and takes promo codes.
 */
public class PaymentActivity extends BasePaymentActivity implements
        AddCreditCardFragment.AddCreditCardListener, AddPromoCreditFragment.PromoCodeCallback {

    /**
     * Holds either the fragment restored in R.id.payment_card or a new one added in onCreate, so
     * it is non-null once onCreate returns; onNetworkError and getCardForm rely on that.
     */
    private AddCreditCardFragment mAddCard;
    /**
     * Set alongside mAddCard. The promo response listener passes each result to it.
     */
    private AddPromoCreditFragment mPromo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment);
        EditText amountField = (EditText) findViewById(R.id.amount);
        // The watcher formats the typed amount as currency, which is why pay strips the formatting
        // again before sending.
        setAmountDueField(amountField, Utils.getCurrencyTextWatcher(amountField));

        // A screen made again by a rotation gets back the forms it had.
        mAddCard = (AddCreditCardFragment) getSupportFragmentManager().findFragmentById(R.id.payment_card);
        mPromo = (AddPromoCreditFragment) getSupportFragmentManager().findFragmentById(R.id.payment_promo);
        // The two fragments are added together in one transaction, so a missing card fragment also
        // means a missing promo fragment. Re-adding them after a rotation would stack a second
        // copy in each container.
        if (mAddCard == null) {
            mAddCard = AddCreditCardFragment.newInstance();
            mPromo = AddPromoCreditFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.payment_card, mAddCard)
                    .add(R.id.payment_promo, mPromo).commit();
        }
        // Taps call pay even while the cards are still loading; pay reads whatever card the form
        // has selected at that moment.
        findViewById(R.id.pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pay();
            }
        });
        // mCardsListener is declared further down, but it is an instance field initialized at
        // construction, so it is already set when onCreate runs.
        RbApiRequests.getCreditCards(this, mCardsListener, new DefaultErrorHandler());
    }

    /**
     * The lookup goes through mAddCard's child fragment manager, because the form lives inside
     * that fragment rather than in the activity's own layout.
     */
    private CreditCardFormFragment getCardForm() {
        return (CreditCardFormFragment) mAddCard.getChildFragmentManager()
                .findFragmentById(R.id.AddCreditCardFragment_new_card_form);
    }

    /**
     * Sends the amount typed, without its formatting, to the selected card.
     */
    private void pay() {
        // The amount is read as displayed, for example "$1,250.00", and only turned into a plain
        // number by Utils.removeNumberFormating in the request arguments below.
        String amount = ((EditText) findViewById(R.id.amount)).getText().toString();
        String note = ((EditText) findViewById(R.id.note)).getText().toString();
        startProgressDialog("Sending payment");
        RbApiRequests.sendPayment(this, new Response.Listener<NetworkResponseModel>() {
            @Override
            public void onResponse(NetworkResponseModel response) {
                // On success the progress dialog stays up on purpose: updateMessageListAndFinish
                // refreshes the bid's cached message list, then stops the dialog and closes the
                // screen.
                if (response.getSuccess()) {
                    updateMessageListAndFinish(mBidId);
                } else {
                    stopProgressDialog();
                    // The state-safe dialog is used because the reply can arrive after the
                    // activity has saved its state.
                    showStateSafeDialog(response.getErrorString());
                }
            }
        }, new DefaultErrorHandler(), mBidId, getCardForm().getSelectedId(),
                Utils.removeNumberFormating(amount), note);
    }

    /**
     * Called by the add-card fragment with the raw form fields. The reply is a BillingModel, the
     * same type as the card list, so it reuses mCardsListener to rebuild the form's cards.
     */
    @Override
    public void onAddCreditCard(String cardNumber, String expMonth, String expYear, String cvv, String zipcode) {
        startProgressDialog("Saving your card");
        // The request is marked secure because it carries the card number and cvv.
        VolleyManager.addRequest(new RequestBuilder<BillingModel>(BillingModel.class)
                .setEndpoint("/payment/credit_card/add/")
                .setMethod(Request.Method.POST)
                .setSecure(true)
                .addBodyParameter("card_number", cardNumber)
                .addBodyParameter("exp_month", expMonth)
                .addBodyParameter("exp_year", expYear)
                .addBodyParameter("cvv", cvv)
                .addBodyParameter("zipcode", zipcode)
                .setListener(mCardsListener)
                .setErrorListener(new DefaultErrorHandler())
                .setTag(this)
                .build());
    }

    @Override
    public void onSubmitPromoCode(String code) {
        startProgressDialog("Adding promo credit");
        // The reply is parsed into the promo fragment's own AddPromoCredit type and handed back to
        // that fragment to show.
        VolleyManager.addRequest(new RequestBuilder<AddPromoCreditFragment.AddPromoCredit>(
                AddPromoCreditFragment.AddPromoCredit.class)
                .setEndpoint("/m/consumer/add_promo_credit")
                .setMethod(Request.Method.POST)
                .addBodyParameter("promo_code", code)
                .setListener(new Response.Listener<AddPromoCreditFragment.AddPromoCredit>() {
                    @Override
                    public void onResponse(AddPromoCreditFragment.AddPromoCredit result) {
                        stopProgressDialog();
                        mPromo.notifyFragmentShouldUpdate(result);
                    }
                })
                .setErrorListener(new DefaultErrorHandler())
                .setTag(this)
                .build());
    }

    /**
     * The saved cards, after loading or adding one. A reply ends the add, so its button comes
     * back.
     */
    private final Response.Listener<BillingModel> mCardsListener = new Response.Listener<BillingModel>() {
        @Override
        public void onResponse(BillingModel billing) {
            stopProgressDialog();
            // Runs on every reply, success or not, before the result is checked.
            onNetworkError(null);
            if (billing.getSuccess()) {
                // The form builds one row per saved card with the activity's inflater; after an
                // add this list includes the new card.
                getCardForm().addCards(billing.getCards(), getLayoutInflater());
            } else {
                showStateSafeDialog(billing.getErrorString());
            }
        }
    };

    /**
     * Forwards network errors to the add-card fragment, which owns the add button's state.
     */
    @Override
    public void onNetworkError(VolleyError error) {
        mAddCard.onNetworkError(error);
    }
}
