/*
 * Same request flow as GsonRequest, but without a parsing step: the decoded body text goes
 * straight to the listener. Failures pass through VolleyManager.parseNetworkError, like other
 * requests.
 */
package com.dalvazo.network;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

/**
 * Request that delivers the raw response body, decoded with the charset the headers name.
 */
public class StringRequest extends BaseRequest<String> {

    private final Response.Listener<String> mListener;

    public StringRequest(final int method, final String url, final Response.Listener<String> listener,
                         final Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
    }

    @Override
    protected Response<String> parseNetworkResponse(final NetworkResponse response) {
        try {
            // "text/html; charset=ISO-8859-1" decodes as Latin-1. A header without a charset falls
            // back to UTF-8.
            final String body = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            return Response.success(body, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // Reached only when the header names a charset the platform does not support.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(final String response) {
        mListener.onResponse(response);
    }

    /**
     * For example, a timeout becomes TimeoutError and a 503 becomes ServerError.
     */
    @Override
    protected VolleyError parseNetworkError(final VolleyError volleyError) {
        return VolleyManager.parseNetworkError(this, volleyError);
    }
}
