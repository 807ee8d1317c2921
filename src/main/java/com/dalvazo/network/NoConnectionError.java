package com.dalvazo.network;

/**
 * A NetworkError subtype, so handlers catching NetworkError also catch this.
 */
public class NoConnectionError extends NetworkError {
    /**
     * Constructor
     */
    public NoConnectionError() {
        super();
    }

    /**
     * Error with cause
     * @param cause reason for error
     */
    public NoConnectionError(final Throwable cause) {
        super(cause);
    }

    @Override
    public String getMessage() {
        return "Please check your internet connection";
    }
}
