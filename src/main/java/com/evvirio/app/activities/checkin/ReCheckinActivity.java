/*
 * Portrait, title-less screen that takes one location fix and asks the server for yards near it.
 * Updates run between onStart and onStop. The first non-null fix stops them and starts
 * GetNearByLocation, whose reply is compared with the text stored under LocalStorage.NEAR_BY; an
 * identical reply restarts the check-in timer. The activity finishes once any reply arrives.
 * showLocationSelectDialog, callCheckinLocation and CheckInLocation form the manual path: a tapped
 * yard name selects an index into arrLocations, and the check-in list is requested for that yard.
 * A "true" reply then updates the check-in button and schedules the CheckInReceiver alarm.
 */
package com.evvirio.app.activities.checkin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.ImageButton;

import com.evvirio.app.R;
import com.evvirio.app.activities.SplashActivity;
import com.evvirio.app.helpers.BestLocationListener;
import com.evvirio.app.helpers.BestLocationProvider;
import com.evvirio.app.helpers.IRoidAppHelper;
import com.evvirio.app.helpers.LocalStorage;
import com.evvirio.app.helpers.NetworkHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ReCheckinActivity extends Activity {
	private ReCheckinActivity root;
	/**
	 * Yards offered by showLocationSelectDialog; GetNearByLocation replaces it with an empty list
	 * on every reply.
	 */
	ArrayList<LocationObject> arrLocations = new ArrayList<LocationObject>();
	BestLocationProvider mBestLocationProvider;
	/**
	 * Index of the tapped yard; -99 means nothing is selected yet and is not a valid index, so
	 * callCheckinLocation depends on a prior tap.
	 */
	int currentSelectedLocationIndex = -99;
	private Location currentlocation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		root = this;
		// The field initializer for mBestLocationListener has already run here, so onStart can
		// hand it to the provider.
		mBestLocationProvider = new BestLocationProvider(this, true, true,
				10000, 1000, 2, 0);

	}

	@Override
	protected void onStop() {
		// Stopping here keeps location updates from running while the activity is not visible;
		// onStart restarts them.
		mBestLocationProvider.stopLocationUpdates();
		super.onStop();
	}

	@Override
	protected void onStart() {
		mBestLocationProvider
				.startLocationUpdatesWithListener(mBestLocationListener);
		super.onStart();
	}

	BestLocationListener mBestLocationListener = new BestLocationListener() {
		private String TAG = "BestLocationListener Log : ";

		/***
		 * Called when the location has changed. There are no restrictions on
		 * the use of the supplied Location object.
		 * 
		 * @param location
		 *            The new location, as a Location object.
		 */
		@Override
		public void onLocationUpdate(Location location,
				BestLocationProvider.LocationType locationType,
				boolean isFresh) {
			currentlocation = location;
			if (currentlocation != null) {
				// Updates stop before the request so a later fix cannot start a second nearby
				// lookup.
				mBestLocationProvider.stopLocationUpdates();
				GetNearByLocation getnearbylocation = new GetNearByLocation(root);
				getnearbylocation.execute(currentlocation.getLatitude(), currentlocation.getLongitude());
			}
		}

		/***
		 * When the update has timed out. Better to start searching the last
		 * known best location.
		 */
		@Override
		public void onLocationUpdateTimeoutExceeded(
				BestLocationProvider.LocationType locationType) {
			Log.w(TAG, "onLocationUpdateTimeoutExceeded PROVIDER:"
					+ locationType);
		}

		/***
		 * Called when a provider is disabled.
		 */
		@Override
		public void onProviderDisabled(String provider) {
			Log.i(TAG, "onProviderDisabled PROVIDER:" + provider);
		}

		@Override
		public void onProviderEnabled(String provider) {
			Log.i(TAG, "onProviderEnabled PROVIDER:" + provider);
		}

		@Override
		public void onStatusChanged(String provider, int status,
				Bundle extras) {
			Log.i(TAG, "onStatusChanged PROVIDER:" + provider + " STATUS:"
					+ String.valueOf(status));
		}
	};

	/* Display dialog */
	public void showLocationSelectDialog() {
		// Show Alert with Yard names
		if (arrLocations != null && !arrLocations.isEmpty()) {
			int lcount = arrLocations.size();
			List<String> listItems = new ArrayList<String>();
			// Names are added in arrLocations order, so the tapped position is also the index into
			// arrLocations.
			for (int i = 0; i < lcount; i++) {
				LocationObject lobj = arrLocations.get(i);
				listItems.add(lobj.getLocationName());
			}
			CharSequence[] charSequenceItems = listItems
					.toArray(new CharSequence[listItems.size()]);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Tap Yard to Check In");
			builder.setItems(charSequenceItems,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int item) {
							dialog.dismiss();
							currentSelectedLocationIndex = item;
							root.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									callCheckinLocation();
								}
							});
						}
					});
			AlertDialog alert = builder.create();
			// Show alert
			alert.show();
		}
	}

	public void callCheckinLocation() {
		// Without a network nothing is sent and no message is shown.
		if (IRoidAppHelper.isNetworkAvailable(root)) {
			CheckInLocation checkInTask = new CheckInLocation(root);
			checkInTask
					.execute("https://yards.example" + NetworkHelper.API_URL_GET_CHECK_IN_LIST
							+ arrLocations.get(currentSelectedLocationIndex)
									.getLocationId());
		}
	}

	public class CheckInLocation extends AsyncTask<String, String, String> {
		Context context;
		private ProgressDialog prgDialog;

		public CheckInLocation(Context c) {
			this.context = c;
		}

		@Override
		protected void onPreExecute() {
			try {
				super.onPreExecute();

				if (context != null) {
					// Show Progress Dialog
					prgDialog = new ProgressDialog(this.context);
					prgDialog.setMessage("Please wait...");
					prgDialog.setIndeterminate(false);
					prgDialog.setCancelable(false);
					prgDialog.show();
				}
			} catch (Exception ex) {
				// If the progress dialog cannot be built or shown, the user is sent to
				// SplashActivity and this activity closes; the request still runs.
				root.startActivity(new Intent(root,
						SplashActivity.class));
				root.finish();
			}

		}

		@Override
		protected String doInBackground(String... url) {
			return HttpUtility.GET(url[0], root);
		}

		@Override
		protected void onPostExecute(String result) {
			if (prgDialog != null && prgDialog.isShowing()) {
				prgDialog.dismiss();
			}
			if (result != null && result.length() > 0) {
				// Only a reply equal to "true" ignoring case, such as "TRUE", counts; any other,
				// empty or null reply is ignored without a message.
				if (result.equalsIgnoreCase("true")) {
					IRoidAppHelper.ShowToast(root, "You have successfully checked in!");
					// The context has to be an Activity whose layout contains checkinbutton;
					// otherwise the cast or setImageResource throws.
					ImageButton checkinbutton = (ImageButton)((Activity) context)
							.findViewById(R.id.checkinbutton);
					checkinbutton.setImageResource(R.drawable.checked_enabled);
					// Set alarm receiver
					AlarmManager am = (AlarmManager) root.getSystemService(Context.ALARM_SERVICE);
				    Intent i = new Intent(CheckInReceiver.MY_INTENT_ALARM);
				    // With request code 0 and an equal intent the same PendingIntent comes back,
				    // so setting the alarm again replaces the earlier one.
				    PendingIntent pi = PendingIntent.getBroadcast(
				            root, 0,  i, 0);
				    Calendar cal = Calendar.getInstance();
				    // Fire 5 seconds from now
				    cal.setTimeInMillis(System.currentTimeMillis()+5000);
				    // Example: a success at 12:00:00.000 fires at 12:00:05.000, and RTC_WAKEUP
				    // wakes the device for it.
				    am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
				}
			}
		}
	}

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
			url += "Latitude=" + latlong[0] + "&Longitude=" + latlong[1];
			return HttpUtility.GET(url, root);
		}

		@Override
		protected void onPostExecute(String result) {
			if (prgDialog != null && prgDialog.isShowing()) {
				prgDialog.dismiss();
			}
			// Cleared on every reply, even a null one, before the comparison below.
			arrLocations = new ArrayList<LocationObject>();
			if (result != null && result.length() > 0) {
				// Unchanged nearby yards: keep the check-in timer running
				String prevString = new LocalStorage(root).GetItem(LocalStorage.NEAR_BY);
				// Exact text equality: the same yards in a different order or with different
				// spacing count as changed, and the timer is not restarted.
				if(prevString.equals(result))
				{
					IRoidAppHelper.setTimer(root);
					finish();
				}
			}
			// The activity closes whether or not the reply matched or was empty.
			finish();
		}
	}
}
