/*
 * Fetches the user's favorite vehicles with an authorized GET in the background and turns each API
 * vehicle record into a SearchResult. The result goes to the handler, if one is given, on the UI
 * thread. The JSON is read from the first line of the body and parsed by Gson into JsonResponse,
 * whose field names match the keys ResultCount and Vehicles. The response starts as a success with
 * an empty list, and any exception turns it into a failure, including the one thrown for a non-200
 * code.
 */
package com.evvirio.app.tasks;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.evvirio.app.entities.ApiVehicleResult;
import com.evvirio.app.entities.SearchResult;
import com.evvirio.app.helpers.NetworkHelper;
import com.evvirio.app.helpers.StringHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public class GetFavoritesTask extends AsyncTask<Void, Void, GetFavoritesTask.Response>
{
	private Handler _handler;

	public GetFavoritesTask(Handler handler)
	{
		_handler = handler;
	}

	@Override
	protected Response doInBackground(Void... params)
	{
		Response response = new Response();
		response.success = true;
		response.results = new ArrayList<SearchResult>();
		HttpURLConnection con = null;
		HttpClient httpClient = new DefaultHttpClient();

		try
		{
			URL url = new URL("https://yardfinder.example" + NetworkHelper.API_URL_GET_FAVORITES);
			con = (HttpURLConnection)url.openConnection();

			con.setRequestMethod("GET");
			con.setRequestProperty("Content-Type", NetworkHelper.CONTENT_TYPE);
			con.setRequestProperty("Content-Length", "0");
			con.setRequestProperty("Authorization", "Spider " + NetworkHelper.getToken());
			con.setDoInput(true);

			HttpUriRequest request = new HttpGet(url.toString());
			httpClient.execute(request);

			// Any code but 200 goes to the else branch, whose bare Exception leaves errorMessage
			// null.
			if (con.getResponseCode() == 200)
			{
				Gson gson = new Gson();
				BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
				String json = reader.readLine();
				JsonResponse jsonResponse = gson.fromJson(json, JsonResponse.class);
				
				// An empty body makes Gson return null. That counts as success with no favorites,
				// and the finally block still closes the connection after this early return.
				if (jsonResponse == null)
				{
					response.favoritesCount = 0;
					return response;
				}
				
				// favoritesCount comes from the server's ResultCount, not from the number of
				// vehicles listed.
				response.favoritesCount = jsonResponse.ResultCount;

				// A missing Vehicles array throws NullPointerException here, which ends as a
				// failure.
				for (ApiVehicleResult apiResult : jsonResponse.Vehicles)
				{
					SearchResult result = new SearchResult();

					result.id = apiResult.Id;
					result.make = apiResult.Make;
					result.model = apiResult.Model;
					result.year = apiResult.Year;
					// DateAdded is the only field converted; the rest are copied as they are.
					result.dateAdded = StringHelper.parseDate(apiResult.DateAdded);
					result.yardId = apiResult.LocationId;
					result.yard = apiResult.LocationName;
					result.city = apiResult.City;
					result.state = apiResult.State;
					result.row = apiResult.Row;
					result.engine = apiResult.Engine;
					result.transmission = apiResult.Transmission;
					result.barcode = apiResult.BarCodeNumber;
					result.vin = apiResult.VIN;
					result.hasImage = apiResult.HasImage;
					result.imageUrl = apiResult.Url;
					result.extension = apiResult.Extension;
					result.size1 = apiResult.Size1;
					result.size2 = apiResult.Size2;
					result.size3 = apiResult.Size3;
					result.size4 = apiResult.Size4;

					response.results.add(result);
				}
			}
			else
				throw new Exception();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			response.success = false;
			response.errorMessage = e.getMessage();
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
	protected void onPostExecute(Response response)
	{
		if (_handler != null)
			_handler.handleFavoritesUpdate(response);
	}

	public interface Handler
	{
		public void handleFavoritesUpdate(Response response);
	}

	public class Response
	{
		public boolean success;
		public String errorMessage;
		public int favoritesCount;
		public ArrayList<SearchResult> results;
	}

	private class JsonResponse
	{
		public int ResultCount;
		public ArrayList<ApiVehicleResult> Vehicles;
	}
}
