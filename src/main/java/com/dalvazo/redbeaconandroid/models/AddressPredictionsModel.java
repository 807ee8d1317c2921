/*
 * Holds an address-autocomplete response made of a status string and a list of predictions, each
 * split into ordered terms. getSuccess counts both OK and ZERO_RESULTS as success, so a caller
 * still has to check the prediction list for emptiness. Each AddressPrediction reads its street
 * from term 0 and its city and state from terms 1 and 2, and getFullAddress joins the two parts.
 */
package com.dalvazo.redbeaconandroid.models;

import com.dalvazo.redbeaconandroid.utils.Utils;

import java.util.List;

public class AddressPredictionsModel
{
  public static final String STATUS_OK = "OK";
  public static final String STATUS_INVALID_REQUEST = "INVALID_REQUEST";
  public static final String STATUS_OVER_QUERY_LIMIT = "OVER_QUERY_LIMIT";
  public static final String STATUS_REQUEST_DENIED = "REQUEST_DENIED";
  public static final String STATUS_ZERO_RESULTS = "ZERO_RESULTS";

  private String status;
  private List<AddressPrediction> predictions;

  public List<AddressPrediction> getPredictions(){ return predictions;}

  /**
   * Requires status to be set, since equals is called on it directly.
   */
  public boolean getSuccess(){ return status.equals(STATUS_OK) || status.equals(STATUS_ZERO_RESULTS);}

  /**
   * Returns the same fixed text whatever the status holds.
   */
  public String getErrorMessage()
  {
    return "Request denied";
  }

  public class Term
  {
    private String value;
    public String getValue(){ return value; }

    @Override
    public String toString() {
      return value;
    }
  }

  public class AddressPrediction
  {
    private static final int ADDRESS_TERM = 0;
    private static final int CITY_TERM = 1;
    private static final int STATE_TERM = 2;

    private String description;
    private List<Term> terms;

    /**
     * Returns an empty string when there are no terms, otherwise the first term's value.
     */
    public String getAddress()
    {
      String address = "";
      if(terms.size() > ADDRESS_TERM)
      {
        Term addressTerm = terms.get(ADDRESS_TERM);
        address =  addressTerm.getValue();
      }

      return address;
    }

    /**
     * With terms [street, city, state] this yields "city, state"; with only two terms just "city";
     * with one or none "".
     */
    public String getCityState()
    {
      String cityState = "";
      if(terms.size() > CITY_TERM)
      {
        Term city = terms.get(CITY_TERM);
        cityState = city.getValue();
      }

      if(terms.size() > STATE_TERM)
      {
        Term state = terms.get(STATE_TERM);
        // The concatenation calls Term.toString, which returns the term's value.
        cityState = cityState + ", " + state;
      }

      return cityState;
    }

    public String getFullAddress()
    {
      return Utils.format("%s, %s", getAddress(), getCityState());
    }

    @Override
    public String toString() {
      return description;
    }
  }
}
