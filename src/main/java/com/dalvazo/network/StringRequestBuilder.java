package com.dalvazo.network;

import com.android.volley.Request;

/**
 * Request Builder that uses a string for the response class. used when the response
 * from the server is not JSON formatted.
 */
public class StringRequestBuilder extends RequestBuilder<String> {

    /**
     * constructor
     */
    public StringRequestBuilder() {
        super(String.class);
    }

    @Override
    public Request<String> build() {
        // StringRequest replaces GsonRequest, so the response type is unused; params, headers,
        // cache and retry settings still apply.
        StringRequest request = new StringRequest(mMethod, buildUrl(), mListener, mErrorListener);
        addRequestParameters(request);
        return request;
    }
}
