/*
 * Fetches full details for one vehicle by VIN from the detail endpoint, copies them onto the
 * caller's SearchResult, and reports that object to the handler on the UI thread. doInBackground
 * does the request and the field copy, parseDate reshapes the timestamp, and onPostExecute
 * delivers the outcome. A missing VIN, a non-200 status or any exception yields null instead of
 * the vehicle.
 */
package com.evvirio.app.tasks;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.evvirio.app.entities.ApiVehicleResult;
import com.evvirio.app.entities.SearchResult;
import com.evvirio.app.helpers.NetworkHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GetVehicleDetailTask extends AsyncTask<Void, Void, SearchResult> {
    public interface Handler {
        void vehicleDetailRetrieved(SearchResult result);
    }

    private Handler _handler;
    /**
     * Mutated in place by doInBackground; on success the handler receives this same instance.
     */
    private SearchResult _vehicle;

    public GetVehicleDetailTask(Handler handler, SearchResult vehicle) {
        _handler = handler;
        _vehicle = vehicle;
    }

    protected SearchResult doInBackground(Void... params) {
        SearchResult result = null;
        HttpURLConnection con = null;

        try {
            if (_vehicle.vin == null) {
                throw new Exception("Vehicle details cannot be retrieved without a VIN.");
            }

            // Each run of leading or trailing whitespace becomes a single %20, so " ABC  " is sent
            // as "%20ABC%20"; inner characters are left as they are.
            String vehicleIdentifier = _vehicle.vin.replaceAll("^\\s+", "%20").replaceAll("\\s+$", "%20");
            URL url = new URL("https://evvirio.com" + NetworkHelper.API_URL_VEHICLE_DETAIL + vehicleIdentifier);
            con = (HttpURLConnection) url.openConnection();
            con.setDoInput(true);
            if (con.getResponseCode() == 200) {
                // Success! Handle incoming JSON
                Gson gson = new Gson();
                BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                // Only the first line of the body is read, so the JSON must arrive on one line.
                String json = reader.readLine();
                reader.close();
                ApiVehicleResult apiResult = gson.fromJson(json, ApiVehicleResult.class);

                // Fields are overwritten one by one; if a later step throws, the object keeps the
                // values already copied while the task still returns null.
                _vehicle.id = apiResult.Id;
                _vehicle.vin = apiResult.VIN;
                _vehicle.make = apiResult.Make;
                _vehicle.model = apiResult.Model;
                _vehicle.year = apiResult.Year;
                _vehicle.dateAdded = parseDate(apiResult.DateAdded);
                _vehicle.yardId = apiResult.LocationId;
                _vehicle.yard = apiResult.LocationName;
                _vehicle.city = apiResult.City;
                _vehicle.state = apiResult.State;
                _vehicle.row = apiResult.Row;
                _vehicle.engine = apiResult.Engine;
                _vehicle.transmission = apiResult.Transmission;
                _vehicle.trim = apiResult.Trim;
                _vehicle.color = apiResult.Color;
                _vehicle.barcode = apiResult.BarCodeNumber;
                _vehicle.hasImage = apiResult.HasImage;
                _vehicle.imageUrl = apiResult.Url;
                _vehicle.extension = apiResult.Extension;
                _vehicle.size1 = apiResult.Size1;
                _vehicle.size2 = apiResult.Size2;
                _vehicle.size3 = apiResult.Size3;
                _vehicle.size4 = apiResult.Size4;
                result = _vehicle;
            }
        }  catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }

        return  result;
    }

    /**
     * Turns a timestamp such as "2015-03-04T10:20:30" into "2015-03-04 10:20:30", parses it, and
     * returns "Mar 04 2015" using the default locale's month names. An unparseable value yields an
     * empty string; a null input throws before the try and ends the whole request with a null
     * result.
     */
    private String parseDate(String date) {
        String p = date.replace('T', ' ');
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        String result = "";
        try {
            Date d = dateFormat.parse(p);
            SimpleDateFormat outputFormat = new SimpleDateFormat("MMM dd yyyy");
            result = outputFormat.format(d);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    protected void onPostExecute(SearchResult result) {
        if (_handler != null) {
            _handler.vehicleDetailRetrieved(result);
        }
    }
}
