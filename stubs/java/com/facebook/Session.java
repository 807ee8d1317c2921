// Stand-in for the Facebook SDK 3 Session: Facebook sign-in is an outside service and is not
// rebuilt. A session opens at once with the access token in the system property fb.accessToken;
// without it the login fails.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session sActiveSession;
    private SessionState mState;
    private String mAccessToken;

    private Session(SessionState state, String accessToken) {
        mState = state;
        mAccessToken = accessToken;
    }

    public static Session getActiveSession() {
        return sActiveSession;
    }

    /**
     * Makes the new session the active one and reports its state to the callback at once.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI,
                                            List<String> permissions, StatusCallback callback) {
        String token = System.getProperty("fb.accessToken");
        Exception exception = null;
        if (token == null) {
            sActiveSession = new Session(SessionState.CLOSED_LOGIN_FAILED, null);
            exception = new IllegalStateException("Facebook login failed: no access token");
        } else {
            sActiveSession = new Session(SessionState.OPENED, token);
        }
        callback.call(sActiveSession, sActiveSession.mState, exception);
        return sActiveSession;
    }

    public boolean isOpened() {
        return mState == SessionState.OPENED;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void closeAndClearTokenInformation() {
        mState = SessionState.CLOSED;
        mAccessToken = null;
    }

    /**
     * No login activity is ever started, so there is no result to take.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }
}
