/*
 * Models a geocoding response and keeps one chosen result as the stored home address in the
 * default SharedPreferences. Instance methods read the parsed status, error text and results. The
 * static helpers write a GeocodeResult as JSON through the Gson from GsonManager, read it back,
 * and test whether one is stored. A class-wide JUST_UPDATED flag is set on each write and cleared
 * by wasJustUpdated, so only the first check after a write sees true.
 */
package com.dalvazo.redbeaconandroid.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.dalvazo.base.GsonManager;

import java.util.List;

public class GeocodeResults
{
  public static final String OK = "OK";
  public static final String REQUEST_DENIED = "REQUEST_DENIED";
  public static final String ZERO_RESULTS = "ZERO_RESULTS";

  /**
   * Component type keys, matched against each component's types list by getComponent.
   */
  public static final String COUNTY = "administrative_area_level_2";
  public static final String STATE = "administrative_area_level_1";
  public static final String COUNTRY = "country";
  public static final String CITY = "locality";
  public static final String ZIPCODE = "postal_code";
  public static final String ROUTE = "route";
  public static final String STREET_NUMBER = "street_number";

  /**
   * Alternates component type keys with literal separators; getAddress appends separators as they
   * are and looks up the rest, so the ", " and " " entries must stay equal to CAMMA and SPACE.
   */
  private static final String[] ADDRESS_FORMAT = {STREET_NUMBER," ", ROUTE, ", ", CITY, ", ", STATE};
  public static final String CAMMA = ", ";
  public static final String SPACE = " ";
  private static final String HOME_ADDRESS = "homeAddress";
  /**
   * Static and unsynchronized, shared by every instance in the process, and false again after the
   * process restarts.
   */
  private static boolean JUST_UPDATED = false;

  /**
   * Both strings start empty rather than null, so with no status set getSuccess returns false and
   * hasResults returns true.
   */
  public GeocodeResults()
  {
    status = "";
    error_message = "";
  }

  private String status;
  private String error_message;
  private List<GeocodeResult> results;

  public boolean getSuccess()
  {
    return  status.equals(OK) || status.equals(ZERO_RESULTS);
  }

  /**
   * True for every status except ZERO_RESULTS, error statuses included, so pair it with
   * getSuccess.
   */
  public boolean hasResults()
  {
    return !status.equals(ZERO_RESULTS);
  }

  public String getErrorMessage()
  {
    return error_message;
  }

  /**
   * Requires results to be non-null; an empty list gives null.
   */
  public GeocodeResult getFirstResult()
  {
    return results.size() > 0 ? results.get(0) : null;
  }

  public static void writeHomeInformation(Context appContext, GeocodeResult location)
  {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
    SharedPreferences.Editor editor = preferences.edit();
    // The whole result, components and geometry included, is stored as one JSON string under
    // HOME_ADDRESS.
    String jLocation = GsonManager.getGson().toJson(location);
    editor.putString(HOME_ADDRESS, jLocation);
    // apply writes to disk asynchronously, but reads through the same SharedPreferences see the
    // new value at once.
    JUST_UPDATED = true;
    editor.apply();
  }

  public static GeocodeResult readHomeAddress(Context appContext)
  {
    SharedPreferences prefrences = PreferenceManager.getDefaultSharedPreferences(appContext);
    Gson gson = GsonManager.getGson();
    // Gson yields null for this empty default, so with no stored address the method returns null.
    String jLocation = prefrences.getString(HOME_ADDRESS, "");
    return gson.fromJson(jLocation, GeocodeResult.class);
  }

  public static boolean hasStoredAddress(Context appContext)
  {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
    return preferences.contains(HOME_ADDRESS);
  }

  /**
   * Read-and-clear: reports whether writeHomeInformation ran since the previous call, then resets
   * the flag.
   */
  public static boolean wasJustUpdated()
  {
    boolean value = JUST_UPDATED;
    JUST_UPDATED = false;
    return value;
  }

  public class GeocodeResult
  {
    private List<AddressComponent> address_components;
    private String formatted_address;
    private Geometry geometry;

    public Geometry getGeometry()
    {
      return geometry;
    }

    /**
     * Returns "" unless a route component exists. Otherwise it walks ADDRESS_FORMAT: components
     * street_number 12, route Oak St, locality Riverton and state Ohio give "12 Oak St, Riverton,
     * Ohio". A missing component is skipped but its separators stay, so without a street number
     * the result begins with a space.
     */
    public String getAddress()
    {
      String addressString = "";
      AddressComponent route =  getComponent(ROUTE);

      if(route != null)
      {
        StringBuilder address = new StringBuilder();
        for(String component : ADDRESS_FORMAT)
        {
          if(component.equals(CAMMA) || component.equals(SPACE))
          {
            address.append(component);
          }
          else
          {
            AddressComponent addressComponent = getComponent(component);
            if(addressComponent != null)
            {
              address.append(addressComponent.getLongName());
            }
          }


        }

        addressString = address.toString();
      }

      return addressString;
    }

    public String getFormattedAddress()
    {
      return formatted_address;
    }

    /**
     * Returns the first component whose types contain type, or null; address_components must be
     * non-null.
     */
    public AddressComponent getComponent(String type)
    {
      for(AddressComponent component : address_components)
      {
        if(component.isType(type))
        {
          return component;
        }
      }

      return null;
    }
  }

  public class Geometry
  {
    private Location location;

    public Location getlocation()
    {
      return location;
    }

  }

  public class Location
  {
    private double lat;
    private double lng;

    /**
     * Builds a new LatLng on each call from the stored coordinates.
     */
    public LatLng getLatLng()
    {
      return new LatLng(lat, lng);
    }
  }

  public class AddressComponent
  {
    private String long_name;
    private String short_name;
    private List<String> types;

    public String getLongName()
    {
      return  long_name;
    }

    public String getShortName()
    {
      return short_name;
    }

    public boolean isType(String type)
    {
      return types.contains(type);
    }
  }
}
