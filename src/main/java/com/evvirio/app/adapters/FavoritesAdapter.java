/*
 * Shows a list of SearchResult favorites, every row built from R.layout.result_item and filled by
 * SearchResultsAdapter.setUpResultView, so favorites look like search results.
 */
package com.evvirio.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.evvirio.app.R;
import com.evvirio.app.entities.SearchResult;

import java.util.ArrayList;

/**
 * Favorites drawn as result rows. add, clear and remove do not notify the list view; callers call
 * notifyDataSetChanged after changing the contents.
 */
public class FavoritesAdapter extends BaseAdapter {
	private Context _context;
	private ArrayList<SearchResult> _favorites;
	
	public FavoritesAdapter(Context context) {
	    _context = context;
		_favorites = new ArrayList<SearchResult>();
	}
	
	public void add(SearchResult favorite) {
		_favorites.add(favorite);
	}
	
	public void clear() {
		_favorites.clear();
	}
	
	/**
	 * Removes by index, not by object; an index outside 0..size-1 throws
	 * IndexOutOfBoundsException.
	 */
	public void remove(int position) {
		_favorites.remove(position);
	}
	
	@Override
	public int getCount() {
		return _favorites.size();
	}
	
	@Override
	public SearchResult getItem(int position) {
		return _favorites.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Ids come from the favorite itself, so an item keeps its id when rows before it are
		// removed.
		return _favorites.get(position).id;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Every row uses one layout, so any recycled view can be refilled as is.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.result_item, null);
		}
		
		SearchResultsAdapter.setUpResultView(_context, view, _favorites.get(position));
		
		return view;
	}
}
