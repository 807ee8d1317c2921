/*
 * Sends a password-reset request for an email address entered by the user. The field is prefilled
 * from an "email" extra when that value is a valid address. The send button is disabled on each
 * click and re-enabled on any path that leaves the user on the form. A successful reply shows the
 * server message and finishes the activity when the dialog is dismissed. A failed reply flagged as
 * sandbox redirects to the sign-up page, carrying the typed email.
 */
package com.dalvazo.redbeaconandroid;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.flurry.android.FlurryAgent;
import com.dalvazo.base.model.NetworkResponseModel;
import com.dalvazo.base.ui.RbLibActivity;
import com.dalvazo.base.ui.dialog.AlertDialogFragment;
import com.dalvazo.base.ui.dialog.DialogBuilder;
import com.dalvazo.redbeaconandroid.adapters.LoginSignupPagerAdapter;
import com.dalvazo.redbeaconandroid.network.RbApiRequests;
import com.dalvazo.redbeaconandroid.utils.Utils;

public class ForgotPasswordActivity extends RbActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgot_password);
		enableActionUp(true);

		String email = getIntent().getStringExtra("email");

		EditText emailField = (EditText) findViewById(R.id.email);
		Button sendButton = (Button) findViewById(R.id.send);
		TextView signup = (TextView) findViewById(R.id.signup);
		// An invalid or missing email extra leaves the field as the layout defines it.
		if (email != null && Utils.validateEmail(email)) {
			emailField.setText(email);
		}
		setSubmitListener(sendButton);
		setSignupListener(signup);
	}

	private void setSubmitListener(View sendButton) {
		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Disabling the button blocks duplicate requests while one is pending. Every
				// failure path in sendForgotPassword and onCompleteForgotPassword enables it
				// again.
				v.setEnabled(false);
				sendForgotPassword();
			}
		});
	}
	
	private void sendForgotPassword() {
		EditText emailField = (EditText) findViewById(R.id.email);
		String email = emailField.getText().toString();
		if (!Utils.validateEmail(email)) {
			showStateSafeDialog("Please enter a valid email address");
			findViewById(R.id.send).setEnabled(true);

		} else {
			RbApiRequests.forgotPassword(this, newForgotPasswordListener(),
					new RbLibActivity.DefaultErrorHandler() {
						@Override
						public void onErrorResponse(VolleyError error) {
							findViewById(R.id.send).setEnabled(true);
							super.onErrorResponse(error);
						}
					}, email);
		}
	}

	private Response.Listener<ForgotPasswordModel> newForgotPasswordListener() {
		return new Response.Listener<ForgotPasswordModel>() {
			@Override
			public void onResponse(ForgotPasswordModel response) {
				ForgotPasswordActivity.this.onCompleteForgotPassword(response);
			}
		};
	}

	public void onCompleteForgotPassword(
			ForgotPasswordModel forgotPasswordModel) {
		// On success the button stays disabled, because the activity finishes when the
		// confirmation dialog is dismissed.
		if (forgotPasswordModel.getSuccess()) {
			FlurryAgent.logEvent("Forgot Password Email Sent");
			DialogBuilder dialogBuilder = new DialogBuilder(this);
			dialogBuilder.setMessage(forgotPasswordModel.getMessage());
			dialogBuilder.setPositiveButtonText("Ok");
			dialogBuilder.setDismissListener(newEmailSentDismissListener());
			dialogBuilder.show();
		} else {
			// A sandbox failure opens sign-up with the sandbox flag set instead of showing an
			// error. The send button is not re-enabled on that path.
			if (forgotPasswordModel.isSandbox()) {
				openSignup(true);
			} else {
				showStateSafeDialog(forgotPasswordModel.getErrorString());
				Button sendButton = (Button) findViewById(R.id.send);
				sendButton.setEnabled(true);
			}

		}

	}

	private AlertDialogFragment.DismissListener newEmailSentDismissListener() {
		return new AlertDialogFragment.DismissListener() {
			@Override
			public void onDismiss() {
				ForgotPasswordActivity.this.finish();
			}
		};
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.login_singup_menu, menu);
		return true;
	}

	private void setSignupListener(View signup) {
		signup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openSignup(false);
			}
		});
	}

	/**
	 * Passes the current field text, not the original extra, so whatever the user typed carries
	 * over to sign-up. CLEAR_TOP with SINGLE_TOP brings back an existing LoginSignupActivity
	 * instead of adding a new one.
	 */
	private void openSignup(boolean sandbox) {
		EditText emailField = (EditText) findViewById(R.id.email);
		String email = emailField.getText().toString();
		Intent signUp = new Intent(ForgotPasswordActivity.this,
				LoginSignupActivity.class);
		signUp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		signUp.putExtra(LoginSignupActivity.KEY_PAGE, LoginSignupPagerAdapter.SIGNUP_PAGE);
		signUp.putExtra(LoginSignupActivity.KEY_EMAIL, email);
		signUp.putExtra(LoginSignupActivity.KEY_SANDBOX, sandbox);
		startActivity(signUp);
	}

	/**
	 * Reply model: message is shown on success, and sandbox picks the sign-up redirect over an
	 * error dialog on failure.
	 */
	public class ForgotPasswordModel extends NetworkResponseModel {
		private String message;
		private boolean sandbox;

		public boolean isSandbox() {
			return sandbox;
		}

		public String getMessage() {
			return message;
		}

	}
}
