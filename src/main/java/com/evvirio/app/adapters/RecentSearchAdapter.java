/*
 * Feeds a list view with one row per entry of the shared SearchState.recentSearches list, turning
 * each saved search into a summary row. getView reuses a passed-in row or inflates
 * recentsearch_item, then fills it: year, make and model each get their own text view, hidden when
 * unset, and an info line collects the location and image/comment filters. Rows read the shared
 * list at draw time, so callers must notify the adapter after changing it.
 */
package com.evvirio.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evvirio.app.R;
import com.evvirio.app.entities.Search;
import com.evvirio.app.helpers.StringHelper;
import com.evvirio.app.state.SearchState;

public class RecentSearchAdapter extends BaseAdapter {	
	private Context _context;
	
	public RecentSearchAdapter(Context context) {
	    _context = context;
	}
		
	@Override
	public int getCount() {
		// A null list counts as empty, so the view draws no rows rather than failing.
		return (SearchState.recentSearches == null) ? 0 : SearchState.recentSearches.size();
	}
	
	@Override
	public Search getItem(int position) {
		return SearchState.recentSearches.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		view = recycleOrCreateView(view);
		Search search = SearchState.recentSearches.get(position);
		
		if (search == null) {
			view = null;
		}
		else {			
			setUpRecentSearchView(view, search);
		}
		
		return view;
	}
	
	/**
	 * Inflates only when the list offers no row to recycle; a recycled row keeps its old text
	 * until setUpRecentSearchView overwrites or hides every field.
	 */
	private View recycleOrCreateView(View view) {
		if (view == null) {	
			LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.recentsearch_item, null);
		}
		
		return view;
	}
	
	private void setUpRecentSearchView(View view, Search search) {
		TextView yearText = view.findViewById(R.id.recentSearchYear);
		TextView makeText = view.findViewById(R.id.recentSearchMake);
		TextView modelText = view.findViewById(R.id.recentSearchModel);
		
		TextView infoText = view.findViewById(R.id.recentSearchInfo);
		
		// Cleared when any of year, make or model is set; only when none is set does the info line
		// start with "All Vehicles".
		boolean allVehicles = true;
		StringHelper sh;
		
		sh = new StringHelper();
		// Zero or negative years count as unset, so with only yearEnd positive just that one value
		// is passed to buildList.
		if (search.yearStart > 0) sh.add(search.yearStart);
		if (search.yearEnd > 0) sh.add(search.yearEnd);
		String year = sh.buildList("-");
		
		if (!year.equals("")) {
			allVehicles = false;
			yearText.setText(year);
			yearText.setVisibility(View.VISIBLE);
		}
		else {
			yearText.setVisibility(View.GONE);
		}
		
		if (search.makeId > 0) {
			allVehicles = false;
			makeText.setText(search.makeName);
			makeText.setVisibility(View.VISIBLE);
		}
		else {
			makeText.setVisibility(View.GONE);
		}
		
		if (search.modelId > 0) {
			allVehicles = false;
			modelText.setText(search.modelName);
			modelText.setVisibility(View.VISIBLE);
		}
		else {
			modelText.setVisibility(View.GONE);
		}
						
		sh = new StringHelper();
		if (allVehicles) sh.add("All Vehicles");
		
		// The location phrase is the yard name when a yard was chosen, else the radius and zip
		// code, e.g. radius 25 and zip 12345 give "25mi from 12345".
		if (search.useLocation) {
			if (search.useYardForLocation) {
				sh.add("at " + search.yardName);
			}
			else {
				sh.add(search.zipRadius + "mi from " + search.zipCode);
			}
		}
		
		if (search.hasImagesOnly && search.hasCommentsOnly) {
			sh.add("w/ Images & Comments");
		}
		else if (search.hasImagesOnly) {
			sh.add("w/ Images");
		}
		else if (search.hasCommentsOnly) {
			sh.add("w/ Comments");
		}
		
		String info = sh.buildList(" ");
		
		if (!info.equals("")) {
			infoText.setText(info);
			infoText.setVisibility(View.VISIBLE);
		}
		else {
			infoText.setVisibility(View.GONE);
		}		
	}
}
