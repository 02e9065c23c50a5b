/*
 * Reacts to an alarm broadcast by deciding whether the user is still at the yard saved as their
 * last check-in. onReceive takes one location fix and measures it against the coordinates stored
 * as JSON under LocalStorage.LAST_CHECKIN. Close enough, it restarts the timer and verifies the
 * stored user token; otherwise it checks the user out. A valid token leads to a request for the
 * check-in list of the stored location id, and an invalid one also leads to checkout. Every inner
 * task uses the root context saved by onReceive, so they depend on a broadcast having set it
 * first.
 */
package com.evvirio.app.activities.checkin;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.evvirio.app.R;
import com.evvirio.app.helpers.BestLocationListener;
import com.evvirio.app.helpers.BestLocationProvider;
import com.evvirio.app.helpers.IRoidAppHelper;
import com.evvirio.app.helpers.LocalStorage;
import com.evvirio.app.helpers.Logger;
import com.evvirio.app.helpers.MyLocation;
import com.evvirio.app.helpers.NetworkHelper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;

public class CheckInReceiver extends BroadcastReceiver {
	private Context root;
	/**
	 * Action of the broadcast that ReCheckinActivity schedules through AlarmManager after a
	 * successful check-in.
	 */
	public static final String MY_INTENT_ALARM = "com.evvirio.app.activities.checkin";
	BestLocationProvider mBestLocationProvider;
	int currentSelectedLocationIndex = -99;
	private Location currentlocation;
	BestLocationListener mBestLocationListener = new BestLocationListener() {
		private String TAG = "BestLocationListener Log : ";

		@Override
		public void onStatusChanged(String provider, int status,
				Bundle extras) {
			Log.i(TAG, "onStatusChanged PROVIDER:" + provider + " STATUS:"
					+ String.valueOf(status));
		}

		@Override
		public void onProviderEnabled(String provider) {
			Log.i(TAG, "onProviderEnabled PROVIDER:" + provider);
		}

		@Override
		public void onProviderDisabled(String provider) {
			Log.i(TAG, "onProviderDisabled PROVIDER:" + provider);
		}

		@Override
		public void onLocationUpdateTimeoutExceeded(
				BestLocationProvider.LocationType locationType) {
			Log.w(TAG, "onLocationUpdateTimeoutExceeded PROVIDER:"
					+ locationType);
		}

		@Override
		public void onLocationUpdate(Location location,
				BestLocationProvider.LocationType locationType,
				boolean isFresh) {
		}
	};

	@Override
	public void onReceive(Context context, Intent intent) {
		// Saved before the location request because the callback and the tasks it starts read this
		// field rather than the method parameter.
		root = context;
		try {

			MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
				@Override
				public void gotLocation(Location location) {
					currentlocation = location;
					try {
						// A null fix ends the run with nothing scheduled, so the check-in state
						// stays as it was.
						if (currentlocation != null) {
							String lastcheckIn = new LocalStorage(root)
									.GetItem(LocalStorage.LAST_CHECKIN);
							// LAST_CHECKIN holds a serialized LocationObject whose coordinates are
							// strings; JSON that yields no object or a coordinate that is not a
							// number throws here and is swallowed by the catch below.
							LocationObject lobj = new Gson().fromJson(
									lastcheckIn, LocationObject.class);
							// The provider name is left empty because this Location only carries
							// coordinates for distanceTo.
							Location yardLocation = new Location("");
							yardLocation.setLatitude(Double.parseDouble(lobj
									.getLatitude()));
							yardLocation.setLongitude(Double.parseDouble(lobj
									.getLongitude()));

							float distanceInMeters = yardLocation
									.distanceTo(currentlocation);
							// The radius is inclusive: a fix exactly 500.0 m from the yard keeps
							// the check-in and re-verifies the token, while 500.1 m starts a
							// checkout.
							if (distanceInMeters <= 500) {
								IRoidAppHelper.setTimer(root);
								new CheckTokenTask().execute();

							} else {
								new CheckOut().execute();
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

			};
			MyLocation myLocation = new MyLocation();
			// The decision is made only inside gotLocation, once MyLocation reports a fix.
			myLocation.getLocation(root, locationResult);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Sends a GET to the given URL in the background; onPostExecute does nothing with the reply,
	 * so the request itself is the only effect.
	 */
	public class CheckInLocation extends AsyncTask<String, String, String> {
		Context context;

		public CheckInLocation(Context c) {
			this.context = c;
		}

		@Override
		protected String doInBackground(String... url) {
			return HttpUtility.GET(url[0], root);
		}

		@Override
		protected void onPostExecute(String result) {

		}
	}

	public class CheckOut extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			// Stays null if reading storage or the request throws, since the catch below is empty.
			String result = null;
			try {
				String lastcheckIn = new LocalStorage(root)
						.GetItem(LocalStorage.LAST_CHECKIN);
				LocationObject lobj = new Gson().fromJson(lastcheckIn,
						LocationObject.class);
				result = HttpUtility
						.GET("https://yards.example" + NetworkHelper.API_URL_CHECKOUT
								+ lobj.getLocationId(), root);
			} catch (Exception ex) {

			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs after the request and sets IS_CHECKED_IN to "0" whatever the result, including
			// null.
			new LocalStorage(root).AddItem(LocalStorage.IS_CHECKED_IN, "0");
		}

	}

	/**
	 * Asks the server for yards near a point and checks whether the stored yard is among them;
	 * latlong[0] is latitude and latlong[1] longitude.
	 */
	class GetNearByLocation extends AsyncTask<Double, String, String> {

		Context context;
		public ProgressDialog prgDialog;

		public GetNearByLocation(Context c) {
			this.context = c;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Prepare Progress Dialog
			prgDialog = new ProgressDialog(this.context);
			prgDialog.setMessage("Checking for yards...");
			prgDialog.setIndeterminate(false);
			prgDialog.setCancelable(false);
		}

		@Override
		protected String doInBackground(Double... latlong) {
			String url = "https://yards.example" + NetworkHelper.API_URL_NEAR_BY;
			// Example: (51.5, -0.12) appends "Latitude=51.5&Longitude=-0.12" directly after the
			// API_URL_NEAR_BY path.
			url += "Latitude=" + latlong[0] + "&Longitude=" + latlong[1];
			return HttpUtility.GET(url, root);
		}

		@Override
		protected void onPostExecute(String result) {
			if (prgDialog != null && prgDialog.isShowing()) {
				prgDialog.dismiss();
			}
			// A null or empty reply skips both outcomes, so neither the timer nor a checkout
			// happens.
			if (result != null && result.length() > 0) {
				try {
					String lastcheckIn = new LocalStorage(root)
							.GetItem(LocalStorage.LAST_CHECKIN);
					LocationObject lobj = new Gson().fromJson(lastcheckIn,
							LocationObject.class);
					JSONArray jArray = new JSONArray(result);
					ArrayList<LocationObject> arrLocations = Parser
							.parseNearLocationList(jArray);
					boolean locationFound = false;
					for (int i = 0; i < arrLocations.size(); i++) {
						// Yards are matched by location id string equality; later entries after a
						// hit do not change the outcome.
						if (lobj.getLocationId().equals(
								arrLocations.get(i).getLocationId())) {
							locationFound = true;
						}
					}
					if (locationFound) {
						// Still near the checked-in yard: restart timer and verify token
						IRoidAppHelper.setTimer(root);
						new CheckTokenTask().execute();

					} else {
						new CheckOut().execute();
					}

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

		}
	}

	/**
	 * Verifies the stored user token: status 200 leads to a check-in list request for the stored
	 * yard, and anything else to a checkout.
	 */
	public class CheckTokenTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected Boolean doInBackground(Void... params) {
			HttpURLConnection con = null;
			boolean success = false;
			HttpUriRequest req;
			HttpClient httpclient = new DefaultHttpClient();
			try {
				URL url = new URL(
						"https://yards.example" + NetworkHelper.API_URL_CHECK_TOKEN);
				con = (HttpURLConnection) url.openConnection();
				con.setRequestMethod("GET");
				con.setRequestProperty("Content-Type",
						NetworkHelper.CONTENT_TYPE);
				con.setRequestProperty("Content-Length", "0");
				// The token is read from LocalStorage under the key named by the stored_user_token
				// string resource and sent with the "Spider " scheme.
				String val = new LocalStorage(root).GetItem(root
						.getResources().getString(R.string.stored_user_token));
				con.setRequestProperty("Authorization", "Spider " + val);
				con.setDoInput(true);
				req = new HttpGet(url.toString());
				httpclient.execute(req);
				// Only the HttpURLConnection's status code decides the outcome.
				int responseCode = con.getResponseCode();
				switch (responseCode) {
				case 200: {
					// Good request
					success = true;
				}
					break;
				default:
					success = false;
				}
			} catch (Exception ex) {
				// Any exception leaves success false, which makes onPostExecute check out.
				Logger.d("CheckTokenTask", ex.getMessage());
			} finally {
				// Both the connection and the HttpClient connection manager are released, even
				// when the request failed.
				if (con != null)
					con.disconnect();
				httpclient.getConnectionManager().shutdown();
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				String lastcheckIn = new LocalStorage(root)
						.GetItem(LocalStorage.LAST_CHECKIN);
				LocationObject lobj = new Gson().fromJson(lastcheckIn,
						LocationObject.class);
				new CheckInLocation(root)
						.execute("https://yards.example" + NetworkHelper.API_URL_GET_CHECK_IN_LIST
								+ lobj.getLocationId());
			} else {
				// Checkout
				new CheckOut().execute();
			}
		}
	}
}
