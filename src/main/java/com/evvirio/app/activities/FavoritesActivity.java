/*
 * Lists the logged-in user's favorite vehicles with thumbnails and lets the user open one or swipe
 * it away to delete it. On every resume, running tasks are disposed and refreshFavorites is
 * posted. It clears the adapter and starts GetFavoritesTask, whose handler fills the adapter and
 * starts one GetImageTask per result that has an image. Each image task stores its bitmap on its
 * SearchResult and redraws the list. Deletes go through ApiTask, and a failed delete reloads the
 * list. The _favoritesTask field acts as a guard so that only one load starts at a time.
 */
package com.evvirio.app.activities;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evvirio.app.R;
import com.evvirio.app.adapters.FavoritesAdapter;
import com.evvirio.app.entities.SearchResult;
import com.evvirio.app.helpers.IndicatorHelper;
import com.evvirio.app.helpers.Logger;
import com.evvirio.app.helpers.NetworkHelper;
import com.evvirio.app.helpers.TaskHelper;
import com.evvirio.app.helpers.TrackingHelper;
import com.evvirio.app.listeners.SwipeDismissListViewTouchListener;
import com.evvirio.app.state.SearchState;
import com.evvirio.app.state.UserState;
import com.evvirio.app.tasks.ApiTask;
import com.evvirio.app.tasks.ApiTask.ApiResponse;
import com.evvirio.app.tasks.ApiTask.RequestType;
import com.evvirio.app.tasks.GetFavoritesTask;
import com.evvirio.app.tasks.GetImageTask;

import java.util.ArrayList;

public class FavoritesActivity extends Row52Activity
	implements GetFavoritesTask.Handler, GetImageTask.Handler<SearchResult>, ApiTask.Handler
{
	/**
	 * This key is passed to ApiTask and matched in handleApiResponse to tell which request has
	 * answered.
	 */
	private static final int REMOVE_FAV_RESPONSE_CODE = 1;
	
	private ListView _favoritesList;
	private FavoritesAdapter _favoritesAdapter;
	private GetFavoritesTask _favoritesTask;
	/**
	 * Collects the tasks started here so they can be disposed together in onPause and onResume.
	 */
	private TaskHelper _taskHelper;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		TrackingHelper.trackView("Favorites");
		
		this.addHeader(R.layout.header_titled);

		this.setContentView(R.layout.favorites_screen);
		_taskHelper = new TaskHelper();
		
		// finish inside onCreate skips onStart and onResume, so refreshFavorites never runs with
		// the adapter left null.
		if (!NetworkHelper.isConnected())
		{
			NetworkHelper.showMessageNetworkRequiredFor("viewing your favorites");
			this.finish();
		}
		else
		{
			((TextView)findViewById(R.id.headerTitle)).setText("Favorites");
			
			_favoritesAdapter = new FavoritesAdapter(this);
			_favoritesList = this.findViewById(R.id.favorites);
			_favoritesList.setAdapter(_favoritesAdapter);
			
			// Swipe-to-delete is only set up on API 12 and later. Older devices get the list
			// without it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
			{
				setSwipeDismiss(_favoritesList);
			}
			
			final Context activity = this;
			_favoritesList.setOnItemClickListener(new OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					// Clicks on positions beyond the adapter's items are ignored.
					if (position < _favoritesAdapter.getCount())
					{
						SearchResult result = _favoritesAdapter.getItem(position);
						SearchState.currentlySelectedResult = result;
						startActivity(new Intent(activity, VehicleDetailActivity.class));
					}
				}
			});
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	private void setSwipeDismiss(ListView listView)
	{
		final Context activity = this;
		SwipeDismissListViewTouchListener swipeDismissTouchListener = new SwipeDismissListViewTouchListener(listView, new SwipeDismissListViewTouchListener.DismissCallbacks()
		{
			@Override
			public boolean canDismiss(int position)
			{
				// Every row may be swiped away. The confirmation dialog decides whether the delete
				// actually happens.
				return true;
			}

			@Override
			public void onDismiss(ListView listView, final int[] reverseSortedPositions)
			{
				new AlertDialog.Builder(activity)
				.setTitle("Delete Favorite")
				.setMessage("Are you sure you want to delete this favorite?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int which)
					{
						if (reverseSortedPositions.length != 0)
						{
							
							// Only the first of the dismissed positions is handled. Because the
							// array is sorted in reverse, that is the highest one, which is the
							// only one after a single swipe.
							int position = reverseSortedPositions[0];
							SearchResult favorite = _favoritesAdapter.getItem(position);
							
							if (favorite != null)
							{
								// The server delete starts, and the row is removed locally without
								// waiting for it. On failure, handleApiResponse reloads the list,
								// which brings the row back. Offline or logged out, no delete
								// starts and the row stays.
								removeFromFavorites(favorite.id);
								
								if (NetworkHelper.isConnected() && UserState.isLoggedIn)
								{
									_favoritesAdapter.remove(position);
									_favoritesAdapter.notifyDataSetChanged();
								}
							}
						}
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int which)
					{
						// no-op
					}
				})
				.show();
			}
		});
		
		listView.setOnTouchListener(swipeDismissTouchListener);
		listView.setOnScrollListener(swipeDismissTouchListener.makeScrollListener());
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		_taskHelper.dispose();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Clearing the guard lets the posted refresh start a new load after the older tasks have
		// been disposed.
		_favoritesTask = null;
		_taskHelper.dispose();
		
		if (!UserState.isLoggedIn)
		{
			finish();
		}
		else
		{
			// post defers the load to a later UI message, after onResume has returned.
			findViewById(android.R.id.content).post(new Runnable() {
				
				@Override
				public void run() {
					refreshFavorites();
				}
			});
		}
	}
	
	private void refreshFavorites()
	{
		// The guard is reset only in onResume and after a non-empty successful load. After a
		// failed or empty load, later calls such as the one from handleApiResponse start nothing
		// until the next resume.
		if (_favoritesTask == null)
		{
			IndicatorHelper.showIndicator();
			_favoritesAdapter.clear();
			
			_favoritesTask = new GetFavoritesTask(this);
			_favoritesTask.execute();
			
			_taskHelper.add(_favoritesTask);
		}
	}
	
	@Override
	public void handleFavoritesUpdate(GetFavoritesTask.Response response)
	{
		IndicatorHelper.hideIndicator();
		
		if (!response.success)
		{
			Toast.makeText(this, "Could not retrieve favorites.", Toast.LENGTH_SHORT).show();
		}
		else
		{
			if (response.favoritesCount >= 1)
			{
				// Clearing the guard here lets a failed delete trigger a reload.
				_favoritesTask = null;
				startImageDownloadTasks(response.results);
				
				for (SearchResult favorite: response.results)
				{
					_favoritesAdapter.add(favorite);
				}
				
				_favoritesAdapter.notifyDataSetChanged();
			}
			else
			{
				// The guard stays set in this branch, so the empty list is not reloaded until the
				// next resume.
				Toast.makeText(this, "You have no saved favorites.", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	private void startImageDownloadTasks(ArrayList<SearchResult> searchResults)
	{
		for(SearchResult result: searchResults)
		{
			if (result.hasImage)
			{
				// The image URL is the base URL, the size suffix and the extension joined in that
				// order.
				String imagePath = result.imageUrl + result.size2 + result.extension;
				GetImageTask<SearchResult> downloadTask = new GetImageTask<SearchResult>(this, imagePath, result);

				downloadTask.execute();
				_taskHelper.add(downloadTask);
			}
		}
	}
	
	@Override
	public void onBitmapDownloadComplete(Bitmap bitmap, SearchResult extra)
	{
		// The bitmap is stored on the SearchResult that the adapter holds, and the notify call
		// makes the rows rebind so the adapter can read it.
		extra.bitmap = bitmap;
		_favoritesAdapter.notifyDataSetChanged();
	}
	
	private void removeFromFavorites(int vehicleId)
	{
		// The checks run in order: offline shows a message, logged out opens the login screen, and
		// only then is the request sent. The swipe handler repeats the first two checks to decide
		// whether to drop the row.
		if (!NetworkHelper.isConnected())
		{
			NetworkHelper.showMessageNetworkRequiredFor("removing favorites");
		}
		else if (!UserState.isLoggedIn)
		{
			startActivity(new Intent(this, LoginActivity.class));
		}
		else
		{
			IndicatorHelper.showIndicator();
			
			// The vehicle ID is appended to the remove path, and the request is sent as a POST.
			ApiTask removeFavoriteTask = new ApiTask(this, REMOVE_FAV_RESPONSE_CODE, NetworkHelper.API_URL_REMOVE_FAVORITE + vehicleId, true);
			removeFavoriteTask.setRequestType(RequestType.POST);
			removeFavoriteTask.execute();
		}
	}

	@Override
	public void handleApiResponse(int key, ApiResponse response)
	{
		IndicatorHelper.hideIndicator();
		
		switch (key)
		{
			case REMOVE_FAV_RESPONSE_CODE:
				
				// A successful delete needs no action because the row is already gone. A failure
				// shows a toast, logs the status, and reloads to restore the row.
				if (!response.success)
				{
					Toast.makeText(this, "There was a problem trying to remove this favorite.", Toast.LENGTH_SHORT).show();
					Logger.d("FavoritesActivity.handleApiResponse", "" + response.responseCode + ": " + response.message);
					refreshFavorites();
				}
				
				break;
			default:
				// Any other key just reloads the list.
				refreshFavorites();
		}
	}
}
