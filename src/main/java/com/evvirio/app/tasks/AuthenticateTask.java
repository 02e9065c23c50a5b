/*
 * Logs a user in by posting credentials as a form to the authenticate endpoint on a background
 * thread, with a connection timeout, then reports to the handler on the UI thread. A 200 response
 * carries a token whose first and last characters are stripped, and 404 gives a generic message.
 * Any other code gives the code and reason phrase, and an exception gives its message. The handler
 * is called without a null check, so one must be supplied.
 */
package com.evvirio.app.tasks;

import android.os.AsyncTask;

import com.evvirio.app.helpers.Logger;
import com.evvirio.app.helpers.NetworkHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class AuthenticateTask extends AsyncTask<Void, Void, AuthenticateTask.Response>
{
	private Handler _handler;
	private String _username;
	private String _password;
	private String _deviceId;

	public AuthenticateTask(Handler handler, String username, String password, String deviceId)
	{
		_handler = handler;
		_username = username;
		_password = password;
		_deviceId = deviceId;
	}

	@Override
	protected Response doInBackground(Void... params)
	{
		Response response = new Response();
		response.success = false;
		// statusCode stays 0 when the request fails before any response arrives.
		response.statusCode = 0;

		final HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, NetworkHelper.CONNECTION_TIMEOUT_MS);
		HttpClient client = new DefaultHttpClient(httpParams);
		String url = "https://yardfinder.example" + NetworkHelper.API_URL_AUTHENTICATE;

		HttpPost post = new HttpPost(url);

		try
		{
			post.setHeader("Host", "yardfinder.example");
			post.setHeader("Content-Type", NetworkHelper.CONTENT_TYPE);

			// Set up the parameters to send: username, password and device ids
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);

			nameValuePairs.add(new BasicNameValuePair("UserName", _username));
			nameValuePairs.add(new BasicNameValuePair("Password", _password));
			// DeviceId is sent empty; the id passed to the constructor goes out as MobileId.
			nameValuePairs.add(new BasicNameValuePair("DeviceId", ""));
			nameValuePairs.add(new BasicNameValuePair("MobileId", _deviceId));

			post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse httpResponse = client.execute(post);
			response.statusCode = httpResponse.getStatusLine().getStatusCode();
			String reasonPhrase = httpResponse.getStatusLine().getReasonPhrase();

			switch (response.statusCode)
			{
				case 200:
					// success is set before parsing, so a parse failure is undone by the catch
					// below while statusCode still reads 200.
					response.success = true;
					HttpEntity entity = httpResponse.getEntity();
					response.token = parseToken(EntityUtils.toString(entity));
					break;
				case 404:
					response.errorMessage = "An error occurred. Please try again later.";
					break;
				default:
					response.errorMessage = response.statusCode + " " + reasonPhrase;
			}
		}
		catch (Exception e)
		{
			response.errorMessage = e.getMessage();
			response.success = false;
			Logger.d("AuthenticateTask", response.errorMessage);
		}
		finally
		{
			// The request is aborted after every outcome, success or failure.
			post.abort();
		}

		return response;
	}

	/**
	 * Drops the first and last characters, so a quoted "abc" becomes abc; a body shorter than two
	 * characters makes substring throw.
	 */
	private String parseToken(String token)
	{
		// Results are bound by quotes
		// Remove them
		int end = token.length() - 1;
		return token.substring(1, end);
	}

	@Override
	protected void onPostExecute(Response response)
	{
		if (response.success)
			_handler.handleAuthSuccess(response.token);
		else
			_handler.handleAuthFail(response.errorMessage, response.statusCode);
	}

	public interface Handler
	{
		public void handleAuthSuccess(String token);
		public void handleAuthFail(String message, int statusCode);
	}

	public class Response
	{
		public boolean success;
		public String token;
		public String errorMessage;
		public int statusCode;
	}
}
