/*
 * Fetches the list of yards from the server and turns each entry into a Yard with its id and name,
 * handing the result to a handler on the UI thread. Failures are caught, logged, and reported
 * through success false plus the exception message rather than thrown.
 */
package com.evvirio.app.tasks;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.evvirio.app.entities.Yard;
import com.evvirio.app.helpers.Logger;
import com.evvirio.app.helpers.NetworkHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class YardListTask extends AsyncTask<Void, Void, YardListTask.Response> {
    public interface Handler {
        void handleLocationListUpdate(Response response);
    }

    public class Response {
        public boolean success;
        public String errorMessage;
        /**
         * Null when the request fails; filled only after a 200 response with a readable body.
         */
        public ArrayList<Yard> yards;
    }

    private class LocationResults {
        public ArrayList<YardResult> yards;
    }

    private class YardResult {
        public int LocationId;
        public String Name;
    }

    private Handler _handler;

    public YardListTask(Handler handler) {
        _handler = handler;
    }

    @Override
    protected Response doInBackground(Void... params) {
        Response response = new Response();
        response.success = true;
        HttpURLConnection con = null;

        try {
            URL url = new URL("https://evvirio.com" + NetworkHelper.API_URL_GET_YARDS);
            con = (HttpURLConnection) url.openConnection();
            con.setDoInput(true);
            if (con.getResponseCode() != 200) {
                // The status message becomes errorMessage through the catch.
                throw new Exception(con.getResponseMessage());
            }

            Gson gson = new Gson();
            BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
            // Only the first line is read, so the whole array must arrive on one line.
            String json = reader.readLine();
            reader.close();
            // The endpoint returns a bare array; wrapping it as {"yards":[...]} lets Gson fill the
            // yards field, so [{"LocationId":7,"Name":"North"}] becomes one Yard with id 7.
            json = "{\"yards\":" + json + "}";
            LocationResults gsonResult = gson.fromJson(json, LocationResults.class);

            response.yards = new ArrayList<>();
            for (YardResult result : gsonResult.yards) {
                Yard yard = new Yard();
                yard.yardId = result.LocationId;
                yard.yardName = result.Name;
                response.yards.add(yard);
            }
        } catch (Exception e) {
            response.errorMessage = e.getMessage();
            response.success = false;
            Logger.d("YardListTask", response.errorMessage);
        } finally {
            // Disconnect runs on every path, including after an exception.
            if (con != null) {
                con.disconnect();
            }
        }

        return response;
    }

    @Override
    protected void onPostExecute(Response response) {
        if (_handler != null) {
            _handler.handleLocationListUpdate(response);
        }
    }
}
