package com.dalvazo.network;

/**
 * Immutable name and value of one request parameter. The value is kept as text (a number as its
 * decimal text); a null value stays null.
 */
public class RbNameValuePair {

    private final String mName;

    private final String mValue;

    public RbNameValuePair(final String name, final Object value) {
        mName = name;
        mValue = value == null ? null : String.valueOf(value);
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }
}
