/*
 * Base for Volley requests that collects headers and form parameters before the request is queued,
 * then hands them to Volley. getHeaders returns the collected header map, and getBody encodes the
 * parameter list through UrlEncoder using the request's params encoding.
 */
package com.dalvazo.network;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseRequest<T> extends Request<T> {
    protected List<RbNameValuePair> mParams = null;
    private final Map<String, String> mHeaders = new HashMap<>();

    public BaseRequest(final int method, final String url, final Response.ErrorListener listener) {
        super(method, url, listener);
    }

    public void setParams(final List<RbNameValuePair> params) {
        mParams = params;
    }

    /**
     * Merges into the existing headers, so a later map overwrites values for equal keys; a null
     * map is ignored.
     */
    public void addHeaders(final Map<String, String> headers) {
        if (headers != null) {
            mHeaders.putAll(headers);
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return mHeaders;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        byte[] result = null;
        // A null or empty list gives a null body.
        if (mParams != null && mParams.size() > 0) {
            result = UrlEncoder.encode(mParams, getParamsEncoding()).getBytes();
        }
        return result;
    }
}
