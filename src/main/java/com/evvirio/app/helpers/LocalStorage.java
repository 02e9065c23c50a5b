/*
 * Reads and writes string values by key in one private SharedPreferences file; the key names for
 * the values the app keeps are defined here as constants.
 */
package com.evvirio.app.helpers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values kept in the same private SharedPreferences file as SettingsHelper
 * (R.string.stored_values), so both see one store.
 */
public class LocalStorage {
    public static final String SHARED_PREF_FILE_NAME = "evvirio_settings";

    public static final String REG_ID = "registration_id";
    public static final String PROPERTY_APP_VERSION = "app_version";
    public static final String IS_CHECKED_IN = "is_checked_in";
    public static final String LAST_CHECKIN = "last_checkin";
    public static final String NEAR_BY = "near_by";
    // These two are also the JSON field names of the user data the server returns.
    public static final String UserName = "UserName";
    public static final String IsPuller = "IsPuller";

    private final SharedPreferences _prefs;

    public LocalStorage(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        _prefs = context.getSharedPreferences(SHARED_PREF_FILE_NAME, Context.MODE_PRIVATE);
    }

    // Returns "" when nothing is stored under the key.
    public String GetItem(String key) {
        return _prefs.getString(key, "");
    }

    public void AddItem(String key, String value) {
        // commit writes synchronously, so the value is on disk when this returns, at the cost of
        // blocking the calling thread.
        _prefs.edit().putString(key, value).commit();
    }
}
