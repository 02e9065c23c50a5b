/*
 * Backs an endlessly scrolling result list: pages of search results are fetched one at a time
 * through SearchTask and appended to _results, with one extra loading row at the end while more
 * pages remain. Drawing that loading row calls getNextResultSet, so scrolling to the bottom asks
 * for the next page, and a non-null _searchTask keeps a second request from starting. Each
 * response updates _page and _moreResultsAvailable and reports to the ResultsUpdateHandler;
 * thumbnails are then downloaded per result with GetImageTask and stored on the result itself,
 * each finished download redrawing the list.
 */
package com.evvirio.app.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvirio.app.R;
import com.evvirio.app.entities.SearchResult;
import com.evvirio.app.helpers.Logger;
import com.evvirio.app.helpers.StringHelper;
import com.evvirio.app.helpers.TaskHelper;
import com.evvirio.app.tasks.GetImageTask;
import com.evvirio.app.tasks.SearchTask;

import java.util.ArrayList;

public class SearchResultsAdapter extends BaseAdapter implements SearchTask.Handler, GetImageTask.Handler<SearchResult> {
	public interface ResultsUpdateHandler {
		void errorRetrievingResults();
		void resultsFound(int resultCount);
		void noResultsFound();
	}
	
	private Context _context;
	private ResultsUpdateHandler _handler;
	private ArrayList<SearchResult> _results;
	private boolean _moreResultsAvailable;
	private int _page;
	private TaskHelper _taskHelper;
	private SearchTask _searchTask;
	
	/**
	 * One shared instance, built once in the constructor and returned for every loading row.
	 */
	private View _loadingResultsView;
	
	public SearchResultsAdapter(Context context, ResultsUpdateHandler handler) {
	    _context = context;
		_handler = handler;
		_results = new ArrayList<SearchResult>();
		_moreResultsAvailable = true;
		_page = 0;
		
		_taskHelper = new TaskHelper();
		
		LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _loadingResultsView = inflater.inflate(R.layout.loadingresults_item, null);
        
		// The first page is requested as soon as the adapter exists.
		getNextResultSet();
	}
	
	public void getNextResultSet() {
		if (_searchTask == null) {
			// _page is raised before the request, so the first call asks for page 1.
			_searchTask = new SearchTask(this, ++_page);
		    _searchTask.execute();
		    
		    _taskHelper.add(_searchTask);
		}
	}
	
	@Override
	public void handleSearchResults(SearchTask.Response response) {
		_searchTask = null;
		
		if (!response.success) {
			// The page is asked for again on the next draw of the loading row.
			_page--;
			_handler.errorRetrievingResults();
			
			Logger.d("Failed to retrieve search results: " + response.errorMessage);
		}
		else {				
			if (response.totalResults < 1) {
				_handler.noResultsFound();

				// With no results the loading row is dropped, so the list stops asking for pages.
				_moreResultsAvailable = false;
                
                notifyDataSetChanged();
			}
			else {							
				// More remain while the returned page is before the last, e.g. page 2 of 3 keeps
				// the loading row and page 3 of 3 removes it.
				_moreResultsAvailable = response.currentPage < response.totalPages;
				// Taken from the response so the next request continues after the page actually
				// returned.
				_page = response.currentPage;
               
				for (SearchResult result : response.results) {
	                _results.add(result);
	            }
               
				_handler.resultsFound(response.totalResults);
				
				notifyDataSetChanged();
				
				startImageDownloadTasks(response.results);
			}
		}
	}
	
	@Override
	public int getCount() {
		int resultCount = _results.size();
		
		if (_moreResultsAvailable) {
        	// The extra position is the loading row; with 10 results and more pages, getCount is
        	// 11 and position 10 draws _loadingResultsView.
        	resultCount++;
        }
		
		return resultCount;
	}
	
	@Override
	public SearchResult getItem(int index) {
		return (index >= _results.size()) ? null : _results.get(index);
	}
	
	@Override
	public long getItemId(int index) {
		return (index >= _results.size()) ? 0 : _results.get(index).id;
	}

	@Override
	public boolean isEnabled(int index) {
		// The loading row cannot be selected.
		return (index < _results.size());
	}
	
	@Override
	public View getView(int index, View view, ViewGroup parent) {
		if (index >= _results.size()) {
			getNextResultSet();
			view = _loadingResultsView;
		}
		else {
			view = recycleOrCreateView(view);
				
			SearchResult result = _results.get(index);
				
			if (result == null) {
				view = null;
			}
			else {
				setUpResultView(_context, view, result);
			}
		}
		
		return view;
	}
	
	private View recycleOrCreateView(View view) {		
		// The shared loading view must never be refilled as a result row, so it is treated like no
		// view and a fresh result_item is inflated.
		if (view == _loadingResultsView || view == null) {	
			LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.result_item, null);
		}
		
		return view;
	}
	
	static void setUpResultView(Context context, View view, SearchResult result) {
		TextView vehicleNameText = view.findViewById(R.id.vehicleName);
		TextView locationNameText = view.findViewById(R.id.vehicleLocationName);
		TextView rowNumberText = view.findViewById(R.id.vehicleRowNumber);
		TextView dateAddedText = view.findViewById(R.id.vehicleDateAdded);
		
		String vehicleName = new StringHelper()
			.add(result.year)
			.add(result.make)
			.add(result.model)
			.buildList(" ");
		
		vehicleNameText.setText(vehicleName);
		
		locationNameText.setText(result.yard);
		
		rowNumberText.setText("Row " + result.row);
		
		dateAddedText.setText(result.dateAdded);
		
		ImageView thumbImage = view.findViewById(R.id.vehicleThumb);
		
		// No image gives the coming-soon picture, an image not yet downloaded gives the loading
		// picture, and a downloaded bitmap is shown as is.
		if (!result.hasImage) {
			Bitmap comingSoonBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.thumb_comingsoon);
			thumbImage.setImageBitmap(comingSoonBitmap);
		}
		else if (result.bitmap == null) {
			Bitmap loadingBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.thumb_loading);
			thumbImage.setImageBitmap(loadingBitmap);
		}
		else {
			thumbImage.setImageBitmap(result.bitmap);
		}
	}
	
	private void startImageDownloadTasks(ArrayList<SearchResult> searchResults) {		
		for (SearchResult result : searchResults) {
			if (result.hasImage) {
				// The URL is the image base, the size2 part and the extension joined with no
				// separator.
				String imagePath = result.imageUrl + result.size2 + result.extension;
            	GetImageTask<SearchResult> downloadTask = new GetImageTask<SearchResult>(this, imagePath, result);
    			downloadTask.execute();
			}
        }
	}

	@Override
	public void onBitmapDownloadComplete(Bitmap bitmap, SearchResult extra) {
		extra.bitmap = bitmap;
		// Redrawing makes the row, if visible, rebind and swap its loading picture for the bitmap.
		notifyDataSetChanged();
	}
	
	public void dispose() {
		_taskHelper.dispose();
		// A page cancelled here never reports back; the next draw of the loading row asks for it
		// again.
		if (_searchTask != null) {
			_searchTask = null;
			_page--;
		}
	}
}
