/*
 * Feeds a spinner of vehicle models for the chosen make. setNewMakeId resets the list to a
 * placeholder and, for a real make, starts a ModelListTask whose result arrives in
 * handleModelListUpdate and is appended after the placeholder. TaskHelper holds the running task,
 * so the next make change can dispose of it.
 */
package com.evvirio.app.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.evvirio.app.entities.VehicleModel;
import com.evvirio.app.helpers.Logger;
import com.evvirio.app.helpers.NetworkHelper;
import com.evvirio.app.helpers.TaskHelper;
import com.evvirio.app.tasks.ModelListTask;

import java.util.ArrayList;

/**
 * Spinner of models: without a make it holds only the noMakeName entry; for a make, position 0
 * holds the caller's default entry and that make's fetched models follow it.
 */
public class ModelListAdapter extends ArrayAdapter implements ModelListTask.Handler {
	private ArrayList<VehicleModel> _models;
	private VehicleModel _noModel;
	/**
	 * Shares defaultId with _noModel, so the two placeholders differ only in name.
	 */
	private VehicleModel _noMake;
	private TaskHelper _taskHelper;
	
	public ModelListAdapter(Context context, int textViewResourceId, int defaultId, String defaultName, String noMakeName) {
		super(context, textViewResourceId);
		
		this.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		_noModel = new VehicleModel();
		_noModel.modelId = defaultId;
		_noModel.modelName = defaultName;
		
		_noMake = new VehicleModel();
		_noMake.modelId = defaultId;
		_noMake.modelName = noMakeName;
		
		_models = new ArrayList<VehicleModel>();
		_models.add(_noMake);
		_taskHelper = new TaskHelper();
	}
	
	public void setNewMakeId(int makeId) {
		// Disposing the previous make's task keeps its late response out of the list.
		_taskHelper.dispose();
		_models.clear();
		
		// Make ids below 1 are the make spinner's placeholder.
		if (makeId < 1) {
			_models.add(_noMake);
		}
		else {
			// The default entry goes first so it stays at position 0 once the models are appended
			// after it.
			_models.add(_noModel);
			
			ModelListTask modelListTask = new ModelListTask(this, makeId);
			modelListTask.execute();
			_taskHelper.add(modelListTask);
		}
		
		// Redraws at once with only the placeholder, before any models have arrived.
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return _models.size();
	}
	
	@Override
	public String getItem(int position) {
		return _models.get(position).modelName;
	}
	
	@Override
	public long getItemId(int position) {
		// Item ids are modelIds; both placeholder entries give defaultId.
		return _models.get(position).modelId;
	}
	
	@Override
	public void handleModelListUpdate(ModelListTask.Response response) {
		if (response.success) {
			// Appends without clearing, so the placeholder stays on top.
			_models.addAll(response.models);
			
			notifyDataSetChanged();
		}
		else {
			// A failure is shown as a toast only when NetworkHelper reports a connection;
			// otherwise it is only logged.
			if (NetworkHelper.isConnected()) {
				Toast.makeText(getContext(), "An error occurred while trying to retrieve a list of models.", Toast.LENGTH_SHORT).show();
			}
			
			Logger.d(response.errorMessage);
		}
	}
}
