/*
 * Shows the results of SearchState.currentSearch through a SearchResultsAdapter, which reports
 * back through the ResultsUpdateHandler callbacks: no results, a total count, or an error. Tapping
 * a row stores it in SearchState.currentlySelectedResult and opens the vehicle detail screen;
 * later screens read that field. The adapter is disposed in onStop.
 */
package com.evvirio.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evvirio.app.R;
import com.evvirio.app.adapters.SearchResultsAdapter;
import com.evvirio.app.entities.SearchResult;
import com.evvirio.app.helpers.NetworkHelper;
import com.evvirio.app.helpers.StringHelper;
import com.evvirio.app.helpers.TrackingHelper;
import com.evvirio.app.state.SearchState;

public class ResultsActivity extends Row52Activity implements SearchResultsAdapter.ResultsUpdateHandler {
	/* Members */
	private final Context _context = this;
	private SearchResultsAdapter _resultsAdapter;
	private ListView _resultsList;

	/* Overrides */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		TrackingHelper.setDimensionsFor(SearchState.currentSearch);
		TrackingHelper.trackView("Search Results");
		
		addHeader(R.layout.header_titled);
		
		
		setContentView(R.layout.results_screen);
		setTitle();
		
		_resultsList = findViewById(R.id.searchResults);
		_resultsAdapter = new SearchResultsAdapter(this, this);

		_resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// Clicks at positions at or past the adapter's count are ignored, so only real
				// result rows are opened.
				if(position < _resultsAdapter.getCount())
				{
					SearchResult result = _resultsAdapter.getItem(position);
					SearchState.currentlySelectedResult = result;
					
					startActivity(new Intent(_context, VehicleDetailActivity.class));
				}
			}
		});
		
		_resultsList.setAdapter(_resultsAdapter);
	}

	private void setTitle()
	{
		TextView title = findViewById(R.id.headerTitle);
		title.setText("Results");
	}
	
	/* Events */
	@Override
	public void noResultsFound() 
	{
		TextView noResultsFoundText = findViewById(R.id.noResultsFoundText);
		// LinkMovementMethod makes any links in the no-results text respond to taps.
		noResultsFoundText.setMovementMethod(LinkMovementMethod.getInstance());
		noResultsFoundText.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void resultsFound(int totalResults) 
	{
		TextView title = findViewById(R.id.headerTitle);
		// For example, a total of 1234 is turned into a string by StringHelper and shown as that
		// string followed by " Results".
		String resultCount = StringHelper.format(totalResults);

		title.setText(resultCount + " Results");
	}
	
	@Override
	public void errorRetrievingResults() 
	{
		// When offline, results that were already loaded are kept and the screen closes only if
		// none were loaded. Any error while online always closes the screen after the toast.
		if(!NetworkHelper.isConnected())
		{
			NetworkHelper.showMessageNetworkRequiredFor("searching");
			if(_resultsAdapter.getCount() < 1)
				finish();
		}
		else
		{
			Toast.makeText(this, "There was a problem while trying to retrieve search results.", Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		// The adapter is disposed in onStop, so its work ends whenever the screen is no longer
		// visible.
		_resultsAdapter.dispose();
	}
}
