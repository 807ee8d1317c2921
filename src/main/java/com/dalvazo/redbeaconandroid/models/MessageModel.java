/*
 * Represents one entry in a conversation feed, typed by one of the TYPE_ constants and attributed
 * to a pro, rb or consumer sender. Type and sender checks call equals on the stored strings, so
 * type and from must be set before those checks run. An optional Payload carries extra data such
 * as a payment id, rating, phone number, available actions, sub-messages and media.
 */
package com.dalvazo.redbeaconandroid.models;

import com.dalvazo.base.model.MediaModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MessageModel
{
  public static final String ACTION_REFUND = "ISSUE_WITH_CHARGE";
  public static final String TYPE_STATEMENT = "statement";
  public static final String TYPE_PAYMENT = "payment";
  public static final String TYPE_CONNECTED = "connected";
  public static final String TYPE_MESSAGE = "message";
  public static final String TYPE_NEXT_STEP = "next_steps";
  public static final String TYPE_REVIEW_REQUESTED = "review_requested";
  public static final String TYPE_REVIEW = "review";

  protected static final String FROM_PRO = "pro";
  protected static final String FROM_RB = "rb";
  protected static final String FROM_CONSUMER = "consumer";

  protected String type;
  protected String title;
  protected String sub_title;
  protected String message;
  protected Date timestamp;
  protected String from;
  protected Payload payload;
  
  /**
   * Returns "" for a missing timestamp or a next-steps entry; type is read only when a timestamp
   * exists. Otherwise it gives month, day, year and 12-hour time, so 4:05 PM ends in "4:05pm".
   */
  public String getDateString() {
    if (timestamp == null || type.equals(TYPE_NEXT_STEP)) {
      return "";
    }

    SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy, h:mm", Locale.US);
    String dateString = dateFormat.format(timestamp);
    SimpleDateFormat amPmFormat = new SimpleDateFormat("a", Locale.US);
    // The marker comes from a separate "a" format so it can be lowercased and appended with no
    // space.
    dateString += amPmFormat.format(timestamp).toLowerCase(Locale.US);
    return dateString;
  }

  public String getType() {
    return type;
  }

  /**
   * Requires this entry's type to be non-null; a null argument returns false.
   */
  public boolean isType(String type)
  {
    return this.type.equals(type);
  }

  public String getTitle() {
    return title;
  }

  public String getSubtitle() {
    return sub_title;
  }

  public String getMessage() {
    return message;
  }

  /**
   * from must be non-null for this and the next two checks.
   */
  public boolean isFromPro() {
    return from.equals(FROM_PRO);
  }

  public boolean isFromRb() {
    return from.equals(FROM_RB);
  }

  public boolean isFromConsumer() { return from.equals(FROM_CONSUMER); }

  public Payload getPayload()
  {
    return payload;
  }

  public class SubMessage
  {
    /**
     * Start as empty strings, so a SubMessage whose fields are never set returns "" rather than
     * null.
     */
    String title = "";
    String sub_title = "";
    String name = "";

    public String getTitle(){ return title; }
    public String getSubtitle(){ return sub_title; }
    public String getName(){ return name; }
  }

  public class Payload
  {
    private String payment_id = "";
    private int rating;
    private String phone_number = "";
    private List<String> actions;
    private List<SubMessage> sub_messages;
    private List<MediaModel> media;

    public String getPaymentId()
    {
      return payment_id;
    }

    public List<SubMessage> getSubmessages()
    {
      return sub_messages;
    }

    public List<MediaModel> getMedia()
    {
      return media;
    }

    /**
     * A missing actions list counts as no actions, so hasAction(ACTION_REFUND) is then false.
     */
    public boolean hasAction(String actionName)
    {
      return  actions != null ? actions.contains(actionName) : false;
    }

    public String getPhoneNumber(){ return phone_number; }

    public int getRating(){
      return rating;
    }
  }
}
