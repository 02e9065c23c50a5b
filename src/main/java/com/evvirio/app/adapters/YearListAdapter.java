/*
 * Supplies a spinner with a placeholder entry followed by every year from the current one down to
 * 1954, newest first; each item's text is its name and its id is the year number, so the
 * placeholder's id is the caller's defaultYear.
 */
package com.evvirio.app.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class YearListAdapter extends ArrayAdapter {
	private ArrayList<VehicleYear> _years;
	private VehicleYear _noYear;
	
	public YearListAdapter(Context context, int textViewResourceId, int defaultYear, String defaultName) {
		super(context, textViewResourceId);
		
		this.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);		
		
		_noYear = new VehicleYear();
		_noYear.name = defaultName;
		_noYear.year = defaultYear;
		
		_years = new ArrayList<VehicleYear>();
		_years.add(0, _noYear);	
		
		DateFormat df = new SimpleDateFormat("yyyy");
		int thisYear = Integer.parseInt(df.format(new Date()));
		
		// The range is inclusive at both ends, so the list holds thisYear - 1954 + 2 entries
		// counting the placeholder.
		for (int i = thisYear; i >= 1954; i--) {
			VehicleYear year = new VehicleYear();
			year.name = "" + i;
			year.year = i;
			_years.add(year);
		}
	}
	
	@Override
	public int getCount() {
		return _years.size();
	}
	
	@Override
	public String getItem(int position) {
		return _years.get(position).name;
	}
	
	@Override
	public long getItemId(int position) {
		return _years.get(position).year;
	}
	
	private class VehicleYear {
		public String name;
		public int year;
	}
}
