/*
 * Volley parses the response into mType with the shared Gson, then hands the value to
 * deliverResponse, which passes it to the listener. Failures are mapped by
 * VolleyManager.parseNetworkError before the error listener sees them.
 */
package com.dalvazo.network;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dalvazo.base.GsonManager;
import com.google.gson.JsonParseException;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;

/**
 * Request whose JSON response is parsed with the shared Gson into the given type.
 *
 * @param <T> Type of the response model
 */
public class GsonRequest<T> extends BaseRequest<T> {

    private final Response.Listener<T> mListener;

    /**
     * A Type rather than a Class, so generic targets such as a list of models can be parsed.
     */
    private final Type mType;

    public GsonRequest(final int method, final String url, final Response.Listener<T> listener,
                       final Response.ErrorListener errorListener, final Type type) {
        super(method, url, errorListener);
        mListener = listener;
        mType = type;
    }

    /**
     * Body that is not valid JSON for the type gives a ParseError.
     */
    @Override
    protected Response<T> parseNetworkResponse(final NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header, with UTF-8 when none is named.
            final String json = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            // An empty body makes Gson return null, which is delivered as a successful null
            // result.
            final T result = GsonManager.getGson().fromJson(json, mType);
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JsonParseException e) {
            // JsonParseException also covers the JsonSyntaxException that GsonManager's date
            // adapter throws for bad date text.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(final T response) {
        mListener.onResponse(response);
    }

    @Override
    protected VolleyError parseNetworkError(final VolleyError volleyError) {
        // For example, a 401 becomes AuthFailureError and a 302 becomes SiteDownError.
        return VolleyManager.parseNetworkError(this, volleyError);
    }
}
