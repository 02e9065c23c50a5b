/*
 * Holds the current search filters and a list of recent searches in static fields, persisted
 * through SettingsHelper. restoreFromSettings rebuilds the filters from stored values and the list
 * from stored JSON. saveCurrentSearch moves a copy of the current search to the front of that list
 * and writes the list back. clearRecentSearches empties both the list and its stored JSON.
 */
package com.evvirio.app.state;

import com.evvirio.app.R;
import com.evvirio.app.entities.Search;
import com.evvirio.app.entities.SearchResult;
import com.evvirio.app.helpers.JsonHelper;
import com.evvirio.app.helpers.SettingsHelper;

import java.util.ArrayList;

public class SearchState
{
	public static Search currentSearch;
	public static ArrayList<Search> recentSearches;
	public static SearchResult currentlySelectedResult;
	public static String currentlySelectedTitle;

	private SearchState() { }

	public static void restoreFromSettings()
	{
		// Year, make and model are not restored here. useYardForLocation defaults to true; the
		// other settings default to false, 0 or empty.
		currentSearch = new Search();
		currentSearch.hasImagesOnly = SettingsHelper.get(R.string.stored_has_images, false);
		currentSearch.hasCommentsOnly = SettingsHelper.get(R.string.stored_has_comments, false);
		currentSearch.useLocation = SettingsHelper.get(R.string.stored_use_location, false);
		currentSearch.useYardForLocation = SettingsHelper.get(R.string.stored_use_yard_for_location, true);
		currentSearch.yardId = SettingsHelper.get(R.string.stored_yard_id, 0);
		currentSearch.yardName = SettingsHelper.get(R.string.stored_yard_name, "");
		currentSearch.zipRadius = SettingsHelper.get(R.string.stored_radius, 0);
		currentSearch.zipCode = SettingsHelper.get(R.string.stored_zip_code, "");

		JsonHelper<Search> jsonHelper = new JsonHelper<Search>();
		String recentJson = SettingsHelper.get(R.string.stored_recent_searches, "");
		recentSearches = jsonHelper.fromJsonArray(recentJson, Search.class);
	}

	public static void saveCurrentSearch()
	{
		if (currentSearch != null)
		{
			// Copy this for other uses
			// Don't maintain a reference
			Search search = currentSearch.clone();

			// recentSearches must already hold a list, as restoreFromSettings or
			// clearRecentSearches assigns. Location details count only when useLocation is on, and
			// then either yardId or zipCode plus zipRadius, depending on useYardForLocation.
			for (Search recentSearch : recentSearches)
			{
				boolean areEqual = true;

				if (recentSearch.yearStart != search.yearStart) areEqual = false;
				else if (recentSearch.yearEnd != search.yearEnd) areEqual = false;
				else if (recentSearch.makeId != search.makeId) areEqual = false;
				else if (recentSearch.modelId != search.modelId) areEqual = false;
				else if (recentSearch.hasImagesOnly != search.hasImagesOnly) areEqual = false;
				else if (recentSearch.hasCommentsOnly != search.hasCommentsOnly) areEqual = false;
				else if (recentSearch.useLocation != search.useLocation) areEqual = false;
				else if (recentSearch.useLocation)
				{
					// Is it using a specific yard or zip code?  If so, confirm they're equal
					if (recentSearch.useYardForLocation != search.useYardForLocation) areEqual = false;
					else if (recentSearch.useYardForLocation)
					{
						// Confirm they're equal
						if (recentSearch.yardId != search.yardId) areEqual = false;
					}
					else
					{
						// Confirm they're equal
						if (!recentSearch.zipCode.equals(search.zipCode)) areEqual = false;
						else if (recentSearch.zipRadius != search.zipRadius) areEqual = false;
					}
				}

				// If equal, remove it from the list
				// We'll re-insert the new one in a moment
				if (areEqual)
				{
					// Breaking right after the removal stops the for-each before its iterator
					// advances, which would otherwise throw ConcurrentModificationException.
					recentSearches.remove(recentSearch);
					break;
				}
			}

			recentSearches.add(0, search);

			// At most one entry is added per call. Ten stored searches plus a new unique one give
			// eleven, and the oldest, at the end, is dropped.
			if (recentSearches.size() > 10)
				recentSearches.remove(recentSearches.size() - 1);

			JsonHelper<Search> jsonHelper = new JsonHelper<Search>();
			SettingsHelper.set(R.string.stored_recent_searches, jsonHelper.toJsonArray(recentSearches));
		}
	}

	public static void clearRecentSearches()
	{
		recentSearches = new ArrayList<Search>();
		SettingsHelper.set(R.string.stored_recent_searches, "");
	}
}
