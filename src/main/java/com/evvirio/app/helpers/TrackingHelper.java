/*
 * Static wrapper around the Google Analytics EasyTracker. setUpTracker binds a context and fetches
 * the tracker once; setDimensionsFor then fills custom dimensions 1 to 7 from a search or a
 * vehicle, and trackView sends a screen view and dispatches it at once. setUpTracker must run
 * before any other call, because _tracker is only assigned there and is used without a check.
 */
package com.evvirio.app.helpers;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.evvirio.app.entities.Search;
import com.evvirio.app.entities.SearchResult;
import com.evvirio.app.state.AppState;

public class TrackingHelper
{
	private static Context _context;
	private static Tracker _tracker;

	public static final int DIM_YEAR = 1;
	public static final int DIM_MAKE = 2;
	public static final int DIM_MODEL = 3;
	public static final int DIM_HAS_IMAGE = 4;
	public static final int DIM_SOURCE = 5;
	public static final int DIM_YARD = 6;
	public static final int DIM_HAS_COMMENTS = 7;

	private TrackingHelper() { }

	public static void setUpTracker()
	{
		setUpTracker(AppState.currentActivity);
	}

	public static void setUpTracker(Context context)
	{
		_context = context;
		EasyTracker.getInstance().setContext(_context);

		// The context is replaced on every call, but the tracker is fetched only the first time.
		if (_tracker == null)
			_tracker = EasyTracker.getTracker();
	}

	public static void setDimension(int index, int value) { setDimension(index, "" + value); }

	public static void setDimension(int index, String value)
	{
		_tracker.setCustomDimension(index, value);
	}

	/**
	 * A null search sets nothing, so the dimensions from the previous call stay in place.
	 */
	public static void setDimensionsFor(Search search)
	{
		if (search != null)
		{
			StringHelper sh = new StringHelper();

			// Only positive years are added, so an unset start or end is left out of the value
			// built with the "-" separator.
			if (search.yearStart > 0)
				sh.add(search.yearStart);

			if (search.yearEnd > 0)
				sh.add(search.yearEnd);

			String year = sh.buildList("-");

			setDimension(TrackingHelper.DIM_YEAR, year);
			setDimension(TrackingHelper.DIM_MAKE, search.makeId > 0 ? search.makeName : "");
			setDimension(TrackingHelper.DIM_MODEL, search.modelId > 0 ? search.modelName : "");
			setDimension(TrackingHelper.DIM_HAS_IMAGE, search.hasImagesOnly ? "True" : "False");
			setDimension(TrackingHelper.DIM_HAS_COMMENTS, search.hasCommentsOnly ? "True" : "False");
			setDimension(TrackingHelper.DIM_SOURCE, "Search");
			// The yard is reported only when location search is on and uses a yard rather than a
			// zip code.
			setDimension(TrackingHelper.DIM_YARD, (search.useLocation && search.useYardForLocation) ? search.yardName : "");
		}
	}

	public static void setDimensionsFor(SearchResult vehicle)
	{
		setDimension(TrackingHelper.DIM_YEAR, vehicle.year);
		setDimension(TrackingHelper.DIM_MAKE, vehicle.make);
		setDimension(TrackingHelper.DIM_MODEL, vehicle.model);
		setDimension(TrackingHelper.DIM_HAS_IMAGE, vehicle.hasImage ? "True" : "False");
		setDimension(TrackingHelper.DIM_SOURCE, "Detail");
		setDimension(TrackingHelper.DIM_YARD, vehicle.yard);
	}

	public static void trackView(String view)
	{
		_tracker.sendView(view);
		EasyTracker.getInstance().dispatch();
	}
}
