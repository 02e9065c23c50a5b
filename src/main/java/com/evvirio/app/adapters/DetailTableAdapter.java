/*
 * Builds a list of label and value rows where each row can use its own layout. add appends rows
 * and getView draws them in order, inflating a row's layout only when the recycled view came from
 * a different one.
 */
package com.evvirio.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evvirio.app.R;

import java.util.ArrayList;

/**
 * Label and value rows, each drawn with the layout given to add; that layout must hold the
 * TextViews detailLabel and detailData. add and clear do not notify the list view.
 */
public class DetailTableAdapter extends BaseAdapter {
	private Context _context;
	private ArrayList<DetailRow> _rows;
	
	public DetailTableAdapter(Context context) {
	    _context = context;
		_rows = new ArrayList<DetailRow>();
	}
	
	/**
	 * Duplicates are kept, and rows show in the order they were added.
	 */
	public void add(String key, String value, int rowLayoutId) {
		DetailRow row = new DetailRow();
		row.key = key;
		row.value = value;
		row.layoutId = rowLayoutId;
		_rows.add(row);
	}
	
	public void clear() {
		_rows.clear();
	}
	
	@Override
	public int getCount() {
		return _rows.size();
	}
	
	@Override
	public Object getItem(int position) {
		return _rows.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change meaning after clear.
		return position;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		DetailRow row = _rows.get(position);
		
		// The tag holds the layout a view was inflated from, so a recycled view is reused only
		// for a row of the same layout.
		if (view == null || !view.getTag().equals(row.layoutId)) {
			LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(row.layoutId, null);
            // The int is boxed to an Integer, which is why the equals check above matches a later
            // row with the same layout id.
            view.setTag(row.layoutId);
		}
		
		((TextView) view.findViewById(R.id.detailLabel)).setText(row.key);
		((TextView) view.findViewById(R.id.detailData)).setText(row.value);
		
		return view;
	}
	
	private class DetailRow {
		public String key;
		public String value;
		public int layoutId;
	}
}
