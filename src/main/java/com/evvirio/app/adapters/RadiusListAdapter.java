/*
 * Feeds a spinner of search radii and tells a listener when the shown radius changes. Radii come
 * from a string array read in the constructor; getItem turns them into labels, and getView reports
 * the selected row's radius when it differs from the last one reported.
 */
package com.evvirio.app.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.evvirio.app.R;
import com.evvirio.app.helpers.SettingsHelper;

import java.util.ArrayList;

/**
 * Spinner of search radii in miles: position 0 is a placeholder with radius 0 named "Radius",
 * followed by the radii of R.array.search_radii.
 */
public class RadiusListAdapter extends ArrayAdapter {
	public interface ChangeListener {
		void onRadiusSelected(int radius);
	}
	
	private ArrayList<Integer> _radii;
	private ChangeListener _changeListener;
	/**
	 * Starts at 0, the placeholder's radius, so the placeholder shown first is not reported.
	 */
	private int _shownRadius;
	
	public RadiusListAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		
		this.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		_radii = new ArrayList<Integer>();
		// Index 0 is held for the placeholder, so array entry i sits at position i + 1.
		_radii.add(0);
		
		for (String radius : SettingsHelper.get(R.array.search_radii, new String[0])) {
			// Each entry must be an integer string; anything else throws NumberFormatException.
			_radii.add(Integer.parseInt(radius));
		}
	}
	
	@Override
	public int getCount() {
		return _radii.size();
	}
	
	@Override
	public String getItem(int position) {
		// E.g. 25 is shown as "25 Miles".
		return (position == 0) ? "Radius" : _radii.get(position) + " Miles";
	}
	
	@Override
	public long getItemId(int position) {
		// Item ids are radii, so the placeholder gives 0.
		return _radii.get(position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// ArrayAdapter takes the row's text from getItem.
		View result = super.getView(position, convertView, parent);
		
		// As in MakeListAdapter, only the selected row counts, and only when its radius differs
		// from the one shown before.
		int radius = _radii.get(position);
		
		if (_changeListener != null && position == ((AdapterView) parent).getSelectedItemPosition() && radius != _shownRadius) {
			_shownRadius = radius;
			_changeListener.onRadiusSelected(radius);
		}
		
		return result;
	}
	
	/**
	 * Setting a listener reports nothing by itself.
	 */
	public void setChangeListener(ChangeListener listener) {
		_changeListener = listener;
	}
}
