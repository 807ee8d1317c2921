package com.dalvazo.network;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

/**
 * Basic Network error thrown when the user has no connection or an http error occurs.
 */
public class NetworkError extends VolleyError {

    /**
     * constructor
     */
    public NetworkError() {
        super();
    }

    /**
     * error with cause
     * @param cause reason for error
     */
    public NetworkError(final Throwable cause) {
        super(cause);
    }

    /**
     * constructor
     * @param response network error
     */
    public NetworkError(final NetworkResponse response) {
        super(response);
    }

    /**
     * Fixed user-facing text; the cause or response given to the constructor is still kept by the
     * superclass.
     */
    @Override
    public String getMessage() {
        return "A network error occured during your request";
    }
}
