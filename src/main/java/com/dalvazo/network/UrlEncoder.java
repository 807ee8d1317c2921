package com.dalvazo.network;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * Encodes parameter lists as application/x-www-form-urlencoded text.
 */
public class UrlEncoder {

    /**
     * Encodes with UTF-8.
     * @param params the params, in order
     * @return the encoded params
     */
    public static String encode(final List<RbNameValuePair> params) {
        return encode(params, "UTF-8");
    }

    /**
     * Gives "n1=v1&amp;n2=v2" in list order, repeated names kept, no leading '?'; an empty list
     * gives "" and a null value an empty one ("n=").
     * @param params the params, in order
     * @param charset the charset of the escaped bytes
     * @return the encoded params
     */
    public static String encode(final List<RbNameValuePair> params, final String charset) {
        final StringBuilder builder = new StringBuilder();
        try {
            for (RbNameValuePair param : params) {
                if (builder.length() > 0) {
                    builder.append('&');
                }
                builder.append(URLEncoder.encode(param.getName(), charset)).append('=');
                if (param.getValue() != null) {
                    builder.append(URLEncoder.encode(param.getValue(), charset));
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException("Encoding not supported: " + charset, e);
        }
        return builder.toString();
    }
}
