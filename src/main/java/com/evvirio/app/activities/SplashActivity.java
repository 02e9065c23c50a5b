/*
 * Startup screen that makes sure a random device id is stored, shows the app version, and after 2
 * seconds refreshes login state and restores the saved search state. It passes itself to
 * NetworkHelper.refreshLoginState. The valid-token callback opens HomeActivity, the invalid one
 * opens SearchActivity, and both close the splash.
 */
package com.evvirio.app.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.TextView;

import com.evvirio.app.R;
import com.evvirio.app.helpers.NetworkHelper;
import com.evvirio.app.helpers.SettingsHelper;
import com.evvirio.app.helpers.TrackingHelper;
import com.evvirio.app.state.SearchState;
import com.evvirio.app.tasks.CheckTokenTask;

import java.util.UUID;

public class SplashActivity extends Row52Activity
	implements CheckTokenTask.Handler
{
	/*
	 * Entry Points
	 */

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		TrackingHelper.trackView("App Start");

		// Generate a device ID if one hasn't been assigned
		String deviceId = SettingsHelper.get(R.string.stored_device_id, "");
		// The id is generated once, and later launches reuse the stored value.
		if (deviceId.equals("")) {
            deviceId = UUID.randomUUID().toString();
			SettingsHelper.set(R.string.stored_device_id, deviceId);
		}

		// requestWindowFeature must be called before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash_screen);

		// Set the version text
		TextView versionText = findViewById(R.id.versionText);
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String version = packageInfo.versionName;
			versionText.setText("Version " + version);
		}
		catch (Exception e) {
			// Fallback text used when the package info lookup throws.
			versionText.setText("Version 2");
		}

		// Start async stuff while the splash is visible
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				NetworkHelper.refreshLoginState(SplashActivity.this);
				SearchState.restoreFromSettings();
			}
		}, 2000);
	}


	/*
	 * Helper Overrides
	 */

	@Override
	public void tokenIsValid()
	{
		startActivity(new Intent(this, HomeActivity.class));
		finish();
	}

	@Override
	public void tokenIsInvalid()
	{
		startActivity(new Intent(this, SearchActivity.class));
		finish();
	}
}
