/*
 * Performs one authenticated GET: opens the connection, takes the token from NetworkHelper or,
 * when that is empty, from LocalStorage under R.string.stored_user_token, sends it in the
 * Authorization header and reads the body. The connection is disconnected on every path.
 */
package com.evvirio.app.activities.checkin;

import android.content.Context;

import com.evvirio.app.R;
import com.evvirio.app.helpers.LocalStorage;
import com.evvirio.app.helpers.NetworkHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtility {
	/**
	 * Sends an authorised GET and returns the first line of the body (the API answers one line),
	 * or null when the request fails or the status is not 200.
	 */
	public static String GET(String url, Context context) {
		// Declared outside the try so the finally block can disconnect it.
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			// The in-memory token is empty until the app loads it, e.g. when the check-in alarm
			// starts the process; the stored one is used then.
			String token = NetworkHelper.getToken();
			if (token.equals(""))
				token = new LocalStorage(context).GetItem(context.getString(R.string.stored_user_token));
			con.setRequestProperty("Authorization", "Spider " + token);

			// getResponseCode is what sends the request, so network errors surface here and fall
			// to the catch.
			if (con.getResponseCode() != 200)
				return null;
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					con.getInputStream(), "UTF-8"));
			// An empty body makes readLine return null.
			return reader.readLine();
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		} finally {
			if (con != null)
				con.disconnect();
		}
	}
}
