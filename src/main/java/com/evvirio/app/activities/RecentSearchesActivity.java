/*
 * Lists the user's recent searches. Tapping one makes it the current search, saves it, opens the
 * results screen and closes this screen. The "clear recent" link is shown only while
 * SearchState.recentSearches is non-empty, and is rechecked on each resume and after clearing.
 */
package com.evvirio.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvirio.app.R;
import com.evvirio.app.adapters.RecentSearchAdapter;
import com.evvirio.app.entities.Search;
import com.evvirio.app.state.SearchState;

public class RecentSearchesActivity extends Row52Activity 
{
	/* Members */
	private RecentSearchAdapter _recentSearchAdapter;
	
	/* Overrides */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		addHeader(R.layout.header_titled);
		setContentView(R.layout.recentsearches_screen);
		
		TextView title = findViewById(R.id.headerTitle);
		title.setText("Recent Searches");
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		
		// The adapter is built on the first resume only; later resumes just notify it so the list
		// redraws when returning to this screen.
		if (_recentSearchAdapter == null) 	
			createAdapter();
		else
			_recentSearchAdapter.notifyDataSetChanged();
		
		refreshClearRecentLink();
	}
	
    private void createAdapter() 
    {
		ListView recentSearchList = findViewById(R.id.recentSearchList);

		final Row52Activity activity = this;

		recentSearchList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> l, View v, int position, long id) 
			{
				// The item comes from the list's own adapter and is cast to Search; a null item is
				// ignored.
				Search search = (Search) l.getAdapter().getItem(position);

				if (search != null) 
				{
					SearchState.currentSearch = search;
					SearchState.saveCurrentSearch();
					
					activity.startActivity(new Intent(activity, ResultsActivity.class));
					// This screen finishes after opening the results, so back from the results
					// does not return here.
					activity.finish();
				}
			}
		});
	
		_recentSearchAdapter = new RecentSearchAdapter(this);
		recentSearchList.setAdapter(_recentSearchAdapter);
	}

	/* Event Handlers */
	public void clearRecentSearches(View v) 
	{
		SearchState.clearRecentSearches();
		// The adapter is notified after the shared list is cleared so the rows disappear at once.
		_recentSearchAdapter.notifyDataSetChanged();
		refreshClearRecentLink();
	}

	/* Private Methods */
    private void refreshClearRecentLink() 
    {
		TextView clearRecentLink = findViewById(R.id.clearRecentLink);
		// INVISIBLE hides the link but keeps its layout space, so nearby views do not shift when
		// the list empties.
		clearRecentLink.setVisibility(SearchState.recentSearches.size() > 0 ? View.VISIBLE : View.INVISIBLE);
    }
}
