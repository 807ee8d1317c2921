/*
 * Runs once when the app process starts, before any activity, to set up shared services: the
 * Volley request queue with the consumer default request values, the disk cache in the app's cache
 * directory, a SessionManager as the process-wide cookie handler, and Flurry, with Volley debug
 * logging turned off.
 */
package com.dalvazo.redbeaconandroid;

import android.app.Application;

import com.android.volley.VolleyLog;
import com.flurry.android.FlurryAgent;
import com.dalvazo.base.DiskBasedCache;
import com.dalvazo.base.SessionManager;
import com.dalvazo.network.VolleyManager;
import com.dalvazo.redbeaconandroid.network.ConsumerDefaultRequestValues;

import java.net.CookieHandler;

public class RbApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        /* Initialize the RequestQueue as soon as the app launches.
         */
        VolleyManager.init(getApplicationContext(),
                new ConsumerDefaultRequestValues());

        DiskBasedCache.init(getCacheDir());

        SessionManager sessionManager = new SessionManager(this);

        // CookieHandler.setDefault is JVM-wide, so cookie handling for HttpURLConnection anywhere
        // in the process goes through this SessionManager.
        CookieHandler.setDefault(sessionManager);

        FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.setLogEnabled(false);
        VolleyLog.DEBUG = false;
    }
}
