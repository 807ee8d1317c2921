package com.dalvazo.network;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

/**
 * SiteDownError that signifies the site is undergoing maintenance.
 */
public class SiteDownError extends VolleyError {

    /**
     * constructor - generates an error from a network response
     *
     * @param networkResponse network response that has a message to be parsed.
     */
    public SiteDownError(NetworkResponse networkResponse) {
        super(networkResponse);
    }

    /**
     * constructor
     */
    public SiteDownError() {
        super();
    }

    /**
     * Fixed maintenance text whatever response was given; not a NetworkError, so it needs its own
     * handling.
     */
    @Override
    public String getMessage() {
        return "We are currently down for maintenance, please try again later";
    }
}
