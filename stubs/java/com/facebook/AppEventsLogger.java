// Stand-in for the Facebook SDK 3 AppEventsLogger: app events go to an outside service that is not
// rebuilt; the activation is only logged.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {

    public static void activateApp(Context context, String applicationId) {
        Log.v("AppEventsLogger", "activateApp " + applicationId);
    }
}
