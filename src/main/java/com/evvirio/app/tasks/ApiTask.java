/*
 * Runs one HTTP request off the UI thread against the base URL plus a relative path. The result
 * goes back on the UI thread to a handler, together with the caller's key, so one handler can tell
 * several requests apart. The method defaults to GET and the content type to
 * NetworkHelper.CONTENT_TYPE; setRequestType and setEncodingType change them and must be called
 * before execute. A 200 yields success with the body, while any other code or an exception yields
 * failure with a message. A 401 also triggers NetworkHelper.refreshLoginState.
 */
package com.evvirio.app.tasks;

import android.os.AsyncTask;

import com.evvirio.app.helpers.NetworkHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public class ApiTask extends AsyncTask<Void, Void, ApiTask.ApiResponse>
{
	protected Handler _handler;
	protected String _url;
	protected String _data;
	protected RequestType _requestType;
	protected int _key;
	protected String _encodingType;
	protected boolean _requiresAuth;

	public enum RequestType
	{
		GET,
		POST,
		DELETE
	}

	public ApiTask(Handler handler, int responseKey, String url, boolean requiresAuth) { this(handler, responseKey, url, requiresAuth, ""); }

	public ApiTask(Handler handler, int responseKey, String url, boolean requiresAuth, String data)
	{
		_handler = handler;
		_key = responseKey;
		_url = url;
		_requestType = RequestType.GET;
		_encodingType = NetworkHelper.CONTENT_TYPE;
		_requiresAuth = requiresAuth;
		_data = data;
	}

	public void setRequestType(RequestType type) { _requestType = type; }

	public void setEncodingType(String encodingType) { _encodingType = encodingType; }

	@Override
	protected ApiResponse doInBackground(Void... params)
	{
		ApiResponse response = new ApiTask.ApiResponse();
		// -1 remains when the request fails before a status arrives, so onPostExecute never
		// mistakes such a failure for a 401.
		response.responseCode = -1;
		HttpURLConnection con = null;

		HttpClient httpClient = new DefaultHttpClient();
		boolean postData;

		try
		{
			URL url = new URL("https://yardfinder.example" + _url);
			con = (HttpURLConnection)url.openConnection();

			// Non-empty _data turns on output and writes the body. Content-Length counts the
			// UTF-8 bytes that the writer sends.
			int dataLength = _data.getBytes("UTF-8").length;
			postData = dataLength > 0;

			con.setRequestMethod(_requestType.name());
			con.setRequestProperty("Content-Type", _encodingType);
			con.setRequestProperty("Content-Length", "" + dataLength);

			if (_requiresAuth)
				con.setRequestProperty("Authorization", "Spider " + NetworkHelper.getToken());

			con.setDoInput(true);
			con.setDoOutput(postData);

			if (postData)
			{
				con.setDoOutput(true);
				OutputStream os = con.getOutputStream();
				OutputStreamWriter writer = new OutputStreamWriter(os, "UTF-8");
				writer.write(_data);
				writer.flush();
				writer.close();
			}

			HttpUriRequest request = new HttpGet(url.toString());
			httpClient.execute(request);

			// A failed read of the status is tried once more; a second IOException falls through
			// to the outer catch.
			try { response.responseCode = con.getResponseCode(); }
			catch (IOException ex) { response.responseCode = con.getResponseCode(); }

			if (response.responseCode == 200)
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
				// Only the first line of the body is read into data.
				String json = reader.readLine();
				response.success = true;
				response.data = json;
			}
			else
			{
				// A non-200 code is raised as an exception so the catch marks failure with the
				// server's status message, while responseCode keeps the actual code.
				throw new Exception(con.getResponseMessage());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			response.success = false;
			response.message = e.getMessage();
		}
		finally
		{
			if (con != null)
				con.disconnect();
			httpClient.getConnectionManager().shutdown();
		}

		return response;
	}

	@Override
	protected void onPostExecute(ApiResponse response)
	{
		if (response.responseCode == 401)
			NetworkHelper.refreshLoginState(null);

		if (_handler != null)
			_handler.handleApiResponse(_key, response);
	}

	public class ApiResponse
	{
		public boolean success;
		public int responseCode;
		public String message;
		public String data;
	}

	public interface Handler { public void handleApiResponse(int responseKey, ApiResponse response); }
}
