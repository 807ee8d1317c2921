/*
 * Callbacks through which a model reports session, network, not-found and completed-request
 * outcomes.
 */
package com.dalvazo.redbeaconandroid.utils;

public interface ModelUpdateListener {

  void onInvalidSession();

  void onNoNetworkAvailable();

  void onNetworkError(String error);

  void onCompleteNetworkRequest(String tag, boolean success, String data);

  void onPageNotFound();
}
