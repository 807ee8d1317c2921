/*
 * Lets the user enter a promo code and shows their current promotional credit. The entered code
 * goes to the host activity through PromoCodeCallback. notifyFragmentShouldUpdate takes an
 * AddPromoCredit result, redisplays the credit, stores it in the shared user model and saves it,
 * then shows a success or error dialog. The starting credit is read from UserModelManager when the
 * view is created.
 */
package com.dalvazo.redbeaconandroid.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dalvazo.base.model.NetworkResponseModel;
import com.dalvazo.redbeaconandroid.R;
import com.dalvazo.redbeaconandroid.models.UserModelV2;
import com.dalvazo.redbeaconandroid.utils.UserModelManager;
import com.dalvazo.redbeaconandroid.utils.Utils;

import java.util.Locale;

public class AddPromoCreditFragment extends RbFragment {

    private PromoCodeCallback mCallback;
    private EditText mCodeField;


    public static AddPromoCreditFragment newInstance() {
        return new AddPromoCreditFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (PromoCodeCallback)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement PromoCodeCallback");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View content = inflater.inflate(R.layout.fragment_add_promo_credit, container, false);
        mCodeField = (EditText)content.findViewById(R.id.promo_code_field);

        return content;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View submit = view.findViewById(R.id.submit);
        submit.setOnClickListener(newSubmitClickListener());

        UserModelManager userManager = UserModelManager.getInstance();
        UserModelV2 user = userManager.getUserModel();
        // Shows the credit already stored for the user before any code has been submitted.
        updatePromoCredit(user.getPromotionalCredit());
    }

    private View.OnClickListener newSubmitClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPromoCredit();
            }
        };
    }

    private void submitPromoCredit() {
        // mCodeField is set only once the view exists; a click before then does nothing.
        if (mCodeField != null) {
            String code = mCodeField.getText().toString();
            // Blank or whitespace-only input is stopped here and never reaches the callback.
            if (Utils.isWhiteSpace(code)) {
                showDialog("Please enter your promo code before submitting");

            } else {
                mCallback.onSubmitPromoCode(code);
            }
        }
    }

    /**
     * Example: a credit of 0 hides the promo_credit view, and 15 shows it with the text "15". The
     * method works on getView(), so it relies on the fragment currently having a view.
     */
    private void updatePromoCredit(int promoCredit) {
        View view = getView();
        Utils.setViewVisiblity(view, R.id.promo_credit, (promoCredit > 0));
        Utils.setTextView(view, R.id.promo_value, Utils.format("%d", promoCredit));
    }

    public void notifyFragmentShouldUpdate(AddPromoCredit addCreditResult) {
        UserModelManager userManager = UserModelManager.getInstance();
        UserModelV2 user = userManager.getUserModel();
        // The result's credit is shown, stored and saved even when the result reports failure, so
        // the saved value always follows the result.
        int promoCredit = addCreditResult.promotional_credit;
        updatePromoCredit(promoCredit);
        user.setPromoCredit(promoCredit);
        userManager.saveUserData();

        if (addCreditResult.getSuccess()) {
            int valueAdded = addCreditResult.value_added;
            // Example: value_added of 10 gives "$10 added to your account"; Locale.US keeps the
            // number in plain ASCII digits.
            showDialog(String.format(Locale.US, "$%d added to your account", valueAdded));
        } else {
            showDialog(addCreditResult.getErrorString());
        }
    }


    /* ----------------------
    * Interfaces
    * ---------------------*/
    public interface PromoCodeCallback {
        public void onSubmitPromoCode(String code);
    }


    /**
     * Inner, non-static class, so getSuccess and getErrorString come from NetworkResponseModel;
     * both counts start at 0.
     */
    public class AddPromoCredit extends NetworkResponseModel {
        int promotional_credit = 0;
        int value_added = 0;
    }

}
