/*
 * Hosts a two-tab pager of login and signup fragments and carries out the account actions they
 * request: password login, account creation, Facebook single sign-on and a check of whether an
 * email is a sandbox account. Login, signup and Facebook requests go through RbApiRequests behind
 * a progress dialog, and a Volley listener hands each UserModelV2 reply to an onComplete handler.
 * Every success path ends in onLoggedIn, which stores the user in UserModelManager, tags analytics
 * and crash reports with the username, registers any stored GCM token and finishes with RESULT_OK.
 * When the server marks an account as sandbox, the signup tab opens with the email filled in. A
 * later sandbox failure opens ConfirmPhoneDialog, and the number from that dialog is resubmitted
 * through newAccount.
 */
package com.dalvazo.redbeaconandroid;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crittercism.app.Crittercism;
import com.facebook.Session;
import com.facebook.SessionState;
import com.flurry.android.FlurryAgent;
import com.dalvazo.base.model.NetworkResponseModel;
import com.dalvazo.base.ui.RbLibActivity;
import com.dalvazo.redbeaconandroid.adapters.LoginSignupPagerAdapter;
import com.dalvazo.redbeaconandroid.dialogs.ConfirmPhoneDialog;
import com.dalvazo.redbeaconandroid.fragments.LoginFragment;
import com.dalvazo.redbeaconandroid.fragments.SignupFragment;
import com.dalvazo.redbeaconandroid.models.UserModelV2;
import com.dalvazo.redbeaconandroid.network.RbApiRequests;
import com.dalvazo.redbeaconandroid.utils.UserModelManager;

import java.util.Arrays;

public class LoginSignupActivity extends RbActivity implements LoginFragment.LoginListener, SignupFragment.SignupListener, ConfirmPhoneDialog.OnConfirmPhoneNumberListener {

    /**
     * Permission list given to Session.openActiveSession as a List; only the email permission is
     * requested.
     */
    private static String[] FB_PERMISSIONS = {"email"};

    /**
     * Bundle key whose int value picks the tab when saved state exists; getInt returns 0 if the
     * key is absent.
     */
    public static String ACTIVE_TAB = "ACTIVE_TAB";

    /**
     * Intent extras read by setPageWithIntentData: page picks the starting tab, and a true sandbox
     * flag switches to sandbox signup using the email extra instead.
     */
    public static String KEY_PAGE = "page";
    public static String KEY_EMAIL = "email";
    public static String KEY_SANDBOX = "sandbox";

    /**
     * Owns the login and signup fragments; every caller null-checks the fragment getters before
     * using them, because a fragment may not exist yet.
     */
    private LoginSignupPagerAdapter mPagerAdapter;

    private ViewPager mViewPager;
    private TabLayout mTabLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login_signup);

        enableActionUp(true);

        mPagerAdapter = new LoginSignupPagerAdapter(getSupportFragmentManager());

        mViewPager = (ViewPager) findViewById(R.id.LoginSignup_view_pager);
        mViewPager.setAdapter(mPagerAdapter);

        mTabLayout = (TabLayout) findViewById(R.id.LoginSignup_tabs);

        // Runs after the adapter is attached, so setCurrentItem has pages to move to.
        setPageWithIntentData(getIntent(), savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        UserModelManager userManager = UserModelManager.getInstance();

        // Runs on every return to the foreground, so if a user is already stored as logged in the
        // screen closes at once with RESULT_OK instead of showing the forms.
        if (userManager.isLoggedIn()) {
            exitActivity(true);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        // Saved state is passed as null, so the new intent's page or sandbox extra always decides
        // the tab.
        setPageWithIntentData(intent, null);
    }

    /**
     * Saved state takes priority over the intent extra: a restored activity opened with
     * page=SIGNUP_PAGE still shows the tab stored under ACTIVE_TAB. setupWithViewPager is called
     * after setCurrentItem in both branches, so the tab strip is bound to the pager whose position
     * is already set.
     */
    private void setPageWithIntentData(Intent intent, Bundle savedInstanceState) {
        if (intent.getBooleanExtra(KEY_SANDBOX, false)) {
            String email = intent.getStringExtra(KEY_EMAIL);

            changeToSandbox(email);
        } else {
            int page;

            if (savedInstanceState != null) {
                page = savedInstanceState.getInt(ACTIVE_TAB);
            } else {
                page = intent.getIntExtra(KEY_PAGE, LoginSignupPagerAdapter.LOGIN_PAGE);
            }

            mViewPager.setCurrentItem(page);
            mTabLayout.setupWithViewPager(mViewPager);
        }

    }

    /**
     * Fills the signup form with the sandbox email, moves to the signup tab and explains why; if
     * the signup fragment does not exist yet, nothing happens, not even the dialog.
     */
    private void changeToSandbox(String email) {
        SignupFragment signupFragment = mPagerAdapter.getSignupFragment();

        if (signupFragment != null) {
            signupFragment.setSandbox(email);
            mViewPager.setCurrentItem(LoginSignupPagerAdapter.SIGNUP_PAGE);
            mTabLayout.setupWithViewPager(mViewPager);

            showStateSafeDialog(getResources().getString(R.string.sandbox_account_dialog));
        }
    }

    /**
     * Shows the server's error text in the phone confirmation dialog, pre-filled with the signup
     * form's phone number, or with an empty string when there is no signup fragment.
     */
    private void onSandboxLoginAttempt(String errors) {
        SignupFragment signupFragment = mPagerAdapter.getSignupFragment();
        String phoneNumber = "";

        if (signupFragment != null) {
            phoneNumber = signupFragment.getPhoneNumber();
        }

        // Replace any confirm-phone dialog that is already showing
        ConfirmPhoneDialog dialog = ConfirmPhoneDialog.newInstance(errors, phoneNumber);
        DialogFragment frag = (DialogFragment) getSupportFragmentManager().findFragmentByTag("confirm-phone");

        if (frag != null) frag.dismiss();
        dialog.setCancelable(true);
        dialog.show(getSupportFragmentManager(), "confirm-phone");
    }

    /**
     * Credentials come from whichever tab is visible. On the signup tab the confirmed number is
     * also written back into the form, so if newAccount fails again, onSandboxLoginAttempt reopens
     * the dialog with that number. First and last name are sent as null.
     */
    @Override
    public void onConfirmPhoneNumber(String number) {
        String email = "";
        String password = "";

        int currentPage = mViewPager.getCurrentItem();

        if (currentPage == LoginSignupPagerAdapter.SIGNUP_PAGE) {
            SignupFragment signupFragment = mPagerAdapter.getSignupFragment();

            if (signupFragment != null) {
                email = signupFragment.getEmail();
                password = signupFragment.getPassword();

                signupFragment.setPhoneNumber(number);
            }
        } else {
            LoginFragment loginFragment = mPagerAdapter.getLoginFragment();

            if (loginFragment != null) {
                email = loginFragment.getUsername();
                password = loginFragment.getPassword();
            }
        }

        startProgressDialog("Updating your account");

        RbApiRequests.newAccount(this, newSignupListener(), new RbLibActivity.DefaultErrorHandler(), email, number, password, null, null);
    }

    private Response.Listener<UserModelV2> newSignupListener() {
        return new Response.Listener<UserModelV2>() {
            @Override
            public void onResponse(UserModelV2 response) {
                onCompleteSignup(response);
            }
        };
    }

    /**
     * Shared by plain signup and phone confirmation; a failed reply flagged as sandbox reopens the
     * phone dialog with the server errors, so the user can retry until signup succeeds or the
     * dialog is cancelled.
     */
    private void onCompleteSignup(UserModelV2 user) {
        stopProgressDialog();

        if (user.getSuccess()) {
            FlurryAgent.logEvent("Account Created");
            onLoggedIn(user);
        } else {
            String errorString = user.getErrorString();

            if (user.isSandbox()) {
                onSandboxLoginAttempt(errorString);
            } else {
                showStateSafeDialog(errorString);
            }
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login_singup_menu, menu);
        return true;
    }

    /**
     * True sets RESULT_OK and false sets RESULT_CANCELED before finishing; both calls in this
     * class pass true.
     */
    private void exitActivity(Boolean seccuss) {
        if (seccuss) {
            setResult(Activity.RESULT_OK);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        this.finish();
    }

    /**
     * The status callback can fire for several session states; only an opened session leads to a
     * server login, and the exception argument is not examined, so a failed or closed session
     * produces no message.
     */
    private void facebookSSO() {
        if (!checkNetwork()) {
            showStateSafeDialog("Please check your internet connection");
        } else {
            Session.openActiveSession(LoginSignupActivity.this, true, Arrays.asList(FB_PERMISSIONS), new Session.StatusCallback() {
                @Override
                public void call(Session session, SessionState state, Exception exception) {
                    if (session.isOpened()) {
                        String token = session.getAccessToken();
                        facebookLogin(token);
                    }
                }
            });
        }
    }

    public void facebookLogin(String accessToken) {
        // Queues the server login with the Facebook access token; the progress dialog starts after
        // the request is queued and stops in onCompleteFacebookLogin.
        RbApiRequests.facebookLogin(this, newFacebookLoginListener(), new RbLibActivity.DefaultErrorHandler(), accessToken);

        startProgressDialog("Logging in");
    }

    public Response.Listener<UserModelV2> newFacebookLoginListener() {
        return new Response.Listener<UserModelV2>() {
            @Override
            public void onResponse(UserModelV2 response) {
                onCompleteFacebookLogin(response);
            }
        };
    }

    private void onCompleteFacebookLogin(UserModelV2 user) {
        stopProgressDialog();

        if (user.getSuccess()) {
            FlurryAgent.logEvent("Log In Facebook");
            onLoggedIn(user);
        } else {
            showStateSafeDialog(user.getErrorString());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Passes every activity result to the active Facebook session, so the SDK can finish the
        // sign-in that openActiveSession started.
        Session session = Session.getActiveSession();
        if (session != null) {
            session.onActivityResult(this, requestCode, resultCode, data);
        }

    }

    @Override
    public void onSignupClick(String email, String phoneNumber, String password, String firstName, String lastName) {
        startProgressDialog("Creating new account");

        RbApiRequests.newAccount(this, newSignupListener(), new RbLibActivity.DefaultErrorHandler(), email, phoneNumber, password, firstName, lastName);
    }

    @Override
    public void onLoginClick(String username, String password) {
        startProgressDialog("Logging in");

        RbApiRequests.login(this, newLoginListener(), new RbLibActivity.DefaultErrorHandler(), username, password);
    }

    public Response.Listener<UserModelV2> newLoginListener() {
        return new Response.Listener<UserModelV2>() {
            @Override
            public void onResponse(UserModelV2 response) {
                onCompleteLogin(response);
            }
        };
    }

    private void onCompleteLogin(UserModelV2 user) {
        stopProgressDialog();

        if (user.getSuccess()) {
            FlurryAgent.logEvent("Log In");
            onLoggedIn(user);
        } else {
            showLoginErrors(user);
        }
    }

    /**
     * A failed login flagged as sandbox takes the same path as a positive checkForSandbox reply:
     * onCompleteCheckSandbox(true) clears the login form and opens sandbox signup.
     */
    private void showLoginErrors(UserModelV2 user) {
        if (user.isSandbox()) {
            onCompleteCheckSandbox(true);
        } else {
            showStateSafeDialog(user.getErrorString());
        }
    }

    @Override
    public void onFacebookLoginClick() {
        facebookSSO();
    }

    @Override
    public void onForgotPassword() {
        Intent forgotPassword = new Intent(this, ForgotPasswordActivity.class);
        startActivity(forgotPassword);
    }

    @Override
    public void checkForSandbox(String email) {
        // Shows no progress dialog; the reply's success flag is read as "this email is a sandbox
        // account".
        RbApiRequests.checkSandbox(this, newCheckSandboxListener(), new RbLibActivity.DefaultErrorHandler(), email);
    }

    private Response.Listener<NetworkResponseModel> newCheckSandboxListener() {
        return new Response.Listener<NetworkResponseModel>() {
            @Override
            public void onResponse(NetworkResponseModel response) {
                onCompleteCheckSandbox(response.getSuccess());
            }
        };
    }

    /**
     * The username is read before the login fields are cleared, then passed to changeToSandbox as
     * the signup email; a false result or a missing login fragment changes nothing.
     */
    private void onCompleteCheckSandbox(boolean isSandbox) {
        if (isSandbox) {
            LoginFragment loginFragment = mPagerAdapter.getLoginFragment();

            if (loginFragment != null) {
                String username = loginFragment.getUsername();

                loginFragment.clearPasswrod();
                loginFragment.clearUsername();

                changeToSandbox(username);
            }
        }
    }

    /**
     * Reads the token saved under "gcm_token" in default preferences; if it is missing or empty,
     * no device registration is sent.
     */
    private void registerForGCM(String username) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String gcm = sharedPreferences.getString("gcm_token", null);

        if (gcm == null || gcm.length() == 0)
            return;

        // Uses its own listeners, whose success and error responses are both ignored, so
        // registration never blocks or changes the login flow.
        RbApiRequests.registerDevice("NO_CANCEL_REQUEST", username, gcm, newRegisterForGCMListener(), new GcmRegisterErrorListener());
    }

    private Response.Listener<NetworkResponseModel> newRegisterForGCMListener() {
        return new Response.Listener<NetworkResponseModel>() {
            @Override
            public void onResponse(NetworkResponseModel response) {
                // Response is ignored
            }
        };
    }

    private class GcmRegisterErrorListener implements Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            // Registration failures are ignored
        }
    }

    /**
     * Stores the user before finishing, so onResume in any new instance of this screen sees the
     * login and closes at once.
     */
    private void onLoggedIn(UserModelV2 user) {

        UserModelManager userManager = UserModelManager.getInstance();
        userManager.addUserModel(user);

        String username = user.getUsername();

        FlurryAgent.setUserId(username);
        Crittercism.setUsername(username);

        registerForGCM(username);
        exitActivity(true);
    }
}
