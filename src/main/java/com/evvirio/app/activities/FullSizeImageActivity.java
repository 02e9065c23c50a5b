/*
 * Shows the image at AppState.currentlyViewingImageUrl full screen in a zoomable WebView, turning
 * freely with the device sensor. A small HTML page with a black background, a single img tag and a
 * 600-pixel-wide viewport is built in a posted Runnable and loaded into the view. The GetImageTask
 * callback puts a downloaded bitmap into the ImageView passed with it and sets
 * _isDownloadComplete.
 */
package com.evvirio.app.activities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;

import com.evvirio.app.R;
import com.evvirio.app.helpers.TaskHelper;
import com.evvirio.app.state.AppState;
import com.evvirio.app.tasks.GetImageTask;

public class FullSizeImageActivity extends Activity implements GetImageTask.Handler<ImageView>
{
	private boolean _isDownloadComplete;
	private TaskHelper _taskHelper;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		
		this.setContentView(R.layout.fullsizeimage_screen);
		_taskHelper = new TaskHelper();

		_isDownloadComplete = false;
		
		// The WebView is set up in a posted Runnable, so it runs after the content view has been
		// inflated and attached.
		findViewById(android.R.id.content).post(new Runnable() {
			
			@Override
			public void run() {
				WebView fullSizeImage = findViewById(R.id.fullSizeImage);
				fullSizeImage.getSettings().setLoadWithOverviewMode(true);
				fullSizeImage.getSettings().setUseWideViewPort(true);
				
				
				String html = "<html>";
				// With overview mode and a wide viewport, the page starts zoomed out to fit the
				// 600-pixel width. minimum-scale=1 stops it from shrinking below that size.
				String viewportAttribute = "width=600,height=device-height,target-densityDpi=device-dpi,minimum-scale=1";
				html += "<head>" + 
					"<meta name=\"viewport\" content=\""+ viewportAttribute + 
					"\"/></head>";
				html += "<body style=\"margin: 0; padding: 0; background-color: #000;\">"; 
				html += "<img src=\"" + AppState.currentlyViewingImageUrl + "\"/>";
				html += "</body></html>";
				// A null base URL loads the page as about:blank, so the image URL has to be
				// absolute to resolve.
				fullSizeImage.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
				fullSizeImage.getSettings().setBuiltInZoomControls(true);
			}
		});
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onBitmapDownloadComplete(Bitmap bitmap, ImageView extra)
	{
		extra.setImageBitmap(bitmap);
		_isDownloadComplete = true;
	}
	
	public void finish(View view)
	{
		finish();
	}
}
