// Stand-in for Play services' InstanceID: play-services-iid is not served, and its tokens come from
// Google's servers. The token here is a random id made once per install and kept in preferences.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

public class InstanceID {

    private static final String TOKEN_KEY = "token";
    private final SharedPreferences mPreferences;

    private InstanceID(Context context) {
        mPreferences = context.getSharedPreferences("InstanceID", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getToken(String authorizedEntity, String scope, Bundle options) {
        String token = mPreferences.getString(TOKEN_KEY, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            mPreferences.edit().putString(TOKEN_KEY, token).commit();
        }
        return token;
    }
}
