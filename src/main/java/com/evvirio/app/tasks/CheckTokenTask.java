/*
 * Checks a saved token by sending an authorized GET to the check-token endpoint in the background.
 * Only a 200 counts as valid, and any exception counts as invalid. On the UI thread the result is
 * written to UserState.isLoggedIn before the optional handler is told which way it went.
 */
package com.evvirio.app.tasks;

import android.os.AsyncTask;

import com.evvirio.app.helpers.Logger;
import com.evvirio.app.helpers.NetworkHelper;
import com.evvirio.app.state.UserState;

import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public class CheckTokenTask extends AsyncTask<Void, Void, Boolean>
{
	private Handler _handler;
	private String _token;

	public interface Handler
	{
		public void tokenIsValid();
		public void tokenIsInvalid();
	}

	public CheckTokenTask(Handler handler, String token)
	{
		_handler = handler;
		_token = token;
	}

	@Override
	protected Boolean doInBackground(Void... params)
	{
		HttpURLConnection con = null;
		HttpClient httpClient = new DefaultHttpClient();
		// Starting false means any failure before the status is read reports the token as invalid.
		boolean isValid = false;

		try
		{
			URL url = new URL("https://yardfinder.example" + NetworkHelper.API_URL_CHECK_TOKEN);
			con = (HttpURLConnection)url.openConnection();

			con.setRequestMethod("GET");
			con.setRequestProperty("Content-Type", NetworkHelper.CONTENT_TYPE);
			con.setRequestProperty("Content-Length", "0");
			con.setRequestProperty("Authorization", "Spider " + _token);
			con.setDoInput(true);

			HttpUriRequest request = new HttpGet(url.toString());
			httpClient.execute(request);

			int responseCode = con.getResponseCode();
			isValid = responseCode == 200;
		}
		catch (Exception e)
		{
			Logger.d("CheckTokenTask", e.getMessage());
		}
		finally
		{
			if (con != null)
				con.disconnect();
			httpClient.getConnectionManager().shutdown();
		}

		return isValid;
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		// UserState is updated even when no handler is given, so callers may pass null just to
		// refresh the login flag.
		UserState.isLoggedIn = result;

		if (_handler != null)
		{
			if (result)
				_handler.tokenIsValid();
			else
				_handler.tokenIsInvalid();
		}
	}
}
