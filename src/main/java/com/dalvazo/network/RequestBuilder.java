package com.dalvazo.network;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builder for creating request
 *
 * @param <T> Type for request model class
 */
public class RequestBuilder<T> {

    /**
     * Read once from VolleyManager when the builder is created.
     */
    protected final DefaultRequestValues mDefaultRequestValues;

    /**
     * Class or generic Type handed to GsonRequest to parse the response.
     */
    protected final Type mResponseClass;

    protected String mEndpoint;

    protected boolean mIsHttps = false;

    protected int mMethod = Request.Method.GET;

    protected Response.Listener<T> mListener;

    protected Response.ErrorListener mErrorListener;

    protected Map<String, String> mHeaderMap;

    protected List<RbNameValuePair> mBodyParameters;

    protected List<RbNameValuePair> mUrlParameters;

    protected boolean mShouldCache = false;

    protected Object mTag;

    /**
     * One attempt with a 60 second timeout; with no retries a failure goes straight to the error
     * listener.
     */
    public static final int DEFAULT_TIMEOUT_MS = 60000;

    public static final int DEFAULT_MAX_RETRIES = 0;

    public static final float DEFAULT_BACKOFF_MULT = 1f;

    /**
     * Creates a RequestBuilder given a class
     *
     * @param responseClass The class to build
     */
    public RequestBuilder(final Class<T> responseClass) {
        mDefaultRequestValues = VolleyManager.getDefaultRequestValues();
        mResponseClass = responseClass;
    }

    /**
     * Creates a RequestBuilder given a type
     *
     * @param responseClass The class to build
     */
    public RequestBuilder(final Type responseClass) {
        mDefaultRequestValues = VolleyManager.getDefaultRequestValues();
        mResponseClass = responseClass;
    }

    /**
     * sets the endpoint for the endpoint of the url.
     *
     * @param endpoint the endpoint needed to be added onto the url
     * @return the request builder
     */
    public RequestBuilder<T> setEndpoint(final String endpoint) {
        // Appended right after the base url with no separator, so it must carry its own leading
        // slash.
        mEndpoint = endpoint;
        return this;
    }

    /**
     * Sets the request to https
     * @param isHttps true if request is over https; false otherwise
     * @return the request builder
     */
    public RequestBuilder<T> setSecure(final boolean isHttps) {
        mIsHttps = isHttps;
        return this;
    }

    /**
     * The listener for the success of the server
     * @param listener success response
     * @return the request builder
     */
    public RequestBuilder<T> setListener(final Response.Listener<T> listener) {
        mListener = listener;
        return this;
    }

    /**
     * The error listener returned from the server.
     * @param errorListener return for then there is an error
     * @return the request builder
     */
    public RequestBuilder<T> setErrorListener(Response.ErrorListener errorListener) {
        mErrorListener = errorListener;
        return this;
    }

    /**
     * The tag for the request to be used to correctly cancel the request
     * @param tag the tag used to cancel the request
     * @return the request builder
     */
    public RequestBuilder<T> setTag(final Object tag) {
        mTag = tag;
        return this;
    }

    /**
     * sets the method of the request.
     * @param method the type of request
     * @return the request builder
     */
    public RequestBuilder<T> setMethod(final int method) {
        mMethod = method;
        return this;
    }

    /**
     * Adds a body parameter to the request
     * @param name name of param
     * @param value value of param
     * @return the request builder
     */
    public RequestBuilder<T> addBodyParameter(final String name, final Object value) {
        // Created on first use; if no body param is ever added it stays null and the request has
        // no body.
        if (mBodyParameters == null) {
            mBodyParameters = new ArrayList<>();
        }
        mBodyParameters.add(new RbNameValuePair(name, value));
        return this;
    }

    /**
     * sets the body parameters for the request
     * @param bodyParams body params
     * @return the request builder
     */
    public RequestBuilder<T> setBodyParameters(final List<RbNameValuePair> bodyParams) {
        // Replaces anything added before; the list is held by reference.
        mBodyParameters = bodyParams;
        return this;
    }

    /**
     * adds a url parameter to the request
     * @param name name of url param
     * @param value value of url param
     * @return the request builder
     */
    public RequestBuilder<T> addUrlParameter(final String name, final Object value) {
        if (mUrlParameters == null) {
            mUrlParameters = new ArrayList<>();
        }
        mUrlParameters.add(new RbNameValuePair(name, value));
        return this;
    }

    /**
     * sets the url parameters for the request
     * @param urlParams url params
     * @return the request builder
     */
    public RequestBuilder<T> setUrlParams(final List<RbNameValuePair> urlParams) {
        // Replaces earlier url params; an empty list still adds a bare '?' to the url.
        mUrlParameters = urlParams;
        return this;
    }

    /**
     * sets the header and cookies for the request
     * @param headerName name of header field
     * @param headerVal value of header field
     * @return the request builder
     */
    //TODO use NameValuePair for this as well
    public RequestBuilder<T> addHeader(final String headerName, final String headerVal) {
        if (mHeaderMap == null) {
            mHeaderMap = new HashMap<>();
        }
        // A second value for the same name replaces the first.
        mHeaderMap.put(headerName, headerVal);
        return this;
    }

    /**
     * Sets whether the value should be cached into the volley DiskCache
     * @param shouldCache determines if the response should be cached
     * @return the request builder
     */
    public RequestBuilder<T> setShouldCache(final boolean shouldCache){
        mShouldCache = shouldCache;
        return this;
    }

    /**
     * Builds the url from the host and endpoint
     *
     * @return the fully updated url as a string
     */
    protected String buildUrl() {
        final StringBuilder urlBuilder = new StringBuilder();
        if (mIsHttps) {
            urlBuilder.append(mDefaultRequestValues.getSecureUrl());
        } else {
            urlBuilder.append(mDefaultRequestValues.getUrl());
        }
        urlBuilder.append(mEndpoint);
        // Produces base url, endpoint, '?' and the encoded params; null params leave the url
        // without a query.
        if (mUrlParameters != null) {
            urlBuilder.append('?');
            urlBuilder.append(UrlEncoder.encode(mUrlParameters));
        }
        return urlBuilder.toString();
    }

    /**
     * Adds the body parameter and headers to the request
     * @param request the request being built
     */
    protected void addRequestParameters(BaseRequest<T> request) {
        request.setParams(mBodyParameters);
        // Defaults are added first so builder headers with the same name override them.
        request.addHeaders(mDefaultRequestValues.getDefaultHeaders());
        request.addHeaders(mHeaderMap);
        request.setShouldCache(mShouldCache);
        // Every built request gets its own policy with the constants above.
        request.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT));
        request.setTag(mTag);
    }
    /**
     * Builds the request
     *
     * @return the GsonRequest that was built
     */
    public Request<T> build() {
        GsonRequest<T> request = new GsonRequest<>(mMethod, buildUrl(), mListener, mErrorListener, mResponseClass);
        addRequestParameters(request);

        return request;
    }


}
