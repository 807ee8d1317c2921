/*
 * Volley error with only a no-argument constructor, whose getMessage always returns one fixed
 * timeout text.
 */
package com.dalvazo.network;

import com.android.volley.VolleyError;

/**
 * Request Timeout error
 */
public class TimeoutError extends VolleyError {
    /**
     * Constructor
     */
    public TimeoutError() {
        super();
    }

    @Override
    public String getMessage() {
        return "Your request timed out";
    }
}
