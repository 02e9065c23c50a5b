/*
 * Feeds a spinner of vehicle makes and tells a listener when the shown make changes. The list is
 * built once in the constructor, and ArrayAdapter draws each row from getItem. getView doubles as
 * the change detector, comparing the selected row's make id with the one last reported.
 */
package com.evvirio.app.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.evvirio.app.R;
import com.evvirio.app.entities.VehicleMake;
import com.evvirio.app.helpers.SettingsHelper;

import java.util.ArrayList;

/**
 * Spinner of makes: position 0 holds the caller's default entry, followed by the makes of
 * R.array.vehicle_makes with the ids at the same index of R.array.vehicle_make_ids.
 */
public class MakeListAdapter extends ArrayAdapter {
	public interface ChangeListener {
		void onVehicleMakeSelected(int makeId, String makeName);
	}
	
	private ArrayList<VehicleMake> _makes;
	private ChangeListener _changeListener;
	/**
	 * Starts at defaultId, so the default entry being shown first is not reported.
	 */
	private int _shownMakeId;
	
	public MakeListAdapter(Context context, int textViewResourceId, int defaultId, String defaultName) {
		super(context, textViewResourceId);
		
		this.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		VehicleMake noMake = new VehicleMake();
		noMake.makeId = defaultId;
		noMake.makeName = defaultName;
		_shownMakeId = defaultId;
		
		_makes = new ArrayList<VehicleMake>();
		_makes.add(noMake);
		
		// Names and ids are parallel arrays: ids[i] is the id of names[i]. ids needs at least as
		// many entries as names, and each must be an integer, or the loop throws.
		String[] names = SettingsHelper.get(R.array.vehicle_makes, new String[0]);
		String[] ids = SettingsHelper.get(R.array.vehicle_make_ids, new String[0]);
		
		for (int i = 0; i < names.length; i++) {
			VehicleMake make = new VehicleMake();
			make.makeId = Integer.parseInt(ids[i]);
			make.makeName = names[i];
			_makes.add(make);
		}
	}
	
	@Override
	public int getCount() {
		return _makes.size();
	}
	
	@Override
	public String getItem(int position) {
		return _makes.get(position).makeName;
	}
	
	@Override
	public long getItemId(int position) {
		// Item ids are makeIds; the default entry's id is defaultId.
		return _makes.get(position).makeId;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// ArrayAdapter fills the row's text from getItem, so it shows the make name.
		View result = super.getView(position, convertView, parent);
		
		// The spinner also builds other rows to measure its width, so only the selected row
		// counts, and the listener hears it only when it differs from the make shown before.
		int makeId = (int)getItemId(position);
		
		if (_changeListener != null && position == ((AdapterView) parent).getSelectedItemPosition() && makeId != _shownMakeId) {
			_shownMakeId = makeId;
			_changeListener.onVehicleMakeSelected(makeId, getItem(position));
		}
		
		return result;
	}
	
	/**
	 * Setting a listener reports nothing by itself; it hears only a later change.
	 */
	public void setChangeListener(ChangeListener listener) {
		_changeListener = listener;
	}
}
