// Stand-in for Play services' ConnectionResult: the support-based Play services are not served
// (17.x needs AndroidX and the Play services app). Only the success code is used.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
