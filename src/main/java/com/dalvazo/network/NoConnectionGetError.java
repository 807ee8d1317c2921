package com.dalvazo.network;

/**
 * NoConnectionError thrown when no connection occurs for a get request.
 */
public class NoConnectionGetError extends NetworkError {
    /**
     * Constructor
     */
    public NoConnectionGetError() {
        super();
    }

    /**
     * Error with cause
     * @param cause reason for error
     */
    public NoConnectionGetError(final Throwable cause) {
        super(cause);
    }

    /**
     * Same text as NoConnectionError but not its subtype, so handlers for that class skip this
     * one.
     */
    @Override
    public String getMessage() {
        return  "Please check your internet connection";
    }
}
