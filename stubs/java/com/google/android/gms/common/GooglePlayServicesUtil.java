// Stand-in for Play services' GooglePlayServicesUtil: the support-based Play services are not
// served (17.x needs AndroidX and the Play services app). The stand-ins in this tree need no
// Play services app, so they are always available.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
