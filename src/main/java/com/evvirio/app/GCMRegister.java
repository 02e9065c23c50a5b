/*
 * Registers the device for Google Cloud Messaging on a background thread and caches the
 * registration ID in shared preferences, together with the app version code it was obtained under.
 * registerInBackground first asks getRegistrationId for the cached ID. That method returns an
 * empty string when no ID is stored or when the stored version differs from the current one, and
 * only then is a new ID requested and stored. The gcm and regid fields are kept on the instance
 * between calls.
 */
package com.evvirio.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.evvirio.app.helpers.LocalStorage;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class GCMRegister {
	GoogleCloudMessaging gcm;
	AtomicInteger msgId = new AtomicInteger();
	SharedPreferences prefs;
	Context root;
	String regid;

	public GCMRegister(Context context) {
		root = context;
	}

	/**
	 * Returns "" both when nothing is stored and when the stored version code is outdated, so the
	 * caller handles either case as a fresh registration.
	 */
	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(LocalStorage.REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.i("AugmentNow", "Registration not found.");
			return "";
		} 
// Check if app was updated; if so, it must clear the registration ID
// since the existing regID is not guaranteed to work with the new
// app version.
		int registeredVersion = prefs.getInt(LocalStorage.PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		// The stored version defaults to Integer.MIN_VALUE, so an ID saved without a version never
		// matches and counts as stale.
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i("AugmentNow", "App version changed.");
			return "";
		}
		return registrationId;
	}
	
	private SharedPreferences getGCMPreferences(Context context) {
		return context.getSharedPreferences(LocalStorage.SHARED_PREF_FILE_NAME, Context.MODE_PRIVATE);
	}
	/**
	 * A missing own package is not expected, so NameNotFoundException is rethrown unchecked rather
	 * than returned as a fallback version.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
        }
	}
	
	private void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		Log.i("AugmentNow", "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(LocalStorage.REG_ID, regId);
		editor.putInt(LocalStorage.PROPERTY_APP_VERSION, appVersion);
		// commit writes synchronously, which is acceptable here because the caller runs on the
		// AsyncTask's worker thread.
		editor.commit();
	}
	
	private void sendRegistrationIdToBackend(String regId) {
	}
	
	public void registerInBackground() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(root);
					}
					regid = getRegistrationId(root);
					if (regid.isEmpty()) {
						// register blocks on the network. An IOException skips storing, so the
						// next call retries because the cache is still empty.
						regid = gcm.register("YOUR_GCM_SENDER_ID");
						Log.e("", "Device registered, registration ID=" + regid);
						sendRegistrationIdToBackend(regid);
						
						// Only a non-empty ID is cached, so getRegistrationId never treats an
						// empty value as a valid registration.
						if(regid!= null && !regid.equals(""))
							storeRegistrationId(root, regid);
					}
				} catch (IOException ex) {
					ex.printStackTrace();
				}
				return null;
			}
		}.execute();
	}
}
