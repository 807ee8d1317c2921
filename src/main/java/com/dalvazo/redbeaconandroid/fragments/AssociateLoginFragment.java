/*
 * Signs in a store associate using an associate id and a store id. Tapping submit sends both field
 * values through RbApiRequests.validateAssociate behind a progress dialog, and request errors go
 * to RbLibFragment's DefaultErrorHandler. A successful response adds the AssociateModel to
 * UserModelManager and sends the InfoActivity host back to its info page. An unsuccessful one
 * shows the response's error text in a dialog.
 */
package com.dalvazo.redbeaconandroid.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.volley.Response;
import com.dalvazo.base.ui.fragment.RbLibFragment;
import com.dalvazo.redbeaconandroid.InfoActivity;
import com.dalvazo.redbeaconandroid.R;
import com.dalvazo.redbeaconandroid.models.AssociateModel;
import com.dalvazo.redbeaconandroid.network.RbApiRequests;
import com.dalvazo.redbeaconandroid.utils.UserModelManager;

public class AssociateLoginFragment extends RbFragment {

    private EditText mAssociateIdField;
    private EditText mStoreIdField;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View content = inflater.inflate(R.layout.fragment_associate_login, container, false);
        mAssociateIdField = (EditText)content.findViewById(R.id.associate_id);
        mStoreIdField = (EditText)content.findViewById(R.id.store_id);
        return content;
    }


    @Override
    public void onViewCreated(View content, Bundle savedInstanceState) {
        super.onViewCreated(content, savedInstanceState);
        View submit = content.findViewById(R.id.submit);
        submit.setOnClickListener(newSubmitClickListener());
    }

    public View.OnClickListener newSubmitClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAssociateId();
            }
        };
    }



    private void validateAssociateId() {
        // Both fields exist only after onCreateView, so a tap before then sends nothing.
        if (mAssociateIdField != null && mStoreIdField != null) {
            String associateId = mAssociateIdField.getText().toString();
            String storeId = mStoreIdField.getText().toString();
            startProgressDialog("Signing in");
            RbApiRequests.validateAssociate(getActivity(), newValidateAssociateListener(), new RbLibFragment.DefaultErrorHandler(), associateId, storeId);
        }
    }

    private Response.Listener<AssociateModel> newValidateAssociateListener() {
        return new Response.Listener<AssociateModel>() {
            @Override
            public void onResponse(AssociateModel response) {
                // The response is handled first and the progress dialog is dismissed afterwards,
                // for both success and failure responses.
                onCompleteVerifyAssociate(response);
                stopProgressDialog();
            }
        };
    }

    private void onCompleteVerifyAssociate(AssociateModel associate) {
        if (associate.getSuccess()) {
            UserModelManager userManager = UserModelManager.getInstance();
            userManager.addAssociateModel(associate);
            // Casts the host to InfoActivity, so on success this fragment must be hosted by an
            // InfoActivity.
            InfoActivity activity = (InfoActivity)getActivity();
            activity.popBackStackToInfoPage();
        } else {
            showDialog(associate.getErrorString());
        }
    }


}
