/*
 * Shows a card entry screen that hosts a child CreditCardFormFragment and a submit button. On
 * submit the form's values are checked: a form error is shown in a dialog; otherwise the button is
 * disabled and the values go to the host activity through AddCreditCardListener. onNetworkError
 * turns the button back on so the user can try again after a failed request. onAttach requires the
 * host activity to implement AddCreditCardListener.
 */
package com.dalvazo.redbeaconandroid.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.dalvazo.base.ui.fragment.CreditCardFormFragment;
import com.dalvazo.redbeaconandroid.R;

public class AddCreditCardFragment extends RbFragment {

    private View mSubmit;
    private AddCreditCardListener mCallback;
    private CreditCardFormFragment mCardFormFragment;

    public static AddCreditCardFragment newInstance(){
        return new AddCreditCardFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that lacks the interface is reported as soon as the fragment attaches, with a
        // message naming the activity.
        try {
            mCallback = (AddCreditCardListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement AddCreditCardListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Keeps this fragment object across configuration changes, while onCreateView still runs
        // again to build a new view.
        setRetainInstance(true);
        View content = inflater.inflate(R.layout.fragment_add_credit_card, container, false);
        mSubmit = content.findViewById(R.id.AddCreditCardFragment_submit);

        FragmentManager fm = getChildFragmentManager();
        // A view made again (rotation, back stack) gets back the form it had.
        mCardFormFragment = (CreditCardFormFragment) fm.findFragmentById(R.id.AddCreditCardFragment_new_card_form);
        if (mCardFormFragment == null) {
            mCardFormFragment = new CreditCardFormFragment();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.AddCreditCardFragment_new_card_form, mCardFormFragment);
            ft.commit();
        }

        mSubmit.setOnClickListener(newSubmitNewCardClickListener());

        return content;
    }

    private View.OnClickListener newSubmitNewCardClickListener(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addCreditCard();
            }
        };
    }

    private void addCreditCard() {
        // The form fragment does the validation; a non-null error means no value is sent.
        CreditCardFormFragment.CreditCardDetails cardDetails = mCardFormFragment.getNewCreditCardValues();
        if (cardDetails.getError() != null) {
            showDialog(cardDetails.getError());
        } else {
            // Disabled before handing off, so a second tap cannot send the same card again while
            // the request is pending.
            mSubmit.setEnabled(false);
            mCallback.onAddCreditCard(cardDetails.getNumber(), cardDetails.getExpMonth(), cardDetails.getExpYear(), cardDetails.getCvv(), cardDetails.getZipcode());
        }
    }

    @Override
    public void onNetworkError(VolleyError error) {
        mSubmit.setEnabled(true);
    }


    public interface AddCreditCardListener {
        abstract public void onAddCreditCard(String cardNumber, String expMonth, String expYear, String cvv, String zipcode);
    }


}
