package com.dalvazo.base.model;

/**
 * Outcome of one upload: whether it succeeded, the response text and the error text.
 */
public class HttpResultModel {

    private final boolean mSuccess;
    private final String mResult;
    private final String mError;

    public HttpResultModel(final boolean success, final String result, final String error) {
        mSuccess = success;
        mResult = result;
        mError = error;
    }

    public boolean getSuccess() {
        return mSuccess;
    }

    public String getResult() {
        return mResult;
    }

    public String getError() {
        return mError;
    }
}
