/*
 * Reads and writes typed values in one private SharedPreferences file named by the stored_values
 * string, with keys given as string resource ids that resolve to their text. All lookups go
 * through AppState.currentActivity, so it must be set before any call. The string-array getter
 * reads app resources instead of preferences.
 */
package com.evvirio.app.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.evvirio.app.R;
import com.evvirio.app.state.AppState;

public class SettingsHelper {
    private SettingsHelper() { }

    public static String get(int preferenceId, String defaultValue) {
        String key = getKey(preferenceId);
        SharedPreferences reader = getReader();

        // The default comes back only when the key is absent; a key written with another type
        // makes the typed getter throw ClassCastException.
        return reader.getString(key, defaultValue);
    }

    public static int get(int preferenceId, int defaultValue) {
        String key = getKey(preferenceId);
        SharedPreferences reader = getReader();

        return reader.getInt(key, defaultValue);
    }

    public static boolean get(int preferenceId, boolean defaultValue) {
        String key = getKey(preferenceId);
        SharedPreferences reader = getReader();

        return reader.getBoolean(key, defaultValue);
    }

    /**
     * Reads a resource array, not a preference; defaultValue is used only if the lookup returns
     * null.
     */
    public static String[] get(int arrayId, String[] defaultValue) {
        Context context = AppState.currentActivity;
        Resources res = context.getResources();
        String[] values = res.getStringArray(arrayId);
        return values == null ? defaultValue : values;
    }

    private static SharedPreferences getReader() {
        Context context = AppState.currentActivity;
        SharedPreferences prefs = context.getSharedPreferences(
                context.getString(R.string.stored_values),
                Context.MODE_PRIVATE);

        return prefs;
    }

    public static void set(int preferenceId, String value) {
        SharedPreferences.Editor editor = getEditor();
        String key = getKey(preferenceId);
        editor.putString(key, value);
        // commit writes synchronously, so the value is on disk before set returns.
        editor.commit();
    }

    public static void set(int preferenceId, int value) {
        SharedPreferences.Editor editor = getEditor();
        String key = getKey(preferenceId);
        editor.putInt(key, value);
        editor.commit();
    }

    public static void set(int preferenceId, boolean value) {
        SharedPreferences.Editor editor = getEditor();
        String key = getKey(preferenceId);
        editor.putBoolean(key, value);
        editor.commit();
    }

    private static SharedPreferences.Editor getEditor() {
        Context context = AppState.currentActivity;
        SharedPreferences prefs = context.getSharedPreferences(
                context.getString(R.string.stored_values),
                Context.MODE_PRIVATE);

        return prefs.edit();
    }

    /**
     * Resolves the resource id to its string; R.string.stored_device_id, for example, becomes that
     * string as the actual preference key.
     */
    private static String getKey(int keyId) {
        Context context = AppState.currentActivity;
        return context.getString(keyId);
    }
}
