/*
 * Runs on the IntentService worker thread to fetch a messaging token and, when a user is logged
 * in, report it to the backend. Each intent builds a fresh GcmRegistrationHelper, which captures
 * the stored token and the login state when it is created. fetchNewGcmToken then gets the token,
 * passes it to registerNewTokenWithDalvazo and saves it to shared preferences under "gcm_token".
 * Any exception along that path is logged, and the stored token stays as it was.
 */
package com.dalvazo.redbeaconandroid.utils;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.iid.InstanceID;
import com.dalvazo.base.model.NetworkResponseModel;
import com.dalvazo.redbeaconandroid.R;
import com.dalvazo.redbeaconandroid.network.RbApiRequests;

/**
 * A helper IntentService for fetching new Google Cloud Messaging tokens.
 *
 * The blocking {@link InstanceID#getToken} call is made here, off the main thread, and the
 * new token is registered with the backend when a user is logged in.
 */
public class GcmRegistrationIntentService extends IntentService {
  private static final String TAG = "GcmRegIntentService";

  public GcmRegistrationIntentService() {
    super(TAG);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Locking on the TAG constant serializes token fetches in this process; because string
    // literals are interned, any code that synchronizes on the same literal shares this lock.
    synchronized (TAG) {
      new GcmRegistrationHelper().fetchNewGcmToken();
    }
  }


  /**
   * Field initializers run before the constructor body, so the preferences and the previous token
   * are read first and the login state is captured afterwards.
   */
  private class GcmRegistrationHelper {
    final SharedPreferences mSharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(GcmRegistrationIntentService.this);
    final String mOldRegistrationToken = mSharedPreferences.getString("gcm_token", null);
    final boolean mIsLoggedIn;
    final String mUserName;

    GcmRegistrationHelper() {
      UserModelManager userModelManager = UserModelManager.getInstance();
      mIsLoggedIn = userModelManager.isLoggedIn();
      if (mIsLoggedIn) {
        mUserName = userModelManager.getUserModel().getUsername();
      } else {
        mUserName = null;
      }
    }

    void fetchNewGcmToken() {
      try {
        InstanceID instanceID = InstanceID.getInstance(GcmRegistrationIntentService.this);
        String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                                           "GCM", null);
        Log.v(TAG, "GCM Registration Token received");
        registerNewTokenWithDalvazo(token);
        // The save does not depend on the backend's answer, since both listeners only log; if
        // getToken or the registration call throws, this line is skipped.
        mSharedPreferences.edit().putString("gcm_token", token).apply();
      } catch (Exception e) {
        Log.d(TAG, "Failed to complete token refresh", e);
      }
    }

    void registerNewTokenWithDalvazo(String newToken) {
      // A request is sent only for a logged-in user with a non-empty username and a non-empty
      // token; otherwise nothing is sent, but the caller still stores the token.
      if (mIsLoggedIn && mUserName != null && !mUserName.isEmpty() && newToken != null
          && !newToken.isEmpty()) {
        // The helper instance is passed as the first argument; neither listener changes any state.
        RbApiRequests.registerDevice(this, mUserName, newToken, new Response.Listener<NetworkResponseModel>() {
            @Override
            public void onResponse(NetworkResponseModel response) {
              Log.v(TAG, "GCM Registered with RB Success");
            }
        }, new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError volleyError) {
            Log.e(TAG, "GCM Registered with RB Failed");
          }
        });
      }
    }
  }
}
