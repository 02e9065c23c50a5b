/*
 * Shows the decoded VIN details of the search result selected in SearchState. onCreate reads the
 * vehicle and title and binds an empty DetailTableAdapter to the list. Each resume requests the
 * details for the vehicle's id, and handleApiResponse parses the reply with Gson and fills the
 * adapter with key/value rows, or closes the screen on failure. onPause disposes any pending
 * request through TaskHelper.
 */
package com.evvirio.app.activities;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.evvirio.app.R;
import com.evvirio.app.adapters.DetailTableAdapter;
import com.evvirio.app.entities.SearchResult;
import com.evvirio.app.helpers.IndicatorHelper;
import com.evvirio.app.helpers.NetworkHelper;
import com.evvirio.app.helpers.TaskHelper;
import com.evvirio.app.state.SearchState;
import com.evvirio.app.tasks.ApiTask;

public class VinDetailActivity extends Row52Activity implements ApiTask.Handler {

	private SearchResult _vehicle;
	private TaskHelper _taskHelper;
	private DetailTableAdapter _detailAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		addHeader(R.layout.header_titled);
		setContentView(R.layout.vindetail_screen); 
		
		// SearchState must be set before this screen starts; the vehicle's id is used on every
		// resume.
		_vehicle = SearchState.currentlySelectedResult;
		
		TextView descriptionText = findViewById(R.id.headerTitle);
		descriptionText.setText(SearchState.currentlySelectedTitle);
		
		ListView detailList = findViewById(R.id.vinDetails);		
		_detailAdapter = new DetailTableAdapter(this);
		
		detailList.setAdapter(_detailAdapter);
		
		_taskHelper = new TaskHelper();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Only the indicator is posted; the request itself starts at once.
		findViewById(android.R.id.content).post(new Runnable() {
		    @Override
		    public void run() {
		        IndicatorHelper.showIndicator();
		    }
		});
		
		// Sent again on every resume. Key 0 is not checked, since this screen makes only one kind
		// of request.
		ApiTask getVinDetailTask = new ApiTask(this, 0, NetworkHelper.API_URL_VIN_DETAIL + _vehicle.id, false);
		getVinDetailTask.execute();
		_taskHelper.add(getVinDetailTask);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		_taskHelper.dispose();
		
	}

	@Override
	public void handleApiResponse(int key, ApiTask.ApiResponse response) {
		IndicatorHelper.hideIndicator();
		
		// Transport failure: the message depends on connectivity, then the screen closes.
		if (!response.success) {
			if (!NetworkHelper.isConnected()) {
				NetworkHelper.showMessageNetworkRequiredFor("retrieving vehicle information");
			} else {
				Toast.makeText(this, "Could not retrieve VIN details.", Toast.LENGTH_SHORT).show();
			}
			
			finish();
		} else {
			Gson gson = new Gson();
			ApiVinDetails apiResponse = gson.fromJson(response.data, ApiVinDetails.class);
			
			// A successful response can still carry Status "FAILED"; its optional message is
			// shown, and the screen closes either way.
			if (apiResponse.Status.equals("FAILED")) {
				if (apiResponse.Message != null && apiResponse.Message.Value != null) {
					Toast.makeText(this, apiResponse.Message.Value, Toast.LENGTH_SHORT).show();
				}
				
				finish();
			} else {			
				// Get the fun tidbits		
				KeyValuePair[] tidbits = apiResponse.Vehicle.Items;
				// Cleared first so repeated resumes do not duplicate rows.
				_detailAdapter.clear();
				
				for (KeyValuePair tidbit : tidbits) {
					// Drops the internal id row and placeholder values. For example, Value "N/A"
					// or "No data" is skipped, while "Sedan" is added.
					if (!tidbit.Key.equals("VINquery_Vehicle_ID") && !tidbit.Value.equals("N/A") && !tidbit.Value.equals("No data")) {
						_detailAdapter.add(tidbit.Key, tidbit.Value, R.layout.vin_detail_row);
					}
				}
				
				_detailAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Gson fills these classes by matching field names to JSON keys, so the capitalised names must
	 * match the response.
	 */
	@SuppressWarnings("unused") private class ApiVinDetails {
		public String Status;
		public KeyValuePair Message;
		public ApiVehicle Vehicle;
	}
	
	@SuppressWarnings("unused") private class ApiVehicle {
		public KeyValuePair[] Items;
	}
	
	@SuppressWarnings("unused") private class KeyValuePair {
		public String Key;
		public String Value;
	}

}
