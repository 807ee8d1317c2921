/*
 * Collects a phone number and a work address so the user can be connected with a pro for a given
 * bid. onCreate reads the bid id and optional pro name from the starting intent, prefills the form
 * from the cached user model, and wires the confirm button. A click validates both fields, shows a
 * progress dialog and sends the connect request. Its listener either refreshes the bid's message
 * list and finishes, or stops the progress dialog and shows the server's error.
 */
package com.dalvazo.redbeaconandroid;

import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import com.android.volley.Response;
import com.dalvazo.base.model.NetworkResponseModel;
import com.dalvazo.base.ui.RbLibActivity;
import com.dalvazo.redbeaconandroid.models.ResponsesModel;
import com.dalvazo.redbeaconandroid.models.UserModelV2;
import com.dalvazo.redbeaconandroid.network.RbApiRequests;
import com.dalvazo.redbeaconandroid.utils.UserModelManager;
import com.dalvazo.redbeaconandroid.utils.Utils;

public class ConnectWithProActivity extends BaseResponseActivity {
	public static final String PRO_NAME_KEY = "proName";
	public static final String LOCATION_KEY = "location";
	
	/**
	 * Used only in the progress message; it falls back to "the pro" when the intent has no name.
	 */
	private String mProName;
	/**
	 * Required for the connect request and the message-list refresh, so onCreate rejects intents
	 * without it.
	 */
	private String mBidId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connect_pro_view);
        enableActionUp(true);
        Intent intent = getIntent();
        
        if (!intent.hasExtra("bid_id")) {
        	throw new IllegalArgumentException(toString() + " starting intent must include bid_id");
        }
        mBidId = intent.getStringExtra("bid_id");
        if (intent.hasExtra(PRO_NAME_KEY)) {
        	mProName = intent.getStringExtra(PRO_NAME_KEY);
        } else {
        	mProName = "the pro";
        }
        
        prefillFields(intent);
        setConfirmListener();
    }
    
	protected void prefillFields(Intent intent) {
		// Can be null when the extra is absent, and is passed on to setTextView unchanged.
		String location = intent.getStringExtra(LOCATION_KEY);
		setTextView(R.id.location, location);
    	
		EditText phoneField = (EditText) findViewById(R.id.phone_number);
		EditText addressField = (EditText) findViewById(R.id.address);
		
    	UserModelManager userManager = UserModelManager.getInstance();
        UserModelV2 user = userManager.getUserModel();
		// Address is filled before phone, so if both are blank the phone field requests focus last
		// and keeps it.
		fillField(addressField, user.getAddress());
		fillField(phoneField, user.getPhone());
		// Attached after the prefill, so the stored phone value is placed as it is and only later
		// edits are reformatted.
		phoneField.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
	}

	 /**
	  * Returning false means this screen shows no options menu.
	  */
	 @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
    
	/**
	 * A null, empty or whitespace-only entry becomes an empty field that also takes focus,
	 * prompting the user to fill it in first.
	 */
	private void fillField(EditText field, String entry) {
		if (entry == null || entry.trim().length() == 0) {
			entry = "";
			field.requestFocus();
		}
		field.setText(entry);
	}
	
	@Override
	public void onResponsesReceived(ResponsesModel responses) {
		//Do Nothing
	}
	
	private void setConfirmListener() {
		View confirm = findViewById(R.id.confirm);
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onHaveProCallMe();
			}
		});
	}
	
	private void onHaveProCallMe() {
		EditText phoneField = (EditText) findViewById(R.id.phone_number);
		EditText addressField = (EditText) findViewById(R.id.address);
		
		String phone = phoneField.getText().toString();
		// Phone is checked first, so with both fields invalid only the phone error is shown.
		if (!Utils.validatePhoneNumber(phone)) {
			showStateSafeDialog("Please enter your 10 digit phone number");
			phoneField.requestFocus();
		} else {
			String address = addressField.getText().toString();
			// Stripping all whitespace rejects addresses made only of spaces, tabs or newlines.
			if (address.replaceAll("\\s","").length() == 0) {
				showStateSafeDialog("Please enter the address of where you need the work done");
				addressField.requestFocus();
			} else {
				// The progress dialog stays up until onCompleteConnectWithPro handles the
				// response.
				startProgressDialog("Connecting you with " + mProName);
				RbApiRequests.connectWithPro(this, newConnectWithProListener(),
						new RbLibActivity.DefaultErrorHandler(), mBidId, phone, address);
			}
		}
	}
	
	private Response.Listener<NetworkResponseModel> newConnectWithProListener() {
		return new Response.Listener<NetworkResponseModel>() {
			@Override
			public void onResponse(NetworkResponseModel response) {
				ConnectWithProActivity.this.onCompleteConnectWithPro(response);
			}
		};
	}
	
	/**
	 * On success the bid's message list is refreshed and the activity finishes. On failure the
	 * progress dialog is closed and the server's error text is shown, leaving the form open for
	 * another try.
	 */
	private void onCompleteConnectWithPro(NetworkResponseModel response) {
		if (response.getSuccess()) {
			updateMessageListAndFinish(mBidId);
		} else {
			stopProgressDialog();
			showStateSafeDialog(response.getErrorString());
		}
		
	}
	
}
