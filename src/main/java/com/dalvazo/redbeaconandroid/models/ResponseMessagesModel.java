package com.dalvazo.redbeaconandroid.models;

import com.google.gson.Gson;

import java.util.List;

/**
 * Model for attributes from messages endpoint
 */
public class ResponseMessagesModel
{

    /**
     * Field names match the JSON keys, because Gson maps fields by name. A renamed field stays at
     * its default.
     */
    private boolean connected;

    private boolean dismissible;

    private boolean requires_outside_payment;

    private boolean reviewable;

    /**
     * Boxed, so a missing JSON value stays null. The int getters unbox it and need the value to be
     * present.
     */
    private Double amount_due;

    private Double amount_paid;

    private Double max_allowed_payment;

    private boolean payable;

    private boolean has_payment;

    private List< MessageModel > messages;

    private String cta_text;

    /**
     * A new Gson is built on each call. Null or empty input gives a null result.
     */
    public static final ResponseMessagesModel getInstance( String jsonMessages )
    {
        Gson gson = new Gson();
        return gson.fromJson( jsonMessages, ResponseMessagesModel.class );
    }

    /**
     * @return true if the user can make a payment directly through the app
     */
    public boolean isPayable()
    {
        return payable;
    }

    /**
     * @return true if the user has a job connected to this request
     */
    public boolean isConnected()
    {
        return connected;
    }

    /**
     * @return true if the request can be dismissed
     */
    public boolean isDismissible()
    {
        return dismissible;
    }

    /**
     * @return true if the user must make payment outside the app
     */
    public boolean requiresOutsidePayment()
    {
        return requires_outside_payment;
    }

    /**
     * @return true if the user should be able to review the job(s) they have connected
     */
    public boolean isReviewable()
    {
        return reviewable;
    }

    /**
     * @return amount due, truncated to a whole number
     */
    public int getAmountDue()
    {
        // Truncates toward zero, so 49.99 gives 49. A missing amount_due throws
        // NullPointerException.
        return amount_due.intValue();
    }

    /**
     * @return the maximum allowed payment, truncated to a whole number
     */
    public int getMaxAllowedPayment()
    {
        return max_allowed_payment.intValue();
    }

    /**
     * @return amount paid, truncated to a whole number
     */
    public int getAmountPaid()
    {
        return amount_paid.intValue();
    }

    /**
     * @return messages to display
     */
    public List< MessageModel > getMessages()
    {
        return messages;
    }

    /**
     * @return true if the user has made a payment
     */
    public boolean hasPayment()
    {
        return has_payment;
    }

    public String getMainCtaText()
    {
        return cta_text;
    }

    /**
     * Always shows the main CTA.
     */
    public boolean showManiCta() { return true; }
}
