/*
 * Runs the vehicle search form. It has year, make and model spinners, a location popup that picks
 * either a yard or a zip code with a radius, and two filters: images only and comments only. It
 * reads and writes the shared SearchState.currentSearch, and onCreate first restores that state
 * from settings if it is null. Location and filter changes are also saved through SettingsHelper.
 * The pending yard-or-zip choice lives in _useYard until saveLocation commits it. A background
 * count task fills the header, and doSearch copies the selections into the state, saves it and
 * opens the results screen.
 */
package com.evvirio.app.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evvirio.app.R;
import com.evvirio.app.adapters.MakeListAdapter;
import com.evvirio.app.adapters.ModelListAdapter;
import com.evvirio.app.adapters.RadiusListAdapter;
import com.evvirio.app.adapters.YardListAdapter;
import com.evvirio.app.adapters.YearListAdapter;
import com.evvirio.app.helpers.NetworkHelper;
import com.evvirio.app.helpers.SettingsHelper;
import com.evvirio.app.helpers.StringHelper;
import com.evvirio.app.helpers.TaskHelper;
import com.evvirio.app.helpers.TrackingHelper;
import com.evvirio.app.state.SearchState;
import com.evvirio.app.tasks.GetYardVehicleCountTask;

public class SearchActivity extends Row52Activity
    implements GetYardVehicleCountTask.Handler,
               MakeListAdapter.ChangeListener,
               YardListAdapter.ChangeListener,
               RadiusListAdapter.ChangeListener
{
	/*
	 * Members
	 */

	// Reusable state
	private RadiusListAdapter _radiusAdapter;
	/**
	 * Created only the first time the location popup opens, so it may be null until then and in
	 * onPause.
	 */
	private YardListAdapter _yardAdapter;
	/**
	 * Keeps the tasks started here so onPause can dispose of them.
	 */
	private TaskHelper _taskHelper;
	/**
	 * Holds the location choice not yet saved. It starts from the saved state, onYardSelected sets
	 * it to true, and onRadiusSelected and useZipForLocation set it to false. Only saveLocation
	 * writes it back to SearchState.
	 */
	private boolean _useYard;

	// Year spinners
	private Spinner _yearFromSpinner;
	private Spinner _yearToSpinner;

	// Make/Model spinners
	private Spinner _makesSpinner;
	private Spinner _modelsSpinner;

	// Location popup
	private View _locationView;
	private CheckBox _useLocationCheck;
	private Spinner _yardSpinner;
	private Spinner _radiusSpinner;
	private EditText _zipText;

	// Options checkboxes
	private CheckBox _imagesOnlyCheck;
	private CheckBox _commentsOnlyCheck;

	// Event handlers
	private OnItemSelectedListener _setClearFormLinkOnSpinnerChangeListener;


	/*
	 * Entry Points
	 */

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		TrackingHelper.trackView("Search");
		addHeader();
		setContentView(R.layout.search_screen);

		_taskHelper = new TaskHelper();

		// The lookups must run before setUpAdapters and the state lines below, because both use
		// the fields it assigns.
		setElementReferences();
		setUpAdapters();

		// Populate this screen from current state
		if (SearchState.currentSearch == null)
			SearchState.restoreFromSettings();

		// currentSearch is non-null from here on because of the restore above.
		_useYard = SearchState.currentSearch.useYardForLocation;
		_useLocationCheck.setChecked(SearchState.currentSearch.useLocation);
		// This also sets the location checkbox from the state again, so it agrees with the line
		// above.
		refreshLocationText();
    	_imagesOnlyCheck.setChecked(SearchState.currentSearch.hasImagesOnly);
    	_commentsOnlyCheck.setChecked(SearchState.currentSearch.hasCommentsOnly);

		// Query for yard/vehicle counts
		GetYardVehicleCountTask getYardVehicleCountTask = new GetYardVehicleCountTask(this);
		// The result comes back through handleYardVehicleCountUpdate. Registering the task with
		// _taskHelper lets onPause dispose of it.
		getYardVehicleCountTask.execute();
		_taskHelper.add(getYardVehicleCountTask);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The yard adapter exists only after the location popup has been shown once.
		if (_yardAdapter != null)
			_yardAdapter.dispose();
		_taskHelper.dispose();
	}

	@Override
	public void onBackPressed()
	{
		// Hide the location dialog instead of going back
		if (_locationView.getVisibility() == View.VISIBLE)
			hideLocationDialog();
		else
			super.onBackPressed();
	}


	/*
	 * Private Methods
	 */

	private void setElementReferences()
	{
		_yearFromSpinner = findViewById(R.id.searchYearRangeStart);
		_yearToSpinner = findViewById(R.id.searchYearRangeEnd);
		_makesSpinner = findViewById(R.id.searchMake);
		_modelsSpinner = findViewById(R.id.searchModel);

		_useLocationCheck = findViewById(R.id.searchLocation);
		
		_imagesOnlyCheck = findViewById(R.id.searchImagesOnly);
		_commentsOnlyCheck = findViewById(R.id.searchCommentsOnly);

		_locationView = findViewById(R.id.locationPopup);
		_yardSpinner = findViewById(R.id.searchYard);
		_radiusSpinner = findViewById(R.id.searchRadius);
		_zipText = findViewById(R.id.searchZipCode);
	}

	/**
	 * One listener is shared by all four spinners. The make adapter also reports to
	 * onVehicleMakeSelected, which drives the model list.
	 */
	private void setUpAdapters()
	{
		// Spinner change listener which will activate the "Clear form" button
		_setClearFormLinkOnSpinnerChangeListener = new OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
			{
				// Position 0 counts as the unselected state, so a later position in any spinner shows
				// the clear-form link.
				setClearFormVisible(_yearFromSpinner.getSelectedItemPosition() > 0 || _yearToSpinner.getSelectedItemPosition() > 0
						|| _makesSpinner.getSelectedItemPosition() > 0 || _modelsSpinner.getSelectedItemPosition() > 0);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView)
			{
				// Hides the link even when another spinner still has a selection.
				setClearFormVisible(false);
			}
		};

		// Year spinner adapters
		_yearFromSpinner.setAdapter(new YearListAdapter(this, android.R.layout.simple_spinner_item, 0, "Year"));
		_yearToSpinner.setAdapter(new YearListAdapter(this, android.R.layout.simple_spinner_item, 0, "Year"));

		// Makes spinner adapter
		MakeListAdapter makesAdapter = new MakeListAdapter(this, android.R.layout.simple_spinner_item, 0, "Make");
		// A make change calls onVehicleMakeSelected, which resets the models spinner and gives its
		// adapter the new make id.
		makesAdapter.setChangeListener(this);
		_makesSpinner.setAdapter(makesAdapter);

		// Models spinner adapter
		ModelListAdapter modelsAdapter = new ModelListAdapter(this, android.R.layout.simple_spinner_item, 0, "Model", "Choose a make first");
		// The models adapter has no change listener; its entries change only through setNewMakeId.
		_modelsSpinner.setAdapter(modelsAdapter);

		// Set spinner change listeners
		_yearFromSpinner.setOnItemSelectedListener(_setClearFormLinkOnSpinnerChangeListener);
		_yearToSpinner.setOnItemSelectedListener(_setClearFormLinkOnSpinnerChangeListener);
		_makesSpinner.setOnItemSelectedListener(_setClearFormLinkOnSpinnerChangeListener);
		_modelsSpinner.setOnItemSelectedListener(_setClearFormLinkOnSpinnerChangeListener);
	}

	/**
	 * Checking the box only opens the popup, and the state changes later in saveLocation.
	 * Unchecking turns location off at once and saves that to settings.
	 */
	public void onLocationBoxPressed(View v)
	{
		boolean useLocation = _useLocationCheck.isChecked();
		if (useLocation)
			showLocationDialog(null);
		else
		{
			SearchState.currentSearch.useLocation = false;
			SettingsHelper.set(R.string.stored_use_location, false);
			refreshLocationText();
		}
	}

	/**
	 * When offline, the checkbox goes back to the saved value and no popup opens. Both adapters
	 * are created only once, and later openings only refresh the yard list. The saved yard is
	 * preselected only if the saved location used a yard, and the saved radius only if it used a
	 * zip.
	 */
	public void showLocationDialog(View v)
	{
		if (NetworkHelper.isConnected() == false)
		{
			Toast.makeText(this, "There is no network connection available.", Toast.LENGTH_SHORT).show();
			_useLocationCheck.setChecked(SearchState.currentSearch.useLocation);
			return;
		}

		if (_yardAdapter == null)
		{
			_yardAdapter = new YardListAdapter(this, android.R.layout.simple_spinner_item);
			_yardSpinner.setAdapter(_yardAdapter);
			_yardAdapter.setChangeListener(this);
			if (SearchState.currentSearch.useYardForLocation)
				setSpinnerSelectionToId(_yardSpinner, SearchState.currentSearch.yardId);
		}
		else
			_yardAdapter.refresh();

		if (_radiusAdapter == null)
		{
			_radiusAdapter = new RadiusListAdapter(this, android.R.layout.simple_spinner_item);
			_radiusSpinner.setAdapter(_radiusAdapter);
			if (SearchState.currentSearch.useYardForLocation == false)
				setSpinnerSelectionToId(_radiusSpinner, SearchState.currentSearch.zipRadius);
			_radiusAdapter.setChangeListener(this);
		}

		_locationView.setVisibility(View.VISIBLE);
	}

	/**
	 * Selects the first item whose adapter id equals id, searching from the top. For example, with
	 * item ids 0, 5 and 10 and id 10, it calls setSelection(2). If nothing matches, or there is no
	 * adapter, the selection stays as it was.
	 */
	private void setSpinnerSelectionToId(Spinner spinner, int id)
	{
		Adapter adapter = spinner.getAdapter();
		if (adapter == null)
			return;

		for (int i = 0; i < adapter.getCount(); i++)
		{
			if (adapter.getItemId(i) == id)
			{
				spinner.setSelection(i);
				return;
			}
		}
	}

	/**
	 * The keyboard is dismissed through the zip field's window token so it does not stay open
	 * after the popup is gone.
	 */
	public void hideLocationDialog()
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(_zipText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		_locationView.setVisibility(View.GONE);
	}

	/**
	 * Resets the checkbox to the saved state, so a box checked just to open the popup is unchecked
	 * again.
	 */
	public void cancelLocation(View v)
	{
		_useLocationCheck.setChecked(SearchState.currentSearch.useLocation);
		hideLocationDialog();
	}

	/**
	 * An item id below 1 counts as no choice. If both the yard and the zip are invalid, this acts
	 * like cancel. If only one is invalid, _useYard is forced to the other one. If both are valid,
	 * the last callback's choice stands. Example: yard id 0, radius id 25 and a typed zip give
	 * invalidYard true, so _useYard becomes false.
	 */
	public void saveLocation(View v)
	{
		boolean invalidYard = false;
		if (_yardSpinner.getSelectedItemId() < 1)
			invalidYard = true;

		boolean invalidZip = false;
		if (_radiusSpinner.getSelectedItemId() < 1 ||
			_zipText.getText().toString().isEmpty())
			invalidZip = true;

		if (invalidYard && invalidZip)
		{
			cancelLocation(null);
			return;
		}

		if (invalidYard)
			_useYard = false;
		if (invalidZip)
			_useYard = true;

		// Add latest results to state
		SearchState.currentSearch.useLocation = true;
		SearchState.currentSearch.useYardForLocation = _useYard;
		// The yard and zip values are both stored whichever one is used, so showLocationDialog can
		// restore either later.
		SearchState.currentSearch.yardId = (int)_yardSpinner.getSelectedItemId();
		SearchState.currentSearch.yardName = _yardSpinner.getSelectedItem().toString();
		SearchState.currentSearch.zipRadius = (int)_radiusSpinner.getSelectedItemId();
		SearchState.currentSearch.zipCode = _zipText.getText().toString();

		// Persist changes to settings
		SettingsHelper.set(R.string.stored_use_location, true);
		SettingsHelper.set(R.string.stored_use_yard_for_location, SearchState.currentSearch.useYardForLocation);
		SettingsHelper.set(R.string.stored_yard_id, SearchState.currentSearch.yardId);
		SettingsHelper.set(R.string.stored_yard_name, SearchState.currentSearch.yardName);
		SettingsHelper.set(R.string.stored_radius, SearchState.currentSearch.zipRadius);
		SettingsHelper.set(R.string.stored_zip_code, SearchState.currentSearch.zipCode);

		// Update UI
		_useLocationCheck.setChecked(true);
		hideLocationDialog();
		refreshLocationText();
	}

    /**
     * The filter state and its setting change as soon as the box is tapped, not only at search
     * time.
     */
    public void onHasImagesPressed(View v) {
        CheckBox checkBox = (CheckBox) v;
        boolean checked = checkBox.isChecked();
        SearchState.currentSearch.hasImagesOnly = checked;
        SettingsHelper.set(R.string.stored_has_images, checked);
    }

    public void onHasCommentsPressed(View v) {
        CheckBox checkBox = (CheckBox) v;
        boolean checked = checkBox.isChecked();
        SearchState.currentSearch.hasCommentsOnly = checked;
        SettingsHelper.set(R.string.stored_has_comments, checked);
    }

	/**
	 * Underlines the location text and sets the checkbox from the state. The text is "Not Set"
	 * when location is off (the setting can override it), the yard name when a yard is used, and
	 * otherwise the zip and radius, e.g. radius 25 shows "<zip>, 25 Miles".
	 */
	private void refreshLocationText()
	{
        TextView textView = findViewById(R.id.locationDescription);
        CheckBox checkBox = findViewById(R.id.searchLocation);

		textView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		checkBox.setChecked(SearchState.currentSearch.useLocation);
		if (SearchState.currentSearch.useLocation == false)
			textView.setText(SettingsHelper.get(R.string.location_not_set, "Not Set"));
		else if (SearchState.currentSearch.useYardForLocation)
			textView.setText(SearchState.currentSearch.yardName);
		else
			textView.setText(SearchState.currentSearch.zipCode + ", " +
                    SearchState.currentSearch.zipRadius + " Miles");
	}

	/**
	 * Builds "Search N vehicles\nfrom M self-service yards!" and colours only the two numbers.
	 * vehicleStart is 7, the length of "Search ". yardStart adds the vehicle text length plus 15
	 * for " vehicles\n" and "from ". With a 4-character vehicle text the spans are 7 to 11 and
	 * start again at 26.
	 */
	private void setYardCount(int vehicleCount, int yardCount)
	{
		if (vehicleCount == 0 || yardCount == 0)
		{
			Toast.makeText(this, "There was an issue connecting to the server.", Toast.LENGTH_SHORT).show();
			return;
		}

		String vehiclesText = StringHelper.format(vehicleCount);
		String yardsText = StringHelper.format(yardCount);

		TextView countText = findViewById(R.id.vehicleYardCountText);
		String displayText = "Search ";
		int vehicleStart = displayText.length();
		displayText += vehiclesText + " vehicles\n" + "from ";
		int yardStart = displayText.length();
		displayText += yardsText + " self-service yards!";

		Spannable countSpannable = new SpannableString(displayText);
		int countColor = getResources().getColor(R.color.blue);
		countSpannable.setSpan(
		    new ForegroundColorSpan(countColor), vehicleStart, vehicleStart + vehiclesText.length(),
		    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		countSpannable.setSpan(
		    new ForegroundColorSpan(countColor), yardStart, yardStart + yardsText.length(),
		    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		countText.setText(countSpannable);
	}


	/*
	 * Helper Overrides
	 */

	@Override
	public void handleYardVehicleCountUpdate(GetYardVehicleCountTask.Response response)
	{
		// A null, failed or zero-count response leaves the count text as the layout has it.
		if (response == null ||
		    response.success == false ||
		    response.vehicleCount == 0 ||
		    response.yardCount == 0)
			return;

		setYardCount(response.vehicleCount, response.yardCount);
	}

	@Override
	public void onVehicleMakeSelected(int makeID, String makeName)
	{
		// The model goes back to position 0 before the list switches makes, so no model of the old
		// make stays selected.
		_modelsSpinner.setSelection(0);
		ModelListAdapter adapter = (ModelListAdapter) _modelsSpinner.getAdapter();
		adapter.setNewMakeId(makeID);
	}

	@Override
	public void onYardSelected(int yardID, String yardName)
	{
		_useYard = true;
	}

	@Override
	public void onRadiusSelected(int radius)
	{
		_useYard = false;
	}


	/*
	 * Events
	 */

	public void useZipForLocation(View v)
	{
		_useYard = false;
	}

	public void showRecentSearches(View v)
	{
		startActivity(new Intent(this, RecentSearchesActivity.class));
	}

	/**
	 * Position 0 is the unselected entry, the same one the shared spinner listener checks for.
	 */
	public void clearForm(View v)
	{
		_yearToSpinner.setSelection(0);
		_yearFromSpinner.setSelection(0);
		_makesSpinner.setSelection(0);
		setClearFormVisible(false);
	}

	private void setClearFormVisible(boolean visible)
	{
		TextView clearFormText = findViewById(R.id.clearFormLink);
		// INVISIBLE keeps the link's space in the layout, so the form does not shift.
		clearFormText.setVisibility(visible ? View.VISIBLE : View.INVISIBLE); 
	}

	/**
	 * When offline, nothing in the state changes. Clearing barCode makes this a search by
	 * criteria. Each spinner's selected item id is stored as an int, the filter boxes are read
	 * again from their views, and the search is saved before the results screen opens.
	 */
	public void doSearch(View v)
	{
		if (NetworkHelper.isConnected() == false)
		{
			NetworkHelper.showMessageNetworkRequiredFor("searching");
			return;
		}

		// Add search criteria to state
		SearchState.currentSearch.barCode = null;

		SearchState.currentSearch.yearStart = (int)_yearFromSpinner.getSelectedItemId();
		SearchState.currentSearch.yearEnd = (int)_yearToSpinner.getSelectedItemId();

		SearchState.currentSearch.modelId = (int)_modelsSpinner.getSelectedItemId();
		SearchState.currentSearch.modelName = _modelsSpinner.getSelectedItem().toString();

		SearchState.currentSearch.makeId = (int)_makesSpinner.getSelectedItemId();
		SearchState.currentSearch.makeName = _makesSpinner.getSelectedItem().toString();

		CheckBox imagesCheck = findViewById(R.id.searchImagesOnly);
		SearchState.currentSearch.hasImagesOnly = imagesCheck.isChecked();
		
		CheckBox commentsCheck = findViewById(R.id.searchCommentsOnly);
		SearchState.currentSearch.hasCommentsOnly = commentsCheck.isChecked();

		// Save the current search
		SearchState.saveCurrentSearch();

		// Go to the results screen
		Intent i = new Intent(this, ResultsActivity.class);
		startActivity(i);
	}
}
