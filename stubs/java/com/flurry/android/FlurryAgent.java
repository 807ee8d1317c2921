// Stand-in for the Flurry analytics agent: no served Flurry version has init(Context,String) or
// onStartSession(Context,String), which the app calls. Nothing is sent; calls are only logged.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";
    private static boolean sLogEnabled = true;
    private static int sLogLevel = Log.WARN;

    public static void init(Context context, String apiKey) {
        log("init");
    }

    public static void setLogEnabled(boolean enabled) {
        sLogEnabled = enabled;
    }

    public static void setLogLevel(int level) {
        sLogLevel = level;
    }

    /**
     * The apiKey is ignored here, while in Flurry it names the app whose session is reported.
     */
    public static void onStartSession(Context context, String apiKey) {
        log("start session " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        log("end session " + context.getClass().getSimpleName());
    }

    public static void logEvent(String event) {
        log("event " + event);
    }

    public static void logEvent(String event, Map<String, String> params) {
        log("event " + event + " " + params);
    }

    public static void onError(String errorId, String message, String errorClass) {
        log("error " + errorId + ": " + message + " (" + errorClass + ")");
    }

    public static void setUserId(String userId) {
        log("user " + userId);
    }

    private static void log(String message) {
        if (sLogEnabled) {
            Log.println(sLogLevel, TAG, message);
        }
    }
}
