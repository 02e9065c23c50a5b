/*
 * Supplies a spinner with yard names: a placeholder "Yard" with id 0 sits first, and yards from a
 * YardListTask are appended after it once the task succeeds. refresh starts the request only until
 * one has succeeded, and a failure leaves it free to be tried again. Each drawn row also reports
 * its yard id and name to an optional ChangeListener.
 */
package com.evvirio.app.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.evvirio.app.entities.Yard;
import com.evvirio.app.helpers.Logger;
import com.evvirio.app.helpers.NetworkHelper;
import com.evvirio.app.helpers.TaskHelper;
import com.evvirio.app.tasks.YardListTask;

import java.util.ArrayList;

public class YardListAdapter extends ArrayAdapter implements YardListTask.Handler {
	public interface ChangeListener {
		void onYardSelected(int yardId, String yardName);
	}
	
	private ArrayList<Yard> _yards;
	private ChangeListener _changeListener;
	private TaskHelper _taskHelper;
	private boolean _yardsRetrieved;
	
	public YardListAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		
		this.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		_yards = new ArrayList<Yard>();
		_taskHelper = new TaskHelper();
		_yardsRetrieved = false;
		
		Yard noYard = new Yard();
		noYard.yardId = 0;
		noYard.yardName = "Yard";
		// The placeholder keeps position 0 with id 0, so fetched yards start at position 1.
		_yards.add(noYard);
		
		refresh();
	}
	
	public void refresh() {		
		if (!_yardsRetrieved) {
			// Earlier tasks held by the helper are disposed before the new one is added.
			_taskHelper.dispose();
			
			YardListTask yardListTask = new YardListTask(this);		
			yardListTask.execute();
			_taskHelper.add(yardListTask);
		}
	}
	
	@Override
	public int getCount() {
		return _yards.size();
	}
	
	@Override
	public String getItem(int position) {
		return _yards.get(position).yardName;
	}
	
	@Override
	public long getItemId(int position) {
		return _yards.get(position).yardId;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The base adapter builds the row, taking its text from getItem, which is the yard name.
		View result = super.getView(position, convertView, parent);
		
		if (_changeListener != null) {
			int yardId = (int)getItemId(position);
			String yardName = getItem(position);
			_changeListener.onYardSelected(yardId, yardName);
		}
			
		return result;
	}
	
	@Override
	public void handleLocationListUpdate(YardListTask.Response response) {
		if (response.success) {
			for (Yard yard : response.yards) {
				_yards.add(yard);
			}
			
			// Set only on success, so after a failure refresh will start a new request.
			_yardsRetrieved = true;
			
			notifyDataSetChanged();
		}
		else {
			// The error is shown to the user only while a connection exists; it is logged either
			// way.
			if (NetworkHelper.isConnected()) {
				Toast.makeText(getContext(), "An error occurred while trying to retrieve a list of locations.", Toast.LENGTH_SHORT).show();
			}
			
			Logger.d(response.errorMessage);
		}
	}
	
	public void setChangeListener(ChangeListener listener) {
		_changeListener = listener;
	}
	
	public void dispose() {
		_taskHelper.dispose();
	}
}
