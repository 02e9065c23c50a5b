/*
 * Base activity that puts a shared header bar around a subclass's layout and runs a yard check-in
 * flow. When a subclass calls addHeader before setContentView, the header layout becomes the
 * window content and the subclass layout is placed inside its content wrapper. Each onResume then
 * fills the header with buttons for the logged-in or logged-out state. A check-in tap gets a
 * location, asks the server for nearby yards through GetNearByLocation, and lists them in a
 * dialog; the chosen yard is posted through CheckInLocation. The checked-in state lives in
 * LocalStorage under IS_CHECKED_IN, and checkedInFlag and the check-in button image mirror it.
 */
package com.evvirio.app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.evvirio.app.R;
import com.evvirio.app.activities.checkin.HttpUtility;
import com.evvirio.app.activities.checkin.LocationObject;
import com.evvirio.app.activities.checkin.Parser;
import com.evvirio.app.helpers.BestLocationListener;
import com.evvirio.app.helpers.BestLocationProvider;
import com.evvirio.app.helpers.IRoidAppHelper;
import com.evvirio.app.helpers.LocalStorage;
import com.evvirio.app.helpers.MyLocation;
import com.evvirio.app.helpers.NetworkHelper;
import com.evvirio.app.helpers.TrackingHelper;
import com.evvirio.app.state.AppState;
import com.evvirio.app.state.UserState;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Row52Activity extends FragmentActivity {


	protected static final int SPINNER_LAYOUT = android.R.layout.simple_spinner_item;
	
	private Activity root;
	private HeaderBar _header;	
	
	private Location currentlocation;
	BestLocationProvider mBestLocationProvider;
	
	ArrayList<LocationObject> arrLocations = new ArrayList<LocationObject>();
	/**
	 * -99 means no yard has been picked yet. showLocationSelectDialog replaces it with the tapped
	 * item's index. callCheckinLocation and CheckInLocation.onPostExecute both index arrLocations
	 * with it, so a pick must happen before either runs.
	 */
	int currentSelectedLocationIndex = -99;
	
	/**
	 * In-memory copy of the IS_CHECKED_IN value, "1" when checked in and "0" otherwise. Each check
	 * reads it again from storage before using it.
	 */
	private String checkedInFlag = "0";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppState.currentActivity = this;
		overridePendingTransition(0, 0);
		
		TrackingHelper.setUpTracker(this);
		
		super.onCreate(savedInstanceState);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.root = this;	
		
		// The provider is only created here. Its updates are stopped in onStop, and also by
		// mBestLocationListener after the first fresh fix.
		mBestLocationProvider = new BestLocationProvider(this, true, true, 10*1000, 1000, 2, 0.0f);
		LocalStorage ls = new LocalStorage(root);
		checkedInFlag = ls.GetItem(LocalStorage.IS_CHECKED_IN);
	
		
		
		
	}
	
	@Override
	protected void onStop() {
		mBestLocationProvider.stopLocationUpdates();
		super.onStop();
	}
	
	@Override
	protected void onStart() {
		
		Handler handler = new Handler();
		// Runs once, 200 ms later, on the main thread. When storage holds "1", the check-in button
		// gets the checked image. Any other stored value is written back as "0", so storage and
		// checkedInFlag agree.
		handler.postDelayed(new Runnable() {
			 
	         @Override
	         public void run() {
	 			LocalStorage ls = new LocalStorage(root);
	    		checkedInFlag = ls.GetItem(LocalStorage.IS_CHECKED_IN);
	    		
	    		if(checkedInFlag.equals("1"))
	    			try{
	    				ImageButton ib = root.findViewById(R.id.checkinbutton);
	    				ib.setImageResource(R.drawable.checked_enabled);}
	    			catch (Exception e) {
	    				e.printStackTrace();
					}
	    		else {
	    			LocalStorage lst = new LocalStorage(root);
	    			lst.AddItem(LocalStorage.IS_CHECKED_IN, "0");
	    			checkedInFlag = "0";
				}
	          }
	         }, 200);
		
		super.onStart();
	}
	
	/**
	 * Names are added in arrLocations order, so the index the dialog reports is also the
	 * arrLocations index. For example, with three yards, tapping the second sets
	 * currentSelectedLocationIndex to 1. A null or empty list shows nothing.
	 */
	public void showLocationSelectDialog() {

		if(arrLocations == null || arrLocations.isEmpty())
			return;
		int lcount = arrLocations.size();
		List<String> listItems = new ArrayList<String>();
		for(int i = 0; i < lcount; i++) {
			listItems.add(arrLocations.get(i).getLocationName());
		}	
		final CharSequence[] items = listItems.toArray(new CharSequence[listItems.size()]);	
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Tap Yard to Check In");
		
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, final int item) {
		        dialog.dismiss();        
		        currentSelectedLocationIndex = item;	    
		        runOnUiThread(new Runnable() {				
		            public void run() {
		            	callCheckinLocation();
		            	}
	            	});
		    }
		   });
		AlertDialog alert = builder.create();		
		alert.show();
	}
	
	public void callCheckinLocation () {
		if(IRoidAppHelper.isNetworkAvailable(root)) {
			// The URL is the base, then the check-in path, then the selected yard's id. Without a
			// network the call is skipped with no message.
			new CheckInLocation(root).execute("https://yards.example" + NetworkHelper.API_URL_GET_CHECK_IN_LIST+ arrLocations.get(currentSelectedLocationIndex).getLocationId());
		}
	}
	
	/**
	 * Sends a GET to the given URL on a background thread. A response body equal to "true", in any
	 * letter case, counts as success. Any other body, including null or empty, only closes the
	 * progress dialog.
	 */
	public class CheckInLocation extends AsyncTask<String, String, String>
	{		
		private ProgressDialog prgDialog;
		Context context;
		public CheckInLocation(Context context) {this.context = context; }
		@Override
		protected void onPreExecute() {
			try {
			super.onPreExecute();
			if(context != null) {
			prgDialog = new ProgressDialog(context);
			prgDialog.setMessage("Please wait...");
			prgDialog.setIndeterminate(false);
			prgDialog.setCancelable(false);
			prgDialog.show();
			}
			} catch (Exception e) {

				// If the progress dialog cannot be shown, the app restarts at SplashActivity and
				// this screen closes.
				root.startActivity(new Intent(root, SplashActivity.class));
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

			/** If CheckedIn Success fully it will return true */
			if (result != null && result.length()>0 && result.equalsIgnoreCase("true")) {
				
				IRoidAppHelper.ShowToast(root, "You have successfully checked in!");

				// Success is recorded in three places: storage, checkedInFlag and the button
				// image.
				LocalStorage ls = new LocalStorage(root);
		    	ls.AddItem(LocalStorage.IS_CHECKED_IN, "1");
		    	checkedInFlag = "1";
				ImageButton ib = ((Activity)context).findViewById(R.id.checkinbutton);				
				ib.setImageResource(R.drawable.checked_enabled);
				
				LocalStorage ls1 = new LocalStorage(root);
				// Saves the chosen yard as JSON under LAST_CHECKIN. currentSelectedLocationIndex
				// still points into the list the dialog was built from.
				ls1.AddItem(LocalStorage.LAST_CHECKIN, new Gson().toJson(arrLocations.get(currentSelectedLocationIndex)));
				
				// Any earlier timer is cancelled before a new one is set. A cancel failure is only
				// logged, so setTimer still runs.
				try {
					IRoidAppHelper.cancelTimer(root);
				} catch (Exception ec) {
					ec.printStackTrace();
				}
				
				IRoidAppHelper.setTimer(root);

			}
		}
	}

	/**
	 * Takes latitude and then longitude as its two arguments, sends a GET to the nearby-yards
	 * endpoint, and shows the results.
	 */
	class GetNearByLocation extends AsyncTask<Double, String, String> {
		public ProgressDialog prgDialog;
		Context context;

		public GetNearByLocation(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			prgDialog = new ProgressDialog(context);
			prgDialog.setMessage("Checking for yards...");
			prgDialog.setIndeterminate(false);
			prgDialog.setCancelable(false);
			prgDialog.show();
		}

		@Override
		protected String doInBackground(Double... latlong) {
			String url = "https://yards.example" + NetworkHelper.API_URL_NEAR_BY;		
			// For example, 40.5 and -74.25 append "Latitude=40.5&Longitude=-74.25" to the endpoint
			// URL.
			url += "Latitude=" + latlong[0] + "&Longitude=" + latlong[1] ; 
			return HttpUtility.GET(url, root);

		}
		@Override
		protected void onPostExecute(String result) {
			if (prgDialog != null && prgDialog.isShowing()) {
                prgDialog.dismiss();
			}

			// Cleared before parsing, so a failed response leaves no yards from an earlier search.
			arrLocations = new ArrayList<LocationObject>(); 
			
			if (result != null && result.length()>0) {
				JSONArray jsonArray;
				try {
					jsonArray = new JSONArray(result);
					arrLocations = Parser.parseNearLocationList(jsonArray);	
					
					// Only a non-empty parsed list is cached under NEAR_BY and shown in the
					// picker. Null, empty, unparsable or empty-list responses all fall through to
					// the toast below.
					if (arrLocations != null && !arrLocations.isEmpty()) {
						LocalStorage ls = new LocalStorage(root);
						ls.AddItem(LocalStorage.NEAR_BY, result);
						showLocationSelectDialog();
						return;
					}
				} catch (JSONException e) {	e.printStackTrace(); }
				
			}
			
			Toast.makeText(context, "No yards found to check in to." , Toast.LENGTH_SHORT).show();

		}
	}

	
	/**
	 * Only logs provider status changes. onLocationUpdate stores every fix in currentlocation, but
	 * only a fresh, non-null fix stops updates and starts one nearby-yard lookup.
	 */
	BestLocationListener mBestLocationListener = new BestLocationListener() {
		private String TAG = "BestLocationListener Log : ";

		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.i(TAG, "onStatusChanged PROVIDER:" + provider + " STATUS:" + String.valueOf(status));
		}

		public void onProviderEnabled(String provider) {
			Log.i(TAG, "onProviderEnabled PROVIDER:" + provider);
		}

		public void onProviderDisabled(String provider) {
			Log.i(TAG, "onProviderDisabled PROVIDER:" + provider);
		}

		public void onLocationUpdateTimeoutExceeded(
				BestLocationProvider.LocationType type) {
			Log.w(TAG,
					"onLocationUpdateTimeoutExceeded PROVIDER:" + type);
		}

		@Override
		public void onLocationUpdate(Location location,
				BestLocationProvider.LocationType type, boolean isFresh) {
			currentlocation = location;
			if (currentlocation != null && isFresh) {
				mBestLocationProvider.stopLocationUpdates();
				new GetNearByLocation(root).execute(currentlocation.getLatitude(), currentlocation.getLongitude());
			}
		}
	};
	
	public void search(View view) {
		// Opens search unless this screen already is SearchActivity.
		if(getClass() != SearchActivity.class) {
			startActivity(new Intent(this, SearchActivity.class));
		}
	}

	public void finish(View view) {
		finish();
	}

	/**
	 * Turns off the closing animation, as onCreate turns off the opening one.
	 */
	public void finish() {
		super.finish();
		overridePendingTransition(0, 0);
	}

		/**
		 * Must run before setContentView, because setContentView only goes through the header when
		 * _header is set.
		 */
		protected void addHeader() {
			addHeader(R.layout.header_logo);
		}
		
		protected void addHeader(int headerLayoutResourceId) {
			_header = new HeaderBar(this, headerLayoutResourceId);
		}
		
        @Override
        public void setContentView(int layoutResourceId) {
        	if (_header != null) {
        		_header.setContentView(layoutResourceId);
        	}
        	else {
        		super.setContentView(layoutResourceId);
        	}
        }
        
        /**
         * Lets HeaderBar reach the platform setContentView. The override above would otherwise
         * send the call back into HeaderBar.
         */
        private void superSetContentView(int layoutResourceId) {
        	super.setContentView(layoutResourceId);
        }
       
        /**
         * Returns the header's contentWrapper when a header is used, otherwise the platform
         * content root.
         */
        public View getContentView() {
        	int viewId = android.R.id.content;
        	
        	if (_header != null) {
        		viewId = R.id.contentWrapper;
        	}
        	
        	return findViewById(viewId);
        }
        
		/**
		 * Header buttons are rebuilt on every resume, so a change in login state shows when the
		 * user comes back.
		 */
		@Override
		public void onResume() {
			super.onResume();

			if (_header != null) {
				_header.onResume();
			}       
		}
		
		/**
		 * Owns the header layout and its button strip. setContentView must run first, because
		 * onResume does nothing while _headerButtons is null.
		 */
		protected class HeaderBar {
			
			private Row52Activity _activity;
			private LinearLayout _contentWrapper;
			private LinearLayout _headerButtons;
			private int _headerLayoutId;
			
			public Row52Activity GetContext() {
			    return _activity;   
			}
			
			public HeaderBar(Row52Activity activity, int headerLayoutId) {
				_activity = activity; 
				_headerLayoutId = headerLayoutId;
			}
			
			/**
			 * The header layout becomes the window content, and the subclass layout is inflated
			 * into its contentWrapper. This is the only place _headerButtons gets set.
			 */
			public void setContentView(int layoutResourceId) {
				_activity.superSetContentView(_headerLayoutId);
				
				View content = _activity.getLayoutInflater().inflate(layoutResourceId, null);
				
				if (content != null) {
					_headerButtons = _activity.findViewById(R.id.headerButtons);
					_contentWrapper = _activity.findViewById(R.id.contentWrapper);
					_contentWrapper.addView(content);
				}
			}

			public void onResume() {
				if (_headerButtons != null) {
					setupHeaderLayout();
					setupButtons();
				}
			}
			
			private void setupHeaderLayout() {
				int buttonsLayoutId;
				
				if (UserState.isLoggedIn) {
					buttonsLayoutId = R.layout.loggedin_buttons;
				}
				else {
					buttonsLayoutId = R.layout.notloggedin_buttons;
				}

				// Cleared first, so repeated resumes do not stack one button set on top of
				// another.
				_headerButtons.removeAllViews();
				
				View view = Row52Activity.this.getLayoutInflater().inflate(buttonsLayoutId, null);
				
				if (view != null) {
					_headerButtons.addView(view);
				}
			}
			
			/**
			 * Search and scan buttons are wired in both login states. Home or login follows,
			 * depending on UserState.isLoggedIn, and the check-in button comes last.
			 */
			private void setupButtons() {
				ImageButton searchButton = _activity.findViewById(R.id.searchButton);
	    		setupMenuButton(searchButton, SearchActivity.class, R.drawable.icon_mag_off);

	    		ImageButton scanButton = _activity.findViewById(R.id.scanButton);
	    		setupMenuButton(scanButton, ScanBarcodeActivity.class, R.drawable.icon_barcode_off);
	    		
	           if (UserState.isLoggedIn) {
	        		setupLoggedInButtons();
	        }
	        else {
	        		setupNotLoggedInButtons();
	        }    
	           
	           SetupCheckInButton();
					
			}
			
			/**
			 * Each tap reads IS_CHECKED_IN again. If already checked in, the tap opens
			 * CheckInStatusActivity. Otherwise, a logged-out user gets a toast, and with GPS off
			 * the user is asked to enable it. In any other case MyLocation fetches one location
			 * and passes it to GetNearByLocation; a null location does nothing.
			 */
			private void SetupCheckInButton() {
				
				ImageButton checkinbutton = _activity.findViewById(R.id.checkinbutton);

				checkinbutton.setOnClickListener(new View.OnClickListener() {
	
					@Override
					public void onClick(View v) {
			    		LocalStorage ls = new LocalStorage(root);
			    		checkedInFlag = ls.GetItem(LocalStorage.IS_CHECKED_IN);
			    		if (!checkedInFlag.equals("1")) {
			    			if(UserState.isLoggedIn) {
			    				//Checking GPS state of device
			    	    		LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE );						  			            
			    	            boolean isGPSEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
			    	            
			    	            if(!isGPSEnabled) {
			    	            	IRoidAppHelper.ShowGPSDisabledAlertToUser(root, "Would you like to Enable GPS of your device NOW?");
			    	            } else {
			    	    			try
			    	    			{
			    	    				/** Current Location */
			    	    				MyLocation.LocationResult locationResult = new MyLocation.LocationResult(){
			    	    				    @Override
			    	    				    public void gotLocation(Location location){
			    	    				    	currentlocation = location;			
			    	    				    	if (currentlocation != null) {
			    	    						new GetNearByLocation(root).execute(currentlocation.getLatitude(), currentlocation.getLongitude());	    	
			    	    				    	}	    		    				    	
			    	    				    }
			    	    				};
			    	    				MyLocation myLocation = new MyLocation();
			    	    				myLocation.getLocation(root, locationResult);			
			    	    			}catch (Exception e) {
			    	    				e.printStackTrace();
			    					}	
			    	            }		    				 	    			     		    	
			    			}  
			    			else {
			    				Toast.makeText(_activity, R.string.login_msg, Toast.LENGTH_LONG).show();
			    			}
			    		}
			    		else {	
			    			 Intent intent = new Intent(root, CheckInStatusActivity.class);
							 startActivity(intent);
							 overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			    		}
					}
				});
				
			}
			
			private void setupLoggedInButtons() {
				ImageButton homeButton = _activity.findViewById(R.id.homeButton);
				
				if (homeButton != null) {
					setupMenuButton(homeButton, HomeActivity.class, R.drawable.icon_home_off);
				}
			}
			
			private void setupNotLoggedInButtons() {
				ImageButton loginButton = _activity.findViewById(R.id.loginButton);
				setupMenuButton(loginButton, LoginActivity.class, R.drawable.icon_key_off);
			}
			
			/**
			 * When the current screen is the button's target, the button shows its off image and
			 * gets no click listener. For example, on ScanBarcodeActivity the scan button shows
			 * icon_barcode_off. Any other button opens its target on click.
			 */
			private void setupMenuButton(ImageButton button, final Class classToLaunch, final int offImageResId) {
				if (_activity.getClass() == classToLaunch) {
					button.setBackgroundResource(offImageResId);
				}
				else {
					button.setClickable(true);
					button.setOnClickListener(new View.OnClickListener() {
			        	@Override
			        	public void onClick(View view) {
			        		launchMenuActivity(classToLaunch);
			        	}
			        });
				}
			}
			
			private void launchMenuActivity(Class activityClass) {
				if (_activity.getClass() != activityClass) {
					_activity.startActivity(new Intent(_activity, activityClass));
				}
			}
		}     
}
