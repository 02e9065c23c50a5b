/*
 * Static app-wide state; TrackingHelper.setUpTracker() uses currentActivity as its context.
 */
package com.evvirio.app.state;

import com.evvirio.app.activities.Row52Activity;

public class AppState
{
	public static boolean appLaunchedExternally;
	public static Row52Activity currentActivity;
	public static String currentlyViewingImageUrl;

	private AppState() { }
}
