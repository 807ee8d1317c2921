package com.dalvazo.network;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

/**
 * ServerError for errors reported by the server.
 */
public class ServerError extends VolleyError {

    /**
     * Constructor. Generates an error from a network response
     *
     * @param networkResponse network response that has a message to be parsed.
     */
    public ServerError(NetworkResponse networkResponse) {
        // Volley keeps the response in networkResponse for callers that need the server's details.
        super(networkResponse);
    }

    /**
     * constructor
     */
    public ServerError() {
        super();
    }

    /**
     * Fixed text whatever the server sent.
     */
    @Override
    public String getMessage() {
        return "A network error occured during your request";
    }
}
