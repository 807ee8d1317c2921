package com.dalvazo.network;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

/**
 * AuthFailureError for a request the server refused (401 or 403) because the session is not
 * valid. Distinct from Volley's own AuthFailureError.
 */
public class AuthFailureError extends VolleyError {

    /**
     * constructor
     * @param networkResponse the refusing response
     */
    public AuthFailureError(final NetworkResponse networkResponse) {
        super(networkResponse);
    }

    @Override
    public String getMessage() {
        return "Your session has expired, please log in again";
    }
}
