/*
 * Shows the location the user last checked in to and lets them check out of it. onCreate rebuilds
 * the location from JSON stored in LocalStorage under LAST_CHECKIN. If no user name is stored yet,
 * GetUserData fetches it with the puller flag, saves both and then fills the layout. Otherwise the
 * layout is filled at once. CheckOut calls the checkout endpoint for the location's ID. On any
 * non-null response it marks the user as not checked in and closes the screen with the same slide
 * animation as the back button.
 */
package com.evvirio.app.activities;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.evvirio.app.R;
import com.evvirio.app.activities.checkin.HttpUtility;
import com.evvirio.app.activities.checkin.LocationObject;
import com.evvirio.app.helpers.IRoidAppHelper;
import com.evvirio.app.helpers.LocalStorage;
import com.evvirio.app.helpers.NetworkHelper;
import com.evvirio.app.helpers.TrackingHelper;

import org.json.JSONObject;

public class CheckInStatusActivity extends FragmentActivity implements OnClickListener {
	private CheckInStatusActivity root;
	private LocationObject locationObject;
	
	//Layout Controls
	private ImageView btnBack,btnCheckout,imgPuller;
	private TextView lblName,lblAddress,lblUsername,lblPartsPuller;
	
	//Helper
	private LocalStorage localStorage;

	
	
	private void findViews() {
		btnBack = findViewById(R.id.btnBack);
		lblName = findViewById(R.id.lblName);
		lblAddress = findViewById(R.id.lblAddress);
		lblUsername = findViewById(R.id.lblUsername);
		lblPartsPuller = findViewById(R.id.lblPartsPuller);
		btnCheckout = findViewById(R.id.btnCheckout);
		imgPuller =  findViewById(R.id.imgPuller);
		
		btnBack.setOnClickListener(this);
		btnCheckout.setOnClickListener(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		TrackingHelper.setUpTracker(this);
		
		super.onCreate(savedInstanceState);

		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// requestWindowFeature has to run before setContentView, or Android rejects the call.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		root = this;
		
		setContentView(R.layout.check_in_activity_ylayout);
		
		findViews();
		localStorage = new LocalStorage(root);
		//Get LocationObject
		Gson gson = new Gson();
		// setLayoutValues and CheckOut both use locationObject without a null check, so this
		// screen depends on a check-in having been saved earlier.
		locationObject = gson.fromJson(new LocalStorage(root).GetItem(LocalStorage.LAST_CHECKIN), LocationObject.class);
		
		// An empty stored name triggers the network fetch. In that case setLayoutValues runs later
		// from GetUserData.onPostExecute, even when the fetch failed.
		if(localStorage.GetItem(LocalStorage.UserName).toLowerCase().equals(""))
			new GetUserData().execute();
		else
			setLayoutValues();
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	}
	
	
	@Override
	public void onClick(View v) {
		if(v ==btnBack){
			finish();
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
		}else if(v == btnCheckout){
			new CheckOut().execute();
		}
	}
	private void setLayoutValues(){
		//Set Values in layout
		lblName.setText(locationObject.getLocationName());
		// The literal text "null" is removed wherever it appears, including inside longer words.
		// For example, address "null" and city "Springfield" give " Springfield", which is trimmed
		// to "Springfield". If both are "null", the result is "" and the label is hidden.
		String address =locationObject.getAddress().replace("null", "");
		address = address +" "+locationObject.getCity().replace("null", "");
		address = address.trim();
		if(address.equals(""))
			lblAddress.setVisibility(View.GONE);
		else
			lblAddress.setText(address);
		
		lblUsername.setText(localStorage.GetItem(LocalStorage.UserName));
		
		// The puller label and icon are only ever made visible here. When the flag is not "true",
		// they keep whatever visibility the layout gives them.
		if(localStorage.GetItem(LocalStorage.IsPuller).toLowerCase().equals("true")){
			lblPartsPuller.setVisibility(View.VISIBLE);
			imgPuller.setVisibility(View.VISIBLE);
		}
	}

	public class CheckOut extends AsyncTask<Void, Void, String> {

		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The dialog cannot be cancelled, so the user stays on this screen until the request
			// finishes.
			dialog = new ProgressDialog(root);
			dialog.setMessage("Checking out..");
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			String json = null;
			try {
				// The location ID is appended directly to the checkout path, with no separator
				// added here.
				json = HttpUtility.GET("https://service.example" + NetworkHelper.API_URL_CHECKOUT+locationObject.getLocationId(),root);
			} catch (Exception e) {
				// On an exception json stays null, and onPostExecute then shows the error toast as
				// well.
				IRoidAppHelper.ShowToast(root, "An error occured while processing your request!");
			}
			return json;
		}
		
		@Override
		protected void onPostExecute(String result) {
			try {
				if(dialog.isShowing())
					dialog.dismiss();
				// Any non-null response counts as a successful checkout. The body is not
				// inspected.
				if(result!=null){
					//Set None checked in
					new LocalStorage(root).AddItem(LocalStorage.IS_CHECKED_IN, "0");
					finish();
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
				}else{
					IRoidAppHelper.ShowToast(root, "An error occured while processing your request!");
				}
			} catch (Exception ex) {
				IRoidAppHelper.ShowToast(root, "An error occured while processing your request!");
			}
		}
	}
	
	public class GetUserData extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			try {
				// The response must be a JSON object whose keys match the LocalStorage constant
				// names. If IsPuller is missing, getString throws after the name has already been
				// saved.
				String responseText = HttpUtility.GET("https://service.example" + NetworkHelper.API_GET_USER_DATA,root);
				
				if(responseText!=null){
					JSONObject jsonObject = new JSONObject(responseText);
					localStorage.AddItem(LocalStorage.UserName, jsonObject.getString(LocalStorage.UserName));
					localStorage.AddItem(LocalStorage.IsPuller, jsonObject.getString(LocalStorage.IsPuller));
				}else{
					IRoidAppHelper.ShowToast(root, "An error occured while processing your request!");
				}
			} catch (Exception ex) {
				IRoidAppHelper.ShowToast(root, "An error occured while processing your request!");
			}
			// The result is always null. onPostExecute ignores it and just fills the layout from
			// LocalStorage.
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			setLayoutValues();
		}
	}
	
}
