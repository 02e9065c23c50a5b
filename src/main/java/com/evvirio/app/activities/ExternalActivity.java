/*
 * Handles a deep-link URL by routing on its first path segment and passing the remaining segments
 * to a handler for "vehicle", "account" or "search", compared without regard to case. Each handler
 * places what the link describes into static SearchState fields and starts the screen that should
 * open. Every path through onCreate ends in finish, so this activity never stays on the back
 * stack. A link with no data or no path segments opens the splash screen instead, and an unknown
 * first segment opens nothing.
 */
package com.evvirio.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.evvirio.app.entities.Search;
import com.evvirio.app.entities.SearchResult;
import com.evvirio.app.state.AppState;
import com.evvirio.app.state.SearchState;

import java.util.ArrayList;
import java.util.List;

public class ExternalActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The flag is set before any checks, so even an unusable link marks the app as launched
		// externally.
		AppState.appLaunchedExternally = true;

		Uri data = this.getIntent().getData();
		
		if (data == null)
		{
			Toast.makeText(this, "There is no information in this url.", Toast.LENGTH_SHORT).show();
			
			startActivity(new Intent(this, SplashActivity.class));
			finish();
		}
		else
		{
			// The segments are copied into an ArrayList because Uri returns an unmodifiable list
			// and the handlers remove segments as they use them.
			List<String> params = new ArrayList<String>(data.getPathSegments());
			
			if (params.size() < 1)
			{
				startActivity(new Intent(this, SplashActivity.class));
				finish();
			}
			else
			{
				String controller = params.get(0);
				// remove(Object) drops the first equal element, which is the controller at index
				// 0.
				params.remove(controller);
				
				if (controller.toLowerCase().equals("vehicle"))
				{
					externalVehicle(params);
				}
				else if (controller.toLowerCase().equals("account"))
				{
					externalAccount(params);
				}
				else if (controller.toLowerCase().equals("search"))
				{
					externalSearch(params, data);
				}
				
				finish();
			}
		}
	}
	
	private void externalVehicle(List<String> params)
	{
		if (params.isEmpty()) return;
		String action = params.get(0);
		
		// For example, /vehicle/index/1FTEX15 strips "index" and passes ["1FTEX15"] on as the VIN.
		// Any other action is ignored.
		if (action.toLowerCase().equals("index"))
		{
			params.remove(0);
			externalVehicleDetail(params);
		}
	}
	
	private void externalVehicleDetail(List<String> params)
	{
		if (params.isEmpty()) return;
		String vin = params.get(0);
		
		// Only the VIN is filled in. It goes into the same SearchState field that
		// FavoritesActivity sets before opening VehicleDetailActivity.
		SearchResult result = new SearchResult();
		result.vin = vin;
		
		SearchState.currentlySelectedResult = result;
		
		Intent detailIntent = new Intent(this, VehicleDetailActivity.class);
		startActivity(detailIntent);
	}
	
	private void externalAccount(List<String> params)
	{
		if (params.isEmpty()) return;
		String action = params.get(0);
		params.remove(0);
		
		// /account/messages opens the inbox. Other account actions do nothing.
		if (action.toLowerCase().equals("messages"))
		{
			Intent action_intent = new Intent(this, InboxActivity.class);
			startActivity(action_intent);
		}
	}
	
	private void externalSearch(List<String> params, Uri data)
	{
		// A search link without a query string opens the empty search form instead of results.
		if (data.getQuery() == null || data.getQuery().isEmpty())
		{
			startActivity(new Intent(this, SearchActivity.class));
			finish();
		}
		else
		{
			fillSearchState(data);
			
			Intent results_intent = new Intent(this, ResultsActivity.class);
			startActivity(results_intent);
			
			finish();
		}
	}
	
	/**
	 * Each parameter is read in its own try block. A missing value makes equals or parseInt throw,
	 * and a malformed value makes parseInt throw, so that field keeps the default of the new
	 * Search while the other fields are still applied.
	 */
	private void fillSearchState(Uri data)
	{
		SearchState.currentSearch = new Search();
		Search s = SearchState.currentSearch;
		
		try
		{
			s.hasCommentsOnly = data.getQueryParameter("HasComment").equals("true");
		}
		catch (Exception ex) { /* ignore */ }
		
		try
		{
			s.hasImagesOnly = data.getQueryParameter("HasImage").equals("true");
		}
		catch (Exception ex) { /* ignore */ }
		
		s.zipCode = data.getQueryParameter("ZipCode");
		
		try
		{
			s.makeId = Integer.parseInt(data.getQueryParameter("MakeId"));
		}
		catch (Exception ex) { /* ignore */ }
		
		try
		{
			s.modelId = Integer.parseInt(data.getQueryParameter("ModelId"));
		}
		catch (Exception ex) { /* ignore */ }
		
		try
		{
			s.yardId = Integer.parseInt(data.getQueryParameter("LocationId"));
		}
		catch (Exception ex) { /* ignore */ }
	
		// For example, LocationId=12 without ZipCode gives useYardForLocation true and useLocation
		// true. With neither parameter, both flags are false.
		s.useYardForLocation = s.yardId > 0;
		s.useLocation = (s.zipCode != null && !s.zipCode.isEmpty()) || s.useYardForLocation;
		
		try
		{
			s.zipRadius =  Integer.parseInt(data.getQueryParameter("Distance"));
		}
		catch (Exception ex) { /* ignore */ }
		
		String yearRange = data.getQueryParameter("Year");
		
		if (yearRange != null && !yearRange.isEmpty())
		{
			// The limit of 2 keeps everything after the first dash together. "2001-2005" gives
			// start 2001 and end 2005. "2003" sets both to 2003. "2001-2005-2009" gives end
			// "2005-2009", which fails to parse and leaves yearEnd at its default.
			String[] years = yearRange.split("-", 2);
			
			if (years.length == 1)
			{
				try
				{
					s.yearStart = s.yearEnd = Integer.parseInt(years[0]);
				}
				catch (Exception ex) { /* ignore */ }
			}
			else
			{
				try
				{
					s.yearStart = Integer.parseInt(years[0]);
				}
				catch (Exception ex) { /* ignore */ }
				
				try
				{
					s.yearEnd = Integer.parseInt(years[1]);
				}
				catch (Exception ex) { /* ignore */ }
			}
		}
	}
}
