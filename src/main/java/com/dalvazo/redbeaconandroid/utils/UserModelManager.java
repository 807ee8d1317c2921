/*
 * Holds the app-wide login state, either a logged-in user or an associate, and persists it as JSON
 * in DiskBasedCache under USER_MODEL_KEY. getInstance creates the single instance lazily and
 * restores it from the cache with Gson when a saved entry exists. addUserModel and
 * addAssociateModel switch between the two modes and save at once. clearUserData wipes the session
 * and the cache entry. migrateUserData moves older shared-preferences data into this model through
 * the same add methods.
 */
package com.dalvazo.redbeaconandroid.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.dalvazo.base.DiskBasedCache;
import com.dalvazo.base.GsonManager;
import com.dalvazo.base.SessionManager;
import com.dalvazo.redbeaconandroid.models.AssociateModel;
import com.dalvazo.redbeaconandroid.models.UserModelV2;

import java.net.CookieHandler;

public class UserModelManager {

  private static volatile UserModelManager mUserModelManager;

  private static String USER_MODEL_KEY = "USER_MODEL";

  private static final String ASSOCIATE_NAME_KEY = "associate_name";
  private static final String USER_DATA_KEY = "user_data";
  private static final String IN_ASSOCIATE_MODE_KEY = "ASSOCIATE_MODE";
  private static final String ASSOCIATE_ID_KEY = "associate_id";
  private static final String STORE_ID_KEY = "store_id";

  /**
   * These instance fields make up the JSON written by saveUserData; Gson skips static fields by
   * default, so the key constants are never serialized.
   */
  private boolean loggedIn;
  private boolean associate;
  private UserModelV2 user;
  private AssociateModel associateData;

  public static synchronized UserModelManager getInstance() {
    if (mUserModelManager == null) {
      DiskBasedCache cache = DiskBasedCache.getIsntance();
      Gson gson = GsonManager.getGson();
      String serializedUser = cache.get(USER_MODEL_KEY);

      if (serializedUser == null) {
        mUserModelManager = new UserModelManager();
      } else {
        // The fields come from the saved JSON, so the restored state matches the most recent
        // saveUserData call.
        mUserModelManager = gson.fromJson(serializedUser, UserModelManager.class);
      }
    }
    return mUserModelManager;
  }

  /**
   * This should be called whenever user data is modifed.
   */
  public void saveUserData() {
    DiskBasedCache cache = DiskBasedCache.getIsntance();
    Gson gson = GsonManager.getGson();
    // The whole object is written each time, so any change made without a following save is lost
    // when the instance is next restored from the cache.
    String serializedUser = gson.toJson(this);
    cache.put(USER_MODEL_KEY, serializedUser);
  }

  public boolean isAssociate() {
    return associate;
  }

  public boolean isLoggedIn() {
    return loggedIn;
  }

  public UserModelV2 getUserModel() {
    return user;
  }

  public AssociateModel getAssociate() {
    return associateData;
  }

  /**
   * Clears the session id and all stored user and associate data.
   */
  public void clearUserData() {
    // The default CookieHandler is cast to SessionManager, so one must have been installed as the
    // default before this runs.
    SessionManager sessionManager = (SessionManager) CookieHandler.getDefault();
    sessionManager.clearSessionId();
    DiskBasedCache cache = DiskBasedCache.getIsntance();
    // The cache entry is removed rather than rewritten, so the next getInstance in a new process
    // starts from an empty instance.
    cache.remove(USER_MODEL_KEY);
    user = null;
    associateData = null;
    associate = false;
    loggedIn = false;
  }

  public void addUserModel(UserModelV2 user) {
    // The two modes exclude each other: setting a user clears the associate data, and
    // addAssociateModel does the reverse.
    this.user = user;
    loggedIn = true;
    associate = false;
    associateData = null;
    saveUserData();
  }

  public void addAssociateModel(AssociateModel associateData) {
    user = null;
    loggedIn = false;
    associate = true;
    this.associateData = associateData;
    saveUserData();
  }

  public void migrateUserData(Context context) {
    SharedPreferences prefrencess = PreferenceManager.getDefaultSharedPreferences(context);
    associate = prefrencess.getBoolean(IN_ASSOCIATE_MODE_KEY, false);

    String associateId = prefrencess.getString(ASSOCIATE_ID_KEY, "");
    String storeId = prefrencess.getString(STORE_ID_KEY, "");
    String associateName = prefrencess.getString(ASSOCIATE_NAME_KEY, "");
    if (associate) {
      AssociateModel migratedAssociate = new AssociateModel(associateName, associateId, storeId);
      addAssociateModel(migratedAssociate);
      Utils.debug("Successfully migrated associate");
    }

    // If both the associate flag and user data are present, addUserModel runs second and replaces
    // associate mode with a logged-in user; if neither is present, nothing is saved.
    String userData = prefrencess.getString(USER_DATA_KEY, null);
    loggedIn = userData != null;
    if (userData != null) {
      Gson gson = GsonManager.getGson();
      UserModelV2 migratedUser = gson.fromJson(userData, UserModelV2.class);
      addUserModel(migratedUser);
      Utils.debug("Successfully migrated user");
    }
  }
}
