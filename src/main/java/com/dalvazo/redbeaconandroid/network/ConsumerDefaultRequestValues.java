/*
 * Supplies the base URLs and fixed headers for every request to the consumer API. The constructor
 * fills the header map once. getUrl and getSecureUrl read system properties first, so the host can
 * be changed at runtime, and fall back to HOST over http or https.
 */
package com.dalvazo.redbeaconandroid.network;

import android.os.Build;

import com.dalvazo.network.DefaultRequestValues;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Default request values to use with all network requests to consumer API.
 *
 */
public class ConsumerDefaultRequestValues implements DefaultRequestValues {
  public static final String HOST = "www.homeservice.example";

  private final HashMap<String, String> mDefaultHeaders = new HashMap<>();

  public ConsumerDefaultRequestValues() {
    // The app header combines the device model with a fixed suffix, e.g. a model "ABC" gives
    // "ABC-1.5.7".
    String versionName = Build.MODEL + "-1.5.7";

    mDefaultHeaders.put("X-Rb-App", versionName);
    mDefaultHeaders.put("x-rb-client", "com.dalvazo.redbeaconandroid");
    mDefaultHeaders.put("x-rb-api-version", "4");
    mDefaultHeaders.put("X-REQUESTED-WITH", "XMLHttpRequest");
  }

  @Override
  public String getUrl() {
    return System.getProperty("rb.url", "http://" + HOST);
  }

  @Override
  public String getSecureUrl() {
    return System.getProperty("rb.secureUrl", "https://" + HOST);
  }

  @Override
  public Map<String, String> getDefaultHeaders() {
    // Callers get a read-only view, so they cannot change the shared defaults, though they still
    // see later changes made to mDefaultHeaders.
    return Collections.unmodifiableMap(mDefaultHeaders);
  }
}
