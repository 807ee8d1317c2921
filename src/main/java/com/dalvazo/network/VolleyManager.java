package com.dalvazo.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NoCache;

/**
 * Holds the process-wide request queue, image loader and default request values. The queue uses
 * HttpURLConnection, so the installed CookieHandler carries the session.
 */
public class VolleyManager {

    /**
     * Bytes of decoded bitmaps the image loader keeps in memory.
     */
    private static final int IMAGE_CACHE_BYTES = 8 * 1024 * 1024;

    private static RequestQueue mRequestQueue;
    private static ImageLoader mImageLoader;
    private static DefaultRequestValues mDefaultRequestValues;

    /**
     * Creates and starts the queue; call once before any request is built.
     * @param context application context
     * @param defaultRequestValues base urls and headers for every request
     */
    public static void init(final Context context, final DefaultRequestValues defaultRequestValues) {
        mDefaultRequestValues = defaultRequestValues;
        mRequestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
        mRequestQueue.start();
        final LruCache<String, Bitmap> bitmaps = new LruCache<String, Bitmap>(IMAGE_CACHE_BYTES) {
            @Override
            protected int sizeOf(final String key, final Bitmap value) {
                return value.getByteCount();
            }
        };
        mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(final String url) {
                return bitmaps.get(url);
            }

            @Override
            public void putBitmap(final String url, final Bitmap bitmap) {
                bitmaps.put(url, bitmap);
            }
        });
    }

    public static <T> void addRequest(final Request<T> request) {
        mRequestQueue.add(request);
    }

    /**
     * Cancels every queued or running request with this tag; their listeners are not called.
     * @param tag the tag given to the requests
     */
    public static void stopRequests(final Object tag) {
        mRequestQueue.cancelAll(tag);
    }

    public static DefaultRequestValues getDefaultRequestValues() {
        return mDefaultRequestValues;
    }

    public static ImageLoader getImageLoader() {
        return mImageLoader;
    }

    /**
     * Turns a Volley failure into the error classes RbLibActivity handles: timeout, no connection
     * (its own class for a GET), 401/403 auth failure, 3xx site down, any other status a server
     * error.
     * @param request the failed request
     * @param error Volley's error
     * @return the error handed to the error listener
     */
    static VolleyError parseNetworkError(final Request<?> request, final VolleyError error) {
        final NetworkResponse response = error.networkResponse;
        if (error instanceof com.android.volley.TimeoutError) {
            return new TimeoutError();
        } else if (error instanceof com.android.volley.NoConnectionError) {
            return request.getMethod() == Request.Method.GET
                    ? new NoConnectionGetError(error) : new NoConnectionError(error);
        } else if (response == null) {
            return new NetworkError(error);
        } else if (response.statusCode == 401 || response.statusCode == 403) {
            return new AuthFailureError(response);
        } else if (response.statusCode >= 300 && response.statusCode < 400) {
            return new SiteDownError(response);
        }
        return new ServerError(response);
    }
}
