// Stand-in for the Crittercism crash-reporting agent. The served 5.0.6 agent refuses the app's
// placeholder app id ("Invalid appID ... cannot be initialized") and, given a real one, would
// report to its own servers, which can't be reached here. Nothing is sent; calls are only logged.
package com.crittercism.app;

import android.content.Context;
import android.util.Log;

public final class Crittercism {

    private static final String TAG = "Crittercism";

    public static void initialize(Context context, String appId) {
        Log.d(TAG, "initialize");
    }

    public static void setUsername(String username) {
        Log.d(TAG, "user " + username);
    }
}
