/*
 * Base activity that the app's screens extend, adding analytics sessions, an app-block check,
 * logout and session handling, and shared navigation on top of RbLibActivity. onCreate either
 * opens AppBlockActivity at once when the stored is_mobile_web_ready flag is set, or asks the
 * server, saves the answer to default shared preferences and opens it if required. Logout runs
 * logout, the logout listener, then onCompleteLogout, which clears the Facebook session, device
 * registration and stored user before going home. updateUserModel refreshes the user, and
 * subclasses react through userModelHasChanged and onNetworkError, which are empty here.
 */
package com.dalvazo.redbeaconandroid;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.AppEventsLogger;
import com.facebook.Session;
import com.flurry.android.FlurryAgent;
import com.dalvazo.base.DiskBasedCache;
import com.dalvazo.base.model.MediaModel;
import com.dalvazo.base.model.NetworkResponseModel;
import com.dalvazo.base.ui.MediaReviewActivity;
import com.dalvazo.base.ui.RbLibActivity;
import com.dalvazo.network.VolleyManager;
import com.dalvazo.redbeaconandroid.adapters.LoginSignupPagerAdapter;
import com.dalvazo.redbeaconandroid.models.ResponseAppBlock;
import com.dalvazo.redbeaconandroid.models.UserModelV2;
import com.dalvazo.redbeaconandroid.network.RbApiRequests;
import com.dalvazo.redbeaconandroid.utils.UserModelManager;
import com.dalvazo.redbeaconandroid.utils.Utils;

public abstract class RbActivity extends RbLibActivity {
    public static final String JOB_ID_KEY = "job_id";
    public static final String BID_ID_KEY = "bid_id";
    public static final String NO_CANCEL_TAG = "NO_CANCEL_REQUEST";
    public static final String SHOW_SLIDESHOW_KEY = "firstTime";

    @Override
    protected void onStart() {
        super.onStart();
        // The Flurry session is opened here and closed in onStop, so it spans the time the
        // activity is visible.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.setLogEnabled(false);
        FlurryAgent.setLogLevel(Log.VERBOSE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isNewMobileWebReady = prefs.getBoolean("is_mobile_web_ready", false);

        // Once the flag has been saved as true, no server check is made on later launches; the
        // stored value alone starts the block screen.
        if (isNewMobileWebReady) {
            startAppBlockActivity();
        } else {
            RbApiRequests.checkAppBlock("app_block", new Response.Listener<ResponseAppBlock>() {
                @Override
                public void onResponse(ResponseAppBlock appBlockModel) {
                    saveAppBlockData(appBlockModel);
                    if (appBlockModel.isNewMobileWebReady()) {
                        startAppBlockActivity();
                    }
                }
            }, new RbLibActivity.DefaultErrorHandler());
        }
    }

    /**
     * Stores both the flag read in onCreate and the URL, so the check can be skipped next time.
     */
    private void saveAppBlockData(ResponseAppBlock appBlockModel) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit()
                .putBoolean("is_mobile_web_ready", appBlockModel.isNewMobileWebReady())
                .putString("new_mobile_web_url", appBlockModel.getNewMobileWebUrl())
                .apply();
    }

    private void startAppBlockActivity() {
        Intent intent = new Intent(this, AppBlockActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        // The type extra names a preference counter that is reset to 0; because onNewIntent calls
        // setIntent, the newest intent's type is the one reset.
        if (intent.hasExtra("type")) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            Utils.debug("Reseting type: " + intent.getStringExtra("type"));
            prefs.edit()
                    .putInt(intent.getStringExtra("type"), 0)
                    .apply();
        }

        // An IllegalStateException from the Facebook logger is only logged, so resuming the screen
        // still completes.
        try {
            AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");
        } catch (IllegalStateException e) {
            Utils.debug("Facebook Setting Exception again!");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        VolleyManager.stopRequests(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    public void logout() {
        startProgressDialog("Signing out");
        RbApiRequests.logout(this, newLogoutListener(),
                new DefaultErrorHandler());
    }

    private Response.Listener<NetworkResponseModel> newLogoutListener() {
        return new Response.Listener<NetworkResponseModel>() {
            @Override
            public void onResponse(NetworkResponseModel response) {
                onCompleteLogout(response);

            }
        };
    }

    /**
     * Only a successful response clears local state, in this order: the Facebook token, the device
     * registration, the stored user, then a return to the home screen; a failed one shows its
     * error string in a dialog.
     */
    protected void onCompleteLogout(NetworkResponseModel response) {
        if (response.getSuccess()) {
            stopProgressDialog();
            clearFacebookSession();
            unRegisterDevice();
            UserModelManager userManager = UserModelManager.getInstance();
            userManager.clearUserData();
            goHome();
        } else {
            showStateSafeDialog(response.getErrorString());
        }
    }


    /**
     * Reads the stored gcm_token and does nothing when it is missing or empty, so logging out of a
     * device that never registered makes no request.
     */
    private void unRegisterDevice() {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(this);

        String gcmToken = prefs.getString("gcm_token", null);
        if (gcmToken == null || gcmToken.length() == 0) {
            return;
        }

        // Sent with NO_CANCEL_TAG as its first argument rather than the activity, unlike the other
        // requests here, and its listener does nothing with the result.
        RbApiRequests.unRegisterDevice(
                NO_CANCEL_TAG, newUnRegisterListener(),
                new DefaultErrorHandler(), gcmToken);
    }

    private Response.Listener<NetworkResponseModel> newUnRegisterListener() {
        return new Response.Listener<NetworkResponseModel>() {
            @Override
            public void onResponse(NetworkResponseModel response) {
            }
        };
    }

    private void clearFacebookSession() {
        Session fbSession = Session.getActiveSession();
        if (fbSession != null) {
            fbSession.closeAndClearTokenInformation();
        }

    }

    protected void updateUserModel() {
        RbApiRequests.whoAmI(this, newWhoAmIListener(),
                new DefaultErrorHandler());
    }

    private Response.Listener<UserModelV2> newWhoAmIListener() {
        return new Response.Listener<UserModelV2>() {

            @Override
            public void onResponse(UserModelV2 response) {
                // Three outcomes: a null username while the manager still reports a login leads to
                // onInvalidSession; a non-null username is stored and announced through
                // userModelHasChanged; a null username when no one is logged in changes nothing.
                if (response != null) {
                    UserModelManager userManager = UserModelManager.getInstance();
                    if (response.getUsername() == null && userManager.isLoggedIn()) {
                        onInvalidSession();
                    } else if (response.getUsername() != null) {
                        userManager.addUserModel(response);
                        userModelHasChanged();
                    }
                }
            }
        };
    }

    /**
     * Hook for subclasses, called after a refreshed user has been stored.
     */
    protected void userModelHasChanged() {

    }

    @Override
    public void onInvalidSession() {
        super.onInvalidSession();
        UserModelManager userManager = UserModelManager.getInstance();
        userManager.clearUserData();
        DiskBasedCache cache = DiskBasedCache.getIsntance();
        unRegisterDevice();
        cache.clear();
        openLoginSignup(LoginSignupPagerAdapter.LOGIN_PAGE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so onResume and later getIntent calls read the newest extras.
        setIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here return true; anything else falls through to RbLibActivity. The home
        // button finishes this activity rather than opening the home screen.
        boolean returnValue = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.help:
                goToInfoPage();
                break;

            case R.id.logout:
                startProgressDialog("Logging out");
                logout();
                break;

            case R.id.call_support:
                makeCall("555-555-0100");
                break;

            default:
                returnValue = super.onOptionsItemSelected(item);
        }

        return returnValue;
    }


    /**
     * The chosen page goes in the page extra, and the activity is started for a result with
     * request code 0.
     */
    public void openLoginSignup(int page) {
        Intent loginIntent = new Intent(this, LoginSignupActivity.class);

        loginIntent.putExtra("page", page);
        startActivityForResult(loginIntent, 0);
    }

    public void goHome() {
        Intent completeRequestIntent = new Intent(this, HomePageActivity.class);
        // CLEAR_TOP with SINGLE_TOP finishes any activities above an existing HomePageActivity in
        // the task and hands it the intent through onNewIntent instead of creating another.
        completeRequestIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(completeRequestIntent);
    }

    protected void goToInfoPage() {
        Intent destinationIntent = new Intent(this, InfoActivity.class);
        destinationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(destinationIntent);
    }

    protected void goToJobDetailsPage(String jobId) {
        Intent newIntent = new Intent(this, JobDetailsActivity.class);
        newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        newIntent.putExtra(JOB_ID_KEY, jobId);

        startActivity(newIntent);
    }

    /**
     * Subclasses see the error through onNetworkError before the library's own handling runs.
     */
    @Override
    public void handleVolleyError(VolleyError error,
                                  boolean showNoConnectionFragment) {
        onNetworkError(error);

        super.handleVolleyError(error, showNoConnectionFragment);
    }

    public void onNetworkError(VolleyError error) {
    }

    /**
     * Writes false under firstTime, the same key as SHOW_SLIDESHOW_KEY.
     */
    public void writeDisableFirstTimeSlideshowFlag() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor prefEdit = prefs.edit();
        prefEdit.putBoolean("firstTime", false);
        prefEdit.apply();
    }

    /**
     * The result comes back to onActivityResult with request code
     * MediaReviewActivity.MEDIA_REVIEW.
     */
    public void startMediaReview(MediaModel mediaElement, boolean allowDelete) {
        Intent intent = newMediaReviewIntent(mediaElement, allowDelete);

        startActivityForResult(intent, MediaReviewActivity.MEDIA_REVIEW);
    }
}
