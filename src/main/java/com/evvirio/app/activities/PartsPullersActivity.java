/*
 * Shows the parts pullers for the vehicle in SearchState.currentlySelectedResult and lets a
 * logged-in user start a private message to one of them. Each onResume clears the task reference
 * and posts refreshPullers, which empties the adapter and sends a POST request with the vehicle's
 * VIN appended to the URL. handleApiResponse turns the JSON rows into PartsPuller objects in the
 * adapter and starts an image download for each one with an avatar path. onBitmapDownloadComplete
 * attaches the downloaded bitmap to its puller. An info popup holds the help text and an italic
 * disclaimer, and the back button closes it before leaving the screen.
 */
package com.evvirio.app.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evvirio.app.R;
import com.evvirio.app.adapters.PartsPullersAdapter;
import com.evvirio.app.entities.ApiPartsPullerResult;
import com.evvirio.app.entities.PartsPuller;
import com.evvirio.app.helpers.IndicatorHelper;
import com.evvirio.app.helpers.JsonHelper;
import com.evvirio.app.helpers.Logger;
import com.evvirio.app.helpers.NetworkHelper;
import com.evvirio.app.helpers.TaskHelper;
import com.evvirio.app.helpers.TrackingHelper;
import com.evvirio.app.state.SearchState;
import com.evvirio.app.state.SendMessageState;
import com.evvirio.app.state.UserState;
import com.evvirio.app.tasks.ApiTask;
import com.evvirio.app.tasks.GetImageTask;

import java.util.ArrayList;

public class PartsPullersActivity extends Row52Activity implements ApiTask.Handler, GetImageTask.Handler<PartsPuller> 
{
	/* Members */
	private View _infoView;
	private TaskHelper _taskHelper;
	private ApiTask _partsPullersTask;
	private PartsPullersAdapter _partsPullersAdapter;
	private ListView _partsPullersList;
	
	/* Overrides */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		TrackingHelper.trackView("Parts Pullers");
		addHeader(R.layout.header_pullers);
		setContentView(R.layout.pullers_screen);

		_taskHelper = new TaskHelper();
		setElementReferences();
		
		// The anonymous listener's own this is the listener, so a final reference to the activity
		// is captured for starting activities from inside it.
		final PartsPullersActivity activity = this;
		
		_partsPullersAdapter = new PartsPullersAdapter(this);
		_partsPullersList.setAdapter(_partsPullersAdapter);
		
		final PartsPullersAdapter partsPullersAdapter = _partsPullersAdapter;
		
		_partsPullersList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// Logged-out users are sent to the login screen and no puller is recorded for
				// messaging.
				if(!UserState.isLoggedIn)
				{
					activity.startActivity(new Intent(activity, LoginActivity.class));
				}
				else
				{
					PartsPuller puller = partsPullersAdapter.getItem(position);
					// The chosen puller is handed over through shared static state, not through
					// the Intent, for SendNewMessageActivity to read.
					SendMessageState.apply(puller);
					activity.startActivity(new Intent(activity, SendNewMessageActivity.class));
				}
			}
		});
		
		((TextView) findViewById(R.id.headerTitle)).setText("Parts Pullers");
	}

	private void setElementReferences() 
	{
		_infoView = findViewById(R.id.infoPopup);
		_partsPullersList = findViewById(R.id.pullersList);
		
		String info = "A Parts Puller can help you get a part from this vehicle. With a YARDCO account you can private message a Parts Puller. Don\u2019t have an account? Log in with Facebook or Sign Up at yardco.example.\n\n";
		String disclaimer = "A Parts Puller is an independent contractor. Parts Pullers are not employees or agents of YARDCO, LLC. Unless specifically indicated, Parts Pullers are not employees of the Participating Yards. Any transaction conducted with a Parts Puller is between the YARDCO member and the Parts Puller. No warranty is offered or implied by YARDCO LLC. as to the performance of the Parts Pullers or the parts they obtain from Participating Yards.";
		Spannable sb = new SpannableString(info + disclaimer);
		// The span starts at info.length(), so only the disclaimer is italic. For example, with a
		// 10-character info, characters 10 through the end are styled.
		sb.setSpan(new StyleSpan(Typeface.ITALIC), info.length(), sb.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		
		TextView pullerTextView = _infoView.findViewById(R.id.pullerInfoText);
		pullerTextView.setText(sb);
	}

	private void refreshPullers()
	{
		// A request already in flight blocks a second one. onResume sets the field back to null so
		// that each resume fetches again.
		if(_partsPullersTask == null)
		{
			IndicatorHelper.showIndicator();
	
			// The old rows are cleared before the request so a refresh never shows stale and new
			// pullers together.
			_partsPullersAdapter.clear();
			
			// Job id 1 and the VIN suffix require currentlySelectedResult to be non-null,
			// otherwise this line throws.
			_partsPullersTask = new ApiTask(this, 1, NetworkHelper.API_URL_GET_PARTS_PULLERS + SearchState.currentlySelectedResult.vin, false);
			_partsPullersTask.setRequestType(ApiTask.RequestType.POST);
			// The task is registered with the helper so that onPause and onResume can dispose it.
			_taskHelper.add(_partsPullersTask);
			_partsPullersTask.execute();
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		IndicatorHelper.hideIndicator();
		
		_taskHelper.dispose();
	}

	@Override
	public void onResume() 
	{
		super.onResume();
	
		// Dropping the reference before dispose lets refreshPullers start a new task after the old
		// ones are disposed.
		_partsPullersTask = null;
		_taskHelper.dispose();
		
		// The refresh is posted to the content view's queue, so it runs after onResume has
		// returned rather than inside it.
		findViewById(android.R.id.content).post(new Runnable() 
		{
			@Override
			public void run() 
			{
				refreshPullers();
			}
		});
	}
	
	@Override
	public void onBackPressed()
	{
		// When the info popup is open, back only hides it; otherwise the normal back handling
		// finishes the activity.
		if (_infoView.getVisibility() == View.VISIBLE) 
			hideInfoDialog();
		else
			super.onBackPressed();
	}
	
	/* Event Handlers */
	public void hideInfoDialog() 
	{
		_infoView.setVisibility(View.GONE);
	}
	
	public void hideInfo(View v) 
	{
		hideInfoDialog();
	}

	public void showInfo(View v) 
	{
		_infoView.setVisibility(View.VISIBLE);
	}

	@Override
	public void handleApiResponse(int jobId, ApiTask.ApiResponse result) 
	{
		// On failure the indicator is hidden, the user sees a toast, and the message and response
		// code are logged; the list stays empty because it was cleared before the request.
		if (!result.success) 
		{
			IndicatorHelper.hideIndicator();
			Toast.makeText(this, "An error occurred while trying to get a list of parts pullers.", Toast.LENGTH_SHORT).show();
			Logger.w("Parts pullers listing failed: " + result.message + " (" + result.responseCode + ")");
		}	
		else
		{
			ArrayList<ApiPartsPullerResult> results = new JsonHelper<ApiPartsPullerResult>().fromJsonArray(result.data, ApiPartsPullerResult.class);
			
			if(results.size() >= 1)
			{
				for (ApiPartsPullerResult r : results) 
				{
					PartsPuller partsPuller = new PartsPuller();
					partsPuller.userId = r.UserId;
					partsPuller.nickname = r.UserName;
					partsPuller.avatarPath = r.AvatarPath;
					partsPuller.bio = r.Bio;
					partsPuller.rating = r.Rating;
					partsPuller.reviewCount = r.ReviewCount;
					
					// A null or empty avatar path counts as no avatar, so no image task is started
					// for that puller.
					partsPuller.hasAvatarImage = partsPuller.avatarPath != null && !partsPuller.avatarPath.equals("");
					
					_partsPullersAdapter.add(partsPuller);
					
					if(partsPuller.hasAvatarImage)
					{
						GetImageTask<PartsPuller> imageTask = new GetImageTask<PartsPuller>(this, partsPuller.avatarPath, partsPuller);
						imageTask.execute();
					}
				}
							
				// The adapter is notified once after every row has been added, not once per row.
				_partsPullersAdapter.notifyDataSetChanged();
				IndicatorHelper.hideIndicator();
			}
			else
			{
				// An empty result array shows the no-pullers text; the adapter was already
				// cleared, so the list stays blank.
				TextView noresults = findViewById(R.id.noPullersText);
				noresults.setVisibility(View.VISIBLE);
				IndicatorHelper.hideIndicator();
			}
		}
	}

	@Override
	public void onBitmapDownloadComplete(Bitmap bitmap, PartsPuller extra) 
	{
		// The bitmap is stored on the same PartsPuller instance the adapter holds, so notifying
		// the adapter redraws that row with the avatar.
		extra.avatarBitmap = bitmap;
		_partsPullersAdapter.notifyDataSetChanged();
	}
}
