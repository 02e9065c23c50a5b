/*
 * Requests the total vehicle and yard counts from the server on a background thread and passes
 * them to a handler on the UI thread. The handler gets a filled Response on success, or null when
 * the status isn't 200 or anything throws, so it must check for null.
 */
package com.evvirio.app.tasks;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.evvirio.app.helpers.NetworkHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class GetYardVehicleCountTask extends AsyncTask<Void, Void, GetYardVehicleCountTask.Response> {
    public interface Handler {
        void handleYardVehicleCountUpdate(Response response);
    }

    /**
     * The server sends both counts as JSON strings, so they are mapped as text and parsed
     * afterwards.
     */
    private class JsonResponse {
        public String vehiclesCount;
        public String yardCount;
    }

    public class Response {
        public boolean success;
        public int vehicleCount;
        public int yardCount;
    }

    private Handler _handler;

    public GetYardVehicleCountTask(Handler handler) {
        _handler = handler;
    }

    @Override
    protected Response doInBackground(Void... params) {
        Response response = new Response();
        // Never set to false; failure is signalled by returning null instead.
        response.success = true;
        HttpURLConnection con = null;

        try {
            URL url = new URL("https://evvirio.com" + NetworkHelper.API_URL_YARD_VEHICLE_COUNT);
            con = (HttpURLConnection)url.openConnection();
            con.setDoInput(true);
            if (con.getResponseCode() != 200) {
                response = null;
            } else {
                Gson gson = new Gson();
                BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String json = reader.readLine();
                reader.close();
                JsonResponse gsonResult = gson.fromJson(json, JsonResponse.class);

                // A missing or non-numeric count makes parseInt throw, which the catch turns into
                // a null response.
                response.vehicleCount = Integer.parseInt(gsonResult.vehiclesCount);
                response.yardCount = Integer.parseInt(gsonResult.yardCount);
            }
        } catch (Exception e) {
            e.printStackTrace();
            response = null;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }

        return response;
    }

    @Override
    protected void onPostExecute(Response response) {
        if (_handler != null) {
            try {
                // Exceptions raised by the handler are printed rather than left to crash the UI
                // thread.
                _handler.handleYardVehicleCountUpdate(response);
            } catch (Exception e) { e.printStackTrace(); }
        }
    }
}
